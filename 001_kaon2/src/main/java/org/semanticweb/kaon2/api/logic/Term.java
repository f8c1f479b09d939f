package org.semanticweb.kaon2.api.logic;

import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;

/**
 * Represents a logic term.
 */
public interface Term {
    
    /** 
     * This method is similar to the corresponding <code>Formula</code> method.
     *
     * @return the free variables of this term
     * @see Formula
     */
    public Set<Variable> getFreeVariables();

    /**
     * This method is similar to the corresponding <code>Formula</code> method.
     *
     * @return true iff this term is ground
     * @see Formula
     */
    public boolean isGround();
    
    /**
     * Write this term in a string buffer.
     *
     * @param buffer a string buffer
     * @param ns the namespace where resources occurring in this term reside
     */
    public void toString(StringBuffer buffer, Namespaces ns);
  
    /**
     * This is a hook for the visitor pattern.
     *
     * @see KAON2Visitor
     */
    public Object accept(KAON2Visitor visitor);  
}
