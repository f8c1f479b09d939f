package org.semanticweb.kaon2.saturation.owl;

import org.semanticweb.kaon2.saturation.SClause;
import org.semanticweb.kaon2.saturation.SLiteral;

/**
 * A clause <code>P1(x) v !R(x,y) v y=f_1(x) v ... v y=f_n(x)</code>, which stems from an at-most restriction.
 * The X part contains the literals over <code>x</code>, and the Y part the literals over <code>y</code>.
 */
public class Type7aSClause extends SClause {

    protected final int m_roleID;
    protected final SubsetSClause m_xClause;
    protected final SubsetSClause m_yClause;
    protected final int[] m_functionSymbolIDs;

    public Type7aSClause(SClause[] premises, int firstPremise, int numberOfPremises, SLiteral[] literals, int firstLiteral, int numberOfLiterals, int roleID, SubsetSClause xClause, SubsetSClause yClause, int[] functionSymbolIDs, boolean irrelevant) {
        super(premises, firstPremise, numberOfPremises, literals, firstLiteral, numberOfLiterals, irrelevant);
        m_roleID = roleID;
        m_xClause = xClause;
        m_yClause = yClause;
        m_functionSymbolIDs = functionSymbolIDs;
    }

    /**
     * Returns the ID of the property <code>R</code>.
     */
    public int getRoleID() {
        return m_roleID;
    }

    /**
     * Returns the literals over <code>x</code>.
     */
    public SClause getXClause() {
        return m_xClause;
    }

    /**
     * Returns the literals over <code>y</code>.
     */
    public SClause getYClause() {
        return m_yClause;
    }

    /**
     * Returns the IDs of the function symbols <code>f_i</code>.
     */
    public int[] getFunctionSymbolIDs() {
        return m_functionSymbolIDs;
    }

    /**
     * A part of a type 7a clause; it points back to the clause it belongs to.
     */
    public static class SubsetSClause extends SClause {

        protected Type7aSClause m_type7aSClause;

        public SubsetSClause(SLiteral[] literals, int firstLiteral, int numberOfLiterals) {
            super(NO_PREMISES_ARRAY, 0, 0, literals, firstLiteral, numberOfLiterals, false);
        }

        public void setType7aSClause(Type7aSClause type7aSClause) {
            m_type7aSClause = type7aSClause;
        }
    }
}
