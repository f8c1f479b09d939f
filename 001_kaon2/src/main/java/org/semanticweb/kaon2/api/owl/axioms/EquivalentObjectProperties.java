package org.semanticweb.kaon2.api.owl.axioms;

import java.util.Set;

import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;

/**
 * Represents an OWL axiom which states that the properties in p(1), ..., p(n)  
 * are pairwise equivalent.
 */
public interface EquivalentObjectProperties extends OWLAxiom {

    public Set<ObjectProperty> getObjectProperties();
}
