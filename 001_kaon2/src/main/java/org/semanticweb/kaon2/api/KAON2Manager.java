package org.semanticweb.kaon2.api;

import java.net.Proxy;

import org.semanticweb.kaon2.apicore.KAON2ConnectionCore;
import org.semanticweb.kaon2.apicore.KAON2FactoryCore;

/**
 * <p>
 * KAON2Manager provides static access to the {@link KAON2Connection} interface and to the default {@link KAON2Factory}.
 * </p>
 * 
 */
public class KAON2Manager {
	/**
	 * Creates a new instance of the {@link KAON2Connection} interface. This is the main method for creating a connection to an ontology.
	 * 
	 * @return a reference to a new KAON2Connection.
	 */
	final public static KAON2Connection newConnection() {
		return new KAON2ConnectionCore();
	}
    
	/**
	 * <p>
	 * Obtains the ontology URI corresponding to a given physical URI.
	 * </p>
	 * 
	 * @param physicalURI a physical URI of the ontology
	 * @param proxy a proxy used to connect to the given physical URI; null to use no proxy.
	 * @return the ontology URI
	 */
	public static final String getOntologyURI(String physicalURI, Proxy proxy) throws KAON2Exception {
		return KAON2ConnectionCore.getOntologyURI(physicalURI,proxy);
	}
    
    /**
     * Returns the default implementation of the logical factory.
     * 
     * @return an instance of {@link KAON2Factory} 
     */
    public static final KAON2Factory factory() {
        return KAON2FactoryCore.INSTANCE;
    }
}
