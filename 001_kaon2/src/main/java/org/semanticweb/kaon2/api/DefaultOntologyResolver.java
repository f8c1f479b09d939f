package org.semanticweb.kaon2.api;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * A simple implementation of {@link OntologyResolver} that maps ontology URIs to physical ones. Physical URIs are simply
 * passed to the service without any modification, and ontology URI is used only when physical URI is unknown. Users 
 * can register replacements for ontology URIs which will be used when access to a given ontology is requested.
 *
 */
public class DefaultOntologyResolver implements OntologyResolver {
    /**
     * A global (default) instance of the resolver.
     */
    public static final DefaultOntologyResolver s_defaultResolver = new DefaultOntologyResolver();
    
    protected final Map<String, String> m_physicalURIs = new HashMap<String, String>();
    
    public synchronized String resolveOntologyAccess(String ontologyURI,Map<String,Object> targetParameters, Map<String,Object> parameters) {
        // we clear the map of parameters that we are supposed to pass in to the target connector
        targetParameters.clear();
        // by default, just return the physicalURI, or the ontology URI if no replacement is is mapped to it
        String physicalURI=m_physicalURIs.get(ontologyURI);
        if (physicalURI==null) physicalURI=ontologyURI;
        // pass all the parameters from the API call to the target connector
        targetParameters.putAll(parameters);
        return physicalURI;
    }
    
    /**
     * Gets a replacement for a given ontology URI.
     * 
     * @param ontologyURI the ontology URI
     * @return a physical URI corresponding the specified ontology URI registered using {@link #registerReplacement(String, String)}; null if not found
     */
    public synchronized String getReplacement(String ontologyURI) {
        return m_physicalURIs.get(ontologyURI);
    }
    
    /**
     * Register a replacement of an ontology URI with a physical URI. When asked about the ontology with a given ontology URI, the connector will be 
     * accessed with the corresponding physical URI instead of the given ontology URI.
     * 
     * @param ontologyURI a registered ontology URI
     * @param physicalURI a physical URI for which access would be attempted instead of ontologyURI
     */
    public synchronized void registerReplacement(String ontologyURI, String physicalURI) {
        m_physicalURIs.put(ontologyURI,physicalURI);
    }
    
    /**
	 * Registers the specified OWL file as an ontology and returns its ontology URI. The specified physical URI should point to an OWL file containing the 
	 * ontology definition. No proxy is used.
	 * 
	 * @param physicalURI a physical URL of the OWL file
	 * @return the URI of the ontology registered as a replacement for the specified physical URI
	 */
	public synchronized String registerOntology(String physicalURI) throws KAON2Exception {
		return registerOntology(physicalURI, null);
	}
	
	/**
	 * Registers the specified OWL file as an ontology and returns its ontology URI. The specified physical URI should point to an OWL file containing the 
	 * ontology definition. The ontology URI is determined using {@link KAON2Manager#getOntologyURI(String, Proxy)}.
	 * 
	 * @param physicalURI a physical URL of the OWL file
	 * @param proxy the proxy to use for connecting; null if no proxy is needed
	 * @return the URI of the ontology registered as a replacement for the specified physical URI
	 */
    public synchronized String registerOntology(String physicalURI, Proxy proxy) throws KAON2Exception {
		String ontologyURI=KAON2Manager.getOntologyURI(physicalURI,proxy);
		registerReplacement(ontologyURI, physicalURI);
		return ontologyURI;
    }
        
    /**
     * Unregisters replacement for the specified ontology URI.
     * 
     * @param ontologyURI the URI of the ontology for which the replacement is to be removed 
     */
    public synchronized void unregisterReplacement(String ontologyURI) {
        m_physicalURIs.remove(ontologyURI);
    }
    
    /**
     * @return an unmodifiable iterator over all registered ontology URIs
     */
    public synchronized Iterator<String> registeredOntologyURIs() {
        return Collections.unmodifiableSet(m_physicalURIs.keySet()).iterator();
    }
    
    /**
	 * Load resolutions from the specified properties containing pairs of ontology URI - physical URI,
	 * either in XML or in plain properties format. The given stream is not closed.
	 * 
	 * @param stream
	 *            an input stream from which properties are loaded
	 * @throws IOException 
	 */
    public synchronized void loadFromProperties(InputStream stream) throws IOException {
        InputStream temp = new BufferedInputStream(stream) {
            public void close() {}
        };
        temp.mark(100000); // allows re-reading as plain properties if XML parsing fails
    	Properties properties=new Properties();
        try {
            properties.loadFromXML(temp);
        } catch (InvalidPropertiesFormatException e) {
            properties.clear();
            temp.reset();
            properties.load(temp);
        }
        for (Map.Entry<Object, Object> entry : properties.entrySet())
            if (entry.getKey() instanceof String && entry.getValue() instanceof String)
                registerReplacement((String)entry.getKey(), (String)entry.getValue());
    }

    /**
	 * Load resolutions from an input stream obtained by opening a given URL, which contains properties consisting of
	 * pairs ontology URI - physical URI.
	 * 
	 * @param url
	 *            an address of the properties stream
	 * @throws IOException 
	 */
    public synchronized void loadFromProperties(URL url) throws IOException {
        InputStream stream=url.openStream();
        try {
            loadFromProperties(stream);
        } finally {
            stream.close();
        }
	}

    /**
	 * Load resolutions from the specified file, which contains properties consisting of
	 * pairs ontology URI - physical URI.
	 * 
	 * @param file the file from which properties are loaded
	 * @throws IOException 
	 */
    public synchronized void loadFromProperties(File file) throws IOException {
        InputStream stream=new FileInputStream(file);
        try {
            loadFromProperties(stream);
        } finally {
            stream.close();
        }
    }
}
