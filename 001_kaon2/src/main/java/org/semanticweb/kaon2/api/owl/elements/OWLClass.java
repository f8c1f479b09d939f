package org.semanticweb.kaon2.api.owl.elements;

/**
 * Represents an OWL class.
 *
 */
public interface OWLClass extends OWLEntity, Description {
	/**
	 * The URI of the OWL Thing ("http://www.w3.org/2002/07/owl#Thing").
	 */
	public static final String OWL_THING = "http://www.w3.org/2002/07/owl#Thing";
	
	/**
	 * The URI of the OWL Nothing ("http://www.w3.org/2002/07/owl#Nothing").
	 */
	public static final String OWL_NOTHING = "http://www.w3.org/2002/07/owl#Nothing";
}
