package org.semanticweb.kaon2.importx;

import org.semanticweb.kaon2.api.Axiom;
import org.xml.sax.SAXException;

/**
 * Receives the contents of an ontology document as an importer reads it.
 */
public interface ImportListener {
    /**
     * Called when the import of the ontology with the given URI starts.
     */
    void importStarted(String ontologyURI) throws SAXException;
    /**
     * Called when the import ends.
     */
    void importEnded() throws SAXException;
    /**
     * Called for each ontology property that is read; the value is a URI string or a literal object.
     */
    void ontologyPropertyRead(String propertyURI,Object value) throws SAXException;
    /**
     * Called for each axiom that is read.
     */
    void axiomRead(Axiom axiom) throws SAXException;
}
