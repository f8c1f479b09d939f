package org.semanticweb.kaon2.util.collections;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A hash table-based implementation of the Set interface. 
 * 
 */
public class EfficientHashSet<E> extends AbstractSet<E> {
    protected static final int OFFSET=1;

    protected static final int BUCKETS_INITIAL_SIZE=64;
    protected static final int ENTRY_SIZE=2;
    protected static final int ENTRIES_PER_PAGE=128;
    protected static final float LOAD_FACTOR=0.75f;

    protected int[] m_buckets;
    protected int m_resizeThreshold;

    protected int[] m_entries;
    protected Object[] m_objects;
    protected int m_size;
    protected int m_firstFreeEntry;

    public EfficientHashSet() {
        super();

        m_buckets=new int[BUCKETS_INITIAL_SIZE];
        m_resizeThreshold=(int)(m_buckets.length*LOAD_FACTOR);

        m_entries=new int[2*ENTRIES_PER_PAGE];
        m_entries[OFFSET]=-1; // the next free entry
        m_firstFreeEntry=0;
        m_objects=new Object[ENTRIES_PER_PAGE];

        m_size=0;
    }

    public int size() {
        return m_size;
    }
    public boolean contains(Object obj) {
        int hashCode=hashCode(obj);
        int bucketIndex=getIndex(hashCode,m_buckets.length);
        int currentEntry=m_buckets[bucketIndex]-1;
        while (currentEntry!=-1) {
            int index=2*currentEntry;
            if (m_entries[index]==hashCode && equals(m_objects[currentEntry],obj)) return true;
            currentEntry=m_entries[index+OFFSET];
        }
        return false;
    }
    public boolean add(E obj) {
        int hashCode=hashCode(obj);
        int bucketIndex=getIndex(hashCode,m_buckets.length);

        // check if there is a same element in the map already
        int currentEntry=m_buckets[bucketIndex]-1;
        while (currentEntry!=-1) {
            int index=2*currentEntry;
            if (m_entries[index]==hashCode && equals(m_objects[currentEntry],obj))
                return false;
            currentEntry=m_entries[index+OFFSET];
        }
        // first find a free entry in the array
        int freeEntry=m_firstFreeEntry;
        int newEntryIndex=m_firstFreeEntry*ENTRY_SIZE;

        int nextFreeEntry=m_entries[newEntryIndex+OFFSET];
        m_entries[newEntryIndex]=hashCode; // the hash code
        m_entries[newEntryIndex+OFFSET]=m_buckets[bucketIndex]-1; // the entry of the previous bucket

        m_objects[freeEntry]=obj;
        m_buckets[bucketIndex]=freeEntry+1; // the bucket is now pointing to this entry

        if (nextFreeEntry==-1) {
            // if it was the last free entry, move on and create a new page if needed
            // (m_firstFreeEntry always points to a free entry -- a remove() may add a new free entry)
            ++m_firstFreeEntry;
            if (m_firstFreeEntry>=m_objects.length) {
                // array of ints
                int[] newArrayOfInts=new int[m_entries.length+ENTRY_SIZE*ENTRIES_PER_PAGE];
                System.arraycopy(m_entries,0,newArrayOfInts,0,m_entries.length);
                newArrayOfInts[m_firstFreeEntry*ENTRY_SIZE+OFFSET]=-1;
                m_entries=newArrayOfInts;
                // array of objects
                Object[] newArrayOfObjects=new Object[m_objects.length+ENTRIES_PER_PAGE];
                System.arraycopy(m_objects,0,newArrayOfObjects,0,m_objects.length);
                m_objects=newArrayOfObjects;
            }
            m_entries[m_firstFreeEntry*ENTRY_SIZE+OFFSET]=-1;
        } else
            m_firstFreeEntry=nextFreeEntry;

        ++m_size;
        if (m_size>=m_resizeThreshold) resizeBuckets();
        return true;
    }
    protected void resizeBuckets() {
        int oldArrayLength=m_buckets.length;
        int newArrayLength=2*oldArrayLength;
        int[] newBuckets=new int[newArrayLength];
        for (int bucket=0;bucket<oldArrayLength;++bucket) {
            int currentEntry=m_buckets[bucket]-1;
            while (currentEntry!=-1) { // while it's pointing to an item that exists
                int currentItemLocation=2*currentEntry; // store where the currentEntry item is located
                currentEntry=m_entries[currentItemLocation+OFFSET]; // this entry will be overwritten with the correct newBucketIndex
                int newBucketIndex=getIndex(m_entries[currentItemLocation],newArrayLength);
                m_entries[currentItemLocation+OFFSET]=newBuckets[newBucketIndex]-1;
                newBuckets[newBucketIndex]=1+(currentItemLocation/ENTRY_SIZE);
            }
        }
        m_buckets=newBuckets;
        m_resizeThreshold=(int)(newArrayLength*LOAD_FACTOR);
    }
    public boolean remove(Object obj) {
        int hashCode=hashCode(obj);
        int bucketIndex=getIndex(hashCode,m_buckets.length);

        int currentEntry=m_buckets[bucketIndex]-1;
        int previousEntry=-1;
        while (currentEntry!=-1) {
            int index=2*currentEntry;
            if (m_entries[index]==hashCode && equals(m_objects[currentEntry],obj)) {
                if (previousEntry!=-1)
                    m_entries[previousEntry*2+OFFSET]=m_entries[index+OFFSET];
                else // the first one in the bucket gets removed, necessary to set the bucket item to the next entry
                    m_buckets[bucketIndex]=m_entries[index+OFFSET]+1;

                m_objects[currentEntry]=null;
                m_entries[index+OFFSET]=m_firstFreeEntry;
                m_firstFreeEntry=currentEntry;

                --m_size;
                return true;
            }
            previousEntry=currentEntry;
            currentEntry=m_entries[index+OFFSET];
        }
        return false;
    }
    public void clear() {
        if (m_size>0) {
            for (int i=m_buckets.length-1;i>=0;--i) m_buckets[i]=0;
            m_entries[OFFSET]=-1;
            m_firstFreeEntry=0;
            m_size=0;
        }
    }

    public Iterator<E> iterator() {
        return new SetIterator();
    }

    protected static int getIndex(int hash,int lengthOfArray) {
        // length of the array is assumed to be a power of 2 -- thus the following saves the modulo operator
        return hash&(lengthOfArray-1);
    }
    protected static int hashCode(Object obj) {
        int hash=(obj==null)?0:obj.hashCode();
        // mix in the bits of the hash code
        hash = hash + ~(hash << 9);
        hash = hash ^ (hash >>> 14);
        hash = hash + (hash << 4);
        hash = hash ^ (hash >>> 10);
        return hash;
    }
    protected static boolean equals(Object obj1,Object obj2) {
        return (obj1==obj2) || (obj1!=null && obj1.equals(obj2));
    }

    protected class SetIterator implements Iterator<E> {
        protected int m_currentBucket;
        protected int m_currentEntry;
        protected int m_lastEntry;

        protected int m_removeBucket;
        protected int m_removeEntry;
        protected int m_removeLastEntry;

        public SetIterator() {
            m_currentBucket=0;
            m_currentEntry=m_buckets[m_currentBucket]-1;
            m_lastEntry=-1;
            m_removeBucket=-1;
            ensureOnEntry();
        }
        public boolean hasNext() {
            return m_currentBucket<m_buckets.length;
        }
        public E next() {
            if (!hasNext()) throw new NoSuchElementException();
            m_removeBucket=m_currentBucket;
            m_removeEntry=m_currentEntry;
            m_removeLastEntry=m_lastEntry;

            E result=(E)m_objects[m_currentEntry];
            m_lastEntry=m_currentEntry;
            m_currentEntry=m_entries[m_currentEntry*2+OFFSET];

            ensureOnEntry();
            return result;
        }
        public void remove() {
            if (m_removeBucket==-1) throw new IllegalStateException();

            int m_removeEntryOffset=m_removeEntry*2;
            if (m_removeLastEntry!=-1)
                m_entries[m_removeLastEntry*2+OFFSET]=m_entries[m_removeEntryOffset+OFFSET];
            else // the first one in the bucket gets removed, necessary to set the bucket item to the next entry
                m_buckets[m_removeBucket]=m_entries[m_removeEntryOffset+OFFSET]+1;

            // the removed entry is no longer the predecessor of the current entry
            if (m_lastEntry==m_removeEntry)
                m_lastEntry=m_removeLastEntry;

            m_objects[m_removeEntry]=null;
            m_entries[m_removeEntryOffset+OFFSET]=m_firstFreeEntry;
            m_firstFreeEntry=m_removeEntry;

            --m_size;
            m_removeBucket=-1;
        }
        protected void ensureOnEntry() {
            while (m_currentEntry==-1) { // if on an empty bucket, keep moving until it's on a nonempty one
                ++m_currentBucket;    // move to next bucket
                m_lastEntry=-1; // reset the fact that we're on the first entry of the bucket
                if (m_currentBucket>=m_buckets.length) return; // the end of the buckets
                m_currentEntry=m_buckets[m_currentBucket]-1; // the value corresponds to the entry (-1 to get the real entry)
            }
        }
    }
}
