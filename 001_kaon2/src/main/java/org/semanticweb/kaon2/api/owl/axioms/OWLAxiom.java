package org.semanticweb.kaon2.api.owl.axioms;

import org.semanticweb.kaon2.api.Axiom;

/**
 * Represents a thing that can be either asserted/retracted from/to
 * a <code>KAON2Connection</code>.
 */
public interface OWLAxiom extends Axiom {
}
