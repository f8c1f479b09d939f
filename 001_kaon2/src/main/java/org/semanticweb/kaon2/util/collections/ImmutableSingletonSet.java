/*
 * Holds one element fixed at construction, and size always reports 1. contains uses the element's
 * equals, or a null check when the element is null. The iterator yields the element once and then
 * throws NoSuchElementException.
 */
package org.semanticweb.kaon2.util.collections;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An immutable set containing exactly one element (which may be <code>null</code>).
 */
public class ImmutableSingletonSet<E> extends AbstractSet<E> implements Serializable {
    private static final long serialVersionUID = 2849626213880736215L;

    protected final E m_element;

    public ImmutableSingletonSet(E element) {
        m_element = element;
    }

    public E element() {
        return m_element;
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public boolean contains(Object o) {
        return m_element == null ? o == null : m_element.equals(o);
    }

    @Override
    public Iterator<E> iterator() {
        return new Iterator<E>() {
            // The flag starts true and the first next clears it, so any later next throws instead
            // of repeating the element.
            protected boolean m_hasNext = true;

            public boolean hasNext() {
                return m_hasNext;
            }

            public E next() {
                if (!m_hasNext)
                    throw new NoSuchElementException();
                m_hasNext = false;
                return m_element;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
}
