/*
 * A list that joins two lists end to end without copying them. It keeps references to both, so
 * later changes to either list show through. Indices below the first list's size map into the
 * first list, and the rest map into the second list shifted by that size. Writes are left to
 * AbstractList, whose add and set throw UnsupportedOperationException.
 */
package org.semanticweb.kaon2.util.collections;

import java.util.AbstractList;
import java.util.List;

public class ListAggregate<E> extends AbstractList<E> {

    protected final List<E> m_first;
    protected final List<E> m_second;
    
    public ListAggregate(List<E> first, List<E> second) {
        m_first = first;
        m_second = second;
    }

    @Override
    public int size() {
        return m_first.size()+m_second.size();
    }
    
    @Override
    public boolean contains(Object object) {
        // Searches the smaller list first. Either order gives the same answer, but a hit in the
        // short list avoids scanning the long one.
        if (m_first.size() < m_second.size())
            return m_first.contains(object) || m_second.contains(object);
        else
            return m_second.contains(object) || m_first.contains(object);
    }
    
    @Override
    public E get(int i) {
        // With a first list of size 3, index 4 reads element 1 of the second list.
        if (i < m_first.size())
            return m_first.get(i);
        else
            return m_second.get(i-m_first.size());
    }
    
    @Override
    public int indexOf(Object object) {
        int result = m_first.indexOf(object);
        if (result != -1)
            return result;
        result = m_second.indexOf(object);
        if (result != -1)
            return result+m_first.size();
        return -1;
    }
    
    @Override
    public int lastIndexOf(Object object) {
        // Searches the second list first, because its positions all come after the first list's,
        // so any hit there is the last occurrence.
        int result = m_second.lastIndexOf(object);
        if (result != -1)
            return result+m_first.size();
        return m_first.lastIndexOf(object); 
    }
}
