/*
 * Streams at most one tuple: the stored tuple in a set index that matches a request tuple, copied
 * into a buffer sized to the table's arity. start does the lookup, and a single call to next ends
 * the stream.
 */
package org.semanticweb.kaon2.datalog.stream;

import org.semanticweb.kaon2.datalog.TupleStream;
import org.semanticweb.kaon2.datalog.storage.TupleTableSetIndex;

public class AllValuesSelectStream implements TupleStream {

    protected final TupleTableSetIndex m_tupleTableSetIndex;
    protected final Object[] m_requestTuple;
    protected final Object[] m_tupleBuffer;
    protected boolean m_afterLast;
    protected int m_numberOfConsumedTuples;

    public AllValuesSelectStream(TupleTableSetIndex tupleTableSetIndex,Object[] requestTuple) {
        m_tupleTableSetIndex=tupleTableSetIndex;
        m_requestTuple=requestTuple;
        m_tupleBuffer=new Object[m_tupleTableSetIndex.getTupleTable().getTupleArity()];
        m_afterLast=false;
    }
    public int getArity() { return m_tupleBuffer.length; }
    public void start() {
        m_numberOfConsumedTuples=0;
        // An index of -1 means no matching tuple is stored, so the stream is empty at once;
        // otherwise the stored row is copied into the buffer.
        int tupleIndex=m_tupleTableSetIndex.getTupleIndex(m_requestTuple);
        if (tupleIndex==-1)
            m_afterLast=true;
        else {
            m_afterLast=false;
            m_tupleTableSetIndex.getTupleTable().getTuple(tupleIndex,m_tupleBuffer);
        }
    }
    public void stop() {
        m_numberOfConsumedTuples=0;
        m_afterLast=true;
    }
    public Object[] tupleBuffer() { return m_tupleBuffer; }
    public boolean afterLast() { return m_afterLast; }
    /**
     * With at most one tuple, any call to next ends the stream.
     */
    public void next() {
        m_numberOfConsumedTuples++;
        m_afterLast=true;
    }
    public int getNumberOfConsumedTuples() { return m_numberOfConsumedTuples; }

}
