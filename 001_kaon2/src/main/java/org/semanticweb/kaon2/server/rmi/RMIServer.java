/*
 * Remote entry point that the server binds in an RMI registry; clients use it to open or create
 * ontology sources by physical URI and to list the ontology URIs the server offers.
 */
package org.semanticweb.kaon2.server.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

import org.semanticweb.kaon2.api.KAON2Exception;

/**
 * This interface allows opening and creating an <code>RMIOntologySource</code>.
 */
public interface RMIServer extends Remote {
    /**
     * Registry name under which RMIServerHelper looks the server up, in the form
     * //host[:port]/KAON2_RMI_SERVER.
     */
    public static final String RMI_SERVER_KEY="KAON2_RMI_SERVER";

    public RMIOntologySource openOntologySource(java.lang.String physicalURI, Map<java.lang.String,java.lang.Object> parameters) throws KAON2Exception, InterruptedException, RemoteException;

    public RMIOntologySource createOntologySource(java.lang.String physicalURI, Map<java.lang.String,java.lang.Object> parameters) throws KAON2Exception, RemoteException;

    public String[] getAvailableOntologyURIs() throws KAON2Exception, RemoteException;
}
