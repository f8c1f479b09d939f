/*
 * Passes on only those input tuples whose second-to-last column is null, and drops the last two
 * columns from each tuple it yields. loadTuple skips rejected tuples after start and after each
 * next, so afterLast and tupleBuffer refer to an accepted tuple or to the end.
 */
package org.semanticweb.kaon2.datalog.stream;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.datalog.TupleStream;

public class FilterUnitDisjunctionsTupleStream implements TupleStream {

    protected final TupleStream m_tupleStream;
    protected final Object[] m_tupleBuffer;
    protected int m_numberOfConsumedTuples;

    public FilterUnitDisjunctionsTupleStream(TupleStream tupleStream) {
        m_tupleStream=tupleStream;
        // Needs an input arity of at least 2; for example, input arity 5 gives a 3-column buffer
        // holding columns 0 to 2, while column 3 is the one tested for null.
        m_tupleBuffer=new Object[m_tupleStream.getArity()-2];
    }
    public int getArity() { return m_tupleStream.getArity()-2; }
    public void start() throws KAON2Exception {
        stop();
        m_numberOfConsumedTuples=0;
        m_tupleStream.start();
        loadTuple();
    }
    public void stop() throws KAON2Exception {
        m_numberOfConsumedTuples=0;
        m_tupleStream.stop();
    }
    public Object[] tupleBuffer() throws KAON2Exception { return m_tupleBuffer; }
    public boolean afterLast() throws KAON2Exception { return m_tupleStream.afterLast(); }
    public void next() throws KAON2Exception {
        // Counts only accepted tuples; those that loadTuple skips are not counted.
        m_numberOfConsumedTuples++;
        m_tupleStream.next();
        loadTuple();
    }
    public int getNumberOfConsumedTuples() throws KAON2Exception { return m_numberOfConsumedTuples; }
    protected void loadTuple() throws KAON2Exception {
        Object[] tupleBuffer=m_tupleStream.tupleBuffer();
        while (!m_tupleStream.afterLast()) {
            if (tupleBuffer[tupleBuffer.length-2]==null) {
                System.arraycopy(tupleBuffer,0,m_tupleBuffer,0,m_tupleBuffer.length);
                break;
            } else
                m_tupleStream.next();
        }
    }

}
