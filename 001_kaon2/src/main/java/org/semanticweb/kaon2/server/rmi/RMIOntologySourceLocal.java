/*
 * Makes an ontology source that lives behind Java RMI usable locally as an OntologySource and as
 * an extensional database for datalog evaluation. Most methods forward to the remote object and
 * wrap any RemoteException in a KAON2Exception. The object is itself exported as a remote object
 * and registers with the remote source on construction, so the server can call back
 * ontologyUpdated and ontologyPropertyUpdated, which are fanned out to local listeners. Some data
 * is held locally: the extensional database descriptor fetched once, a lazily filled ontology
 * property map cleared on every property change, and a per-predicate info cache. Cursors and tuple
 * streams pull results in windows of 100, and tuple streams replace disjunct tables with
 * serializable index placeholders on the way out and restore them on the way back.
 */
package org.semanticweb.kaon2.server.rmi;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import org.semanticweb.kaon2.api.reasoner.Reasoner;
import org.semanticweb.kaon2.apicore.OntologyCore;
import org.semanticweb.kaon2.apicore.OntologySource;
import org.semanticweb.kaon2.apicore.OntologySourceExtensionalDatabase;
import org.semanticweb.kaon2.apicore.TransactionID;
import org.semanticweb.kaon2.datalog.DatalogMonitor;
import org.semanticweb.kaon2.datalog.ExtensionalDatabase;
import org.semanticweb.kaon2.datalog.PredicateInfo;
import org.semanticweb.kaon2.datalog.ProgramContext;
import org.semanticweb.kaon2.datalog.TupleStream;
import org.semanticweb.kaon2.datalog.disjunction.DisjunctManager;
import org.semanticweb.kaon2.datalog.disjunction.DisjunctTable;
import org.semanticweb.kaon2.datalog.storage.TupleTable;
import org.semanticweb.kaon2.datalog.storage.TupleTableSetIndex;
import org.semanticweb.kaon2.datalog.stream.SingleTupleStream;
import org.semanticweb.kaon2.util.InterruptFlag;

public class RMIOntologySourceLocal extends UnicastRemoteObject
        implements OntologySource, RMIOntologySource.RMIOntologySourceClient, OntologySourceExtensionalDatabase {

    /**
     * Empty input-variable list used by the overload without a bindings stream, together with a
     * single zero-ary bindings tuple, so the remote query is evaluated exactly once.
     */
    protected static final Variable[] NO_BINDINGS = new Variable[0];

    /**
     * Counts holders through addReference and removeReference; it starts at zero, and only a
     * decrement that lands exactly on zero releases the remote registration.
     */
    protected int m_referenceNumber;
    protected RMIOntologySource m_rmiOntologySource;
    protected List<OntologySourceListener> m_listeners;
    protected RMIOntologySource.ExtensionalDatabaseDescriptor m_extensionDatabaseDescriptor;
    /**
     * Null means not yet fetched; any local or remote property change sets it back to null so the
     * next read goes to the server.
     */
    protected Map<String, Set<String>> m_cachedOntologyProperties;
    /**
     * A predicate the server does not describe is stored with a null value, so containsKey can
     * tell an answered "unknown" apart from a predicate never asked about.
     */
    protected Map<Predicate, PredicateInfo> m_predicateInfos;

    /**
     * Because the class extends UnicastRemoteObject, the superclass constructor has already
     * exported this object, so the server receives a callable reference when it is registered as a
     * client. The descriptor read here is kept for the object's whole life; the predicate getters
     * below never ask the server again.
     */
    public RMIOntologySourceLocal(RMIOntologySource rmiOntologySource) throws RemoteException {
        m_rmiOntologySource = rmiOntologySource;
        m_extensionDatabaseDescriptor = m_rmiOntologySource.describeExtensionalDatabase();
        m_rmiOntologySource.addOntologySourceClient(this);
        m_listeners = new ArrayList<OntologySourceListener>();
        m_predicateInfos = new HashMap<Predicate, PredicateInfo>();
    }

    /**
     * Passes this object as the client of the transaction, and the timeout unchanged.
     */
    public void startTransaction(TransactionID transactionID, long timeout) throws KAON2Exception {
        try {
            m_rmiOntologySource.startTransaction(this, transactionID, timeout);
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communcation.", e);
        }
    }

    public void endTransaction(TransactionID transactionID) throws KAON2Exception {
        try {
            m_rmiOntologySource.endTransaction(transactionID);
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communcation.", e);
        }
    }

    public void addReference() {
        ++m_referenceNumber;
    }

    /**
     * On reaching zero it deregisters from the server, then unexports with force set to true,
     * which in RMI unexports even while calls are pending. Failures of either step are ignored so
     * the local fields are still cleared. After this the cleared fields are not set again.
     */
    public void removeReference() {
        if (--m_referenceNumber == 0) {
            try {
                m_rmiOntologySource.removeOntologySourceClient(this);
            } catch (RemoteException e1) {
                // ignore
            }

            try {
                unexportObject(this, true);
            } catch (RemoteException e) {
                // ignore
            }

            m_rmiOntologySource = null;
            m_listeners = null;
            m_cachedOntologyProperties = null;
            m_predicateInfos = null;
        }
    }

    /**
     * Keeps each listener once; the contains check is a linear scan of the list.
     */
    public void addOntologySourceListener(OntologySourceListener listener) {
        if (!m_listeners.contains(listener))
            m_listeners.add(listener);
    }

    public void removeOntologySourceListener(OntologySourceListener listener) {
        m_listeners.remove(listener);
    }

    /**
     * Called by the server through RMI; listeners are notified in the order they were added.
     */
    public void ontologyUpdated(List<OntologyChangeEvent> changes, Set<Entity> addedEntities, Set<Entity> removedEntities) throws RemoteException {
        for (int i = 0; i < m_listeners.size(); i++)
            m_listeners.get(i).ontologyUpdated(changes, addedEntities, removedEntities);
    }

    public void ontologyPropertyUpdated(OntologyChangeEvent.ChangeType type, String propertyName, String propertyValue) {
        // Cleared before notifying, so a listener that reads properties during the callback
        // fetches fresh values from the server.
        m_cachedOntologyProperties = null;
        for (int i = 0; i < m_listeners.size(); i++)
            m_listeners.get(i).ontologyPropertyUpdated(type, propertyName, propertyValue);
    }

    /**
     * Returning normally is the whole answer: the call can only succeed while this exported object
     * is reachable.
     */
    public void isAlive() throws RemoteException {
        // do nothing
    }

    public boolean getDuplicateAxiomsThrowException() throws KAON2Exception {
        try {
            return m_rmiOntologySource.getDuplicateAxiomsThrowException();
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communcation.", e);
        }
    }

    public void setDuplicateAxiomsThrowException(boolean duplicateAxiomsThrowException) throws KAON2Exception {
        try {
            m_rmiOntologySource.setDuplicateAxiomsThrowException(duplicateAxiomsThrowException);
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communcation.", e);
        }
    }

    public String getOntologyURI() throws KAON2Exception {
        try {
            return m_rmiOntologySource.getOntologyURI();
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communcation.", e);
        }
    }

    public String getPhysicalURI() throws KAON2Exception {
        try {
            return m_rmiOntologySource.getPhysicalURI();
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communcation.", e);
        }
    }

    /**
     * Fetched on first call only; later calls return the same map instance until a property change
     * clears the cache.
     */
    public Map<String, Set<String>> getOntologyProperties() throws KAON2Exception {
        if (m_cachedOntologyProperties == null)
            try {
                m_cachedOntologyProperties = m_rmiOntologySource.getOntologyProperties();
            } catch (RemoteException e) {
                throw new KAON2Exception("Error in remote communcation.", e);
            }
        return m_cachedOntologyProperties;
    }

    public void addOntologyProperty(String propertyName, String propertyValue) throws KAON2Exception {
        // The cache is dropped before the remote call, so even if the call fails the next read
        // refetches from the server.
        m_cachedOntologyProperties = null;
        try {
            m_rmiOntologySource.addOntologyProperty(propertyName, propertyValue);
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communcation.", e);
        }
    }

    public void removeOntologyProperty(String propertyName, String propertyValue) throws KAON2Exception {
        m_cachedOntologyProperties = null;
        try {
            m_rmiOntologySource.removeOntologyProperty(propertyName, propertyValue);
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communcation.", e);
        }
    }

    public boolean containsAxiom(Axiom axiom) throws KAON2Exception {
        try {
            return m_rmiOntologySource.containsAxiom(axiom);
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communcation.", e);
        }
    }

    public boolean containsEntity(Entity entity) throws KAON2Exception {
        try {
            return m_rmiOntologySource.containsEntity(entity);
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communcation.", e);
        }
    }

    public void applyChanges(List<OntologyChangeEvent> ontologyChanges) throws KAON2Exception {
        try {
            m_rmiOntologySource.applyChanges(ontologyChanges);
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communcation.", e);
        }
    }

    public int getResultSizeForRequest(Map<String, Object> request) throws KAON2Exception {
        try {
            return m_rmiOntologySource.getResultSizeForRequest(request);
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communcation.", e);
        }
    }

    /**
     * The element type E is chosen by the caller and not checked here.
     */
    public <E> Set<E> getResultForRequest(Map<String, Object> request) throws KAON2Exception {
        try {
            return m_rmiOntologySource.getResultForRequest(request);
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communcation.", e);
        }
    }

    public <E> Set<E> getResultForRequest(Map<String, Object> request, int offset, int limit) throws KAON2Exception {
        try {
            return m_rmiOntologySource.getResultForRequest(request, offset, limit);
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communcation.", e);
        }
    }

    /**
     * Wrapping the remote cursor already costs one round trip, because the RMICursorLocal
     * constructor fetches the first window.
     */
    public <E> Cursor<E> createCursor(Map<String, Object> request) throws KAON2Exception {
        try {
            RMIOntologySource.RMICursor<E> rmiCursor = m_rmiOntologySource.createCursor(request);
            return new RMICursorLocal<E>(rmiCursor);
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communication.", e);
        }
    }

    /**
     * Nothing is stored on this side, so there is nothing to persist locally.
     */
    public void persist() throws KAON2Exception {
    }

    /**
     * This object serves as its own extensional database, answering predicate lookups from the
     * descriptor fetched at construction.
     */
    public OntologySourceExtensionalDatabase getExtensionalDatabase() throws KAON2Exception {
        return this;
    }

    public boolean shouldUseRemoteReasoner() throws KAON2Exception {
        try {
            return m_rmiOntologySource.shouldUseRemoteReasoner();
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communcation.", e);
        }
    }

    public Reasoner createRemoteReasoner(OntologyCore core) throws KAON2Exception {
        try {
            // The reasoner runs on the server; the local wrapper ties it to the given core.
            RMIReasoner rmiReasoner = m_rmiOntologySource.createRemoteReasoner();
            return new RMIReasonerLocal(core, rmiReasoner);
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communication.", e);
        }
    }

    public Set<Description> getComplexABoxDescriptions() throws KAON2Exception {
        try {
            return m_rmiOntologySource.getComplexABoxDescriptions();
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communication.", e);
        }
    }

    /**
     * Iterates a remote cursor by fetching up to WINDOW_SIZE elements per remote call. A null
     * current window means the cursor is at its end or closed.
     */
    protected static class RMICursorLocal<E> implements Cursor<E> {

        protected final static int WINDOW_SIZE = 100;

        protected RMIOntologySource.RMICursor<E> m_rmiCursor;
        protected List<E> m_currentWindow;
        /**
         * Position of the next element to hand out within the current window.
         */
        protected int m_nextObject;
        /**
         * -1 means the size has not been asked from the server yet; once fetched it is kept.
         */
        protected int m_size;

        public RMICursorLocal(RMIOntologySource.RMICursor<E> rmiCursor) throws KAON2Exception {
            m_rmiCursor = rmiCursor;
            m_size = -1;
            try {
                // Fetched eagerly so that hasNext can answer without a remote call.
                m_currentWindow = m_rmiCursor.getNextWindow(WINDOW_SIZE);
                m_nextObject = 0;
            } catch (RemoteException e) {
                throw new KAON2Exception("Error in remote communication.", e);
            }
        }

        public boolean isOpen() throws KAON2Exception {
            return m_rmiCursor != null;
        }

        public int size() throws KAON2Exception {
            if (m_size == -1)
                try {
                    m_size = m_rmiCursor.size();
                } catch (RemoteException e) {
                    throw new KAON2Exception("Error in remote communication.", e);
                }
            return m_size;
        }

        /**
         * With windows of 100 elements, the call that returns the 100th element first fetches the
         * next window, so hasNext is already correct afterwards. hasNext only turns false when
         * getNextWindow returns null.
         */
        public E next() throws KAON2Exception {
            if (m_currentWindow == null)
                throw new KAON2Exception("The cursor is at its end.");
            // Post-increment: the element at the old index is returned and the index moves past
            // it.
            E result = m_currentWindow.get(m_nextObject++);
            // if this was the last object of the current window, load the next window
            if (m_nextObject == m_currentWindow.size()) {
                try {
                    m_currentWindow = m_rmiCursor.getNextWindow(WINDOW_SIZE);
                    m_nextObject = 0;
                } catch (RemoteException e) {
                    throw new KAON2Exception("Error in remote communication.", e);
                }
            }
            return result;
        }

        /**
         * Answers from local state only; no remote call.
         */
        public boolean hasNext() {
            return m_currentWindow != null;
        }

        /**
         * The finally block clears both fields even when the remote close throws, so a second
         * close does nothing.
         */
        public void close() throws KAON2Exception {
            if (m_rmiCursor != null)
                try {
                    m_rmiCursor.close();
                } catch (RemoteException e) {
                    throw new KAON2Exception("Error in remote communication.", e);
                } finally {
                    m_rmiCursor = null;
                    m_currentWindow = null;
                }
        }

        @Override
        protected void finalize() {
            try {
                close();
            } catch (KAON2Exception e) {
                // ignore
            }
        }
    }

    /**
     * Descriptor-backed getters: these read the descriptor fetched at construction and make no
     * remote call.
     */
    public Predicate getHerbrandUniversePredicate() {
        return m_extensionDatabaseDescriptor.m_herbrandUniverse;
    }

    public Predicate getDescriptionExtensionPredicate() {
        return m_extensionDatabaseDescriptor.m_descriptionExtension;
    }

    public Predicate getObjectPropertyExtensionPredicate() {
        return m_extensionDatabaseDescriptor.m_objectPropertyExtension;
    }

    public Predicate getDataPropertyExtensionPredicate() {
        return m_extensionDatabaseDescriptor.m_dataPropertyExtension;
    }

    public Predicate getAnnotationPropertyExtensionPredicate() {
        return m_extensionDatabaseDescriptor.m_annotationPropertyExtension;
    }

    public Predicate getSameIndividualExtensionPredicate() {
        return m_extensionDatabaseDescriptor.m_sameIndividualExtension;
    }

    public Predicate getDifferentIndividualsExtensionPredicate() {
        return m_extensionDatabaseDescriptor.m_differentIndividualsExtension;
    }

    public boolean hasEmptyExtension(Description description) throws KAON2Exception {
        try {
            return m_rmiOntologySource.hasEmptyExtension(description);
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communication.", e);
        }
    }

    public boolean hasEmptyExtension(ObjectProperty property) throws KAON2Exception {
        try {
            return m_rmiOntologySource.hasEmptyExtension(property);
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communication.", e);
        }
    }

    public boolean hasEmptyExtension(AnnotationProperty property) throws KAON2Exception {
        try {
            return m_rmiOntologySource.hasEmptyExtension(property);
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communication.", e);
        }
    }

    public boolean hasEmptyExtension(DataProperty property) throws KAON2Exception {
        try {
            return m_rmiOntologySource.hasEmptyExtension(property);
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communication.", e);
        }
    }

    public boolean hasEmptyExtensionSameIndividual() throws KAON2Exception {
        try {
            return m_rmiOntologySource.hasEmptyExtensionSameIndividual();
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communication.", e);
        }
    }

    public boolean hasEmptyExtensionDifferentIndividuals() throws KAON2Exception {
        try {
            return m_rmiOntologySource.hasEmptyExtensionDifferentIndividuals();
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communication.", e);
        }
    }

    public boolean objectsAreUnequal(Object o1, Object o2) throws KAON2Exception {
        try {
            return m_rmiOntologySource.objectsAreUnequal(o1, o2);
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communication.", e);
        }
    }

    /**
     * Synchronized because the HashMap is shared by all callers. A failed remote call stores
     * nothing, so the lookup is retried next time; a null descriptor is stored as null and never
     * asked again.
     */
    public synchronized PredicateInfo getPredicateInfo(Predicate predicate) throws KAON2Exception {
        PredicateInfo p = m_predicateInfos.get(predicate);
        if (p == null && !m_predicateInfos.containsKey(predicate)) {
            try {
                RMIOntologySource.PredicateDescriptor predicateDescriptor = m_rmiOntologySource.describePredicate(predicate);
                if (predicateDescriptor != null) {
                    p = new RMIPredicateInfoClient(predicate, predicateDescriptor);
                }
                m_predicateInfos.put(predicate, p);
            } catch (RemoteException e) {
                throw new KAON2Exception("Error in remote communication.", e);
            }
        }
        return p;
    }

    /**
     * Unknown predicates score -1; every predicate the server describes gets the same fixed score
     * 6, whatever the literal.
     */
    public int getLiteralGoodness(Literal literal) throws KAON2Exception {
        PredicateInfo predicateInfo = getPredicateInfo(literal.getPredicate());
        return predicateInfo == null ? -1 : 6;
    }

    /**
     * The server builds a stream for the literals, while the local wrapper feeds it batches of
     * bindings. The local tuple width is outputVariables.length; outputArity is only passed to the
     * server.
     */
    public TupleStream createTupleStream(DatalogMonitor datalogMonitor, InterruptFlag interruptFlag, ProgramContext programContext, Literal[] literals, TupleStream bindingsStream, Variable[] inputVariables, Variable[] outputVariables, int outputArity) throws KAON2Exception {
        try {
            RMIOntologySource.RMITupleStream rmiTupleStream = m_rmiOntologySource.createTupleStream(literals, inputVariables, outputVariables, outputArity);
            return new RMITupleStreamLocal(datalogMonitor, interruptFlag, programContext, bindingsStream, rmiTupleStream, outputVariables.length);
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communication.", e);
        }
    }

    public TupleStream createTupleStream(DatalogMonitor datalogMonitor, InterruptFlag interruptFlag, ProgramContext programContext, Literal[] literals, Variable[] outputVariables, int outputArity) throws KAON2Exception {
        // The single zero-ary tuple stream makes loadNextWindow send one DUMMY_TUPLE binding, so
        // the query runs once with nothing bound.
        return createTupleStream(datalogMonitor, interruptFlag, programContext, literals, SingleTupleStream.create(datalogMonitor, SingleTupleStream.ZEROARY_TUPLE_BUFFER), NO_BINDINGS, outputVariables, outputArity);
    }

    public boolean canContainBadRepresentativeObjects() {
        return m_extensionDatabaseDescriptor.m_canContainBadRepresentativeObjects;
    }

    /**
     * Not static, so getExtensionalDatabase can return the enclosing source and getBindingGoodness
     * can use its remote reference.
     */
    protected class RMIPredicateInfoClient implements PredicateInfo {

        protected final Predicate m_predicate;
        protected final boolean m_containsDisjunctions;
        protected final int m_actualArity;
        protected final boolean m_isBuiltIn;

        /**
         * Copies the three descriptor values once; they do not change afterwards.
         */
        public RMIPredicateInfoClient(Predicate predicate, RMIOntologySource.PredicateDescriptor predicateDescriptor) {
            m_predicate = predicate;
            m_containsDisjunctions = predicateDescriptor.m_containsDisjunctions;
            m_actualArity = predicateDescriptor.m_actualArity;
            m_isBuiltIn = predicateDescriptor.m_isBuiltIn;
        }

        public Predicate getPredicate() {
            return m_predicate;
        }

        public ExtensionalDatabase getExtensionalDatabase() {
            return RMIOntologySourceLocal.this;
        }

        public boolean getContainsDisjunctions() {
            return m_containsDisjunctions;
        }

        public int getActualArity() {
            return m_actualArity;
        }

        public boolean isBuiltIn() {
            return m_isBuiltIn;
        }

        /**
         * Asked of the server on every call; the result is not cached.
         */
        public int getBindingGoodness(Literal literal, boolean[] boundPositions) throws KAON2Exception {
            try {
                return m_rmiOntologySource.getBindingGoodness(m_predicate, literal, boundPositions);
            } catch (RemoteException e) {
                throw new KAON2Exception("Error in remote communication.", e);
            }
        }
    }

    /**
     * Stands in for a DisjunctTable in bindings sent to the server, carrying only its predicate
     * index; it is Serializable so it can travel through RMI.
     */
    protected static class DisjunctTableIndex implements Serializable {

        private static final long serialVersionUID = -5109768558538452737L;

        protected final int m_disjunctTableIndex;

        public DisjunctTableIndex(int disjunctTableIndex) {
            m_disjunctTableIndex = disjunctTableIndex;
        }
    }

    /**
     * Tuple stream whose results come from a remote stream, evaluated one batch of bindings at a
     * time. The current result window is a TupleTable; a null window means the stream is after its
     * last tuple.
     */
    public static class RMITupleStreamLocal implements TupleStream {

        /**
         * A one-slot tuple holding null; it stands for the single binding of a zero-ary bindings
         * stream, which fits because the bindings table has arity at least 1.
         */
        protected final static Object[] DUMMY_TUPLE = new Object[] { null };

        protected final static int WINDOW_SIZE = 100;

        protected final DatalogMonitor m_datalogMonitor;
        protected final InterruptFlag m_interruptFlag;
        protected final TupleStream m_bindingsStream;
        protected final RMIOntologySource.RMITupleStream m_rmiTupleStream;
        protected final int m_arity;
        protected final Object[] m_tupleBuffer;
        protected final TupleTable m_bindingsTable;
        protected final TupleTableSetIndex m_bindingsIndex;
        /**
         * Manager of the most recent DisjunctTable seen in the bindings; only that one is kept and
         * used to turn indices in results back into tables.
         */
        protected DisjunctManager m_lastDisjunctManager;
        /**
         * Incremented once per next() that moves the stream forward.
         */
        protected int m_numberOfConsumerTuples;
        protected TupleTable m_currentWindow;
        /**
         * Next unread tuple within m_currentWindow.
         */
        protected int m_currentTupleIndex;

        public RMITupleStreamLocal(DatalogMonitor datalogMonitor, InterruptFlag interruptFlag, ProgramContext programContext, TupleStream bindingsStream, RMIOntologySource.RMITupleStream rmiTupleStream, int arity) {
            m_datalogMonitor = datalogMonitor;
            m_interruptFlag = interruptFlag;
            m_bindingsStream = bindingsStream;
            m_rmiTupleStream = rmiTupleStream;
            m_arity = arity;
            m_tupleBuffer = new Object[m_arity];
            // Arity is at least 1 so that a zero-ary bindings stream can still store DUMMY_TUPLE.
            m_bindingsTable = new TupleTable(Math.max(1, m_bindingsStream.getArity()));
            m_bindingsIndex = new TupleTableSetIndex(m_bindingsTable);
            m_lastDisjunctManager = null;
        }

        public int getArity() {
            return m_arity;
        }

        /**
         * After start the tuple buffer holds the first result, unless no batch of bindings gave
         * any result, in which case afterLast is true.
         */
        public void start() throws KAON2Exception {
            m_numberOfConsumerTuples = 0;
            m_currentWindow = null;
            m_lastDisjunctManager = null;
            m_bindingsStream.start();
            loadNextWindow(WINDOW_SIZE);
            if (m_currentWindow != null)
                loadNextWindowTuple();
            if (m_datalogMonitor != null)
                m_datalogMonitor.tupleStreamStarted(this);
        }

        public void stop() throws KAON2Exception {
            // The monitor is told before the state is cleared and the bindings stream stopped.
            if (m_datalogMonitor != null)
                m_datalogMonitor.tupleStreamStopping(this);
            m_currentWindow = null;
            m_lastDisjunctManager = null;
            m_bindingsStream.stop();
        }

        public Object[] tupleBuffer() {
            return m_tupleBuffer;
        }

        public boolean afterLast() {
            return m_currentWindow == null;
        }

        /**
         * Example with a window of 3 tuples: start reads tuple 0 and sets the index to 1; the next
         * two calls read tuples 1 and 2; on the third call the index is 3, so a new window is
         * loaded, or the window becomes null and afterLast turns true.
         */
        public void next() throws KAON2Exception {
            if (m_currentWindow != null) {
                ++m_numberOfConsumerTuples;
                // if there is no more buffered tuple, load the next window
                if (m_currentTupleIndex >= m_currentWindow.getNumberOfUsedSlots())
                    loadNextWindow(WINDOW_SIZE);
                // load the next tuple from the current window
                if (m_currentWindow != null)
                    loadNextWindowTuple();
                if (m_datalogMonitor != null) {
                    m_datalogMonitor.tupleStreamAdvanced(this);
                }
            }
        }

        public int getNumberOfConsumedTuples() throws KAON2Exception {
            return m_numberOfConsumerTuples;
        }

        public TupleStream getBindingsStream() {
            return m_bindingsStream;
        }

        /**
         * Sends bindings to the server batch by batch until one batch gives a non-empty result or
         * the bindings stream runs out. windowSize limits bindings per batch, not results: 250
         * bindings with windowSize 100 go out as batches of 100, 100 and 50, and each result
         * window can be of any size.
         */
        protected void loadNextWindow(int windowSize) throws KAON2Exception {
            while (!m_bindingsStream.afterLast()) {
                m_bindingsIndex.clear();
                int bindingsArity = m_bindingsStream.getArity();
                // A zero-ary bindings stream contributes one binding per pass, encoded as
                // DUMMY_TUPLE.
                if (bindingsArity == 0) {
                    // if the bindings stream is 0-ary but not empty, bind it to the dummy tuple
                    if (!m_bindingsStream.afterLast()) {
                        m_bindingsIndex.addTuple(DUMMY_TUPLE, null);
                        m_bindingsStream.next();
                    }
                } else {
                    // extract the next window of bindings
                    Object[] bindingsTuple = m_bindingsStream.tupleBuffer();
                    // afterLast is checked before tries is decremented, so the loop reads at most
                    // windowSize tuples and stops early when the stream ends.
                    for (int tries = windowSize; !m_bindingsStream.afterLast() && tries-- > 0; ) {
                        // we have to convert disjunct tables to disjunct table indices
                        for (int i = bindingsArity - 1; i >= 0; i--) {
                            // The replacement is written into the bindings stream's own tuple
                            // buffer before the tuple is copied into the index.
                            Object object = bindingsTuple[i];
                            if (object instanceof DisjunctTable) {
                                DisjunctTable disjunctTable = (DisjunctTable) object;
                                m_lastDisjunctManager = disjunctTable.getDisjunctManager();
                                bindingsTuple[i] = new DisjunctTableIndex(disjunctTable.getPredicateIndex());
                            }
                        }
                        m_bindingsIndex.addTuple(bindingsTuple, null);
                        m_bindingsStream.next();
                    }
                }

                // evaluate the query
                try {
                    // The server evaluates the query once for the whole batch of bindings in the
                    // table.
                    m_currentWindow = m_rmiTupleStream.computeResultForBindings(m_bindingsTable);
                } catch (RemoteException e) {
                    throw new KAON2Exception("Error in remote communication.", e);
                }

                // if there have been any results, break the while loop
                if (m_currentWindow.getNumberOfUsedSlots() > 0) {
                    m_currentTupleIndex = 0;
                    return;
                }
            }

            // if the bindings stream is exhausted and there were no results, the current window is empty
            m_currentWindow = null;
        }

        /**
         * Copies the tuple into the shared m_tupleBuffer, so consumers must copy values they keep
         * before calling next again. DisjunctTableIndex values are turned back into tables only
         * when a manager was seen in the bindings.
         */
        protected void loadNextWindowTuple() {
            m_currentWindow.getTuple(m_currentTupleIndex++, m_tupleBuffer, m_arity);
            if (m_lastDisjunctManager != null) {
                // we need to convert disjuncts table indices back to disjunct tables
                for (int i = m_arity - 1; i >= 0; i--) {
                    Object object = m_tupleBuffer[i];
                    if (object instanceof DisjunctTableIndex)
                        m_tupleBuffer[i] = m_lastDisjunctManager.getDisjunctTable(((DisjunctTableIndex) object).m_disjunctTableIndex);
                }
            }
        }
    }
}
