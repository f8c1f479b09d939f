package org.semanticweb.kaon2.api.owl.axioms;

import java.util.Set;

import org.semanticweb.kaon2.api.owl.elements.Description;

/**
 * Represents an OWL equivalence statement which states that the classes 
 * in the set D are pairwise equivalent.
 */
public interface EquivalentClasses extends OWLAxiom {

    /**
     *
     * @return the descriptions stated to be equivalent in this
     *              <code>EquivalentClasses</code> axiom
     */
    public Set<Description> getDescriptions();
}
