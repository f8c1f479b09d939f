package org.semanticweb.kaon2.datalog.disjunction;

import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.datalog.storage.TupleTable;
import org.semanticweb.kaon2.datalog.storage.TupleTableSetIndex;

/**
 * This class represents a set of tuples for a predicate with disjunctions in a DatalogProgram.
 * 
 * In addition to the predicate arguments it contains two extra columns for the disjunctions.
 * 
 */
public final class DisjunctTable extends TupleTableSetIndex {
    /**
     * The DisjunctManager.
     */
    protected final DisjunctManager m_disjunctManager;
    /**
     * The Predicate in this DisjunctTable.
     */
    protected final Predicate m_predicate;
    /**
     * The PredicateIndex of the Predicate.
     */
    protected final int m_predicateIndex;
    /**
     * The access buffer for this DisjunctTable.
     */
    protected final Object[] m_accessBuffer;
    public DisjunctTable(DisjunctManager disjunctManager,Predicate predicate,int predicateIndex) {
        super(new TupleTable(predicate.getArity()+2));
        m_disjunctManager=disjunctManager;
        m_predicate=predicate;
        m_predicateIndex=predicateIndex;
        m_accessBuffer=new Object[m_predicate.getArity()+2];
    }
    /**
     * Gets the DisjunctManager.
     * 
     * @return the DisjunctManager
     */
    public DisjunctManager getDisjunctManager() {
        return m_disjunctManager;
    }
    /**
     * Gets the predicate of this DisjunctTable.
     *
     * @return the predicate of this DisjunctTable
     */
    public Predicate getPredicate() {
        return m_predicate;
    }
    /**
     * Gets the PredicateIndex of this DisjunctTable.
     * 
     * @return the PredicateIndex of this DisjunctTable
     */
    public int getPredicateIndex() {
        return m_predicateIndex;
    }
    /**
     * Gets the access buffer of this DisjunctTable.
     *
     * @return the access buffer of this DisjunctTable
     */
    public Object[] getAccessBuffer() {
        return m_accessBuffer;
    }
    /**
     * Gets the access buffer filled with a tuple.
     *
     * @param tupleIndex a tuple index
     * @return the access buffer filled with the tuple with the specified tuple index
     */
    public Object[] getAccessBufferWithTuple(int tupleIndex) {
        m_tupleTable.getTuple(tupleIndex,m_accessBuffer);
        return m_accessBuffer;
    }
}
