package org.semanticweb.kaon2.saturation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.semanticweb.kaon2.saturation.entities.BinaryFunctionSTerm;
import org.semanticweb.kaon2.saturation.entities.ConstantSTerm;
import org.semanticweb.kaon2.saturation.entities.UnaryFunctionSTerm;

/**
 * The factory of all symbols, terms and literals used in the saturation.  Terms and literals are kept
 * unique: a term is created only once for each combination of its term identity and its substitution
 * positions, and a literal only once for each sign and pair of terms, so terms and literals can be compared
 * by reference.
 * <p>
 * Each symbol obtains an ID which is at the same time its precedence index.  Symbols are registered in
 * precedence groups: every ID of a group is larger than all IDs of the previous groups, and within a group
 * the symbols are ordered as they are registered.
 */
public class TermFactory {
	/**
	 * The number of bits of a symbol ID that hold the index of the symbol within its group.
	 */
	protected static final int GROUP_SHIFT=24;
	protected static final int INDEX_MASK=(1<<GROUP_SHIFT)-1;

	/**
	 * The identity of a term, which is shared by all occurrences of the term irrespective of its substitution positions.
	 */
	public static class TermIdentity {
		protected final int m_serialNumber;
		protected final int m_depth;
		protected final boolean m_ground;

		protected TermIdentity(int serialNumber,int depth,boolean ground) {
			m_serialNumber=serialNumber;
			m_depth=depth;
			m_ground=ground;
		}
	}

	/**
	 * The term occurring on the right-hand side of all literals that encode predicates.  It is smaller than
	 * any other term.
	 */
	public static final STerm TERM_TOP=new ConstantSTerm(new TermIdentity(-1,0,true),false,-2);

	protected final List<List<Object>> m_symbolsByGroup;
	protected final Map<SymbolKey,Integer> m_symbolIDs;
	protected final List<SVariable> m_variables;
	protected final Map<EntryKey,TermIdentity> m_termIdentities;
	protected final Map<EntryKey,STerm> m_terms;
	protected final Map<EntryKey,SLiteral> m_literals;
	protected final EntryKey m_identityKey;
	protected final EntryKey m_termKey;
	protected final EntryKey m_literalKey;
	protected int m_nextSerialNumber;

	/**
	 * Creates a term factory.
	 *
	 * @param numberOfGroups the number of precedence groups
	 */
	public TermFactory(int numberOfGroups) {
		m_symbolsByGroup=new ArrayList<List<Object>>(numberOfGroups);
		for (int group=0;group<numberOfGroups;group++) {
			List<Object> symbols=new ArrayList<Object>();
			// index 0 is not used, so that all symbol IDs are positive
			symbols.add(null);
			m_symbolsByGroup.add(symbols);
		}
		m_symbolIDs=new HashMap<SymbolKey,Integer>();
		m_variables=new ArrayList<SVariable>();
		m_termIdentities=new HashMap<EntryKey,TermIdentity>();
		m_terms=new HashMap<EntryKey,STerm>();
		m_literals=new HashMap<EntryKey,SLiteral>();
		m_identityKey=new EntryKey();
		m_termKey=new EntryKey();
		m_literalKey=new EntryKey();
		m_termIdentities.put(new EntryKey().set(TERM_TOP.getPrecedenceIndex(),false,null,null),TERM_TOP.getTermIdentity());
		m_terms.put(new EntryKey().set(TERM_TOP.getPrecedenceIndex(),false,null,null),TERM_TOP);
	}

	// ---------- Symbols ----------

	/**
	 * Returns the ID of the symbol, registering the symbol in the given precedence group if it is new.
	 * The ID is the precedence index of the symbol.
	 *
	 * @param sort the sort of the symbol
	 * @param group the precedence group of the symbol
	 * @param symbol the symbol object
	 * @param arity the arity of the symbol
	 * @return the ID of the symbol
	 */
	public int getSymbolID(Sort sort,int group,Object symbol,int arity) {
		SymbolKey key=new SymbolKey(sort,symbol);
		Integer symbolID=m_symbolIDs.get(key);
		if (symbolID==null) {
			List<Object> symbols=m_symbolsByGroup.get(group);
			symbolID=(group<<GROUP_SHIFT) | symbols.size();
			symbols.add(symbol);
			m_symbolIDs.put(key,symbolID);
		}
		return symbolID;
	}

	/**
	 * Returns the symbol object with the given ID.
	 *
	 * @param symbolID the ID of the symbol
	 * @return the symbol object
	 */
	public Object getSymbolForID(int symbolID) {
		return m_symbolsByGroup.get(symbolID>>>GROUP_SHIFT).get(symbolID & INDEX_MASK);
	}

	// ---------- Terms ----------

	/**
	 * Returns the variable with the given ID.
	 *
	 * @param variableID the ID of the variable
	 * @return the variable
	 */
	public SVariable getVariable(int variableID) {
		while (m_variables.size()<=variableID)
			m_variables.add(null);
		SVariable variable=m_variables.get(variableID);
		if (variable==null) {
			variable=new SVariable(new TermIdentity(m_nextSerialNumber++,0,false),variableID);
			m_variables.set(variableID,variable);
		}
		return variable;
	}

	/**
	 * Returns the constant for the given symbol; the constant is not a substitution position.
	 */
	public STerm getConstant(Sort sort,int group,Object symbol) {
		return getConstantTerm(false,getSymbolID(sort,group,symbol,0));
	}

	public STerm getFunctionalTerm(Sort sort,int group,Object symbol,STerm argument) {
		return getFunctionalTerm(false,getSymbolID(sort,group,symbol,1),argument);
	}

	public STerm getFunctionalTerm(Sort sort,int group,Object symbol,STerm argument0,STerm argument1) {
		return getFunctionalTerm(false,getSymbolID(sort,group,symbol,2),argument0,argument1);
	}

	protected STerm getConstantTerm(boolean substitutionPosition,int symbolID) {
		STerm term=m_terms.get(m_termKey.set(symbolID,substitutionPosition,null,null));
		if (term==null) {
			EntryKey key=m_termKey.copy();
			term=new ConstantSTerm(getTermIdentity(symbolID,null,null,0,true),substitutionPosition,symbolID);
			m_terms.put(key,term);
		}
		return term;
	}

	/**
	 * Returns the term <code>f(argument)</code>.  All subterms of a substitution position are substitution positions as well.
	 */
	public STerm getFunctionalTerm(boolean substitutionPosition,int symbolID,STerm argument) {
		if (substitutionPosition)
			argument=convertToSubstitutionPosition(argument);
		STerm term=m_terms.get(m_termKey.set(symbolID,substitutionPosition,argument,null));
		if (term==null) {
			EntryKey key=m_termKey.copy();
			TermIdentity termIdentity=getTermIdentity(symbolID,argument.getTermIdentity(),null,argument.getDepth()+1,argument.isGround());
			term=new UnaryFunctionSTerm(termIdentity,substitutionPosition,symbolID,argument);
			m_terms.put(key,term);
		}
		return term;
	}

	/**
	 * Returns the term <code>f(argument0,argument1)</code>.  All subterms of a substitution position are substitution positions as well.
	 */
	public STerm getFunctionalTerm(boolean substitutionPosition,int symbolID,STerm argument0,STerm argument1) {
		if (substitutionPosition) {
			argument0=convertToSubstitutionPosition(argument0);
			argument1=convertToSubstitutionPosition(argument1);
		}
		STerm term=m_terms.get(m_termKey.set(symbolID,substitutionPosition,argument0,argument1));
		if (term==null) {
			EntryKey key=m_termKey.copy();
			TermIdentity termIdentity=getTermIdentity(symbolID,argument0.getTermIdentity(),argument1.getTermIdentity(),Math.max(argument0.getDepth(),argument1.getDepth())+1,argument0.isGround() && argument1.isGround());
			term=new BinaryFunctionSTerm(termIdentity,substitutionPosition,symbolID,argument0,argument1);
			m_terms.put(key,term);
		}
		return term;
	}

	/**
	 * Returns the term with the same identity as <code>term</code> that is a substitution position.
	 */
	public STerm convertToSubstitutionPosition(STerm term) {
		if (term.isSubstitutionPosition())
			return term;
		switch (term.getArity()) {
		case 0:
			return getConstantTerm(true,term.getPrecedenceIndex());
		case 1:
			return getFunctionalTerm(true,term.getPrecedenceIndex(),term.getSubTerm(0));
		default:
			return getFunctionalTerm(true,term.getPrecedenceIndex(),term.getSubTerm(0),term.getSubTerm(1));
		}
	}

	protected TermIdentity getTermIdentity(int symbolID,TermIdentity argument0,TermIdentity argument1,int depth,boolean ground) {
		TermIdentity termIdentity=m_termIdentities.get(m_identityKey.set(symbolID,false,argument0,argument1));
		if (termIdentity==null) {
			termIdentity=new TermIdentity(m_nextSerialNumber++,depth,ground);
			m_termIdentities.put(m_identityKey.copy(),termIdentity);
		}
		return termIdentity;
	}

	// ---------- Literals ----------

	/**
	 * Returns the literal encoding the predicate <code>atom</code>, i.e., <code>atom=TERM_TOP</code>.
	 */
	public SLiteral getLiteral(boolean positive,STerm atom) {
		return getLiteral(positive,atom,TERM_TOP);
	}

	/**
	 * Returns the literal <code>term1=term2</code> (or <code>term1!=term2</code>).  The literal is oriented such
	 * that the larger term comes first; the terms of an incomparable pair are ordered in a fixed way.
	 */
	public SLiteral getLiteral(boolean positive,STerm term1,STerm term2) {
		if (term2!=TERM_TOP && (term1==TERM_TOP || isOrientedBefore(term2,term1))) {
			STerm term=term1;
			term1=term2;
			term2=term;
		}
		SLiteral literal=m_literals.get(m_literalKey.set(positive ? 1 : 0,false,term1,term2));
		if (literal==null) {
			literal=new SLiteral(positive,term1,term2);
			m_literals.put(m_literalKey.copy(),literal);
		}
		return literal;
	}

	protected boolean isOrientedBefore(STerm term1,STerm term2) {
		if (TotalLexicographicPathOrdering.INSTANCE.compare(term1,term2)==TotalLexicographicPathOrdering.Result.STRICTLY_LARGER)
			return true;
		if (TotalLexicographicPathOrdering.INSTANCE.compare(term2,term1)==TotalLexicographicPathOrdering.Result.STRICTLY_LARGER)
			return false;
		return term1.getTermIdentity().m_serialNumber>term2.getTermIdentity().m_serialNumber;
	}

	/**
	 * Returns the literal which is equal to <code>literal1</code> and <code>literal2</code> modulo markers and has
	 * a substitution position only where both literals have one.
	 */
	public SLiteral getCommonRetract(SLiteral literal1,SLiteral literal2) {
		if (literal1==literal2)
			return literal1;
		return getLiteral(literal1.isPositive(),getCommonRetract(literal1.getFirstTerm(),literal2.getFirstTerm()),getCommonRetract(literal1.getSecondTerm(),literal2.getSecondTerm()));
	}

	protected STerm getCommonRetract(STerm term1,STerm term2) {
		if (term1==term2)
			return term1;
		switch (term1.getArity()) {
		case 0:
			return getConstantTerm(false,term1.getPrecedenceIndex());
		case 1:
			return getFunctionalTerm(false,term1.getPrecedenceIndex(),getCommonRetract(term1.getSubTerm(0),term2.getSubTerm(0)));
		default:
			return getFunctionalTerm(false,term1.getPrecedenceIndex(),getCommonRetract(term1.getSubTerm(0),term2.getSubTerm(0)),getCommonRetract(term1.getSubTerm(1),term2.getSubTerm(1)));
		}
	}

	/**
	 * Replaces each run of literals that are equal modulo markers in a sorted list by their common retract.
	 */
	public void removeDuplicateLiterals(List<SLiteral> literals) {
		int size=literals.size();
		if (size<2)
			return;
		int last=0;
		for (int index=1;index<size;index++) {
			SLiteral literal=literals.get(index);
			SLiteral lastLiteral=literals.get(last);
			if (lastLiteral.equalsModuloMarkers(literal))
				literals.set(last,getCommonRetract(lastLiteral,literal));
			else
				literals.set(++last,literal);
		}
		for (int index=size-1;index>last;index--)
			literals.remove(index);
	}

	// ---------- Keys ----------

	protected static final class SymbolKey {
		protected final Sort m_sort;
		protected final Object m_symbol;

		public SymbolKey(Sort sort,Object symbol) {
			m_sort=sort;
			m_symbol=symbol;
		}

		public int hashCode() {
			return m_sort.hashCode()*7+m_symbol.hashCode();
		}

		public boolean equals(Object that) {
			if (!(that instanceof SymbolKey))
				return false;
			SymbolKey thatKey=(SymbolKey)that;
			return m_sort==thatKey.m_sort && m_symbol.equals(thatKey.m_symbol);
		}
	}

	/**
	 * A key consisting of a number, a flag and two objects compared by reference.
	 */
	protected static final class EntryKey {
		protected int m_number;
		protected boolean m_flag;
		protected Object m_first;
		protected Object m_second;

		public EntryKey set(int number,boolean flag,Object first,Object second) {
			m_number=number;
			m_flag=flag;
			m_first=first;
			m_second=second;
			return this;
		}

		public EntryKey copy() {
			return new EntryKey().set(m_number,m_flag,m_first,m_second);
		}

		public int hashCode() {
			return m_number*31+(m_flag ? 17 : 0)+System.identityHashCode(m_first)*7+System.identityHashCode(m_second);
		}

		public boolean equals(Object that) {
			if (!(that instanceof EntryKey))
				return false;
			EntryKey thatKey=(EntryKey)that;
			return m_number==thatKey.m_number && m_flag==thatKey.m_flag && m_first==thatKey.m_first && m_second==thatKey.m_second;
		}
	}
}
