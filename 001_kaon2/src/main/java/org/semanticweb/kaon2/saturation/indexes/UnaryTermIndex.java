package org.semanticweb.kaon2.saturation.indexes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.semanticweb.kaon2.saturation.STerm;
import org.semanticweb.kaon2.saturation.SVariable;
import org.semanticweb.kaon2.saturation.Substitution;

/**
 * An index of unary terms, i.e., constants and terms of the form <code>s_1(s_2(...(t)))</code> where <code>t</code>
 * is a variable or a constant, by their outermost symbol.  The index retrieves the stored terms that unify with a
 * query term.  As the query term and the stored terms use the same variable names, the unifier is returned as
 * two substitutions, one for each side.
 * <p>
 * The lists of entries are never changed once they are built, so a copy of an index shares them with the
 * original; changes to the copy do not reach the original, and clearing the copy reverts it to the contents
 * of the original.
 */
public final class UnaryTermIndex<E> {

    /**
     * Receives the results of a retrieval.
     */
    public interface Results<F> {
        public void acceptResult(F object, int literalIndex, STerm queryTerm, Substitution querySubstitution, STerm indexedTerm, Substitution indexedSubstitution);
    }

    // the precedence index of all variables
    protected static final int VARIABLE_SYMBOL = -1;

    protected static final class Entry<F> {
        public final STerm m_indexedTerm;
        public final int m_literalIndex;
        public final F m_object;
        public final Entry<F> m_next;

        public Entry(STerm indexedTerm, int literalIndex, F object, Entry<F> next) {
            m_indexedTerm = indexedTerm;
            m_literalIndex = literalIndex;
            m_object = object;
            m_next = next;
        }
    }

    protected final UnaryTermIndex<E> m_original;
    protected final Map<Integer, Entry<E>> m_entriesBySymbol;

    public UnaryTermIndex() {
        m_original = null;
        m_entriesBySymbol = new HashMap<Integer, Entry<E>>();
    }

    public UnaryTermIndex(UnaryTermIndex<E> original) {
        m_original = original;
        m_entriesBySymbol = new HashMap<Integer, Entry<E>>(original.m_entriesBySymbol);
    }

    public void putUnaryTerm(STerm term, int literalIndex, E object) {
        int symbol = term.getPrecedenceIndex();
        m_entriesBySymbol.put(symbol, new Entry<E>(term, literalIndex, object, m_entriesBySymbol.get(symbol)));
    }

    public boolean removeUnaryTerm(STerm term, int literalIndex, E object) {
        int symbol = term.getPrecedenceIndex();
        Entry<E> first = m_entriesBySymbol.get(symbol);
        Entry<E> current = first;
        while (current != null && (current.m_indexedTerm != term || current.m_literalIndex != literalIndex || current.m_object != object))
            current = current.m_next;
        if (current == null)
            return false;
        // the entries before the removed one are copied, since they can be shared with other indexes
        Entry<E> result = current.m_next;
        List<Entry<E>> prefix = new ArrayList<Entry<E>>();
        for (Entry<E> entry = first; entry != current; entry = entry.m_next)
            prefix.add(entry);
        for (int i = prefix.size() - 1; i >= 0; i--) {
            Entry<E> entry = prefix.get(i);
            result = new Entry<E>(entry.m_indexedTerm, entry.m_literalIndex, entry.m_object, result);
        }
        if (result == null)
            m_entriesBySymbol.remove(symbol);
        else
            m_entriesBySymbol.put(symbol, result);
        return true;
    }

    public void clear() {
        m_entriesBySymbol.clear();
        if (m_original != null)
            m_entriesBySymbol.putAll(m_original.m_entriesBySymbol);
    }

    /**
     * Passes to <code>results</code> each stored term that unifies with <code>query</code>, together with the
     * substitutions for the query side and for the stored side.  Binary query terms do not unify with any stored term.
     */
    public void retrieveForUnification(STerm query, Results<E> results) {
        if (query.getArity() > 1)
            return;
        Substitution querySubstitution = new Substitution();
        Substitution indexedSubstitution = new Substitution();
        if (query instanceof SVariable) {
            for (Entry<E> entries : new ArrayList<Entry<E>>(m_entriesBySymbol.values()))
                retrieveFromList(entries, query, querySubstitution, indexedSubstitution, results);
        }
        else {
            retrieveFromList(m_entriesBySymbol.get(query.getPrecedenceIndex()), query, querySubstitution, indexedSubstitution, results);
            retrieveFromList(m_entriesBySymbol.get(VARIABLE_SYMBOL), query, querySubstitution, indexedSubstitution, results);
        }
    }

    protected void retrieveFromList(Entry<E> entry, STerm query, Substitution querySubstitution, Substitution indexedSubstitution, Results<E> results) {
        while (entry != null) {
            querySubstitution.clear();
            indexedSubstitution.clear();
            if (unify(query, entry.m_indexedTerm, querySubstitution, indexedSubstitution))
                results.acceptResult(entry.m_object, entry.m_literalIndex, query, querySubstitution, entry.m_indexedTerm, indexedSubstitution);
            entry = entry.m_next;
        }
    }

    /**
     * Unifies two unary terms: the symbols are matched from the outside until one side reaches a variable,
     * which is then bound to the rest of the other side.
     */
    protected static boolean unify(STerm queryTerm, STerm indexedTerm, Substitution querySubstitution, Substitution indexedSubstitution) {
        while (true) {
            if (queryTerm instanceof SVariable) {
                if (queryTerm != indexedTerm)
                    querySubstitution.put((SVariable)queryTerm, indexedTerm);
                return true;
            }
            if (indexedTerm instanceof SVariable) {
                indexedSubstitution.put((SVariable)indexedTerm, queryTerm);
                return true;
            }
            if (queryTerm.getPrecedenceIndex() != indexedTerm.getPrecedenceIndex() || queryTerm.getArity() != indexedTerm.getArity())
                return false;
            if (queryTerm.getArity() == 0)
                return true;
            queryTerm = queryTerm.getSubTerm(0);
            indexedTerm = indexedTerm.getSubTerm(0);
        }
    }
}
