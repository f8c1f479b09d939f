package org.semanticweb.kaon2.api.owl.elements;

import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyMember;

/**
 * Represents an OWL data property.
 *
 */
public interface DataProperty extends OWLEntity, Predicate {
	/**
	 * Returns true if the data property is functional with respect to the specified ontology.
	 * 
	 * @param ontology The ontology with respect to which the functionality information should be checked.
	 * @return true if the data property is functional with respect to the specified ontology; false otherwise.
	 * @throws KAON2Exception If processing error occured.
	 */
	public boolean isFunctional(Ontology ontology) throws KAON2Exception;

	/**
	 * Returns all data properties that are declared as super data properties of this data property in the specified ontology.
	 * 
	 * @param ontology The ontology to examine.
	 * @return The set of all data properties that are declared as super data properties of this data property in the specified ontology.
	 * @throws KAON2Exception If processing error occured.
	 */
	public Set<DataProperty> getSuperDataProperties(Ontology ontology) throws KAON2Exception;
	
	/**
	 * Returns all data properties that are declared as sub data properties of this data property in the specified ontology.
	 * 
	 * @param ontology The ontology to examine.
	 * @return The set of all data properties that are declared as sub data properties of this data property in the specified ontology.
	 * @throws KAON2Exception If processing error occured.
	 */
	public Set<DataProperty> getSubDataProperties(Ontology ontology) throws KAON2Exception;

	/**
	 * Returns all data properties that are declared as equivalent data properties to this data property in the specified ontology.
	 * 
	 * @param ontology The ontology to examine.
	 * @return The set of all data properties that are declared as equivalent data properties to this data property in the specified ontology.
	 * @throws KAON2Exception If processing error occured.
	 */
	public Set<DataProperty> getEquivalentDataProperties(Ontology ontology) throws KAON2Exception;

	/**
	 * Returns all domain descriptions of this data property for the specified ontology.
	 * 
	 * @param ontology The ontology to be examined.
	 * @return All domain descriptions of this data property for the specified ontology.
	 * @throws KAON2Exception If processing error occured.
	 */
	public Set<Description> getDomainDescriptions(Ontology ontology) throws KAON2Exception;
	
	/**
	 * Returns all range data ranges of this data property for the specified ontology.
	 * 
	 * @param ontology The ontology to be examined.
	 * @return All the range data ranges of this data property for the specified ontology.
	 * @throws KAON2Exception If processing error occured.
	 */
	public Set<DataRange> getRangeDataRanges(Ontology ontology) throws KAON2Exception;

	/**
	 * Returns all data-property members in the ontology that use this data property.
	 * 
	 * @param ontology The ontology to be examined.
	 * @return All data-property members in the ontology that use this data property.
	 * @throws KAON2Exception If processing error occured.
	 */
	public Set<DataPropertyMember> getDataPropertyMembers(Ontology ontology) throws KAON2Exception;
}
