/*
 * Builds a LinkedHashSet once in the constructors and then makes it read-only by overriding the
 * mutators to throw UnsupportedOperationException. Iteration follows the order in which elements
 * were first given, and the wrapped iterator also refuses removal.
 */
package org.semanticweb.kaon2.util.collections;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * An immutable variant of <code>LinkedHashSet</code>; the elements keep the order in which they were given.
 */
public class ImmutableHashSet<E> extends LinkedHashSet<E> {
    private static final long serialVersionUID = -6377370522406235873L;

    public ImmutableHashSet(E[] elements) {
        super(elements.length);
        // super.add is needed here because this class's add always throws. A duplicate in the
        // input is stored only once, at its first position, so the set can end up smaller than the
        // array or collection.
        for (int i = 0; i < elements.length; i++)
            super.add(elements[i]);
    }

    public ImmutableHashSet(Collection<? extends E> elements) {
        super(elements.size());
        for (E element:elements)
            super.add(element);
    }

    @Override
    public Iterator<E> iterator() {
        // The anonymous wrapper forwards hasNext and next to the LinkedHashSet iterator but not
        // remove, so removal during iteration is blocked too.
        final Iterator<E> iterator = super.iterator();
        return new Iterator<E>() {
            public boolean hasNext() {
                return iterator.hasNext();
            }

            public E next() {
                return iterator.next();
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public boolean add(E e) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(Object o) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }
}
