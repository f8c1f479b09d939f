/*
 * Represents a nullary term: it has arity zero and no subterms, and its maximum precedence index
 * is its own precedence index. When it is a substitution position, printing wraps it in square
 * brackets, unless an enclosing term has already opened brackets.
 */
package org.semanticweb.kaon2.saturation.entities;

import org.semanticweb.kaon2.saturation.STerm;
import org.semanticweb.kaon2.saturation.TermFactory;

public class ConstantSTerm extends FunctionSTerm {

   public ConstantSTerm(TermFactory.TermIdentity termIdentity,boolean hasSubstitutionPosition,int precedenceIndex) {
   	// With no subterms, the highest precedence index at or below this term is its own, so the same
   	// value is passed for both indices.
   	super(termIdentity,hasSubstitutionPosition,precedenceIndex,precedenceIndex);
   }
   
	public int getArity() {
		return 0;
	}

	public STerm getSubTerm(int i) {
		throw new java.lang.ArrayIndexOutOfBoundsException(i);
	}

   /**
    * True only for another constant with the same identity object, compared by reference. If the
    * other constant is a substitution position, this one must be one too.
    */
   public boolean equalsAndMarkersHigher(STerm term) {
   	return term instanceof ConstantSTerm &&
   		m_termIdentity==((ConstantSTerm)term).m_termIdentity && 
   		(m_substitutionPosition || !((ConstantSTerm)term).m_substitutionPosition);
   }

   public void toString(StringBuffer buffer,boolean alreadyInsideSubstitutionTerm) {
   	if (!alreadyInsideSubstitutionTerm && isSubstitutionPosition())
   		buffer.append('[');
   	buffer.append('c');
   	buffer.append(getPrecedenceIndex());
   	if (!alreadyInsideSubstitutionTerm && isSubstitutionPosition())
   		buffer.append(']');
   }
}
