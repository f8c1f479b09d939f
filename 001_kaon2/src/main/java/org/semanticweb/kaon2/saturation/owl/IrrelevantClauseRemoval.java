/*
 * Decides whether a conclusion mentions every term its premises mention. Premise term identities
 * are gathered into a set, and each conclusion literal's terms are removed from it. The conclusion
 * is irrelevant when nothing is left. The check empties the set, so clear() and a fresh
 * addPremise... pass are needed before each new question.
 */
package org.semanticweb.kaon2.saturation.owl;

import java.util.List;
import java.util.Set;

import org.semanticweb.kaon2.saturation.SClause;
import org.semanticweb.kaon2.saturation.SLiteral;
import org.semanticweb.kaon2.saturation.STerm;
import org.semanticweb.kaon2.saturation.TermFactory;
import org.semanticweb.kaon2.util.collections.EfficientHashSet;

public final class IrrelevantClauseRemoval {
    /**
     * Term identities, so repeated terms count once; removing one occurrence settles it.
     */
    protected final Set<TermFactory.TermIdentity> m_termsInPremises=new EfficientHashSet<TermFactory.TermIdentity>();

    public void addPremiseClause(SClause clause) {
        for (int index=0;index<clause.getNumberOfLiterals();index++)
            addPremiseLiteral(clause.getLiteral(index));
    }

    public void addPremiseTerm(STerm term) {
        m_termsInPremises.add(term.getTermIdentity());
    }

    public void addPremiseLiteral(SLiteral literal) {
        // For an equality-encoded literal, the arguments of its first term are collected instead
        // of the two terms.
        if (literal.isEqualityEncodedPredicate()) {
            STerm term=literal.getFirstTerm();
            for (int index=term.getArity()-1;index>=0;index--)
                addPremiseTerm(term.getSubTerm(index));
        }
        else {
            addPremiseTerm(literal.getFirstTerm());
            addPremiseTerm(literal.getSecondTerm());
        }
    }

    /**
     * Destructive: it removes matching terms from the premise set. Example: premise terms {a,
     * f(a)} with a conclusion mentioning only a leave f(a) and give false. With no premise terms,
     * the result is true.
     */
    public boolean isConclusionIrrelevant(List<SLiteral> conclusionLiterals) {
        int count=conclusionLiterals.size();
        for (int index=0;index<count;index++) {
            SLiteral literal=conclusionLiterals.get(index);
            if (literal.isEqualityEncodedPredicate()) {
                STerm term=literal.getFirstTerm();
                for (int i=term.getArity()-1;i>=0;i--)
                    m_termsInPremises.remove(term.getSubTerm(i).getTermIdentity());
            }
            else {
                m_termsInPremises.remove(literal.getFirstTerm().getTermIdentity());
                m_termsInPremises.remove(literal.getSecondTerm().getTermIdentity());
            }
        }
        return m_termsInPremises.isEmpty();
    }

    /**
     * Same test as the List overload, for an array of literals.
     */
    public boolean isConclusionIrrelevant(SLiteral[] conclusionLiterals) {
        int count=conclusionLiterals.length;
        for (int index=0;index<count;index++) {
            SLiteral literal=conclusionLiterals[index];
            if (literal.isEqualityEncodedPredicate()) {
                STerm term=literal.getFirstTerm();
                for (int i=term.getArity()-1;i>=0;i--)
                    m_termsInPremises.remove(term.getSubTerm(i).getTermIdentity());
            }
            else {
                m_termsInPremises.remove(literal.getFirstTerm().getTermIdentity());
                m_termsInPremises.remove(literal.getSecondTerm().getTermIdentity());
            }
        }
        return m_termsInPremises.isEmpty();
    }

    public void clear() {
        m_termsInPremises.clear();
    }
}
