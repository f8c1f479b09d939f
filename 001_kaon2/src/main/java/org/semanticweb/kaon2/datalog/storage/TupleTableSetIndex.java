package org.semanticweb.kaon2.datalog.storage;

/**
 * Represents a set index on a whole <code>TupleTable</code>.
 *
 */
public class TupleTableSetIndex {

    protected static final int BUCKETS_OFFSET=1;
    protected static final int BUCKETS_INITIAL_SIZE=128;
    protected static final int ENTRIES_PER_PAGE=512;
    protected static final int ENTRY_SIZE=3;
    protected static final float LOAD_FACTOR=0.75f;

    protected final TupleTable m_tupleTable;
    protected final int m_numberOfIndexedPositions;

    protected int[] m_buckets;
    protected int[] m_entries;
    protected int m_firstFreeEntryIndex;
    protected int m_numberOfEntries;
    protected int m_resizeThreshold;

    public TupleTableSetIndex(TupleTable tupleTable) {
        this(tupleTable,tupleTable.getTupleArity());
    }
    public TupleTableSetIndex(TupleTable tupleTable,int numberOfIndexedPositions) {
        m_tupleTable=tupleTable;
        m_numberOfIndexedPositions=numberOfIndexedPositions;
        initialize();
    }
    public final TupleTable getTupleTable() { return m_tupleTable; }
    public final void clear() {
        m_tupleTable.clear();
        initialize();
    }
    protected final void initialize() {
        m_buckets=new int[BUCKETS_INITIAL_SIZE];
        m_entries=new int[ENTRIES_PER_PAGE*ENTRY_SIZE];
        m_entries[0]=-1;
        m_firstFreeEntryIndex=0;
        m_numberOfEntries=0;
        m_resizeThreshold=(int)(m_buckets.length*LOAD_FACTOR);
    }
    public final int removeTuple(Object[] tupleToRemove) {
        int hashCode=hashCode(tupleToRemove);
        int bucketIndex=indexForHashCode(hashCode,m_buckets.length);
        int currentEntryIndex=m_buckets[bucketIndex]-BUCKETS_OFFSET;
        int previousEntryIndex=-1;
        while (currentEntryIndex!=-1) {
            if (m_entries[currentEntryIndex]==hashCode && m_tupleTable.tupleEquals(tupleToRemove,m_entries[currentEntryIndex+1],m_numberOfIndexedPositions)) {
                int tupleIndex=m_entries[currentEntryIndex+1];
                m_tupleTable.removeTuple(tupleIndex);
                if (previousEntryIndex==-1)
                    m_buckets[bucketIndex]=m_entries[currentEntryIndex+2]+BUCKETS_OFFSET;
                else
                    m_entries[previousEntryIndex+2]=m_entries[currentEntryIndex+2];
                removeEntry(currentEntryIndex);
                return tupleIndex;
            }
            previousEntryIndex=currentEntryIndex;
            currentEntryIndex=m_entries[currentEntryIndex+2];
        }
        return -1;
    }
    public final int getTupleIndex(Object[] tuple) {
        int hashCode=hashCode(tuple);
        int bucketIndex=indexForHashCode(hashCode,m_buckets.length);
        int currentEntryIndex=m_buckets[bucketIndex]-BUCKETS_OFFSET;
        while (currentEntryIndex!=-1) {
            if (m_entries[currentEntryIndex]==hashCode && m_tupleTable.tupleEquals(tuple,m_entries[currentEntryIndex+1],m_numberOfIndexedPositions))
                return m_entries[currentEntryIndex+1];
            currentEntryIndex=m_entries[currentEntryIndex+2];
        }
        return -1;
    }
    public final int addTuple(Object[] tupleToAdd,boolean[] existed) {
        int hashCode=hashCode(tupleToAdd);
        int bucketIndex=indexForHashCode(hashCode,m_buckets.length);
        int currentEntryIndex=m_buckets[bucketIndex]-BUCKETS_OFFSET;
        
        while (currentEntryIndex!=-1) {
            if (m_entries[currentEntryIndex]==hashCode && m_tupleTable.tupleEquals(tupleToAdd,m_entries[currentEntryIndex+1],m_numberOfIndexedPositions)) {
                if (existed!=null) 
                    existed[0]=true;
                return m_entries[currentEntryIndex+1];
            }
            currentEntryIndex=m_entries[currentEntryIndex+2];
        }
        if (existed!=null) 
            existed[0]=false;
        int newTupleIndex=m_tupleTable.addTuple(tupleToAdd);
        m_buckets[bucketIndex]=addEntry(hashCode,newTupleIndex,m_buckets[bucketIndex]-BUCKETS_OFFSET)+BUCKETS_OFFSET;
       
        if (m_numberOfEntries>=m_resizeThreshold)
            resizeBuckets();
        
        return newTupleIndex;
    }
    protected final void resizeBuckets() {
        int[] newBuckets=new int[m_buckets.length*2];
        for (int bucketIndex=m_buckets.length-1;bucketIndex>=0;bucketIndex--) {
            int currentEntryIndex=m_buckets[bucketIndex]-BUCKETS_OFFSET;
            while (currentEntryIndex!=-1) {
                int nextEntryIndex=m_entries[currentEntryIndex+2];
                int newBucketIndex=indexForHashCode(m_entries[currentEntryIndex],newBuckets.length);
                m_entries[currentEntryIndex+2]=newBuckets[newBucketIndex]-BUCKETS_OFFSET;
                newBuckets[newBucketIndex]=currentEntryIndex+BUCKETS_OFFSET;
                currentEntryIndex=nextEntryIndex;
            }
        }
        m_buckets=newBuckets;
        m_resizeThreshold=(int)(m_buckets.length*LOAD_FACTOR);
    }
    /**
     * Get an index for a hash code, given the power-of-two capacity.
     *
     * @param hashCode The hash code.
     * @param capacity The power-of-two capacity.
     * @return An index, intuitively in the range &lt;0,capacity-1&gt;.
     */
    protected static int indexForHashCode(int hashCode, int capacity) {
        return hashCode & (capacity - 1);
    }
    /**
     * Calculate a hash code for a tuple.
     *
     * @param tuple The tuple.
     * @return The hash code.
     */
    protected final int hashCode(Object[] tuple) {
        int hash=0;
        for (int i=m_numberOfIndexedPositions-1;i>=0;i--)
            hash=hash*7+objectHashCode(tuple[i]);
        // scramble the bits so that the low bits used for bucket selection are well distributed
        hash+=~(hash<<9);
        hash^=(hash>>>14);
        hash+=(hash<<4);
        hash^=(hash>>>10);
        return hash;
    }
    /**
     * Do a null-safe hash value calculation of an object.
     *
     * @param object The object.
     * @return The hash code.
     */
    private static int objectHashCode(Object object) { return object==null ? 0 : object.hashCode(); }
    /**
     * Add an entry to the entry storage. The caller must set the bucket to the returned entry index + BUCKETS_OFFSET.
     *
     * @param hashCode The entry hash code.
     * @param tupleIndex The tupleIndex associated with the entry.
     * @param next The index of the next entry in the bucket.
     * @return The index in the entry storage.
     */
    protected final int addEntry(int hashCode,int tupleIndex,int next) {
        int entryOffset=m_firstFreeEntryIndex;
        int nextFreeSlot=m_entries[m_firstFreeEntryIndex];
        if (nextFreeSlot==-1) {
            m_firstFreeEntryIndex+=ENTRY_SIZE;
            if (m_firstFreeEntryIndex>=m_entries.length) {
                int[] newEntries=new int[m_entries.length+ENTRIES_PER_PAGE*ENTRY_SIZE];
                System.arraycopy(m_entries,0,newEntries,0,m_entries.length);
                m_entries=newEntries;
            }
            m_entries[m_firstFreeEntryIndex]=-1;
        } else
            m_firstFreeEntryIndex=nextFreeSlot;
        m_entries[entryOffset]=hashCode;
        m_entries[entryOffset+1]=tupleIndex;
        m_entries[entryOffset+2]=next;
        m_numberOfEntries++;
        return entryOffset;
    }
    /**
     * Remove an entry from the entry storage.
     *
     * @param entryOffset The index of the entry.
     */
    protected final void removeEntry(int entryOffset) {
        m_entries[entryOffset]=m_firstFreeEntryIndex;
        m_entries[entryOffset+1]=-1;
        m_entries[entryOffset+2]=-1;
        m_firstFreeEntryIndex=entryOffset;
        m_numberOfEntries--;
    }
}
