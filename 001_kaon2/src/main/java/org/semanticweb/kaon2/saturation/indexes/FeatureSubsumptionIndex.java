/*
 * Indexes clauses in a trie keyed by each clause's feature vector, so subsumption tests run only
 * against clauses whose features fit the query. computeFeatureVector turns a clause into a
 * strictly descending, duplicate-free list of signed symbol indices. addClause and removeClause
 * follow that list from the root and keep each clause as a leaf at the end of its path, referring
 * to it by the int handle that m_clauseIndex gives it. getSubsumer looks for a stored clause whose
 * features are a subset of the query's, and retrieveSubsumedClauses collects stored clauses whose
 * features are a superset. The vector passed to removeClause must equal the one the clause was
 * added with, or its path is not found.
 */
package org.semanticweb.kaon2.saturation.indexes;

import java.util.List;

import org.semanticweb.kaon2.saturation.SClause;
import org.semanticweb.kaon2.saturation.SClause.SubsumptionType;
import org.semanticweb.kaon2.saturation.SLiteral;
import org.semanticweb.kaon2.saturation.STerm;
import org.semanticweb.kaon2.saturation.SVariable;
import org.semanticweb.kaon2.saturation.Substitution;
import org.semanticweb.kaon2.saturation.TermFactory;
import org.semanticweb.kaon2.util.trie.AbstractTrie;

public final class FeatureSubsumptionIndex extends AbstractTrie {

    /**
     * Maps each stored clause to the int handle kept in its leaf node, and back again.
     */
    protected final ObjectIndex<SClause> m_clauseIndex;
    /**
     * Scratch substitution passed to every subsumption test, reused across all queries rather than
     * allocated per call, and reset by clear.
     */
    protected final Substitution m_substitution;

    public FeatureSubsumptionIndex() {
        m_clauseIndex = new ObjectIndex<SClause>();
        m_substitution = new Substitution();
    }

    public FeatureSubsumptionIndex(FeatureSubsumptionIndex original) {
        super(original);
        m_clauseIndex = new ObjectIndex<SClause>(original.m_clauseIndex);
        m_substitution = new Substitution();
    }

    public void clear() {
        super.clear();

        m_clauseIndex.clear();
        m_substitution.clear();
    }

    public FeatureVector createFeatureVector() {
        return new FeatureVector();
    }

    /**
     * Clears the vector, then adds features literal by literal; insertFeature sorts and
     * deduplicates, so the order of literals does not change the result.
     */
    public void computeFeatureVector(SClause clause, FeatureVector featureVector) {
        featureVector.clear();
        for (int i = 0; i < clause.getNumberOfLiterals(); i++) {
            SLiteral literal = clause.getLiteral(i);
            // Negative literals give negated indices, so the same symbol under a positive and a
            // negative literal yields two different features.
            int literalSign = (literal.isPositive() ? 1 : -1);
            // Here the first term holds the equation; a binary equation adds its own symbol
            // unsigned and then walks both sides with the literal's sign. For a negative literal
            // with sides f(a) and b, where f, a and b have indices 4, 2 and 3, this gives the
            // equation's index plus -4, -2 and -3.
            if (literal.isEqualityEncodedPredicate()) {
                STerm equation = literal.getFirstTerm();
                if (equation.getArity() == 2) {
                    featureVector.insertFeature(equation.getPrecedenceIndex());
                    processTerm(equation.getSubTerm(0), featureVector, literalSign);
                    processTerm(equation.getSubTerm(1), featureVector, literalSign);
                }
                else
                    processTerm(equation, featureVector, literalSign);
            }
            else {
                processTerm(literal.getFirstTerm(), featureVector, literalSign);
                processTerm(literal.getSecondTerm(), featureVector, literalSign);
            }
        }
    }

    /**
     * Follows only the first-argument spine of a term, inserting each symbol's index times the
     * sign, and stops at a variable or a constant. For f(g(x), a) with f and g at 6 and 5 and sign
     * -1 it inserts -6 and -5; a and x add nothing.
     */
    protected void processTerm(STerm term, FeatureVector featureVector, int literalSign) {
        while (!(term instanceof SVariable)) {
            featureVector.insertFeature(term.getPrecedenceIndex() * literalSign);
            if (term.getArity() == 0)
                break;
            term = term.getSubTerm(0);
        }
    }

    /**
     * Walks one trie level per feature in vector order, creating missing nodes, so clauses with
     * equal vectors end at the same node.
     */
    public void addClause(SClause clause, FeatureVector featureVector) {
        int node = m_root;
        for (int i = 0; i < featureVector.m_numberOfFeatures; i++) {
            int feature = featureVector.m_features[i];
            node = m_nodeManager.getChildNodeCreateOnDemand(node, feature);
        }
        // The handle is stored in the first-child slot of a fresh leaf node, which is then linked
        // among the leaves of the path's end node.
        int clauseHash = m_clauseIndex.addObject(clause);
        int newLeaf = m_nodeManager.newNode();
        m_nodeManager.setFirstChildNode(newLeaf, clauseHash);
        m_nodeManager.addLeafNode(newLeaf, node);
    }

    /**
     * Follows the vector without creating nodes and returns quietly if the path or the clause is
     * absent; only the first leaf whose clause equals the argument is deleted.
     */
    public void removeClause(SClause clause, FeatureVector featureVector) {
        int node = m_root;
        for (int i = 0; i < featureVector.m_numberOfFeatures; i++) {
            int feature = featureVector.m_features[i];
            m_nodeManager.ensureChildrenCanChange(node);
            node = m_nodeManager.getChildNode(node, feature);
            if (node == -1)
                return;
        }
        m_nodeManager.ensureLeavesCanChange(node);
        int leaf = m_nodeManager.getFirstLeafNode(node);
        while (leaf != -1) {
            int objectNode = m_nodeManager.getFirstChildNode(leaf);
            if (clause.equals(m_clauseIndex.getObject(objectNode))) {
                m_nodeManager.deleteLeafNode(leaf, node);
                return;
            }
            leaf = m_nodeManager.getNextNode(leaf);
        }
    }

    /**
     * Returns the first stored clause found to subsume the query, properly or not, or null if
     * there is none.
     */
    public SClause getSubsumer(TermFactory termFactory, SClause query, FeatureVector queryFeatures) {
        return getSubsumerInSubTree(termFactory, m_substitution, query, m_root, queryFeatures, 0);
    }

    /**
     * Checks the clauses ending at this node first, then descends into children whose symbol
     * occurs among the query features from index on.
     */
    protected SClause getSubsumerInSubTree(TermFactory termFactory, Substitution substitution, SClause query, int node, FeatureVector queryFeatures, int index) {
        SClause result = getSubsumerInLeaf(termFactory, substitution, query, node);
        if (result != null)
            return result;
        int child = m_nodeManager.getFirstChildNode(node);
        // Merges children and the remaining query features as two descending sequences. A query
        // feature larger than the child's is skipped, because a subsumer may lack it; a child
        // feature larger than the query's is absent from the query, so that child is passed over.
        // For example, query [9, 5, -2] reaches a clause stored under [9, -2] by matching 9,
        // skipping 5 and matching -2.
        while (child != -1 && index < queryFeatures.m_numberOfFeatures) {
            int childFeature = m_nodeManager.getNodeSymbol(child);
            int queryFeature = queryFeatures.m_features[index];
            if (childFeature < queryFeature) {
                index++;
            }
            else if (queryFeature == childFeature) {
                SClause childResult = getSubsumerInSubTree(termFactory, substitution, query, child, queryFeatures, index + 1);
                if (childResult != null)
                    return childResult;
                child = m_nodeManager.getNextNode(child);
            }
            else {
                child = m_nodeManager.getNextNode(child);
            }
        }
        return null;
    }

    /**
     * Tests each clause at this node as the subsumer of the query; NON_PROPER counts as a hit
     * here.
     */
    protected SClause getSubsumerInLeaf(TermFactory termFactory, Substitution substitution, SClause query, int node) {
        int leaf = m_nodeManager.getFirstLeafNode(node);
        while (leaf != -1) {
            int clauseNode = m_nodeManager.getFirstChildNode(leaf);
            SClause stored = m_clauseIndex.getObject(clauseNode);
            SubsumptionType subsumption = stored.subsumesComputeSubstitution(termFactory, query, substitution);
            if (subsumption == SubsumptionType.PROPER || subsumption == SubsumptionType.NON_PROPER)
                return stored;
            leaf = m_nodeManager.getNextNode(leaf);
        }
        return null;
    }

    /**
     * Appends to subsumed every stored clause the query subsumes, keeping only PROPER results when
     * strictlyOnly is set; the list is not cleared first.
     */
    public void retrieveSubsumedClauses(TermFactory termFactory, SClause query, FeatureVector queryFeatures, List<SClause> subsumed, boolean strictlyOnly) {
        retrieveSubsumedClausesInSubTree(termFactory, m_substitution, query, queryFeatures, subsumed, strictlyOnly, m_root, 0);
    }

    /**
     * Finds paths whose features contain every query feature: a larger child symbol is an extra
     * feature of the stored clause and is searched with the same index, while an equal one
     * consumes the query feature.
     */
    protected void retrieveSubsumedClausesInSubTree(TermFactory termFactory, Substitution substitution, SClause query, FeatureVector queryFeatures, List<SClause> subsumed, boolean strictlyOnly, int node, int index) {
        // All query features are matched, so every clause ending at this node or anywhere below it
        // is a candidate.
        if (index >= queryFeatures.m_numberOfFeatures) {
            retrieveSubsumedClausesInLeaves(termFactory, substitution, query, subsumed, strictlyOnly, node);
        }
        else { 
            int queryFeature = queryFeatures.m_features[index];
            int child = m_nodeManager.getFirstChildNode(node);
            while (child != -1) {
                int childFeature = m_nodeManager.getNodeSymbol(child);
                if (childFeature > queryFeature) {
                    retrieveSubsumedClausesInSubTree(termFactory, substitution, query, queryFeatures, subsumed, strictlyOnly, child, index);
                    child = m_nodeManager.getNextNode(child);
                }
                else if (childFeature == queryFeature) {
                    retrieveSubsumedClausesInSubTree(termFactory, substitution, query, queryFeatures, subsumed, strictlyOnly, child, index + 1);
                    // Later siblings have smaller symbols, so paths through them cannot contain
                    // this query feature.
                    return;
                }
                else {
                    return;
                }
            }
        }
    }

    /**
     * Tests this node's leaves and then, depth first, those of every descendant.
     */
    protected void retrieveSubsumedClausesInLeaves(TermFactory termFactory, Substitution substitution, SClause query, List<SClause> subsumed, boolean strictlyOnly, int node) {
        retrieveSubsumedClausesInLeaf(termFactory, substitution, query, subsumed, strictlyOnly, node);
        int child = m_nodeManager.getFirstChildNode(node);
        while (child != -1) {
            retrieveSubsumedClausesInLeaves(termFactory, substitution, query, subsumed, strictlyOnly, child);
            child = m_nodeManager.getNextNode(child);
        }
    }

    protected void retrieveSubsumedClausesInLeaf(TermFactory termFactory, Substitution substitution, SClause query, List<SClause> subsumed, boolean strictlyOnly, int node) {
        int leaf = m_nodeManager.getFirstLeafNode(node);
        while (leaf != -1) {
            int clauseNode = m_nodeManager.getFirstChildNode(leaf);
            SClause stored = m_clauseIndex.getObject(clauseNode);
            // The roles are reversed from getSubsumerInLeaf: the query is the subsumer and the
            // stored clause is the candidate.
            SubsumptionType subsumption = query.subsumesComputeSubstitution(termFactory, stored, substitution);
            if (subsumption == SubsumptionType.PROPER || (!strictlyOnly && subsumption == SubsumptionType.NON_PROPER))
                subsumed.add(stored);
            leaf = m_nodeManager.getNextNode(leaf);
        }
    }

    /**
     * Signed symbol indices kept in strictly descending order without duplicates in a growable
     * array; one instance can be reused across computeFeatureVector calls.
     */
    public static class FeatureVector {

        protected int[] m_features;
        /**
         * The smallest feature so far, which is the last entry; it starts at Integer.MAX_VALUE so
         * that the first insert appends.
         */
        protected int m_lastFeature;
        protected int m_numberOfFeatures;

        public FeatureVector() {
            m_features = new int[10];
            m_lastFeature = Integer.MAX_VALUE;
            m_numberOfFeatures = 0;
        }

        public void clear() {
            m_lastFeature = Integer.MAX_VALUE;
            m_numberOfFeatures = 0;
        }

        /**
         * Appends a feature that is smaller than all present ones; otherwise scans for an equal
         * entry, which ends the call, or for the first smaller one, before which it is inserted.
         * Inserting 5, 3, 7, 3 gives [7, 5, 3].
         */
        protected void insertFeature(int feature) {
            if (feature < m_lastFeature) {
                resizeIfNecessary();
                m_features[m_numberOfFeatures++] = feature;
                m_lastFeature = feature;
            }
            else {
                for (int i = 0; i  < m_numberOfFeatures; i++) {
                    int currentFeature = m_features[i];
                    if (feature == currentFeature)
                        return;
                    if (currentFeature < feature) {
                        resizeIfNecessary();
                        // Shifts the tail right by one place, into room that resizeIfNecessary has
                        // just ensured.
                        System.arraycopy(m_features, i, m_features, i + 1, m_numberOfFeatures - i);
                        m_features[i] = feature;
                        m_numberOfFeatures++;
                        return;
                    }
                }
            }
        }

        protected void resizeIfNecessary() {
            if (m_numberOfFeatures >= m_features.length) {
                int[] oldFeatures = m_features;
                // Grows by ten slots at a time and keeps the existing entries.
                m_features = new int[m_features.length + 10];
                System.arraycopy(oldFeatures, 0, m_features, 0, oldFeatures.length);
            }
        }

    }

}
