package org.semanticweb.kaon2.util.collections;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.semanticweb.kaon2.util.Cast;

/**
 * An abstract base class for implementations of map, in which one side of the mappings are weak references.
 * 
 */
public abstract class AbstractWeakHashMap<K,V,WV> implements Map<K,V> {
    /**
     * The default initial capacity of a hash map.
     */
    protected static final int DEFAULT_INITIAL_CAPACITY=16;
    /**
     * The greatest possible size of the internal hash table.
     */
    protected static final int MAXIMUM_CAPACITY=1<<30;
    /**
     * The default load factor of a hash map.
     */
    protected static final float DEFAULT_LOAD_FACTOR=0.75f;

    /**
     * An abstract class defining a weak entry, to be used in the internal hash table of this class.
     */
    protected static abstract class WeakEntry<EK,EV,EWV> extends WeakReference<EWV> implements Map.Entry<EK,EV> {
        /**
         * The hash code.
         */
        public final int m_hashCode;
        /**
         * Next in the hash bucket.
         */
        public WeakEntry<EK,EV,EWV> m_next;

        /**
         * Creates a new instance of the entry.
         * @param referenceQueue the reference queue to use.
         * @param hashCode the hash code.
         * @param key the weakly referenced object.
         * @param next next in the hash bucket.
         */
        public WeakEntry(ReferenceQueue<EWV> referenceQueue,int hashCode,EWV key,WeakEntry<EK,EV,EWV> next) {
            // The queue receives this entry once the weakly held object is collected, and
            // processQueue() drains that queue. The referent is the EWV side, which subclasses
            // choose.
            super(key,referenceQueue);
            // The hash is kept so the entry's bucket can still be found after its referent is
            // gone.
            m_hashCode=hashCode;
            m_next=next;
        }
        /**
         * Always throws an UnsupportedOperationException.
         */
        public EV setValue(EV newValue) {
            throw new UnsupportedOperationException();
        }
        /**
         * A check whether the entry is alive (i.e. the weakly referenced object still exists).
         * @return true if the entry is alive, false otherwise.
         */
        public boolean isAlive() {
            return this.get()!=null;
        }
        /**
         * Two entries are equal if their keys and values are both equal.
         */
        public boolean equals(Object o) {
            // Equality depends only on getKey() and getValue(), so any Map.Entry with equal key
            // and value compares equal.
            if (this==o) return true;
            if (!(o instanceof Map.Entry)) return false;
            Map.Entry<EK,EV> e=Cast.<Map.Entry<EK,EV>>cast(o);
            Object k1=getKey();
            Object k2=e.getKey();
            if (k1==k2 || (k1!=null && k1.equals(k2))) {
                Object v1=getValue();
                Object v2=e.getValue();
                if (v1==v2 || (v1!=null && v1.equals(v2))) return true;
            }
            return false;
        }
        /**
         * Returns the hash code, i.e. m_hashCode ^ the hash code of the value
         */
        public int hashCode() {
            // When m_hashCode is the key's hashCode, as with the default getObjectHashCode, this
            // matches the Map.Entry formula key-hash XOR value-hash.
            Object value=getValue();
            return m_hashCode^(value==null ? 0 : value.hashCode());
        }
        /**
         * Returns a String representation of the entry.
         */
        public String toString() {
            return getKey()+"="+getValue();
        }
    } // end of class WeakEntry

    /** The internal hash table, represented an an array of weak entries linked in buckets. */
    protected WeakEntry<K,V,WV>[] m_table;
    /** The reference queue, used to process references. */
    protected ReferenceQueue<WV> m_referenceQueue;
    /** The current size of the map. */
    protected int m_size;
    /** The maximum threshold, which helps to detect the need for hash table resizing. */
    protected int m_threshold;
    /** The load factor, which helps to detect the need for hash table resizing. */
    protected final float m_loadFactor;
    /** The entry set, representing the view of the map as a collection of entries. */
    protected Set<Map.Entry<K,V>> m_entrySet;
    /** The values collection, representing the view of the map as a collection of values. */
    protected Collection<V> m_values;
    /** The key set, representing the view of the map as a collection of keys. */
    protected Set<K> m_keySet;

    /**
     * Creates a new instance of an empty map with a specified initial capacity and load factor.
     * @param initialCapacity the initial capacity.
     * @param loadFactor the load factor.
     */
    public AbstractWeakHashMap(int initialCapacity,float loadFactor) {
        // A capacity above 1<<30 is clamped rather than rejected. A negative capacity, or a load
        // factor that is zero, negative or NaN, is rejected.
        if (initialCapacity<0)
            throw new IllegalArgumentException("Illegal initial capacity: "+initialCapacity);
        if (initialCapacity>MAXIMUM_CAPACITY) initialCapacity=MAXIMUM_CAPACITY;
        if (loadFactor<=0 || Float.isNaN(loadFactor))
            throw new IllegalArgumentException("Illegal load factor: "+loadFactor);
        // find a power of 2 >= initial Capacity
        int capacity=1;
        while (capacity<initialCapacity) capacity<<=1;

        m_loadFactor=loadFactor;
        // An initial capacity of 10 becomes 16 with threshold 12. A capacity of 0 becomes 1 with
        // threshold 0, so the first put grows the table to 2.
        m_threshold=(int)(capacity*loadFactor);
        // Generic arrays cannot be created directly, so a raw array is cast to the parameterised
        // type.
        m_table=Cast.<WeakEntry<K,V,WV>[]>cast(new WeakEntry[capacity]);
        m_referenceQueue=new ReferenceQueue<WV>();
    }

    /**
     * Creates a new instance of an empty map with a specified initial capacity and default load factor.
     * @param initialCapacity the initial capacity.
     */
    public AbstractWeakHashMap(int initialCapacity) {
        this(initialCapacity,DEFAULT_LOAD_FACTOR);
    }

    /**
     * Creates a new instance of an empty map with default initial capacity and load factor.
     */
    public AbstractWeakHashMap() {
        this(DEFAULT_INITIAL_CAPACITY,DEFAULT_LOAD_FACTOR);
    }

    /**
     * @return the size of the map.
     */
    public int size() {
        // Entries whose referent was collected stay counted until a put, putAll or remove drains
        // the queue.
        return m_size;
    }
    /**
     * @return true if the map is empty.
     */
    public boolean isEmpty() {
        return m_size==0;
    }
    /**
     * Gets the value for a key.
     * @param key the key.
     * @return the value for a key; if there is no value for a key, null is returned.
     */
    public V get(Object key) {
        int hash=getObjectHashCode(key);
        int i=getIndexFor(hash,m_table.length);
        WeakEntry<K,V,WV> weakEntry=Cast.<WeakEntry<K,V,WV>>cast(m_table[i]);
        while (weakEntry!=null) {
            if (weakEntry.m_hashCode==hash) {
                Object deref=weakEntry.getKey();
                // Entries whose key reads as null are skipped. The cheap hash comparison above
                // filters candidates before areKeysEqual runs.
                if (deref!=null && areKeysEqual(key,deref)) return weakEntry.getValue();
            }
            weakEntry=weakEntry.m_next;
        }
        return null;
    }
    /**
     * Checks whether the map contains a specified key.
     * @param key the key.
     * @return if the map contains a specified key.
     */
    public boolean containsKey(Object key) {
        int hash=getObjectHashCode(key);
        int i=getIndexFor(hash,m_table.length);
        WeakEntry<K,V,WV> weakEntry=Cast.<WeakEntry<K,V,WV>>cast(m_table[i]);
        while (weakEntry!=null) {
            if (weakEntry.m_hashCode==hash) {
                Object deref=weakEntry.getKey();
                if (deref!=null && areKeysEqual(key,deref)) return true;
            }
            weakEntry=weakEntry.m_next;
        }
        return false;
    }
    /**
     * Puts a key-value mapping into the map.
     * @param key the key.
     * @param value the value dor the key.
     * @return the previous value for the key, if there was one; otherwise, null.
     */
    public V put(K key,V value) {
        // Collected entries are purged before the bucket is walked, so m_size and the threshold
        // check above reflect live mappings as far as the queue has caught up.
        processQueue();
        int hash=getObjectHashCode(key);
        int i=getIndexFor(hash,m_table.length);
        WeakEntry<K,V,WV> weakPrev=null;
        WeakEntry<K,V,WV> weakEntry=Cast.<WeakEntry<K,V,WV>>cast(m_table[i]);
        while (weakEntry!=null) {
            if (weakEntry.m_hashCode==hash) {
                Object deref=weakEntry.getKey();
                if (deref!=null && areKeysEqual(key,deref)) {
                    // Entries reject setValue, so replacing a value links in a fresh entry in the
                    // old one's place. The count does not change.
                    WeakEntry<K,V,WV> newEntry=createEntry(hash,key,value,weakEntry.m_next);
                    if (weakPrev==null) m_table[i]=newEntry;
                    else weakPrev.m_next=newEntry;
                    return weakEntry.getValue();
                }
            }
            weakPrev=weakEntry;
            weakEntry=weakEntry.m_next;
        }
        WeakEntry<K,V,WV> first=Cast.<WeakEntry<K,V,WV>>cast(m_table[i]);
        m_table[i]=createEntry(hash,key,value,first);
        // The post-increment compares the old size. With capacity 16 and threshold 12, the
        // thirteenth new key (old size 12) doubles the table to 32.
        if (m_size++>=m_threshold) resize(2*m_table.length);
        return null;
    }
    /**
     * Puts all key-value mappings from a specified map.
     * @param map the map to use.
     */
    public void putAll(Map<? extends K,? extends V> map) {
        processQueue();
        int mapSize=map.size();
        if (mapSize==0) return;
        if (mapSize>m_threshold) {
            // This presizes for the incoming entries. With 100 entries and a load factor of 0.75,
            // the target is (int)(133.3 + 1) = 134, so a 16-slot table doubles to 256. The table
            // only grows here, never shrinks.
            int capacity=(int)(mapSize/m_loadFactor+1.0f);
            if (capacity>MAXIMUM_CAPACITY) capacity=MAXIMUM_CAPACITY;
            int newLength=m_table.length;
            while (newLength<capacity) newLength<<=1;
            if (newLength>m_table.length) resize(newLength);
        }
        // Each put still checks the threshold itself, so duplicate keys or a stale size only cost
        // an extra resize.
        for (Map.Entry<? extends K,? extends V> entry : map.entrySet())
            put(entry.getKey(),entry.getValue());
    }
    /**
     * Removes the mapping for the key.
     * @param key a key of the mapping.
     * @return the value of the key if there is one before the removal, otherwise null.
     */
    public V remove(Object key) {
        processQueue();
        int hash=getObjectHashCode(key);
        int i=getIndexFor(hash,m_table.length);
        WeakEntry<K,V,WV> weakPrev=null;
        WeakEntry<K,V,WV> weakEntry=Cast.<WeakEntry<K,V,WV>>cast(m_table[i]);
        while (weakEntry!=null) {
            if (weakEntry.m_hashCode==hash) {
                Object deref=weakEntry.getKey();
                if (deref!=null && areKeysEqual(key,deref)) {
                    // The size is decremented before unlinking. Both branches below unlink exactly
                    // one entry.
                    --m_size;
                    if (weakPrev==null) m_table[i]=weakEntry.m_next;
                    else weakPrev.m_next=weakEntry.m_next;
                    return weakEntry.getValue();
                }
            }
            weakPrev=weakEntry;
            weakEntry=weakEntry.m_next;
        }
        return null;
    }
    /**
     * Removes all mappings from the map.
     */
    public void clear() {
        // Draining the queue drops references to entries that are no longer in any bucket. Entries
        // queued later are simply not found by removeEntry.
        Arrays.fill(m_table,null);
        m_size=0;
        while (m_referenceQueue.poll()!=null);
    }
    /**
     * Checks whether the map contains a specifed value.
     * @param value the value.
     * @return if the map contains a specifed value
     */
    public boolean containsValue(Object value) {
        for (int i=0;i<m_table.length;i++) {
            WeakEntry<K,V,WV> weakEntry=Cast.<WeakEntry<K,V,WV>>cast(m_table[i]);
            while (weakEntry!=null) {
                if (value.equals(weakEntry.getValue())) return true;
                weakEntry=weakEntry.m_next;
            }
        }
        return false;
    }
    /**
     * @return a key set for this map.
     */
    public Set<K> keySet() {
        if (m_keySet==null) m_keySet=new KeySet();
        return m_keySet;
    }
    /**
     * @return a values collection for this map.
     */
    public Collection<V> values() {
        if (m_values==null) m_values=new ValuesCollection();
        return m_values;
    }
    /**
     * @return a set of entries for this map.
     */
    public Set<Map.Entry<K,V>> entrySet() {
        if (m_entrySet==null) m_entrySet=new EntrySet();
        return m_entrySet;
    }

    /**
     * Gets a hash code of a specified key.
     * Throws a NullPointerException if the key is null.
     * @param key the key.
     * @return the hash code for the key.
     */
    protected int getObjectHashCode(Object key) {
        // A null key throws NullPointerException here, so get, put, containsKey and remove all
        // reject null keys.
        return key.hashCode();
    }
    /**
     * Compares two keys.
     * @param key1 the first key.
     * @param key2 the second key.
     * @return true if keys are equal, otherwise false.
     */
    protected boolean areKeysEqual(Object key1,Object key2) {
        return key1.equals(key2);
    }
    /**
     * Gets the bucket index based on the hash code and the number of buckets.
     * @param hashCode the hash code.
     * @param length the number of buckets.
     * @return the bucket index.
     */
    protected int getIndexFor(int hashCode,int length) {
        // length is assumed to be a power of 2
        int hash = hashCode + ~(hashCode << 9);
        // The shifts mix high bits into the low bits that the mask keeps, so hash codes that
        // differ only in upper bits spread across buckets.
        hash = hash ^ (hash >>> 14);
        hash = hash + (hash << 4);
        hash = hash ^ (hash >>> 10);
        // Masking keeps only the low bits, so the table length must be a power of two. The
        // constructor, the doubling in put and the loop in putAll keep it that way.
        return hash&(length-1);
    }
    /**
     * Creates a new entry of the hash table; the subclasses decide which side of the mapping is weakly referenced.
     * @param hashCode the hash code of the key.
     * @param key the key.
     * @param value the value.
     * @param next the next entry in the bucket.
     * @return the new entry.
     */
    protected abstract WeakEntry<K,V,WV> createEntry(int hashCode,K key,V value,WeakEntry<K,V,WV> next);
    /**
     * Processes (i.e. removes) entries present in the reference queue.
     */
    protected void processQueue() {
        WeakEntry<K,V,WV> weakEntry;
        // Only WeakEntry instances are ever registered with this queue, so the cast holds.
        while ((weakEntry=Cast.<WeakEntry<K,V,WV>>cast(m_referenceQueue.poll()))!=null)
            removeEntry(weakEntry);
    }
    /**
     * Removes a weak entry from the map.
     * @param weakEntry the entry to remove.
     * @return true if the entry was successfully removed, and false if it wasn't in the map.
     */
    protected boolean removeEntry(WeakEntry<K,V,WV> weakEntry) {
        int i=getIndexFor(weakEntry.m_hashCode,m_table.length);
        WeakEntry<K,V,WV> weakPrev=null;
        WeakEntry<K,V,WV> current=Cast.<WeakEntry<K,V,WV>>cast(m_table[i]);
        while (current!=null) {
            // Entries are matched by identity, not by key, because a queued entry's referent is
            // already cleared. If the entry was already unlinked by remove(), an iterator or
            // clear(), it is not found and m_size stays unchanged.
            if (current==weakEntry) {
                --m_size;
                if (weakPrev==null) m_table[i]=current.m_next;
                else weakPrev.m_next=current.m_next;
                return true;
            }
            weakPrev=current;
            current=current.m_next;
        }
        return false;
    }
    /**
     * Rehashes the contents of the map into a new array with a larger capacity.
     * @param newCapacity the new capacity.
     */
    protected void resize(int newCapacity) {
        // At the maximum size the table stops growing. The threshold is raised so put stops
        // calling resize.
        if (m_table.length==MAXIMUM_CAPACITY) {
            m_threshold=Integer.MAX_VALUE;
            return;
        }
        // Each bucket's order is reversed while rehashing. Lookups do not depend on order within a
        // bucket.
        WeakEntry<K,V,WV>[] newTable=Cast.<WeakEntry<K,V,WV>[]>cast(new WeakEntry[newCapacity]);
        for (int i=0;i<m_table.length;i++) {
            WeakEntry<K,V,WV> next, weakEntry=m_table[i];
            while (weakEntry!=null) {
                next=weakEntry.m_next;
                // The index is recomputed from the stored hash, so even dead entries land where
                // removeEntry will look for them later.
                int j=getIndexFor(weakEntry.m_hashCode,newCapacity);
                weakEntry.m_next=Cast.<WeakEntry<K,V,WV>>cast(newTable[j]);
                newTable[j]=weakEntry;
                weakEntry=next;
            }
        }
        m_table=newTable;
        // The threshold is recomputed from the new capacity, e.g. 32 * 0.75 = 24.
        m_threshold=(int)(newCapacity*m_loadFactor);
    }

    /**
     * An abstract base class for all iterators, which iterate over buckets.
     */
    protected abstract class HashIteratorBase {
        /** The next weak entry. */
        protected WeakEntry<K,V,WV> m_nextEntry;
        /** The current bucket index. */
        protected int m_index;
        /** The current weak entry. */
        protected WeakEntry<K,V,WV> m_currentEntry;
        /** Default constructor. */
        public HashIteratorBase() {
            if (m_size!=0) { // advance to first entry
                // Buckets are scanned from the highest index down to 0. m_index always points at
                // the bucket just taken.
                m_index=m_table.length;
                while (m_index>0 && m_nextEntry==null)
                    m_nextEntry=Cast.<WeakEntry<K,V,WV>>cast(m_table[--m_index]);
                // If the first entry found is dead, it is stepped over, so hasNext() never reports
                // an entry already known to be dead.
                if (m_nextEntry!=null && !m_nextEntry.isAlive()) nextEntry(); // advance to first alive entry if only dead nodes exist in initial bucket
            }
        }
        /** 
         * @return true if there are more elements, i.e. further nodes to iterate over.
         */
        public boolean hasNext() {
            return m_nextEntry!=null;
        }
        /**
         * @return the next node to return; skips dead nodes automatically.
         */
        protected WeakEntry<K,V,WV> nextEntry() {
            if (m_nextEntry==null) throw new NoSuchElementException();
            m_currentEntry=m_nextEntry;
            // This skips entries whose referent is gone. A referent can still be collected after
            // this check, so next() may return an entry whose weak side reads null.
            do {
                m_nextEntry=m_nextEntry.m_next;
                while (m_index>0 && m_nextEntry==null)
                    m_nextEntry=Cast.<WeakEntry<K,V,WV>>cast(m_table[--m_index]);
            } while (m_nextEntry!=null && !m_nextEntry.isAlive()); // after this, m_nextEntry will be null or an alive node
            return m_currentEntry;
        }
        /**
         * Removes current entry from the map and clears the current entry variable.
         */
        public void remove() {
            if (m_currentEntry==null) throw new IllegalStateException();
            // Removal by identity works even when the key is no longer reachable. The iterator
            // stays usable because m_nextEntry was fixed before this entry is unlinked.
            removeEntry(m_currentEntry);
            m_currentEntry=null;
        }
    }

    /**
     * An iterator over the values.
     */
    protected class ValueIterator extends HashIteratorBase implements Iterator<V> {
        /** Default constructor. */
        protected ValueIterator() {}

        /** @return next value.  */
        public V next() {
            return nextEntry().getValue();
        }
    }

    /**
     * An iterator over the keys, i.e. over the weak references of weak entries, which can be dereferenced.
     */
    protected class KeyIterator extends HashIteratorBase implements Iterator<K> {
        /** Default constructor. */
        protected KeyIterator() {}
        /** @return next key. */
        public K next() {
            return nextEntry().getKey();
        }
    }

    /**
     * An iterator over the weak entries.
     */
    protected class EntryIterator extends HashIteratorBase implements Iterator<Map.Entry<K,V>> {
        /** Default constructor. */
        protected EntryIterator() {}
        /** @return the next entry. */
        public Map.Entry<K,V> next() {
            return nextEntry();
        }
    }

    /**
     * A key set, i.e. a view over key set.
     */
    protected class KeySet extends AbstractSet<K> {
        /** An iterator over the key set. */
        public Iterator<K> iterator() {
            return new KeyIterator();
        }
        /** @return the size of the key set. */
        public int size() {
            return m_size;
        }
        /** @return true if it contains the key, otherwise false. */
        public boolean contains(Object k) {
            return containsKey(k);
        }
        public boolean remove(Object k) {
            // The result reflects the removed value, as returned by the map's remove.
            return AbstractWeakHashMap.this.remove(k)!=null;
        }
        /** Clear. */
        public void clear() {
            AbstractWeakHashMap.this.clear();
        }
    }

    /**
     * A values collection for the map.
     */
    protected class ValuesCollection extends AbstractCollection<V> {
        /** An iterator over the values. */
        public Iterator<V> iterator() {
            return new ValueIterator();
        }
        /** @return the size of the values collection. */
        public int size() {
            return m_size;
        }
        /** @return true if the map contains the value. */
        public boolean contains(Object v) {
            return containsValue(v);
        }
        /** Clear. */
        public void clear() {
            AbstractWeakHashMap.this.clear();
        }
    }

    /**
     * A set of entries for the map.
     */
    private class EntrySet extends AbstractSet<Map.Entry<K,V>> {
        /** An iterator over the entries. */
        public Iterator<Map.Entry<K,V>> iterator() {
            return new EntryIterator();
        }
        /** @return the size of the entry set. */
        public int size() {
            return m_size;
        }
        /** @return true if the map contains the entry. */
        public boolean contains(Object obj) {
            if (!(obj instanceof Map.Entry)) return false;
            return containsKey(((Map.Entry)obj).getKey());
        }
        /** Removes the specified entry. */
        public boolean remove(Object obj) {
            if (!(obj instanceof Map.Entry)) return false;
            Map.Entry<?,?> entry=(Map.Entry<?,?>)obj;
            Object value=get(entry.getKey());
            // A null stored value only matches a null entry value. Otherwise equals decides, and
            // the mapping is removed by key only on a match.
            if (value==null ? entry.getValue()!=null : !value.equals(entry.getValue())) return false;
            return AbstractWeakHashMap.this.remove(entry.getKey())!=null;
        }
        /** Clear. */
        public void clear() {
            AbstractWeakHashMap.this.clear();
        }
    }

}
