/*
 * Connection that hands the opening and creating of ontology sources to the shared ServerContext,
 * ignoring the per-call parameters, and removes a source from that context when its ontology is
 * closed.
 */
package org.semanticweb.kaon2.server.context;

import java.util.Map;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.apicore.KAON2ConnectionCore;
import org.semanticweb.kaon2.apicore.OntologyCore;
import org.semanticweb.kaon2.apicore.OntologySource;

public class ServerKAON2Connection extends KAON2ConnectionCore {
    protected final ServerContext m_serverContext;
    
    public ServerKAON2Connection(ServerContext serverContext) {
        m_serverContext=serverContext;
    }
    
    protected OntologySource openOntologySource(String URI, Map<String,Object> parameters) throws KAON2Exception,InterruptedException {
        return m_serverContext.openOntologySource(URI);
    }

    protected OntologySource createOntologySource(String URI, Map<String,Object> parameters) throws KAON2Exception {
        return m_serverContext.createOntologySource(URI);
    }
    
    protected void closeOntology(OntologyCore ontology) {
        // The superclass closes the ontology first; only then is the source dropped from the
        // server table under its ontology URI.
        super.closeOntology(ontology);
        // ontology is already closed and we close the source only
        m_serverContext.closeOntologySource(ontology.getOntologyURI());
    }
}
