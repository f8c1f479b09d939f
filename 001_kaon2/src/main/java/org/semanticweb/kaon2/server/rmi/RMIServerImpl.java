/*
 * Publishes this object in the local RMI registry under a fixed name and gives clients remote
 * wrappers for ontology sources that the server context opens or creates, caching each wrapper by
 * physical URI. A source that is already an RMIOntologySourceLocal is answered with its existing
 * remote object instead of a new wrapper. The constructor registers this object with the context
 * as an observer, so a "shutdown" notice from the context runs shutdown. Every public method is
 * synchronized on this instance, so the cache is used by one thread at a time.
 */
package org.semanticweb.kaon2.server.rmi;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.apicore.OntologySource;
import org.semanticweb.kaon2.server.context.ServerContext;

/**
 * RMI interface for <code>Server</code> which stores client's ontologies and handles
 * interfacing between <code>KAON2Connection</code>s to this server and the ontologies.
 * 
 */
public class RMIServerImpl extends UnicastRemoteObject implements RMIServer, Observer {
	protected final TransactionLeaseManager m_transactionLeaseManager;
	protected final ServerContext m_serverContext;
	/**
	 * Wrappers keyed by physical URI. Wrappers taken from an RMIOntologySourceLocal are never
	 * stored here, so those URIs go to the context on every call.
	 */
	protected final Map<String,RMIOntologySourceImpl> m_ontologySources;
	
	/**
	 * Construct a new RMI object.
	 * 
	 * @param owner ServerObject associated with this RMI server.
	 * @throws RemoteException If an RMI error occurs.
	 */
	
	public RMIServerImpl(ServerContext owner) throws RemoteException {
		super();
		try {
			// Rebind replaces whatever is already bound under this name instead of failing, so the
			// newest instance holds the name.
			Naming.rebind("//localhost/KAON2_RMI_SERVER",this);
		} catch (MalformedURLException e) {
			throw new RemoteException("Error in binding into registry.",e);
		}
		m_ontologySources=new HashMap<String,RMIOntologySourceImpl>();
		m_serverContext=owner;
		m_serverContext.addObserver(this);
		m_transactionLeaseManager=new TransactionLeaseManager();
	}
	
	/**
	 * Shut down this RMI Server Implementation.
	 */
	
	public synchronized void shutdown() {
		// Detached first, so the context stops notifying this object once shutdown has begun.
		m_serverContext.deleteObserver(this);

		m_transactionLeaseManager.shutdown();
		
		m_ontologySources.clear();
		
		try {
			Naming.unbind("//localhost/KAON2_RMI_SERVER");
			// Passing true unexports the object even while remote calls are in progress. Failures
			// are ignored so that shutdown still returns normally.
			UnicastRemoteObject.unexportObject(this,true);
		} catch (MalformedURLException e) {
		} catch (NotBoundException e) {
		} catch (RemoteException e) {
		}
	}
	
	// Observer Interface
	
	public synchronized void update(Observable o, Object arg) {
		// Only a "shutdown" notice from the owning context acts. Other observables or arguments
		// are ignored.
		if (o==m_serverContext && "shutdown".equals(arg)) 
			shutdown();
	}

	// RMIServer Interface
	
	public synchronized RMIOntologySource openOntologySource(String physicalURI, Map<String,Object> parameters) throws KAON2Exception, InterruptedException, RemoteException {
		RMIOntologySourceImpl ontologySource=m_ontologySources.get(physicalURI);
		if (ontologySource==null) {
			OntologySource source=m_serverContext.openOntologySource(physicalURI);
			if (source instanceof RMIOntologySourceLocal) 
				return (((RMIOntologySourceLocal)source).m_rmiOntologySource);
			else {
				ontologySource=new RMIOntologySourceImpl(m_serverContext,m_transactionLeaseManager,source);
				m_ontologySources.put(physicalURI,ontologySource);
			}
		}
		return ontologySource;
	}

	public synchronized RMIOntologySource createOntologySource(String physicalURI, Map<String,Object> parameters) throws KAON2Exception, RemoteException {
		RMIOntologySourceImpl ontologySource = m_ontologySources.get(physicalURI);
		// A URI already cached here is rejected before the context is asked to create it.
		if (ontologySource!=null)
			throw new KAON2Exception("Ontology "+physicalURI+"' already exists at the server.");
		OntologySource source=m_serverContext.createOntologySource(physicalURI);
		if (source instanceof RMIOntologySourceLocal)
			return (((RMIOntologySourceLocal)source).m_rmiOntologySource);
		else {
			ontologySource=new RMIOntologySourceImpl(m_serverContext,m_transactionLeaseManager,source);
			m_ontologySources.put(physicalURI,ontologySource);
		}
		return ontologySource;
	}
	
	public synchronized String[] getAvailableOntologyURIs() throws KAON2Exception, RemoteException {
		return (m_serverContext.getAvailableOntologyURIs());
	}
	
}
