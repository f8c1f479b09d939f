/*
 * Parses command-line flags, builds one shared server context over an ontology directory, and
 * starts the connectors the flags request: an RMI registry, an RMI server and a DIG server. Each
 * connector gets the same context, and a shutdown hook shuts that context down when the JVM exits.
 * Because printUsage ends the process, a missing -ontologies flag stops startup before anything is
 * created.
 */
package org.semanticweb.kaon2.server;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import org.semanticweb.kaon2.server.context.ServerContext;
import org.semanticweb.kaon2.server.dig.DIGServer;
import org.semanticweb.kaon2.server.rmi.RMIServerImpl;
import org.semanticweb.kaon2.util.DirectoryOntologyResolver;

/**
 * The main class for running the KAON2 Server.
 */
public class ServerMain {
    
    public static void main(String argv[]) throws Exception {
        // With no arguments, printUsage exits the JVM, so nothing is started.
        if (argv.length == 0 || containsArgument(argv,"-h")) printUsage();
        String rootURIString = getArgumentValue(argv,"-ontologies");
        if (rootURIString == null) printUsage();
        File root = new File(rootURIString);
        // mkdirs creates the directory and any missing parents, and its result is ignored, so an
        // existing directory is accepted.
        root.mkdirs();
        DirectoryOntologyResolver resolver = new DirectoryOntologyResolver(root);
        final ServerContext serverContext = new ServerContext(resolver);
        
        if (containsArgument(argv,"-registry")) {
            System.out.println("Starting RMI registry...");
            // The registry runs inside this process on the standard RMI port, 1099.
            LocateRegistry.createRegistry(Registry.REGISTRY_PORT);
        }
        if (containsArgument(argv,"-rmi")) {
            System.out.println("Starting RMI server...");
            new RMIServerImpl(serverContext);
        }
        if (containsArgument(argv,"-dig")) {
            // The port defaults to 8080. A non-numeric -digport value makes parseInt throw, which
            // aborts main.
            int port = 8080;
            String portS = getArgumentValue(argv,"-digport");
            if (portS != null) 
                port = Integer.parseInt(portS);
            System.out.println("Starting DIG server at port "+port+"...");
            new DIGServer(serverContext, port, 5).start();
        }
        Runtime.getRuntime().addShutdownHook(new Thread("ShutdownHook") {
            public void run() {
                System.out.println("KAON2 Server is shutting down...");
                serverContext.shutdown(true);
            }
        });
        System.out.println("KAON2 Server started; to terminate press <Control-C>.");
    }
    
    protected static boolean containsArgument(String argv[], String argument) {
        for (int i=0; i<argv.length; i++) 
            if (argument.equals(argv[i])) 
                return true;
        return false;
    }
    
    /**
     * Returns the token after the first match, so "-digport 9000" yields "9000". It returns null
     * when the flag is absent, and exits through printUsage when the flag is the last token.
     */
    protected static String getArgumentValue(String argv[], String argument) {
        for (int i=0; i<argv.length; i++) 
            if (argument.equals(argv[i])) {
                if (i<argv.length-1)
                    return argv[i+1];
                else printUsage();
            }
        return null;
    }
    
    protected static void printUsage() {
        System.out.println("Usage: ServerMain [-h] [-registry] [-rmi] [-dig] [-digport <n>] -ontologies <directory>");
        System.out.println("  -h:            print this message and terminate");
        System.out.println("  -registry:     start RMI registry");
        System.out.println("  -rmi:          start RMI connector");
        System.out.println("  -dig:          start DIG connector");
        System.out.println("  -digport:      specifies the port for the DIG connector");
        System.out.println("  -ontologies:   specifies the root directory for ontologies");
        // The exit status is 0 even when the usage message is caused by bad input.
        System.exit(0);
    }
}
