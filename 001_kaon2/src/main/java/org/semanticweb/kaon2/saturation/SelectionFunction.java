package org.semanticweb.kaon2.saturation;

/**
 * Specification of a selection function.
 *
 */
public interface SelectionFunction {

    /**
     * Computes the selected literals in a given clause.
     *
     * @param sClause the clause whose literal should be selected
     * @param selection an object that receives the indices of the selected literals of the clause
     */
    public void computeSelectedLiterals(SClause sClause, SelectedLiterals selection);


    /**
     * An object that contains the indices of the selected literals of the clause <code>clause</code>
     * (@see method <code>computeSelectedLiterals</code>).
     */
    class SelectedLiterals {
        /**
         * An array containing the indices of the selected literals of the clause <code>clause</code>
         * (@see method <code>computeSelectedLiterals</code>).
         */
        protected int[] m_literalIndices;

        /**
         * The number of selected literals of the clause <code>clause</code>.
         */
        protected int m_numberOfSelectedLiterals;

        /**
         * Constructs a new <code>SelectedLiterals</code> instance.
         */
        public SelectedLiterals() {
            m_literalIndices = new int[10];
            m_numberOfSelectedLiterals = 0;
        }

        /**
         * Adds the literal index <code>literalIndex</code> to the set of selected literals in the clause.
         *
         * @param literalIndex the index of the selected literal
         */
        public void addSelectedLiteral(int literalIndex) {
            if (m_literalIndices.length == m_numberOfSelectedLiterals) {
                int[] newSelectedLiterals = new int[2 * m_literalIndices.length];
                System.arraycopy(m_literalIndices, 0, newSelectedLiterals, 0, m_literalIndices.length);
                m_literalIndices = newSelectedLiterals;
            }
            m_literalIndices[m_numberOfSelectedLiterals++] = literalIndex;
        }

        /**
         * Clears this object so that it can be used for the computation of the literals selected in another clause.
         */
        public void clear() {
            m_numberOfSelectedLiterals = 0;
        }

        /**
         * Returns whether the set of selected literal is empty.
         *
         * @return whether the set of selected literal is empty
         */
        public boolean isEmpty() {
            return (m_numberOfSelectedLiterals == 0);
        }

        /**
         * Returns the number of selected literals.
         *
         * @return the number of selected literals
         */
        public int getNumberOfSelectedLiterals() {
            return m_numberOfSelectedLiterals;
        }

        /**
         * Returns the <code>nextPosition</code>-th selected literal.
         *
         * @param nextPosition the position of the selected literal to be returned
         * @return the <code>nextPosition</code>-th selected literal
         */
        public int getSelectedLiteralIndex(int nextPosition) {
            return m_literalIndices[nextPosition];
        }


        /**
         * Returns whether the literal with the specified index belongs to the selected literals in this container.
         *
         * @param literalIndex the literal index to be checked for membership
         * @return <code>true</code> if the literal with the specified index belongs to the selected literals in this container;
         *         <code>false</code> otherwise
         */
        public boolean isSelectedLiteralIndex(int literalIndex) {
            for (int position = 0; position < m_numberOfSelectedLiterals; position++) {
                if (m_literalIndices[position] == literalIndex) {
                    return true;
                }
            }
            return false;
        }
    }
}
