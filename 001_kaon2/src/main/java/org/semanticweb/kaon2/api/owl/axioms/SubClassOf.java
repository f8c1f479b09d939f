package org.semanticweb.kaon2.api.owl.axioms;

import org.semanticweb.kaon2.api.owl.elements.Description;

/**
 * Represents an OWL subsumption statement which states that the class
 * described by subDescription is a subclass of superDescription.
 */
public interface SubClassOf extends OWLAxiom {

    public Description getSubDescription();
    public Description getSuperDescription();
}
