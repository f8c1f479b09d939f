package org.semanticweb.kaon2.datalog.extension;

/**
 * Extension of predicates that are 'erasable'. This means that tuples that are present in the extension can
 * be removed again, or, in other words, the extension can be changed from a point in time to a later point in time.
 */
public interface ErasablePredicateExtension extends PredicateExtension {

    /**
     * Remove the tuple from the extension, if present. Return true if the tuple was removed and false otherwise.
     */
	boolean removeTuple(Object[] tuple);

}
