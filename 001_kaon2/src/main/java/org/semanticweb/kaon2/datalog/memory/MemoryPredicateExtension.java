/*
 * Holds the state shared by the memory extensions: the predicate, the owning database and the
 * disjunction flag, from which the width of the stored tuples is derived.
 */
package org.semanticweb.kaon2.datalog.memory;

import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.datalog.ExtensionalDatabase;
import org.semanticweb.kaon2.datalog.extension.ErasablePredicateExtension;
import org.semanticweb.kaon2.datalog.extension.WritablePredicateExtension;

/**
 * Represents a memory-based predicate extension.
 * If the extension contains disjunctions, <code>getActualArity()</code>
 * returns the predicate's arity plus two.
 */
public abstract class MemoryPredicateExtension implements WritablePredicateExtension,ErasablePredicateExtension {
    protected final Predicate m_predicate;
    protected final ExtensionalDatabase m_extensionalDatabase;
    protected final boolean m_containsDisjunctions;

    public MemoryPredicateExtension(Predicate predicate,ExtensionalDatabase extensionalDatabase,boolean containsDisjunctions) {
        m_predicate=predicate;
        m_extensionalDatabase=extensionalDatabase;
        m_containsDisjunctions=containsDisjunctions;
    }

    public Predicate getPredicate() {
        return m_predicate;
    }

    public ExtensionalDatabase getExtensionalDatabase() {
        return m_extensionalDatabase;
    }

    public boolean getContainsDisjunctions() {
        return m_containsDisjunctions;
    }

    /**
     * Example: a binary predicate with disjunctions stores rows of 4 values.
     */
    public int getActualArity() {
        return m_predicate.getArity()+(m_containsDisjunctions ? 2 : 0);
    }

    public boolean isBuiltIn() {
        return false;
    }

    /**
     * Scores a binding by the number of bound positions and ignores the literal. Example:
     * [true,false,true] gives 2.
     */
    public int getBindingGoodness(Literal literal,boolean boundPositions[]) {
        int numberOfBoundPositions=0;
        for (int i=0;i<boundPositions.length;i++) if (boundPositions[i]) ++numberOfBoundPositions;
        return numberOfBoundPositions;
    }

    /**
     * Each subclass decides what an index over the given positions means; the propositional
     * extension ignores the request.
     */
    public abstract void createIndex(int indexedPositions[]);
}
