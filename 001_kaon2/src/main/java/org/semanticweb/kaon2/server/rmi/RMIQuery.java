/*
 * Defines the remote view of a query held on the server. A client may set distinct results,
 * sorting, a limit and an offset, then open the query, read the number of tuples and pull rows as
 * TupleTable windows, then close it; dispose releases the server-side query. executeStoreResults
 * writes the answers into the ontology named by a URI instead of returning them.
 */
package org.semanticweb.kaon2.server.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Comparator;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.datalog.storage.TupleTable;

public interface RMIQuery extends Remote {

	public void dispose() throws RemoteException;
    public Formula getQueryFormula() throws RemoteException;
    public Variable[] getDistinguishedVariables() throws RemoteException;
    public Literal[] getConstructPattern() throws RemoteException;
    public void executeStoreResults(String ontologyURI) throws KAON2Exception, InterruptedException, RemoteException;
    public void interrupt() throws KAON2Exception, RemoteException;
    public void setDistinct(boolean distinct) throws KAON2Exception, RemoteException;
    public void sortResults(int[] columnIndexes,Comparator<?>[] comparators) throws KAON2Exception, RemoteException;
    public void sortResults(int[] desc) throws KAON2Exception, RemoteException;
    public void doNotSortResults() throws KAON2Exception, RemoteException;
    public void setLimit(int limit) throws KAON2Exception, RemoteException;
    public void setOffset(int offset) throws KAON2Exception, RemoteException;
    public void open() throws KAON2Exception, InterruptedException, RemoteException;
    public int getNumberOfTuples() throws KAON2Exception, RemoteException;
    public void close() throws KAON2Exception, RemoteException;
    /**
     * In RMIQueryImpl the returned table is reused for each window, and a null return means no
     * rows remain.
     */
    public TupleTable getNextWindow(int windowSize) throws KAON2Exception, InterruptedException, RemoteException;
}
