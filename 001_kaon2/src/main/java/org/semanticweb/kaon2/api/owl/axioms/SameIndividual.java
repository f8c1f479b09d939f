package org.semanticweb.kaon2.api.owl.axioms;

import java.util.Set;

import org.semanticweb.kaon2.api.owl.elements.Individual;

/**
 * Represents an OWL sameness statement which states that the individuals 
 * in the set I are identical.
 */
public interface SameIndividual extends OWLAxiom {

    /**
     *
     * @return the individuals stated to be identical in this
     *              <code>SameIndividual</code> axiom
     */
    public Set<Individual> getIndividuals();
}
