package org.semanticweb.kaon2.api.logic;

import java.util.Set;

import org.semanticweb.kaon2.api.Axiom;

public interface Formula extends Axiom {
  
    /** 
     * Return free variables of this formula.
     *
     * @return the free variables of this formula
     */
    public Set<Variable> getFreeVariables();
  
    /**
     * Check if this formula is ground. A formula is ground if there are no
     * variables occurring in it.
     *
     * @return true iff this formula is ground
     */
    public boolean isGround();  
}
