package org.semanticweb.kaon2.api.owl.axioms;

import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.Description;

/**
 * Represents an OWL axiom which states that a data property p
 * has a property domain d.
 */
public interface DataPropertyDomain extends OWLAxiom {

    public DataProperty getDataProperty();
    public Description getDomain();
}
