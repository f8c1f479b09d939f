package org.semanticweb.kaon2.datalog.extension;

/**
 * Extension of predicates to which tuples can be added.
 */
public interface WritablePredicateExtension extends PredicateExtension {

	/**
	 * Add the tuple to the extension. Return true if the tuple was already present in the extension and false otherwise.
	 */
	boolean addTuple(Object[] tuple);

}
