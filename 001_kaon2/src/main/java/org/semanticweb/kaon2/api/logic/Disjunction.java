package org.semanticweb.kaon2.api.logic;

import java.util.Set;

public interface Disjunction extends Formula {
    
    /** 
     * Return the disjuncts.
     *
     * @return the disjuncts of this disjunction.
     */
    public Set<Formula> getDisjuncts();
}
