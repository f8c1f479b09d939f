/*
 * Resolves the negative literal of a Type 1 or Type 2 clause against a positive binary literal of
 * a Type 3, Type 4 or ground Type 8 clause. The result keeps the second premise and replaces the
 * resolved literal R(a, b): the Type 1 head predicate gives S(b, a), with arguments swapped, and
 * the Type 2 head predicate gives S(a, b). doInferences dispatches on the kind of the incoming
 * clause and finds partners through the worked-off indexes in either direction. The four resolve
 * helpers share the m_newLiterals and m_premises buffers, so each resolvent is finished before the
 * next helper call.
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
import org.semanticweb.kaon2.saturation.TermFactory;
import org.semanticweb.kaon2.saturation.TheoremProver;
import org.semanticweb.kaon2.saturation.indexes.FlatTermIndex;

/**
 * A general resolution inference rule for Type 1, Type 2, Type 3, Type 4, and
 * Type 8 clauses. In all cases, the negative literal in the antecedent of the
 * premise(s) is resolved with another positive literal in some other premise.
 *
 */
public class ResolutionTypes12348 implements InferenceRule {

    /**
     * Literal buffer reused by all four resolve helpers, each of which clears it first and then
     * fills it with a copy of the second premise.
     */
    protected final List<SLiteral> m_newLiterals;
    /**
     * Two slots: slot 0 holds the Type 1 or Type 2 clause and slot 1 the clause it is resolved
     * with.
     */
    protected final List<SClause> m_premises;

    public ResolutionTypes12348() {
        m_newLiterals = new ArrayList<SLiteral>();
        m_premises = new ArrayList<SClause>();

        // The placeholders create the two slots that the helpers overwrite with set.
        m_premises.add(null);
        m_premises.add(null);
    }

    public void doInferences(TheoremProver prover, SClause clause, SelectionFunction.SelectedLiterals selectedLiterals, List<SClause> derivedClauses) {
        TermFactory termFactory = prover.getTermFactory();
        OWLWorkedOffClauses workedOffClauses = (OWLWorkedOffClauses) prover.getWorkedOffClauses();
        OWLSClauseManager clauseManager = ((OWLWorkedOffClauses) prover.getWorkedOffClauses()).getOWLClauseManager();
        if (clause instanceof Type1SClause) {
            Type1SClause type1 = (Type1SClause) clause;
            // The predicate of the negative literal is the key into the Type 3, Type 4 and ground
            // binary literal indexes.
            int predicateID = type1.getNegativeLiteral().getFirstTerm().getPrecedenceIndex();
            
            // take care of the Type3 premises
            Iterator<?> iterator = workedOffClauses.getType3ClausesIndex().getObjects(predicateID);
            while (iterator.hasNext()) {
                resolve1With34(termFactory, clauseManager, type1, (Type3SClause) iterator.next(), derivedClauses);
            }
            
            // take care of the Type4 premises
            iterator = workedOffClauses.getType4ClausesIndex().getObjects(predicateID);
            while (iterator.hasNext()) {
                resolve1With34(termFactory, clauseManager, type1, (Type4SClause) iterator.next(), derivedClauses);
            }
            
            // take care of the Type8 premises
            FlatTermIndex.Retrieval retrieval = workedOffClauses.getPositiveBinaryGroundLiteralIndex().retrieve(predicateID);
            while (!retrieval.afterEnd()) {
                // The retrieval also reports which literal of the Type 8 clause matched, because
                // the matched literal need not be the first one, and that literal is the one
                // replaced.
                resolve1With8(termFactory, clauseManager, type1, (Type8SClause) retrieval.getObject(), retrieval.getLiteralIndex(), derivedClauses);
                retrieval.next();
            }
        } else if (clause instanceof Type2SClause) {
            Type2SClause type2 = (Type2SClause) clause;
            int predicateID = type2.getNegativeLiteral().getFirstTerm().getPrecedenceIndex();

            // take care of the Type3 premises
            Iterator<?> iterator = workedOffClauses.getType3ClausesIndex().getObjects(predicateID);
            while (iterator.hasNext()) {
                resolve2With34(termFactory, clauseManager, type2, (Type3SClause) iterator.next(), derivedClauses);
            }

            // take care of the Type4 premises
            iterator = workedOffClauses.getType4ClausesIndex().getObjects(predicateID);
            while (iterator.hasNext()) {
                resolve2With34(termFactory, clauseManager, type2, (Type4SClause) iterator.next(), derivedClauses);
            }

            // take care of the Type8 premises
            FlatTermIndex.Retrieval retrieval = workedOffClauses.getPositiveBinaryGroundLiteralIndex().retrieve(predicateID);
            while (!retrieval.afterEnd()) {
                resolve2With8(termFactory, clauseManager, type2, (Type8SClause) retrieval.getObject(), retrieval.getLiteralIndex(), derivedClauses);
                retrieval.next();
            }
        } else if (clause instanceof Type3SClause) {
            // A Type 3 clause is keyed by its first literal; the Type 12 index returns Type 1 and
            // Type 2 clauses together, and the instanceof tests pick the helper for each, skipping
            // any other kind.
            int predicateID = clause.getLiteral(0).getFirstTerm().getPrecedenceIndex();

            // take care of the Type12 premises
            Iterator<?> iterator = workedOffClauses.getType12ClausesIndex().getObjects(predicateID);
            SClause premise;
            while (iterator.hasNext()) {
                premise = (SClause) iterator.next();
                if (premise instanceof Type1SClause) {
                    resolve1With34(termFactory, clauseManager, (Type1SClause) premise, clause, derivedClauses);
                } else if (premise instanceof Type2SClause) {
                    resolve2With34(termFactory, clauseManager, (Type2SClause) premise, clause, derivedClauses);
                }
            }
        } else if (clause instanceof Type4SClause) {
            int predicateID = clause.getLiteral(0).getFirstTerm().getPrecedenceIndex();
            
            // take care of the Type12 premises
            Iterator<?> iterator = workedOffClauses.getType12ClausesIndex().getObjects(predicateID);
            SClause premise;
            while (iterator.hasNext()) {
                premise = (SClause) iterator.next();
                if (premise instanceof Type1SClause) {
                    resolve1With34(termFactory, clauseManager, (Type1SClause) premise, clause, derivedClauses);
                } else if (premise instanceof Type2SClause) {
                    resolve2With34(termFactory, clauseManager, (Type2SClause) premise, clause, derivedClauses);
                }
            }
        } else if (clause instanceof Type8SClause && selectedLiterals.isEmpty()) {
            Type8SClause type8 = (Type8SClause) clause;
            
            STerm head = type8.getLiteral(0).getFirstTerm();
            
            // Only a binary first literal can match the negative literal of a Type 1 or Type 2
            // clause.
            if (head.getArity() == 2) {
                // take care of the Type12 premises
                Iterator<?> iterator = workedOffClauses.getType12ClausesIndex().getObjects(head.getPrecedenceIndex());
                SClause premise;
                while (iterator.hasNext()) {
                    premise = (SClause) iterator.next();
                    if (premise instanceof Type1SClause) {
                        resolve1With8(termFactory, clauseManager, (Type1SClause) premise, type8, 0, derivedClauses);
                    } else if (premise instanceof Type2SClause) {
                        resolve2With8(termFactory, clauseManager, (Type2SClause) premise, type8, 0, derivedClauses);
                    }
                }
            }
        }
    }

    /**
     * The swapped argument order goes together with a change of kind: for example, a Type 3 clause
     * with head R(t, x) and a Type 1 head predicate S give the first literal S(x, t) and a Type 4
     * clause, and a Type 4 partner gives a Type 3 clause.
     */
    protected void resolve1With34(TermFactory termFactory, OWLSClauseManager clauseManager, Type1SClause type1, SClause type34, List<SClause> derivedClauses) {
        m_newLiterals.clear();

        // copy the Type 3 or Type 4 premise
        for (int literalIndex = 0; literalIndex < type34.getNumberOfLiterals(); ++literalIndex) {
            m_newLiterals.add(type34.getLiteral(literalIndex));
        }

        // replace the resolved literal by the Type 1 head applied to the swapped arguments
        STerm head = type34.getLiteral(0).getFirstTerm();
        STerm term = termFactory.convertToSubstitutionPosition(head.getSubTerm(0));
        STerm variableX = termFactory.convertToSubstitutionPosition(head.getSubTerm(1));
        term = termFactory.getFunctionalTerm(false, type1.getPositiveLiteral().getFirstTerm().getPrecedenceIndex(), variableX, term);
        m_newLiterals.set(0, termFactory.getLiteral(true, term));

        m_premises.set(0, type1);
        m_premises.set(1, type34);

        SClause newClause;
        if (type34 instanceof Type3SClause) {
            newClause = clauseManager.createType4SClause(m_premises, m_newLiterals, true);
        } else {
            newClause = clauseManager.createType3SClause(m_premises, m_newLiterals, true);
        }
        derivedClauses.add(newClause);
    }

    /**
     * Same as resolve1With34 except that the arguments keep their order, so R(t, x) with Type 2
     * head S gives S(t, x) and the clause kind is preserved.
     */
    protected void resolve2With34(TermFactory termFactory, OWLSClauseManager clauseManager, Type2SClause type2, SClause type34, List<SClause> derivedClauses) {
        m_newLiterals.clear();

        // copy the Type 3 or Type 4 premise
        for (int literalIndex = 0; literalIndex < type34.getNumberOfLiterals(); ++literalIndex) {
            m_newLiterals.add(type34.getLiteral(literalIndex));
        }

        // replace the resolved literal by the Type 2 head applied to the same arguments
        STerm head = type34.getLiteral(0).getFirstTerm();
        STerm term = termFactory.convertToSubstitutionPosition(head.getSubTerm(0));
        STerm variableX = termFactory.convertToSubstitutionPosition(head.getSubTerm(1));
        term = termFactory.getFunctionalTerm(false, type2.getPositiveLiteral().getFirstTerm().getPrecedenceIndex(), term, variableX);
        m_newLiterals.set(0, termFactory.getLiteral(true, term));

        m_premises.set(0, type2);
        m_premises.set(1, type34);

        SClause newClause;
        if (type34 instanceof Type3SClause) {
            newClause = clauseManager.createType3SClause(m_premises, m_newLiterals, true);
        } else {
            newClause = clauseManager.createType4SClause(m_premises, m_newLiterals, true);
        }
        derivedClauses.add(newClause);
    }

    /**
     * Replaces the literal at literalIndex with S(b, a), where R(a, b) is the matched literal, and
     * keeps the result as a Type 8 clause.
     */
    protected void resolve1With8(TermFactory termFactory, OWLSClauseManager clauseManager, Type1SClause type1, Type8SClause type8, int literalIndex, List<SClause> derivedClauses) {
        m_newLiterals.clear();

        // copy the Type 8 premise
        for (int i = 0; i < type8.getNumberOfLiterals(); ++i) {
            m_newLiterals.add(type8.getLiteral(i));
        }

        // replace the resolved literal by the Type 1 head applied to the swapped arguments
        STerm head = type8.getLiteral(literalIndex).getFirstTerm();
        STerm term = termFactory.convertToSubstitutionPosition(head.getSubTerm(0));
        STerm variableX = termFactory.convertToSubstitutionPosition(head.getSubTerm(1));
        term = termFactory.getFunctionalTerm(false, type1.getPositiveLiteral().getFirstTerm().getPrecedenceIndex(), variableX, term);
        m_newLiterals.set(literalIndex, termFactory.getLiteral(true, term));

        // normalise the clause
        OrientedSLiteralComparator.sortLiterals(m_newLiterals);
        termFactory.removeDuplicateLiterals(m_newLiterals);

        m_premises.set(0, type1);
        m_premises.set(1, type8);

        SClause newClause = clauseManager.createType8SClause(m_premises, m_newLiterals, true);
        derivedClauses.add(newClause);
    }

    /**
     * Like resolve1With8 but without swapping, so R(a, b) becomes S(a, b) at the same literal
     * index before normalisation.
     */
    protected void resolve2With8(TermFactory termFactory, OWLSClauseManager clauseManager, Type2SClause type2, Type8SClause type8, int literalIndex, List<SClause> derivedClauses) {
        m_newLiterals.clear();

        // copy the Type 8 premise
        for (int i = 0; i < type8.getNumberOfLiterals(); ++i) {
            m_newLiterals.add(type8.getLiteral(i));
        }

        // replace the resolved literal by the Type 2 head applied to the same arguments
        STerm head = type8.getLiteral(literalIndex).getFirstTerm();
        STerm term = termFactory.convertToSubstitutionPosition(head.getSubTerm(0));
        STerm variableX = termFactory.convertToSubstitutionPosition(head.getSubTerm(1));
        term = termFactory.getFunctionalTerm(false, type2.getPositiveLiteral().getFirstTerm().getPrecedenceIndex(), term, variableX);
        m_newLiterals.set(literalIndex, termFactory.getLiteral(true, term));

        // normalise the clause
        OrientedSLiteralComparator.sortLiterals(m_newLiterals);
        termFactory.removeDuplicateLiterals(m_newLiterals);

        m_premises.set(0, type2);
        m_premises.set(1, type8);

        SClause newClause = clauseManager.createType8SClause(m_premises, m_newLiterals, true);
        derivedClauses.add(newClause);
    }

}
