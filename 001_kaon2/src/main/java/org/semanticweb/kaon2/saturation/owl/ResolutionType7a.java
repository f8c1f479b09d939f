/*
 * Resolves the role literal at the front of Type 3, Type 4 and Type 8 clauses against the
 * antecedent of Type 7a clauses, working in both directions through the worked-off clause indexes.
 * Given a Type 7a clause, doInferences looks up partners by its role ID; given a Type 3, 4 or 8
 * clause whose first literal is a positive binary atom, it looks up stored Type 7a clauses by that
 * atom's predicate. Each pair goes to generateResolvent, which assembles the conclusion in the
 * shared m_clauseBuffer and m_premises fields, so calls on one instance must not overlap.
 */
package org.semanticweb.kaon2.saturation.owl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.semanticweb.kaon2.saturation.InferenceRule;
import org.semanticweb.kaon2.saturation.OrientedSLiteralComparator;
import org.semanticweb.kaon2.saturation.SClause;
import org.semanticweb.kaon2.saturation.SLiteral;
import org.semanticweb.kaon2.saturation.STerm;
import org.semanticweb.kaon2.saturation.SelectionFunction;
import org.semanticweb.kaon2.saturation.Substitution;
import org.semanticweb.kaon2.saturation.TermFactory;
import org.semanticweb.kaon2.saturation.TheoremProver;
import org.semanticweb.kaon2.saturation.indexes.FlatTermIndex;

/**
 * Resolves negative literals in the antecedent of Type 7a clauses with Type 3,
 * Type 4, or general 8 clauses which contain role symbols in the head literal.
 *
 */
public class ResolutionType7a implements InferenceRule {

    /**
     * Holds one variable binding at a time while the X and Y parts of the Type 7a clause are
     * instantiated.
     */
    protected final Substitution m_substitution;
    /**
     * Literal buffer for the resolvent, cleared at the start of every generateResolvent call and
     * then handed to the clause manager.
     */
    protected final List<SLiteral> m_clauseBuffer;
    /**
     * Fixed to two slots: slot 0 is the other premise and slot 1 is the Type 7a clause.
     */
    protected final List<SClause> m_premises;

    public ResolutionType7a() {
        m_substitution = new Substitution();
        m_clauseBuffer = new ArrayList<SLiteral>();
        m_premises = new ArrayList<SClause>();

        // The two nulls create the slots, so that the set(0, ...) and set(1, ...) calls in
        // generateResolvent stay within bounds.
        m_premises.add(null);
        m_premises.add(null);
    }

    public void doInferences(TheoremProver prover, SClause clause, SelectionFunction.SelectedLiterals selectedLiterals, List<SClause> derivedClauses) {
        OWLWorkedOffClauses workedOffClauses = (OWLWorkedOffClauses) prover.getWorkedOffClauses();
        if (clause instanceof Type7aSClause) {
            Type7aSClause type7a = (Type7aSClause) clause;

            // take care of the Type3 premises
            Iterator<?> iterator = workedOffClauses.getType3ClausesIndex().getObjects(type7a.getRoleID());
            while (iterator.hasNext()) {
                // Every Type 3 clause stored under the role ID yields exactly one resolvent.
                derivedClauses.add(generateResolvent(prover, type7a, (SClause) iterator.next()));
            }
            
            // take care of the Type4 premises
            iterator = workedOffClauses.getType4ClausesIndex().getObjects(type7a.getRoleID());
            while (iterator.hasNext()) {
                derivedClauses.add(generateResolvent(prover, type7a, (SClause) iterator.next()));
            }
            
            // take care of the general 8 premises
            FlatTermIndex.Retrieval retrieval = workedOffClauses.getPositiveBinaryGroundLiteralIndex().retrieve(type7a.getRoleID());
            while (!retrieval.afterEnd()) {
                derivedClauses.add(generateResolvent(prover, type7a, (SClause) retrieval.getObject()));
                retrieval.next();
            }
        } else if (clause instanceof Type3SClause || clause instanceof Type4SClause || clause instanceof Type8SClause) {
            // Only a positive first literal can be resolved with the negative role literal of a
            // Type 7a antecedent, and the arity check limits this to binary role atoms.
            if (clause.getLiteral(0).isPositive()) {
                STerm head = clause.getLiteral(0).getFirstTerm();
                
                if (head.getArity() == 2) {
                    // take care of the Type7a premises
                    Iterator<?> iterator = workedOffClauses.getType7aClausesIndex().getObjects(head.getPrecedenceIndex());
                    while (iterator.hasNext()) {
                        derivedClauses.add(generateResolvent(prover, (Type7aSClause) iterator.next(), clause));
                    }
                }
            }
        }
    }

    protected SClause generateResolvent(TheoremProver prover, Type7aSClause type7aClause, SClause otherPremise) {
        OWLSClauseManager clauseManager = ((OWLWorkedOffClauses) prover.getWorkedOffClauses()).getOWLClauseManager();
        TermFactory termFactory = prover.getTermFactory();

        // obtain the terms used for substitution
        STerm head = otherPremise.getLiteral(0).getFirstTerm();
        // For a head R(t, x), t replaces variable 0 in the X part and becomes the argument of the
        // function terms, while x replaces variable 1 in the Y part.
        STerm term = termFactory.convertToSubstitutionPosition(head.getSubTerm(0));
        STerm variableX = termFactory.convertToSubstitutionPosition(head.getSubTerm(1));

        m_clauseBuffer.clear();

        // copy the other premise (apart from the resolved literal)
        for (int literalIndex = 1; literalIndex < otherPremise.getNumberOfLiterals(); ++literalIndex) {
            m_clauseBuffer.add(otherPremise.getLiteral(literalIndex));
        }

        // copy X with the substitution applied
        m_substitution.clear();
        m_substitution.put(termFactory.getVariable(0), term);
        SClause xClause = type7aClause.getXClause();
        for (int literalIndex = 0; literalIndex < xClause.getNumberOfLiterals(); ++literalIndex) {
            SLiteral literal = xClause.getLiteral(literalIndex);
            m_clauseBuffer.add(m_substitution.apply(termFactory, literal));
        }

        // copy Y with the substitution applied
        m_substitution.clear();
        m_substitution.put(termFactory.getVariable(1), variableX);
        SClause yClause = type7aClause.getYClause();
        for (int literalIndex = 0; literalIndex < yClause.getNumberOfLiterals(); ++literalIndex) {
            SLiteral literal = yClause.getLiteral(literalIndex);
            m_clauseBuffer.add(m_substitution.apply(termFactory, literal));
        }

        // add the function symbol literals with the substitution applied
        int[] functionalSymbolIDs = type7aClause.getFunctionSymbolIDs();
        // With function symbol IDs f and g, this adds two positive literals, one pairing f(t) with
        // x and one pairing g(t) with x.
        for (int functionSymbolIndex = 0; functionSymbolIndex < functionalSymbolIDs.length; ++functionSymbolIndex) {
            SLiteral newLiteral = termFactory.getLiteral(true, termFactory.getFunctionalTerm(false, functionalSymbolIDs[functionSymbolIndex], term), variableX);
            m_clauseBuffer.add(newLiteral);
        }

        // normalise the clause
        OrientedSLiteralComparator.sortLiterals(m_clauseBuffer);
        termFactory.removeDuplicateLiterals(m_clauseBuffer);

        m_premises.set(0, otherPremise);
        m_premises.set(1, type7aClause);
        // A Type 8 partner yields a Type 8 resolvent; a Type 3 or Type 4 partner yields a Type 56
        // clause.
        if (otherPremise instanceof Type8SClause) {
            return clauseManager.createType8SClause(m_premises, m_clauseBuffer, false);
        } else {
            return clauseManager.createType56SClause(m_premises, m_clauseBuffer, false);
        }
    }

}
