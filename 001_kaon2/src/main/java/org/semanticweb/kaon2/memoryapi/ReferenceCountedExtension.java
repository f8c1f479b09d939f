/*
 * Keeps a reference count for each stored tuple, so a tuple added several times stays stored until
 * it has been removed as many times. addTuple counts every insertion but updates the secondary
 * indexes only for a new tuple. removeTuple removes it from the table and indexes only when its
 * count drops to zero. Counts sit at the tuple's table position and grow in whole pages.
 */
package org.semanticweb.kaon2.memoryapi;

import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.datalog.ExtensionalDatabase;
import org.semanticweb.kaon2.datalog.memory.ArbitraryArityPredicateExtension;

public class ReferenceCountedExtension extends ArbitraryArityPredicateExtension {

    protected int[] m_referenceCounts;

    public ReferenceCountedExtension(Predicate predicate, ExtensionalDatabase extensionalDatabase) {
        super(predicate, extensionalDatabase, false);
        m_referenceCounts = new int[PAGE_SIZE];
    }

    public boolean addTuple(Object[] tuple) {
        int tupleIndex = m_tupleTableSetIndex.addTuple(tuple, m_tupleAlreadyExists);
        ensureReferenceCountExists(tupleIndex);
        ++m_referenceCounts[tupleIndex];
        if (m_tupleAlreadyExists[0])
            return true;
        for (int i = m_tupleIndexes.size() - 1; i >= 0; --i)
            m_tupleIndexes.get(i).addTuple(tuple, tupleIndex);
        return false;
    }

    public boolean removeTuple(Object[] tuple) {
        int tupleIndex = m_tupleTableSetIndex.getTupleIndex(tuple);
        if (tupleIndex == -1)
            return false;
        --m_referenceCounts[tupleIndex];
        // A nonzero count means earlier additions still hold the tuple, so it stays stored and
        // false is returned.
        if (m_referenceCounts[tupleIndex] != 0)
            return false;
        m_tupleTableSetIndex.removeTuple(tuple);
        for (int i = m_tupleIndexes.size() - 1; i >= 0; --i)
            m_tupleIndexes.get(i).removeTuple(tuple, tupleIndex);
        return true;
    }

    protected void ensureReferenceCountExists(int tupleIndex) {
        if (tupleIndex >= m_referenceCounts.length) {
            // Rounds up to whole pages: index 1030 gives (1030/512+1)*512 = 1536 slots.
            int[] newReferenceCounts = new int[(tupleIndex / PAGE_SIZE + 1) * PAGE_SIZE];
            System.arraycopy(m_referenceCounts, 0, newReferenceCounts, 0, m_referenceCounts.length);
            m_referenceCounts = newReferenceCounts;
        }
    }
    protected final static int PAGE_SIZE = 512;

}
