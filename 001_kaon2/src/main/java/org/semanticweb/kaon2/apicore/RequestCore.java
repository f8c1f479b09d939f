/*
 * Runs a parameterised request against an ontology's source. Each query runs inside a transaction
 * that is ended in a finally block, even when the source throws. Conditions build up in a
 * name-to-value map, and every query passes that map to the source. The "All" variants repeat the
 * query over each ontology returned by getOntologiesInClosure, then either sum the sizes or merge
 * the results.
 */
package org.semanticweb.kaon2.apicore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.Cursor;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Request;

/**
 * An implementation of a request over an ontology.
 * @param <T> the type of elements returned by the requests.
 */
public class RequestCore<T> implements Request<T> {
    /**
     * The ontology this request is executing on.
     */
    protected final OntologyCore m_ontology;
    /**
     * The currently set request parameters.
     */
    protected final Map<String, Object> m_requestParameters;

    /**
     * The only constructor for RequestCore.
     * @param ontology the ontology this request is executing on.
     */
    public RequestCore(OntologyCore ontology) {
        m_ontology=ontology;
        m_requestParameters=new HashMap<String,Object>();
    }

    /**
     * A null value removes the named condition rather than storing it, so the map never holds null
     * values. Returning this lets calls be chained.
     */
    public synchronized Request<T> addCondition(String name,Object value) {
        if (value==null)
            m_requestParameters.remove(name);
        else m_requestParameters.put(name,value);
        return this;
    }

    public synchronized int size() throws KAON2Exception {
        TransactionID transaction=m_ontology.startTransaction(true,false);
        try {
            // The transaction is opened on m_ontology before its source is queried, and finally
            // ends it on both normal return and exception.
            return m_ontology.m_ontologySource.getResultSizeForRequest(m_requestParameters);
        } finally {
            m_ontology.endTransaction(transaction);
        }
    }

    public synchronized Set<T> get() throws KAON2Exception {
        TransactionID transaction=m_ontology.startTransaction(true,false);
        try {
            return m_ontology.m_ontologySource.getResultForRequest(m_requestParameters);
        } finally {
            m_ontology.endTransaction(transaction);
        }
    }

    public synchronized Set<T> get(int from,int to) throws KAON2Exception {
        TransactionID transaction=m_ontology.startTransaction(true,false);
        try {
            return m_ontology.m_ontologySource.getResultForRequest(m_requestParameters,from,to);
        } finally {
            m_ontology.endTransaction(transaction);
        }
    }

    public synchronized int sizeAll() throws KAON2Exception {
        int retValue=0;
        for (OntologyCore ontology : m_ontology.getOntologiesInClosure()) {
            TransactionID transaction=ontology.startTransaction(true,false);
            try {
                // Counts are added per ontology with no deduplication, so this total can exceed
                // getAll().size() when several ontologies return the same element.
                retValue+=ontology.m_ontologySource.getResultSizeForRequest(m_requestParameters);
            } finally {
                ontology.endTransaction(transaction);
            }
        }
        return retValue;
    }

    public synchronized Set<T> getAll() throws KAON2Exception {
        // LinkedHashSet keeps the order of first appearance across ontologies and drops repeated
        // elements.
        Set<T> retValue=new LinkedHashSet<T>();
        for (OntologyCore ontology : m_ontology.getOntologiesInClosure()) {
            TransactionID transaction=ontology.startTransaction(true,false);
            try {
                Set<T> intermediate=ontology.m_ontologySource.getResultForRequest(m_requestParameters);
                retValue.addAll(intermediate);
            } finally {
                ontology.endTransaction(transaction);
            }
        }
        return retValue;
    }

    public synchronized Set<T> getAll(int from,int to) throws KAON2Exception {
        Set<T> all=getAll();
        Set<T> retVal=new LinkedHashSet<T>();
        Iterator<T> iterator=all.iterator();
        // Example: from=2 and to=5 give count=3. The first loop skips two elements, and the second
        // loop adds while count runs 3, 2, 1, 0. That adds four elements, positions 2 to 5, so
        // both bounds are inclusive.
        int count=to-from;
        while (iterator.hasNext() && (from--)>0)
            iterator.next();
        while (iterator.hasNext() && (count--)>=0)
            retVal.add(iterator.next());
        return retVal;
    }

    public synchronized Cursor<T> openCursor() throws KAON2Exception {
        // The cursor receives a copy of the map, so conditions changed later do not affect it.
        return new CursorCore<T>(m_ontology,new HashMap<String,Object>(m_requestParameters));
    }
}
