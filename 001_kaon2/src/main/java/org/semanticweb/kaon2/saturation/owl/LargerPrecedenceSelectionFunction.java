/*
 * Selection for Type56 and Type8 clauses only. Literals are scanned until one is shallower than
 * literal 0, and positive ones are skipped. A negative non-encoded literal whose first term is a
 * substitution position is selected at once. Otherwise the negative equality-encoded literal with
 * the highest precedence index is selected, if one beats the starting bound.
 */
package org.semanticweb.kaon2.saturation.owl;

import org.semanticweb.kaon2.saturation.SClause;
import org.semanticweb.kaon2.saturation.SLiteral;
import org.semanticweb.kaon2.saturation.STerm;
import org.semanticweb.kaon2.saturation.SelectionFunction;

public class LargerPrecedenceSelectionFunction implements SelectionFunction {
    public static final SelectionFunction INSTANCE=new LargerPrecedenceSelectionFunction();

    protected LargerPrecedenceSelectionFunction() {
    }

    public void computeSelectedLiterals(SClause clause,SelectedLiterals result) {
        result.clear();
        int numberOfLiterals=clause.getNumberOfLiterals();
        if (numberOfLiterals>0 && ((clause instanceof Type56SClause) || (clause instanceof Type8SClause))) {
            int bestNonSubstitutionIndex=-1;
            SLiteral literal=clause.getLiteral(0);
            // Literal 0's depth bounds the scan, as in the greedy selection.
            int bestDepth=getLiteralDepth(literal);
            STerm term;
            int bestPrecedenceIndex;
            // The starting bound is literal 0's precedence when it is equality-encoded, else -1.
            // Literal 0 itself cannot then win, and others must exceed it.
            if (literal.isEqualityEncodedPredicate()) {
                term=literal.getFirstTerm();
                bestPrecedenceIndex=term.getPrecedenceIndex();
            }
            else
                bestPrecedenceIndex=-1;
            for (int index=0;index<numberOfLiterals;index++) {
                SLiteral thisLiteral=clause.getLiteral(index);
                // Example: depths [2,2,2,1] end the scan before index 3.
                if (getLiteralDepth(thisLiteral)<bestDepth)
                    break;
                if (thisLiteral.isPositive())
                    continue;
                term=thisLiteral.getFirstTerm();
                if (thisLiteral.isEqualityEncodedPredicate()) {
                    int thisPrecedenceIndex=term.getPrecedenceIndex();
                    // Strict comparison: on ties the earlier literal is kept. Example: negative
                    // encoded literals with precedence 7 then 9 after a bound of 5 select the one
                    // with 9.
                    if (thisPrecedenceIndex>bestPrecedenceIndex) {
                        bestPrecedenceIndex=thisPrecedenceIndex;
                        bestNonSubstitutionIndex=index;
                    }
                }
                else
                    if (term.isSubstitutionPosition()) {
                        result.addSelectedLiteral(index);
                        return;
                    }
            }
            // Reached only when no substitution-position literal was found; -1 means nothing is
            // selected.
            if (bestNonSubstitutionIndex!=-1)
                result.addSelectedLiteral(bestNonSubstitutionIndex);
        }
    }

    protected final int getLiteralDepth(SLiteral literal) {
        if (literal.isEqualityEncodedPredicate())
            return literal.getFirstTerm().getSubTerm(0).getDepth();
        else
            return literal.getFirstTerm().getDepth();
    }
}
