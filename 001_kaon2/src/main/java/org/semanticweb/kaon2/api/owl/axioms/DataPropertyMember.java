package org.semanticweb.kaon2.api.owl.axioms;

import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.Individual;

/**
 * Represents an OWL axiom which states that individual s is related
 * to value v along the data property p.
 */
public interface DataPropertyMember extends OWLAxiom {

    public DataProperty getDataProperty();
    public Individual getSourceIndividual();
    public Object getTargetValue();
}
