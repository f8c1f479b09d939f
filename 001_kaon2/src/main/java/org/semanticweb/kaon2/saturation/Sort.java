package org.semanticweb.kaon2.saturation;

/**
 * The sort of a symbol registered in the <code>TermFactory</code>.  The same object can be used as a symbol of
 * different sorts (e.g., as a predicate and as an individual); it then obtains a different symbol ID for each sort.
 */
public enum Sort {
	/**
	 * The sort of predicate symbols (classes, properties and the predicates introduced during saturation).
	 */
	SORT_PREDICATE,
	/**
	 * The sort of individuals and function symbols of the abstract domain.
	 */
	SORT_ABSTRACT_DOMAIN,
	/**
	 * The sort of data values of the concrete domain.
	 */
	SORT_CONCRETE_DOMAIN
}
