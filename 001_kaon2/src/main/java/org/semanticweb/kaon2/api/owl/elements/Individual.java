package org.semanticweb.kaon2.api.owl.elements;

import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.logic.Constant;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyMember;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyMember;

public interface Individual extends OWLEntity, Constant {
	/**
	 * Returns all descriptions such that this object is declared as a member of those
	 * descriptions in the specified ontology.
	 * 
	 * @param ontology The ontology to be examined.
	 * @return All descriptions such that this object is declared as a member of those
	 * 		   descriptions in the specified ontology.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract Set<Description> getDescriptionsMemberOf(Ontology ontology) throws KAON2Exception;

	/**
	 * Returns all individuals that are declared as same as this individual in the
	 * specified ontology.
	 * 
	 * @param ontology The ontology to be examined.
	 * @return All individuals that are declared as same as this individual in the
	 * 		   specified ontology.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract Set<Individual> getSameIndividuals(Ontology ontology) throws KAON2Exception;

	/**
	 * Returns all individuals that are declared as different from this individual in the
	 * specified ontology.
	 * 
	 * @param ontology The ontology to be examined.
	 * @return All individuals that are declared as different from this individual in the
	 * 		   specified ontology.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract Set<Individual> getDifferentIndividuals(Ontology ontology) throws KAON2Exception;

	/**
	 * Returns all data-property members with this individual as a source in the specified ontology.
	 * 
	 * @param ontology The ontology to be examined.
	 * @return All data-property members with this individual as a source in the specified ontology.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract Set<DataPropertyMember> getDataPropertyMembersFrom(Ontology ontology) throws KAON2Exception;

	/**
	 * Returns all object-property members with this individual as a source in the specified ontology.
	 * 
	 * @param ontology The ontology to be examined.
	 * @return All object-property members with this individual as a source in the specified ontology.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract Set<ObjectPropertyMember> getObjectPropertyMembersFrom(Ontology ontology) throws KAON2Exception;
	
	/**
	 * Returns all object-property members of form (other, thisIndividual) in the specified ontology.
	 * 
	 * @param ontology The ontology to be examined.
	 * @return All object-property members of form (other, thisIndividual) in the specified ontology.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract Set<ObjectPropertyMember> getObjectPropertyMembersTo(Ontology ontology) throws KAON2Exception;

	/**
	 * Returns a map where keys are data properties that occur in data property members in the
	 * specified ontology with this individual as a source and values are the values of the
	 * corresponding data property members.
	 * 
	 * @param ontology The ontology to be examined.
	 * @return A map where keys are data properties that occur in data property members in the
	 * 		   specified ontology with this individual as a source and values are the values of the
	 * 		   corresponding data property members.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract Map<DataProperty,Set<Object>> getDataPropertyValues(Ontology ontology) throws KAON2Exception;

	/**
	 * Returns a map where keys are object properties that occur in object property members in the
	 * specified ontology with this individual as a source and values are the target individuals
	 * of the corresponding object property members.
	 * 
	 * @param ontology The ontology to be examined.
	 * @return A map where keys are object properties that occur in object property members in the
	 * 		   specified ontology with this individual as a source and values are the target individuals
	 * 		   of the corresponding object property members.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract Map<ObjectProperty,Set<Individual>> getObjectPropertyValues(Ontology ontology) throws KAON2Exception;

	/**
	 * Returns the value of the specified data property with respect to this individual and the specified
	 * ontology.
	 * 
	 * @param ontology The ontology to be examined.
	 * @param dataProperty The data property to be used for the lookup.
	 * @return The value of the specified data property with respect to this individual and the specified
	 * 		   ontology.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract Object getDataPropertyValue(Ontology ontology,DataProperty dataProperty) throws KAON2Exception;
	
	/**
	 * Returns the value of the specified object property with respect to this individual and the specified
	 * ontology.
	 * 
	 * @param ontology The ontology to be examined.
	 * @param objectProperty The object property to be used for the lookup.
	 * @return The value of the specified object property with respect to this individual and the specified
	 * 		   ontology.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract Individual getObjectPropertyValue(Ontology ontology,ObjectProperty objectProperty) throws KAON2Exception;
}
