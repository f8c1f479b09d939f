package org.semanticweb.kaon2.api.owl.axioms;

import org.semanticweb.kaon2.api.owl.elements.DataProperty;

/**
 * Represents an OWL axiom which states that a data property is functional.
 */
public interface DataPropertyAttribute extends OWLAxiom {

    public static final int DATA_PROPERTY_FUNCTIONAL = 1;

    public DataProperty getDataProperty();
    public int getAttribute();
}
