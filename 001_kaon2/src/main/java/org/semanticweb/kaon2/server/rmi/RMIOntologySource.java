/*
 * Declares the remote operations a client can run against an ontology held on an RMI server. They
 * cover transactions, change callbacks, ontology properties, axiom and entity tests, applying
 * changes, request-based queries, reasoner hand-off, and datalog-level access to extensional
 * predicates and tuple streams. The nested descriptor classes are Serializable, so they travel by
 * value. The nested Remote interfaces travel as remote references, so calls on a cursor, a tuple
 * stream or a client callback go back over the network. Each method declares RemoteException, as
 * java.rmi requires of remote interface methods.
 */
package org.semanticweb.kaon2.server.rmi;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.Entity;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.OntologyChangeEvent;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.owl.elements.AnnotationProperty;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.apicore.TransactionID;
import org.semanticweb.kaon2.datalog.storage.TupleTable;

public interface RMIOntologySource extends Remote {
    
    /**
     * Takes a transaction ID that endTransaction later receives. The client is passed along so the
     * server holds a reference to the party owning the transaction.
     */
    public void startTransaction(RMIOntologySourceClient client,TransactionID transactionID,long timeout) throws KAON2Exception,RemoteException;
    public void endTransaction(TransactionID transactionID) throws KAON2Exception,RemoteException;
    
    /**
     * The client is a Remote object, so the server keeps a stub and reaches it by calls back
     * across the network.
     */
    public void addOntologySourceClient(RMIOntologySourceClient client) throws RemoteException;
    public void removeOntologySourceClient(RMIOntologySourceClient client) throws RemoteException;
    
    public boolean getDuplicateAxiomsThrowException() throws KAON2Exception,RemoteException;
    public void setDuplicateAxiomsThrowException(boolean duplicateAxiomsThrowException) throws KAON2Exception,RemoteException;
    public String getOntologyURI() throws KAON2Exception,RemoteException;
    public String getPhysicalURI() throws KAON2Exception,RemoteException;
    public Map<String,Set<String>> getOntologyProperties() throws KAON2Exception,RemoteException;
    public void addOntologyProperty(String property,String value) throws KAON2Exception,RemoteException;
    public void removeOntologyProperty(String property,String value) throws KAON2Exception,RemoteException;
    public boolean containsAxiom(Axiom axiom) throws KAON2Exception,RemoteException;
    public boolean containsEntity(Entity object) throws KAON2Exception,RemoteException;
    /**
     * The whole list crosses the network in one remote call, so each change event must be
     * serializable.
     */
    public void applyChanges(List<OntologyChangeEvent> changes) throws KAON2Exception,RemoteException;
    /**
     * The request is a map sent by value. The four methods below return its size, its full result
     * set, a slice by offset and limit, or a cursor.
     */
    public int getResultSizeForRequest(Map<String,Object> request) throws KAON2Exception,RemoteException;
    public <T> Set<T> getResultForRequest(Map<String,Object> request) throws KAON2Exception,RemoteException;
    public <T> Set<T> getResultForRequest(Map<String,Object> request,int offset,int limit) throws KAON2Exception,RemoteException;
    /**
     * The cursor stays on the server and elements are pulled in windows, which avoids copying a
     * large result in one reply.
     */
    public <T> RMICursor<T> createCursor(Map<String,Object> request) throws KAON2Exception,RemoteException;
    public void persist() throws KAON2Exception,RemoteException;
    
	public boolean shouldUseRemoteReasoner() throws KAON2Exception,RemoteException;
	/**
	 * Returns a remote reference, so reasoning calls run on the server side.
	 */
	public RMIReasoner createRemoteReasoner() throws KAON2Exception,RemoteException;
	
    public Set<Description> getComplexABoxDescriptions() throws KAON2Exception,RemoteException;
    /**
     * Declares only RemoteException, unlike the other query methods.
     */
    public ExtensionalDatabaseDescriptor describeExtensionalDatabase() throws RemoteException;
    public boolean hasEmptyExtension(Description description) throws KAON2Exception,RemoteException;
    public boolean hasEmptyExtension(ObjectProperty objectProperty) throws KAON2Exception,RemoteException;
    public boolean hasEmptyExtension(AnnotationProperty annotationProperty) throws KAON2Exception,RemoteException;
    public boolean hasEmptyExtension(DataProperty dataProperty) throws KAON2Exception,RemoteException;
    public boolean hasEmptyExtensionSameIndividual() throws KAON2Exception,RemoteException;
    public boolean hasEmptyExtensionDifferentIndividuals() throws KAON2Exception,RemoteException;
    public boolean objectsAreUnequal(Object first,Object second) throws KAON2Exception,RemoteException;
    
    public PredicateDescriptor describePredicate(Predicate predicate) throws KAON2Exception,RemoteException;
    /**
     * The boundData array is serialized to the server, so any change the server makes to it is not
     * seen by the caller.
     */
    public int getBindingGoodness(Predicate predicate,Literal literal,boolean[] boundData) throws KAON2Exception,RemoteException;
    /**
     * The three arrays and blockSize are copied to the server. The returned stream is a remote
     * reference evaluated there.
     */
    public RMITupleStream createTupleStream(Literal[] inputOnlyQueries,Variable[] inputOnlyVariables,Variable[] inputOutputVariables,int blockSize) throws KAON2Exception,RemoteException;
    
    /**
     * Public fields filled on the server and read by the client after copying. The fixed
     * serialVersionUID must match on both ends for deserialization to succeed.
     */
    public static class PredicateDescriptor implements Serializable {
        private static final long serialVersionUID=2856014844863604649L;
        
        public boolean m_containsDisjunctions;
        public int m_actualArity;
        public boolean m_isBuiltIn;
    }
    
    /**
     * Holds one predicate per kind of extension, matching the hasEmptyExtension overloads above,
     * plus a flag taken from the server.
     */
    public static class ExtensionalDatabaseDescriptor implements Serializable {
        private static final long serialVersionUID=1483976595859462127L;

        public Predicate m_herbrandUniverse;
        public Predicate m_descriptionExtension;
        public Predicate m_objectPropertyExtension;
        public Predicate m_dataPropertyExtension;
        public Predicate m_annotationPropertyExtension;
        public Predicate m_sameIndividualExtension;
        public Predicate m_differentIndividualsExtension;
        public boolean m_canContainBadRepresentativeObjects;
    }
    
    public interface RMITupleStream extends Remote {
        /**
         * Each call ships one table of bindings and returns one result table in a single round
         * trip.
         */
        public TupleTable computeResultForBindings(TupleTable bindings) throws KAON2Exception,RemoteException;
    }

    public interface RMICursor<E> extends Remote {
        public int size() throws KAON2Exception,RemoteException;
        /**
         * Returns a list of at most windowSize elements per call; close ends the cursor whose
         * state lives on the server.
         */
        public List<E> getNextWindow(int windowSize) throws KAON2Exception,RemoteException;
        public void close() throws KAON2Exception,RemoteException;
    }

    /**
     * Implemented by callers and handed to the server, which calls these methods to push updates
     * to them.
     */
    public interface RMIOntologySourceClient extends Remote {
        public void ontologyUpdated(List<OntologyChangeEvent> performedChanges,Set<Entity> addedEntities,Set<Entity> removedEntities) throws RemoteException;
        public void ontologyPropertyUpdated(OntologyChangeEvent.ChangeType changeType,String property,String value) throws RemoteException;
        /**
         * Returns nothing, so a normal return is the only signal; an unreachable client shows up
         * as a RemoteException.
         */
        public void isAlive() throws RemoteException;
    }

}
