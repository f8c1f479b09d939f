/*
 * Exposes a server-side OntologySource over RMI. Most remote calls pass straight through to the
 * wrapped source or to its extensional database, while cursors and tuple streams are returned as
 * their own exported objects. The object listens to the source and forwards each ontology change
 * to every registered remote client, dropping any client whose callback throws RemoteException.
 * Transactions started here are recorded with the lease manager, which later calls
 * transactionExpired for leases that run out. The object observes the server context and unexports
 * itself when it is told "shutdown".
 */
package org.semanticweb.kaon2.server.rmi;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.Cursor;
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
import org.semanticweb.kaon2.apicore.OntologySource;
import org.semanticweb.kaon2.apicore.OntologySourceExtensionalDatabase;
import org.semanticweb.kaon2.apicore.TransactionID;
import org.semanticweb.kaon2.datalog.PredicateInfo;
import org.semanticweb.kaon2.datalog.ProgramContext;
import org.semanticweb.kaon2.datalog.TupleStream;
import org.semanticweb.kaon2.datalog.storage.TupleTable;
import org.semanticweb.kaon2.datalog.storage.TupleTableSetIndex;
import org.semanticweb.kaon2.server.context.ServerContext;
import org.semanticweb.kaon2.util.InterruptFlag;

/**
 * RMI server implementation of the OntologySource API.
 */
public class RMIOntologySourceImpl extends UnicastRemoteObject implements RMIOntologySource,OntologySource.OntologySourceListener,Observer,Unreferenced {

    protected final ServerContext m_serverContext;
    protected final TransactionLeaseManager m_transactionLeaseManager;
    protected final OntologySource m_ontologySource;
    protected final OntologySourceExtensionalDatabase m_extensionalDatabase;
    /**
     * Copy-on-write array of callback clients: add and remove build a new array instead of editing
     * this one, always while holding this object's lock; it starts out empty.
     */
    protected RMIOntologySourceClient[] m_clients;

    public RMIOntologySourceImpl(ServerContext serverContext,TransactionLeaseManager transactionLeaseManager,OntologySource ontologySource) throws KAON2Exception, RemoteException {
        m_serverContext = serverContext;
        m_serverContext.addObserver(this);
        m_transactionLeaseManager = transactionLeaseManager;
        m_ontologySource = ontologySource;
        m_extensionalDatabase = m_ontologySource.getExtensionalDatabase();
        m_clients = new RMIOntologySourceClient[0];
        m_ontologySource.addOntologySourceListener(this);
    }

    public void update(Observable observable, Object object) {
        // Only a "shutdown" notice from this object's own context counts; other observables and
        // messages are ignored.
        if (observable==m_serverContext && "shutdown".equals(object)) {
            m_serverContext.deleteObserver(this);
            try {
                // Passing true unexports even while calls are pending or running; a failure to
                // unexport is ignored because the server is going down anyway.
                UnicastRemoteObject.unexportObject(this,true);
            }
            catch (RemoteException e) {
            }
        }
    }


    public void unreferenced() {
        // The RMI runtime calls this when no remote client holds a reference any longer; leaving
        // the observer list stops the context from keeping this object reachable.
        m_serverContext.deleteObserver(this);
    }

    public void startTransaction(RMIOntologySourceClient client,TransactionID transactionID,long timeout) throws KAON2Exception, RemoteException {
        // The source transaction starts first, so a start that throws leaves no lease behind.
        m_ontologySource.startTransaction(transactionID,timeout);
        m_transactionLeaseManager.addTransaction(client,this,transactionID);
    }

    public void endTransaction(TransactionID transactionID) throws KAON2Exception, RemoteException {
        // If ending the source transaction throws, the lease is not removed, because the removal
        // on the next line is never reached.
        m_ontologySource.endTransaction(transactionID);
        m_transactionLeaseManager.removeTransaction(transactionID);
    }

    /**
     *  Called by the transaction lease manager.
     */
    public void transactionExpired(RMIOntologySourceClient client,TransactionID transactionID) {
        // Only the client removal holds the lock; ending the transaction runs outside it, so
        // change notifications are not held up while the transaction ends.
        synchronized(this) {
            removeClient(client);
        }
        try {
            // An error here is swallowed because the expired transaction is being abandoned and
            // there is no caller to report it to.
            m_ontologySource.endTransaction(transactionID);
        }
        catch (KAON2Exception doNotCare) {
        }
    }

    public synchronized void addOntologySourceClient(RMIOntologySourceClient client) throws RemoteException {
        int length=m_clients.length;
        // Clients are compared with equals, so registering the same client twice is a no-op.
        for (int i=0;i<length;i++)
            if (m_clients[i].equals(client))
                return;
        // Example: with clients [a,b], adding c builds a new array of length 3 that holds [a,b,c]
        // and then swaps it in.
        RMIOntologySourceClient[] clients=new RMIOntologySourceClient[length+1];
        System.arraycopy(m_clients,0,clients,0,length);
        clients[length]=client;
        m_clients=clients;
    }

    public synchronized void removeOntologySourceClient(RMIOntologySourceClient client) throws RemoteException {
        removeClient(client);
    }

    /**
     * Removes only the first entry equal to the client and does nothing for an unknown one;
     * callers must hold this object's lock.
     */
    protected void removeClient(RMIOntologySourceClient client) {
        int length=m_clients.length;
        for (int i=0;i<length;i++)
            if (m_clients[i].equals(client)) {
                removeClient(i);
                return;
            }
    }

    /**
     * Precondition: 0 <= index < length. Example: length 4, index 1 copies slot 0, then slots 2..3
     * into positions 1..2, giving an array of length 3.
     */
    protected void removeClient(int index) {
        int length=m_clients.length;
        RMIOntologySourceClient[] clients=new RMIOntologySourceClient[length-1];
        System.arraycopy(m_clients,0,clients,0,index);
        System.arraycopy(m_clients,index+1,clients,index,length-index-1);
        m_clients=clients;
    }

    public synchronized void ontologyUpdated(List<OntologyChangeEvent> changes,Set<Entity> addedEntities,Set<Entity> removedEntities) {
        // The loop walks backwards so that removing slot i only shifts entries that have already
        // been notified; a forward loop would skip the client that moves into slot i.
        for(int i=m_clients.length-1;i>=0;i--) {
            RMIOntologySourceClient client=m_clients[i];
            try {
                client.ontologyUpdated(changes,addedEntities,removedEntities);
            }
            catch (RemoteException e) {
                removeClient(i);
            }
        }
    }

    public synchronized void ontologyPropertyUpdated(OntologyChangeEvent.ChangeType changeType,String propertyName,String value) {
        // Uses the same backwards walk and drop-on-RemoteException rule as ontologyUpdated.
        for(int i=m_clients.length-1;i>=0;i--) {
            RMIOntologySourceClient client=m_clients[i];
            try {
                client.ontologyPropertyUpdated(changeType,propertyName,value);
            }
            catch (RemoteException e) {
                removeClient(i);
            }
        }
    }

    public boolean getDuplicateAxiomsThrowException() throws KAON2Exception, RemoteException {
        return m_ontologySource.getDuplicateAxiomsThrowException();
    }
    public void setDuplicateAxiomsThrowException(boolean duplicateAxiomsThrowException) throws KAON2Exception, RemoteException {
        m_ontologySource.setDuplicateAxiomsThrowException(duplicateAxiomsThrowException);
    }
    public String getOntologyURI() throws KAON2Exception, RemoteException {
        return m_ontologySource.getOntologyURI();
    }
    public String getPhysicalURI() throws KAON2Exception, RemoteException {
        return m_ontologySource.getPhysicalURI();
    }
    public Map<String,Set<String>> getOntologyProperties() throws KAON2Exception, RemoteException {
        return m_ontologySource.getOntologyProperties();
    }
    public void addOntologyProperty(String name,String value) throws KAON2Exception, RemoteException {
        m_ontologySource.addOntologyProperty(name,value);
    }
    public void removeOntologyProperty(String name,String value) throws KAON2Exception, RemoteException {
        m_ontologySource.removeOntologyProperty(name,value);
    }
    public boolean containsAxiom(Axiom axiom) throws KAON2Exception, RemoteException {
        return m_ontologySource.containsAxiom(axiom);
    }
    public boolean containsEntity(Entity entity) throws KAON2Exception, RemoteException {
        return m_ontologySource.containsEntity(entity);
    }
    public void applyChanges(List<OntologyChangeEvent> changes) throws KAON2Exception, RemoteException {
        m_ontologySource.applyChanges(changes);
    }
    public int getResultSizeForRequest(Map<String,Object> params) throws KAON2Exception, RemoteException {
        return m_ontologySource.getResultSizeForRequest(params);
    }
    public <T> Set<T> getResultForRequest(Map<String,Object> params) throws KAON2Exception, RemoteException {
        return m_ontologySource.getResultForRequest(params);
    }
    public <T> Set<T> getResultForRequest(Map<String,Object> params,int offset,int limit) throws KAON2Exception, RemoteException {
        return m_ontologySource.getResultForRequest(params,offset,limit);
    }
    public <T> RMICursor<T> createCursor(Map<String,Object> params) throws KAON2Exception, RemoteException {
        // The local cursor stays on the server; the client gets a remote handle and pulls results
        // through it in windows.
        Cursor<T> localCursor=m_ontologySource.createCursor(params);
        return new RMICursorImpl<T>(localCursor);
    }
    public void persist() throws KAON2Exception, RemoteException {
        m_ontologySource.persist();
    }
    public boolean shouldUseRemoteReasoner() throws KAON2Exception, RemoteException {
        // Returns true when the ontology has no owl:imports property or when every imported URI is
        // available on the server. Example: imports {A,B} with only A available returns false as
        // soon as B is checked.
        Set<String> imports=m_ontologySource.getOntologyProperties().get("http://www.w3.org/2002/07/owl#imports");
        if (imports!=null) {
            String[] availableOntologyURIs=m_serverContext.getAvailableOntologyURIs();
            for (String importURI : imports)
                if (!contains(importURI,availableOntologyURIs))
                    return false;
        }
        return true;
    }
    protected boolean contains(String importURI,String[] ontologyURIs) {
        // Linear scan with exact string equality; an empty array yields false.
        int length=ontologyURIs.length;
        for (int i=length-1;i>=0;i--)
            if (ontologyURIs[i].equals(importURI))
                return true;
        return false;
    }
    public RMIReasoner createRemoteReasoner() throws KAON2Exception,RemoteException {
        // Each call builds a new reasoner bound to this ontology's URI.
        return new RMIReasonerImpl(m_serverContext,m_ontologySource.getOntologyURI());
    }
    public Set<Description> getComplexABoxDescriptions() throws KAON2Exception,RemoteException {
        return m_ontologySource.getComplexABoxDescriptions();
    }

    /**
     * Remote handle over a server-side cursor; it closes the cursor itself when the RMI runtime
     * reports that no client references it.
     */
    protected class RMICursorImpl<E> extends UnicastRemoteObject implements RMICursor<E>,Unreferenced {

        protected Cursor<E> m_cursor;
        /**
         * One list is reused for every window; RMI serialises the returned list, so each caller
         * receives its own copy.
         */
        protected List<E> m_lastWindow;

        public RMICursorImpl(Cursor<E> cursor) throws RemoteException {
            m_cursor=cursor;
            m_lastWindow=new ArrayList<E>();
        }

        public void unreferenced() {
            try {
                close();
            }
            catch (KAON2Exception e) {
            }
            catch (RemoteException e) {
            }
        }

        public int size() throws KAON2Exception, RemoteException {
            return m_cursor.size();
        }

        public List<E> getNextWindow(int size) throws KAON2Exception, RemoteException {
            // A null return, rather than an empty list, signals that the cursor is exhausted.
            if (!m_cursor.hasNext())
                return null;

            m_lastWindow.clear();
            // hasNext is tested before size is counted down, so no element is taken and dropped.
            // Example: size 3 with 5 elements left yields 3 and leaves 2; a size of 0 or less
            // yields an empty list.
            while (m_cursor.hasNext() && size-->0)
                m_lastWindow.add(m_cursor.next());

            return m_lastWindow;
        }

        public void close() throws KAON2Exception, RemoteException {
            // Closing twice is harmless: the first close nulls the cursor. The finally block nulls
            // both fields even if the underlying close throws.
            if (m_cursor!=null) {
                try {
                    m_cursor.close();
                } finally {
                    m_cursor=null;
                    m_lastWindow=null;
                }
            }
        }
    }

    /////////////////// EXTENSIONAL DATABASE EVALUATION AND REASONING ///////////////////

    public ExtensionalDatabaseDescriptor describeExtensionalDatabase() throws RemoteException {
        // Copies the database's predicate handles and one flag into a descriptor that can be sent
        // to the client.
        ExtensionalDatabaseDescriptor result=new ExtensionalDatabaseDescriptor();
        result.m_herbrandUniverse=m_extensionalDatabase.getHerbrandUniversePredicate();
        result.m_descriptionExtension=m_extensionalDatabase.getDescriptionExtensionPredicate();
        result.m_objectPropertyExtension=m_extensionalDatabase.getObjectPropertyExtensionPredicate();
        result.m_dataPropertyExtension=m_extensionalDatabase.getDataPropertyExtensionPredicate();
        result.m_annotationPropertyExtension=m_extensionalDatabase.getAnnotationPropertyExtensionPredicate();
        result.m_sameIndividualExtension=m_extensionalDatabase.getSameIndividualExtensionPredicate();
        result.m_differentIndividualsExtension=m_extensionalDatabase.getDifferentIndividualsExtensionPredicate();
        result.m_canContainBadRepresentativeObjects=m_extensionalDatabase.canContainBadRepresentativeObjects();
        return result;
    }

    public boolean hasEmptyExtension(Description description) throws KAON2Exception, RemoteException {
        return m_extensionalDatabase.hasEmptyExtension(description);
    }

    public boolean hasEmptyExtension(ObjectProperty objectProperty) throws KAON2Exception, RemoteException {
        return m_extensionalDatabase.hasEmptyExtension(objectProperty);
    }

    public boolean hasEmptyExtension(AnnotationProperty annotationProperty) throws KAON2Exception, RemoteException {
        return m_extensionalDatabase.hasEmptyExtension(annotationProperty);
    }

    public boolean hasEmptyExtension(DataProperty dataProperty) throws KAON2Exception, RemoteException {
        return m_extensionalDatabase.hasEmptyExtension(dataProperty);
    }

    public boolean hasEmptyExtensionSameIndividual() throws KAON2Exception, RemoteException {
        return m_extensionalDatabase.hasEmptyExtensionSameIndividual();
    }

    public boolean hasEmptyExtensionDifferentIndividuals() throws KAON2Exception, RemoteException {
        return m_extensionalDatabase.hasEmptyExtensionDifferentIndividuals();
    }

    public boolean objectsAreUnequal(Object object1,Object object2) throws KAON2Exception, RemoteException {
        return m_extensionalDatabase.objectsAreUnequal(object1,object2);
    }

    public PredicateDescriptor describePredicate(Predicate predicate) throws KAON2Exception, RemoteException {
        PredicateInfo predicateInfo=m_extensionalDatabase.getPredicateInfo(predicate);
        // Null tells the client that the database has no information about this predicate.
        if (predicateInfo==null)
            return null;

        PredicateDescriptor result=new PredicateDescriptor();
        result.m_containsDisjunctions=predicateInfo.getContainsDisjunctions();
        result.m_actualArity=predicateInfo.getActualArity();
        result.m_isBuiltIn=predicateInfo.isBuiltIn();
        return result;
    }

    public int getBindingGoodness(Predicate predicate,Literal queryLiteral,boolean[] boundPositions) throws KAON2Exception, RemoteException {
        PredicateInfo predicateInfo=m_extensionalDatabase.getPredicateInfo(predicate);
        return predicateInfo.getBindingGoodness(queryLiteral,boundPositions);
    }

    public RMITupleStream createTupleStream(Literal[] bodyLiterals,Variable[] inputBindings,Variable[] queryVariables,int maxLevelOfParallelism) throws KAON2Exception, RemoteException {
        // The bindings stream has one column per input binding variable. A fresh ProgramContext is
        // created per stream and cleared after each evaluation. Evaluation runs with no interrupt
        // flag.
        BindingsTupleStream bindingsTupleStream=new BindingsTupleStream(inputBindings.length);
        ProgramContext programContext=new ProgramContext();
        TupleStream wrappedStream=m_extensionalDatabase.createTupleStream(null,InterruptFlag.NO_INTERRUPT,programContext,bodyLiterals,bindingsTupleStream,inputBindings,queryVariables,maxLevelOfParallelism);
        return new RMITupleStreamImpl(programContext,wrappedStream,bindingsTupleStream);
    }

    /**
     * Re-runs the wrapped evaluation once for each batch of bindings the client sends and gathers
     * every answer row into one reused table.
     */
    protected static class RMITupleStreamImpl extends UnicastRemoteObject implements RMITupleStream {

        /**
         * Holds the one-column row used for arity-zero answers, since the result table has at
         * least one column.
         */
        protected static final Object[] DUMMY_TUPLE={null};

        protected final ProgramContext m_programContext;
        protected final TupleStream m_wrappedStream;
        protected final TupleTableSetIndex m_result;
        protected final BindingsTupleStream m_bindingsStream;

        public RMITupleStreamImpl(ProgramContext programContext,TupleStream wrappedStream,BindingsTupleStream bindingsStream) throws RemoteException {
            m_programContext=programContext;
            m_wrappedStream=wrappedStream;
            m_bindingsStream=bindingsStream;
            // Math.max keeps the table arity at least 1 so that arity-zero streams can still
            // record a row.
            m_result=new TupleTableSetIndex(new TupleTable(Math.max(1,m_wrappedStream.getArity())));
        }

        public TupleTable computeResultForBindings(TupleTable bindings) throws KAON2Exception, RemoteException {
            // The new bindings must be set and the old results cleared before start, because start
            // reads the bindings and the result table is reused across calls.
            m_bindingsStream.setBindings(bindings);
            m_result.clear();
            m_wrappedStream.start();
            try {
                // For arity zero the result is either empty or one dummy row. The dummy row is
                // added when the bindings stream has not passed its last tuple once the wrapped
                // stream has started.
                if (m_wrappedStream.getArity()==0) {
                    if (!m_bindingsStream.afterLast())
                        m_result.addTuple(DUMMY_TUPLE,null);
                }
                else {
                    // The buffer array is fetched once and read again after each next call.
                    // Example: three answer rows lead to three addTuple calls.
                    Object[] tupleBuffer=m_wrappedStream.tupleBuffer();
                    while (!m_wrappedStream.afterLast()) {
                        m_result.addTuple(tupleBuffer,null);
                        m_wrappedStream.next();
                    }
                }
            }
            finally {
                // The nested finally blocks stop the stream even if the loop throws, and clear the
                // program context even if stop throws, so the next call starts from a clean
                // context.
                try {
                    m_wrappedStream.stop();
                }
                finally {
                    m_programContext.clear();
                }
            }
            // The same table object is returned on every call and its contents are replaced by the
            // next call.
            return m_result.getTupleTable();
        }
    }

    /**
     * Presents the rows of a client-supplied TupleTable as a TupleStream: an index walks the used
     * slots and copies each row into one shared buffer.
     */
    protected static class BindingsTupleStream implements TupleStream {

        protected final int m_arity;
        protected final Object[] m_tupleBuffer;
        protected TupleTable m_bindings;
        protected int m_currentBindingsTuple;
        protected int m_numberOfBindingsTuples;

        public BindingsTupleStream(int arity) {
            m_arity=arity;
            m_tupleBuffer=new Object[m_arity];
        }

        public void setBindings(TupleTable bindings) {
            m_bindings=bindings;
            // The row count is the table's used slots; with zero rows the stream is past its last
            // row as soon as it starts.
            m_numberOfBindingsTuples=m_bindings.getNumberOfUsedSlots();
        }

        public int getArity() {
            return m_arity;
        }

        public void start() {
            // start rewinds to row 0 and loads it into the buffer, unless the table has no rows.
            m_currentBindingsTuple=0;
            if (!afterLast())
                m_bindings.getTuple(m_currentBindingsTuple,m_tupleBuffer,m_arity);
        }

        public void stop() {
            // Drops the table reference; computeResultForBindings sets it again before each start,
            // while the row count from the last setBindings is kept.
            m_bindings=null;
        }

        public Object[] tupleBuffer() {
            return m_tupleBuffer;
        }

        public boolean afterLast() {
            return m_currentBindingsTuple>=m_numberOfBindingsTuples;
        }

        public void next() throws KAON2Exception {
            // Example with 2 rows: start loads row 0; next moves to 1 and loads it; next moves to
            // 2, is past the end and loads nothing; further calls change nothing.
            if (!afterLast()) {
                m_currentBindingsTuple++;
                if (!afterLast())
                    m_bindings.getTuple(m_currentBindingsTuple,m_tupleBuffer,m_arity);
            }
        }

        public int getNumberOfConsumedTuples() throws KAON2Exception {
            // The count equals the current index, so in the 2-row example above it reports 2 once
            // the stream is exhausted.
            return m_currentBindingsTuple;
        }
    }
}
