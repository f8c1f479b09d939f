/*
 * Keeps two elements given at construction in a fixed order and reports size 2. contains tests
 * each element with equals, or with a null check for a null element. The iterator returns the
 * first element, then the second, then throws NoSuchElementException.
 */
package org.semanticweb.kaon2.util.collections;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An immutable set containing exactly two different elements (either may be <code>null</code>).
 */
public class ImmutableTwoElementSet<E> extends AbstractSet<E> implements Serializable {
    private static final long serialVersionUID = -4937466190322108817L;

    protected final E m_element1;
    protected final E m_element2;

    public ImmutableTwoElementSet(E p1, E p2) {
        m_element1 = p1;
        m_element2 = p2;
    }

    public E element1() {
        return m_element1;
    }

    public E element2() {
        return m_element2;
    }

    @Override
    public int size() {
        return 2;
    }

    @Override
    public boolean contains(Object o) {
        // Because || short-circuits, the second element is tested only if the first one does not
        // match.
        return (m_element1 == null ? o == null : m_element1.equals(o)) || (m_element2 == null ? o == null : m_element2.equals(o));
    }

    @Override
    public Iterator<E> iterator() {
        return new Iterator<E>() {
            protected int m_nextIndex = 0;

            public boolean hasNext() {
                return m_nextIndex < 2;
            }

            public E next() {
                // The index is read before it is incremented, so the first call hits case 0 and
                // the second case 1. Every later call sees 2 or more and throws.
                switch (m_nextIndex++) {
                case 0:
                    return m_element1;
                case 1:
                    return m_element2;
                default:
                    throw new NoSuchElementException();
                }
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
}
