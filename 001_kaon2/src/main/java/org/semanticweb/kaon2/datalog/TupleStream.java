package org.semanticweb.kaon2.datalog;

import org.semanticweb.kaon2.api.KAON2Exception;

/** A stream of tuples.
 *  <p>
 *  Calling <code>start()</code> should yield an immediate readiness of
 *  the tuple stream; the <code>start()</code> call should not load any data.
 *  A single stream is not restartable; if it is necessary to start the stream
 *  more then once, a new <code>TupleStream</code> object should be created.
 */
public interface TupleStream {

    /** Get the arity of tuples this stream returns. */
    public int getArity();

    /** Prepares this stream for execution.
     *  Calling <code>start()</code> multiple times on the same stream results
     *  in the behavior being undefined.
     */
    public void start() throws KAON2Exception;

    /** Stops this stream and releases all resources associated with it. */

    public void stop() throws KAON2Exception;

    /** Returns the buffer holding the current tuple.
     *
     * @return the current tuple of this stream.
     */
    public Object[] tupleBuffer() throws KAON2Exception;

    /** Are there no more tuples? */
    public boolean afterLast() throws KAON2Exception;

    /** Advance the stream to the next tuple. */
    public void next() throws KAON2Exception;

    /** Count how many tuples have been consumed, including detectable duplicates. */
    public int getNumberOfConsumedTuples() throws KAON2Exception;
}
