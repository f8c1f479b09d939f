package org.semanticweb.kaon2.datalog.delta;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.datalog.extension.PredicateExtension;
import org.semanticweb.kaon2.datalog.extension.PredicateExtensionExtensionalDatabase;

public class DeltaExtensionalDatabase extends PredicateExtensionExtensionalDatabase {
    /**
     * The PredicateExtensions for this DeltaExtensionalDatabase.
     */
    protected final Map<Predicate,DeltaPredicateExtension> m_predicateExtensions=new HashMap<Predicate,DeltaPredicateExtension>();
    /**
     * Create a new PredicateExtension for a Predicate.
     *
     * @param p a Predicate
     * @param containsDisjunctions if this PredicateExtension contains disjunctions
     * @return a PredicateExtension for the Predicate p
     */
    public DeltaPredicateExtension createPredicateExtension(Predicate p,boolean containsDisjunctions) {
        DeltaPredicateExtension pe=m_predicateExtensions.get(p);
        if (pe==null) {
            if (p.getArity()+(containsDisjunctions?2:0)==0)
                pe=new PropositionalDeltaPredicateExtension(p,this,null);
            else
                pe=new ArbitraryArityDeltaPredicateExtension(p,this,containsDisjunctions);
            m_predicateExtensions.put(p,pe);
        }
        return pe;
    }
    /* (non-Javadoc)
     * @see org.semanticweb.kaon2.datalog.ExtensionalDatabase#canContainBadRepresentativeObjects()
     */
    public boolean canContainBadRepresentativeObjects() {
        return false;
    }
    /**
     * Adds a PredicateExtension to this DeltaExtensionalDatabase.
     * 
     * @param de a PredicateExtension
     */
    public void addPredicateExtension(DeltaPredicateExtension de) {
        m_predicateExtensions.put(de.getPredicate(),de);
    }
    /**
     * Remove a PredicateExtension from this ExtensionalDatabase.
     *
     * @param p the Predicate whose PredicateExtension is removed
     */
    public void removePredicateExtension(Predicate p) {
        m_predicateExtensions.remove(p);
    }
    /* (non-Javadoc)
     * @see org.semanticweb.kaon2.datalog.ExtensionalDatabase#getPredicateExtension(org.semanticweb.kaon2.api.logic.Predicate)
     */
    public PredicateExtension getPredicateExtension(Predicate p) {
        return m_predicateExtensions.get(p);
    }
    /**
     * Gets the DeltaPredicateExtension for a Predicate of this DeltaExtensionalDatabase.
     *
     * @param p a Predicate
     * @return the DeltaPredicateExtension for the Predicate p
     */
    public DeltaPredicateExtension getDeltaPredicateExtension(Predicate p) {
        return m_predicateExtensions.get(p);
    }
    /**
     * Gets all PredicateExtensions.
     *
     * @return all PredicateExtensions
     */
    public Collection<DeltaPredicateExtension> getPredicateExtensions() {
        return m_predicateExtensions.values();
    }
    /**
     * Clear the contents of the DeltaExtensionalDatabase.
     */
    public void clear() {
        for (DeltaPredicateExtension dpe : getPredicateExtensions())
            dpe.clear();
    }
}
