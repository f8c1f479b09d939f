/*
 * Exposes a database-backed extensional store as an ontology source that answers queries but
 * refuses edits. The constructor builds a DBExtensionalDatabase from the mapping descriptor.
 * Entity requests are answered by filtering that database's predicates, axiom requests yield
 * nothing, and a non-empty change list is rejected. Ontology properties and listeners live only in
 * memory, and each successful property change is pushed to every registered listener. A reference
 * count decides when the database is closed, so each addReference needs a matching
 * removeReference. Transaction calls are handed to a TransactionManager owned by this source.
 */
package org.semanticweb.kaon2.dbapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.Cursor;
import org.semanticweb.kaon2.api.Entity;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.OntologyChangeEvent;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.reasoner.Reasoner;
import org.semanticweb.kaon2.apicore.OntologyCore;
import org.semanticweb.kaon2.apicore.OntologySource;
import org.semanticweb.kaon2.apicore.OntologySourceExtensionalDatabase;
import org.semanticweb.kaon2.apicore.TransactionID;
import org.semanticweb.kaon2.apicore.TransactionManager;
import org.semanticweb.kaon2.memoryapi.MemoryOntologySource;
import org.semanticweb.kaon2.util.Cast;

/**
 * A read-only ontology source whose A-Box is stored in a relational database, as described by a mapping descriptor.
 * The source has no axioms of its own; the T-Box is normally given by another ontology that imports this one.
 */
public class DBOntologySource implements OntologySource {
	/**
	 * Owned by this source alone; startTransaction and endTransaction only delegate to it, and no
	 * other method here consults it.
	 */
	protected final TransactionManager m_transactionManager=new TransactionManager();
	protected final String m_physicalURI;
	protected final String m_ontologyURI;
	protected final DBExtensionalDatabase m_extensionalDatabase;
	protected final Map<String,Set<String>> m_ontologyProperties;
	protected final List<OntologySourceListener> m_listeners;
	/**
	 * Starts at zero and is changed only under this object's monitor, through addReference and
	 * removeReference.
	 */
	protected int m_referenceNumber;
	protected boolean m_throwExceptionOnDuplicates;

	public DBOntologySource(String physicalURI,MappingDescriptor descriptor) throws KAON2Exception {
		m_physicalURI=physicalURI;
		m_ontologyURI=descriptor.getOntologyURI();
		m_extensionalDatabase=new DBExtensionalDatabase(descriptor);
		m_ontologyProperties=new HashMap<String,Set<String>>();
		m_listeners=new ArrayList<OntologySourceListener>();
	}

	public void startTransaction(TransactionID transactionID,long timeout) throws KAON2Exception {
		m_transactionManager.startTransaction(transactionID,timeout);
	}

	public void endTransaction(TransactionID transactionID) throws KAON2Exception {
		m_transactionManager.endTransaction(transactionID);
	}

	public synchronized void addReference() {
		m_referenceNumber++;
	}

	/**
	 * The database is closed at the moment the count returns to zero; for example, after two
	 * addReference calls it is the second removeReference that closes it.
	 */
	public synchronized void removeReference() {
		if (--m_referenceNumber==0)
			m_extensionalDatabase.close();
	}

	/**
	 * Duplicates are skipped, so a listener registered twice is still notified once per change.
	 */
	public synchronized void addOntologySourceListener(OntologySourceListener listener) {
		if (!m_listeners.contains(listener))
			m_listeners.add(listener);
	}

	public synchronized void removeOntologySourceListener(OntologySourceListener listener) {
		m_listeners.remove(listener);
	}

	public boolean getDuplicateAxiomsThrowException() {
		return m_throwExceptionOnDuplicates;
	}

	public void setDuplicateAxiomsThrowException(boolean throwException) {
		m_throwExceptionOnDuplicates=throwException;
	}

	public String getOntologyURI() {
		return m_ontologyURI;
	}

	public String getPhysicalURI() {
		return m_physicalURI;
	}

	public Map<String,Set<String>> getOntologyProperties() {
		return m_ontologyProperties;
	}

	/**
	 * Values under each property name keep insertion order through a LinkedHashSet, which is
	 * created on the first use of that name.
	 */
	public synchronized void addOntologyProperty(String propertyName,String propertyValue) throws KAON2Exception {
		Set<String> values=m_ontologyProperties.get(propertyName);
		if (values==null) {
			values=new LinkedHashSet<String>();
			m_ontologyProperties.put(propertyName,values);
		}
		// A value already present for the name is an error rather than a no-op, and in that case
		// no listener is notified.
		if (!values.add(propertyValue))
			throw new KAON2Exception("Ontology '"+m_ontologyURI+"' already has the value '"+propertyValue+"' for ontology property '"+propertyName+"'.");
		for (OntologySourceListener listener : m_listeners)
			listener.ontologyPropertyUpdated(OntologyChangeEvent.ChangeType.ADD,propertyName,propertyValue);
	}

	public synchronized void removeOntologyProperty(String propertyName,String propertyValue) throws KAON2Exception {
		Set<String> values=m_ontologyProperties.get(propertyName);
		// Fails both when the name was never used and when the value is absent; a set emptied by
		// removal stays in the map under its name.
		if (values==null || !values.remove(propertyValue))
			throw new KAON2Exception("Ontology '"+m_ontologyURI+"' does not contain the value '"+propertyValue+"' for ontology property '"+propertyName+"'.");
		for (OntologySourceListener listener : m_listeners)
			listener.ontologyPropertyUpdated(OntologyChangeEvent.ChangeType.REMOVE,propertyName,propertyValue);
	}

	/**
	 * Always false, matching axiom requests that answer an empty set: the source holds no axioms.
	 */
	public boolean containsAxiom(Axiom axiom) {
		return false;
	}

	public boolean containsEntity(Entity entity) {
		// An entity counts as contained only if it equals one of the predicates the database
		// reports.
		return m_extensionalDatabase.getPredicates().contains(entity);
	}

	public void applyChanges(List<OntologyChangeEvent> changes) throws KAON2Exception {
		// An empty list passes silently; any change at all is refused with an exception.
		if (!changes.isEmpty())
			throw new KAON2Exception("The ontology '"+m_ontologyURI+"' is stored in a database and cannot be changed.");
	}

	public int getResultSizeForRequest(Map<String,Object> request) throws KAON2Exception {
		return getResultForRequest(request).size();
	}

	public <T> Set<T> getResultForRequest(Map<String,Object> request) throws KAON2Exception {
		// The request must map 'objectType' to a Class; a missing key or a value of any other type
		// raises an exception.
		Object object=request.get("objectType");
		if (!(object instanceof Class<?>))
			throw new KAON2Exception("The request must contain a property 'objectType' of type java.lang.Class object.");
		Class<?> objectType=Cast.cast(object);
		// Axiom is tested first, so any axiom type gives an empty set; entity types then filter
		// the predicates with isInstance, so a request for a subtype returns only predicates of
		// that subtype, in the database's iteration order.
		if (Axiom.class.isAssignableFrom(objectType))
			return Collections.emptySet();
		else if (Entity.class.isAssignableFrom(objectType)) {
			Set<Entity> entities=new LinkedHashSet<Entity>();
			for (Predicate predicate : m_extensionalDatabase.getPredicates())
				if (objectType.isInstance(predicate))
					entities.add((Entity)predicate);
			return Cast.cast(entities);
		}
		else
			throw new KAON2Exception("Retrieving objects of type '"+objectType+"' is not supported.");
	}

	public <T> Set<T> getResultForRequest(Map<String,Object> request,int firstResultIndex,int maxResults) throws KAON2Exception {
		Set<T> set=getResultForRequest(request);
		Set<T> result=new LinkedHashSet<T>();
		Iterator<T> iterator=set.iterator();
		int skip=firstResultIndex;
		int take=maxResults-firstResultIndex;
		// Paging runs in memory over the full result: the first loop discards up to
		// firstResultIndex elements and the second copies up to take elements; if the set runs out
		// first the result is simply shorter, and a take of zero or less gives an empty set.
		while (iterator.hasNext() && skip-->0)
			iterator.next();
		while (iterator.hasNext() && take-->0)
			result.add(iterator.next());
		return result;
	}

	public <T> Cursor<T> createCursor(Map<String,Object> request) throws KAON2Exception {
		// The whole result is computed before the cursor is created, so the cursor walks a set
		// that is already filled in.
		Set<T> set=getResultForRequest(request);
		return new MemoryOntologySource.MemoryOntologySourceCursor<T>(set);
	}

	/**
	 * Empty, since applyChanges never accepts a change and so there is nothing to store.
	 */
	public void persist() {
	}

	public OntologySourceExtensionalDatabase getExtensionalDatabase() {
		return m_extensionalDatabase;
	}

	public boolean shouldUseRemoteReasoner() {
		return false;
	}

	public Reasoner createRemoteReasoner(OntologyCore ontology) throws KAON2Exception {
		throw new KAON2Exception("Remote reasoners are not supported for database ontologies.");
	}

	/**
	 * Always empty, in line with this source holding no axioms at all.
	 */
	public Set<Description> getComplexABoxDescriptions() {
		return Collections.emptySet();
	}
}
