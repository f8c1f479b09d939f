/*
 * Describes a predicate by its arity, a namespace-aware text form appended to a caller's buffer,
 * and an Object-returning visitor hook.
 */
package org.semanticweb.kaon2.api.logic;

import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;

public interface Predicate {
    public int getArity();    
    public void toString(StringBuffer buffer,Namespaces namespaces);
    public Object accept(KAON2Visitor visitor);
}
