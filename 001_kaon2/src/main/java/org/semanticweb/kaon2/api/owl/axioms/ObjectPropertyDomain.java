package org.semanticweb.kaon2.api.owl.axioms;

import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;

/**
 * Represents an OWL axiom which states that an object property p has
 * a property domain d.
 */
public interface ObjectPropertyDomain extends OWLAxiom {
    
    public ObjectProperty getObjectProperty();
    public Description getDomain();
}
