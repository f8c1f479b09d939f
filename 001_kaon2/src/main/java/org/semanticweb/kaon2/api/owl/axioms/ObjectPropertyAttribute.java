package org.semanticweb.kaon2.api.owl.axioms;

import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;

/**
 * Represents an OWL axiom which states that an object property is 
 * functional, inverse functional, symmetric, or transitive.
 */
public interface ObjectPropertyAttribute extends OWLAxiom {

    public static final int OBJECT_PROPERTY_FUNCTIONAL = 1;
    public static final int OBJECT_PROPERTY_INVERSE_FUNCTIONAL = 2;
    public static final int OBJECT_PROPERTY_SYMMETRIC = 3;
    public static final int OBJECT_PROPERTY_TRANSITIVE = 4;

    public ObjectProperty getObjectProperty();
    public int getAttribute();
}
