/*
 * Exports a server-side Query over RMI. Setup and control calls are passed straight to the query,
 * and result rows are copied window by window into one reused TupleTable. The object observes the
 * server context: on "shutdown" it closes the query and unexports itself. When the RMI runtime
 * reports that no client references it, it disposes of the query and stops observing. After
 * dispose the query field is null.
 */
package org.semanticweb.kaon2.server.rmi;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;
import java.util.Collections;
import java.util.Comparator;
import java.util.Observable;
import java.util.Observer;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.reasoner.Query;
import org.semanticweb.kaon2.datalog.storage.TupleTable;
import org.semanticweb.kaon2.server.context.ServerContext;

public class RMIQueryImpl extends UnicastRemoteObject implements RMIQuery,Observer,Unreferenced {

	/**
	 * A one-column row with a null value, sent for queries without distinguished variables,
	 * because the table always has at least one column.
	 */
	protected static final Object[] DUMMY_TUPLE=new Object[] { null };

    protected final ServerContext m_serverContext;
    protected Query m_query;
    protected final TupleTable m_tupleTable;

	public RMIQueryImpl(ServerContext serverContext,Query query) throws RemoteException {
        super();
        m_query=query;
        m_serverContext=serverContext;
        m_serverContext.addObserver(this);
        // The table arity is the number of distinguished variables, but at least 1 so that the
        // dummy row fits.
        m_tupleTable=new TupleTable(Math.max(1,m_query.getDistinguishedVariables().length));
	}

    public void update(Observable observable, Object object) {
        // Shutdown only closes the query; disposing of it is left to dispose or unreferenced.
        if (observable==m_serverContext && "shutdown".equals(object)) {
            try {
                // the query may already have been disposed
                if (m_query!=null)
                    m_query.close();
            }
            catch (KAON2Exception e) {
            }
            m_serverContext.deleteObserver(this);
            try {
                UnicastRemoteObject.unexportObject(this,true);
            }
            catch (RemoteException e) {
            }
        }
    }

	public void unreferenced() {
        try {
            // dispose declares RemoteException, which is swallowed here; the context observer is
            // then removed in either case.
            dispose();
        }
        catch (RemoteException e) {
        }
		m_serverContext.deleteObserver(this);
	}

    public void dispose() throws RemoteException {
		// Nulling the field makes a second dispose a no-op.
		if (m_query!=null) {
			m_query.dispose();
			m_query=null;
		}
    }

    public Formula getQueryFormula() throws RemoteException {
        return m_query.getQueryFormula();
    }

    public Variable[] getDistinguishedVariables() throws RemoteException {
		return m_query.getDistinguishedVariables();
	}

    public Literal[] getConstructPattern() throws RemoteException {
        return m_query.getConstructPattern();
	}

    public void executeStoreResults(String outputOntologyURI) throws KAON2Exception, InterruptedException, RemoteException {
        // The output ontology is opened by URI through the server's own connection, with an empty
        // parameter map.
        Ontology ontology=m_serverContext.getServerConnection().openOntology(outputOntologyURI,Collections.emptyMap());
        m_query.executeStoreResults(ontology);
	}

    public void interrupt() throws KAON2Exception, RemoteException {
		m_query.interrupt();
	}

    public void setDistinct(boolean distinct) throws KAON2Exception, RemoteException {
		m_query.setDistinct(distinct);
	}

    public void sortResults(int[] columnIndexes,Comparator<?>[] columnComparators) throws KAON2Exception, RemoteException {
		m_query.sortResults(columnIndexes,columnComparators);
	}

    public void sortResults(int[] desc) throws KAON2Exception, RemoteException {
		m_query.sortResults(desc);
	}

    public void doNotSortResults() throws KAON2Exception, RemoteException {
		m_query.doNotSortResults();
	}

    public void setLimit(int limit) throws KAON2Exception, RemoteException {
		m_query.setLimit(limit);
	}

    public void setOffset(int offset) throws KAON2Exception, RemoteException {
		m_query.setOffset(offset);
	}

    public void open() throws KAON2Exception, InterruptedException, RemoteException {
		m_query.open();
	}

    public int getNumberOfTuples() throws KAON2Exception, RemoteException {
		return m_query.getNumberOfTuples();
	}

    public void close() throws KAON2Exception, RemoteException {
		m_query.close();
	}

    public TupleTable getNextWindow(int windowSize) throws KAON2Exception, InterruptedException, RemoteException {
		// Null, not an empty table, tells the client that no rows remain.
		if (m_query.afterLast())
			return null;
        m_tupleTable.clear();
		Object[] tupleBuffer=m_query.tupleBuffer();
		// A query with no columns yields one dummy row per call and moves on one step, whatever
		// windowSize is.
		if (tupleBuffer.length==0) {
            m_tupleTable.addTuple(DUMMY_TUPLE);
			m_query.next();
		}
		else {
			// afterLast is tested before windowSize is counted down, so no row is skipped.
			// Example: windowSize 2 with 5 rows left adds 2 rows and leaves 3.
			while (!m_query.afterLast() && windowSize-->0) {
                m_tupleTable.addTuple(tupleBuffer);
				m_query.next();
			}
		}
        return m_tupleTable;
	}
}
