/*
 * Opens ontologies from file, jar, http and ftp URIs, and creates new in-memory ones for file
 * URIs. Loading runs parsers in turn on a buffered copy of the input. A Reader given in the
 * parameters is tried first; otherwise an InputStream is used, either one from the parameters or
 * one opened from the URL. Each attempt marks the buffer, and on InvalidFormatException the buffer
 * is reset and the next format is tried, ending with a database mapping descriptor. Parsed axioms
 * flow through StoreImportListener, which batches them into a MemoryOntologySource, and the shared
 * instance registers itself with KAON2ConnectionCore when the class is initialized.
 */
package org.semanticweb.kaon2.files;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.OntologyChangeEvent;
import org.semanticweb.kaon2.api.OntologyFileFormat;
import org.semanticweb.kaon2.api.OntologyResolver;
import org.semanticweb.kaon2.apicore.KAON2ConnectionCore;
import org.semanticweb.kaon2.apicore.OntologyHandler;
import org.semanticweb.kaon2.apicore.OntologySource;
import org.semanticweb.kaon2.dbapi.DBOntologySource;
import org.semanticweb.kaon2.dbapi.MappingDescriptor;
import org.semanticweb.kaon2.importx.ImportListener;
import org.semanticweb.kaon2.importx.InvalidFormatException;
import org.semanticweb.kaon2.importx.owlrdf.OWLRDFImporter;
import org.semanticweb.kaon2.importx.owlxml.OWLXMLImporter;
import org.semanticweb.kaon2.memoryapi.MemoryOntologySource;
import org.semanticweb.kaon2.util.InterruptFlag;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class FileOntologyHandler implements OntologyHandler {
    public static final OntologyHandler INSTANCE = new FileOntologyHandler();
    
    protected FileOntologyHandler() {
    }
    
    // static initialization of this class
    static {
        // INSTANCE is assigned before this block because static initializers run in textual order,
        // so the handler registered here is never null.
        KAON2ConnectionCore.registerOntologyHandler(INSTANCE);
    }
    
    public boolean canOpenOntologySource(URI physicalURI, Map<String, Object> parameters) throws KAON2Exception {
        String scheme=physicalURI.getScheme();
        // The comparison is exact and case-sensitive; a URI without a scheme yields null and
        // returns false, as do other schemes such as https.
        return "file".equals(scheme) || "jar".equals(scheme) || "http".equals(scheme) || "ftp".equals(scheme);
    }
    /**
     * Turns parser callbacks into a MemoryOntologySource. importStarted must come first, since it
     * creates both the buffer and the source. After importEnded the buffer is null, so a later
     * axiomRead would hit a null list.
     */
    public static class StoreImportListener implements ImportListener {
        /**
         * Axioms are applied in batches of this size. For example, 250 axioms give two flushes of
         * 100 during parsing and a final flush of 50 in importEnded.
         */
        protected static final int CHANGE_BUFFER_SIZE=100;
        
        protected final String m_physicalURI;
        protected final OntologyFileFormat m_ontologyFileFormat;
        protected final Map<String, Object> m_parameters;
        protected List<OntologyChangeEvent> m_changes;
        /**
         * Read by the opener once parse returns; it stays null if importStarted was never called.
         */
        protected MemoryOntologySource m_ontologySource;
        
        public StoreImportListener(final String physicalURI, final Map<String, Object> parameters, final OntologyFileFormat ontologyFileFormat) {
            m_physicalURI=physicalURI;
            m_parameters=parameters;
            m_ontologyFileFormat=ontologyFileFormat;
        }
        public void importStarted(final String logicalURI) throws SAXException {
            try {
                m_changes=new ArrayList<OntologyChangeEvent>(CHANGE_BUFFER_SIZE);
                m_ontologySource=new MemoryOntologySource(logicalURI, m_physicalURI, m_ontologyFileFormat);
                // Duplicate axioms are tolerated while loading, so a file that repeats an axiom
                // does not fail; importEnded turns the check back on for later edits.
                m_ontologySource.setDuplicateAxiomsThrowException(false);
            } catch (final KAON2Exception e) {
                throw new SAXException("Internal error: cannot create ontology source.", e);
            }            
        }
        public void importEnded() throws SAXException {            
            try {
                // Pushes the last partial batch; the finally drops the buffer even if that apply
                // fails.
                flush();
            } finally {
                m_changes=null;
            }
            // Reached only when the final flush succeeded; if it failed, duplicates remain allowed
            // on this source.
            m_ontologySource.setDuplicateAxiomsThrowException(true);
        }
        public void ontologyPropertyRead(final String name, final Object value) throws SAXException {
            try {
                // Values are stored as strings, while a null value stays null rather than becoming
                // "null".
                m_ontologySource.addOntologyProperty(name, value==null ? null : value.toString());
            } catch (final KAON2Exception e) {
                throw new SAXException("Error in adding an ontology property.", e);
            }            
        }
        public void axiomRead(final Axiom axiom) throws SAXException {
            // Each axiom becomes an ADD event and is not applied until the buffer fills or the
            // import ends.
            m_changes.add(new OntologyChangeEvent(axiom, OntologyChangeEvent.ChangeType.ADD));
            if (m_changes.size()>=CHANGE_BUFFER_SIZE)
                flush();
        }
        protected void flush() throws SAXException {
            // An empty buffer skips the apply, so importEnded after exactly 100 axioms issues no
            // extra call.
            if (!m_changes.isEmpty())
                try {
                    m_ontologySource.applyChanges(m_changes);
                } catch (final KAON2Exception e) {
                    throw new SAXException("Error in storing axioms into an ontology.", e);
                } finally {
                    // Cleared in the finally so a failed batch is never re-applied by a later
                    // flush.
                    m_changes.clear();
                }
        }
    }       
    
    public OntologySource openOntologySource(final InterruptFlag interruptFlag, final URI physicalURI, final Map<String, Object> parameters, final OntologyResolver resolver) throws KAON2Exception, InterruptedException {
        // Only an exact Boolean.TRUE under USE_SIMPLIFIED_RDF_PARSING drops the resolver, so RDF
        // parsing then runs without one; a string "true" does not count.
        final OntologyResolver resolverToUse=Boolean.TRUE.equals(parameters.get("USE_SIMPLIFIED_RDF_PARSING")) ? null : resolver;
        // A Reader in the parameters takes priority; null here means none was supplied, and only
        // then is a stream tried.
        OntologySource s=openOntologySourceFromReader(interruptFlag, physicalURI, parameters, resolverToUse);
        if (s!=null)
            return s;
        s=openOntologySourceFromStream(interruptFlag, physicalURI, parameters, resolverToUse);
        return s;
    }
    protected OntologySource openOntologySourceFromReader(final InterruptFlag interruptFlag, final URI physicalURI, final Map<String, Object> parameters, final OntologyResolver resolver) throws KAON2Exception, InterruptedException {
        try {
            final Object o=parameters.get("LOAD_FROM_READER");            
            // Returning null signals that no Reader was supplied, not a failure, so the caller
            // falls back to streams.
            if (!(o instanceof Reader)) return null;
            final Reader r=(Reader)o;            
            // The NoCloseBufferedReader class is used to prevent closing the r reader
            // when the reader r1 is closed.
            final BufferedReader r1=new FileUtilities.NoCloseBufferedReader(r);
            final InputSource is1=new InputSource(r1);
            is1.setSystemId(physicalURI.toString());
            try {
                // The limit of 100000 characters bounds how far a parser may read and still allow
                // reset; reading past it before the format is rejected makes reset throw
                // IOException, reported as an I/O error.
                r1.mark(100000);
                final OWLXMLImporter importer1=new OWLXMLImporter();
                final StoreImportListener listener=new StoreImportListener(physicalURI.toString(), parameters, OntologyFileFormat.OWL_XML);
                // For readers OWL XML is tried first; the same InputSource is reused after reset
                // because it wraps r1.
                importer1.parse(interruptFlag, is1, listener);
                return listener.m_ontologySource;
            } catch (final InvalidFormatException e1) {
                try {
                    r1.reset();
                    final OWLRDFImporter importer2=new OWLRDFImporter();
                    final StoreImportListener listener=new StoreImportListener(physicalURI.toString(), parameters, OntologyFileFormat.OWL_RDF);
                    importer2.parse(interruptFlag, is1, listener, resolver);
                    return listener.m_ontologySource;
                } catch (final InvalidFormatException e2) {
                    try {
                        r1.reset();
                        // Last resort: the content is parsed as a MappingDescriptor and wrapped in
                        // a DBOntologySource.
                        return new DBOntologySource(physicalURI.toString(), new MappingDescriptor(is1));                    
                    } catch (final MappingDescriptor.InvalidFormatException e3) {
                        // Reached only when all three formats rejected the input; the format
                        // exception is not attached as a cause.
                        throw new KAON2Exception("Unknown format of ontology '"+physicalURI+"'.");
                    }
                }
            }
        } catch (final IOException e) {
            throw new KAON2Exception("I/O error reading a document.", e);
        } catch (final SAXException e) {
            throw new KAON2Exception("Error parsing a document.", e);
        }
    }
    protected OntologySource openOntologySourceFromStream(final InterruptFlag interruptFlag, final URI physicalURI, final Map<String, Object> parameters, final OntologyResolver resolver) throws KAON2Exception, InterruptedException {
        try {
            final InputStream s;
            // Streams opened here are closed in the finally below, while a caller-supplied stream
            // is left open for its owner.
            boolean shouldClose=true;
            final Object o=parameters.get("LOAD_FROM_INPUT_STREAM");
            if (o instanceof InputStream) {
                s=(InputStream)o;
                shouldClose=false;
            } else {
                final URL url;
                try {
                    // toURL throws IllegalArgumentException for a URI that is not absolute and
                    // MalformedURLException when no protocol handler exists; both are reported as
                    // an invalid URI.
                    url=physicalURI.toURL();
                } catch (final IllegalArgumentException e1) {
                    throw new KAON2Exception("Invalid physical URI '"+physicalURI.toString()+"'.", e1);
                } catch (final MalformedURLException e2) {
                    throw new KAON2Exception("Invalid physical URI '"+physicalURI.toString()+"'.", e2);
                }
                final Object proxyObject=parameters.get("USE_PROXY");
                // A Proxy under USE_PROXY is used for the connection; any other value, or none,
                // uses the default connection settings.
                if (proxyObject instanceof Proxy)
                    s=url.openConnection((Proxy)proxyObject).getInputStream();
                else
                    s=url.openStream();
            }
            try {
                // The NoCloseBufferedInputStream class is used to prevent closing the s stream
                // when the stream s1 is closed.
                final BufferedInputStream s1=new FileUtilities.NoCloseBufferedInputStream(s);
                final InputSource is1=new InputSource(s1);
                is1.setSystemId(physicalURI.toString());
                try {
                    // The same 100000-byte limit as the reader path applies, but here RDF/XML is
                    // tried before OWL XML, the reverse of the reader order.
                    s1.mark(100000);
                    final OWLRDFImporter importer1=new OWLRDFImporter();
                    final StoreImportListener listener=new StoreImportListener(physicalURI.toString(), parameters, OntologyFileFormat.OWL_RDF);
                    importer1.parse(interruptFlag, is1, listener, resolver);
                    return listener.m_ontologySource;
                } catch (final InvalidFormatException e1) {
                    try {
                        s1.reset();
                        final OWLXMLImporter importer2=new OWLXMLImporter();
                        final StoreImportListener listener=new StoreImportListener(physicalURI.toString(), parameters, OntologyFileFormat.OWL_XML);
                        importer2.parse(interruptFlag, is1, listener);
                        return listener.m_ontologySource;
                    } catch (final InvalidFormatException e2) {
                        try {
                            s1.reset();
                            return new DBOntologySource(physicalURI.toString(), new MappingDescriptor(is1));                    
                        } catch (final MappingDescriptor.InvalidFormatException e3) {
                            throw new KAON2Exception("Unknown format of ontology '"+physicalURI+"'.");
                        }
                    }
                }
            } finally {
                // Closes the underlying stream itself, since closing the NoClose wrapper would
                // leave it open; this runs on success and on every failure.
                if (shouldClose)
                    s.close();
            }
        } catch (final IOException e) {
            throw new KAON2Exception("I/O error reading a document '"+physicalURI+"'.", e);
        } catch (final SAXException e) {
            throw new KAON2Exception("Error parsing a document '"+physicalURI+"'.", e);
        }
    }
    
    public boolean canCreateOntologySource(final String logicalURI, final URI physicalURI, final Map<String, Object> parameters) throws KAON2Exception {
        // Only local files can hold newly created ontologies; remote schemes accepted for opening
        // are refused here.
        return "file".equals(physicalURI.getScheme());
    }
    
    public OntologySource createOntologySource(final String logicalURI, final URI physicalURI, final Map<String, Object> parameters) throws KAON2Exception {
        if ("file".equals(physicalURI.getScheme()))
            return new MemoryOntologySource(logicalURI, physicalURI.toString(), OntologyFileFormat.OWL_RDF);
        throw new KAON2Exception("Unsupported physical URI '"+physicalURI.toString()+"'.");
    }
    
    public String getOntologyURI(final URI ontologyPhysicalURI, final Proxy proxy) throws KAON2Exception {
        // Passes the physical URI as a string together with the proxy to FileUtilities, which does
        // the lookup.
        return FileUtilities.getOntologyURI(ontologyPhysicalURI.toString(), proxy);
    }
}
