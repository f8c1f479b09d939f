/*
 * Builds the saturation clause objects for this package without giving each clause its own arrays:
 * each clause's child clauses and literals are copied into ranges of large shared arrays, and the
 * clause receives the array, start offset and length. Each create method asks the literal manager
 * and then the clause manager to reserve a range, reads the location each manager reports for that
 * reservation, and passes it to the clause constructor. The two managers keep independent state. A
 * reported location must be read before the same manager reserves again, because the next
 * reservation overwrites it.
 */
package org.semanticweb.kaon2.saturation.owl;

import java.util.List;

import org.semanticweb.kaon2.saturation.SClause;
import org.semanticweb.kaon2.saturation.SLiteral;

public class OWLSClauseManager {
    protected final SLiteralBufferManager m_literalBufferManager = new SLiteralBufferManager();
    protected final SClauseBufferManager m_clauseBufferManager = new SClauseBufferManager();

    public void clear() {
        m_literalBufferManager.clear();
        m_clauseBufferManager.clear();
    }

    /**
     * Writes the two conjuncts straight into a two-slot reservation instead of building a list,
     * then copies the children and records how many there are. The value 2 passed to the
     * constructor matches the two slots just filled.
     */
    public Type1SClause createType1SClause(List<SClause> children, SLiteral conjunct1, SLiteral conjunct2, boolean copy) {
        m_literalBufferManager.allocateBuffer(2);
        SLiteral[] literalBuffer = m_literalBufferManager.m_lastLiteralBuffer;
        int literalIndex = m_literalBufferManager.m_lastLiteralIndex;
        literalBuffer[literalIndex] = conjunct1;
        literalBuffer[literalIndex + 1] = conjunct2;
        m_clauseBufferManager.allocateBuffer(children);
        return new Type1SClause(m_clauseBufferManager.m_lastClauseBuffer, m_clauseBufferManager.m_lastClauseIndex, children.size(), literalBuffer, literalIndex, 2, copy);
    }

    public Type2SClause createType2SClause(List<SClause> children, SLiteral conjunct1, SLiteral conjunct2, boolean copy) {
        m_literalBufferManager.allocateBuffer(2);
        SLiteral[] literalBuffer = m_literalBufferManager.m_lastLiteralBuffer;
        int literalIndex = m_literalBufferManager.m_lastLiteralIndex;
        literalBuffer[literalIndex] = conjunct1;
        literalBuffer[literalIndex + 1] = conjunct2;
        m_clauseBufferManager.allocateBuffer(children);
        return new Type2SClause(m_clauseBufferManager.m_lastClauseBuffer, m_clauseBufferManager.m_lastClauseIndex, children.size(), literalBuffer, literalIndex, 2, copy);
    }

    /**
     * Copies the whole conjunct list into one contiguous literal range, so the clause sees the
     * conjuncts in list order from the reported offset. Types 4, 5/6 and 8 below follow the same
     * pattern.
     */
    public Type3SClause createType3SClause(List<SClause> children, List<SLiteral> conjuncts, boolean copy) {
        m_literalBufferManager.allocateBuffer(conjuncts);
        m_clauseBufferManager.allocateBuffer(children);
        return new Type3SClause(m_clauseBufferManager.m_lastClauseBuffer, m_clauseBufferManager.m_lastClauseIndex, children.size(), m_literalBufferManager.m_lastLiteralBuffer, m_literalBufferManager.m_lastLiteralIndex, conjuncts.size(), copy);
    }

    public Type4SClause createType4SClause(List<SClause> children, List<SLiteral> conjuncts, boolean copy) {
        m_literalBufferManager.allocateBuffer(conjuncts);
        m_clauseBufferManager.allocateBuffer(children);
        return new Type4SClause(m_clauseBufferManager.m_lastClauseBuffer, m_clauseBufferManager.m_lastClauseIndex, children.size(), m_literalBufferManager.m_lastLiteralBuffer, m_literalBufferManager.m_lastLiteralIndex, conjuncts.size(), copy);
    }

    public Type56SClause createType56SClause(List<SClause> children, List<SLiteral> conjuncts, boolean copy) {
        m_literalBufferManager.allocateBuffer(conjuncts);
        m_clauseBufferManager.allocateBuffer(children);
        return new Type56SClause(m_clauseBufferManager.m_lastClauseBuffer, m_clauseBufferManager.m_lastClauseIndex, children.size(), m_literalBufferManager.m_lastLiteralBuffer, m_literalBufferManager.m_lastLiteralIndex, conjuncts.size(), copy);
    }

    /**
     * The two rest lists are reserved first and wrapped in subset views over their own ranges. The
     * base literals are reserved last because the constructor reads the literal manager's reported
     * location, which must describe the base range and not a rest range. A rest list may start a
     * fresh array while base lands in another one, since each range keeps its own array reference.
     */
    public Type7SClause createType7SClause(List<SClause> children, List<SLiteral> base, int baseSize, List<SLiteral> rest1, List<SLiteral> rest2, int rest2Size, boolean copy) {
        m_literalBufferManager.allocateBuffer(rest1);
        Type7SClause.SubsetSClause rest1Subset = new Type7SClause.SubsetSClause(m_literalBufferManager.m_lastLiteralBuffer, m_literalBufferManager.m_lastLiteralIndex, rest1.size());
        m_literalBufferManager.allocateBuffer(rest2);
        Type7SClause.SubsetSClause rest2Subset = new Type7SClause.SubsetSClause(m_literalBufferManager.m_lastLiteralBuffer, m_literalBufferManager.m_lastLiteralIndex, rest2.size());
        m_literalBufferManager.allocateBuffer(base);
        m_clauseBufferManager.allocateBuffer(children);
        Type7SClause clause = new Type7SClause(m_clauseBufferManager.m_lastClauseBuffer, m_clauseBufferManager.m_lastClauseIndex, children.size(), m_literalBufferManager.m_lastLiteralBuffer, m_literalBufferManager.m_lastLiteralIndex, base.size(), baseSize, rest1Subset, rest2Subset, rest2Size, copy);
        // The subsets were needed as constructor arguments, so their link back to the owning
        // clause can only be set after the clause exists.
        rest1Subset.setType7SClause(clause);
        rest2Subset.setType7SClause(clause);
        return clause;
    }

    /**
     * Uses the same allocation order and back-linking as the type 7 factory. The only difference
     * is that the caller's order array is passed through in place of rest2Size.
     */
    public Type7aSClause createType7aSClause(List<SClause> children, List<SLiteral> base, int baseSize, List<SLiteral> rest1, List<SLiteral> rest2, int[] order, boolean copy) {
        m_literalBufferManager.allocateBuffer(rest1);
        Type7aSClause.SubsetSClause rest1Subset = new Type7aSClause.SubsetSClause(m_literalBufferManager.m_lastLiteralBuffer, m_literalBufferManager.m_lastLiteralIndex, rest1.size());
        m_literalBufferManager.allocateBuffer(rest2);
        Type7aSClause.SubsetSClause rest2Subset = new Type7aSClause.SubsetSClause(m_literalBufferManager.m_lastLiteralBuffer, m_literalBufferManager.m_lastLiteralIndex, rest2.size());
        m_literalBufferManager.allocateBuffer(base);
        m_clauseBufferManager.allocateBuffer(children);
        Type7aSClause clause = new Type7aSClause(m_clauseBufferManager.m_lastClauseBuffer, m_clauseBufferManager.m_lastClauseIndex, children.size(), m_literalBufferManager.m_lastLiteralBuffer, m_literalBufferManager.m_lastLiteralIndex, base.size(), baseSize, rest1Subset, rest2Subset, order, copy);
        rest1Subset.setType7aSClause(clause);
        rest2Subset.setType7aSClause(clause);
        return clause;
    }

    public Type8SClause createType8SClause(List<SClause> children, List<SLiteral> conjuncts, boolean copy) {
        m_literalBufferManager.allocateBuffer(conjuncts);
        m_clauseBufferManager.allocateBuffer(children);
        return new Type8SClause(m_clauseBufferManager.m_lastClauseBuffer, m_clauseBufferManager.m_lastClauseIndex, children.size(), m_literalBufferManager.m_lastLiteralBuffer, m_literalBufferManager.m_lastLiteralIndex, conjuncts.size(), copy);
    }

    /**
     * Hands out literal ranges from a current 10000-slot array and moves to a new array when a
     * request does not fit. Arrays already handed out are never reused here; clauses created
     * earlier keep referencing them.
     */
    protected static class SLiteralBufferManager {
        protected static final int LITERALS_PER_BUFFER = 10000;

        /**
         * Together these fields describe the most recent reservation: its array and its start
         * index. They are valid only until the next allocateBuffer call.
         */
        public SLiteral[] m_lastLiteralBuffer;
        public int m_lastLiteralIndex;

        /**
         * These fields hold the array being filled and the first slot not yet reserved in it.
         */
        protected SLiteral[] m_currentLiterals;
        protected int m_currentFreeLiteral;

        public SLiteralBufferManager() {
            m_currentLiterals = new SLiteral[LITERALS_PER_BUFFER];
            m_currentFreeLiteral = 0;
        }

        /**
         * Only the reported start index is reset. The current array and the free position stay as
         * they are, so later reservations still continue after earlier ones.
         */
        public void clear() {
            m_lastLiteralIndex = 0;
        }

        /**
         * Reserves exactly literals.size() slots and copies the list into them in order. An empty
         * list reserves nothing but still updates the reported location.
         */
        public void allocateBuffer(List<SLiteral> literals) {
            allocateBuffer(literals.size());
            int literalIndex = m_lastLiteralIndex;
            for (int literalsIndex = 0; literalsIndex < literals.size(); literalsIndex++)
                m_lastLiteralBuffer[literalIndex++] = literals.get(literalsIndex);
        }

        /**
         * A single request must be smaller than LITERALS_PER_BUFFER. A larger one starts a new
         * array that still cannot hold it, so the copy runs past the end.
         */
        public void allocateBuffer(int length) {
            // The test uses >=, so a range never ends on the final slot. For example, with the
            // free position at 9998 and length 2, 10000 >= 10000 triggers a new array: the range
            // starts at 0, the free position becomes 2, and slots 9998 and 9999 of the old array
            // stay empty.
            if (m_currentFreeLiteral + length >= m_currentLiterals.length) {
                m_currentLiterals = new SLiteral[LITERALS_PER_BUFFER];
                m_currentFreeLiteral = 0;
            }
            m_lastLiteralBuffer = m_currentLiterals;
            m_lastLiteralIndex = m_currentFreeLiteral;
            // Advancing past the reserved range keeps successive reservations in one array from
            // overlapping.
            m_currentFreeLiteral += length;
        }
    }

    /**
     * Mirrors the literal manager for child clause references, with the same 10000-slot arrays,
     * the same reported-location fields and the same overflow rule.
     */
    protected static class SClauseBufferManager {
        protected static final int CLAUSES_PER_BUFFER = 10000;

        public SClause[] m_lastClauseBuffer;
        public int m_lastClauseIndex;

        protected  SClause[] m_currentClauses;
        protected int m_currentFreeClause;

        public SClauseBufferManager() {
            m_currentClauses = new SClause[CLAUSES_PER_BUFFER];
            m_currentFreeClause = 0;
        }

        public void clear() {
            m_lastClauseIndex = 0;
        }

        /**
         * Copies the children in list order, so the count passed to the constructor as
         * children.size() matches the filled range.
         */
        public void allocateBuffer(List<SClause> clauses) {
            allocateBuffer(clauses.size());
            int clauseIndex = m_lastClauseIndex;
            for (int clausesIndex = 0; clausesIndex < clauses.size(); clausesIndex++)
                m_lastClauseBuffer[clauseIndex++] = clauses.get(clausesIndex);
        }

        public void allocateBuffer(int length) {
            // Same rule as for literals: a reservation that would reach the end of the array
            // starts a new 10000-slot array at index 0.
            if (m_currentFreeClause + length >= m_currentClauses.length) {
                m_currentClauses = new SClause[CLAUSES_PER_BUFFER];
                m_currentFreeClause = 0;
            }
            m_lastClauseBuffer = m_currentClauses;
            m_lastClauseIndex = m_currentFreeClause;
            m_currentFreeClause += length;
        }
    }
}
