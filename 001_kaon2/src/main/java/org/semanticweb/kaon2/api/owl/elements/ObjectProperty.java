package org.semanticweb.kaon2.api.owl.elements;

import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyMember;

/**
 * Represents an OWL object property.
 *
 */
public interface ObjectProperty extends OWLEntity, Predicate {
	/**
	 * Returns true if the object property is functional with respect to the specified ontology.
	 * 
	 * @param ontology The ontology with respect to which the functionality information should be checked.
	 * @return true if the object property is functional with respect to the specified ontology; false otherwise.
	 * @throws KAON2Exception If processing error occured.
	 */
	public boolean isFunctional(Ontology ontology) throws KAON2Exception;

	/**
	 * Returns true if the object property is inverse functional with respect to the specified ontology.
	 * 
	 * @param ontology The ontology with respect to which the inverse functionality information should be checked.
	 * @return true if the object property is inverse functional with respect to the specified ontology; false otherwise.
	 * @throws KAON2Exception If processing error occured.
	 */
	public boolean isInverseFunctional(Ontology ontology) throws KAON2Exception;

	/**
	 * Returns true if the object property is symmetric with respect to the specified ontology.
	 * 
	 * @param ontology The ontology with respect to which the symmetry information should be checked.
	 * @return true if the object property is symmetric with respect to the specified ontology; false otherwise.
	 * @throws KAON2Exception If processing error occured.
	 */
	public boolean isSymmetric(Ontology ontology) throws KAON2Exception;
	
	/**
	 * Returns true if the object property is transitive with respect to the specified ontology.
	 * 
	 * @param ontology The ontology with respect to which the transitivity information should be checked.
	 * @return true if the object property is transitive with respect to the specified ontology; false otherwise.
	 * @throws KAON2Exception If processing error occured.
	 */
	public boolean isTransitive(Ontology ontology) throws KAON2Exception;

	/**
	 * Returns all object properties that are declared as inverse of this object property in the specified ontology.
	 * 
	 * @param ontology The ontology to examine.
	 * @return The set of all object properties that are declared as inverse of this object property in the specified ontology.
	 * @throws KAON2Exception If processing error occured.
	 */
	public Set<ObjectProperty> getInverseObjectProperties(Ontology ontology) throws KAON2Exception;

	/**
	 * Returns all object properties that are declared as super object properties of this object property in the specified ontology.
	 * 
	 * @param ontology The ontology to examine.
	 * @return The set of all object properties that are declared as super object properties of this object property in the specified ontology.
	 * @throws KAON2Exception If processing error occured.
	 */
	public Set<ObjectProperty> getSuperObjectProperties(Ontology ontology) throws KAON2Exception;
	
	/**
	 * Returns all object properties that are declared as sub object properties of this object property in the specified ontology.
	 * 
	 * @param ontology The ontology to examine.
	 * @return The set of all object properties that are declared as sub object properties of this object property in the specified ontology.
	 * @throws KAON2Exception If processing error occured.
	 */
	public Set<ObjectProperty> getSubObjectProperties(Ontology ontology) throws KAON2Exception;

	/**
	 * Returns all object properties that are declared as equivalent object properties to this object property in the specified ontology.
	 * 
	 * @param ontology The ontology to examine.
	 * @return The set of all object properties that are declared as equivalent object properties to this object property in the specified ontology.
	 * @throws KAON2Exception If processing error occured.
	 */
	public Set<ObjectProperty> getEquivalentObjectProperties(Ontology ontology) throws KAON2Exception;

	/**
	 * Returns all domain descriptions of this object property for the specified ontology.
	 * 
	 * @param ontology The ontology to be examined.
	 * @return All domain descriptions of this object property for the specified ontology.
	 * @throws KAON2Exception If processing error occured.
	 */
	public Set<Description> getDomainDescriptions(Ontology ontology) throws KAON2Exception;

	/**
	 * Returns all range descriptions of this object property for the specified ontology.
	 * 
	 * @param ontology The ontology to be examined.
	 * @return All range descriptions of this object property for the specified ontology.
	 * @throws KAON2Exception If processing error occured.
	 */
	public Set<Description> getRangeDescriptions(Ontology ontology) throws KAON2Exception;

	/**
	 * Returns all object-property members in the ontology that use this object property.
	 * 
	 * @param ontology The ontology to be examined.
	 * @return All object-property members in the ontology that use this object property.
	 * @throws KAON2Exception If processing error occured.
	 */
	public Set<ObjectPropertyMember> getObjectPropertyMembers(Ontology ontology) throws KAON2Exception;
}
