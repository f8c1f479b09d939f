package org.semanticweb.kaon2.api.owl.elements;

import org.semanticweb.kaon2.api.logic.Predicate;

/**
 * Represents an annotation property.
 *
 */
public interface AnnotationProperty extends OWLEntity, Predicate {
}
