/*
 * Wraps a cursor from the ontology's source so that a transaction on the ontology stays open from
 * construction until close, with all cursor access synchronized.
 */
package org.semanticweb.kaon2.apicore;

import java.util.Map;

import org.semanticweb.kaon2.api.Cursor;
import org.semanticweb.kaon2.api.KAON2Exception;

/**
 * A cursor over an ontology source that holds a read transaction while open.
 */
public class CursorCore<T> implements Cursor<T> {
    protected final OntologyCore m_ontology;
    protected final TransactionID m_transactionID;
    protected Cursor<T> m_ontologySourceCursor;

    public CursorCore(OntologyCore ontology, Map<String,Object> parameters) throws KAON2Exception {
        m_ontology=ontology;
        m_transactionID=m_ontology.startTransaction(true, false);
        // If creating the source cursor fails, the transaction just started is ended before
        // rethrowing, so no transaction is left open.
        try {
            m_ontologySourceCursor=m_ontology.m_ontologySource.createCursor(parameters);
        }
        catch (KAON2Exception e) {
            m_ontology.endTransaction(m_transactionID);
            throw e;
        }
    }

    /**
     * Closes a cursor its user never closed when it is garbage collected, ignoring errors.
     */
    protected void finalize() {
        try {
            close();
        }
        catch (KAON2Exception e) {
        }
    }

    public synchronized boolean isOpen() {
        return m_ontologySourceCursor!=null;
    }

    public synchronized int size() throws KAON2Exception {
        assertOpen();
        return m_ontologySourceCursor.size();
    }

    public synchronized T next() throws KAON2Exception {
        assertOpen();
        return m_ontologySourceCursor.next();
    }

    public synchronized boolean hasNext() throws KAON2Exception {
        assertOpen();
        return m_ontologySourceCursor.hasNext();
    }

    public synchronized void close() throws KAON2Exception {
        if (isOpen()) {
            try {
                m_ontologySourceCursor.close();
            }
            finally {
                // Cleared in finally so that, even when the source cursor's close throws, this
                // cursor counts as closed and the transaction ends. A second close then does
                // nothing.
                m_ontologySourceCursor=null;
                m_ontology.endTransaction(m_transactionID);
            }
        }
    }

    protected void assertOpen() throws KAON2Exception {
        if (!isOpen()) throw new KAON2Exception("Cursor not open.");
    }
}
