/*
 * Finds Type 56 and Type 8 clauses that hold because of equality reasoning alone, by treating
 * negative equality-encoded literals as assumed equations and checking whether any positive one
 * follows from them. Each assumption adds arcs in both directions between its two terms in a graph
 * of term identities; the graph is transitively closed, and a positive literal whose terms are
 * connected makes the clause a tautology, in which case null is returned. The graph and the
 * literal list are fields cleared on each call, so calls must not overlap.
 */
package org.semanticweb.kaon2.saturation.owl;

import java.util.ArrayList;
import java.util.List;

import org.semanticweb.kaon2.saturation.SClause;
import org.semanticweb.kaon2.saturation.SLiteral;
import org.semanticweb.kaon2.saturation.STerm;
import org.semanticweb.kaon2.saturation.SimplificationRule;
import org.semanticweb.kaon2.saturation.TermFactory;
import org.semanticweb.kaon2.saturation.TheoremProver;
import org.semanticweb.kaon2.util.graph.Graph;

/**
 * Detects semantic tautologies of equality atoms.
 *
 */
public class SemanticTautologyDeletion implements SimplificationRule {

    /**
     * Nodes are term identities; an arc means the two terms are equal under the clause's negative
     * equality literals.
     */
    protected final Graph<TermFactory.TermIdentity> m_graph;
    /**
     * Collects the positive equality-encoded literals for the check made after the graph is
     * complete.
     */
    protected final List<SLiteral> m_positiveLiterals;

    public SemanticTautologyDeletion() {
        m_graph = new Graph<TermFactory.TermIdentity>();
        m_positiveLiterals = new ArrayList<SLiteral>();
    }

    public SClause simplifyClause(TheoremProver theoremProver, SClause clause) {
        if (clause instanceof Type56SClause || clause instanceof Type8SClause) {
            TermFactory termFactory = theoremProver.getTermFactory();

            boolean hasNegativeEncoding = false;
            m_positiveLiterals.clear();
            m_graph.clear();
            
            for (int literalIndex = clause.getNumberOfLiterals() - 1; literalIndex >= 0; --literalIndex) {
                SLiteral literal = clause.getLiteral(literalIndex);
                // Literals that are not equality-encoded are skipped, as are those whose symbol is
                // not an EqualityEncodingSymbol.
                if (!literal.isEqualityEncodedPredicate())
                    continue;
                
                STerm atom = literal.getFirstTerm();
                Object symbol = termFactory.getSymbolForID(atom.getPrecedenceIndex());
                if (!(symbol instanceof EqualityEncodingSymbol))
                    continue;
                
                if (literal.isPositive()) {
                    m_positiveLiterals.add(literal);
                } else {
                    hasNegativeEncoding = true;
                    EqualityEncodingSymbol eqSymbol = (EqualityEncodingSymbol) symbol;
                    // Subterm 0 of the atom is the encoded equality, and the symbol extracts its
                    // two sides from it.
                    STerm equalityAtom = atom.getSubTerm(0);
                    TermFactory.TermIdentity term1 = eqSymbol.getTerm1(termFactory, equalityAtom).getTermIdentity();
                    TermFactory.TermIdentity term2 = eqSymbol.getTerm2(termFactory, equalityAtom).getTermIdentity();
                    // Arcs go both ways because equality is symmetric, so the transitive closure
                    // links every pair of terms in the same chain of equations.
                    m_graph.addArc(term1, term2);
                    m_graph.addArc(term2, term1);
                }
            }

            // Without a negative equation nothing can be derived, and without a positive one there
            // is nothing to test, so the closure is skipped in both cases.
            if (hasNegativeEncoding && !m_positiveLiterals.isEmpty()) {
                // For example, negatives a≈b and b≈c give arcs a↔b and b↔c; the closure adds a→c,
                // so a positive a≈c makes the clause a tautology.
                m_graph.transitivelyClose();

                for (int literalIndex = m_positiveLiterals.size() - 1; literalIndex >= 0; --literalIndex) {
                    STerm atom = m_positiveLiterals.get(literalIndex).getFirstTerm();
                    STerm equalityAtom = atom.getSubTerm(0);
                    // The cast holds because only literals whose symbol passed the instanceof
                    // check were collected.
                    EqualityEncodingSymbol eqSymbol = (EqualityEncodingSymbol) termFactory.getSymbolForID(atom.getPrecedenceIndex());
                    TermFactory.TermIdentity term1 = eqSymbol.getTerm1(termFactory, equalityAtom).getTermIdentity();
                    TermFactory.TermIdentity term2 = eqSymbol.getTerm2(termFactory, equalityAtom).getTermIdentity();
                    if (m_graph.containsArc(term1, term2)) {
                        // Returning null in place of the clause marks it as a tautology; in every
                        // other case the clause is returned unchanged.
                        return null;
                    }
                }
            }
        }
        return clause;
    }

}
