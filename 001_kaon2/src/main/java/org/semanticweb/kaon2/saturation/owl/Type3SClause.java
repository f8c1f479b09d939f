package org.semanticweb.kaon2.saturation.owl;

import org.semanticweb.kaon2.saturation.SClause;
import org.semanticweb.kaon2.saturation.SLiteral;

/**
 * A clause <code>R(x,[f(x)]) v P(x)</code>; the literal 0 is the property literal.
 */
public class Type3SClause extends SClause {

    public Type3SClause(SClause[] premises, int firstPremise, int numberOfPremises, SLiteral[] literals, int firstLiteral, int numberOfLiterals, boolean irrelevant) {
        super(premises, firstPremise, numberOfPremises, literals, firstLiteral, numberOfLiterals, irrelevant);
    }
}
