package org.semanticweb.kaon2.datalog.equality;

import java.util.Arrays;
import java.util.Collection;

import org.semanticweb.kaon2.datalog.storage.TupleTable;

/**
 * Maintains a union find structure for the equality classes of (ground) objects. There is currently no undo/rollback
 * operation.
 */
public class UnitEqualityManager {

    protected final TupleTable m_unprocessedUnitEqualities;
    protected final Object[] m_equalityBuffer;
    protected final EquivalenceClasses m_equivalenceClasses;
    protected final EquivalenceClassesIndex m_equivalenceClassesIndex;

    public UnitEqualityManager() {
        m_unprocessedUnitEqualities = new TupleTable(2);
        m_equalityBuffer = new Object[2];
        m_equivalenceClasses = new EquivalenceClasses();
        m_equivalenceClassesIndex = new EquivalenceClassesIndex(m_equivalenceClasses);
    }

    /**
     * Reset state to empty.
     */
    public void clear() {
        m_unprocessedUnitEqualities.clear();
        m_equalityBuffer[0] = null;
        m_equalityBuffer[1] = null;
        m_equivalenceClasses.clear();
        m_equivalenceClassesIndex.clear();
    }

    /**
     * Find the object to replace the given one. If the object is not part of the equivalence classes, i.e. it would
     * replace itself, this function return the object itself.
     */
    public Object getReplacementObject(Object object) {
        int objectIndex = m_equivalenceClassesIndex.getObjectIndex(object);
        if (objectIndex == -1)
            return object;
        int equivalenceClassIndex = m_equivalenceClasses.getEquivalenceClassIndex(objectIndex);
        return m_equivalenceClasses.getObject(equivalenceClassIndex);
    }

    /**
     * Add new equality x = y.
     */
    public void addEquality(Object x, Object y) {
        m_equalityBuffer[0] = x;
        m_equalityBuffer[1] = y;
        m_unprocessedUnitEqualities.addTuple(m_equalityBuffer);
    }

    /**
     * Apply the equality rewriting to all registered equalities. Collects all objects that got replaced, i.e. are not
     * representative of their equivalence class anymore, in replacedObjects. The pending equalities are discarded
     * afterwards.
     */
    public void applyRewritings(Collection<Object> replacedObjects) {
        replacedObjects.clear();
        int numberOfUsedSlots = m_unprocessedUnitEqualities.getNumberOfUsedSlots();
        for (int i = 0; i < numberOfUsedSlots; ++i) {
            m_unprocessedUnitEqualities.getTuple(i, m_equalityBuffer);
            processEquality(m_equalityBuffer[0], m_equalityBuffer[1], replacedObjects);
        }
        m_unprocessedUnitEqualities.clear();
    }

    protected void processEquality(Object x, Object y, Collection<Object> replacedObjects) {
        // Add x and y to the equivalence classes in case they are new.
        int xIndex = m_equivalenceClassesIndex.addObject(x);
        int yIndex = m_equivalenceClassesIndex.addObject(y);
        int xClassIndex = m_equivalenceClasses.getEquivalenceClassIndex(xIndex);
        int yClassIndex = m_equivalenceClasses.getEquivalenceClassIndex(yIndex);
        // Are they already in the same equivalence class?
        if (xClassIndex != yClassIndex) {
            Object xRepresentative = m_equivalenceClasses.getObject(xClassIndex);
            Object yRepresentative = m_equivalenceClasses.getObject(yClassIndex);
            if (xRepresentative instanceof BadRepresentativeObject) {
                m_equivalenceClasses.mergeEquivalenceClasses(yClassIndex, xClassIndex);
                replacedObjects.add(xRepresentative);
            } else {
                m_equivalenceClasses.mergeEquivalenceClasses(xClassIndex, yClassIndex);
                replacedObjects.add(yRepresentative);
            }
        }
    }

    /**
     * Rewrite the tuple.
     * @return true if there was a replacement, false otherwise.
     */
    public boolean rewriteTuple(Object[] tuple, int tupleArity) {
        boolean changed = false;
        for (int tupleIndex = tupleArity - 1; tupleIndex >= 0; --tupleIndex) {
            Object oldObject = tuple[tupleIndex];
            Object replacementObject = getReplacementObject(oldObject);
            tuple[tupleIndex] = replacementObject;
            if (oldObject != replacementObject)
                changed = true;
        }
        return changed;
    }

    /**
     * Create a traversal of the equivalence classes.
     */
    public EquivalenceClassTraversal createTraversal() {
        return new EquivalenceClassTraversal(this);
    }

    /**
     * Maintains the equivalence classes as singly linked lists terminated by -1. If needed one can traverse the whole
     * equivalence class, starting at the representative object. Every object stores the index of its current
     * representative directly.
     */
    protected final static class EquivalenceClasses {

        protected static final int PAGE_SIZE = 512;
        protected static final int INDICES_SIZE = 2;

        protected Object[] m_objects;
        protected int[] m_indices;
        protected int m_numberOfObjects;

        public EquivalenceClasses() {
            m_objects = new Object[PAGE_SIZE];
            m_indices = new int[INDICES_SIZE * PAGE_SIZE];
            m_numberOfObjects = 0;
        }

        /**
         * Reset internal state to be empty.
         */
        public void clear() {
            m_numberOfObjects = 0;
        }

        /**
         * Get the object at the given index. No checks performed.
         */
        public Object getObject(int objectIndex) {
            return m_objects[objectIndex];
        }

        /**
         * @return The representative index of the equivalence class to which this object belongs.
         */
        public int getEquivalenceClassIndex(int objectIndex) {
            return m_indices[objectIndex * INDICES_SIZE];
        }

        /**
         * Get next entry in the singly linked list of equivalent objects, or -1 if the object is the last one.
         */
        public int getNextObjectIndex(int objectIndex) {
            return m_indices[objectIndex * INDICES_SIZE + 1];
        }

        /**
         * Add yet unknown object to the equivalence classes and return its index. Creates singleton equivalence class.
         * Does no checking whether already in equivalence classes.
         */
        public int addNewObject(Object object) {
            if (m_numberOfObjects >= m_objects.length) {
                Object[] newObjects = new Object[m_objects.length + PAGE_SIZE];
                System.arraycopy(m_objects, 0, newObjects, 0, m_objects.length);
                m_objects = newObjects;
                int[] newIndices = new int[m_indices.length + INDICES_SIZE * PAGE_SIZE];
                System.arraycopy(m_indices, 0, newIndices, 0, m_indices.length);
                m_indices = newIndices;
            }
            m_objects[m_numberOfObjects] = object;
            m_indices[m_numberOfObjects * INDICES_SIZE] = m_numberOfObjects;
            m_indices[m_numberOfObjects * INDICES_SIZE + 1] = -1;
            return m_numberOfObjects++;
        }

        /**
         * Merge the classes by letting the {@code xClassIndex} be the representative of all objects of the merged
         * equivalence classes.
         */
        public void mergeEquivalenceClasses(int xClassIndex, int yClassIndex) {
            // Traverse singly linked list of x until the last element and link it with element at y.
            int acc = xClassIndex;
            int next;
            while ((next = m_indices[acc * INDICES_SIZE + 1]) != -1)
                acc = next;
            m_indices[acc * INDICES_SIZE + 1] = yClassIndex;
            acc = yClassIndex;
            do {
                m_indices[acc * INDICES_SIZE] = xClassIndex;
                acc = m_indices[acc * INDICES_SIZE + 1];
            } while (acc != -1);
        }
    }

    /**
     * A hash map the maps the objects to their index in the equivalence classes.
     */
    protected final static class EquivalenceClassesIndex {

        protected static final int OFFSET = 1;
        protected static final int BUCKETS_INITIAL_SIZE = 1 << 7;
        protected static final int ENTRIES_PER_PAGE = 1 << 9;
        protected static final int ENTRY_SIZE = 2;
        protected static final float LOAD_FACTOR = 0.75f;

        protected final EquivalenceClasses m_equivalenceClasses;

        // These fields must be in sync at all times.
        protected int[] m_buckets;
        protected int m_resizeThreshold;
        protected int[] m_entries;
        protected int m_nextEntryIndex;
        protected int m_numberOfEntries;

        public EquivalenceClassesIndex(EquivalenceClasses equivalenceClasses) {
            m_equivalenceClasses = equivalenceClasses;
            m_buckets = new int[BUCKETS_INITIAL_SIZE];
            m_resizeThreshold = (int) (m_buckets.length * LOAD_FACTOR);
            m_entries = new int[ENTRY_SIZE * ENTRIES_PER_PAGE];
            m_nextEntryIndex = 0;
            m_numberOfEntries = 0;
        }

        /**
         * Reset internal state to be empty.
         */
        public void clear() {
            m_nextEntryIndex = 0;
            Arrays.fill(m_buckets, 0);
            m_numberOfEntries = 0;
        }

        /**
         * @return Get the index of the object or -1 if the object is not contained.
         */
        public int getObjectIndex(Object object) {
            // Look up the bucket.
            int bucketIndex = getIndex(hashCode(object), m_buckets.length);
            for (int entryPointer = m_buckets[bucketIndex] - OFFSET; entryPointer != -1; entryPointer = m_entries[entryPointer + 1]) {
                // Indirection via the equivalence classes.
                int objectIndex = m_entries[entryPointer];
                if (equals(object, m_equivalenceClasses.getObject(objectIndex)))
                    return objectIndex;
            }
            return -1;
        }

        /**
         * Add object to equivalence classes and return the index. Creates singleton equivalence class if not a member
         * yet.
         */
        public int addObject(Object object) {
            int objectIndex = getObjectIndex(object);
            if (objectIndex == -1) {
                objectIndex = m_equivalenceClasses.addNewObject(object);
                int bucketIndex = getIndex(hashCode(object), m_buckets.length);
                int entryPointer = newEntry(objectIndex, m_buckets[bucketIndex] - OFFSET);
                m_buckets[bucketIndex] = entryPointer + OFFSET;
                if (m_numberOfEntries >= m_resizeThreshold)
                    resizeBuckets();

            }
            return objectIndex;
        }

        protected void resizeBuckets() {
            int oldBucketsLength = m_buckets.length;
            int newBucketsLength = oldBucketsLength * 2;
            int[] newBuckets = new int[newBucketsLength];
            // Iterate over the entries of each old bucket and relink them into the new buckets.
            for (int oldBucketIndex = 0; oldBucketIndex < oldBucketsLength; ++oldBucketIndex) {
                int entryPointer = m_buckets[oldBucketIndex] - OFFSET;
                while (entryPointer != -1) {
                    int newBucketIndex = getIndex(hashCode(m_equivalenceClasses.getObject(m_entries[entryPointer])), newBucketsLength);
                    int nextPointer = m_entries[entryPointer + 1];
                    m_entries[entryPointer + 1] = newBuckets[newBucketIndex] - OFFSET;
                    newBuckets[newBucketIndex] = entryPointer + OFFSET;
                    entryPointer = nextPointer;
                }
            }
            m_buckets = newBuckets;
            m_resizeThreshold = (int) (newBucketsLength * LOAD_FACTOR);
        }

        protected int newEntry(int objectIndex, int nextEntry) {
            if (m_nextEntryIndex >= m_entries.length) {
                // Allocate a new page
                int[] newEntries = new int[m_entries.length + ENTRY_SIZE * ENTRIES_PER_PAGE];
                System.arraycopy(m_entries, 0, newEntries, 0, m_entries.length);
                m_entries = newEntries;
            }
            int entryPointer = m_nextEntryIndex;
            m_entries[entryPointer] = objectIndex;
            m_entries[entryPointer + 1] = nextEntry;
            m_nextEntryIndex += ENTRY_SIZE;
            ++m_numberOfEntries;
            return entryPointer;
        }

        protected static boolean equals(Object x, Object y) {
            return x == y || x != null && x.equals(y);
        }

        protected static int getIndex(int hashCode, int length) {
            return hashCode & length - 1;
        }

        protected static int hashCode(Object object) {
            int h = object == null ? 0 : object.hashCode();
            h += ~(h << 9);
            h ^= h >>> 14;
            h += (h << 4);
            h ^= h >>> 10;
            return h;
        }
    }
}
