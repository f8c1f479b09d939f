package org.semanticweb.kaon2.api;

import java.util.Map;
import java.util.Set;

/**
 * <p>
 * KAON2Connection is the interface that provides a connection to a KAON2 reasoner. Through this
 * connection, ontologies can be manipulated on a general level. More specific functionality of
 * ontologies such as editing or reasoning is provided by the interface {@link Ontology}.
 * </p>
 * 
 * <p>
 * A connection is created by the factory method {@link KAON2Manager#newConnection()}.
 * </p>
 * 
 */
public interface KAON2Connection {
    /**
     * A create/open parameter for loading the content of an {@link java.io.InputStream} into the
     * created or opened ontology.
     */
    public static final String LOAD_FROM_INPUT_STREAM = "LOAD_FROM_INPUT_STREAM";
    
    /**
     * A create/open parameter for loading the content of a {@link java.io.Reader} into the
     * created or opened ontology.
     */
    public static final String LOAD_FROM_READER = "LOAD_FROM_READER";
    
    /**
     * Use this parameter to turn on simple parsing mode.
     */
    public static final String USE_SIMPLIFIED_RDF_PARSING="USE_SIMPLIFIED_RDF_PARSING";

    /**
     * Use this parameter to attach a particular {@link java.net.Proxy}.
     */
	public static final String USE_PROXY = "USE_PROXY";
	
    /**
     * Used for processing of <tt>KAON2Connection</tt> objects according to the Visitor pattern.
     * 
     * @param visitor a visitor
     * @return the result of applying the visitor on this connection
     */
    public Object accept(KAON2Visitor visitor);
    
    /**
     * Sets the ontology resolver for the given connection. 
     * 
     * @param resolver the ontology resolver to use
     */
    public void setOntologyResolver(OntologyResolver resolver);
    
    /**
     * @return the ontology resolver for the given connection
     */
    public OntologyResolver getOntologyResovler();
        
	/**
	 * <p>
	 * Closes this connection. After this call, the connection is no longer available.
	 * </p>
	 * 
	 * @throws KAON2Exception
	 *             if an error occurs
	 */
	public void close() throws KAON2Exception;

	/**
	 * Checks whether this connection is open or closed.
	 * 
	 * @return true if this connection is open; false otherwise
	 * @throws KAON2Exception
	 *             if an error occurs
	 */
	public boolean isOpen() throws KAON2Exception;
	
    /**
     * <p>
     * Tries to open an ontology with the given ontology URI.
     * </p>
     * 
	 * @param ontologyURI URI of the ontology
     * @return an ontology as denoted with the given URI
     * @throws KAON2Exception if an error occurs
     */
	public Ontology getOntology(String ontologyURI) throws KAON2Exception;
    
    /**
     * <p>
     * Opens an ontology with the given URI. If the ontology is not already opened, this call may block until an ontology is ready for access.
     * </p>
     * 
     * <p>
     * In addition to standard parameters such as {@link #USE_PROXY}, the parameters {@link #LOAD_FROM_READER} and
     * {@link #LOAD_FROM_INPUT_STREAM} can be used to load the ontology content from a reader or an input stream.
     * </p>
     * 
     * @param ontologyURI URI of the ontology to open
     * @param parameters additional parameters for the opening of the ontology backend
     * @return an ontology as denoted with the given URI
     * @throws KAON2Exception if an error occurs
     * @throws InterruptedException if the call is blocking and is cancelled using {@link #cancelPendingOpen()}
     */
	public Ontology openOntology(String ontologyURI, Map<String,Object> parameters) throws KAON2Exception,InterruptedException;
    
    /**
     * <p>
     * Creates an ontology with the given name.
     * </p>
     * 
     * <p>
     * The <code>parameters</code> map may contain access specific parameters as used in {@link #openOntology(String, Map)}.
     * </p>
     * 
     * @param ontologyURI URI of the ontology to create
     * @param parameters additional parameters for the creation of the ontology backend
     * @return the newly created ontology
     * @throws KAON2Exception if an error occurs during the creation of the ontology.
     */
	public Ontology createOntology(String ontologyURI, Map<String, Object> parameters) throws KAON2Exception;

	/**
	 * <p>
	 * Closes the ontologies from the given <code>ontologies</code> set.
	 * </p>
	 * 
	 * @param ontologies a set of ontologies to close
	 * @throws KAON2Exception if an error occurs during the closing of ontologies
	 */
	public void closeOntologies(Set<Ontology> ontologies) throws KAON2Exception;

	/**
	 * Returns all ontologies currently open using this connection. 
	 * 
	 * @return the set of all open ontologies
	 */
	public Set<Ontology> getOntologies() throws KAON2Exception;

	/**
	 * Returns the ontology URI of all open ontologies. 
	 * 
	 * @return the set of URIs of all open ontologies
	 */
	public Set<String> getOntologyURIs() throws KAON2Exception;
    
    /**
     * Used to cancel a blocking {@link #openOntology(String, Map)} operation, causing an {@link InterruptedException} to be thrown to the caller
     * of <code>openOntology</code>.
     * 
     * @throws KAON2Exception if an error occurs during the cancellation
     */
    public void cancelPendingOpen() throws KAON2Exception;
}
