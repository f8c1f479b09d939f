package org.semanticweb.kaon2.saturation;

/**
 * A substitution mapping variables to terms.  Applying a substitution replaces the bound variables by their
 * terms as they are; unbound variables are left unchanged.
 */
public class Substitution {
	/**
	 * The empty substitution; applying it returns the input unchanged.
	 */
	public static final Substitution EMPTY_SUBSTITUTION=new Substitution();

	protected STerm[] m_termsByVariableID;
	protected int[] m_boundVariableIDs;
	protected int m_numberOfBoundVariables;

	public Substitution() {
		m_termsByVariableID=new STerm[4];
		m_boundVariableIDs=new int[4];
	}

	public void clear() {
		for (int index=0;index<m_numberOfBoundVariables;index++)
			m_termsByVariableID[m_boundVariableIDs[index]]=null;
		m_numberOfBoundVariables=0;
	}

	/**
	 * Returns the term the variable is mapped to, or <code>null</code> if the variable is not bound.
	 */
	public STerm get(SVariable variable) {
		int variableID=variable.getVariableID();
		if (variableID<m_termsByVariableID.length)
			return m_termsByVariableID[variableID];
		else
			return null;
	}

	public void put(SVariable variable,STerm term) {
		int variableID=variable.getVariableID();
		if (variableID>=m_termsByVariableID.length) {
			STerm[] newTerms=new STerm[Math.max(variableID+1,m_termsByVariableID.length*2)];
			System.arraycopy(m_termsByVariableID,0,newTerms,0,m_termsByVariableID.length);
			m_termsByVariableID=newTerms;
		}
		if (m_termsByVariableID[variableID]==null) {
			if (m_numberOfBoundVariables==m_boundVariableIDs.length) {
				int[] newBoundVariableIDs=new int[m_boundVariableIDs.length*2];
				System.arraycopy(m_boundVariableIDs,0,newBoundVariableIDs,0,m_boundVariableIDs.length);
				m_boundVariableIDs=newBoundVariableIDs;
			}
			m_boundVariableIDs[m_numberOfBoundVariables++]=variableID;
		}
		m_termsByVariableID[variableID]=term;
	}

	/**
	 * Applies this substitution to the literal.
	 *
	 * @param termFactory the factory used to create the new terms and literal
	 * @param literal the literal
	 * @return the literal under this substitution (<code>literal</code> itself if nothing changes)
	 */
	public SLiteral apply(TermFactory termFactory,SLiteral literal) {
		if (m_numberOfBoundVariables==0)
			return literal;
		STerm firstTerm=apply(termFactory,literal.getFirstTerm());
		STerm secondTerm=apply(termFactory,literal.getSecondTerm());
		if (firstTerm==literal.getFirstTerm() && secondTerm==literal.getSecondTerm())
			return literal;
		return termFactory.getLiteral(literal.isPositive(),firstTerm,secondTerm);
	}

	/**
	 * Applies this substitution to the term.
	 *
	 * @param termFactory the factory used to create the new terms
	 * @param term the term
	 * @return the term under this substitution (<code>term</code> itself if nothing changes)
	 */
	public STerm apply(TermFactory termFactory,STerm term) {
		if (m_numberOfBoundVariables==0 || term.isGround())
			return term;
		if (term instanceof SVariable) {
			STerm boundTerm=get((SVariable)term);
			return (boundTerm==null ? term : boundTerm);
		}
		if (term.getArity()==1) {
			STerm argument=apply(termFactory,term.getSubTerm(0));
			if (argument==term.getSubTerm(0))
				return term;
			return termFactory.getFunctionalTerm(term.isSubstitutionPosition(),term.getPrecedenceIndex(),argument);
		}
		else {
			STerm argument0=apply(termFactory,term.getSubTerm(0));
			STerm argument1=apply(termFactory,term.getSubTerm(1));
			if (argument0==term.getSubTerm(0) && argument1==term.getSubTerm(1))
				return term;
			return termFactory.getFunctionalTerm(term.isSubstitutionPosition(),term.getPrecedenceIndex(),argument0,argument1);
		}
	}
}
