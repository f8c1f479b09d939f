package org.semanticweb.kaon2.saturation;

public interface UnprocessedClauses {
	
    /**
	 * Removes all elements from the queue.
	 */
	public void clear ();

	/**
	 * @return
	 *        the first element from the queue and removes
	 *        it from the queue.
	 */
	public SClause pickGivenClause();

	/**
	 * @return true if the queue is empty.
	 */
	public boolean isEmpty();

	/**
	 * Puts given clause into the queue.
	 */
	public void addClause(SClause clause);

	/**
	 * Removes this clause from the queue.
	 */
	public void removeClause(SClause clause);
}
