package org.semanticweb.kaon2.datalog.disjunction;

import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.datalog.PredicateIndex;

/**
 * This class represents a ground atom in a ground disjunction.
 * 
 */
public final class GroundAtom {
	/**
	 * The GroundDisjunction this GroundAtom is part of.
	 */
	protected final GroundDisjunction m_disjunction;
	/**
	 * The predicate of this GroundAtom.
	 */
	protected int m_predicate;
	/**
	 * The start index in the GroundDisjunction of this GroundAtom.
	 */
	protected int m_startIndex;
	/**
	 * The end index in the GroundDisjunction of this GroundAtom.
	 */
	protected int m_endIndex;
	/**
	 * Create a GroundAtom.
	 *
	 * @param disjunction the GroundDisjunction this GroundAtom is part of
	 */
	public GroundAtom(GroundDisjunction disjunction) {
		m_disjunction=disjunction;
	}
	/**
	 * Gets the arity of this GroundAtom.
	 *
	 * @return the arity of this GroundAtom
	 */
	public int getArity() {
		return m_endIndex-m_startIndex;
	}
	/**
	 * Gets the predicate of this GroundAtom.
	 * 
	 * @return the predicate of this GroundAtom
	 */
	public int getPredicate() {
		return m_predicate;
	}
	/**
	 * Gets a tuple of this GroundAtom.
	 * 
	 * @param out the tuple of this GroundAtom as object array
	 */
	public void getTuple(Object[] out) {
		System.arraycopy(m_disjunction.m_tupleObjects,m_startIndex,out,0,m_endIndex-m_startIndex);
	}
	/**
	 * Gets an object from this GroundAtom.
	 * 
	 * @param position an object position
	 * @return the object at the specified position of this GroundAtom
	 */
	public Object getObject(int position) {
		return m_disjunction.m_tupleObjects[m_startIndex+position];
	}
	/**
	 * Adds a string representation of this GroundAtom to a StringBuffer.
	 *
	 * @param s a StringBuffer 
	 * @param namespaces Namespaces
	 * @param predicateIndex PredicateIndex
	 */
	public void toString(StringBuffer s,Namespaces namespaces,PredicateIndex predicateIndex) {
		predicateIndex.getPredicate(m_predicate).toString(s,namespaces);
		int l=getArity();
		if (l!=0) {
			s.append('(');
			for (int a=0;a<l;a++) {
				if (a!=0)
					s.append(',');
				Object o=m_disjunction.m_tupleObjects[m_startIndex+a];
				if (o==null)
					s.append("<null>");
				else if (o instanceof Individual)
					((Individual)o).toString(s,namespaces);
				else
					s.append(namespaces.abbreviateAsNamespace(o.toString()));
			}
			s.append(')');
		}
	}
	/**
	 * This method compares two objects for equality, dealing with nulls.
	 *
	 * @param o1 an object
	 * @param o2 an object
	 * @return true if the two objects are considered equal, and false otherwise
	 */
	private static boolean equals(Object o1,Object o2) {
		if (o1==o2)
			return true;
		if (o1==null)
			return false;
		return o1.equals(o2);
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object o) {
		if (this==o)
			return true;
		if (!(o instanceof GroundAtom))
			return false;
		GroundAtom groundAtom=(GroundAtom)o;
		if (m_predicate!=groundAtom.m_predicate)
			return false;
		for (int i=getArity()-1;i>=0;i--)
			if (!equals(m_disjunction.m_tupleObjects[m_startIndex+i],groundAtom.m_disjunction.m_tupleObjects[groundAtom.m_startIndex+i]))
				return false;
		return true;
	}
	private static int objectHashCode(Object o) {
		return o==null ? 0 : o.hashCode();
	}
	public int hashCode() {
		int hashCode=m_predicate;
		for (int i=getArity()-1;i>=0;i--)
			hashCode=hashCode*7+objectHashCode(m_disjunction.m_tupleObjects[m_startIndex+i]);
		return hashCode;
	}
}
