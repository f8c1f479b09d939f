package org.semanticweb.kaon2.saturation.owl;

import org.semanticweb.kaon2.saturation.SClause;
import org.semanticweb.kaon2.saturation.SLiteral;

/**
 * An inverse property clause <code>!R(x,y) v S(y,x)</code>.  The negative literal is the literal 0, the positive literal is the literal 1.
 */
public class Type1SClause extends SClause {

    public Type1SClause(SClause[] premises, int firstPremise, int numberOfPremises, SLiteral[] literals, int firstLiteral, int numberOfLiterals, boolean irrelevant) {
        super(premises, firstPremise, numberOfPremises, literals, firstLiteral, numberOfLiterals, irrelevant);
    }

    public SLiteral getNegativeLiteral() {
        return getLiteral(0);
    }

    public SLiteral getPositiveLiteral() {
        return getLiteral(1);
    }
}
