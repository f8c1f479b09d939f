/*
 * Presents one ontology stored in a shared OntologySource. It wraps reads and writes in
 * transactions that lock either this source alone or every source in the import closure. The
 * import graph is held as whole arrays that are swapped under this object's monitor; readers copy
 * the reference under the lock and then iterate without it. Change callbacks from the source are
 * passed to this ontology's listeners and to every importing ontology, and they are buffered while
 * notifications are suspended. The object also saves the ontology in three formats and loads
 * contents through FileUtilities, and both share one interrupt flag.
 */
package org.semanticweb.kaon2.apicore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.Cursor;
import org.semanticweb.kaon2.api.Entity;
import org.semanticweb.kaon2.api.KAON2Connection;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.OntologyChangeEvent;
import org.semanticweb.kaon2.api.OntologyFileFormat;
import org.semanticweb.kaon2.api.OntologyListener;
import org.semanticweb.kaon2.api.Request;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.reasoner.Reasoner;
import org.semanticweb.kaon2.export.ExportSource;
import org.semanticweb.kaon2.export.as.AbstractSyntaxExporter;
import org.semanticweb.kaon2.export.owlrdf.OWLRDFExporter;
import org.semanticweb.kaon2.export.owlxml.OWLXMLExporter;
import org.semanticweb.kaon2.files.FileUtilities;
import org.semanticweb.kaon2.util.Cast;
import org.semanticweb.kaon2.util.InterruptFlag;

/**
 * Also acts as the source's listener, so ontologyUpdated and ontologyPropertyUpdated below are the
 * entry points through which changes made to the source reach this object's listeners and the
 * ontologies that import it.
 */
public class OntologyCore implements Ontology,OntologySource.OntologySourceListener {
    /**
     * The same flag is handed to every exporter and importer started from this object, so
     * cancelPendingImportSave reaches whichever of them is running.
     */
    protected final InterruptFlag m_interruptFlag=new InterruptFlag();
    protected final KAON2ConnectionCore m_connection;
    protected final OntologySource m_ontologySource;
    protected final String m_ontologyURI;              //  IMMUTABLE
    protected final String m_physicalURI;              //  IMMUTABLE
    /**
     * A read-only view over the caller's map, which is passed as-is to openOntology when imported
     * ontologies are opened in updateImports.
     */
    protected final Map<String,Object> m_parameters;   //  IMMUTABLE
    protected boolean m_disposed;
    /**
     * Read without locking by startTransaction and passed to each source's startTransaction; it
     * starts at -1.
     */
    protected volatile long m_lockTimeout;
    /**
     * Direct imports only, rebuilt by updateImports from the owl:imports property values.
     */
    protected OntologyCore[] m_importedOntologies;
    /**
     * Starts as {this}, so closure-wide loops and transactions always cover this ontology's own
     * source, and it lists this ontology first until the array is replaced.
     */
    protected OntologyCore[] m_ontologiesInClosure;
    /**
     * Ontologies that import this one; notifyAll* methods forward every change to each of them.
     */
    protected OntologyCore[] m_allImportingOntologies;
    /**
     * Copy-on-write array: add and remove build a new array, so a snapshot taken by
     * getOntologyListeners is never changed while it is being iterated.
     */
    protected OntologyListener[] m_listeners;
    /**
     * These three maps are null when nothing is buffered; they are created together in
     * notifyOntologyUpdated and handed out and cleared together in resumeNotifications.
     */
    protected Map<Ontology,List<OntologyChangeEvent>> m_suspendedChanges;
    protected Map<Ontology,Set<Entity>> m_suspendedAddedEntities;
    protected Map<Ontology,Set<Entity>> m_suspendedRemovedEntities;
    /**
     * Nesting depth of suspendNotifications; buffering happens whenever it is above zero.
     */
    protected int m_suspendCount;
    /**
     * True only while addOntologyProperty or removeOntologyProperty is changing owl:imports, so
     * the source callback does not run a second import refresh and inclusion update of its own.
     */
    protected volatile boolean m_suspendInclusionDependencyUpdate;

    public OntologyCore(KAON2ConnectionCore connection,OntologySource ontologySource,Map<String,Object> parameters) throws KAON2Exception {
        m_connection=connection;
        m_ontologySource=ontologySource;
        // This reference is matched by removeReference in dispose; the listener registration on
        // the next line is likewise undone there.
        m_ontologySource.addReference();
        m_ontologySource.addOntologySourceListener(this);
        m_listeners=new OntologyListener[0];
        m_ontologyURI=m_ontologySource.getOntologyURI();
        m_physicalURI=m_ontologySource.getPhysicalURI();
        m_parameters=Collections.unmodifiableMap(parameters);
        m_importedOntologies=new OntologyCore[0];
        m_ontologiesInClosure=new OntologyCore[] { this };
        m_allImportingOntologies=new OntologyCore[0];
        m_suspendCount=0;
        m_disposed=false;
        m_lockTimeout=-1;
    }

    public long getLockTimeout() {
        return m_lockTimeout;
    }

    public void setLockTimeout(long timeout) {
        m_lockTimeout=timeout;
    }

    /**
     * Locks closure sources in array order; if starting source k fails, the sources 0..k-1 already
     * started are ended in reverse order before the original exception is rethrown. Example:
     * closure of 3 where the third start fails leaves index=2, so sources 1 and then 0 are ended.
     * Failures during this rollback are swallowed so that the first error is the one reported.
     */
    public TransactionID startTransaction(boolean readOnly,boolean extendToAllImportedOntologies) throws KAON2Exception {
        TransactionID result=new TransactionID(readOnly,extendToAllImportedOntologies);
        if (extendToAllImportedOntologies) {
            int index=0;
            // The closure snapshot taken here is the one the rollback uses, even if the field is
            // replaced in the meantime.
            OntologyCore[] ontologiesInClosure=getOntologiesInClosure();
            try {
                for (;index<ontologiesInClosure.length;index++) {
                    ontologiesInClosure[index].m_ontologySource.startTransaction(result,m_lockTimeout);
                }
            }
            catch (KAON2Exception e) {
                while (index>0) {
                    try {
                        index--;
                        ontologiesInClosure[index].m_ontologySource.endTransaction(result);
                    }
                    catch (KAON2Exception exc)  {
                        
                    }
                }
                throw e;
            }
        }
        else {
            m_ontologySource.startTransaction(result,m_lockTimeout);
        }
        return result;
    }

    /**
     * Must be given the TransactionID from startTransaction on this object; the extension flag
     * stored in it decides whether one source or the whole closure is ended.
     */
    public void endTransaction(TransactionID transaction) throws KAON2Exception {
        if (transaction.isExtendedToAllImportedOntologies()) {
            KAON2Exception exception=null;
            OntologyCore[] ontologiesInClosure=getOntologiesInClosure();
            // Ends in the reverse of the start order, and keeps going after a failure so that
            // every source still gets its endTransaction call.
            for (int index=ontologiesInClosure.length-1;index>=0;index--) {
                try {
                    ontologiesInClosure[index].m_ontologySource.endTransaction(transaction);
                }
                catch (KAON2Exception e) {
                    // Only the last failure is kept (the one with the lowest index) and thrown
                    // after the loop.
                    exception=e;
                }
            }
            if (exception!=null) throw exception;
        }
        else {
            m_ontologySource.endTransaction(transaction);
        }
    }

    @Override
    protected void finalize() {
        // Safe to run after an explicit dispose, because the m_disposed check makes the second
        // call do nothing.
        dispose();
    }

    /**
     * Listeners hear ontologyClosed before the array is cleared; then the source listener and
     * reference are released and every graph array is emptied, so later closure-wide transactions
     * and lookups touch no source at all.
     */
    public synchronized void dispose() {
        if (!m_disposed) {
            m_disposed=true;
            for (OntologyListener listener : m_listeners) listener.ontologyClosed(this);
            m_ontologySource.removeOntologySourceListener(this);
            m_ontologySource.removeReference();
            m_importedOntologies=new OntologyCore[0];
            m_ontologiesInClosure=new OntologyCore[0];
            m_allImportingOntologies=new OntologyCore[0];
            m_listeners=new OntologyListener[0];
            m_suspendedChanges=null;
            m_suspendedAddedEntities=null;
            m_suspendedRemovedEntities=null;
        }
    }

    protected synchronized OntologyCore[] getOntologiesInClosure() {
        return m_ontologiesInClosure;
    }

    protected synchronized OntologyCore[] getAllImportingOntologies() {
        return m_allImportingOntologies;
    }

    public Object accept(KAON2Visitor visitor) {
        return visitor.visit(this);
    }

    public OntologySourceExtensionalDatabase getExtensionalDatabase() throws KAON2Exception {
        return m_ontologySource.getExtensionalDatabase();
    }

    public KAON2Connection getConnection() {
        return m_connection;
    }

    public Map<String,Object> getParameters() {
        return m_parameters;
    }

    public String getOntologyURI() {
        return m_ontologyURI;
    }

    public String getPhysicalURI() {
        return m_physicalURI;
    }

    public void addToImports(Ontology ontology) throws KAON2Exception {
        // Compares connections by identity. The import is recorded only as an owl:imports property
        // holding the target's ontology URI; the import arrays are rebuilt through
        // addOntologyProperty.
        if (ontology.getConnection()!=m_connection) throw new KAON2Exception("Importing is possible only among ontologies on the same connection.");
        addOntologyProperty("http://www.w3.org/2002/07/owl#imports",ontology.getOntologyURI());
    }

    public void removeFromImports(Ontology ontology) throws KAON2Exception {
        // Same connection check as addToImports; the owl:imports value is removed by the target's
        // ontology URI.
        if (ontology.getConnection()!=m_connection) throw new KAON2Exception("Importing is possible only among ontologies on the same connection.");
        removeOntologyProperty("http://www.w3.org/2002/07/owl#imports",ontology.getOntologyURI());
    }

    public Set<Ontology> getImportedOntologies() {
        // The array reference is read under the lock and copied into a fresh HashSet outside it,
        // so the caller owns the returned set.
        OntologyCore[] importedOntologies;
        synchronized (this) {
            importedOntologies=m_importedOntologies;
        }
        Set<Ontology> result=new HashSet<>();
        for (OntologyCore oc : importedOntologies) result.add(oc);
        return result;
    }

    public Set<Ontology> getAllImportedOntologies() {
        // Every ontology in the closure, directly or indirectly imported; the closure array
        // supplies the indirect ones.
        OntologyCore[] allImportedOntologies=getOntologiesInClosure();
        Set<Ontology> result=new HashSet<>();
        for (OntologyCore oc : allImportedOntologies) result.add(oc);
        result.remove(this); // the closure contains this ontology itself
        return result;
    }

    public Map<String,Set<String>> getOntologyProperties() throws KAON2Exception {
        TransactionID transaction=startTransaction(true,false);
        try {
            return m_ontologySource.getOntologyProperties();
        }
        finally {
            endTransaction(transaction);
        }
    }

    /**
     * A property with no values yields an empty immutable set rather than null.
     */
    public Set<String> getOntologyPropertyValues(String propertyName) throws KAON2Exception {
        TransactionID transaction=startTransaction(true,false);
        try {
            Set<String> result=m_ontologySource.getOntologyProperties().get(propertyName);
            if (result!=null) return result;
            else return Collections.emptySet();
        }
        finally {
            endTransaction(transaction);
        }
    }

    public void addOntologyProperty(String propertyName,String propertyValue) throws KAON2Exception {
        TransactionID transaction=startTransaction(false,false);
        boolean updateImports;
        try {
            // The flag is set before the source is changed, so an imports callback raised during
            // the change finds it set and skips its own refresh.
            m_suspendInclusionDependencyUpdate="http://www.w3.org/2002/07/owl#imports".equals(propertyName);
            updateImports=m_suspendInclusionDependencyUpdate;
            m_ontologySource.addOntologyProperty(propertyName,propertyValue);
            // For imports, the import array is rebuilt while the write transaction is still open.
            if (updateImports) updateImports();
        }
        finally {
            m_suspendInclusionDependencyUpdate=false; // no lock needed
            endTransaction(transaction);
        }
        // The connection-wide inclusion update runs only after this ontology's transaction has
        // ended and its lock is released.
        if (updateImports) m_connection.updateInclusions();
    }

    /**
     * Mirrors addOntologyProperty, except that updateImports runs after the write transaction has
     * ended rather than inside it.
     */
    public void removeOntologyProperty(String propertyName,String propertyValue) throws KAON2Exception {
        TransactionID transaction=startTransaction(false,false);
        boolean updateImports;
        try {
            m_suspendInclusionDependencyUpdate="http://www.w3.org/2002/07/owl#imports".equals(propertyName);
            updateImports=m_suspendInclusionDependencyUpdate;
            m_ontologySource.removeOntologyProperty(propertyName,propertyValue);
        }
        finally {
            m_suspendInclusionDependencyUpdate=false; // no lock needed
            endTransaction(transaction);
        }
        if (updateImports) updateImports();
        if (updateImports) m_connection.updateInclusions();
    }

    /**
     * Reads the owl:imports values and opens each one through the connection with this ontology's
     * parameters. The field is assigned only after every open succeeds, so a failed or interrupted
     * open leaves the previous import array in place. If there are no imports values, the result
     * is an empty array.
     */
    protected void updateImports() throws KAON2Exception {
        Set<String> importURIs=m_ontologySource.getOntologyProperties().get("http://www.w3.org/2002/07/owl#imports");
        OntologyCore[] importedOntologies;
        if (importURIs==null) importedOntologies=new OntologyCore[0];
        else {
            // Sized from the set, so each import URI fills exactly one slot in iteration order.
            importedOntologies=new OntologyCore[importURIs.size()];
            int index=0;
            for (String importURI : importURIs) {
                try {
                    importedOntologies[index++]=(OntologyCore)m_connection.openOntology(importURI,m_parameters);
                }
                catch (InterruptedException e) {
                    // InterruptedException from openOntology is wrapped, because this method
                    // declares only KAON2Exception.
                    throw new KAON2Exception("Operation interrupted.",e);
                }
            }
        }
        synchronized (this) {
            m_importedOntologies=importedOntologies;
        }
    }

    /**
     * Notifications stay suspended around the whole write transaction, so every change callback
     * raised by the source is buffered and delivered once, in resumeNotifications, after the
     * transaction has ended. The outer finally keeps the suspend count balanced even if the change
     * or the transaction fails.
     */
    public void applyChanges(List<OntologyChangeEvent> changes) throws KAON2Exception {
        try {
            suspendNotifications();
            TransactionID transaction=startTransaction(false,false);
            try {
                m_ontologySource.applyChanges(changes);
            }
            finally {
                endTransaction(transaction);
            }
        }
        finally {
            resumeNotifications();
        }
    }

    public synchronized void suspendNotifications() {
        m_suspendCount++;
    }

    /**
     * Decrements the nesting count; only the call that brings it to zero takes and clears the
     * buffers, and it fires one ontologyUpdated per origin ontology outside the lock, so listeners
     * never run while this monitor is held.
     */
    public void resumeNotifications() {
        Map<Ontology,List<OntologyChangeEvent>> suspendedChanges=null;
        Map<Ontology,Set<Entity>> suspendedAddedEntities=null;
        Map<Ontology,Set<Entity>> suspendedRemovedEntities=null;
        synchronized (this) {
            m_suspendCount--;
            if (m_suspendCount==0) {
                suspendedChanges=m_suspendedChanges;
                suspendedAddedEntities=m_suspendedAddedEntities;
                suspendedRemovedEntities=m_suspendedRemovedEntities;
                m_suspendedChanges=null;
                m_suspendedAddedEntities=null;
                m_suspendedRemovedEntities=null;
            }
        }
        // The maps stay null if nothing was buffered, or if notifyOntologyChangedDrastically
        // discarded them, and in that case nothing is fired.
        if (suspendedChanges!=null) {
            for (Map.Entry<Ontology,List<OntologyChangeEvent>> entry : suspendedChanges.entrySet()) {
                // The added and removed sets for a key are created together with its change list
                // in notifyOntologyUpdated, so these lookups find a set for each key.
                fireOntologyUpdated(entry.getKey(),entry.getValue(),suspendedAddedEntities.get(entry.getKey()),suspendedRemovedEntities.get(entry.getKey()));
            }
        }
    }

    public synchronized void addOntologyListener(OntologyListener listener) {
        int length=m_listeners.length;
        // Matching uses equals, so adding a listener already present is a no-op.
        for (int index=0;index<length;index++) if (m_listeners[index].equals(listener)) return; // already in the list
        // not in the list, we have to add
        OntologyListener[] newListeners=new OntologyListener[length+1];
        System.arraycopy(m_listeners,0,newListeners,0,length);
        newListeners[length]=listener;
        m_listeners=newListeners;
    }

    /**
     * Removes the first equal listener and does nothing if there is none. Example: with length 3
     * and a match at index 1, element 0 is copied and then element 2 is copied to index 1, leaving
     * 2 entries.
     */
    public synchronized void removeOntologyListener(OntologyListener listener) {
        int length=m_listeners.length;
        for (int index=0;index<length;index++) {
            if (m_listeners[index].equals(listener)) {
                OntologyListener[] newListeners=new OntologyListener[length-1];
                System.arraycopy(m_listeners,0,newListeners,0,index);
                System.arraycopy(m_listeners,index+1,newListeners,index,length-index-1);
                m_listeners=newListeners;
                return;
            }
        }
    }

    protected synchronized OntologyListener[] getOntologyListeners() {
        return m_listeners;
    }

    /**
     * The first argument passed to listeners is always this ontology; the ontology parameter names
     * where the change happened, which is either this one or an imported one.
     */
    protected void fireOntologyUpdated(Ontology ontology,List<OntologyChangeEvent> changes,Set<Entity> addedEntities,Set<Entity> removedEntities) {
        for (OntologyListener listener : getOntologyListeners()) listener.ontologyUpdated(this,ontology,changes,addedEntities,removedEntities);
    }

    protected void fireOntologyPropertyUpdated(Ontology ontology,OntologyChangeEvent.ChangeType type,String propertyName,String propertyValue) {
        for (OntologyListener listener : getOntologyListeners()) listener.ontologyPropertyUpdated(this,ontology,type,propertyName,propertyValue);
    }

    protected void fireOntologyChangedDrastically() {
        for (OntologyListener listener : getOntologyListeners()) listener.ontologyChangedDrastically(this);
    }
    public boolean getDuplicateAxiomsThrowException() throws KAON2Exception {
        TransactionID transaction=startTransaction(true,false);
        try {
            return m_ontologySource.getDuplicateAxiomsThrowException();
        }
        finally {
            endTransaction(transaction);
        }
    }

    public void setDuplicateAxiomsThrowException(boolean value) throws KAON2Exception {
        TransactionID transaction=startTransaction(false,false);
        try {
            m_ontologySource.setDuplicateAxiomsThrowException(value);
        }
        finally {
            endTransaction(transaction);
        }
    }

    /**
     * With imports, each closure ontology is checked in its own read transaction, using that
     * ontology's lock timeout, and the scan stops at the first hit. There is no single transaction
     * spanning the whole closure.
     */
    public boolean containsAxiom(Axiom axiom,boolean includingImports) throws KAON2Exception {
        if (includingImports) {
            for (OntologyCore oc : getOntologiesInClosure()) {
                TransactionID transaction=oc.startTransaction(true,false);
                try {
                    if (oc.m_ontologySource.containsAxiom(axiom)) return true;
                }
                finally {
                    oc.endTransaction(transaction);
                }
            }
            return false;
        }
        else {
            TransactionID transaction=startTransaction(true,false);
            try {
                return m_ontologySource.containsAxiom(axiom);
            }
            finally {
                endTransaction(transaction);
            }
        }
    }

    /**
     * Returns the first closure member whose source holds the axiom, in closure array order, and
     * null if none does. The closure includes this ontology, so the ontology's own axioms are
     * found too.
     */
    public Ontology getDeclaringOntology(Axiom axiom) throws KAON2Exception {
        for (OntologyCore oc : getOntologiesInClosure()) {
            TransactionID transaction=oc.startTransaction(true,false);
            try {
                if (oc.m_ontologySource.containsAxiom(axiom)) return oc;
            }
            finally {
                oc.endTransaction(transaction);
            }
        }
        return null;
    }

    public boolean containsEntity(Entity entity,boolean includingImports) throws KAON2Exception {
        if (includingImports) {
            for (OntologyCore oc : getOntologiesInClosure()) {
                TransactionID transaction=oc.startTransaction(true,false);
                try {
                    if (oc.m_ontologySource.containsEntity(entity)) return true;
                }
                finally {
                    oc.endTransaction(transaction);
                }
            }
            return false;
        }
        else {
            TransactionID transaction=startTransaction(true,false);
            try {
                return m_ontologySource.containsEntity(entity);
            }
            finally {
                endTransaction(transaction);
            }
        }
    }

    /**
     * The source's change callback; it is reported here with this ontology as origin and then
     * passed on to every ontology that imports it.
     */
    public void ontologyUpdated(List<OntologyChangeEvent> changes,Set<Entity> addedEntities,Set<Entity> removedEntities) {
        notifyAllOntologyUpdated(changes,addedEntities,removedEntities);
    }

    public void ontologyPropertyUpdated(OntologyChangeEvent.ChangeType type,String propertyName,String propertyValue) {
        // For owl:imports changes not made through addOntologyProperty or removeOntologyProperty,
        // this refreshes the imports in a write transaction and then updates inclusions. A
        // KAON2Exception there is dropped, and listeners are notified either way.
        if ("http://www.w3.org/2002/07/owl#imports".equals(propertyName)) {
            if (!m_suspendInclusionDependencyUpdate) try {
                TransactionID transaction=startTransaction(false,false);
                try {
                    updateImports();
                }
                finally {
                    endTransaction(transaction);
                }
                m_connection.updateInclusions();
            }
            catch (KAON2Exception e) { // ignore
            }
        }
        notifyAllOntologyPropertyUpdated(type,propertyName,propertyValue);
    }

    /**
     * While suspended, the batch is merged into the per-origin buffers so that an add followed by
     * a remove cancels out. Example: batch 1 adds E, which is not in the removed set, so E goes
     * into the added set; batch 2 removes E, added.remove(E) succeeds, and E ends up in neither
     * set. Otherwise listeners are called right away, outside the lock.
     */
    protected void notifyOntologyUpdated(Ontology ontology,List<OntologyChangeEvent> changes,Set<Entity> addedEntities,Set<Entity> removedEntities) {
        boolean suspended=false;
        synchronized (this) {
            if (m_suspendCount>0) {
                suspended=true;
                // The three maps are always created together, so the get-or-create helpers below
                // can rely on all of them being non-null.
                if (m_suspendedChanges==null) {
                    m_suspendedChanges=new HashMap<>();
                    m_suspendedAddedEntities=new HashMap<>();
                    m_suspendedRemovedEntities=new HashMap<>();
                }
                getSuspendedChanges(ontology).addAll(changes);
                Set<Entity> suspendedAddedEntities=getSuspendedAddedEntities(ontology);
                Set<Entity> suspendedRemovedEntities=getSuspendedRemovedEntities(ontology);
                for (Entity entity : addedEntities) if (!suspendedRemovedEntities.remove(entity)) suspendedAddedEntities.add(entity);
                for (Entity entity : removedEntities) if (!suspendedAddedEntities.remove(entity)) suspendedRemovedEntities.add(entity);
            }
        }
        if (!suspended) fireOntologyUpdated(ontology,changes,addedEntities,removedEntities);
    }

    /**
     * Each importing ontology receives this as the origin and applies its own suspend state, so
     * buffering is decided separately by each receiver.
     */
    protected void notifyAllOntologyUpdated(List<OntologyChangeEvent> changes,Set<Entity> addedEntities,Set<Entity> removedEntities) {
        notifyOntologyUpdated(this,changes,addedEntities,removedEntities);
        for (OntologyCore oc : getAllImportingOntologies()) oc.notifyOntologyUpdated(this,changes,addedEntities,removedEntities);
    }

    /**
     * Property changes are never buffered, even while notifications are suspended.
     */
    protected void notifyOntologyPropertyUpdated(Ontology ontology,OntologyChangeEvent.ChangeType type,String propertyName,String propertyValue) {
        fireOntologyPropertyUpdated(ontology,type,propertyName,propertyValue);
    }

    public void notifyAllOntologyPropertyUpdated(OntologyChangeEvent.ChangeType type,String propertyName,String propertyValue) {
        notifyOntologyPropertyUpdated(this,type,propertyName,propertyValue);
        for (OntologyCore oc : getAllImportingOntologies()) oc.notifyOntologyPropertyUpdated(this,type,propertyName,propertyValue);
    }

    /**
     * Discards whatever is buffered, because listeners are told the ontology changed drastically;
     * the suspend count is left as it is, so buffering continues if it is still positive.
     */
    public void notifyOntologyChangedDrastically() {
        synchronized (this) {
            m_suspendedChanges=null;
            m_suspendedAddedEntities=null;
            m_suspendedRemovedEntities=null;
        }
        fireOntologyChangedDrastically();
    }

    // must be called within synchronized block on this
    protected List<OntologyChangeEvent> getSuspendedChanges(Ontology ontology) {
        // Gets or creates the change list for an origin ontology; this relies on
        // m_suspendedChanges already existing, which notifyOntologyUpdated ensures.
        List<OntologyChangeEvent> result=m_suspendedChanges.get(ontology);
        if (result==null) {
            result=new ArrayList<>();
            m_suspendedChanges.put(ontology,result);
        }
        return result;
    }

    // must be called within synchronized block on this
    protected Set<Entity> getSuspendedRemovedEntities(Ontology ontology) {
        // Gets or creates the removed-entity set for the origin, under the same precondition as
        // getSuspendedChanges.
        Set<Entity> result=m_suspendedRemovedEntities.get(ontology);
        if (result==null) {
            result=new HashSet<>();
            m_suspendedRemovedEntities.put(ontology,result);
        }
        return result;
    }

    // must be called within synchronized block on this
    protected Set<Entity> getSuspendedAddedEntities(Ontology ontology) {
        // Gets or creates the added-entity set for the origin, under the same precondition as
        // getSuspendedChanges.
        Set<Entity> result=m_suspendedAddedEntities.get(ontology);
        if (result==null) {
            result=new HashSet<>();
            m_suspendedAddedEntities.put(ontology,result);
        }
        return result;
    }

    public Request<Axiom> createAxiomRequest() {
        // The objectType condition limits results to instances of the given class;
        // createAxiomRequest() and createEntityRequest() use the Axiom or Entity base type.
        return new RequestCore<Axiom>(this).addCondition("objectType",Axiom.class);
    }

    public <E extends Axiom> Request<E> createAxiomRequest(Class<E> axiomClass) {
        return new RequestCore<E>(this).addCondition("objectType",axiomClass);
    }

    public Request<Entity> createEntityRequest() {
        return new RequestCore<Entity>(this).addCondition("objectType",Entity.class);
    }

    public <E extends Entity> Request<E> createEntityRequest(Class<E> entityClass) {
        return new RequestCore<E>(this).addCondition("objectType",entityClass);
    }

    /**
     * Each format builds its own prefix set. Only the OWL_RDF branch flushes the writer here, and
     * the writer is never closed by this method. A format value not listed falls through the
     * switch and writes nothing.
     */
    public void saveOntology(OntologyFileFormat format,Writer writer,String encoding) throws KAON2Exception,IOException,InterruptedException {
        switch (format) {
            case OWL_RDF: {
                                Namespaces namespaces=new Namespaces();
                                namespaces.ensureNamespacePrefixExists("http://www.w3.org/2002/07/owl#");
                                Namespaces inScopePrefixes=new Namespaces();
                                inScopePrefixes.ensureNamespacePrefixExists("http://www.w3.org/2002/07/owl#");
                                inScopePrefixes.ensureNamespacePrefixExists("http://www.w3.org/1999/02/22-rdf-syntax-ns#");
                                inScopePrefixes.ensureNamespacePrefixExists("http://www.w3.org/2000/01/rdf-schema#");
                                new OWLRDFExporter(m_interruptFlag,writer,encoding,namespaces,inScopePrefixes).exportSource(new OntologyExportSource());
                                writer.flush();
                                break; }
            case OWL_XML: {
                                Namespaces namespaces=new Namespaces();
                                Namespaces inScopePrefixes=new Namespaces();
                                inScopePrefixes.ensureNamespacePrefixExists("http://www.w3.org/2003/05/owl-xml#");
                                new OWLXMLExporter(m_interruptFlag,writer,encoding,namespaces,inScopePrefixes).exportSource(new OntologyExportSource());
                                break; }
            case ABSTRACT_SYNTAX: {
                                Namespaces namespaces=new Namespaces();
                                namespaces.ensureNamespacePrefixExists("http://www.w3.org/2002/07/owl#");
                                new AbstractSyntaxExporter(m_interruptFlag,writer,encoding,namespaces).exportSource(new OntologyExportSource());
                                break; }
        }
    }

    public void saveOntology(OntologyFileFormat format,OutputStream outputStream,String encoding) throws KAON2Exception,IOException,InterruptedException {
        // The encoding both encodes the characters and is passed on to the exporter; an unknown
        // encoding name makes the OutputStreamWriter constructor throw an IOException before any
        // output is written.
        saveOntology(format,new OutputStreamWriter(outputStream,encoding),encoding);
    }

    /**
     * The file is created or truncated first. On success the stream is closed and the file is
     * kept; if saving or closing throws, the finally block closes the stream and deletes the
     * partial file, and the exception propagates.
     */
    public void saveOntology(OntologyFileFormat format,File file,String encoding) throws KAON2Exception,IOException,InterruptedException {
        boolean deleteFile=true;
        OutputStream outputStream=new BufferedOutputStream(new FileOutputStream(file));
        try { 
            saveOntology(format,outputStream,encoding);
            outputStream.close();
            deleteFile=false;
        }
        finally {
            if (deleteFile) {
                outputStream.close();
                file.delete();
            }
        }

    }

    public void saveOntology(OntologyFileFormat format,String uri,String encoding) throws KAON2Exception,IOException,InterruptedException {
        URI fileuri;
        try {
            // The string must be an absolute file: URI; a syntax error or a URI that File cannot
            // accept is rethrown as a KAON2Exception naming the URI.
            fileuri=new URI(uri);
        }
        catch (URISyntaxException e) {
            throw new KAON2Exception("Invalid URI syntax: '"+uri+"'.",e);
        }
        File file;
        try {
            file=new File(fileuri);
        }
        catch (IllegalArgumentException e) {
            throw new KAON2Exception("URI '"+uri+"' is not a valid file URI.",e);
        }
        saveOntology(format,file,encoding);
    }

    public void importContentsFrom(Reader reader,String format) throws KAON2Exception,IOException,InterruptedException {
        // Every import variant passes this ontology and the shared interrupt flag to
        // FileUtilities, which does the parsing and loading.
        FileUtilities.importIntoOntology(m_interruptFlag,reader,format,this);
    }

    public void importContentsFrom(InputStream inputStream,String format) throws KAON2Exception,IOException,InterruptedException {
        FileUtilities.importIntoOntology(m_interruptFlag,inputStream,format,this);
    }

    public void importContentsFrom(File file) throws KAON2Exception,IOException,InterruptedException {
        FileUtilities.importIntoOntology(m_interruptFlag,file,this);
    }

    public void importContentsFrom(String uri) throws KAON2Exception,IOException,InterruptedException {
        FileUtilities.importIntoOntology(m_interruptFlag,uri,this);
    }

    public void cancelPendingImportSave() {
        // Sets the flag that running exporters and importers were given.
        m_interruptFlag.interrupt();
    }

    public void persist() throws KAON2Exception {
        // Wraps the source's persist in a read-only transaction on this ontology alone.
        TransactionID transaction=startTransaction(true,false);
        try {
            m_ontologySource.persist();
        }
        finally {
            endTransaction(transaction);
        }
    }

    /**
     * Exporters read the ontology through this adapter. startExport opens a read-only transaction
     * that endExport closes, so the calls must come in pairs. The axiom cursor exists only between
     * startAxiomIterator and endAxiomIterator; hasMoreAxioms and nextAxiom fail outside that span
     * because m_axioms is null.
     */
    protected class OntologyExportSource implements ExportSource {
        protected Cursor<Axiom> m_axioms; // used only within a transaction

        protected TransactionID m_transactionID; // a read-only transaction id for the whole export

        public String getOntologyURI() {
            return OntologyCore.this.getOntologyURI();
        }

        public void startExport() throws KAON2Exception {
            m_transactionID=startTransaction(true,false);
        }

        public void endExport() throws KAON2Exception {
            endTransaction(m_transactionID);
        }

        public Map<String,Set<String>> getOntologyProperties() throws KAON2Exception {
            // Opens its own short read transaction, nested inside the export transaction on the
            // same source.
            return OntologyCore.this.getOntologyProperties();
        }

        public void startAxiomIterator(boolean orderForExport) throws KAON2Exception {
            Request<Axiom> axiomRequest=OntologyCore.this.createAxiomRequest();
            // The value is the string "true", not a Boolean.
            if (orderForExport) axiomRequest.addCondition("orderForExport","true");
            m_axioms=axiomRequest.openCursor();
        }

        public void endAxiomIterator() throws KAON2Exception {
            m_axioms.close();
            m_axioms=null;
        }

        public boolean hasMoreAxioms() throws KAON2Exception {
            return m_axioms.hasNext();
        }

        public Axiom nextAxiom() throws KAON2Exception {
            return m_axioms.next();
        }
    }

    public Reasoner createReasoner() throws KAON2Exception {
        // The source decides whether a remote reasoner is used. Otherwise the engine is found by
        // class name and built through its constructor that takes an Ontology, so this class does
        // not refer to it directly.
        if (m_ontologySource.shouldUseRemoteReasoner()) return m_ontologySource.createRemoteReasoner(this);
        else {
            try {
                Class<? extends Reasoner> reasonerClass=Cast.cast(Class.forName("org.semanticweb.kaon2.reasoner.ReasoningEngine"));
                Constructor<? extends Reasoner> constructor=reasonerClass.getConstructor(Ontology.class);
                return constructor.newInstance(this);
            }
            catch (ClassNotFoundException e) {
                // A missing engine class gets its own message; any other reflective failure, such
                // as no matching constructor or an exception in the constructor, is wrapped by the
                // next catch.
                throw new KAON2Exception("The reasoner cannot be found; you are apparently using a variant which does not have the reasoner bundled.",e);
            }
            catch (Exception e) {
                throw new KAON2Exception("There was an error in creating the reasoner.",e);
            }
        }
    }

    public Set<Description> getComplexABoxDescriptionsNoTransaction() throws KAON2Exception {
        // Unlike the other readers here, this opens no transaction around the source call.
        return m_ontologySource.getComplexABoxDescriptions();
    }
}
