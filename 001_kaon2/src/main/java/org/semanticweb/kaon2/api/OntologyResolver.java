package org.semanticweb.kaon2.api;

import java.util.Map;

/**
 * Maps ontology URIs to the physical URIs through which the ontologies are accessed.
 *
 */
public interface OntologyResolver {
	/**
	 * Determines how the ontology with the given URI is accessed. The map <code>targetParameters</code>
	 * is cleared and filled with the parameters that are to be passed to the ontology source.
	 *
	 * @param ontologyURI The URI of the ontology.
	 * @param targetParameters The map that receives the parameters for the ontology source.
	 * @param parameters The parameters of the API call.
	 * @return The physical URI of the ontology, or <code>null</code> if the ontology cannot be resolved.
	 */
	public abstract String resolveOntologyAccess(String ontologyURI, Map<String,Object> targetParameters, Map<String,Object> parameters);
}
