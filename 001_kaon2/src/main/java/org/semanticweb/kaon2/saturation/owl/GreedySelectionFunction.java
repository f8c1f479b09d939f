/*
 * Selection for Type56 and Type8 clauses only. The rule takes the first negative literal found
 * before any literal shallower than literal 0. The shallower literal ends the scan with nothing
 * selected.
 */
package org.semanticweb.kaon2.saturation.owl;

import org.semanticweb.kaon2.saturation.SClause;
import org.semanticweb.kaon2.saturation.SLiteral;
import org.semanticweb.kaon2.saturation.SelectionFunction;

public class GreedySelectionFunction implements SelectionFunction {
    public static final SelectionFunction INSTANCE=new GreedySelectionFunction();

    protected GreedySelectionFunction() {
    }

    public void computeSelectedLiterals(SClause clause,SelectedLiterals result) {
        result.clear();
        int numberOfLiterals=clause.getNumberOfLiterals();
        if (numberOfLiterals>0 && ((clause instanceof Type56SClause) || (clause instanceof Type8SClause))) {
            // Literal 0's depth is the reference for the scan.
            int bestDepth=getLiteralDepth(clause.getLiteral(0));
            for (int index=0;index<numberOfLiterals;index++) {
                SLiteral literal=clause.getLiteral(index);
                // Example: depths [2,2,1] with signs [+,+,-] select nothing, because index 2 is
                // reached only after the depth drops.
                if (getLiteralDepth(literal)<bestDepth)
                    return;
                if (!literal.isPositive()) {
                    result.addSelectedLiteral(index);
                    return;
                }
            }
        }
    }

    /**
     * For equality-encoded literals, depth is measured on the first argument of the encoding term
     * rather than on the term itself.
     */
    protected final int getLiteralDepth(SLiteral literal) {
        if (literal.isEqualityEncodedPredicate())
            return literal.getFirstTerm().getSubTerm(0).getDepth();
        else
            return literal.getFirstTerm().getDepth();
    }
}
