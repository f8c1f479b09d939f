package org.semanticweb.kaon2.importx;

import org.xml.sax.SAXException;

/**
 * Thrown by an importer when the document is not in the format of that importer, so that
 * the caller can try the next format.
 */
public class InvalidFormatException extends SAXException {
    private static final long serialVersionUID=-4270823530465726014L;

    public InvalidFormatException() {
        super("The document is not in the format of this importer.");
    }
}
