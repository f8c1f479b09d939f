/*
 * Applies an offset and a limit to another stream: start skips the first offset tuples, and
 * afterLast ends the stream once limit tuples have been consumed. Buffer and arity come straight
 * from the input.
 */
package org.semanticweb.kaon2.datalog.stream;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.datalog.TupleStream;

public class SubTupleStream implements TupleStream {

    protected final TupleStream m_tupleStream;
    protected final int m_offset;
    protected final int m_limit;
    protected int m_numberOfConsumedTuples;

    public SubTupleStream(TupleStream tupleStream,int offset,int limit) {
        m_tupleStream=tupleStream;
        m_offset=offset;
        m_limit=limit;
    }
    public int getArity() { return m_tupleStream.getArity(); }
    public void start() throws KAON2Exception {
        m_numberOfConsumedTuples=0;
        m_tupleStream.start();
        // Stops early if the input holds fewer than offset tuples, which leaves this stream empty.
        for (int i=0;i<m_offset && !m_tupleStream.afterLast();i++)
            m_tupleStream.next();
    }
    public void stop() throws KAON2Exception {
        m_numberOfConsumedTuples=0;
        m_tupleStream.stop();
    }
    public Object[] tupleBuffer() throws KAON2Exception { return m_tupleStream.tupleBuffer(); }
    /**
     * A negative limit means no limit; with offset 2 and limit 3, input tuples 3 to 5 are yielded
     * and the stream ends after the third next even if input remains.
     */
    public boolean afterLast() throws KAON2Exception { return m_tupleStream.afterLast() || (m_limit>=0 && m_numberOfConsumedTuples>=m_limit); }
    public void next() throws KAON2Exception {
        m_numberOfConsumedTuples++;
        m_tupleStream.next();
    }
    public int getNumberOfConsumedTuples() { return m_numberOfConsumedTuples; }

}
