/*
 * Removes literals from Type56 and Type8 clauses when flipping a literal's sign makes the clause
 * redundant with respect to the worked-off clauses; other clause types pass through unchanged.
 * Each cut builds a new clause of the same type from the remaining literals, with the clause
 * before the cut as its only premise. Further cuts are then tried on the new clause. If any cut
 * happened, the result is checked for redundancy once more and dropped (null) if redundant.
 */
package org.semanticweb.kaon2.saturation.owl;

import java.util.ArrayList;
import java.util.List;

import org.semanticweb.kaon2.saturation.SClause;
import org.semanticweb.kaon2.saturation.SLiteral;
import org.semanticweb.kaon2.saturation.SimplificationRule;
import org.semanticweb.kaon2.saturation.TermFactory;
import org.semanticweb.kaon2.saturation.TheoremProver;

public class ContextualLiteralCutting implements SimplificationRule {
    /**
     * Reused for every cut: cleared, loaded with the current clause's terms, then asked whether
     * the shorter literal list still covers them all.
     */
    protected final IrrelevantClauseRemoval m_irrelevantClauseRemoval=new IrrelevantClauseRemoval();
    protected final List<SLiteral> m_newLiterals=new ArrayList<SLiteral>();
    /**
     * Single-slot premise list reused for each created clause; slot 0 holds the clause the literal
     * was cut from.
     */
    protected final List<SClause> m_premises=new ArrayList<SClause>(1);

    public ContextualLiteralCutting() {
        // Slot 0 must exist so that m_premises.set(0, ...) in simplifyClause does not throw.
        m_premises.add(null);
    }

    public SClause simplifyClause(TheoremProver theoremProver, SClause clause) {
        // This is the way we do things in this method: 
        //  * "clause" is progressively modified, and returned back at the end of the method.  At first, 
        //     it is initialized to the original clause from the parameter.
        //  * "anyChanges" indicates whether a change has taken place
        if ((clause instanceof Type56SClause) || (clause instanceof Type8SClause)) {
            boolean isType56=clause instanceof Type56SClause;
            TermFactory termFactory=theoremProver.getTermFactory();
            OWLWorkedOffClauses workedOffClauses=(OWLWorkedOffClauses)theoremProver.getWorkedOffClauses();
            OWLSClauseManager owlClauseManager=workedOffClauses.getOWLClauseManager();
            boolean anyChanges=false;
            int literalCount=clause.getNumberOfLiterals();
            // Runs from the last literal down, so removing the literal at literalIndex leaves
            // indices below it unchanged in m_newLiterals. The lower literals still to be tested
            // keep their positions. Example: in [A, B, C], C is tested first; if cut, A and B stay
            // at 0 and 1.
            for (int literalIndex=literalCount-1;literalIndex>=0;literalIndex--) {
                SLiteral oldLiteral=clause.getLiteral(literalIndex);
                // Temporarily negates the literal in place, so the clause object itself is mutated
                // while the redundancy test runs.
                clause.setLiteral(literalIndex, termFactory.getLiteral(!oldLiteral.isPositive(), oldLiteral.getFirstTerm(), oldLiteral.getSecondTerm()));
                boolean isRedundant=workedOffClauses.isRedundant(clause);
                // Must happen before any new clause is built, or the flipped literal would be
                // copied into the conclusion and left in the caller's clause.
                clause.setLiteral(literalIndex, oldLiteral); // the original literal is restored in any case
                if (isRedundant) {
                    m_newLiterals.clear();
                    for (int index=0;index<literalIndex;index++)
                        m_newLiterals.add(clause.getLiteral(index));
                    for (int index=literalIndex+1;index<literalCount;index++)
                        m_newLiterals.add(clause.getLiteral(index));
                    // Keeps the copy loops' upper bound equal to the length of the new, shorter
                    // clause for later cuts.
                    literalCount--;
                    m_irrelevantClauseRemoval.clear();
                    m_irrelevantClauseRemoval.addPremiseClause(clause);
                    boolean isConclusionIrrelevant=m_irrelevantClauseRemoval.isConclusionIrrelevant(m_newLiterals);
                    // Each new clause records the clause it was cut from, so successive cuts form
                    // a chain of premises.
                    m_premises.set(0,clause);
                    if (isType56)
                        clause=owlClauseManager.createType56SClause(m_premises, m_newLiterals, isConclusionIrrelevant);
                    else
                        clause=owlClauseManager.createType8SClause(m_premises, m_newLiterals, isConclusionIrrelevant);
                    anyChanges=true;
                }
            }
            if (anyChanges) {
                // The cut clause is tested again, because removing literals can make it redundant
                // itself.
                if (workedOffClauses.isRedundant(clause))
                    return null;
                else
                    return clause;
            }
        }
        return clause;
    }

}
