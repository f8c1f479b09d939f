/*
 * Reads the input into a deduplicating table as its parent does, then sorts that table with the
 * given comparator before streaming, so the tuples come out distinct and in comparator order.
 */
package org.semanticweb.kaon2.datalog.stream;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.datalog.TupleStream;
import org.semanticweb.kaon2.datalog.storage.TupleTable;

public class SortTupleStream extends DistinctTupleStream {

    protected final TupleTable.TupleComparator m_tupleComparator;

    public SortTupleStream(TupleStream tupleStream,TupleTable.TupleComparator tupleComparator) {
        super(tupleStream);
        m_tupleComparator=tupleComparator;
    }
    protected void inputRead(TupleTable distinctTupleTable) throws KAON2Exception { distinctTupleTable.sort(m_tupleComparator); }

}
