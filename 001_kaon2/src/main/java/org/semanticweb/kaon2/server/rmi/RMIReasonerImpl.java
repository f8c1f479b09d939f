/*
 * Server-side remote object that opens an ontology by URI through the server context's connection,
 * creates a reasoner for it, and delegates each remote call to that reasoner. It observes the
 * server context and, on a "shutdown" notification, releases the reasoner, stops observing, and
 * forcibly unexports itself. When the RMI runtime reports that no client references remain, it
 * releases the reasoner and stops observing but stays exported. Queries it creates are wrapped in
 * RMIQueryImpl objects that share the same server context.
 */
package org.semanticweb.kaon2.server.rmi;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.reasoner.Query;
import org.semanticweb.kaon2.api.reasoner.Reasoner;
import org.semanticweb.kaon2.api.reasoner.SubsumptionHierarchy;
import org.semanticweb.kaon2.server.context.ServerContext;

/**
 * Server-side implementation of <code>RMIReasoner</code>, forwarding calls to a reasoner
 * of an ontology opened through the server connection, so that it can be made available via RMI.
 */
public class RMIReasonerImpl extends UnicastRemoteObject implements RMIReasoner, Observer, Unreferenced {
    protected final ServerContext m_serverContext;
    /**
     * Not final because dispose sets it to null; the null check there makes repeated disposal
     * harmless.
     */
    protected Reasoner m_reasoner;

    public RMIReasonerImpl(ServerContext serverContext, String ontologyURI) throws KAON2Exception, RemoteException {
        try {
            // No open parameters are passed: the map is the shared immutable empty map.
            Map<String,Object> parameters=Collections.emptyMap();
            // The UnicastRemoteObject superclass constructor has already exported this object by
            // the time this line runs.
            m_reasoner=serverContext.getServerConnection().openOntology(ontologyURI,parameters).createReasoner();
            m_serverContext=serverContext;
            // The observer is registered only after the ontology and reasoner opened successfully,
            // so a failed open leaves no registration behind.
            m_serverContext.addObserver(this);
        } catch (InterruptedException e) {
            // Wrapped because the constructor declares only KAON2Exception and RemoteException.
            throw new KAON2Exception("Opening an ontology was interrupted.",e);
        }
    }

    public void update(Observable o, Object arg) {
        // Reacts only to the exact "shutdown" argument from its own context; other notifications
        // are ignored.
        if (o==m_serverContext && "shutdown".equals(arg)) {
            dispose();
            m_serverContext.deleteObserver(this);
            try {
                // Passing true unexports even while remote calls are still in progress, so
                // shutdown does not wait for clients.
                unexportObject(this,true);
            } catch (RemoteException e) {
                // ignore
            }
        }
    }

    /**
     * Called by the RMI runtime once no client holds a reference. Unlike shutdown, this path does
     * not unexport.
     */
    public void unreferenced() {
        dispose();
        m_serverContext.deleteObserver(this);
    }

    public void dispose() {
        if (m_reasoner!=null) {
            m_reasoner.dispose();
            m_reasoner=null;
        }
    }

    public void interrupt() throws KAON2Exception, RemoteException {
        m_reasoner.interrupt();
    }

    public void setParameter(java.lang.String name, java.lang.Object value) throws KAON2Exception, RemoteException {
        m_reasoner.setParameter(name,value);
    }

    public java.lang.Object getParameter(java.lang.String name) throws KAON2Exception, RemoteException {
        return m_reasoner.getParameter(name);
    }

    public boolean isTBoxRBoxSatisfiable() throws KAON2Exception, InterruptedException, RemoteException {
        return m_reasoner.isTBoxRBoxSatisfiable();
    }

    public boolean subsumedBy(Description description1, Description description2) throws KAON2Exception, InterruptedException, RemoteException {
        return m_reasoner.subsumedBy(description1,description2);
    }

    public boolean equivalent(Description description1, Description description2) throws KAON2Exception, InterruptedException, RemoteException {
        return m_reasoner.equivalent(description1,description2);
    }

    public boolean isSatisfiable(Description description) throws KAON2Exception, InterruptedException, RemoteException {
        return m_reasoner.isSatisfiable(description);
    }
    public boolean isSatisfiable() throws KAON2Exception, InterruptedException, RemoteException {
        return m_reasoner.isSatisfiable();
    }
    
    public SubsumptionHierarchy getSubsumptionHierarchy() throws KAON2Exception, InterruptedException, RemoteException {
        return m_reasoner.getSubsumptionHierarchy();
    }

    public List<Rule> getReductionToDisjunctiveDatalog(boolean includeIndividualEqualityRules, boolean includeDifferentFromForUNA, boolean includeSameAsHorizontalPropagation, boolean includeObjectPropertyAsymmetry) throws KAON2Exception, InterruptedException, RemoteException {
        return m_reasoner.getReductionToDisjunctiveDatalog(includeIndividualEqualityRules,includeDifferentFromForUNA,includeSameAsHorizontalPropagation,includeObjectPropertyAsymmetry);
    }

    public List<Rule> getReductionToDLP(boolean includeIndividualEqualityRules, boolean includeDifferentFromForUNA, boolean includeSameAsHorizontalPropagation, boolean includeObjectPropertyAsymmetry) throws KAON2Exception, InterruptedException, RemoteException {
        return m_reasoner.getReductionToDLP(includeIndividualEqualityRules,includeDifferentFromForUNA,includeSameAsHorizontalPropagation,includeObjectPropertyAsymmetry);
    }

    /**
     * The server-side Query is wrapped in RMIQueryImpl, which carries the server context, so that
     * it can be returned to the client as a remote object.
     */
    public RMIQuery createQuery(Formula f, Variable [] distinguishedVariables, Formula[] dontCareNo2Closure, Literal[] constructPattern) throws KAON2Exception, RemoteException {
        Query query=m_reasoner.createQuery(f,distinguishedVariables,dontCareNo2Closure,constructPattern);
        return new RMIQueryImpl(m_serverContext,query);
    }

    public RMIQuery createQuerySPARQL(Namespaces namespaces,java.lang.String sparqlQuery) throws KAON2Exception, RemoteException {
        Query query=m_reasoner.createQuerySPARQL(namespaces,sparqlQuery);
        return new RMIQueryImpl(m_serverContext,query);
    }

}
