package org.semanticweb.kaon2.api.owl.elements;

import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.logic.Predicate;

/**
 * Represents an OWL description.
 *
 */
public interface Description extends Predicate {
	/**
	 * Returns true if the description is in negation normal form.
	 *
	 * @return true if this description is in negation normal form.
	 */
	public abstract boolean isInNNF();

	/**
	 * Returns the description in negation normal form.
	 *
	 * @return This description in negation normal form.
	 * */
	public abstract Description getNNF();

	/**
	 * Returns the negation normal form of the description's complement.
	 *
	 * @return The negation normal form of the description's complement.
	 */
	public abstract Description getComplementNNF();

	/**
	 * Simplifies the description.
	 *
	 * @return A simplified description that is equivalent to this description.
	 */
	public abstract Description getSimplified();

	/**
	 * Appends the description as a string to the specified buffer.
	 *
	 * @param buffer The string buffer where the string representation is to be appended.
	 * @param namespaces Prefixes used for URIs.
	 */
	@Override
	public abstract void toString(StringBuffer buffer, Namespaces namespaces);

	/**
	 * Accepts a KAON2 visitor.
	 *
	 * @param visitor A KAON2 visitor.
	 * @return the result of visiting the object structure with the specified visitor.
	 */
	@Override
	public abstract Object accept(KAON2Visitor visitor);

	/**
	 * Returns all super descriptions of this description in the specified ontology.
	 *
	 * @param ontology The ontology to be examined.
	 * @return All super descriptions of this description in the specified ontology.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract Set<Description> getSuperDescriptions(Ontology ontology) throws KAON2Exception;
	
	/**
	 * Returns all sub descriptions of this description in the specified ontology.
	 *
	 * @param ontology The ontology to be examined.
	 * @return All sub descriptions of this description in the specified ontology.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract Set<Description> getSubDescriptions(Ontology ontology) throws KAON2Exception;

	/**
	 * Returns all descriptions equivalent to this description in the specified ontology.
	 *
	 * @param ontology The ontology to be examined.
	 * @return All descriptions equivalent to this description in the specified ontology.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract Set<Description> getEquivalentDescriptions(Ontology ontology) throws KAON2Exception;

	/**
	 * Returns all descriptions disjoint to this description in the specified ontology.
	 *
	 * @param ontology The ontology to be examined.
	 * @return All descriptions disjoint to this description in the specified ontology.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract Set<Description> getDisjointDescriptions(Ontology ontology) throws KAON2Exception;

	/**
	 * Returns all object properties that have this description as a domain description in
	 * the specified ontology.
	 *
	 * @param ontology The ontology to be examined.
	 * @return All object properties that have this description as a domain description in
	 * 		   the specified ontology.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract Set<ObjectProperty> getObjectPropertiesFrom(Ontology ontology) throws KAON2Exception;

	/**
	 * Returns all object properties that have this description as a range description in
	 * the specified ontology.
	 *
	 * @param ontology The ontology to be examined.
	 * @return All object properties that have this description as a range description in
	 * 		   the specified ontology.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract Set<ObjectProperty> getObjectPropertiesTo(Ontology ontology) throws KAON2Exception;
	
	/**
	 * Returns all data properties that have this description as a domain description in
	 * the specified ontology.
	 *
	 * @param ontology The ontology to be examined.
	 * @return All data properties that have this description as a domain description in
	 * 		   the specified ontology.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract Set<DataProperty> getDataPropertiesFrom(Ontology ontology) throws KAON2Exception;

	/**
	 * Returns all individuals that are declared as members of this description in the specified ontology.
	 *
	 * @param ontology The ontology to be examined.
	 * @return All individuals that are declared as members of this description in the specified ontology.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract Set<Individual> getMemberIndividuals(Ontology ontology) throws KAON2Exception;
}
