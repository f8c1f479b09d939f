package org.semanticweb.kaon2.datalog;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Predicate;

/** Methods that can be called to get information about a predicate.
  */
public interface PredicateInfo {

    /** Returns the predicate to which the extension object is registered. */
    public Predicate getPredicate();

    /** Get the extension for {@link #getPredicate()}. */
    public ExtensionalDatabase getExtensionalDatabase();

    /** Whether the predicate is known to contain disjunctions. */
    public boolean getContainsDisjunctions();

    /** Returns the actual arity of extensional data. */
    public int getActualArity();

    /** Whether the predicate is a builtin. */ 
    public boolean isBuiltIn();

    /** Estimates the goodness of a binding pattern for this literal.
     *
     * @param literal the literal.
     * @param boundPositions the bound position of the literal.
     * @return the binding goodness.
     */
    public int getBindingGoodness(Literal literal,boolean[] boundPositions) throws KAON2Exception;
}
