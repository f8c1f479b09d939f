package org.semanticweb.kaon2.saturation;

import java.util.Iterator;
import java.util.List;

public interface WorkedOffClauses {
	
    /**
	 * Removes all elements from the set.
	 */
    public void clear ();

	/**
	 * Tests whether the given clause is redundant with respect to the
	 * other clauses in this set of clauses.
	 * @param clause
	 *            clause which should be tested.
	 */
    public boolean isRedundant(SClause clause);
    
	/**
	 * Finds all clauses that are subsumed by the given clause and
	 * stores them in the collection <code>subsumedClauses</code>.
	 * @param clause
	 *            the clause to test.
	 * @param subsumedClauses
	 *            collections that will contain all subsumed clauses
	 *            found by this method.
	 */
	public void removeSubsumedClauses(
			SClause clause,List<SClause> subsumedClauses,SelectionFunction selectionFunction);

	/**
	 * Returns true if the set of clauses contains an empty clause
	 * and false otherwise.
	 */
	public boolean containsEmptyClause();
	
	/**
	 * Adds the given clause to the set of clauses.
	 * @param clause
	 *            the clause that will be added to the set of clauses.
	 * @param selectedLiterals
	 *            the set of literals of the given clause that are selected.
	 */
	public void addClause(SClause clause,SelectionFunction.SelectedLiterals selectedLiterals);

	/**
	 * Removes the given clause from the set of clauses.
	 * @param clause
	 *            the clause that will be removed from the set of clauses.
	 * @param selectedLiterals
	 *            the literals of the clause that are selected.
	 */
	public void removeClause(SClause clause,SelectionFunction.SelectedLiterals selectedLiterals);
	
	/**
	 * Returns an iterator object over the clauses stored
	 * in this set in the <i>inverse derived</i> order.
	 */
	public Iterator<SClause> clausesInverseDerivedOrder();	
}
