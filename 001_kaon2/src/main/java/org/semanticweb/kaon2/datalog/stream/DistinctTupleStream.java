/*
 * Copies an input stream into a fresh table behind a set index so duplicates are dropped, then
 * hands out the stored tuples through the table's own stream. start does all the reading, calls
 * the inputRead hook and records the row count. The remaining accessors delegate to the result
 * stream, so start must run before them.
 */
package org.semanticweb.kaon2.datalog.stream;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.datalog.TupleStream;
import org.semanticweb.kaon2.datalog.storage.TupleTable;
import org.semanticweb.kaon2.datalog.storage.TupleTableSetIndex;

/**
 * Reads the whole input stream into a table, dropping duplicate tuples, and then
 * streams the distinct tuples from that table.
 *
 */
public class DistinctTupleStream implements TupleStream {

    protected final TupleStream m_tupleStream;
    protected TupleStream m_resultTupleStream;
    /**
     * Holds -1 whenever no result is ready: before start, during it and after stop.
     */
    protected int m_numberOfReusltTuples;

    public DistinctTupleStream(TupleStream tupleStream) {
        m_tupleStream=tupleStream;
        m_numberOfReusltTuples=-1;
    }
    public int getArity() { return m_tupleStream.getArity(); }
    public void start() throws KAON2Exception {
        m_numberOfReusltTuples=-1;
        // Stops any result stream left by an earlier start, so a restart builds everything anew.
        stop();

        TupleTable distinctTupleTable=new TupleTable(getArity());
        TupleTableSetIndex distinctTupleStorage=new TupleTableSetIndex(distinctTupleTable);

        m_tupleStream.start();
        try {
            while (!m_tupleStream.afterLast()) {
                distinctTupleStorage.addTuple(m_tupleStream.tupleBuffer(),null);
                m_tupleStream.next();
            }
        } finally {
            // The input is stopped even if adding a tuple throws.
            m_tupleStream.stop();
        }

        // Subclasses can reorder or inspect the table here, after all input is stored and before
        // streaming begins.
        inputRead(distinctTupleTable);

        m_resultTupleStream=distinctTupleTable.getTupleStream();
        m_resultTupleStream.start();
        // Set last, so a failure in any step above leaves the count at -1.
        m_numberOfReusltTuples=distinctTupleTable.getNumberOfUsedSlots();
    }
    protected void inputRead(@SuppressWarnings("unused") TupleTable distinctTupleTable) throws KAON2Exception {}
    public void stop() throws KAON2Exception {
        try {
            m_numberOfReusltTuples=-1;
            if (m_resultTupleStream!=null)
                m_resultTupleStream.stop();
        } finally {
            m_resultTupleStream=null;
        }
    }
    public Object[] tupleBuffer() throws KAON2Exception { return m_resultTupleStream.tupleBuffer(); }
    public boolean afterLast() throws KAON2Exception { return m_resultTupleStream.afterLast(); }
    public void next() throws KAON2Exception { m_resultTupleStream.next(); }
    public int getNumberOfConsumedTuples() throws KAON2Exception { return m_resultTupleStream.getNumberOfConsumedTuples(); }
    public int getNumberOfResultTuples() { return m_numberOfReusltTuples; }

}
