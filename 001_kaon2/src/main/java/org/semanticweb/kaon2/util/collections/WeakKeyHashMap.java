package org.semanticweb.kaon2.util.collections;

import java.lang.ref.ReferenceQueue;

/**
 * This class behaves like <code>HashMap&lt;K,V&gt;</code>, with the exception that it
 * only uses weak references for the keys of the map. When key objects are garbage-collected,
 * all mappings from those keys are removed entirely.
 */
@SuppressWarnings("unchecked")
public class WeakKeyHashMap<K,V> extends AbstractWeakHashMap<K,V,K> {

    public WeakKeyHashMap(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    public WeakKeyHashMap(int initialCapacity) {
        super(initialCapacity);
    }

    public WeakKeyHashMap() {
        super();
    }

    protected static class WeakKeyEntry<EK,EV> extends AbstractWeakHashMap.WeakEntry<EK,EV,EK> {
        public EV m_value;
        
        
        public WeakKeyEntry(ReferenceQueue<EK> queue, int hash, EK key, EV value, WeakEntry<EK,EV,EK> next) {
            super(queue,hash,key,next);
            m_value = value;
        }

        public EK getKey() {
            return get();
        }

        public EV getValue() {
            return m_value;
        }
    }

    protected WeakEntry<K,V,K> createEntry(int hash, K key, V value, WeakEntry<K,V,K> next) {
        return new WeakKeyEntry<K,V>(m_referenceQueue,hash,key,value,next);
    }

}
