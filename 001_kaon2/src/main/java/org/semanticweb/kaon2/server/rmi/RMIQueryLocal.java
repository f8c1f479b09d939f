/*
 * Client-side query that forwards its settings and lifecycle calls to a remote RMIQuery and turns
 * each RemoteException into a KAON2Exception, except in dispose, which ignores it. Results come
 * from the server in windows of at most WINDOW_SIZE tuples. Callers must call open() before
 * next(): open fetches the first window and copies its first tuple into the shared buffer. Each
 * later next() copies the following tuple, or fetches a new window once the current one is used
 * up. A null window marks the end, which afterLast reports. executeStoreResults stores on the
 * server when both ontologies live there, and otherwise falls back to QueryStub.
 */
package org.semanticweb.kaon2.server.rmi;

import java.rmi.RemoteException;
import java.util.Comparator;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.reasoner.Query;
import org.semanticweb.kaon2.api.reasoner.Reasoner;
import org.semanticweb.kaon2.datalog.storage.TupleTable;
import org.semanticweb.kaon2.reasoner.QueryStub;

/**
 * A wrapper around an {@link RMIQuery}, allowing method calls to be forwarded.
 */
public class RMIQueryLocal implements Query {
    /**
     * Number of tuples requested from the server in each getNextWindow round trip.
     */
    protected static final int WINDOW_SIZE=100;
    
    protected final RMIReasonerLocal m_reasoner;
    protected final RMIQuery m_rmiQuery;
    protected final Formula m_queryFormula;
    protected final Variable[] m_distinguishedVariables;
    protected final Literal [] m_constructPattern;

    /**
     * A single array reused for every tuple, so each next() overwrites it in place; a caller that
     * keeps a tuple must copy it before advancing. Its length equals the number of distinguished
     * variables.
     */
    protected final Object[] m_tupleBuffer;
    /**
     * Null before open, after close, and once the server hands back no further window; afterLast
     * depends on exactly this.
     */
    protected TupleTable m_currentWindow;
    /**
     * Slot in m_currentWindow to copy on the next call to next(). It is set to 0 when a window
     * loads and to -1 on close.
     */
    protected int m_nextTupleIndex;

    public RMIQueryLocal(RMIReasonerLocal reasoner, RMIQuery rmiQuery, Formula queryFormula, Variable[] distinguishedVariables, Literal [] constructPattern) {
        m_reasoner=reasoner;
        m_rmiQuery=rmiQuery;
        m_queryFormula=queryFormula;
        m_distinguishedVariables=distinguishedVariables;
        m_constructPattern=constructPattern;

        // The buffer size is fixed here, so the distinguished-variable array must be non-null when
        // the query is constructed.
        m_tupleBuffer=new Object[m_distinguishedVariables.length];
    }

    /**
     * Remote failures are swallowed, so releasing a query never throws.
     */
    public void dispose() {
        try {
            m_rmiQuery.dispose();
        } catch (RemoteException e) {
            // ignore
        }
    }

    public Reasoner getReasoner() {
        return m_reasoner;
    }

    public Formula getQueryFormula() {
        return m_queryFormula;
    }

    public Variable[] getDistinguishedVariables() {
        return m_distinguishedVariables;
    }

    public Literal[] getConstructPattern() {
        return m_constructPattern;
    }

    public void interrupt() throws KAON2Exception {
        try {
            m_rmiQuery.interrupt();
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communication.",e);
        }
    }

    public void setDistinct(boolean filter) throws KAON2Exception {
        try {
            m_rmiQuery.setDistinct(filter);
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communication.",e);
        }
    }

    public void sortResults(int[] columns, Comparator<?>[] comparators) throws KAON2Exception {
        try {
            m_rmiQuery.sortResults(columns,comparators);
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communication.",e);
        }
    }

    public void sortResults(int[] columns) throws KAON2Exception {
        try {
            m_rmiQuery.sortResults(columns);
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communication.",e);
        }
    }

    public void doNotSortResults() throws KAON2Exception {
        try {
            m_rmiQuery.doNotSortResults();
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communication.",e);
        }
    }

    public void setLimit(int limit) throws KAON2Exception {
        try {
            m_rmiQuery.setLimit(limit);
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communication.",e);
        }
    }

    public void setOffset(int offset) throws KAON2Exception {
        try {
            m_rmiQuery.setOffset(offset);
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communication.",e);
        }
    }

    public void executeStoreResults(Ontology ontology) throws KAON2Exception, InterruptedException {
        // Both ontologies must be reachable through the same RMI server. Then the server stores
        // the results itself, addressed by the target's ontology URI, and no tuples travel to the
        // client.
        if (RMIServerHelper.areOpenAtSameServer(m_reasoner.getOntology().getPhysicalURI(),ontology.getPhysicalURI())) {
            try {
                m_rmiQuery.executeStoreResults(ontology.getOntologyURI());
            } catch (RemoteException e) {
                throw new KAON2Exception("Error in remote communication.",e);
            }
        } else {
            // Otherwise QueryStub receives this query and the target ontology, so the results pass
            // through this client-side query.
            QueryStub.executeStoreResults(this,ontology);
        }
    }

    public void open() throws KAON2Exception, InterruptedException {
        try {
            m_rmiQuery.open();
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communication.",e);
        }
        // Loading the first window here leaves the buffer holding the first tuple, if there is
        // one, and makes afterLast correct right after open.
        loadNextWindow();
    }

    public int getNumberOfTuples() throws KAON2Exception {
        try {
            return m_rmiQuery.getNumberOfTuples();
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communication.",e);
        }
    }

    public void close() throws KAON2Exception {
        try {
            m_rmiQuery.close();
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communication.",e);
        }

        // Clearing the window makes afterLast return true and turns any further next() into a
        // no-op.
        m_currentWindow=null;
        m_nextTupleIndex=-1;
    }

    public Object[] tupleBuffer() {
        return m_tupleBuffer;
    }

    public boolean afterLast() {
        return (m_currentWindow==null);
    }

    /**
     * The buffer is filled eagerly, so the tuple copied by the previous step is already there. For
     * a window of 100 used slots: open copies slot 0 and leaves the index at 1. The next 99 calls
     * copy slots 1 to 99. The 100th call finds the index at 100, so it loads a new window instead.
     */
    public void next() throws KAON2Exception, InterruptedException {
        if (m_currentWindow!=null) {
            if (m_nextTupleIndex>=m_currentWindow.getNumberOfUsedSlots())
                loadNextWindow();
            else
                m_currentWindow.getTuple(m_nextTupleIndex++,m_tupleBuffer,m_tupleBuffer.length);
        }
    }

    protected void loadNextWindow() throws KAON2Exception, InterruptedException {
        try {
            // A null result is treated as the end of the results. The index resets to 0 either
            // way.
            m_currentWindow=m_rmiQuery.getNextWindow(WINDOW_SIZE);
            m_nextTupleIndex=0;
            // The new window's first tuple is copied at once, so the buffer stays one step ahead
            // of the index, matching what next() expects.
            if (m_currentWindow!=null)
                m_currentWindow.getTuple(m_nextTupleIndex++,m_tupleBuffer,m_tupleBuffer.length);
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communication.",e);
        }
    }
}
