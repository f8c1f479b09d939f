/*
 * Orders ground atoms, and tuples stored in disjunct tables, first by predicate index and then
 * argument by argument. Objects are ordered by hash code first; on equal hashes, individuals come
 * before other objects and are ordered by URI, and other objects by their own compareTo.
 */
package org.semanticweb.kaon2.datalog.disjunction;

import java.util.Comparator;

import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.datalog.storage.TupleTable;
import org.semanticweb.kaon2.util.Cast;

/**
 * This class implements a comparator for GroundAtoms.
 * 
 */
public class GroundAtomComparator implements Comparator<GroundAtom> {
	public GroundAtomComparator() {
	}
	/**
	 * Only the first atom's arity bounds the loop, so atoms with equal predicates are expected to
	 * have equal arity.
	 */
	public int compare(GroundAtom groundAtom1,GroundAtom groundAtom2) {
		int difference=groundAtom1.getPredicate()-groundAtom2.getPredicate();
		if (difference!=0)
			return difference;
		for (int i=0,l=groundAtom1.getArity();i<l;i++) {
			difference=compareObjects(groundAtom1.getObject(i),groundAtom2.getObject(i));
			if (difference!=0)
				return difference;
		}
		return 0;
	}
	/**
	 * The order follows hash codes rather than names, so individuals are compared by URI only when
	 * their hash codes are equal. Non-individual objects must be mutually Comparable.
	 */
	protected int compareObjects(Object object1,Object object2) {
		int difference=Integer.compare(object1.hashCode(),object2.hashCode());
		if (difference!=0)
			return difference;
		boolean object1IsIndividual=object1 instanceof Individual;
		boolean object2IsIndividual=object2 instanceof Individual;
		if (object1IsIndividual) {
			if (object2IsIndividual) {
				Individual individual1=(Individual)object1;
				Individual individual2=(Individual)object2;
				return individual1.getURI().compareTo(individual2.getURI());
			}
			else // object1 before object2 => -1
				return -1;
		}
		else if (object2IsIndividual) // object2 before object1
			return 1;
		return ((Comparable)Cast.cast(object1)).compareTo(object2);
	}
	/**
	 * Uses the same order as the GroundAtom comparison but reads arguments straight from the tuple
	 * tables. The loop stops at the predicate's arity, so the two extra disjunction columns are
	 * ignored.
	 */
	public int compare(DisjunctTable disjunctTable1,int tupleIndex1,DisjunctTable disjunctTable2,int tupleIndex2) {
		int difference=disjunctTable1.getPredicateIndex()-disjunctTable2.getPredicateIndex();
		if (difference!=0)
			return difference;
		TupleTable tupleTable1=disjunctTable1.getTupleTable();
		TupleTable tupleTable2=disjunctTable2.getTupleTable();
		int startOffset1=tupleTable1.getTupleStartOffset(tupleIndex1);
		int startOffset2=tupleTable2.getTupleStartOffset(tupleIndex2);
		for (int i=0,l=disjunctTable1.getPredicate().getArity();i<l;i++) {
			difference=compareObjects(tupleTable1.getObjectInTupleRelative(startOffset1,i),tupleTable2.getObjectInTupleRelative(startOffset2,i));
			if (difference!=0)
				return difference;
		}
		return 0;
	}
}
