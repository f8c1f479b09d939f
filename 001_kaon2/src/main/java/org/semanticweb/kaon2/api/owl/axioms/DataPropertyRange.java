package org.semanticweb.kaon2.api.owl.axioms;

import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.DataRange;

/**
 * Represents an OWL axiom which states that a data property p
 * has a property range d.
 */
public interface DataPropertyRange  extends OWLAxiom {
    
    public DataProperty getDataProperty();
    public DataRange getRange();
}
