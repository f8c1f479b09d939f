/*
 * An OWL axiom that refers to exactly one OWL entity.
 */
package org.semanticweb.kaon2.api.owl.axioms;

import org.semanticweb.kaon2.api.owl.elements.OWLEntity;

public interface Deprecation extends OWLAxiom {
    public OWLEntity getEntity();
}
