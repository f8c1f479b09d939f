package org.semanticweb.kaon2.datalog;

import org.semanticweb.kaon2.api.KAON2Exception;

/** An exception that is thrown when the empty clause is derived. */
public class EmptyClauseException extends KAON2Exception {
    private static final long serialVersionUID = 2613402271213466350L;

    public EmptyClauseException() {
        super("The empty clause was derived.");
    }
}
