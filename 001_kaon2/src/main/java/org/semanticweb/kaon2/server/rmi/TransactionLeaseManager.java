package org.semanticweb.kaon2.server.rmi;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.semanticweb.kaon2.apicore.TransactionID;

/**
 * Keeps leases on transactions in RMI based <code>OntologySource</code> implementations.
 * 
 */

public class TransactionLeaseManager {
	/**
	 * Number of nanoseconds in a millisecond.
	 */
	
	protected static final long MILI2NANOSECONDS=1000000;
	
	/**
	 * Time in nanoseconds for which a transaction lease is valid.
	 */
	
	protected static final long TRANSACTION_LEASE_TIME=60*1000*MILI2NANOSECONDS;
	
	/**
	 * List of leases on transactions. The list is sorted by lease expire times. Older leases
	 * appear first.
	 */
	
	protected final List<TransactionLease> m_leases;
	
	/**
	 * Worker thread which checks if the clients are alive and removes expired leases.
	 */
	
	protected final Thread m_worker;
	
	/**
	 * Construct a new <code>TransactionLeaseManager</code>.
	 *
	 */
	
	public TransactionLeaseManager() {
		m_leases=new LinkedList<TransactionLease>();
		m_worker=new Thread("KAON2 Transaction Lease Manager") {
			public void run() {
				checkLeases();
			}
		};
		m_worker.setDaemon(true);
		m_worker.start();
	}
	
	/**
	 * Shut down this <code>TransactionLeaseManager</code>.
	 *
	 */
	
	public void shutdown() {
		m_worker.interrupt();
		try {
			m_worker.join();
		} catch (InterruptedException e) {
		}
	}
	
	/**
	 * Add a new transaction and associate a lease with it.
	 * 
	 * @param client <code>RMIOntologySourceClient</code> which created this transaction.
	 * @param server <code>RMIOntologySourceImpl</code> which created this transaction.
	 * @param transactionID Identifier of this transaction.
	 */
	
	public synchronized void addTransaction(RMIOntologySource.RMIOntologySourceClient client,RMIOntologySourceImpl server,TransactionID transactionID) {
		TransactionLease lease=new TransactionLease(client, server, transactionID);
		addLease(lease);
		notifyAll();
	}
	
	/**
	 * Remove a transaction and its lease.
	 *
	 */
	
	public synchronized void removeTransaction(TransactionID transactionID) {
		Iterator it=m_leases.iterator();
		while (it.hasNext()) {
			TransactionLease lease=(TransactionLease)it.next();
			if (transactionID.equals(lease.m_transactionID)) {
				it.remove();
				notifyAll();
				break;
			}
		}
	}
	
	/**
	 * Check for the lease of the next valid transaction.
	 *
	 */
	
	protected void checkLeases() {
		while (true) {
			try {
				TransactionLease lease=getLeaseToCheck();
				if (lease.isClientAlive())
					addLease(lease);
				else
					lease.m_server.transactionExpired(lease.m_client,lease.m_transactionID);
			} catch (InterruptedException e) {
				break;
			}
		}
	}
	
	/**
	 * Add a transaction lease to the end of the list. The lease has to expire the latest
	 * out of all leases in the list.
	 * 
	 * @param lease <code>TransactionLease</code> to be added.
	 */
	
	protected synchronized void addLease(TransactionLease lease) {
		lease.renew();
		m_leases.add(lease);
	}
	
	/* Retrieve the next <code>TransactionLease</code> which has to be checked. The method
	 * gets the oldest lease in the list and waits until it has expired. If the next
	 * lease has already expired then the method does not wait.
	 * 
	 * @return Expired <code>TransactionLease</code> that has to be checked.
	 * @throws InterruptedException If the thread was interrupted while waiting. 
	 */
	
	protected synchronized TransactionLease getLeaseToCheck() throws InterruptedException {
		while (true) {
			if (m_leases.isEmpty()) {
				wait();
			} else {
				TransactionLease lease=m_leases.get(0);
				long expiresIn=lease.expiresIn();
				if (expiresIn<0) {
					m_leases.remove(0);
					return (lease);
				} else
					// round up so that a sub-millisecond remainder never becomes wait(0)
					wait(expiresIn/MILI2NANOSECONDS+1);
			}
		}
	}
	
	/**
	 * Representation of a lease for a transaction.
	 * 
	 */
	
	protected static class TransactionLease {
		/**
		 * <code>RMIOntologySourceClient</code> whic created this transaction.
		 */
		
		protected final RMIOntologySource.RMIOntologySourceClient m_client;
		
		/**
		 * <code>RMIOntologySourceImpl</code> which created this transaction.
		 */
		
		protected final RMIOntologySourceImpl m_server;
		
		/**
		 * Identifer of this transaction.
		 */
		
		protected final TransactionID m_transactionID;
		
		/**
		 * Nanotime when this lease has to expire.
		 */
		
		protected long m_leaseExpiryTime;
		
		/**
		 * Construct a new transaction lease.
		 * 
		 * @param client <code>RMIOntologySourceClient</code> which created this transaction.
		 * @param server <code>RMIOntologySourceImpl</code> which created this transaction.
		 * @param transactionID Identifier of this transaction.
		 */
		
		public TransactionLease(RMIOntologySource.RMIOntologySourceClient client,RMIOntologySourceImpl server,TransactionID transactionID) {
			m_client=client;
			m_server=server;
			m_transactionID=transactionID;
		}
		
		/**
		 * Returns the amount of time that this lease has to expire in.
		 * 
		 * @return Amount of time that this lease has to expire in.
		 */
		
		public long expiresIn() {
			return (m_leaseExpiryTime-System.nanoTime());
		}
		
		/**
		 * Renew this lease.
		 *
		 */
		
		public void renew() {
			m_leaseExpiryTime=System.nanoTime()+TRANSACTION_LEASE_TIME;
		}
		
		/**
		 * Check if the client is still alive.
		 * 
		 * @return Boolean true if the client is still alive, false otherwise.
		 */
		
		public boolean isClientAlive() {
			try {
				m_client.isAlive();
				return (true);
			} catch (RemoteException e) {
				return (false);
			}
		}
	}
}
