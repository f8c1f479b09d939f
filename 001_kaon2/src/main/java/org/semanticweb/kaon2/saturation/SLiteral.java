package org.semanticweb.kaon2.saturation;

import java.util.Collections;
import java.util.List;

/**
 * This class represents a literal of a clause in the saturation implementation.  A literal is a statement of
 * the form <code>t_1=t_2</code> or <code>t_1!=t_2</code> where <code>t_1</code> and <code>t_2</code> are terms.
 * Since predicates can be represented using binary terms, any predicate is a special kind a such an equality
 * predicate.
 */
public class SLiteral {

    /**
     * This is a singleton empty list of literals.  It is used to avoid creating lots of empty lists.  Note,
     * however, that the returned list is immutable!
     */
    public static final List<SLiteral> NO_LITERALS = Collections.emptyList();
	
    /**
     * An indicator whether this literal is positive <code>true</code> or negative <code>false</code>.
     */
    protected final boolean m_isPositive;

    /**
     * The left hand side of the equality (or the only term in the case of a unary predicate).
     */
    protected final STerm m_firstTerm;

    /**
     * The right hand side of the equality, or <code>TERM_TOP</code> in the case of unary predicates.
     */
    protected final STerm m_secondTerm;



    /**
     * Constructs a new <code>SLiteral</code> instance.
     *
     * @param isPositive an indicator whether this literal is positive <code>true</code> or negative <code>false</code>
     * @param firstTerm the left hand side of the equality (or the only term in the case of a unary predicate)
     * @param secondTerm the right hand side of the equality, or <code>TERM_TOP</code> in the case of unary predicates
     */
    public SLiteral(boolean isPositive, STerm firstTerm, STerm secondTerm) {
        m_isPositive = isPositive;
        m_firstTerm = firstTerm;
        m_secondTerm = secondTerm;
    }

    /**
     * Returns an indicator whether this literal is positive <code>true</code> or negative <code>false</code>.
     *
     * @return whether this literal is positive
     */
    public final boolean isPositive() {
        return m_isPositive;
    }

    /**
     * Returns the left hand side of the equality (or the only term in the case of a unary predicate).
     *
     * @return the left hand side of the equality
     */
    public final STerm getFirstTerm() {
        return m_firstTerm;
    }

    /**
     * Returns the right hand side of the equality, or <code>TERM_TOP</code> in the case of unary predicates.
     *
     * @return the right hand side of the equality
     */
    public final STerm getSecondTerm() {
        return m_secondTerm;
    }


    /**
     * Tests whether this literal encodes a predicate, i.e., whether its second term is <code>TERM_TOP</code>.
     *
     * @return <code>true</code> if this literal encodes a predicate; <code>false</code> otherwise
     */
    public final boolean isEqualityEncodedPredicate() {
        return m_secondTerm == TermFactory.TERM_TOP;
    }

    /**
     * Tests whether this literal is a tautology, i.e., whether it is always true.
     *
     * @return <code>true</code> if this literal is a tautology;
     *         <code>false</code> otherwise
     */
    public final boolean isTautology() {
        if (m_isPositive) {
            return m_firstTerm.equalsModuloMarkers(m_secondTerm);
        }
        else {
            return m_firstTerm.isSubstitutionPosition() &&
                    TotalLexicographicPathOrdering.INSTANCE.compare(m_firstTerm, m_secondTerm) ==
                    TotalLexicographicPathOrdering.Result.STRICTLY_LARGER;
        }
    }

    /**
     * Tests whether this literals equals <code>otherLiteral</code> modulo variable markers.
     *
     * @param otherLiteral the literals to be compared for equality with this literal
     * @return <code>true</code> if <code>otherLiteral</code> equals this literal modulo variable markers;
     * <code>false</code> otherwise
     */
    public final boolean equalsModuloMarkers(SLiteral otherLiteral) {
        return
                m_isPositive == otherLiteral.m_isPositive &&
                        m_firstTerm.equalsModuloMarkers(otherLiteral.m_firstTerm) &&
                        m_secondTerm.equalsModuloMarkers(otherLiteral.m_secondTerm);
    }


    /**
     * Tests whether this literal is equal to <code>otherLiteral</code> and the variable markers in this literal
     * are higher or equal to the variable markers in <code>otherLiteral</code>.
     *
     * @param otherLiteral the literals to be compared for equality with this literal
     * @return <code>true</code> if <code>otherLiteral</code> equals this literal and the variable markers in this
     *         literal are higher or equal to the variable markers in <code>otherLiteral</code>;
     *         <code>false</code> otherwise.
     */
    public final boolean equalsAndMarkersHigher(SLiteral otherLiteral) {
        return
                m_isPositive == otherLiteral.m_isPositive &&
                        m_firstTerm.equalsAndMarkersHigher(otherLiteral.m_firstTerm) &&
                        m_secondTerm.equalsAndMarkersHigher(otherLiteral.m_secondTerm);
    }

    // ---------- String representation routines ----------

    /**
     * Appends a string representation of this literal to <code>buffer</code>.
     *
     * @param buffer the <code>StringBuffer</code> which the string representation is appended to
     */
    public void toString(StringBuffer buffer) {
        if (this.isEqualityEncodedPredicate()) {
            if (!this.isPositive())
                buffer.append("!");
            m_firstTerm.toString(buffer, false);
        }
        else {
            m_firstTerm.toString(buffer, false);
            if (this.isPositive())
                buffer.append('=');
            else
                buffer.append("!=");
            m_secondTerm.toString(buffer, false);
        }
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        this.toString(buffer);
        return buffer.toString();
    }

    public void toString(StringBuffer buffer, TermFactory termFactory) {
        if (this.isEqualityEncodedPredicate()) {
            if (!this.isPositive())
                buffer.append("!");
            m_firstTerm.toString(buffer, false, termFactory);
        }
        else {
            m_firstTerm.toString(buffer, false, termFactory);
            if (this.isPositive())
                buffer.append('=');
            else
                buffer.append("!=");
            m_secondTerm.toString(buffer, false, termFactory);
        }
    }

    public String toString(TermFactory termFactory) {
        StringBuffer buffer = new StringBuffer();
        this.toString(buffer, termFactory);
        return buffer.toString();
    }
}
