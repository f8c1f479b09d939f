package org.semanticweb.kaon2.api.owl.axioms;

import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;

/**
 * Represents an OWL axiom which states that whenever two individuals are a 
 * property instance of the object property p(1), then they are also related 
 * along the inverse object property p(2).
 */
public interface InverseObjectProperties extends OWLAxiom {

    public ObjectProperty getFirst();
    public ObjectProperty getSecond();
}
