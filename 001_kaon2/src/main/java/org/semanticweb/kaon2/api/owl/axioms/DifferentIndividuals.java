package org.semanticweb.kaon2.api.owl.axioms;

import java.util.Set;

import org.semanticweb.kaon2.api.owl.elements.Individual;

/**
 * Represents an OWL difference statement which states that the individuals 
 * in the collection i(1),..., i(n) are pairwise different.
 */
public interface DifferentIndividuals extends OWLAxiom {
    
    /**
     *
     * @return the individuals stated to be pairwise different in this
     *              <code>DifferentIndividuals</code> axiom
     */
    public Set<Individual> getIndividuals();
}
