/*
 * Indexes the tuples of a tuple table by their values at chosen positions, using a trie stored in
 * flat int arrays. Each trie node is a pair of ints: a sibling link and a cargo. For a node above
 * the last indexed position, the cargo is the head of its child list. For the node after the last
 * position, the cargo heads a list of nodes whose cargo is a tuple index. Transitions maps each
 * (node, value) pair to its child, and TrieNodes allocates and recycles the pairs.
 * SelectTupleStream walks the subtree below a prefix of values depth first and reads each matching
 * tuple from the table.
 */
package org.semanticweb.kaon2.datalog.storage;

import java.util.Arrays;

import org.semanticweb.kaon2.datalog.TupleStream;

public final class HierarchicalTupleIndex {
	protected final TupleTable m_tupleTable;
	/**
	 * The order of this array sets the trie levels: the value at m_indexedPositions[0] picks the
	 * first-level child, and so on.
	 */
	protected final int[] m_indexedPositions;
	protected final Transitions m_transitions;
	protected final TrieNodes m_trieNodes;
	/**
	 * This is always node 0, because it is the first node allocated from a fresh or cleared
	 * TrieNodes.
	 */
	protected int m_rootTrieNode;

	public HierarchicalTupleIndex(TupleTable tupleTable,int[] indexedPositions) {
		m_tupleTable=tupleTable;
		m_indexedPositions=indexedPositions;
		m_transitions=new Transitions();
		m_trieNodes=new TrieNodes();
		m_rootTrieNode=m_trieNodes.newTrieNode(-1,-1);
	}

	public int[] getIndexedPositions() {
		return m_indexedPositions;
	}

	/**
	 * The pattern argument is used as a count: the result is true only if position is among the
	 * first pattern indexed positions, which a select with that many values binds. With positions
	 * {2,0,1} and pattern 2, positions 2 and 0 give true and 1 gives false.
	 */
	public boolean isSelectedPosition(int position,int pattern) {
		for (int index=0;index<pattern;index++)
			if (m_indexedPositions[index]==position) return true;
		return false;
	}

	/**
	 * Follows or creates one transition per indexed position, then prepends a cargo node holding
	 * tupleIndex to the final node's list, so that list is newest first. Adding the same index
	 * twice gives two entries.
	 */
	public void addTuple(Object[] tuple,int tupleIndex) {
		int currentTrieNode=m_rootTrieNode;
		for (int index=0;index<m_indexedPositions.length;index++) {
			Object element=tuple[m_indexedPositions[index]];

			// find the next transition
			int nextTrieNode=m_transitions.getTransition(currentTrieNode,element);
			if (nextTrieNode==-1) {
				// have to add a new transition
				nextTrieNode=newTransition(currentTrieNode,element);
			}
			currentTrieNode=nextTrieNode;
		}

		// add the cargo entry of this trie node
		int currentCargoTrieNode=m_trieNodes.getCargo(currentTrieNode);
		int newCargoTrieNode=m_trieNodes.newTrieNode(currentCargoTrieNode,tupleIndex);
		m_trieNodes.setCargo(currentTrieNode,newCargoTrieNode);
	}

	/**
	 * The child goes both into Transitions and at the head of the parent's child list; lookups use
	 * the hash, while SelectTupleStream walks the list, so both are needed.
	 */
	protected int newTransition(int currentTrieNode,Object element) {
		int currentCargoTrieNode=m_trieNodes.getCargo(currentTrieNode);
		int nextTrieNode=m_trieNodes.newTrieNode(currentCargoTrieNode,-1);
		m_transitions.addTransition(currentTrieNode,element,nextTrieNode);
		m_trieNodes.setCargo(currentTrieNode,nextTrieNode);
		return nextTrieNode;
	}

	/**
	 * Returns without change when a value has no transition or the index is not in the list. Only
	 * the first matching cargo node is unlinked and freed. Trie nodes for the values stay, so a
	 * node can be left with no children, and ensureChildrenLoaded skips it.
	 */
	public void removeTuple(Object[] tuple,int tupleIndex) {
		// retrieve trie node where the cargo with the tuple index we are about to delete is
		int currentTrieNode=m_rootTrieNode;
		for (int index=0;index<m_indexedPositions.length;index++) {
			Object element=tuple[m_indexedPositions[index]];
			int nextTrieNode=m_transitions.getTransition(currentTrieNode,element);
			if (nextTrieNode==-1) return;
			currentTrieNode=nextTrieNode;
		}

		// look through the cargo to see if we can find the tuple index we want to delete
		int currentCargoTrieNode=m_trieNodes.getCargo(currentTrieNode);
		int previousCargoTrieNode=-1;
		while (true) {
			if (currentCargoTrieNode==-1) break;
			int currentTupleIndex=m_trieNodes.getCargo(currentCargoTrieNode);
			if (currentTupleIndex==tupleIndex) {
				int nextCargoTrieNode=m_trieNodes.getNextTrieNode(currentCargoTrieNode);
				// When the match is the list head, the trie node's cargo must point past it, since
				// no predecessor node exists.
				if (previousCargoTrieNode==-1) {
					m_trieNodes.setCargo(currentTrieNode,nextCargoTrieNode);
				} else {
					m_trieNodes.setNextTrieNode(previousCargoTrieNode,nextCargoTrieNode);
				}
				m_trieNodes.disposeTrieNode(currentCargoTrieNode);
				return;
			}
			previousCargoTrieNode=currentCargoTrieNode;
			currentCargoTrieNode=m_trieNodes.getNextTrieNode(currentCargoTrieNode);
		}
	}

	public TupleStream selectMatchingTuples(Object[] pattern) {
		return new SelectTupleStream(pattern);
	}

	/**
	 * The root is allocated again after clearing and lands at node 0, because the node store
	 * starts over.
	 */
	public void clear() {
		m_transitions.clear();
		m_trieNodes.clear();
		m_rootTrieNode=m_trieNodes.newTrieNode(-1,-1);
	}

	public final class SelectTupleStream implements TupleStream {

		/**
		 * These are values for the first m_values.length indexed positions in index order, not
		 * values for tuple positions.
		 */
		protected final Object[] m_values;
		protected final Object[] m_tupleBuffer;
		/**
		 * Holds one cursor per unbound level plus one for the list of tuple-index nodes. For
		 * example, 3 indexed positions and 1 value give length 3. Each entry is a node in a
		 * sibling list, or -1 once that list is exhausted.
		 */
		protected final int[] m_currentTrieNodes;
		protected int m_currentTupleIndex;
		protected int m_numberOfConsumedTuples;
		protected boolean m_afterLast;

		/**
		 * The stream starts stopped, so start must run before any tuple is read.
		 */
		public SelectTupleStream(Object[] values) {
			m_values=values;
			m_tupleBuffer=new Object[getArity()];
			m_currentTrieNodes=new int[m_indexedPositions.length-values.length+1];
			stop();
		}

		public int getArity() {
			return m_tupleTable.getTupleArity();
		}

		/**
		 * Following one transition per value reaches the prefix node, and a missing transition
		 * means nothing matches. That node's first child, or its first cargo node when every
		 * position is bound, becomes the level-0 cursor.
		 */
		public void start() {
			m_numberOfConsumedTuples=0;
			m_afterLast=false;

			// initialise trie nodes
			int currentTrieNode=m_rootTrieNode;
			for (int index=0;index<m_values.length;index++) {
				Object element=m_values[index];
				currentTrieNode=m_transitions.getTransition(currentTrieNode,element);
				if (currentTrieNode==-1) {
					m_afterLast=true;
					return;
				}
			}
			m_currentTrieNodes[0]=m_trieNodes.getCargo(currentTrieNode);
			ensureChildrenLoaded(0);
		}

		public void stop() {
			m_numberOfConsumedTuples=0;
			m_currentTupleIndex=-1;
			m_afterLast=true;
		}

		public Object[] tupleBuffer() {
			return m_tupleBuffer;
		}

		public boolean afterLast() {
			return m_afterLast;
		}

		/**
		 * Only the deepest cursor advances here; ensureChildrenLoaded climbs to a parent level
		 * when that list runs out.
		 */
		public void next() {
			if (!m_afterLast) {
				m_numberOfConsumedTuples++;
				int level=m_currentTrieNodes.length-1;
				m_currentTrieNodes[level]=m_trieNodes.getNextTrieNode(m_currentTrieNodes[level]);
				ensureChildrenLoaded(level);
			}
		}

		public int getNumberOfConsumedTuples() {
			return m_numberOfConsumedTuples;
		}

		/**
		 * Descends through first children down to the deepest level, whose cargo is a tuple index,
		 * and copies that tuple into the buffer. An exhausted level pops to its parent, whose
		 * cursor then moves to its next sibling. A childless inner node also moves on to its
		 * sibling. Popping below level 0 ends the stream.
		 */
		protected void ensureChildrenLoaded(int level) {
			while (true) {
				// check if we have left the range of a trie node
				if (m_currentTrieNodes[level]==-1) {
					level--;
					if (level<0) {
						m_afterLast=true;
						m_currentTupleIndex=-1;
						return;
					}
				} else {
					while (true) {
						// load its cargo
						if (level==m_currentTrieNodes.length-1) {
							m_currentTupleIndex=m_trieNodes.getCargo(m_currentTrieNodes[level]);
							m_tupleTable.getTuple(m_currentTupleIndex,m_tupleBuffer);
							return;
						} else {
							int cargoTrieNode=m_trieNodes.getCargo(m_currentTrieNodes[level]);

							if (cargoTrieNode==-1) break;
							m_currentTrieNodes[level+1]=cargoTrieNode;
							level++;
						}
					}
				}
				// find the next trie node on the given level
				m_currentTrieNodes[level]=m_trieNodes.getNextTrieNode(m_currentTrieNodes[level]);
			}	
		}

		public int getCurrentTupleIndex() {
			return m_currentTupleIndex;
		}

	}

	/**
	 * A chained hash map keyed by (trie node, value). Each entry is an int triple (next entry,
	 * source node, target node), and its value sits in a parallel array at entry index / 3.
	 */
	protected static final class Transitions {

		/**
		 * Buckets store entry index plus one, so the default 0 means empty while entry index 0
		 * remains usable.
		 */
		protected static final int OFFSET=1;
		protected static final int BUCKETS_INITIAL_SIZE=128;
		protected static final int ENTRY_SIZE=3;
		protected static final int ENTRIES_PER_PAGE=512;
		protected static final float LOAD_FACTOR=0.75f;

		protected int[] m_buckets;
		protected int m_resizeThreshold;
		protected int[] m_entries;
		protected Object[] m_entryObjects;
		protected int m_nextEntryIndex;
		protected int m_numberOfEntries;

		public Transitions() {
			m_buckets=new int[BUCKETS_INITIAL_SIZE];
			// With 128 buckets this gives 96, and the table doubles when the entry count reaches
			// it.
			m_resizeThreshold=(int) (m_buckets.length*LOAD_FACTOR);
			m_entries=new int[ENTRIES_PER_PAGE*ENTRY_SIZE];
			m_entryObjects=new Object[ENTRIES_PER_PAGE];
			m_nextEntryIndex=0;
			m_numberOfEntries=0;
		}

		public int getTransition(int currentTrieNode,Object element) {
			int hashcode=hashCode(currentTrieNode,element);
			int bucket=getIndex(hashcode,m_buckets.length);

			// get entry
			int entryIndex=m_buckets[bucket]-OFFSET;
			while (entryIndex!=-1) {
				if (currentTrieNode==getTrieNode(entryIndex) && equals(element,getObject(entryIndex))) {
					return getTargetTrieNode(entryIndex);
				}
				entryIndex=getNextEntry(entryIndex);
			}
			return -1;
		}

		public void addTransition(int currentTrieNode,Object element,int target) {
			int hashcode=hashCode(currentTrieNode,element);
			int bucket=getIndex(hashcode,m_buckets.length);

			// get entry
			int nextEntry=m_buckets[bucket]-OFFSET;
			int entryIndex=newEntry(nextEntry,currentTrieNode,element,target);
			m_buckets[bucket]=entryIndex+OFFSET;
			m_numberOfEntries++;

			if (m_numberOfEntries>=m_resizeThreshold) resizeBuckets();
		}

		/**
		 * Relinks the existing entries into the new chains without copying them. The next link is
		 * read before it is overwritten, so each chain can still be followed.
		 */
		protected void resizeBuckets() {
			int oldLength=m_buckets.length;
			int newLength=oldLength*2;
			int[] newBuckets=new int[newLength];

			// rehash the values
			for (int index=0;index<oldLength;index++) {
				int entryIndex=m_buckets[index]-OFFSET;
				while (entryIndex!=-1) {
					int hashcode=hashCode(getTrieNode(entryIndex),getObject(entryIndex));
					int bucket=getIndex(hashcode,newLength);
					int nextEntryIndex=getNextEntry(entryIndex);
					setNextEntry(entryIndex,newBuckets[bucket]-OFFSET);
					newBuckets[bucket]=entryIndex+OFFSET;
					entryIndex=nextEntryIndex;
				}
			}
			m_buckets=newBuckets;
			m_resizeThreshold=(int) (newLength*LOAD_FACTOR);
		}

		/**
		 * Two nulls count as equal, which matches null values hashing as 0 in hashCode.
		 */
		protected static boolean equals(Object first,Object second) {
			if (first==second) return true;
			if (first==null) return false;
			return first.equals(second);
		}

		/**
		 * Masking works only while the bucket count is a power of two; starting at 128 and
		 * doubling keeps it so.
		 */
		protected static int getIndex(int hashcode,int bucketsLength) {
			return hashcode&(bucketsLength-1);
		}

		/**
		 * Mixes the sum of node index and value hash so that the low bits kept by getIndex also
		 * depend on the high bits.
		 */
		protected static int hashCode(int currentTrieNode,Object element) {
			int hashcode=0;
			int elementHashCode=0;
			if (element!=null) elementHashCode=element.hashCode();
			hashcode=currentTrieNode+elementHashCode;
			hashcode+=~(hashcode<<9);
			hashcode^=(hashcode>>>14);
			hashcode+=(hashcode<<4);
			hashcode^=(hashcode>>>10);
			return hashcode;
		}

		/**
		 * Entries are only appended, never freed one by one. Both arrays double together, so there
		 * is always one object slot per triple. Growth happens once the next free index reaches
		 * the end, e.g. when the entry at 1533 fills the first 1536 ints.
		 */
		public int newEntry(int nextEntry,int currentTrieNode,Object element,int target) {
			int newIndex=m_nextEntryIndex;
			m_nextEntryIndex+=ENTRY_SIZE;
			if (m_nextEntryIndex>=m_entries.length) {
				int[] newEntries=new int[m_entries.length*2];
				System.arraycopy(m_entries,0,newEntries,0,m_entries.length);
				m_entries=newEntries;

				Object[] newEntryObjects=new Object[m_entryObjects.length*2];
				System.arraycopy(m_entryObjects,0,newEntryObjects,0,m_entryObjects.length);
				m_entryObjects=newEntryObjects;
			}
			m_entries[newIndex]=nextEntry;
			m_entries[newIndex+1]=currentTrieNode;
			m_entries[newIndex+2]=target;
			m_entryObjects[newIndex/ENTRY_SIZE]=element;
			return newIndex;
		}

		public int getNextEntry(int entryIndex) {
			return m_entries[entryIndex];
		}

		public int getTrieNode(int entryIndex) {
			return m_entries[entryIndex+1];
		}

		public int getTargetTrieNode(int entryIndex) {
			return m_entries[entryIndex+2];
		}

		public Object getObject(int entryIndex) {
			return m_entryObjects[entryIndex/ENTRY_SIZE];
		}

		public void setNextEntry(int entryIndex,int entry) {
			m_entries[entryIndex]=entry;
		}

		/**
		 * Array capacity is kept; resetting m_nextEntryIndex lets new entries overwrite the old
		 * ones.
		 */
		public void clear() {
			Arrays.fill(m_buckets,0);
			m_nextEntryIndex=0;
			m_numberOfEntries=0;
		}

	}

	/**
	 * A pool of two-int nodes with a free list headed by m_nextTrieNodeIndex. A head slot whose
	 * first int is -1 is the untouched frontier; any other value there links to the next free
	 * slot.
	 */
	protected static final class TrieNodes {

		protected static final int TRIE_NODE_SIZE=2;
		protected static final int TRIE_NODES_PER_PAGE=512;

		protected int[] m_nodes;
		protected int m_nextTrieNodeIndex;

		public TrieNodes() {
			m_nodes=new int[TRIE_NODE_SIZE*TRIE_NODES_PER_PAGE];
			m_nextTrieNodeIndex=0;
			m_nodes[m_nextTrieNodeIndex]=-1;
		}

		/**
		 * Reuses a freed slot when the head is one. Otherwise it takes the frontier, moves it two
		 * ints on, grows the array if needed and marks the new frontier -1.
		 */
		public int newTrieNode(int nextTrieNode,int cargo) {
			int newIndex=m_nextTrieNodeIndex;
			if (m_nodes[m_nextTrieNodeIndex]==-1) {
				m_nextTrieNodeIndex+=2;
				// Index and length are both even, so an index below length leaves room for both
				// ints of a node.
				if (m_nextTrieNodeIndex>=m_nodes.length) {
					int[] newNodes=new int[m_nodes.length*2];
					System.arraycopy(m_nodes,0,newNodes,0,m_nodes.length);
					m_nodes=newNodes;
				}
				m_nodes[m_nextTrieNodeIndex]=-1;
			} else {
				m_nextTrieNodeIndex=m_nodes[m_nextTrieNodeIndex];
			}

			setNextTrieNode(newIndex,nextTrieNode);
			setCargo(newIndex,cargo);
			return newIndex;
		}

		public void setNextTrieNode(int nodeIndex,int nextTrieNode) {
			m_nodes[nodeIndex]=nextTrieNode;
		}

		public void setCargo(int nodeIndex,int cargo) {
			m_nodes[nodeIndex+1]=cargo;
		}

		public int getNextTrieNode(int nodeIndex) {
			return m_nodes[nodeIndex];
		}

		public int getCargo(int nodeIndex) {
			return m_nodes[nodeIndex+1];
		}

		/**
		 * Pushes the node onto the free list. Its first int now holds the old head, which is never
		 * -1, so newTrieNode can tell it apart from the frontier.
		 */
		public void disposeTrieNode(int nodeIndex) {
			m_nodes[nodeIndex]=m_nextTrieNodeIndex;
			m_nextTrieNodeIndex=nodeIndex;
		}

		/**
		 * Discards every node by moving the frontier back to 0; later allocations overwrite the
		 * old contents.
		 */
		public void clear() {
			m_nextTrieNodeIndex=0;
			m_nodes[m_nextTrieNodeIndex]=-1;
		}

	}

}
