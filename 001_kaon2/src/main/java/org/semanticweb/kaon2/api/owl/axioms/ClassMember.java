package org.semanticweb.kaon2.api.owl.axioms;

import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.Individual;

/**
 * Represents an OWL axiom which states that the individual s is of 
 * that class C.
 */
public interface ClassMember extends OWLAxiom {

    public Description getDescription();
    public Individual getIndividual();
}
