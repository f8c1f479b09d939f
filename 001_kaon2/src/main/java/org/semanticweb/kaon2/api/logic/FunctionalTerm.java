/*
 * A term built from a function symbol and arity-indexed argument terms.
 */
package org.semanticweb.kaon2.api.logic;

public interface FunctionalTerm extends Term {
    public Object getFunctionSymbol();
    public int getArity();
    public Term getArgument(int index);
}
