package org.semanticweb.kaon2.saturation.owl;

import org.semanticweb.kaon2.saturation.SClause;
import org.semanticweb.kaon2.saturation.SLiteral;

/**
 * A ground clause <code>R(a,b) v P(t) v t=t'</code>.  The literals are sorted in decreasing order.
 */
public class Type8SClause extends SClause {

    public Type8SClause(SClause[] premises, int firstPremise, int numberOfPremises, SLiteral[] literals, int firstLiteral, int numberOfLiterals, boolean irrelevant) {
        super(premises, firstPremise, numberOfPremises, literals, firstLiteral, numberOfLiterals, irrelevant);
    }
}
