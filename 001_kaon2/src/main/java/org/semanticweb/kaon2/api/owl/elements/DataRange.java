package org.semanticweb.kaon2.api.owl.elements;

import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.logic.Predicate;

/**
 * Represents an OWL data range.
 *
 */
public interface DataRange extends Predicate {
	/**
	 * Returns true if the data range is in negation normal form.
	 *
	 * @return true if this data range is in negation normal form.
	 */
	public abstract boolean isInNNF();

	/**
	 * Returns the data range in negation normal form.
	 *
	 * @return This data range in negation normal form.
	 * */
	public abstract DataRange getNNF();

	/**
	 * Returns the negation normal form of the data range's complement.
	 *
	 * @return The negation normal form of the data range's complement.
	 */
	public abstract DataRange getComplementNNF();

	/**
	 * Simplifies the data range, if possible.
	 * @return A simplified data range equivalent to this data range.
	 */
	public abstract DataRange getSimplified();

	/**
	 * Appends the data range as a string to the specified buffer.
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
	 * Returns all data properties that have this data range as a range description in
	 * the specified ontology
	 *
	 * @param ontology The ontology to be examined.
	 * @return All data properties that have this data range as a range description in
	 * 		   the specified ontology.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract Set<DataProperty> getDataPropertiesTo(Ontology ontology) throws KAON2Exception;
}
