/*
 * Client-side Reasoner that pairs a local Ontology with a remote RMIReasoner and forwards each
 * call to it. A RemoteException becomes a KAON2Exception with the same message, except in dispose,
 * which ignores it. Tracing is rejected outright. Every query-building overload ends in the array
 * form of createQuery, which asks the server for an RMIQuery and wraps it, together with this
 * reasoner, in an RMIQueryLocal. The list overloads convert their lists to arrays; the
 * formula-array form builds a conjunction locally; the predicate form builds one literal over
 * fresh variables. The SPARQL form reads its variables and construct pattern back from the remote
 * query.
 */
package org.semanticweb.kaon2.server.rmi;

import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.util.List;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.reasoner.Query;
import org.semanticweb.kaon2.api.reasoner.Reasoner;
import org.semanticweb.kaon2.api.reasoner.SubsumptionHierarchy;

/**
 * A wrapper around an {@link RMIReasoner}, allowing method calls to be forwarded.
 */
public class RMIReasonerLocal implements Reasoner {
    /**
     * Passed as dontCareNo2Closure by the convenience overloads: an empty array rather than null.
     */
    protected static final Formula[] NO_FORMULAE=new Formula[0];

    /**
     * RMIQueryLocal reads this ontology's physical URI to decide whether stored results can stay
     * on the server.
     */
    protected final Ontology m_ontology;
    protected final RMIReasoner m_rmiReasoner;

    public RMIReasonerLocal(Ontology ontology,RMIReasoner rmiReasoner) {
        m_ontology=ontology;
        m_rmiReasoner=rmiReasoner;
    }

    public Ontology getOntology() {
        return m_ontology;
    }

    public void dispose() {
        try {
            m_rmiReasoner.dispose();
        } catch (RemoteException e) {
            // ignore
        }
    }

    public void interrupt() throws KAON2Exception {
        try {
            m_rmiReasoner.interrupt();
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communication.",e);
        }
    }

    public void setParameter(java.lang.String name, java.lang.Object value) throws KAON2Exception {
        try {
            m_rmiReasoner.setParameter(name,value);
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communication.",e);
        }
    }

    public java.lang.Object getParameter(java.lang.String name) throws KAON2Exception {
        try {
            return m_rmiReasoner.getParameter(name);
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communication.",e);
        }
    }

    /**
     * Always throws, whatever the arguments, because the reasoner is remote.
     */
    public void setTrace(java.lang.String traceName, boolean enable, PrintWriter targetWriter, Namespaces namespaces) throws KAON2Exception {
        throw new KAON2Exception("Tracing is not supported for remote reasoners.");
    }

    public boolean isTBoxRBoxSatisfiable() throws KAON2Exception, InterruptedException {
        try {
            return m_rmiReasoner.isTBoxRBoxSatisfiable();
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communication.",e);
        }
    }

    public boolean subsumedBy(Description description1, Description description2) throws KAON2Exception, InterruptedException {
        try {
            return m_rmiReasoner.subsumedBy(description1,description2);
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communication.",e);
        }
    }

    public boolean equivalent(Description description1, Description description2) throws KAON2Exception, InterruptedException {
        try {
            return m_rmiReasoner.equivalent(description1,description2);
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communication.",e);
        }
    }

    public boolean isSatisfiable(Description description) throws KAON2Exception, InterruptedException {
        try {
            return m_rmiReasoner.isSatisfiable(description);
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communication.",e);
        }
    }
    public boolean isSatisfiable() throws KAON2Exception, InterruptedException {
        try {
            return m_rmiReasoner.isSatisfiable();
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communication.",e);
        }
    }

    public SubsumptionHierarchy getSubsumptionHierarchy() throws KAON2Exception, InterruptedException {
        try {
            return m_rmiReasoner.getSubsumptionHierarchy();
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communication.",e);
        }
    }

    public List<Rule> getReductionToDisjunctiveDatalog(boolean includeIndividualEqualityRules, boolean includeDifferentFromForUNA, boolean includeSameAsHorizontalPropagation, boolean includeObjectPropertyAsymmetry) throws KAON2Exception, InterruptedException {
        try {
            return m_rmiReasoner.getReductionToDisjunctiveDatalog(includeIndividualEqualityRules,includeDifferentFromForUNA,includeSameAsHorizontalPropagation,includeObjectPropertyAsymmetry);
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communication.",e);
        }
    }

    public List<Rule> getReductionToDLP(boolean includeIndividualEqualityRules, boolean includeDifferentFromForUNA, boolean includeSameAsHorizontalPropagation, boolean includeObjectPropertyAsymmetry) throws KAON2Exception, InterruptedException {
        try {
            return m_rmiReasoner.getReductionToDLP(includeIndividualEqualityRules,includeDifferentFromForUNA,includeSameAsHorizontalPropagation,includeObjectPropertyAsymmetry);
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communication.",e);
        }
    }

    public Query createQuery(Formula f, Variable [] distinguishedVariables, Formula [] dontCareNo2Closure, Literal [] constructPattern) throws KAON2Exception {
        try {
            RMIQuery rmiQuery=m_rmiReasoner.createQuery(f,distinguishedVariables,dontCareNo2Closure,constructPattern);
            // The query formula comes from the remote query, which costs one more round trip. The
            // distinguished variables and construct pattern are the caller's own arrays.
            return new RMIQueryLocal(this,rmiQuery,rmiQuery.getQueryFormula(),distinguishedVariables,constructPattern);
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communication.",e);
        }
    }

    /**
     * distinguishedVariables must be non-null. A null dontCareNo2Closure or constructPattern
     * becomes a null array. Each toArray fills the pre-sized array it receives.
     */
    public Query createQuery(Formula f, java.util.List<Variable> distinguishedVariables, java.util.List<? extends Formula> dontCareNo2Closure, java.util.List<Literal> constructPattern) throws KAON2Exception {
        Variable[] distinguishedVariables2=new Variable[distinguishedVariables.size()];
        distinguishedVariables.toArray(distinguishedVariables2);

        Formula[] dontCareNo2Closure2;
        if (dontCareNo2Closure==null)
            dontCareNo2Closure2=null;
        else {
            dontCareNo2Closure2=new Formula[dontCareNo2Closure.size()];
            dontCareNo2Closure.toArray(dontCareNo2Closure2);
        }

        Literal[] constructPattern2;
        if (constructPattern==null)
            constructPattern2=null;
        else {
            constructPattern2=new Literal[constructPattern.size()];
            constructPattern.toArray(constructPattern2);
        }

        return createQuery(f,distinguishedVariables2,dontCareNo2Closure2,constructPattern2);
    }

    /**
     * The conjunction is built locally with the factory and then shipped to the server as one
     * formula, with no construct pattern.
     */
    public Query createQuery(Formula[] formulae, Variable[] distinguishedVariables) throws KAON2Exception {
        Formula query=KAON2Manager.factory().conjunction(formulae);
        return createQuery(query,distinguishedVariables,NO_FORMULAE,null);
    }

    /**
     * Lists are copied into arrays of equal size and handed to the formula-array overload, which
     * builds the conjunction.
     */
    public Query createQuery(java.util.List<? extends Formula> formulae, java.util.List<Variable> distinguishedVariables) throws KAON2Exception {
        Formula[] formulae2=new Formula[formulae.size()];
        formulae.toArray(formulae2);

        Variable[] distinguishedVariables2=new Variable[distinguishedVariables.size()];
        distinguishedVariables.toArray(distinguishedVariables2);

        return createQuery(formulae2,distinguishedVariables2);
    }
    
    /**
     * One variable is made for each argument position, named by its index. For arity 2, this gives
     * X0 at index 0 and X1 at index 1, and both become distinguished variables in that order. The
     * loop runs downward, but since each index is set once, the direction does not change the
     * result.
     */
    public Query createQuery(Predicate predicate) throws KAON2Exception {
        Term[] terms=new Term[predicate.getArity()];
        Variable[] distinguishedVariables=new Variable[predicate.getArity()];
        for (int i=predicate.getArity()-1; i>=0; i--) {
            Variable v=KAON2Manager.factory().variable("X"+i);
            terms[i]=v;
            distinguishedVariables[i]=v;
        }
        // The single literal over the predicate and these variables, with the first factory
        // argument true, forms the whole query.
        Formula f=KAON2Manager.factory().literal(true,predicate,terms);
        return createQuery(f,distinguishedVariables,NO_FORMULAE,null);
    }

    public Query createQuerySPARQL(Namespaces namespaces, java.lang.String sparqlQuery) throws KAON2Exception {
        try {
            RMIQuery rmiQuery=m_rmiReasoner.createQuerySPARQL(namespaces,sparqlQuery);
            // The client holds only the SPARQL text, so the query formula, distinguished variables
            // and construct pattern are all fetched from the remote query, in three separate
            // remote calls.
            return new RMIQueryLocal(this,rmiQuery,rmiQuery.getQueryFormula(),rmiQuery.getDistinguishedVariables(),rmiQuery.getConstructPattern());
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communication.",e);
        }
    }
}
