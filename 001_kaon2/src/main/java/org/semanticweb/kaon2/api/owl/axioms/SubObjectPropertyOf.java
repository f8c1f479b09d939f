package org.semanticweb.kaon2.api.owl.axioms;

import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;

/**
 * Represents an OWL axiom which states that subop is a subproperty of the 
 * property superop, that is, related individuals connected along subop are also related
 * along superop.
 */
public interface SubObjectPropertyOf extends OWLAxiom {

    public ObjectProperty getSubObjectProperty();
    public ObjectProperty getSuperObjectProperty();
}
