package org.semanticweb.kaon2.api.logic;

import java.util.Set;

public interface Exists extends Formula {

    /** 
     * Return the variables that are bound by this existential quantifier.
     *
     * @return variables that are bound by this existential quantifier
     * @see Forall
     */
    public Set<Variable> getBoundVariables();

    /**
     * Return the formula to which this existential quantifier is applied.
     *
     * @return the formula to which this existential quantifier is applied
     */
    public Formula getFormula();
}
