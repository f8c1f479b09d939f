/*
 * Stores fixed-arity tuples back to back in one flat Object array that grows by pages of 512
 * tuples, and hands out each tuple's index as its handle. Removed tuples form a free list: a
 * removed tuple's first slot holds a NextFreeTuple marker pointing to the previously freed index,
 * and addTuple reuses these before extending the high-water mark. TableTupleStream walks a range
 * of indices, skipping free slots and copying each live tuple into a shared buffer. Sorting runs
 * only while no free slots exist, and serialization writes just the slots up to the high-water
 * mark.
 */
package org.semanticweb.kaon2.datalog.storage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

import org.semanticweb.kaon2.datalog.TupleStream;
import org.semanticweb.kaon2.util.Cast;

public final class TupleTable implements Serializable {
	private static final long serialVersionUID=4047450390884125888L;

	protected static final int TUPLES_PER_PAGE=512;

	protected final int m_tupleArity;
	protected transient Object[] m_tuples;
	/**
	 * Head of the free list; equals the high-water mark when nothing is free.
	 */
	protected int m_firstFreeTupleIndex;
	/**
	 * High-water mark: one past the highest tuple index ever filled, which bounds streams and
	 * serialization.
	 */
	protected int m_firstFreeSlotIndex;
	protected boolean m_containsHoles;

	public TupleTable(int tupleArity) {
		m_tupleArity=tupleArity;
		clear();
	}

	public int getTupleArity() {
		return m_tupleArity;
	}

	public void getTuple(int index,Object[] out) {
		System.arraycopy(m_tuples,index*m_tupleArity,out,0,m_tupleArity);
	}

	public void getTuple(int index,Object[] out,int tupleLength) {
		System.arraycopy(m_tuples,index*m_tupleArity,out,0,tupleLength);
	}

	public Object getObjectInTuple(int tupleIndex,int position) {
		return m_tuples[tupleIndex*m_tupleArity+position];
	}

	public void setObjectInTuple(int tupleIndex,int position,Object value) {
		m_tuples[tupleIndex*m_tupleArity+position]=value;
	}

	public int getTupleStartOffset(int tupleIndex) {
		return tupleIndex*m_tupleArity;
	}

	public Object getObjectInTupleRelative(int tupleStartOffset,int position) {
		return m_tuples[tupleStartOffset+position];
	}

	/**
	 * Pops the free-list head if it holds a marker; otherwise fills the high-water slot and
	 * advances the mark, growing the array first so the next free index always has room. With
	 * arity 2 and 1024 elements, adding tuple 511 moves the head to 512, and 512*2>=1024 grows the
	 * array to 2048.
	 */
	public int addTuple(Object[] tuple) {
		int index=m_firstFreeTupleIndex;
		Object slot=m_tuples[m_firstFreeTupleIndex*m_tupleArity];
		if (slot instanceof NextFreeTuple) {
			m_firstFreeTupleIndex=((NextFreeTuple) slot).getTupleIndex();
			// Holes stay until the free list leads back to the high-water mark.
			m_containsHoles=(m_firstFreeTupleIndex!=m_firstFreeSlotIndex);
		} else {
			m_firstFreeTupleIndex++;
			if ((m_firstFreeTupleIndex*m_tupleArity)>=m_tuples.length) {
				Object[] newTuples=new Object[m_tuples.length+m_tupleArity*TUPLES_PER_PAGE];
				System.arraycopy(m_tuples,0,newTuples,0,m_tuples.length);
				m_tuples=newTuples;
			}
			m_firstFreeSlotIndex=m_firstFreeTupleIndex;
		}
		System.arraycopy(tuple,0,m_tuples,index*m_tupleArity,m_tupleArity);
		return index;
	}

	public void removeTuple(int index) {
		// Clearing the whole tuple before writing the marker leaves no stale values in its other
		// positions.
		Arrays.fill(m_tuples,index*m_tupleArity,index*m_tupleArity+m_tupleArity,null);
		m_tuples[index*m_tupleArity]=new NextFreeTuple(m_firstFreeTupleIndex);
		m_firstFreeTupleIndex=index;
		m_containsHoles=true;
	}

	/**
	 * Compares only the first length positions, treating two nulls as equal.
	 */
	public boolean tupleEquals(Object[] patternTuple,int tupleIndex,int length) {
		int offset=tupleIndex*m_tupleArity;
		for (int index=0;index<length;index++) {
			if (!equals(patternTuple[index],m_tuples[offset++])) return false;
		}
		return true;
	}

	public TableTupleStream getTupleStream() {
		return new TableTupleStream(0,Integer.MAX_VALUE);
	}

	public TableTupleStream getTupleStream(int startTupleIndex,int endTupleIndex) {
		return new TableTupleStream(startTupleIndex,endTupleIndex);
	}

	public void clear() {
		m_tuples=new Object[TUPLES_PER_PAGE*m_tupleArity];
		m_firstFreeTupleIndex=0;
		m_firstFreeSlotIndex=0;
		m_containsHoles=false;
	}

	public int getNumberOfUsedSlots() {
		return m_firstFreeSlotIndex;
	}

	public void sort(TupleComparator comparator) {
		if (m_containsHoles) throw new IllegalStateException("The tuples in the table are not placed in a contiguous space block.");

		Object[] swap=new Object[m_tupleArity];
		// Offset of the last tuple, valid because without holes the free-list head equals the
		// tuple count; with 3 tuples of arity 2 this is 4.
		int size=(m_firstFreeTupleIndex-1)*m_tupleArity;
		// Exchange sort on element offsets: each pass swaps any later tuple that compares lower
		// into sortedIndex, so that position ends up holding the minimum of the rest.
		for (int sortedIndex=0;sortedIndex<size;sortedIndex+=m_tupleArity) {
			for (int otherIndex=sortedIndex+m_tupleArity;otherIndex<=size;otherIndex+=m_tupleArity) {
				// check if the two tuples are not ordered properly
				int compare=comparator.compareTuples(m_tuples,sortedIndex,otherIndex);
				if (compare>0) {
					// perform a swap of the tuples
					System.arraycopy(m_tuples,sortedIndex,swap,0,m_tupleArity);
					System.arraycopy(m_tuples,otherIndex,m_tuples,sortedIndex,m_tupleArity);
					System.arraycopy(swap,0,m_tuples,otherIndex,m_tupleArity);
				}
			}
		}
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// Free-list markers below the mark are written too, so the free list survives a round
		// trip.
		int length=m_firstFreeSlotIndex*m_tupleArity;
		for (int index=0;index<length;index++)
			out.writeObject(m_tuples[index]);
	}

	private void readObject(ObjectInputStream in) throws IOException,ClassNotFoundException {
		in.defaultReadObject();
		int length=m_firstFreeSlotIndex*m_tupleArity;
		// Rounds up to the next multiple of 512 elements strictly above the used length, so 1024
		// used elements give 1536.
		m_tuples=new Object[(1+length/TUPLES_PER_PAGE)*TUPLES_PER_PAGE];
		for (int index=0;index<length;index++) {
			m_tuples[index]=in.readObject();
		}
	}

	private static boolean equals(Object first,Object second) {
		if (first==second) return true;
		if (first==null) return false;
		return first.equals(second);
	}

	protected static final class NextFreeTuple implements Serializable {
		private static final long serialVersionUID=2401276516316049721L;

		protected final int m_tupleIndex;

		public NextFreeTuple(int tupleIndex) {
			m_tupleIndex=tupleIndex;
		}

		public int getTupleIndex() {
			return m_tupleIndex;
		}
	}

	public final class TableTupleStream implements TupleStream {

		/**
		 * Refilled by every start and next, so callers must copy values they keep.
		 */
		protected final Object[] m_tupleBuffer;
		protected int m_startIndex;
		protected int m_endIndex;
		protected int m_position;
		protected int m_currentIndex;
		protected int m_numberOfConsumedTuples;

		public TableTupleStream(int startIndex,int endIndex) {
			m_tupleBuffer=new Object[m_tupleArity];
			setRange(startIndex,endIndex);
			m_position=-1;
			m_currentIndex=-1;
		}

		public void setRange(int startIndex,int endIndex) {
			m_startIndex=startIndex;
			m_endIndex=endIndex;
		}

		public int getCurrentTupleIndex() {
			return m_currentIndex;
		}

		public int getArity() {
			return m_tupleArity;
		}

		/**
		 * Must be called before next or tupleBuffer; positions on the first live tuple at or after
		 * startIndex.
		 */
		public void start() {
			m_currentIndex=m_startIndex;
			m_position=m_startIndex*m_tupleArity;
			m_numberOfConsumedTuples=0;
			ensureOnTuple();
		}

		public void stop() {
			m_currentIndex=-1;
			m_position=-1;
			m_numberOfConsumedTuples=0;
		}

		public Object[] tupleBuffer() {
			return m_tupleBuffer;
		}

		/**
		 * Past the end once stop has reset the position to -1.
		 */
		public boolean afterLast() {
			return m_position==-1;
		}

		public void next() {
			m_currentIndex++;
			m_position+=m_tupleArity;
			m_numberOfConsumedTuples++;
			ensureOnTuple();
		}

		public int getNumberOfConsumedTuples() {
			return m_numberOfConsumedTuples;
		}

		/**
		 * endIndex is inclusive. The marker check only runs when holes exist, since a hole-free
		 * table has none below the mark.
		 */
		protected void ensureOnTuple() {
			if (m_containsHoles) {
				// check if we are on an unused slot
				while (m_currentIndex<=m_endIndex && m_tuples[m_position] instanceof NextFreeTuple) {
					m_position+=m_tupleArity;
					m_currentIndex++;
				}
			}
			// The high-water mark ends the stream even when endIndex is Integer.MAX_VALUE.
			if (m_currentIndex<=m_endIndex && m_currentIndex!=m_firstFreeSlotIndex) {
				System.arraycopy(m_tuples,m_position,m_tupleBuffer,0,m_tupleArity);
			} else {
				stop();
			}
		}
	}

	/**
	 * Orders tuples lexicographically over the listed positions, using the comparator at the same
	 * index in the parallel array for each position.
	 */
	public static final class AggregatedTupleComparator implements TupleComparator {
		protected final int[] m_sortedPositions;
		protected final Comparator<?>[] m_comparators;

		public AggregatedTupleComparator(int[] sortedPositions,Comparator<?>[] comparators) {
			m_sortedPositions=sortedPositions;
			m_comparators=comparators;
		}

		/**
		 * Both indices are element offsets of tuple starts in tupleBuffer, as sort passes them,
		 * not tuple indices.
		 */
		public int compareTuples(Object[] tupleBuffer,int tuple1Index,int tuple2Index) {
			for (int positionIndex=0,length=m_sortedPositions.length;positionIndex<length;positionIndex++) {
				int position=m_sortedPositions[positionIndex];
				Object o1=tupleBuffer[tuple1Index+position];
				Object o2=tupleBuffer[tuple2Index+position];
				int compare=((Comparator<Object>) Cast.cast(m_comparators[positionIndex])).compare(o1,o2);
				if (compare!=0) return compare;
			}
			return 0;
		}
	}

	public static interface TupleComparator {

		int compareTuples(Object[] tupleBuffer,int tuple1Index,int tuple2Index);

	}

}
