/*
 * Keeps one server-wide table of open ontology sources, keyed by the URI clients ask for, and
 * exposes it through a connection whose open and create calls are routed back into this table. A
 * first open resolves the requested URI to an access URI, picks a handler for it, opens the source
 * and records it, so later requests for the same URI reuse the entry. Every method that touches
 * the table is synchronized on this object. Shutdown can persist the sources, then closes the
 * connection, tells observers and empties the table.
 */
package org.semanticweb.kaon2.server.context;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Connection;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.OntologyResolver;
import org.semanticweb.kaon2.apicore.KAON2ConnectionCore;
import org.semanticweb.kaon2.apicore.OntologyHandler;
import org.semanticweb.kaon2.apicore.OntologySource;
import org.semanticweb.kaon2.util.DirectoryOntologyResolver;
import org.semanticweb.kaon2.util.InterruptFlag;

/**
 * This class handles all ontology sources which are currently opened.
 */
public class ServerContext extends Observable {
    protected final KAON2ConnectionCore m_serverConnection;
    /**
     * Keys are the URIs as requested, not the access URIs the resolver returns, so two names that
     * resolve to the same location get separate entries.
     */
    protected final Map<String,OntologySource> m_ontologySources;
    protected final OntologyResolver m_ontologyResolver;
    
    public ServerContext(OntologyResolver resolver) {
        m_ontologySources=new HashMap<String,OntologySource>();
        m_ontologyResolver=resolver;
        // Built last, after the table and resolver are set, because this connection calls back
        // into this object for every open and create.
        m_serverConnection=new ServerKAON2Connection(this); 
    }
    
    public KAON2Connection getServerConnection() {
        return m_serverConnection;
    }
    
    public synchronized void shutdown(boolean saveOntologies) {
        // Persistence failures are swallowed per source, so one failing source stops neither the
        // saving of the others nor the shutdown itself.
        if (saveOntologies) 
            for (OntologySource source : m_ontologySources.values()) {
                try {
                    source.persist();
                }
                catch (KAON2Exception e) {
                    // suppress exceptions
                }
            }
        m_serverConnection.close();
        setChanged();
        // Observers run on this thread while the lock is still held and before the table is
        // cleared, and they receive the string "shutdown" as the argument.
        notifyObservers("shutdown");
        m_ontologySources.clear();
    }
    
    public synchronized void closeOntologySource(String URI) {        
        m_ontologySources.remove(URI);
    }
    
    public synchronized OntologySource openOntologySource(String URI) throws KAON2Exception,InterruptedException {
        // first check if the ontology source is already opened
        OntologySource ontologySource=m_ontologySources.get(URI);
        // A source already in the table is returned as is; only a first open resolves the URI,
        // adds a reference and stores the source.
        if (ontologySource==null) {
            // now try to open the wanted ontology
            Map<String,Object> parameters=Collections.emptyMap();
            // The same mutable options map goes to the resolver, the handler lookup and the
            // handler, so anything the resolver puts into it reaches the handler.
            Map<String,Object> options=new HashMap<String,Object>();
            String ontologySourceURI=m_ontologyResolver.resolveOntologyAccess(URI,options,parameters);
            if (ontologySourceURI==null)
                throw new KAON2Exception("Cannot resolve ontology URI '"+URI+"'.");
            URI uri;
            try {
                uri=new URI(ontologySourceURI);
            }
            catch (URISyntaxException e) {
                throw new KAON2Exception("Invalid URI '"+ontologySourceURI+"'.",e);
            }
            OntologyHandler ontologyHandler=KAON2ConnectionCore.getOntologyHandleForOpen(uri,options);
            if (ontologyHandler==null) 
                throw new KAON2Exception("No handler for URI '"+URI+"' is registered.");
            ontologySource=ontologyHandler.openOntologySource(InterruptFlag.NO_INTERRUPT,uri,options,m_ontologyResolver);
            ontologySource.addReference();
            m_ontologySources.put(URI,ontologySource);
        }
        return ontologySource;
    }
    
    public synchronized OntologySource createOntologySource(String URI) throws KAON2Exception {
        // check if the ontology is already opened
        if (m_ontologySources.containsKey(URI))
            throw new KAON2Exception("Ontology with URI '"+URI+"' is already open in this server.");
        // now try to create the wanted ontology
        Map<String,Object> parameters=Collections.emptyMap();
        Map<String,Object> options=new HashMap<String,Object>();
        String ontologySourceURI=m_ontologyResolver.resolveOntologyAccess(URI,options,parameters);
        if (ontologySourceURI==null)
            throw new KAON2Exception("Cannot resolve ontology URI '"+URI+"'.");
        URI uri;
        try {
            uri=new URI(ontologySourceURI);
        }
        catch (URISyntaxException e) {
            throw new KAON2Exception("Invalid URI '"+ontologySourceURI+"'.",e);
        }
        // Unlike opening, a URI already in the table is an error here, and the handler lookup
        // receives both the requested and the resolved URI.
        OntologyHandler ontologyHandler=KAON2ConnectionCore.getOntologyHandleForCreate(URI,uri,options);
        if (ontologyHandler==null) 
            throw new KAON2Exception("No handler for URI '"+URI+"' is registered.");
        OntologySource ontologySource=ontologyHandler.createOntologySource(URI,uri,options);
        ontologySource.addReference();
        m_ontologySources.put(URI,ontologySource);
        return ontologySource;
    }

    public synchronized String [] getAvailableOntologyURIs() throws KAON2Exception {
        Set<String> result=new HashSet<String>();
        // Only a directory resolver can list its registered ontologies; with any other resolver
        // the result holds just the currently open URIs.
        if (m_ontologyResolver instanceof DirectoryOntologyResolver) {
            DirectoryOntologyResolver fileO=(DirectoryOntologyResolver)m_ontologyResolver;
            result.addAll(fileO.getRegisteredOntologyURIs());
        }
        // The set drops URIs that are both registered and open, and the array order follows the
        // HashSet, so callers should not rely on it.
        result.addAll(m_ontologySources.keySet());
        String results[]=new String[result.size()];
        result.toArray(results);
        return results;
    }    
}
