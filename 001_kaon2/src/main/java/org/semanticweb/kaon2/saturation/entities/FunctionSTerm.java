/*
 * Base for function terms, with two recursive printers. One writes 'f' followed by the precedence
 * index, and the other asks the TermFactory for the symbol of that index. Each writes the head,
 * then the subterms in parentheses, separated by commas, when the arity is above zero. Brackets
 * mark a substitution position. The flag passed down to the subterms stops nested terms from
 * adding brackets again. The no-argument toString methods start the recursion with the flag false.
 */
package org.semanticweb.kaon2.saturation.entities;

import org.semanticweb.kaon2.saturation.STerm;
import org.semanticweb.kaon2.saturation.TermFactory;

public abstract class FunctionSTerm extends STerm {

	public FunctionSTerm(
			TermFactory.TermIdentity termIdentity,boolean hasSubstitutionPosition,
			int precedenceIndex,int maximumPrecedenceIndex) {
		super(termIdentity,hasSubstitutionPosition,precedenceIndex,maximumPrecedenceIndex);
	}

	public void toString(StringBuffer buffer,boolean alreadyInsideSubstitutionTerm) {
   	if (!alreadyInsideSubstitutionTerm && isSubstitutionPosition())
   		buffer.append('[');
   	buffer.append('f');
   	buffer.append(getPrecedenceIndex());
   	final int arity = getArity();
   	// Constants have arity zero, so they print without parentheses.
   	if (arity>0) {
   		buffer.append('(');
   		for (int i = 0; i < arity; i++) {
   			if (i!=0) buffer.append(',');
   			// The subterm receives this term's own substitution flag, so no subterm inside a
   			// bracketed term adds its own brackets. For example, a marked unary term with index 3
   			// over an unmarked constant with index 1 prints as [f3(c1)].
   			getSubTerm(i).toString(buffer,isSubstitutionPosition());
   		}
   		buffer.append(')');
   	}
   	if (!alreadyInsideSubstitutionTerm && isSubstitutionPosition())
   		buffer.append(']');
	}

	public void toString(StringBuffer stringBuffer,boolean alreadyInsideSubstitutionTerm,
			TermFactory termFactory) {
   	if (!alreadyInsideSubstitutionTerm && isSubstitutionPosition())
   		stringBuffer.append('[');
   	stringBuffer.append(termFactory.getSymbolForID(getPrecedenceIndex()));
   	final int arity = getArity();
   	if (arity>0) {
   		stringBuffer.append('(');
   		for (int i = 0; i < arity; i++) {
   			if (i!=0) stringBuffer.append(',');
   			// Same rule as the plain printer. A marked term shields its whole subtree from extra
   			// brackets.
   			getSubTerm(i).toString(stringBuffer,isSubstitutionPosition(),termFactory);
   		}
   		stringBuffer.append(')');
   	}
   	if (!alreadyInsideSubstitutionTerm && isSubstitutionPosition())
   		stringBuffer.append(']');
	}

	public String toString() {
		StringBuffer stringBuffer = new StringBuffer();
		toString(stringBuffer,false);
		return stringBuffer.toString();
	}

	public String toString(TermFactory termFactory) {
		StringBuffer stringBuffer = new StringBuffer();
		toString(stringBuffer,false,termFactory);
		return stringBuffer.toString();
	}
}
