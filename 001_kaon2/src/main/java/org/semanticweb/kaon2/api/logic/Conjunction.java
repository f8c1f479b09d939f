package org.semanticweb.kaon2.api.logic;

import java.util.Set;

public interface Conjunction extends Formula {
    
    /** 
     * Return the conjuncts.
     *
     * @return the conjuncts of this conjunction.
     */
    public Set<Formula> getConjuncts();
}
