package org.semanticweb.kaon2.api.logic;

import java.util.Set;

/**
 * Represents universal quantification.
 */
public interface Forall extends Formula {

    /** 
     * Return the variables that are bound by this universal quantifier.
     *
     * @return variables that are bound by this universal quantifier
     * @see Exists
     */
    public Set<Variable> getBoundVariables();

    /**
     * Return the formula to which this universal quantifier is applied.
     *
     * @return the formula to which this universal quantifier is applied
     */
    public Formula getFormula();
}
