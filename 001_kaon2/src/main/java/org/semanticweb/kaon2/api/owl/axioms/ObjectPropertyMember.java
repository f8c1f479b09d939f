package org.semanticweb.kaon2.api.owl.axioms;

import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;

/**
 * Represents an OWL axiom which states that individual x is related 
 * to individual y along the object property p.
 */
public interface ObjectPropertyMember extends OWLAxiom {
        
    public ObjectProperty getObjectProperty();
    public Individual getSourceIndividual();
    public Individual getTargetIndividual();    
}
