package org.semanticweb.kaon2.util.collections;

import java.lang.ref.ReferenceQueue;

/**
 * This class behaves like <code>HashMap&lt;K,V&gt;</code>, with the exception that it
 * only uses weak references for the values of the map. When value objects are garbage-collected,
 * all mappings that refer to those values are removed entirely.
 */
@SuppressWarnings("unchecked")
public class WeakValueHashMap<K,V> extends AbstractWeakHashMap<K,V,V> {

    public WeakValueHashMap(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    public WeakValueHashMap(int initialCapacity) {
        super(initialCapacity);
    }

    public WeakValueHashMap() {
        super();
    }

    protected static class WeakValueEntry<EK,EV> extends AbstractWeakHashMap.WeakEntry<EK,EV,EV> {
        public EK m_key;
        
        
        public WeakValueEntry(ReferenceQueue<EV> queue, int hash, EK key, EV value, WeakEntry<EK,EV,EV> next) {
            super(queue,hash,value,next);
            m_key = key;
        }

        public EK getKey() {
            return m_key;
        }

        public EV getValue() {
            return get();
        }
    }

    protected WeakEntry<K,V,V> createEntry(int hash, K key, V value, WeakEntry<K,V,V> next) {
        return new WeakValueEntry<K,V>(m_referenceQueue,hash,key,value,next);
    }

}
