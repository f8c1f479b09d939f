/*
 * Serves ontology sources whose physical URI uses the kaon2rmi scheme by reaching an RMI server at
 * the URI's host and port. The static block registers the one shared instance with the connection
 * core when the class is initialized, so the scheme only becomes usable once this class has been
 * loaded. Opening and creating both look up the server through the helper, ask it for a remote
 * source and wrap that reference in a local source. Communication failures are rethrown as
 * KAON2Exception.
 */
package org.semanticweb.kaon2.server.rmi;

import java.net.Proxy;
import java.net.URI;
import java.rmi.RemoteException;
import java.util.Map;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.OntologyResolver;
import org.semanticweb.kaon2.apicore.KAON2ConnectionCore;
import org.semanticweb.kaon2.apicore.OntologyHandler;
import org.semanticweb.kaon2.apicore.OntologySource;
import org.semanticweb.kaon2.util.InterruptFlag;

public class RMIOntologyHandler implements OntologyHandler {

    public static final OntologyHandler INSTANCE=new RMIOntologyHandler();
    
    static {
        // Runs once per class load, so the handler is registered exactly once however many times
        // INSTANCE is used.
        KAON2ConnectionCore.registerOntologyHandler(INSTANCE);
    }
    
    protected RMIOntologyHandler() {
        // Hide the default constructor.
    }

    public boolean canOpenOntologySource(URI physicalURI,Map<String,Object> parameters) throws KAON2Exception {
        // Only the scheme is checked here; a missing host or query surfaces later, when the server
        // is contacted.
        return "kaon2rmi".equals(physicalURI.getScheme());
    }

    public OntologySource openOntologySource(InterruptFlag interruptFlag, URI physicalURI, Map<String,Object> parameters, OntologyResolver resolver) throws KAON2Exception, InterruptedException {
        if (!"kaon2rmi".equals(physicalURI.getScheme()))
            throw new KAON2Exception("Unsupported physical URI '"+physicalURI.toString()+"'.");
        
        // For a URI with host h, port 5000 and query q, the server at h:5000 is asked for ontology
        // q; with no port in the URI, getPort gives -1.
        RMIServer server=RMIServerHelper.getRMIServer(physicalURI.getHost(),physicalURI.getPort());                
        String ontologyURI=physicalURI.getQuery();
        try {
            RMIOntologySource ontologySource=server.openOntologySource(ontologyURI,parameters);
            // Wrapping the remote stub lets callers use it like any other OntologySource.
            return new RMIOntologySourceLocal(ontologySource);    
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in communicating with the RMI server.",e);
        }
    }

    public boolean canCreateOntologySource(String ontologyURI,URI physicalURI,Map<String,Object> parameters) throws KAON2Exception {
        return "kaon2rmi".equals(physicalURI.getScheme());
    }

    public OntologySource createOntologySource(String ontologyURI,URI physicalURI,Map<String,Object> parameters) throws KAON2Exception {
        if (!"kaon2rmi".equals(physicalURI.getScheme()))
            throw new KAON2Exception("Unsupported physical URI '"+physicalURI.toString()+"'.");
        
        // Unlike opening, the ontology URI comes from the argument, and any query part of the
        // physical URI is ignored.
        RMIServer server=RMIServerHelper.getRMIServer(physicalURI.getHost(),physicalURI.getPort());            
        try {
            RMIOntologySource ontologySource=server.createOntologySource(ontologyURI,parameters);
            return new RMIOntologySourceLocal(ontologySource);
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in communicating with the RMI server.",e);
        }
    }

    public String getOntologyURI(URI physicalURI,Proxy proxy) throws KAON2Exception {
        if ("kaon2rmi".equals(physicalURI.getScheme())) {
            // Gives the decoded query component, or null when the URI has none.
            return physicalURI.getQuery();
        } else {
            return null;
        }
    }
    
}
