package org.semanticweb.kaon2.saturation.owl;

import org.semanticweb.kaon2.saturation.SClause;
import org.semanticweb.kaon2.saturation.SLiteral;

/**
 * A clause <code>P1(x) v !R(x,y_1) v ... v !R(x,y_n) v P2(y_1) v ... v P2(y_n) v y_i=y_j</code>, which stems
 * from a universal or an at-most restriction.  The literals of the clause are the whole clause; the X part
 * contains the literals over <code>x</code>, and the Y part the literals over <code>y</code>, which are
 * instantiated for each <code>y_i</code> when the clause is resolved.
 */
public class Type7SClause extends SClause {

    protected final int m_roleID;
    protected final SubsetSClause m_xClause;
    protected final SubsetSClause m_yClause;
    protected final int m_number;

    public Type7SClause(SClause[] premises, int firstPremise, int numberOfPremises, SLiteral[] literals, int firstLiteral, int numberOfLiterals, int roleID, SubsetSClause xClause, SubsetSClause yClause, int number, boolean irrelevant) {
        super(premises, firstPremise, numberOfPremises, literals, firstLiteral, numberOfLiterals, irrelevant);
        m_roleID = roleID;
        m_xClause = xClause;
        m_yClause = yClause;
        m_number = number;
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
     * Returns the number of the literals <code>!R(x,y_i)</code>.
     */
    public int getNumber() {
        return m_number;
    }

    /**
     * A part of a type 7 clause; it points back to the clause it belongs to.
     */
    public static class SubsetSClause extends SClause {

        protected Type7SClause m_type7SClause;

        public SubsetSClause(SLiteral[] literals, int firstLiteral, int numberOfLiterals) {
            super(NO_PREMISES_ARRAY, 0, 0, literals, firstLiteral, numberOfLiterals, false);
        }

        public void setType7SClause(Type7SClause type7SClause) {
            m_type7SClause = type7SClause;
        }

        public Type7SClause getType7SClause() {
            return m_type7SClause;
        }
    }
}
