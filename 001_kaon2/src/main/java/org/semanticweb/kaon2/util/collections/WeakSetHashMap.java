package org.semanticweb.kaon2.util.collections;

import java.lang.ref.ReferenceQueue;

/**
 * This class resembles <code>HashMap&lt;E,E&gt;</code> in which every element maps to itself,
 * with the exception that it only holds weak references to the elements. When an element is
 * garbage-collected, its entry is removed.
 */
@SuppressWarnings("unchecked")
public class WeakSetHashMap<E> extends AbstractWeakHashMap<E,E,E> {

    public WeakSetHashMap(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    public WeakSetHashMap(int initialCapacity) {
        super(initialCapacity);
    }

    public WeakSetHashMap() {
        super();
    }

    protected static class WeakSetEntry<F> extends AbstractWeakHashMap.WeakEntry<F,F,F> {
        public WeakSetEntry(ReferenceQueue<F> queue, int hash, F key, F value, WeakEntry<F,F,F> next) {
            super(queue,hash,key,next);
        }
    
        public F getKey() {
            return get();
        }
    
        public F getValue() {
            return get();
        }
    }

    protected WeakEntry<E,E,E> createEntry(int hash, E key, E value, WeakEntry<E,E,E> next) {
        return new WeakSetEntry<E>(m_referenceQueue,hash,key,value,next);
    }

}
