package org.semanticweb.kaon2.apicore;

import java.net.Proxy;
import java.net.URI;
import java.util.Map;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.OntologyResolver;
import org.semanticweb.kaon2.util.InterruptFlag;

/**
 * A handler that opens and creates ontology sources for physical URIs of suitable pattern.
 */
public interface OntologyHandler {
    /**
     * Returns whether an ontology identified by a physical URI can be opened or not.
     * @param physicalURI a physical URI.
     * @param loadParameters optional ontology loading parameters.
     * @return true if the ontlogy can be opened, false otherwise.
     * @throws KAON2Exception thrown if there was an error getting the information whether the ontology can be opened.
     */
    public boolean canOpenOntologySource(URI physicalURI,Map<String,Object> loadParameters) throws KAON2Exception;

    /**
     * Opens a new ontology source. The only transaction ID stored into the source is a transaction of write nature.
     * @param cancelOpenInterruptFlag a flag that can be used for cancelling the opening of ontology source.
     * @param physicalURI a physical URI.
     * @param loadParameters optional ontology loading parameters.
     * @param resolver the resolver used for resolving ontology URIs.
     * @return a new ontology source.
     * @throws KAON2Exception thrown if there was an error opening ontology source.
     * @throws InterruptedException thrown if the opening was canceled during the operation (using the cancelOpenInterruptFlag).
     */
    public OntologySource openOntologySource(InterruptFlag cancelOpenInterruptFlag,URI physicalURI,Map<String,Object> loadParameters,OntologyResolver resolver) throws KAON2Exception, InterruptedException;

    /**
     * Returns whether an ontology identified by a physical URI can be created or not.
     * @param ontologyURI an ontology URI.
     * @param physicalURI a physical URI.
     * @param creationParameters optional ontology creation parameters.
     * @return true if the ontlogy can be created, false otherwise.
     * @throws KAON2Exception thrown if there was an error getting the information whether the ontology can be created.
     */
    public boolean canCreateOntologySource(String ontologyURI,URI physicalURI,Map<String,Object> creationParameters) throws KAON2Exception;

    /**
     * Creates a new ontology source. The only transaction ID stored into the source is a transaction of write nature.
     * @param ontologyURI an ontology URI.
     * @param physicalURI a physical URI.
     * @param creationParameters optional ontology creation parameters.
     * @return a new ontology source.
     * @throws KAON2Exception thrown if there was an error creating ontology source.
     */
    public OntologySource createOntologySource(String ontologyURI,URI physicalURI,Map<String,Object> creationParameters) throws KAON2Exception;

    /**
     * Returns the ontology URI corresponding to the given physical URI.
     * @param physicalURI a physical URI.
     * @param proxy a proxy can be used for retrieving the ontology URI.
     * @return the ontology URI corresponding to the given physical URI or null if unknown.
     * @throws KAON2Exception thrown if the ontology URI cannot be obtained.  This exception might occur because a physical URI is not well-formed, unavailable, or simply not an ontology URI.
     */
    public String getOntologyURI(URI physicalURI,Proxy proxy) throws KAON2Exception;
}
