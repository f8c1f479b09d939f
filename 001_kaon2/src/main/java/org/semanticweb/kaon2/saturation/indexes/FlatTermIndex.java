/*
 * Indexes binary terms whose two arguments are constants, using a three-level trie keyed by the
 * term's symbol index, then the first argument's index, then the second's. Each leaf holds a
 * linked list of (term, literal index, object) entries. retrieve with one, two or three keys
 * returns a cursor over every entry under the matching node, or EmptyResults when the path is
 * missing. Nodes can be shared between an index and its copies: each NodeInfo carries a
 * copy-on-write flag, and changing operations duplicate every flagged node on their path before
 * touching it. A duplicated leaf shares its list, since adding only prepends, and copies the list
 * before its first removal.
 */
package org.semanticweb.kaon2.saturation.indexes;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.semanticweb.kaon2.saturation.STerm;
import org.semanticweb.kaon2.saturation.SVariable;
import org.semanticweb.kaon2.util.Cast;

public final class FlatTermIndex<E> {

    /**
     * Cursor over index entries: check afterEnd before calling next or any getter.
     */
    public interface Retrieval<F> {

        public boolean afterEnd();
        public void next();
        
        public STerm getIndexedTerm();
        public int getLiteralIndex();
        public F getObject();

    }

    /**
     * The three getChild methods differ in whether they prepare the child for change and whether
     * they create it when it is missing.
     */
    protected static abstract class AbstractTrieNode<F> {

        public abstract AbstractTrieNode<F> getChildNoChange(int symbol);
        public abstract AbstractTrieNode<F> getChildPerformChange(int symbol);
        public abstract AbstractTrieNode<F> getChildCreateOnDemand(int symbol, boolean binaryFlat);

        public abstract Retrieval<F> enumerate();

        public abstract void addObject(STerm indexedTerm, int literalIndex, F object);
        public abstract boolean removeObject(STerm indexedTerm, int literalIndex, F object);

        public abstract AbstractTrieNode<F> duplicate();

    }

    /**
     * Singly linked entry; adding prepends, so nodes reachable from an older head are never
     * changed by an add.
     */
    protected static class LinkedListNode<F> {

        public final STerm m_indexedTerm;
        public final int m_literalIndex;
        public final F m_object;
        public LinkedListNode<F> m_next;

        public LinkedListNode(STerm indexedTerm, int literalIndex, F object, LinkedListNode<F> next) {
            m_indexedTerm = indexedTerm;
            m_literalIndex = literalIndex;
            m_object = object;
            m_next = next;
        }

    }

    /**
     * Link from a parent to a child; m_copyOnWrite marks a node that may also be reachable from
     * another index and must be duplicated before it is changed.
     */
    protected static class NodeInfo<F> {

        public boolean m_copyOnWrite;
        public AbstractTrieNode<F> m_node;

        public NodeInfo(boolean copyOnWrite, AbstractTrieNode<F> node) {
            m_copyOnWrite = copyOnWrite;
            m_node = node;
        }

        /**
         * Duplicates at most once; afterwards this link owns its node and changes go into it
         * directly.
         */
        public void ensureCanChange() {
            if (m_copyOnWrite) {
                m_node = m_node.duplicate();
                m_copyOnWrite = false;
            }
        }

    }

    /**
     * Shared empty cursor; it never returns an object, which lets callers cast it to any Retrieval
     * type.
     */
    protected static class EmptyResults implements Retrieval<Object> {

        public static final EmptyResults INSTANCE = new EmptyResults();

        public boolean afterEnd() { return true; }

        public void next() { throw new IllegalStateException(); }

        public STerm getIndexedTerm() { throw new IllegalStateException(); }
        public int getLiteralIndex() { throw new IllegalStateException(); }
        public Object getObject() { throw new IllegalStateException(); }

    }

    /**
     * Chains the cursors of a node's children in HashMap iteration order, so each entry of the
     * subtree is visited once, in no fixed order.
     */
    protected static class TrieNodeResults<F> implements Retrieval<F> {

        protected Iterator<NodeInfo<F>> m_children;
        protected Retrieval<F> m_childResults;

        public TrieNodeResults(TrieNode<F> node) {
            m_children = node.m_children.values().iterator();
            m_childResults = (Retrieval<F>)Cast.<Retrieval<Object>>cast(EmptyResults.INSTANCE);
            // Starting from the empty cursor, this first next moves to the first child that has an
            // entry, or leaves afterEnd true when there is none.
            next();
        }

        public boolean afterEnd() {
            return m_childResults.afterEnd();
        }

        /**
         * Advances the current child cursor, then moves through further children until one is not
         * exhausted; emptied leaves are skipped this way.
         */
        public void next() {
            if (!m_childResults.afterEnd())
                m_childResults.next();
            while (m_childResults.afterEnd() && m_children.hasNext())
                m_childResults = m_children.next().m_node.enumerate();
        }

        public STerm getIndexedTerm() {
            return m_childResults.getIndexedTerm();
        }

        public int getLiteralIndex() {
            return m_childResults.getLiteralIndex();
        }

        public F getObject() {
            return m_childResults.getObject();
        }

    }

    protected static class TrieNode<F> extends AbstractTrieNode<F> {

        protected Map<Integer, NodeInfo<F>> m_children;

        public TrieNode() {
            m_children = new HashMap<Integer, NodeInfo<F>>();
        }

        public AbstractTrieNode<F> getChildNoChange(int symbol) {
            NodeInfo<F> child = m_children.get(symbol);
            if (child != null)
                return child.m_node;
            return null;
        }

        public AbstractTrieNode<F> getChildPerformChange(int symbol) {
            NodeInfo<F> child = m_children.get(symbol);
            if (child != null) {
                child.ensureCanChange();
                return child.m_node;
            }
            return null;
        }

        /**
         * Returns a child ready for change, creating a missing one as a LeafTrieNode when
         * binaryFlat is set and as another TrieNode otherwise. A newly created child is unshared,
         * so ensureCanChange leaves it as it is.
         */
        public AbstractTrieNode<F> getChildCreateOnDemand(int symbol, boolean binaryFlat) {
            NodeInfo<F> child = m_children.get(symbol);
            if (child == null) {
                AbstractTrieNode<F> childNode; 
                if (!binaryFlat)
                    childNode = new TrieNode<F>();
                else
                    childNode = new LeafTrieNode<F>();
                child = new NodeInfo<F>(false, childNode);
                m_children.put(symbol, child);
            }
            child.ensureCanChange();
            return child.m_node;
        }

        public Retrieval<F> enumerate() {
            return new TrieNodeResults<F>(this);
        }

        public void addObject(STerm indexedTerm, int literalIndex, F object) {
            throw new UnsupportedOperationException("Internal error: objects can be added only to leaf nodes.");
        }

        public boolean removeObject(STerm indexedTerm, int literalIndex, F object) {
            throw new UnsupportedOperationException("Internal error: objects can be removed only from leaf nodes.");
        }

        /**
         * Shallow copy: the new node gets its own map but points at the same children, each link
         * flagged copy-on-write so that the copy duplicates a child before changing it.
         */
        public AbstractTrieNode<F> duplicate() {
            TrieNode<F> result = new TrieNode<F>();
            Iterator<Map.Entry<Integer,NodeInfo<F>>> iterator = m_children.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, NodeInfo<F>> childEntry = iterator.next();
                NodeInfo<F> childNodeInfo = childEntry.getValue();
                result.m_children.put(childEntry.getKey(), new NodeInfo<F>(true, childNodeInfo.m_node));
            }
            return result;
        }

    }

    /**
     * Walks a leaf's list from the head captured at creation, so entries added afterwards are not
     * seen by this cursor.
     */
    protected static class LeafTrieNodeResults<F> implements Retrieval<F> {

        protected LinkedListNode<F> m_current;

        public LeafTrieNodeResults(LeafTrieNode<F> node) {
            m_current = node.m_objects;
        }

        public boolean afterEnd() {
            return m_current == null;
        }

        /**
         * Has no guard; call it only while afterEnd is false.
         */
        public void next() {
            m_current = m_current.m_next;
        }

        public STerm getIndexedTerm() {
            return m_current.m_indexedTerm;
        }

        public int getLiteralIndex() {
            return m_current.m_literalIndex;
        }

        public F getObject() {
            return m_current.m_object;
        }

    }

    /**
     * Holds the entries for one full key path, newest entry first.
     */
    protected static class LeafTrieNode<F> extends AbstractTrieNode<F> {

        protected LinkedListNode<F> m_objects;
        /**
         * Set on a duplicate whose list is still shared with the node it was copied from.
         */
        protected boolean m_copyOnDelete;

        public LeafTrieNode() {
            m_copyOnDelete = false;
        }

        public LinkedListNode<F> getObjects() {
            return m_objects;
        }

        public void addObject(STerm indexedTerm, int literalIndex, F object) {
            m_objects = new LinkedListNode<F>(indexedTerm, literalIndex, object, m_objects);
        }

        /**
         * Removes the first entry whose object equals the argument and whose literal index
         * matches; the indexed term is not compared. Returns false if no entry matches.
         */
        public boolean removeObject(STerm indexedTerm, int literalIndex, F object) {
            // A shared list is copied node by node in order before anything is unlinked, so the
            // other holder's list stays intact; the copy is made even when no entry matches.
            if (m_copyOnDelete) {
                if (m_objects != null) {
                    LinkedListNode<F> tail = m_objects;
                    m_objects = new LinkedListNode<F>(tail.m_indexedTerm, tail.m_literalIndex, tail.m_object, null);
                    LinkedListNode<F> current = m_objects;
                    tail = tail.m_next;
                    while (tail != null) {
                        current.m_next = new LinkedListNode<F>(tail.m_indexedTerm, tail.m_literalIndex, tail.m_object, null);
                        current = current.m_next;
                        tail = tail.m_next;
                    }
                }
                m_copyOnDelete = false;
            }
            LinkedListNode<F> previous = null;
            LinkedListNode<F> current = m_objects;
            while (current != null) {
                if (object.equals(current.m_object) && literalIndex == current.m_literalIndex) {
                    if (previous == null)
                        m_objects = current.m_next;
                    else
                        previous.m_next = current.m_next;
                    return true;
                }
                previous = current;
                current = current.m_next;
            }
            return false;
        }

        public AbstractTrieNode<F> getChildNoChange(int symbol) {
            return null;
        }

        public AbstractTrieNode<F> getChildPerformChange(int symbol) {
            return null;
        }

        public AbstractTrieNode<F> getChildCreateOnDemand(int symbol, boolean binaryFlat) {
            throw new UnsupportedOperationException("Internal error: child cannot be created for the leaf node.");
        }

        public Retrieval<F> enumerate() {
            return new LeafTrieNodeResults<F>(this);
        }

        /**
         * Shares the list instead of copying it; adds only prepend, and removeObject copies the
         * list first because of the flag.
         */
        public AbstractTrieNode<F> duplicate() {
            LeafTrieNode<F> result = new LeafTrieNode<F>();
            result.m_copyOnDelete = true;
            result.m_objects = m_objects;
            return result;
        }

    }

    /**
     * Root link; it is flagged when this index was made as a copy, so the first change duplicates
     * the root.
     */
    protected final NodeInfo<E> m_root;

    public FlatTermIndex() {
        m_root = new NodeInfo<E>(false, (AbstractTrieNode<E>)new TrieNode<E>());
    }

    /**
     * Shares the original's whole trie; changes made through this copy duplicate the nodes on
     * their path before touching them, so the shared nodes stay as they were.
     */
    public FlatTermIndex(FlatTermIndex<E> original) {
        m_root = new NodeInfo<E>(true, original.m_root.m_node);
    }

    /**
     * Accepts only a binary term whose arguments both have arity zero and are not variables;
     * anything else throws IllegalArgumentException.
     */
    public void putBinaryFlatTerm(STerm indexedTerm, int literalIndex, E object) {
        if (indexedTerm.getArity() != 2)
            throw new IllegalArgumentException();
        STerm firstTerm = indexedTerm.getSubTerm(0);
        if (firstTerm.getArity() != 0 || firstTerm instanceof SVariable)
            throw new IllegalArgumentException();
        STerm secondTerm = indexedTerm.getSubTerm(1);
        if (secondTerm.getArity() != 0 || secondTerm instanceof SVariable)
            throw new IllegalArgumentException();
        m_root.ensureCanChange();
        // Creates or prepares each level on the path, making the third level a leaf, then prepends
        // the entry; storing the same term twice gives two entries.
        m_root.m_node.
               getChildCreateOnDemand(indexedTerm.getPrecedenceIndex(), false).
               getChildCreateOnDemand(firstTerm.getPrecedenceIndex(), false).
               getChildCreateOnDemand(secondTerm.getPrecedenceIndex(), true).
               addObject(indexedTerm, literalIndex, object);
    }

    /**
     * Makes the same argument checks as putBinaryFlatTerm and returns false when any level of the
     * path is missing or no entry matches. Nodes emptied by a removal stay in the trie.
     */
    public boolean removeBinaryFlatTerm(STerm indexedTerm, int literalIndex, E object) {
        if (indexedTerm.getArity() != 2)
            throw new IllegalArgumentException();
        STerm firstTerm = indexedTerm.getSubTerm(0);
        if (firstTerm.getArity() != 0 || firstTerm instanceof SVariable)
            throw new IllegalArgumentException();
        STerm secondTerm = indexedTerm.getSubTerm(1);
        if (secondTerm.getArity() != 0 || secondTerm instanceof SVariable)
            throw new IllegalArgumentException();
        // Preparing each level for change duplicates shared nodes on the path even when the
        // removal then finds nothing.
        m_root.ensureCanChange();
        AbstractTrieNode<E> node = m_root.m_node;
        node = node.getChildPerformChange(indexedTerm.getPrecedenceIndex());
        if (node == null)
            return false;
        node = node.getChildPerformChange(firstTerm.getPrecedenceIndex());
        if (node == null)
            return false;
        node = node.getChildPerformChange(secondTerm.getPrecedenceIndex());
        if (node == null)
            return false;
        return node.removeObject(indexedTerm, literalIndex, object);
    }

    /**
     * All entries under one function symbol, across every pair of arguments.
     */
    public Retrieval<E> retrieve(int first) {
        AbstractTrieNode<E> node = m_root.m_node;
        node = node.getChildNoChange(first);
        if (node != null)
            return node.enumerate();
        return (Retrieval<E>)Cast.<Retrieval<Object>>cast(EmptyResults.INSTANCE);
    }

    /**
     * Entries with the given symbol and first argument, whatever the second argument is.
     */
    public Retrieval<E> retrieve(int first, int second) {
        AbstractTrieNode<E> node = m_root.m_node;
        node = node.getChildNoChange(first);
        if (node == null)
            return (Retrieval<E>)Cast.<Retrieval<Object>>cast(EmptyResults.INSTANCE);
        node = node.getChildNoChange(second);
        if (node != null)
            return node.enumerate();
        return (Retrieval<E>)Cast.<Retrieval<Object>>cast(EmptyResults.INSTANCE);
    }

    /**
     * Exact key path; the cursor walks the leaf's list, newest entry first.
     */
    public Retrieval<E> retrieve(int first, int second, int third) {
        AbstractTrieNode<E> node = m_root.m_node;
        node = node.getChildNoChange(first);
        if (node == null)
            return (Retrieval<E>)Cast.<Retrieval<Object>>cast(EmptyResults.INSTANCE);
        node = node.getChildNoChange(second);
        if (node == null)
            return (Retrieval<E>)Cast.<Retrieval<Object>>cast(EmptyResults.INSTANCE);
        node = node.getChildNoChange(third);
        if (node != null)
            return node.enumerate();
        return (Retrieval<E>)Cast.<Retrieval<Object>>cast(EmptyResults.INSTANCE);
    }

    /**
     * Replaces the root with a new empty node rather than emptying the shared one, so any index
     * still sharing the old trie keeps its contents.
     */
    public void clear() {
        m_root.m_copyOnWrite = false;
        m_root.m_node = new TrieNode<E>();
    }

}
