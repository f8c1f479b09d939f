package org.semanticweb.kaon2.api.owl.elements;

import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.Entity;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.owl.axioms.Annotation;

/**
 * Represents a named OWL entity: a class, a property, a datatype or an individual.
 *
 */
public interface OWLEntity extends Entity {
	/**
	 * Returns all annotations of this entity in the specified ontology and its imports.
	 *
	 * @param ontology The ontology to be examined.
	 * @return All annotations of this entity.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract Set<Annotation> getAnnotations(Ontology ontology) throws KAON2Exception;

	/**
	 * Returns the annotation values of this entity grouped by annotation property.
	 *
	 * @param ontology The ontology to be examined.
	 * @return The map from annotation properties to the sets of their values.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract Map<AnnotationProperty,Set<Object>> getAnnotationValues(Ontology ontology) throws KAON2Exception;

	/**
	 * Returns the values of the specified annotation property for this entity.
	 *
	 * @param ontology The ontology to be examined.
	 * @param annotationProperty The annotation property.
	 * @return The set of annotation values.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract Set<Object> getAnnotationValues(Ontology ontology, AnnotationProperty annotationProperty) throws KAON2Exception;

	/**
	 * Returns one value of the specified annotation property for this entity.
	 *
	 * @param ontology The ontology to be examined.
	 * @param annotationProperty The annotation property.
	 * @return An annotation value, or <code>null</code> if there is none.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract Object getAnnotationValue(Ontology ontology, AnnotationProperty annotationProperty) throws KAON2Exception;
}
