/*
 * Remote counterpart of the client Reasoner operations, with every method declaring
 * RemoteException as RMI requires. RMIReasonerImpl implements it on the server by delegating to a
 * real reasoner. RMIReasonerLocal wraps it on the client and converts the remote failures into
 * KAON2Exception. The query factories return a remote RMIQuery handle instead of a result set, so
 * results can be pulled in windows.
 */
package org.semanticweb.kaon2.server.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.reasoner.SubsumptionHierarchy;

/**
 * This is a server-side, RMI Remote version of the client-side interface org.semanticweb.kaon2.api.reasoner.Reasoner.
 */
public interface RMIReasoner extends Remote {

    /**
     * Declares only RemoteException; the server implementation releases its reasoner once and
     * ignores later calls.
     */
    public void dispose() throws RemoteException;

    public void interrupt() throws KAON2Exception, RemoteException;

    /**
     * Names and values travel by RMI, so a value must be serializable or exported to cross the
     * wire.
     */
    public void setParameter(java.lang.String name, java.lang.Object value) throws KAON2Exception, RemoteException;

    public java.lang.Object getParameter(java.lang.String name) throws KAON2Exception, RemoteException;

    public boolean isTBoxRBoxSatisfiable() throws KAON2Exception, InterruptedException, RemoteException;

    public boolean subsumedBy(Description description1, Description description2) throws KAON2Exception, InterruptedException, RemoteException;

    public boolean equivalent(Description description1, Description description2) throws KAON2Exception, InterruptedException, RemoteException;

    public boolean isSatisfiable(Description description) throws KAON2Exception, InterruptedException, RemoteException;
    /**
     * Overload without a description, forwarded unchanged to the server reasoner's own no-argument
     * check.
     */
    public boolean isSatisfiable() throws KAON2Exception, InterruptedException, RemoteException;

    /**
     * The hierarchy is computed on the server and returned to the caller over RMI.
     */
    public SubsumptionHierarchy getSubsumptionHierarchy() throws KAON2Exception, InterruptedException, RemoteException;

    /**
     * The four flags pass through unchanged to the server reasoner, and the resulting rule list is
     * returned over RMI.
     */
    public List<Rule> getReductionToDisjunctiveDatalog(boolean includeIndividualEqualityRules, boolean includeDifferentFromForUNA, boolean includeSameAsHorizontalPropagation, boolean includeObjectPropertyAsymmetry) throws KAON2Exception, InterruptedException, RemoteException;
    public List<Rule> getReductionToDLP(boolean includeIndividualEqualityRules, boolean includeDifferentFromForUNA, boolean includeSameAsHorizontalPropagation, boolean includeObjectPropertyAsymmetry) throws KAON2Exception, InterruptedException, RemoteException;

    /**
     * The client may pass null for dontCareNo2Closure and constructPattern when its list arguments
     * were null. The returned object is the remote query handle that the client wraps.
     */
    public RMIQuery createQuery(Formula formula, Variable [] distinguishedVariables, Formula[] dontCareNo2Closure, Literal[] constructPattern) throws KAON2Exception, RemoteException;
    /**
     * The SPARQL text is handed to the server reasoner, so the client learns the variables and
     * construct pattern only by asking the returned query.
     */
    public RMIQuery createQuerySPARQL(Namespaces namespaces, java.lang.String sparqlQuery) throws KAON2Exception, RemoteException;
    
}
