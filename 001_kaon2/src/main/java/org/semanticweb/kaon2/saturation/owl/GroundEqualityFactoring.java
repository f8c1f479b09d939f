/*
 * Equality factoring on Type8 clauses that have no selected literal and whose first literal is
 * positive. For each later positive literal with the same first term (ignoring markers), it emits
 * a new Type8 clause. That clause drops literal 0 and adds a negative literal over the two second
 * terms. Every matching literal yields its own conclusion in result.
 */
package org.semanticweb.kaon2.saturation.owl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.semanticweb.kaon2.saturation.InferenceRule;
import org.semanticweb.kaon2.saturation.OrientedSLiteralComparator;
import org.semanticweb.kaon2.saturation.SClause;
import org.semanticweb.kaon2.saturation.SLiteral;
import org.semanticweb.kaon2.saturation.STerm;
import org.semanticweb.kaon2.saturation.SelectionFunction;
import org.semanticweb.kaon2.saturation.TheoremProver;

public class GroundEqualityFactoring implements InferenceRule {
    protected final List<SLiteral> m_newLiterals=new ArrayList<SLiteral>();
    /**
     * Single-slot premise list; slot 0 is set to the current clause before each conclusion is
     * created.
     */
    protected final List<SClause> m_premises=new ArrayList<SClause>(1);

    public GroundEqualityFactoring() {
        // Reserves slot 0 so set(0, ...) works.
        m_premises.add(null);
    }

    public void doInferences(TheoremProver theoremProver, SClause clause, SelectionFunction.SelectedLiterals selectedLiterals, List<SClause> result) {
        if ((clause instanceof Type8SClause) && selectedLiterals.isEmpty()) {
            SLiteral thisLiteral=clause.getLiteral(0);
            if (thisLiteral.isPositive()){
                STerm thisTerm=thisLiteral.getFirstTerm();
                int literalCount=clause.getNumberOfLiterals();
                for (int literalIndex=1;literalIndex<literalCount;literalIndex++) {
                    SLiteral thatLiteral=clause.getLiteral(literalIndex);
                    // Example: for [t=a, t=b, C], index 1 matches, giving a negative literal over
                    // (a, b) together with t=b and C.
                    if (thatLiteral.isPositive() && thisTerm.equalsModuloMarkers(thatLiteral.getFirstTerm())) {
                        m_newLiterals.clear();
                        SLiteral replacedLiteral=theoremProver.getTermFactory().getLiteral(false, thisLiteral.getSecondTerm(),thatLiteral.getSecondTerm());
                        m_newLiterals.add(replacedLiteral);
                        // Copies literals 1 onward, including the matching literal; only literal 0
                        // is replaced.
                        for (int index=1;index<clause.getNumberOfLiterals();index++)
                            m_newLiterals.add(clause.getLiteral(index));
                        // After sorting, the new negative literal is not necessarily at index 0 of
                        // the conclusion.
                        Collections.sort(m_newLiterals,OrientedSLiteralComparator.DECREASING_LPO_INSTANCE);
                        OWLWorkedOffClauses workedOffClauses=(OWLWorkedOffClauses)theoremProver.getWorkedOffClauses();
                        OWLSClauseManager owlClauseManager=workedOffClauses.getOWLClauseManager();
                        m_premises.set(0,clause);
                        // Conclusions are always created with the irrelevance flag false.
                        SClause newClause=owlClauseManager.createType8SClause(m_premises, m_newLiterals, false);
                        result.add(newClause);
                    }
                }
            }
        }
    }
}
