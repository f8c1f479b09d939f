package org.semanticweb.kaon2.api;

/**
 * Represents a named symbol of an ontology: an OWL entity or a non-OWL predicate.
 *
 */
public interface Entity {
	/**
	 * Returns the URI of the entity.
	 *
	 * @return The URI of the entity.
	 */
	public abstract String getURI();

	/**
	 * Appends the entity as a string to the specified buffer.
	 *
	 * @param buffer The string buffer where the string representation is to be appended.
	 * @param namespaces Prefixes used for URIs.
	 */
	public abstract void toString(StringBuffer buffer, Namespaces namespaces);

	/**
	 * Accepts a KAON2 visitor.
	 *
	 * @param visitor A KAON2 visitor.
	 * @return the result of visiting the object structure with the specified visitor.
	 */
	public abstract Object accept(KAON2Visitor visitor);
}
