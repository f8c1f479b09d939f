package org.semanticweb.kaon2.api.owl.axioms;

import org.semanticweb.kaon2.api.owl.elements.DataProperty;

/**
 * Represents an OWL axiom which states that subdp is a subproperty of the 
 * property supdp, that is, individuals and values connected along subdp are also related
 * along supdp.
 */
public interface SubDataPropertyOf extends OWLAxiom {

    public DataProperty getSubDataProperty();
    public DataProperty getSuperDataProperty();
}
