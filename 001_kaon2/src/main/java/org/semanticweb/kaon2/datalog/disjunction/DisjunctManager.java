package org.semanticweb.kaon2.datalog.disjunction;

import org.semanticweb.kaon2.datalog.PredicateIndex;

public final class DisjunctManager {
    /**
     * The PredicateIndex.
     */
    protected final PredicateIndex m_predicateIndex;
    /**
     * The DisjunctTables.
     */
    protected final DisjunctTable[] m_disjunctTables;
    /**
     * Create a DisjunctManager.
     *
     * @param predicateIndex the PredicateIndex
     */
    public DisjunctManager(PredicateIndex predicateIndex) {
        m_predicateIndex=predicateIndex;
        m_disjunctTables=new DisjunctTable[m_predicateIndex.size()];
    }
    /**
     * Gets the PredicateIndex.
     * 
     * @return the PredicateIndex
     */
    public PredicateIndex getPredicateIndex() {
        return m_predicateIndex;
    }
    /**
     * Gets the DisjunctTable for a predicate index.
     * 
     * @param pi a predicate index
     * @return the DisjunctTable for the predicate index pi
     */
    public DisjunctTable getDisjunctTable(int pi) {
        DisjunctTable dt=m_disjunctTables[pi];
        if (dt==null) {
            dt=new DisjunctTable(this,m_predicateIndex.getPredicate(pi),pi);
            m_disjunctTables[pi]=dt;
        }
        return dt;
    }
    /**
     * Clear the contents of this DisjunctManager.
     */
    public void clear() {
        for (DisjunctTable dt : m_disjunctTables)
            if (dt!=null)
                dt.clear();
    }
}
