package org.semanticweb.kaon2.importx.owlrdf;

import org.xml.sax.SAXException;

/**
 * Receives the triples produced by <code>RDFParser</code>.
 */
public interface RDFConsumer {
    /**
     * Called before the first triple, with the physical URI of the document.
     */
    void startModel(String physicalURI) throws SAXException;
    /**
     * Called after the last triple.
     */
    void endModel() throws SAXException;
    /**
     * Called for a triple whose object is a resource.
     */
    void statementWithResourceValue(String subject,String predicate,String object) throws SAXException;
    /**
     * Called for a triple whose object is a literal; <code>language</code> and <code>datatype</code> may be <code>null</code>.
     */
    void statementWithLiteralValue(String subject,String predicate,String lexicalValue,String language,String datatype) throws SAXException;
}
