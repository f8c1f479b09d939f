/*
 * Forward subsumption: a clause made redundant by the worked-off clauses is discarded by returning
 * null; otherwise it is returned unchanged.
 */
package org.semanticweb.kaon2.saturation.owl;

import org.semanticweb.kaon2.saturation.SClause;
import org.semanticweb.kaon2.saturation.SimplificationRule;
import org.semanticweb.kaon2.saturation.TheoremProver;

public class ForwardSubsumption implements SimplificationRule {
    public SClause simplifyClause(TheoremProver theoremProver,SClause clause) {
        if (theoremProver.getWorkedOffClauses().isRedundant(clause)) {
            return null;
        }
        else
            return clause;
    }
}
