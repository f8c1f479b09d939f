/*
 * Represents a term with exactly two arguments: the constructor derives the maximum precedence
 * index from both arguments, getSubTerm serves positions 0 and 1, and equalsAndMarkersHigher
 * recurses into both arguments.
 */
package org.semanticweb.kaon2.saturation.entities;

import org.semanticweb.kaon2.saturation.STerm;
import org.semanticweb.kaon2.saturation.TermFactory;

public class BinaryFunctionSTerm extends FunctionSTerm {

	protected final STerm m_argument0;
	protected final STerm m_argument1;

	public BinaryFunctionSTerm(
			TermFactory.TermIdentity termIdentity,boolean hasSubstitutionPosition,
			int precedenceIndex,STerm argument0,STerm argument1) {
		// The maximum covers this symbol and both arguments' maxima; for example, index 2 with
		// arguments at 5 and 3 gives 5.
		super(termIdentity,hasSubstitutionPosition,precedenceIndex,Math.max(precedenceIndex,
				Math.max(argument0.getMaximumPrecedenceIndex(),argument1.getMaximumPrecedenceIndex())));
		m_argument0 = argument0;
		m_argument1 = argument1;
	}
	
	public int getArity() {
		return 2;
	}

	public STerm getSubTerm(int i) {
		switch (i) {
		case 0: return m_argument0;
		case 1: return m_argument1;
		default: throw new java.lang.ArrayIndexOutOfBoundsException(i);
		}
	}

	public boolean equalsAndMarkersHigher(STerm term) {
		if (this==term) return true;
		else if (term instanceof BinaryFunctionSTerm) {
			BinaryFunctionSTerm binaryFunctionSTerm = (BinaryFunctionSTerm)term;
			// Identities must match; if this term has the substitution marker, the arguments are
			// not compared, otherwise the other term must lack it and both arguments must match
			// recursively.
			return m_termIdentity==binaryFunctionSTerm.m_termIdentity && 
				    (m_substitutionPosition ||
				    	!binaryFunctionSTerm.m_substitutionPosition &&
				    	m_argument0.equalsAndMarkersHigher(binaryFunctionSTerm.m_argument0) && 
				       m_argument1.equalsAndMarkersHigher(binaryFunctionSTerm.m_argument1));
		}
		else return false;
	}
}
