package org.semanticweb.kaon2.saturation.indexes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * An index of objects by a single symbol.  The lists of objects are never changed once they are built, so a copy
 * of an index shares them with the original; changes to the copy do not reach the original, and clearing the copy
 * reverts it to the contents of the original.
 */
public final class OneSymbolIndex<E> {

    protected static final class ListNode<F> {
        public final F m_object;
        public final ListNode<F> m_next;

        public ListNode(F object, ListNode<F> next) {
            m_object = object;
            m_next = next;
        }
    }

    protected static final class ListIterator<F> implements Iterator<F> {
        protected ListNode<F> m_current;

        public ListIterator(ListNode<F> first) {
            m_current = first;
        }

        public boolean hasNext() {
            return m_current != null;
        }

        public F next() {
            if (m_current == null)
                throw new NoSuchElementException();
            F result = m_current.m_object;
            m_current = m_current.m_next;
            return result;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    protected final OneSymbolIndex<E> m_original;
    protected final Map<Integer, ListNode<E>> m_objectsBySymbol;

    public OneSymbolIndex() {
        m_original = null;
        m_objectsBySymbol = new HashMap<Integer, ListNode<E>>();
    }

    public OneSymbolIndex(OneSymbolIndex<E> original) {
        m_original = original;
        m_objectsBySymbol = new HashMap<Integer, ListNode<E>>(original.m_objectsBySymbol);
    }

    public void putObject(int symbol, E object) {
        m_objectsBySymbol.put(symbol, new ListNode<E>(object, m_objectsBySymbol.get(symbol)));
    }

    public boolean removeObject(int symbol, E object) {
        ListNode<E> first = m_objectsBySymbol.get(symbol);
        ListNode<E> current = first;
        while (current != null && current.m_object != object)
            current = current.m_next;
        if (current == null)
            return false;
        // the nodes before the removed one are copied, since they can be shared with other indexes
        ListNode<E> result = current.m_next;
        List<E> prefix = new ArrayList<E>();
        for (ListNode<E> node = first; node != current; node = node.m_next)
            prefix.add(node.m_object);
        for (int i = prefix.size() - 1; i >= 0; i--)
            result = new ListNode<E>(prefix.get(i), result);
        if (result == null)
            m_objectsBySymbol.remove(symbol);
        else
            m_objectsBySymbol.put(symbol, result);
        return true;
    }

    /**
     * Returns a new iterator over the objects stored under the symbol.
     */
    @SuppressWarnings("rawtypes")
    public Iterator getObjects(int symbol) {
        return new ListIterator<E>(m_objectsBySymbol.get(symbol));
    }

    public void clear() {
        m_objectsBySymbol.clear();
        if (m_original != null)
            m_objectsBySymbol.putAll(m_original.m_objectsBySymbol);
    }
}
