package org.semanticweb.kaon2.saturation.owl;

import org.semanticweb.kaon2.saturation.SClause;
import org.semanticweb.kaon2.saturation.SLiteral;

/**
 * A clause of type 5 or 6, <code>P(x) v P([f(x)]) v [f(x)]=[g(x)]</code>, possibly empty.  The literals are sorted in decreasing order.
 */
public class Type56SClause extends SClause {

    public Type56SClause(SClause[] premises, int firstPremise, int numberOfPremises, SLiteral[] literals, int firstLiteral, int numberOfLiterals, boolean irrelevant) {
        super(premises, firstPremise, numberOfPremises, literals, firstLiteral, numberOfLiterals, irrelevant);
    }
}
