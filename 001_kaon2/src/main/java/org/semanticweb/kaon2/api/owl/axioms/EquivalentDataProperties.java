/*
 * An OWL axiom that groups data properties as a Set, so equal entries collapse.
 */
package org.semanticweb.kaon2.api.owl.axioms;

import java.util.Set;

import org.semanticweb.kaon2.api.owl.elements.DataProperty;

public interface EquivalentDataProperties extends OWLAxiom {

    public Set<DataProperty> getDataProperties();
}
