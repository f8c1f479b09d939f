package org.semanticweb.kaon2.apicore;

import java.util.EventListener;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.Cursor;
import org.semanticweb.kaon2.api.Entity;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.OntologyChangeEvent;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.reasoner.Reasoner;

/**
 * An interface for a source of ontological axioms. Summarizes all methods an ontology
 * source needs to implement. When implementing an ontology source, one should make sure that
 * one can work on different ontologies from different connections without problems. For example, if
 * the ontology source implements its own servlet, connections to different ontologies and from different connections
 * should actually be synchronized (because they should be allowed to block on an ontology, load the ontology,
 * etc.).
 */
public interface OntologySource {
    /**
     * An event listener that listens to events in an ontology source.
     */
    public static interface OntologySourceListener extends EventListener {
        /**
         * Called when an ontology source is updated with some changes.
         * @param changeEvents the list of changes to that ontology.
         * @param addedComplexABoxExpressions the set of A-Box expressions added as part of these changes.
         * @param removedComplexABoxExpressions the set of A-Box expressions removed as partof these changes.
         */
        public void ontologyUpdated(List<OntologyChangeEvent> changeEvents,Set<Entity> addedComplexABoxExpressions,Set<Entity> removedComplexABoxExpressions);

        /**
         * Called when an ontology property changes.
         * @param changeType the type of the change.
         * @param key change key.
         * @param value changed value.
         */
        public void ontologyPropertyUpdated(OntologyChangeEvent.ChangeType changeType,String key,String value);
    }

    /**
     * Starts a transaction for a given ontology source. Only one kind of transactions can be started at a time.
     * @param transactionID the definition of the transaction.
     * @param timeout a timeout of the transaction in millisecs. It can be -1 if no timeout is used.
     * @throws KAON2Exception thrown if the transaction could not be started. This may comprise:
     *         <ul>
     *         <li> Server error (can be caused by serious error);</li>
     *         <li> Transaction timed-out (just by waiting too long to start a transaction, while having some transactions currently active);</li>
     *         <li> Server connection has went-down. The client should try relogin to the server.</li>
     *         </ul>
     */
    public void startTransaction(TransactionID transactionID,long timeout) throws KAON2Exception;

    /**
     * Ends the transaction. If persisting is enabled, any changes in a write nature transaction will be persisted after ending the transaction successfully.
     * If persisting is disabled, any changes will be only persisted after a call to the persist() method (which is required when this methos is called
     * explicitelly). If some error occured during persisting changes, the transactio is considered to (implicitely) abort.
     * @param transactionID the definition of the transaction to end.
     * @throws KAON2Exception thrown if transaction could not be completed. In this case, transaction is considered to be also aborted.
     */
    public void endTransaction(TransactionID transactionID) throws KAON2Exception;

    /**
     * Increases a reference counter for this source and its connection.  Should called when an connection is opened to this source.
     */
    public void addReference();

    /**
     * Decreases a reference counter for this source and its connection.  Should called when an connection is closed for this source.
     */
    public void removeReference();

    /**
     * Adds a listener for change events in this ontology source.
     * @param listener a listener for source change events.
     */
    public void addOntologySourceListener(OntologySourceListener listener);

    /**
     * Removes a listener for change events in this ontology source.
     * @param listener a listener for source change events.
     */
    public void removeOntologySourceListener(OntologySourceListener listener);

    /**
     * Return whether duplicate axioms should result in an exception on the addition of an axiom or whether they should be silently ignored.
     * @return whether duplicate axioms should result in an exception on the addition of an axiom.
     * @throws KAON2Exception thrown if the operation could not be peformed.
     */
    public boolean getDuplicateAxiomsThrowException() throws KAON2Exception;

    /**
     * Determines whether duplicate axioms should result in an exception on the addition of an axiom or whether they should be silently ignored.
     * @param exception whether duplicate axioms should result in an exception.
     * @throws KAON2Exception thrown if the operation could not be peformed.
     */
    public void setDuplicateAxiomsThrowException(boolean exception) throws KAON2Exception;

    /**
     * Returns the ontology URI of this ontology source.
     * @return an ontology URI.
     * @throws KAON2Exception thrown if the ontology URI could not be retrieved.
     */
    public String getOntologyURI() throws KAON2Exception;

    /**
     * Returns the physical URI for this source.
     * @return the physical URI where this ontology comes from.
     * @throws KAON2Exception thrown if the physical URI could not be retrieved.
     *
     */
    public String getPhysicalURI() throws KAON2Exception;

    /**
     * Returns the ontology information.
     * @return the ontology information.
     * @throws KAON2Exception thrown if the ontology information could not be obtained.
     */
    public Map<String,Set<String>> getOntologyProperties() throws KAON2Exception;

    /**
     * Adds an ontology property, consiting from the key and a value. The method does not remove any existing values for the given key.
     * @param key a key in the properties map.
     * @param value the value to put to the map.
     * @throws KAON2Exception thrown if the ontology property could not be added.
     */
    public void addOntologyProperty(String key,String value) throws KAON2Exception;

    /**
     * Removes an ontology property, consiting from the key and a value.
     * @param key a key in the properties map.
     * @param value the value to remove from the map.
     * @throws KAON2Exception thrown if the ontology property could not be removed.
     */
    public void removeOntologyProperty(String key,String value) throws KAON2Exception;

    /**
     * Checks whether a given axiom is in the source or not.
     * @param axiom the axiom to check for.
     * @return true if axiom is in the source, false otherwise.
     * @throws KAON2Exception thrown if the axiom could not be checked, or of the axiom is <code>null</code>.
     */
    public boolean containsAxiom(Axiom axiom) throws KAON2Exception;

    /**
     * Checks whether a given entity is in the source or not.
     * @param entity the entity to check for.
     * @return true if entity is in the source, false otherwise.
     * @throws KAON2Exception thrown if the entity could not be checked, or of the entity is <code>null</code>.
     */
    public boolean containsEntity(Entity entity) throws KAON2Exception;

    /**
     * Applies the changes to this ontology source. The method can be (and most of the time actually is) set to be asynchronous, so that changes don't take effect immedeately.
     * Any requests retrieved immediately after this method has been finished are guaranteed to return results that correspond to the state of the source BEFORE
     * the changes, however afterwards, without any guarnatees of ordering.
     * @param changes a list to apply to this source.
     * @throws KAON2Exception thrown if the changes could not be applied.
     */
    public void applyChanges(List<OntologyChangeEvent> changes) throws KAON2Exception;

    /**
     * Returns the number of results of a request that is already initiated in the implementation of the source. This is useful
     * when the request is dependent on the source, so its API is added during request construction only in the implementation
     * of the source.
     * @param parameters parameters of the request.
     * @return the number of results of a request.
     * @throws KAON2Exception thrown if the number of results could not be retrieved.
     */
    public int getResultSizeForRequest(Map<String,Object> parameters) throws KAON2Exception;

    /**
     * Returns the result of a request that is already initiated in the implementation of the source. This is useful
     * when the request is dependent on the source, so its API is added during request construction only in the implementation
     * of the source.
     * @param <T> the element type of the request.
     * @param parameters parameters of the request.
     * @return the result of a request that is already initiated in the implementation of the source.
     * @throws KAON2Exception thrown if the results could not be retrieved.
     */
    public <T> Set<T> getResultForRequest(Map<String,Object> parameters) throws KAON2Exception;

    /**
     * Returns the result slice of a request that is already initiated in the implementation of the source. This is useful
     * when the request is dependent on the source, so its API is added during request construction only in the implementation
     * of the source.
     * @param <T> the element type of the request.
     * @param parameters parameters of the request.
     * @param from the starting point of the result slice.
     * @param to the ending point of the result slice.
     * @return the result of a request that is already initiated in the implementation of the source.
     * @throws KAON2Exception thrown if the results could not be retrieved.
     */
    public <T> Set<T> getResultForRequest(Map<String,Object> parameters,int from,int to) throws KAON2Exception;

    /**
     * Creates a cursor over the results of a request that is already initiated in the implementation of the source. This is useful
     * when the request is dependent on the source, so its API is added during request construction only in the implementation
     * of the source.
     * @param <T> the element type of the request.
     * @param parameters parameters of the request.
     * @return a cursor over the results of a request that is already initiated in the implementation of the source.
     * @throws KAON2Exception thrown if the cursor could not be retrieved.
     */
    public <T> Cursor<T> createCursor(Map<String,Object> parameters) throws KAON2Exception;

    /**
     * Persists all pending changes to the ontology source.
     * @throws KAON2Exception thrown if the source could not be persisted.
     */
    public void persist() throws KAON2Exception;

    /**
     * Returns an extensional database of this ontology source.
     * @return an extensional database of this ontology source.
     * @throws KAON2Exception thrown if the operation could not be completed.
     */
    public OntologySourceExtensionalDatabase getExtensionalDatabase() throws KAON2Exception;

    /**
     * Determines whether the ontology source needs a remote reasoner to process A-Box concepts with complex role hierarchy.
     * If it does, exactly one call to createRemoteReasoner is made with the ontological closure. If this method returns false,
     * the createRemoteReasoner method can throw the KAON2Exception.
     * @return whether a remote reasoner is needed.
     * @throws KAON2Exception thrown if the operation could not be completed.
     */
    public boolean shouldUseRemoteReasoner() throws KAON2Exception;

    /**
     * Creates a remote reasoner for this ontology source.
     * @param ontology the ontology used for open/close, imports management, loading to datalog, closures, etc.
     * @return a remote reasoner for this ontology source.
     * @throws KAON2Exception thrown if the operation could not be completed.
     */
    public Reasoner createRemoteReasoner(OntologyCore ontology) throws KAON2Exception;

    /**
     * Returns a set of complex A-Box expression asserted at the ontology source.
     * @return a set of complex A-Box expression asserted at the ontology source.
     * @throws KAON2Exception thrown if the operation could not be completed.
     */
    public Set<Description> getComplexABoxDescriptions() throws KAON2Exception;
}
