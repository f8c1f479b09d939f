package org.semanticweb.kaon2.saturation;

/**
 * This class represents a term in the saturation implementation.  A term can be either a variable or a
 * functional term of the form <code>f(t_1, ..., t_k)</code>.  Terms with the same identity share a common
 * <code>TermIdentity</code> object.
 */
public abstract class STerm {

	/**
	 * The term identity which can be used for efficient identity checking.  This identity is globally unique
	 * for a specific term (but not for its occurrence position).
	 */
	protected final TermFactory.TermIdentity m_termIdentity;

	/**
	 * Terms are ordered using their order induces by the predicate ordering.  A term of the form
	 * <code>p(t_1, t_2)</code> obtains (recursively) the precedence index of <code>p</code>.
	 * The precedence index is <code>-1</code> for all variables.
	 */
	protected final int m_precedenceIndex;

	/**
	 * The highest precedence index of the term at ground positions; for example for the term
	 * <code>B(A, x)</code> with <code>A < B</code> the maximum precedence index would be <code>B</code>.
	 */
	protected final int m_maximumPrecedenceIndex;

	/**
	 * Specifies whether this term can be the result of a substitution.
	 */
	protected final boolean m_substitutionPosition;


	/**
	 * Constructs a new <code>STerm</code> instance.
	 *
	 * @param termIdentity the term identity which uniquely identifies this term (not its occurrence position)
	 * @param substitutionPosition specifies whether this term can be the result of a substitution
	 * @param precedenceIndex the precedence index of this index
	 * @param maximumPrecedenceIndex the highest precedence index of this term at ground positions
	 */
	public STerm(TermFactory.TermIdentity termIdentity, boolean substitutionPosition, int precedenceIndex, int maximumPrecedenceIndex) {
		m_termIdentity = termIdentity;
		m_precedenceIndex = precedenceIndex;
		m_maximumPrecedenceIndex = maximumPrecedenceIndex;
		m_substitutionPosition = substitutionPosition;
	}

	/**
	 * Returns the term identity  which can be used for efficient identity checking.  This identity is globally
	 * unique for a specific term (but not for its occurrence position).
	 *
	 * @return the term identity
	 */
	public final TermFactory.TermIdentity getTermIdentity() {
		return m_termIdentity;
	}

	/**
	 * Returns whether this term can be the result of a substitution.
	 *
	 * @return whether this term can be the result of a substitution
	 */
	public final boolean isSubstitutionPosition() {
		return m_substitutionPosition;
	}


	/**
	 * Returns the number of subterms of this term.
	 *
	 * @return the number of subterms of this term
	 */
	public abstract int getArity();


	/**
	 * Returns the <code>subTerm</code>-th subterm of this term.
	 *
	 * @param subTerm the position of the subterm
	 * @return the <code>subTerm</code>-th subterm of this term
	 */
	public abstract STerm getSubTerm(int subTerm);


	/**
	 * Terms are ordered using their order induces by the predicate ordering.  A term of the form
	 * <code>p(t_1, t_2)</code> obtains (recursively) the precedence index of <code>p</code>.
	 * The precedence index is <code>-1</code> for all variables.
	 *
	 * @return the precedence index of this term
	 */
	public final int getPrecedenceIndex() {
		return m_precedenceIndex;
	}


	/**
	 * Returns the highest precedence index of this term at ground positions; for example for the term
	 * <code>B(A, x)</code> with <code>A < B</code> the maximum precedence index would be <code>B</code>.
	 *
	 * @return the highest precedence index of this term at ground positions
	 */
	public final int getMaximumPrecedenceIndex() {
		return m_maximumPrecedenceIndex;
	}


	/**
	 * Returns the depth of this term as recorded in its term identity.
	 *
	 * @return the depth of this term
	 */
	public final int getDepth() {
		return m_termIdentity.m_depth;
	}

	/**
	 * Returns whether this term is ground, i.e., it does not contain any variables.
	 *
	 * @return whether this term is ground
	 */
	public final boolean isGround() {
		return m_termIdentity.m_ground;
	}


	/**
	 * Compares two terms for equality modulo variable makers.
	 *
	 * @param otherTerm the other term to be compared for equality
	 * @return <code>true</code> if <code>otherTerm</code> is equal to this term modulo variable makers;
	 *         <code>false</code> otherwise
	 */
	public final boolean equalsModuloMarkers(STerm otherTerm) {
		return m_termIdentity == otherTerm.m_termIdentity;
	}

    /**
     * Returns <code>true</code> if this term is equal (modulo variable maker names) to others and this terms
	 * variables are leq to the corresponding variables in others.
     *
     * @param others the second term
     * @return see above
     */
    public abstract boolean equalsAndMarkersHigher(STerm others);

    // ---------- String representation routines ----------

    /**
     * Appends a string representation of this term to <code>buffer</code>.
     *
     * @param buffer the <code>StringBuffer</code> which the string representation is appended to
     * @param lowercase determines whether variable markers are lowercase or capitals
     */
	public abstract void toString(StringBuffer buffer, boolean lowercase);


    /**
     * Appends a string representation of this term to <code>buffer</code>.
     *
     * @param buffer the <code>StringBuffer</code> which the string representation is appended to
     * @param lowercase determines whether variable markers are lowercase or capitals
     * @param termFactory the term factory used to get access to the names of individuals
     */
	public abstract void toString(StringBuffer buffer, boolean lowercase, TermFactory termFactory);


	/**
	 * Returns the string representation of this term.
	 *
	 * @return the string representation of this term
     * @param termFactory the term factory used to get access to the names of individuals
	 */
	public abstract String toString(TermFactory termFactory);
}
