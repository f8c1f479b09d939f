package org.semanticweb.kaon2.api.owl.axioms;

import java.util.Set;

import org.semanticweb.kaon2.api.owl.elements.Description;

/**
 * Represents an OWL disjointness statement which states that the descriptions 
 * in the set {d(1),..., d(n)} are pairwise disjoint.
 */
public interface DisjointClasses extends OWLAxiom {

    /**
     *
     * @return the descriptions stated to be disjoint in this
     *              <code>DisjointClasses</code> axiom
     */
    public Set<Description> getDescriptions();
}
