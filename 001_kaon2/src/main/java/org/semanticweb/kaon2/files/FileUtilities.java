package org.semanticweb.kaon2.files;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.OntologyChangeEvent;
import org.semanticweb.kaon2.api.OntologyFileFormat;
import org.semanticweb.kaon2.dbapi.MappingDescriptor;
import org.semanticweb.kaon2.importx.ImportListener;
import org.semanticweb.kaon2.importx.InvalidFormatException;
import org.semanticweb.kaon2.importx.owlrdf.OWLRDFImporter;
import org.semanticweb.kaon2.importx.owlxml.OWLXMLImporter;
import org.semanticweb.kaon2.util.InterruptFlag;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Imports ontologies.
 */
public class FileUtilities {

    /**
     * Reads an ontology from the specified reader into a persistent ontology.
     *
     * @param interruptFlag       the flag for interrupting importing or <code>null</code>
     * @param reader              the reader from which the ontology will be read
     * @param ontologyURI         the URI or file of the ontology
     * @param ontology            the ontology to which the imported ontology will be stored to
     *
     * @throws KAON2Exception  in case of an error
     */
    public static void importIntoOntology( InterruptFlag interruptFlag,
                                           Reader reader,
                                           String ontologyURI,
                                           Ontology ontology ) throws KAON2Exception {
        BufferedReader bufReader = new NoCloseBufferedReader( reader );
        InputSource source = new InputSource( bufReader );
        source.setSystemId( ontologyURI );
        try {
            try {
                bufReader.mark(100000);
                new OWLRDFImporter().parse( interruptFlag,
                                            source,
                                            new StoreImportListener( ontology ),
                                            ontology.getConnection().getOntologyResovler() );
                return;
            }
            catch( InvalidFormatException e ) {
            }
            bufReader.reset();
            new OWLXMLImporter().parse( interruptFlag,
                                        source,
                                        new StoreImportListener( ontology ) );
            return;
        }
        catch( InvalidFormatException e ) {
            throw new KAON2Exception( "Unknown format of ontology '" + ontologyURI + "'." );
        }
        catch( SAXException e ) {
            throw new KAON2Exception( "Error in parsing.", e );
        }
        catch( IOException e ) {
            throw new KAON2Exception( "Error in parsing.", e );
        }
        catch ( InterruptedException e ) {
            throw new KAON2Exception( "Import interrupted.", e );
        }
    }

    /**
     * Reads an ontology from the specified input stream into a persistent ontology.
     *
     * @param interruptFlag       the flag for interrupting importing or <code>null</code>
     * @param inputStream         the input stream from which the ontology will be read
     * @param ontologyURI         the URI or file of the ontology
     * @param ontology            the ontology to which the imported ontology will be stored to
     *
     * @throws KAON2Exception  in case of an error
     */
    public static void importIntoOntology( InterruptFlag interruptFlag,
                                           InputStream inputStream,
                                           String ontologyURI,
                                           Ontology ontology ) throws KAON2Exception {
        BufferedInputStream bufInStream = new NoCloseBufferedInputStream( inputStream );
        InputSource source = new InputSource( bufInStream );
        source.setSystemId( ontologyURI );
        try {
            try {
                bufInStream.mark(100000);
                new OWLRDFImporter().parse( interruptFlag,
                                            source,
                                            new StoreImportListener( ontology ),
                                            ontology.getConnection().getOntologyResovler() );
                return;
            }
            catch( InvalidFormatException e ) {
            }
            bufInStream.reset();
            new OWLXMLImporter().parse( interruptFlag,
                                        source,
                                        new StoreImportListener( ontology ) );
            return;
        }
        catch( InvalidFormatException e ) {
            throw new KAON2Exception( "Unknown format of ontology '" + ontologyURI + "'." );
        }
        catch( SAXException e ) {
            throw new KAON2Exception( "Error in parsing.", e );
        }
        catch( IOException e ) {
            throw new KAON2Exception( "Error in parsing.", e );
        }
        catch ( InterruptedException e ) {
            throw new KAON2Exception( "Import interrupted.", e );
        }
    }

    /**
     * Reads an ontology from the specified file into a persistent ontology.
     *
     * @param interruptFlag       the flag for interrupting importing or <code>null</code>
     * @param inputFile           the input file from which the ontology will be read
     * @param ontology            the ontology to which the imported ontology will be stored to
     *
     * @throws KAON2Exception  in case of an error
     */
    public static void importIntoOntology( InterruptFlag interruptFlag,
                                           File inputFile,
                                           Ontology ontology ) throws KAON2Exception {
        try {
            FileInputStream is = new FileInputStream( inputFile );
            try {
                importIntoOntology( interruptFlag, is, inputFile.toURI().toString(), ontology );
            }
            finally {
              is.close();
            }
        }
        catch( IOException e ) {
            throw new KAON2Exception( "Error in opening file '" + inputFile + "'.", e );
        }
    }

    /**
     * Reads an ontology from the specified physical location into a persistent ontology.
     *
     * @param interruptFlag       the flag for interrupting importing or <code>null</code>
     * @param physicalLocation    the physical location from which the ontology will be read
     * @param ontology            the ontology to which the imported ontology will be stored to
     *
     * @throws KAON2Exception  in case of an error
     */
    public static void importIntoOntology( InterruptFlag interruptFlag,
                                           String physicalLocation,
                                           Ontology ontology ) throws KAON2Exception {
        try {
            URI physicalURI = new URI( physicalLocation );
            InputStream is=physicalURI.toURL().openStream();
            try {
                importIntoOntology( interruptFlag, is, physicalURI.toString(), ontology );
            }
            finally {
              is.close();
            }
        }
        catch( IllegalArgumentException e ) {
            throw new KAON2Exception( "Invalid physical URI '" + physicalLocation +  "'.", e  );
        }
        catch( URISyntaxException e ) {
            throw new KAON2Exception( "Invalid physical URI '" + physicalLocation +  "'.", e  );
        }
        catch( MalformedURLException e ) {
            throw new KAON2Exception( "Invalid physical URI '" + physicalLocation +  "'.", e  );
        }
        catch( IOException e ) {
            throw new KAON2Exception( "Cannot read '" + physicalLocation +  "'.", e  );
        }
    }

    /**
     * A <code>BufferedReader</code> which does not close the underlying <code>Reader</code>
     * when it itself is closed.
     */
    public static class NoCloseBufferedReader extends BufferedReader {
        public NoCloseBufferedReader( Reader reader ) {
            super( reader );
        }
        public void close() {
        }
    }

    /**
     * A <code>BufferedInputStream</code> which does not close the underlying <code>InputStream</code>
     * when it itself is closed.
     */
    public static class NoCloseBufferedInputStream extends BufferedInputStream {
        public NoCloseBufferedInputStream( InputStream inStream ) {
            super( inStream );
        }
        public void close() {
        }
    }

    /**
     * Parses a URI of an ontology from the specified character input stream of an ontology file.
     *
     * @param reader              the character input stream
     * @param ontologyID          the ID of the ontology, used for error reporting
     * @return the ontology URI
     * @throws KAON2Exception  in case of an error
     */
    public static String getOntologyURI( Reader reader, String ontologyID ) throws KAON2Exception {
        BufferedReader bufReader=new NoCloseBufferedReader( reader );
        InputSource source = new InputSource( bufReader );
        source.setSystemId( ontologyID );
        try {
            try {
                bufReader.mark(100000);
                return OWLRDFImporter.getOntologyURI( source );
            }
            catch( InvalidFormatException e ) {
            }
            try {
                bufReader.reset();
                return OWLXMLImporter.getOntologyURI( source );
            }
            catch( InvalidFormatException e ) {
            }
            try {
                bufReader.reset();
                return MappingDescriptor.getOntologyURI( source );
            }
            catch( org.semanticweb.kaon2.dbapi.MappingDescriptor.InvalidFormatException e ) {
            }
            throw new KAON2Exception( "Unknown format of ontology '" + ontologyID + "'." );
        }
        catch( IOException e ) {
            throw new KAON2Exception( "Error in parsing.", e );
        }
    }

    /**
     * Parses a URI of an ontology from the specified byte input stream of an ontology file.
     *
     * @param inStream            the byte input stream
     * @param ontologyID          the ID of the ontology, used for error reporting
     * @return the ontology URI
     * @throws KAON2Exception  in case of an error
     */
    public static String getOntologyURI( InputStream inStream, String ontologyID ) throws KAON2Exception {
        BufferedInputStream bufInStream=new NoCloseBufferedInputStream( inStream );
        InputSource source = new InputSource( bufInStream );
        source.setSystemId( ontologyID );
        try {
            try {
                bufInStream.mark(100000);
                return OWLRDFImporter.getOntologyURI( source );
            }
            catch( InvalidFormatException e ) {
            }
            try {
                bufInStream.reset();
                return OWLXMLImporter.getOntologyURI( source );
            }
            catch( InvalidFormatException e ) {
            }
            try {
                bufInStream.reset();
                return MappingDescriptor.getOntologyURI( source );
            }
            catch( org.semanticweb.kaon2.dbapi.MappingDescriptor.InvalidFormatException e ) {
            }
            throw new KAON2Exception( "Unknown format of ontology '" + ontologyID + "'." );
        }
        catch( IOException e ) {
            throw new KAON2Exception( "Error in parsing.", e );
        }
    }

    /**
     * Parses a URI of an ontology from the specified ontology file.
     *
     * @param inputFile           the file with the ontology
     * @return the ontology URI
     * @throws KAON2Exception  in case of an error
     */
    public static String getOntologyURI( File inputFile ) throws KAON2Exception {
        try {
            InputStream is = new FileInputStream( inputFile );
            try {
                return getOntologyURI( new NoCloseBufferedInputStream( is ), inputFile.toURI().toString() );
            }
            finally {
                is.close();
            }
        }
        catch( IOException e ) {
            throw new KAON2Exception( "Error accessing file.", e );
        }
    }

    /**
     * Parses a URI of an ontology from the ontology at the specified physical URI.
     *
     * @param physicalURI         the physical URI of the ontology
     * @param proxy               the proxy to use for connecting, may be <code>null</code>
     * @return the ontology URI
     * @throws KAON2Exception  in case of an error
     */
    public static String getOntologyURI( String physicalURI, Proxy proxy ) throws KAON2Exception {
        try {
            URI physicalURI2 = new URI( physicalURI );
            URL url=physicalURI2.toURL();
            InputStream is;
            if( proxy == null )
                is = url.openStream();
            else
                is = url.openConnection(proxy).getInputStream();
            try {
                return getOntologyURI( is, physicalURI2.toString() );
            }
            finally {
              is.close();
            }
        }
        catch( IllegalArgumentException e ) {
            throw new KAON2Exception( "Invalid physical URI '" + physicalURI +  "'.", e  );
        }
        catch( URISyntaxException e ) {
            throw new KAON2Exception( "Invalid physical URI '" + physicalURI +  "'.", e  );
        }
        catch( MalformedURLException e ) {
            throw new KAON2Exception( "Invalid physical URI '" + physicalURI +  "'.", e  );
        }
        catch( IOException e ) {
            throw new KAON2Exception( "Cannot read '" + physicalURI +  "'.", e  );
        }
    }

    /**
     * Opens the specified reader and guesses the format of the ontology.
     *
     * @param reader              the character input stream
     * @return the format of the ontology
     * @throws KAON2Exception  in case the format cannot be determined
     */
    public static OntologyFileFormat getOntologyFormat( Reader reader ) throws KAON2Exception {
        return getOntologyFormat( new InputSource( reader ), null );
    }

    /**
     * Opens the specified byte input stream and guesses the format of the ontology.
     *
     * @param inStream            the byte input stream
     * @param systemID            URI or the physical location of the ontology
     * @return the format of the ontology
     * @throws KAON2Exception  in case the format cannot be determined
     */
    public static OntologyFileFormat getOntologyFormat( InputStream inStream, String systemID ) throws KAON2Exception {
        return getOntologyFormat( new InputSource( inStream ), systemID );
    }

    /**
     * Opens the specified file and guesses the format of the ontology.
     *
     * @param inputFile           file to examine
     * @return the format of the ontology
     * @throws KAON2Exception  in case the format cannot be determined
     */
    public static OntologyFileFormat getOntologyFormat( File inputFile ) throws KAON2Exception {
        try {
            InputStream is = new BufferedInputStream( new FileInputStream( inputFile ) );
            try {
                return getOntologyFormat( is, inputFile.toURI().toString() );
            }
            finally {
                is.close();
            }
        }
        catch( IOException e ) {
            throw new KAON2Exception( "Cannot read file.", e );
        }
    }

    /**
     * Opens the specified URL and guesses the format of the ontology.
     *
     * @param physicalURI         URL to examine
     * @param proxy               the proxy to use for connecting, may be <code>null</code>
     * @return the format of the ontology
     * @throws KAON2Exception  in case the format cannot be determined
     */
    public static OntologyFileFormat getOntologyFormat( String physicalURI, Proxy proxy ) throws KAON2Exception {
        try {
            URI physicalURI2 = new URI( physicalURI );
            URL url = physicalURI2.toURL();
            InputStream is;
            if( proxy == null )
                is = new BufferedInputStream( url.openStream() );
            else
                is = new BufferedInputStream( url.openConnection(proxy).getInputStream() );
            try {
                return getOntologyFormat( is, physicalURI );
            }
            finally {
              is.close();
            }
        }
        catch( IllegalArgumentException e ) {
            throw new KAON2Exception( "Invalid physical URI '" + physicalURI +  "'.", e  );
        }
        catch( URISyntaxException e ) {
            throw new KAON2Exception( "Invalid physical URI '" + physicalURI +  "'.", e  );
        }
        catch( MalformedURLException e ) {
            throw new KAON2Exception( "Invalid physical URI '" + physicalURI +  "'.", e  );
        }
        catch( IOException e ) {
            throw new KAON2Exception( "Cannot read '" + physicalURI +  "'.", e  );
        }
    }

    /**
     * Reads the specified input source and guesses the format of the ontology from its root element.
     *
     * @param source              the input source
     * @param systemID            URI or the physical location of the ontology
     * @return the format of the ontology
     * @throws KAON2Exception  in case the format cannot be determined
     */
    protected static OntologyFileFormat getOntologyFormat( InputSource source, String systemID ) throws KAON2Exception {
        SAXParserFactory factory=SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        SAXParser parser;
        try {
            // external entities are not needed to recognize the root element
            factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            parser = factory.newSAXParser();
        }
        catch( SAXException e ) {
            throw new KAON2Exception( "Cannot create a SAX parser.", e );
        }
        catch( ParserConfigurationException e ) {
            throw new KAON2Exception( "Cannot create a SAX parser.", e );
        }

        try {
            parser.parse( source, new DefaultHandler() {
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    if( "Ontology".equals( localName ) ) {
                        if( "http://www.w3.org/2003/05/owl-xml#".equals( uri ) || "http://www.w3.org/2003/11/swrlx#".equals( uri ) ) 
                            throw new OntologyFormatException( OntologyFileFormat.OWL_XML );
                    }
                    else if( "RDF".equals( localName ) ) {
                        if( "http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals( uri ) )
                            throw new OntologyFormatException( OntologyFileFormat.OWL_RDF );
                    }
                    throw new SAXException( "Unknown root element '" + uri +  localName + "'." );
                }
            } );
            
            if( systemID == null )
                throw new KAON2Exception( "Unknown format." );
            throw new KAON2Exception( "Unknown format of ontology '" + systemID + "'." );
        }
        catch( OntologyFormatException e ) {
            return e.m_ontologyFormat;
        }
        catch( IOException e ) {
            throw new KAON2Exception( "Error reading ontology text.", e );
        }
        catch( SAXException e ) {
            throw new KAON2Exception( "Unsupported ontology format.", e );
        }
    }

    /**
     * A <code>SAXException</code> which indicates what format the parsed ontology has.
     */
    protected static class OntologyFormatException extends SAXException {

        protected OntologyFileFormat m_ontologyFormat;

        public OntologyFormatException( OntologyFileFormat ontologyFormat ) {
            super();
            m_ontologyFormat = ontologyFormat;
        }
    }

    /**
     * An implementation of the <code>ImportListener</code> interface which stores ontology
     * properties in the specified ontology as they are read and collects axioms, storing
     * them in the ontology in batches of <code>CHANGE_BUFFER_SIZE</code> and at the end of the import.
     */
    protected static class StoreImportListener implements ImportListener {
        protected static final int CHANGE_BUFFER_SIZE=100;
        protected Ontology m_ontology;
        protected List<OntologyChangeEvent> m_changes;
        public StoreImportListener( Ontology ontology ) {
            m_ontology=ontology;
        }
        public void importStarted( String ontologyURI ) {
            m_changes = new ArrayList<OntologyChangeEvent>( CHANGE_BUFFER_SIZE );
        }
        public void importEnded() throws SAXException {
            try {
                flush();
            }
            finally {
                m_changes = null;
            }
        }
        public void ontologyPropertyRead( String name, Object value ) throws SAXException {
            try {
                m_ontology.addOntologyProperty( name, ( value == null ? null : value.toString() ) );
            }
            catch( KAON2Exception e ) {
                throw new SAXException( "Error in adding an ontology property.", e );
            }
        }
        public void axiomRead( Axiom axiom ) throws SAXException {
            m_changes.add( new OntologyChangeEvent( axiom, OntologyChangeEvent.ChangeType.ADD ) );
            if( m_changes.size() >= CHANGE_BUFFER_SIZE )
                flush();
        }
        protected void flush() throws SAXException {
            if( !( m_changes.isEmpty() ) ) {
                try {
                    m_ontology.applyChanges( m_changes );
                }
                catch( KAON2Exception e ) {
                    throw new SAXException( "Error in storing axioms into an ontology.", e );
                }
                finally {
                    m_changes.clear();
                }
            }
        }
    }
}
