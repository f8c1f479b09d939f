/*
 * Callback interface for clausification, with methods to begin and end the whole run, to begin and
 * end one axiom, and to receive a resulting clause.
 */
package org.semanticweb.kaon2.reasoner;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.saturation.SClause;
import org.semanticweb.kaon2.saturation.TermFactory;

/**
 * Listener for clausification events.
 */
public interface ClausificationListener {

    public void startClausification(TermFactory termFactory);

    public void startClausifyingAxiom(Axiom axiom);

    public void processClause(SClause clause);

    public void endClausifyingAxiom(Axiom axiom);

    public void endClausification();

}
