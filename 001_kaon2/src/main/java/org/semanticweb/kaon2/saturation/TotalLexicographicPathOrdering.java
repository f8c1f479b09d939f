package org.semanticweb.kaon2.saturation;

/**
 * A lexicographic path ordering on terms in which the maximum precedence
 * indexes of two terms are compared before their own precedence indexes.
 */
public class TotalLexicographicPathOrdering {
	/**
	 * The result of comparing two terms is one of the following three possibilities:
	 * <code>STRICTLY_LARGER</code>, <code>EQUAL</code> or <code>NONE</code>.
	 */
	public enum Result { STRICTLY_LARGER, EQUAL, NONE };
	
	public final static TotalLexicographicPathOrdering INSTANCE = new TotalLexicographicPathOrdering();
	
	protected TotalLexicographicPathOrdering() {}
	
	/**
	 * Compares two terms.
	 * @param term
	 *            the first term to compare
	 * @param otherTerm
	 *            the second term to compare
	 * @return <code>STRICTLY_LARGER</code> if term is larger than otherTerm,
	 *         <code>EQUAL</code> if they are equal modulo markers and
	 *         <code>NONE</code> otherwise.
	 */
	public final Result compare(STerm term,STerm otherTerm) {
		if (term.equalsModuloMarkers(otherTerm)) return Result.EQUAL;
		// a non-ground term is larger than a variable
		if (otherTerm instanceof SVariable) { 
			if (!term.isGround()) return Result.STRICTLY_LARGER; 
			// term is ground
			else return Result.NONE; 
		}
		// a variable is never larger than a non-variable term
	   if (term instanceof SVariable) return Result.NONE;
		// compare the maximum precedence indexes
		final int maximumPrecedenceIndexTerm = term.getMaximumPrecedenceIndex();
		final int maximumPrecedenceIndexOtherTerm = otherTerm.getMaximumPrecedenceIndex();
		if (maximumPrecedenceIndexTerm>maximumPrecedenceIndexOtherTerm)
			return Result.STRICTLY_LARGER;
		if (maximumPrecedenceIndexTerm<maximumPrecedenceIndexOtherTerm)
			return Result.NONE;
		// both are function or constant terms with the same maximum precedence index
		return compareNonVariableTerms(term,otherTerm);
	}
	
	protected final Result compareNonVariableTerms(STerm term,STerm otherTerm) {
		// if s_1 > s_2, then s_1(t_1,...,t_n) > s_2(u_1,...,u_m) iff s_1(t_1,...,t_n) > u_i for all i
		if (term.getPrecedenceIndex()>otherTerm.getPrecedenceIndex())
			return strictlyLargerThanAllChildren(0,term,otherTerm);
		// if s_1 = s_2, compare the arguments lexicographically
		else if (term.getPrecedenceIndex()==otherTerm.getPrecedenceIndex()) {
			final int arity = term.getArity();
			for (int i = 0; i < arity; i++) {
				STerm subTermTerm = term.getSubTerm(i);
				STerm subTermOtherTerm = otherTerm.getSubTerm(i);
				if (!subTermTerm.equalsModuloMarkers(subTermOtherTerm)) {
					Result result = compare(subTermTerm,subTermOtherTerm);
					// term must then also be larger than the remaining children of otherTerm
					if (result==Result.STRICTLY_LARGER)
						return strictlyLargerThanAllChildren(i+1,term,otherTerm);
					else return someChildLargerOrEqualThan(i+1,term,otherTerm);
				}
			}
			throw new IllegalStateException("Internal error in LPO!");
		}
		// if s_1 < s_2, then some t_i must satisfy t_i >= otherTerm
		else return someChildLargerOrEqualThan(0,term,otherTerm);
	}
	
	protected final Result strictlyLargerThanAllChildren(int start,STerm term,STerm otherTerm) {
		final int arity = otherTerm.getArity();
		for (int j = start; j < arity; j++)
			if (compare(term,otherTerm.getSubTerm(j))!=Result.STRICTLY_LARGER)
				return Result.NONE;
		return Result.STRICTLY_LARGER;
	}
	
	protected final Result someChildLargerOrEqualThan(int start,STerm term,STerm otherTerm) {
		final int arity = term.getArity();
		for (int j = start; j < arity; j++) {
			STerm subTermTerm = term.getSubTerm(j);
			Result result = compare(subTermTerm,otherTerm);
			// a child larger than or equal to otherTerm makes term strictly larger
			if (result==Result.STRICTLY_LARGER || result==Result.EQUAL)
				return Result.STRICTLY_LARGER;
		}
		return Result.NONE;
	}
}
