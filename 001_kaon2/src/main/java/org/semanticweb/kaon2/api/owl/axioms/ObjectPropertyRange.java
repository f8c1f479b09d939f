package org.semanticweb.kaon2.api.owl.axioms;

import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;

/**
 * Represents an OWL axiom which states that an object property p
 * has a property range d.
 */
public interface ObjectPropertyRange extends OWLAxiom {

    public ObjectProperty getObjectProperty();
    public Description getRange();
}
