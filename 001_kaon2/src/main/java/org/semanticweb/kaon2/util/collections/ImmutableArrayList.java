/*
 * A list that is filled once by its constructors and then rejects the changes it overrides with
 * UnsupportedOperationException. The constructors fill it through super.add, because this class's
 * own add throws. Iteration goes through the inner ImmutableListIterator, which reads elements
 * through get and refuses remove, set and add. subList wraps ArrayList's view in an unmodifiable
 * list. The static getImmutableList factories build new instances, except that a collection that
 * already is an ImmutableArrayList is handed back unchanged.
 */
package org.semanticweb.kaon2.util.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * An immutable variant of <code>ArrayList</code>.
 */
public class ImmutableArrayList<E> extends ArrayList<E> {
    private static final long serialVersionUID = 5775901715889768321L;

    /**
     * Sets the capacity to exactly one, then stores the single element, which may be null.
     */
    public ImmutableArrayList(E element) {
        super(1);
        // Goes through super.add because the overridden add below always throws, even while the
        // list is being built.
        super.add(element);
    }

    /**
     * A null array fails at elements.length with a NullPointerException, and an empty array gives
     * an empty list.
     */
    public ImmutableArrayList(E[] elements) {
        super(elements.length);
        for (int i = 0; i < elements.length; i++)
            super.add(elements[i]);
    }

    public ImmutableArrayList(Collection<? extends E> elements) {
        super(elements.size());
        for (E element:elements)
            super.add(element);
    }

    @Override
    public Iterator<E> iterator() {
        // Returns the custom iterator rather than ArrayList's own, so the list cannot be changed
        // through Iterator.remove.
        return new ImmutableListIterator(0);
    }
    
    @Override
    public ListIterator<E> listIterator() {
        return new ImmutableListIterator(0);
    }
    
    @Override
    public ListIterator<E> listIterator(int index) {
        // The index is not range-checked here: for a list of size 3, index 5 gives an iterator
        // whose hasNext is false at once, while index -1 fails only on the first get.
        return new ImmutableListIterator(index);
    }

    @Override
    public boolean add(E e) {
        throw new UnsupportedOperationException();
    }

    @Override
    public E set(int index, E element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public E remove(int index) {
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

    @Override
    public List<E> subList(int fromIndex, int toIndex) {
        // ArrayList's subList is a view backed by this list, so without the wrapper its set and
        // add would write through to this list.
        return Collections.unmodifiableList(super.subList(fromIndex, toIndex));
    }
    
    /**
     * Convenience method to provide an immutable list based on the given collection. If the
     * collection already is an <code>ImmutableArrayList</code>, it is returned as is; otherwise
     * a new <code>ImmutableArrayList</code> with the elements of the collection is returned.
     * @param collection any set of elements
     * @return an immutable list with the elements of the given collection
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getImmutableList(final Collection<T> collection) {
        // The same instance is returned, not a copy, because it already cannot be changed through
        // these methods.
        if (collection instanceof ImmutableArrayList)
            return (ImmutableArrayList<T>)collection;
        else
            return new ImmutableArrayList<T>(collection);
    }

    public static <T> List<T> getImmutableList(final T[] elements) {
        return new ImmutableArrayList<T>(elements);
    }

    public static <T> List<T> getImmutableList(final T element) {
        return new ImmutableArrayList<T>(element);
    }
    
    /**
     * A bidirectional cursor that reads elements through the enclosing list's size and get.
     * m_nextIndex is the position the next call to next() will return.
     */
    protected class ImmutableListIterator implements ListIterator<E> {
        protected int m_nextIndex;

        public ImmutableListIterator(int nextIndex) {
            m_nextIndex = nextIndex;
        }
        
        public boolean hasNext() {
            return m_nextIndex < size();
        }

        public E next() {
            if (m_nextIndex >= size())
                throw new NoSuchElementException();
            // Post-increment: with the cursor at 0, this returns element 0 and leaves the cursor
            // at 1.
            return get(m_nextIndex++);
        }

        public boolean hasPrevious() {
            return m_nextIndex > 0;
        }

        public E previous() {
            if (m_nextIndex == 0)
                throw new NoSuchElementException();
            // Pre-decrement: with the cursor at 2, this moves it to 1 and returns element 1, so
            // next() would then return that same element again.
            return get(--m_nextIndex);
        }

        public int nextIndex() {
            return m_nextIndex;
        }

        public int previousIndex() {
            return m_nextIndex-1;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        public void set(E e) {
            throw new UnsupportedOperationException();
        }

        public void add(E e) {
            throw new UnsupportedOperationException();
        }
        
    }

}
