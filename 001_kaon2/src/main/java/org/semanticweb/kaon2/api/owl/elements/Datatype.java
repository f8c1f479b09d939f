package org.semanticweb.kaon2.api.owl.elements;

/**
 * Represents an OWL datatype.
 *
 */
public interface Datatype extends OWLEntity, DataRange {
	/**
	 * The URI of the RDFS literal ("http://www.w3.org/2000/01/rdf-schema#Literal").
	 */
	public static final String RDFS_LITERAL = "http://www.w3.org/2000/01/rdf-schema#Literal";
}
