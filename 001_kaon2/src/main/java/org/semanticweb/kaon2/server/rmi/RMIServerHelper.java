/*
 * Finds the remote server through the RMI registry. It then uses the server either to list
 * available ontologies or to test whether two kaon2rmi URIs lead to the same server object. Each
 * lookup is a fresh registry call, and every lookup failure is reported as a KAON2Exception.
 */
package org.semanticweb.kaon2.server.rmi;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;

import org.semanticweb.kaon2.api.KAON2Exception;

/**
 * Some helper methods for locating an RMI server.
 */
public class RMIServerHelper {

    public static String[] getAvailableOntologyURIs(String host, int port) throws KAON2Exception {
        try {
            return getRMIServer(host,port).getAvailableOntologyURIs();
        } catch (RemoteException e) {
            throw new KAON2Exception("Error in remote communication.",e);
        }
    }

    protected static RMIServer getRMIServer(String host,int port) throws KAON2Exception {
        // A port of -1, which java.net.URI returns when none is given, is left out so the registry
        // default applies. For host localhost and port 1099, this gives "localhost:1099", and the
        // lookup name becomes "//localhost:1099/KAON2_RMI_SERVER".
        String address=host+ ((port==-1) ? "" : (":"+port));
        Remote rmiServer=null;
        try {
            rmiServer=Naming.lookup("//"+address+"/"+RMIServer.RMI_SERVER_KEY);
        } catch (RemoteException re) {
            throw new KAON2Exception("Cannot connect to RMI registry at '"+address+"'.",re);
        } catch (NotBoundException nbe) {
            throw new KAON2Exception("RMI server not bound at '"+address+"'.",nbe);
        } catch (MalformedURLException murle) {
            throw new KAON2Exception("Invalid URL '"+address+"'.",murle);
        }
        return (RMIServer)rmiServer;
    }

    /**
     * Both URIs must use the kaon2rmi scheme. Each is then resolved through its own registry
     * lookup, and the two stubs are compared with equals, which for RMI stubs compares the remote
     * object they refer to. A malformed URI or a failed lookup yields false instead of an
     * exception.
     */
    public static boolean areOpenAtSameServer(String a, String b) {
        try {
            URI uriA=new URI(a);
            URI uriB=new URI(b);
            if ( !"kaon2rmi".equals(uriA.getScheme()) || !"kaon2rmi".equals(uriB.getScheme()) )
                return false;
            
            RMIServer serverA=getRMIServer(uriA.getHost(),uriA.getPort());
            RMIServer serverB=getRMIServer(uriB.getHost(),uriB.getPort());
            return serverA.equals(serverB);
        } catch (KAON2Exception e) {
            return false;
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
