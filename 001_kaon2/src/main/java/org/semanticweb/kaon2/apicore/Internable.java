package org.semanticweb.kaon2.apicore;

import org.semanticweb.kaon2.util.collections.WeakSetHashMap;

/**
 * Subclasses of this class offer the possibility to be interned.
 *
 * @see InternableFactory
 */
public abstract class Internable {

    protected abstract int interningHashCode();

    protected abstract boolean interningEquals(Internable another);

    /**
     * Maintains a set of internalized objects of the same kind.
     */
    static public class InternableFactory<E extends Internable> extends WeakSetHashMap<E> {

        /**
         * This method returns the equivalent instance of this object from the pool.
         * If such instance is not found, this instance is returned, and added to the pool.
         * This method assumes that objects are immutable and uses getObjectHashCode() and areKeysEqual().
         */
        @SuppressWarnings("unchecked")
        public synchronized E intern(E obj) {
            E ret = (E) get(obj);
            if (ret==null) {
                put(obj, obj);
                ret=obj;
            }
            return ret;
        }

        protected int getObjectHashCode(Object obj) {
            return ((Internable)obj).interningHashCode();
        }
        protected boolean areKeysEqual(Object key1, Object key2) {
            return ((Internable)key1).interningEquals((Internable)key2);
        }
    }
}
