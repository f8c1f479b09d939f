package org.semanticweb.kaon2.api;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.net.Proxy;

import org.semanticweb.kaon2.files.FileUtilities;

/**
 * Represents the possible formats of the input files for ontology manager to load from.
 */
public enum OntologyFileFormat {
    OWL_XML,               // the ontology is in the OWL-XML format
    OWL_RDF,               // the ontology is in the OWL RDF/XML format
    ABSTRACT_SYNTAX;       // the ontology is in the OWL functional (abstract) syntax
    
    static public OntologyFileFormat getOntologyFormat(Reader reader) throws KAON2Exception {
        return FileUtilities.getOntologyFormat(reader);
    }
    
    static public OntologyFileFormat getOntologyFormat(InputStream stream) throws KAON2Exception {
        return FileUtilities.getOntologyFormat(stream,null);
    }
    
    static public OntologyFileFormat getOntologyFormat(File file) throws KAON2Exception {
        return FileUtilities.getOntologyFormat(file);
    }
    
    static public OntologyFileFormat getOntologyFormat(String uri, Proxy proxy) throws KAON2Exception {
        return FileUtilities.getOntologyFormat(uri, proxy);
    }
    
    static public String getOntologyURI(Reader reader, String base) throws KAON2Exception {
        return FileUtilities.getOntologyURI(reader,base);
    }
    
    static public String getOntologyURI(InputStream stream, String base) throws KAON2Exception {
        return FileUtilities.getOntologyURI(stream,base);
    }
    
    static public String getOntologyURI(File file) throws KAON2Exception {
        return FileUtilities.getOntologyURI(file);
    }
    
    static public String getOntologyURI(String uri, Proxy proxy) throws KAON2Exception {
        return FileUtilities.getOntologyURI(uri, proxy);
    }
}
