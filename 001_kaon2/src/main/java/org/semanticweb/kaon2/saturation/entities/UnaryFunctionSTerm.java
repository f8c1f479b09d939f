/*
 * A term with exactly one argument, which must be a constant or another unary term; the
 * constructor rejects any other argument. Its maximum precedence index is the larger of its own
 * index and its argument's. m_markerDepth counts the steps down the chain to the nearest
 * substitution position. It is 0 when this term is one, and 10000 when none exists.
 * equalsAndMarkersHigher compares terms by this depth.
 */
package org.semanticweb.kaon2.saturation.entities;

import org.semanticweb.kaon2.saturation.STerm;
import org.semanticweb.kaon2.saturation.TermFactory;

public class UnaryFunctionSTerm extends FunctionSTerm {

	protected final STerm m_argument;
	protected final int m_markerDepth;

	public UnaryFunctionSTerm(
			TermFactory.TermIdentity termIdentity,boolean hasSubstitutionPosition,
			int precedenceIndex,STerm argument) {
		super(termIdentity,hasSubstitutionPosition,precedenceIndex,
				Math.max(precedenceIndex,argument.getMaximumPrecedenceIndex()));
		m_argument = argument;
		// 10000 marks a term without any substitution position below it
		if (hasSubstitutionPosition)
			m_markerDepth = 0;
		else if (argument.getArity()==0)
			m_markerDepth = m_argument.isSubstitutionPosition() ? 1 : 10000;
		else if (m_argument instanceof UnaryFunctionSTerm) {
			UnaryFunctionSTerm unaryFunctionSTerm = (UnaryFunctionSTerm)m_argument;
            // The 10000 sentinel is passed on unchanged, so it does not grow as the chain gets
            // longer.
            if (unaryFunctionSTerm.m_markerDepth==10000)
            	m_markerDepth = 10000;
            else
            	m_markerDepth = 1 + unaryFunctionSTerm.m_markerDepth;
		}
		else throw new java.lang.IllegalArgumentException(
				"Unary terms can have only unary or nullary arguments.");
	}
	
	public int getArity() {
		return 1;
	}

	public STerm getSubTerm(int i) {
		switch (i) {
		case 0: return m_argument;
		default: throw new java.lang.ArrayIndexOutOfBoundsException(i);
		}
	}

	/**
	 * Requires the same identity by reference, and this term's nearest substitution position must
	 * be at least as high as the other's. For example, depths 1 and 2 match, but depths 2 and 1 do
	 * not.
	 */
	public boolean equalsAndMarkersHigher(STerm term) {
		return term instanceof UnaryFunctionSTerm &&
				m_termIdentity==((UnaryFunctionSTerm)term).m_termIdentity && 
				m_markerDepth<=((UnaryFunctionSTerm)term).m_markerDepth;
	}
}
