/*
 * Keeps one in-memory extension per predicate in a map and creates it on the first request,
 * choosing its class by how many values each stored tuple holds. Later requests, lookups and
 * removals all go through the same map.
 */
package org.semanticweb.kaon2.datalog.memory;

import java.util.HashMap;
import java.util.Map;

import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.datalog.extension.PredicateExtension;
import org.semanticweb.kaon2.datalog.extension.PredicateExtensionExtensionalDatabase;

/**
 * A memory-based extensional database. For details, see the superclass.
 */
public class MemoryExtensionalDatabase extends PredicateExtensionExtensionalDatabase {
    protected final Map<Predicate,MemoryPredicateExtension> m_predicateExtensions=new HashMap<Predicate,MemoryPredicateExtension>();

    public MemoryPredicateExtension createPredicateExtension(Predicate predicate,boolean containsDisjunctions) {
        // An existing extension is returned as it is, even if containsDisjunctions differs from
        // the flag it was created with.
        MemoryPredicateExtension predicateExtension=m_predicateExtensions.get(predicate);
        if (predicateExtension==null) {
            // Switches on the actual arity, which is the predicate's arity plus two with
            // disjunctions, so every predicate with disjunctions gets the arbitrary-arity
            // extension. Example: a unary predicate with disjunctions has actual arity 3.
            switch(predicate.getArity()+ (containsDisjunctions ? 2 : 0)) {
                case 0: predicateExtension=new PropositionalPredicateExtension(predicate,this,containsDisjunctions); break;
                case 1: predicateExtension=new UnaryPredicateExtension(predicate,this,containsDisjunctions); break;
                default: predicateExtension=new ArbitraryArityPredicateExtension(predicate,this,containsDisjunctions); break;
            }
            m_predicateExtensions.put(predicate,predicateExtension);
        }
        return predicateExtension;
    }

    public boolean canContainBadRepresentativeObjects() {
        return false;
    }

    public void removePredicateExtension(Predicate predicate) {
        m_predicateExtensions.remove(predicate);
    }

    /**
     * Returns null when no extension was created for the predicate or when it was removed.
     */
    public PredicateExtension getPredicateExtension(Predicate predicate) {
        return m_predicateExtensions.get(predicate);
    }

    public MemoryPredicateExtension getMemoryPredicateExtension(Predicate predicate) {
        return m_predicateExtensions.get(predicate);
    }
}
