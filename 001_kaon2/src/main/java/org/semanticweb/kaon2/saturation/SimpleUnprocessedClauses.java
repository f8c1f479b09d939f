package org.semanticweb.kaon2.saturation;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * This is a simple implementation of the <code>UnprocessedClauses</code> interface, where only the weight
 * of the clauses is taken into account for the shortest length ordering.  For all clauses with the same weight the
 * most recently added clause is picked first.
 */
public class SimpleUnprocessedClauses implements UnprocessedClauses {

    /**
     * A sorted map of the given unprocessed clauses that maps the clause weight (as an Integer) to
     * a reference to a list of clauses.
     */
    protected final SortedMap<Integer,List<SClause>> m_clausesByWeight;


    /**
     * Constructs an empty <code>SimpleUnprocessedClauses</code> instance.
     */
    public SimpleUnprocessedClauses() {
        m_clausesByWeight = new TreeMap<Integer,List<SClause>>();
    }


    /**
     * Returns the "weight" of the clause. Currently it is simply the number of literals.
     * @param clause
     *            clause
     * @return weight of the clause
     */
    protected int getClauseWeight(SClause clause) {
        return clause.getNumberOfLiterals();
    }


    /**
     * Removes all clauses from the container.
     */
    public void clear() {
        m_clausesByWeight.clear();
    }

    /**
     * Picks a given clause that will be used in the next saturation step from the container.  This clause is then removed from the
     * container.
     *
     * The current implementation is oriented to the shortest length first ordering.
     *
     * @return the selected given clause
     */
    public SClause pickGivenClause() {
        Integer highestPriority = m_clausesByWeight.firstKey();
        List<SClause> clausesOfThisWeight = m_clausesByWeight.get(highestPriority);
        SClause clause = clausesOfThisWeight.remove(clausesOfThisWeight.size() - 1);
        if (clausesOfThisWeight.isEmpty()) {
            m_clausesByWeight.remove(highestPriority);
        }
        return clause;
    }


    /**
     * Returns whether the container of unprocessed clauses is empty.
     *
     * @return whether the container of unprocessed clauses is empty
     */
    public boolean isEmpty() {
        return m_clausesByWeight.isEmpty();
    }


    /**
     * Adds the clause <code>addedClause</code> to the container.
     *
     * @param addedClause the clause to be added to the container
     */
    public void addClause(SClause addedClause) {
        Integer clauseWeight = getClauseWeight(addedClause);
        List<SClause> clausesOfThisWeight = m_clausesByWeight.get(clauseWeight);
        if (clausesOfThisWeight == null) {
            clausesOfThisWeight = new ArrayList<SClause>();
            m_clausesByWeight.put(clauseWeight, clausesOfThisWeight);
        }
        clausesOfThisWeight.add(addedClause);
    }


    /**
     * Removes the clause <code>removedClause</code> from the container, if it is present.
     *
     * @param removedClause
     *            clause to remove
     */
    public void removeClause(SClause removedClause) {
        Integer clauseWeight = getClauseWeight(removedClause);
        List<SClause> clausesOfThisWeight = m_clausesByWeight.get(clauseWeight);
        if (clausesOfThisWeight != null) {
            clausesOfThisWeight.remove(removedClause);
            if (clausesOfThisWeight.isEmpty()) {
                m_clausesByWeight.remove(clauseWeight);
            }
        }
    }
}
