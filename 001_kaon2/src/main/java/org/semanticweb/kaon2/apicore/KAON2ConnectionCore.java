package org.semanticweb.kaon2.apicore;

import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.DefaultOntologyResolver;
import org.semanticweb.kaon2.api.KAON2Connection;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.OntologyResolver;
import org.semanticweb.kaon2.util.InterruptFlag;

/**
 * An abstract connection to the KAON2 engine. All ontologies are opened and created using this class. This class is also the main point for importing ontologies.
 */
public class KAON2ConnectionCore implements KAON2Connection {
    /**
     * List of all ontology handlers known to the system.
     */
    protected static final List<OntologyHandler> s_ontologyHandlers=new ArrayList<OntologyHandler>();

    // initialize KAON2 engine
    static {
        // load known ontology handlers.
        try {
            Class.forName("org.semanticweb.kaon2.files.FileOntologyHandler");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Internal error: FileOntologyHandler not found.",e);
        }
        try {
            Class.forName("org.semanticweb.kaon2.server.rmi.RMIOntologyHandler");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Internal error: RMIOntologyHandler not found.",e);
        }
    }

    /**
     * An interrupt bit for asynchronous canceling of openOntology calls.
     */
    protected final InterruptFlag m_cancelOpenInterruptFlag=new InterruptFlag();

    /**
     * The mapping between ontology URIs and OntologyCore objects for this connection.
     */
    protected Map<String,OntologyCore> m_ontologiesByURIs=new HashMap<String,OntologyCore>();

    /**
     * Resolver used for resolving ontology URIs.
     */
    protected OntologyResolver m_ontologyResolver=DefaultOntologyResolver.s_defaultResolver;

    /**
     * The only constructor of KAON2Connection.
     */
    public KAON2ConnectionCore() {
    }

    // Object

    protected void finalize() {
        close();
    }

    // KAON2Connection

    public synchronized void setOntologyResolver(OntologyResolver resolver) {
        m_ontologyResolver=resolver;
    }

    public synchronized OntologyResolver getOntologyResovler() {
        return m_ontologyResolver;
    }

    public synchronized void close() {
        for (OntologyCore core : m_ontologiesByURIs.values())
            core.dispose();
        m_ontologiesByURIs=null;
    }

    public synchronized boolean isOpen() {
        return m_ontologiesByURIs!=null;
    }

    public synchronized Ontology getOntology(String ontologyURI) {
        return m_ontologiesByURIs.get(ontologyURI);
    }

    public synchronized Ontology openOntology(String ontologyURI,Map<String,Object> loadParameters) throws KAON2Exception, InterruptedException {
        try {
            // clear the cancel interrupt flag
            m_cancelOpenInterruptFlag.clear();

            // check if the ontology is already open
            OntologyCore ontology=m_ontologiesByURIs.get(ontologyURI);
            if (ontology==null) {
                // ontology not open -- open all ontologies and obtain the list of imports
                Map<String, OntologySource> ontologiesToOpen=new HashMap<String,OntologySource>();
                Map<String,Set<String>> imports=new HashMap<String,Set<String>>();
                ensureOntologyCanBeOpened(ontologyURI,loadParameters,ontologiesToOpen,imports);

                // create the OntologyCores
                for (Map.Entry<String, OntologySource> entry : ontologiesToOpen.entrySet()) {
                    OntologyCore ontologyToActivate=new OntologyCore(this,entry.getValue(),loadParameters);
                    m_ontologiesByURIs.put(entry.getKey(),ontologyToActivate);
                }

                // setup the ontology imports graph
                for (Map.Entry<String, Set<String>> entry : imports.entrySet()) {
                    OntologyCore ontologyToFix=m_ontologiesByURIs.get(entry.getKey());
                    Set<String> outgoingImports=entry.getValue();
                    ontologyToFix.m_importedOntologies=new OntologyCore[outgoingImports.size()];
                    int position=0;
                    for (String importedURI : outgoingImports) {
                        OntologyCore impOntology=m_ontologiesByURIs.get(importedURI);
                        ontologyToFix.m_importedOntologies[position++]=impOntology;
                    }
                }

                // compute importing ontologies
                updateInclusions();

                // update the return value for the activated ontology
                ontology=m_ontologiesByURIs.get(ontologyURI);
            }

            return ontology;
        } catch (KAON2Exception e) {
            if (e.getCause() instanceof InterruptedException)
                throw (InterruptedException)e.getCause();
            else throw e;
        }
    }

    /**
     * Recursively ensures that the ontology identified by ontologyURI can be opened.  Ontologies can be opened if they are not already open or in
     * the list of ontologies to open, or if they can be opened by respective physical URIs returned by the ontology resolver.  All needed ontolgies
     * by ontologyURI are opened in their transaction space so they can be checked for imports.
     * @param ontologyURI an ontology URI
     * @param loadParameters optional ontology loading parameters.
     * @param ontologiesToOpen the current set of ontolgies to open.
     * @param imports current imports mapping.
     * @throws KAON2Exception thrown if there was an error opening the ontology.
     * @throws InterruptedException thrown if the open was canceled using cancelPendingOpen().
     */
    protected void ensureOntologyCanBeOpened(String ontologyURI,Map<String,Object> loadParameters,Map<String, OntologySource> ontologiesToOpen,Map<String,Set<String>> imports) throws KAON2Exception, InterruptedException {
        // ontology already open?
        if (m_ontologiesByURIs.containsKey(ontologyURI)) return;

        // already in the set of ontologies to open?
        if (ontologiesToOpen.containsKey(ontologyURI)) return;

        // obtain the ontology source and add it to the ontologies to open set
        OntologySource ontologySource=openOntologySource(ontologyURI,loadParameters);
        ontologiesToOpen.put(ontologyURI,ontologySource);

        // retrieve ontology properties map
        TransactionID transaction=new TransactionID(true,false);
        ontologySource.startTransaction(transaction,-1);
        Map<String,Set<String>> ontologyProperties;
        try {
            ontologyProperties=ontologySource.getOntologyProperties();
        } finally {
            ontologySource.endTransaction(transaction);
        }

        // scan for imports
        Set<String> ontologyImports=ontologyProperties.get("http://www.w3.org/2002/07/owl#imports");
        if (ontologyImports!=null) {
            imports.put(ontologyURI,ontologyImports);
            // recursively open all imports
            for (String importedURI : ontologyImports)
                ensureOntologyCanBeOpened(importedURI,loadParameters,ontologiesToOpen,imports);
        }
    }


    /**
     * Opens an ontology source for a given ontology URI.
     * @param ontologyURI an ontology URI.
     * @param loadParameters optional ontology loading parameters.
     * @return an opened ontology source.
     * @throws KAON2Exception thrown if there was an error opening the ontology source.
     * @throws InterruptedException thrown if the open operation was canceled using cancelPendingOpen().
     */
    protected OntologySource openOntologySource(String ontologyURI,Map<String,Object> loadParameters) throws KAON2Exception, InterruptedException {
        // parameters filled in by resolveOntologyAccess are kept separate from the load parameters.
        HashMap<String, Object> resolverParameters=new HashMap<String,Object>();
        String physicalURIString=m_ontologyResolver.resolveOntologyAccess(ontologyURI,resolverParameters,loadParameters);
        if (physicalURIString==null) throw new KAON2Exception("Cannot resolve ontology URI '"+ontologyURI+"'.");
        URI uri;
        try {
            uri=new URI(physicalURIString);
        } catch (URISyntaxException e) {
            throw new KAON2Exception("Invalid URI '"+physicalURIString+"'.",e);
        }

        // obtain the suitable ontology handler
        OntologyHandler handler=getOntologyHandleForOpen(uri,resolverParameters);
        if (handler==null) throw new KAON2Exception("No handler for URI '"+ontologyURI+"' is registered.");
        return handler.openOntologySource(m_cancelOpenInterruptFlag,uri,resolverParameters,m_ontologyResolver);
    }

    public synchronized Ontology createOntology(String ontologyURI,Map<String,Object> params) throws KAON2Exception {
        // verify that the ontology is not already open
        if (m_ontologiesByURIs.containsKey(ontologyURI)) throw new KAON2Exception("Ontology with URI '"+ontologyURI+"' is already open on this connection.");

        OntologySource source=createOntologySource(ontologyURI,params);
        OntologyCore retValue=new OntologyCore(this,source,params);
        m_ontologiesByURIs.put(ontologyURI,retValue);
        return retValue;
    }

    /**
     * Creates an new ontology source for a given ontology URI.
     * @param ontologyURI an ontology URI.
     * @param creationParameters optional ontology creation parameters.
     * @return an new ontology source.
     * @throws KAON2Exception thrown if there was an error creating the ontology source.
     */
    protected OntologySource createOntologySource(String ontologyURI,Map<String,Object> creationParameters) throws KAON2Exception {
        // parameters filled in by resolveOntologyAccess are kept separate from the creationParameters.
        HashMap<String, Object> resolverParameters=new HashMap<String,Object>();
        String physicalURIString=m_ontologyResolver.resolveOntologyAccess(ontologyURI,resolverParameters,creationParameters);
        if (physicalURIString==null) throw new KAON2Exception("Cannot resolve ontology URI '"+ontologyURI+"'.");
        URI uri;
        try {
            uri=new URI(physicalURIString);
        } catch (URISyntaxException e) {
            throw new KAON2Exception("Invalid URI '"+physicalURIString+"'.",e);
        }

        // obtain the suitable ontology handler
        OntologyHandler handler=getOntologyHandleForCreate(ontologyURI,uri,resolverParameters);
        if (handler==null) throw new KAON2Exception("No handler for URI '"+ontologyURI+"' is registered.");
        return handler.createOntologySource(ontologyURI,uri,resolverParameters);
    }

    public synchronized void closeOntologies(Set<Ontology> ontologies) throws KAON2Exception {
        // first check whether it is OK to close the ontologies
        for (Ontology o : ontologies) {
            // ensure that all ontologies to close are open
            if (!m_ontologiesByURIs.values().contains(o)) throw new KAON2Exception("Ontology '"+o.getOntologyURI()+"' is not opened in this connection.");
        }
        for (OntologyCore o : m_ontologiesByURIs.values()) {
            // ensure that all imports of a closed ontology are also closed
            if (!ontologies.contains(o)) {
                for (OntologyCore oi : o.m_ontologiesInClosure)
                    if (ontologies.contains(oi))
                        throw new KAON2Exception("Close failed, since ontology '"+oi.getOntologyURI()+"' is imported by '"+o.getOntologyURI()+"'.");
            }
        }

        // now actually close the ontolgies
        for (Ontology o : ontologies) {
            // remove from the URI map
            m_ontologiesByURIs.remove(o.getOntologyURI());
            closeOntology((OntologyCore)o);
        }
    }

    /**
     * Performs an actual close of the ontology.
     * @param ontology the ontology to close.
     */
    protected void closeOntology(OntologyCore ontology) {
        ontology.dispose();
    }

    public synchronized Set<Ontology> getOntologies() {
        return new HashSet<Ontology>(m_ontologiesByURIs.values());
    }

    public synchronized Set<String> getOntologyURIs() {
        return new HashSet<String>(m_ontologiesByURIs.keySet());
    }

    public void cancelPendingOpen() {
        m_cancelOpenInterruptFlag.interrupt();
    }


    // KAON2Element

    public Object accept(KAON2Visitor visitor) {
        return visitor.visit(this);
    }

    // Methods for ontology import handling

    /**
     * Computes the mapping from ontolgies to all imported ontologies (direct and indirect closure).
     */
    protected synchronized void updateInclusions() {
        Map<OntologyCore,ImportInfo> importInfos=new HashMap<OntologyCore,ImportInfo>();
        for (OntologyCore ontology : m_ontologiesByURIs.values())
            importInfos.put(ontology,new ImportInfo(ontology));

        // first compute the closure of imported ontologies
        boolean somethingChanged=true;
        while (somethingChanged) {
            // reset the changed bit and go through all ontologies
            somethingChanged=false;
            for (ImportInfo ii : importInfos.values())
                for (OntologyCore io : ii.m_importedOntologies) {
                    ImportInfo ii2=importInfos.get(io);
                    if (ii.m_ontologiesInClosure.addAll(ii2.m_ontologiesInClosure)) somethingChanged=true;
                }
        }

        // compute the inverse mapping
        for (ImportInfo ii : importInfos.values())
            // loop through all imported ontologies
            for (OntologyCore io : ii.m_ontologiesInClosure)
                if (!io.equals(ii.m_ontology)) importInfos.get(io).m_allImportingOntologies.add(ii.m_ontology);

        // update the mappings at all ontology cores
        for (ImportInfo ii : importInfos.values()) {
            ii.toOntology();
            // all ontologies that the ontology imports have changed -- drastically update them
            ii.m_ontology.notifyOntologyChangedDrastically();
        }
    }

    /**
     * A container of ontologies' ontology information.
     */
    protected static class ImportInfo {
        // the inputs to this construction
        /**
         * The ontology itself.
         */
        protected final OntologyCore m_ontology;
        /**
         * The ontologies imported by the ontology.
         */
        protected final OntologyCore[] m_importedOntologies;

        // the computed results
        /**
         * The transitive closure of import -- the set of all ontologies imported by the ontology (directly or indirectly).
         */
        protected final Set<OntologyCore> m_ontologiesInClosure;
        /**
         * The set of all ontologies that import the ontology directly or indirectly.
         */
        protected final Set<OntologyCore> m_allImportingOntologies;

        public ImportInfo(OntologyCore ontology) {
            m_ontology=ontology;
            // this is safe way to get imported ontologies
            synchronized(ontology) {
                m_importedOntologies=ontology.m_importedOntologies;
            }

            m_ontologiesInClosure=new HashSet<OntologyCore>();
            m_ontologiesInClosure.add(ontology);
            m_allImportingOntologies=new HashSet<OntologyCore>();
        }

        /**
         * Returns the given set as an array.
         * @param set a set to return as an array.
         * @return the given set as an array.
         */
        protected OntologyCore[] toArray(Set<OntologyCore> set) {
            OntologyCore[] retVal=new OntologyCore[set.size()];
            set.toArray(retVal);
            return retVal;
        }

        /**
         * Writes the results to the ontology.
         */
        public void toOntology() {
            // safely update the ontology's mapping between ontologies and all imported ontologies (direct and indirect).
            synchronized(m_ontology) {
                m_ontology.m_ontologiesInClosure=toArray(m_ontologiesInClosure);
                Arrays.sort(m_ontology.m_ontologiesInClosure,OntologyCoreComparator.INSTANCE);
                m_ontology.m_allImportingOntologies=toArray(m_allImportingOntologies);
            }
        }
    }

    // Static methods for the management of ontology handlers

    /**
     * Registeres an ontology handlers with the KAON2 system. Events about ontolgy access are forwarded to all registered ontology handlers.
     * @param handler an ontology handler.
     */
    public static void registerOntologyHandler(OntologyHandler handler) {
        synchronized (s_ontologyHandlers) {
            if (!s_ontologyHandlers.contains(handler))
                s_ontologyHandlers.add(0,handler);
        }
    }

    /**
     * Returns the ontology URI corresponding to the given physical URI.  For example, file:onto.xml would get translated to http://ontology.example/onto.xml.
     * @param physicalURI a physical URI.
     * @param proxy a proxy used for reaching the physical URI, if needed.
     * @return the ontology URI corresponding to the given physical URI.
     * @throws KAON2Exception thrown if the ontology URI cannot be obtained.  This exception might occur because a physical URI is not well-formed, unavailable, or simply not an ontology URI.
     */
    public static String getOntologyURI(String physicalURI,Proxy proxy) throws KAON2Exception {
        URI physicalURIObject;
        try {
            physicalURIObject=new URI(physicalURI);
        } catch (URISyntaxException e) {
            throw new KAON2Exception("Invalid URI '"+physicalURI+"'.",e);
        }
        synchronized(s_ontologyHandlers) {
            for (OntologyHandler handler : s_ontologyHandlers) {
                String retValue=handler.getOntologyURI(physicalURIObject,proxy);
                if (retValue!=null) return retValue;
            }
        }
        throw new KAON2Exception("Cannot obtain the ontology URI for physical URI '"+physicalURI+"'.");
    }

    /**
     * Returns an ontology handler that is able to open a given URI.
     * @param physicalURI a physical URI.
     * @param loadParameters optional loading parameters.
     * @return an ontology handler that is able to open a given URI.
     * @throws KAON2Exception thrown if there was an error finding a suitable ontology handler.
     */
    public static OntologyHandler getOntologyHandleForOpen(URI physicalURI,Map<String,Object> loadParameters) throws KAON2Exception {
        synchronized (s_ontologyHandlers) {
            for (OntologyHandler handler : s_ontologyHandlers) {
                if (handler.canOpenOntologySource(physicalURI,loadParameters))
                    return handler;
            }
        }
        return null;
    }

    /**
     * Returns an ontology handler that is able to create a given URI.
     * @param ontologyURI an ontology URI.
     * @param physicalURI a physical URI.
     * @param creationParameters optional creation parameters.
     * @return an ontology handler that is able to create a given URI.
     * @throws KAON2Exception thrown if there was an error finding a suitable ontology handler.
     */
    public static OntologyHandler getOntologyHandleForCreate(String ontologyURI,URI physicalURI,Map<String,Object> creationParameters) throws KAON2Exception {
        synchronized (s_ontologyHandlers) {
            for (OntologyHandler handler : s_ontologyHandlers) {
                if (handler.canCreateOntologySource(ontologyURI,physicalURI,creationParameters))
                    return handler;
            }
        }
        return null;
    }

    protected static class OntologyCoreComparator implements Comparator<OntologyCore> {
        public static final Comparator<OntologyCore> INSTANCE=new OntologyCoreComparator();

        public int compare(OntologyCore o1,OntologyCore o2) {
            return o1.getOntologyURI().compareTo(o2.getOntologyURI());
        }
    }
}
