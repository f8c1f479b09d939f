package org.semanticweb.kaon2.api.owl.axioms;

import org.semanticweb.kaon2.api.owl.elements.AnnotationProperty;
import org.semanticweb.kaon2.api.owl.elements.OWLEntity;

/**
 * Represents an OWL annotation axiom, e.g.,
 *
 * Annotation(A rdfs:label "Apple pie")
 */
public interface Annotation extends OWLAxiom {

    public AnnotationProperty getAnnotationProperty();
    public OWLEntity getEntity();
    public Object getAnnotationValue();
}
