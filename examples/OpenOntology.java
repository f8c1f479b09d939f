/*
 * Loads a single ontology file through KAON2 and prints every axiom it contains. After checking
 * for exactly one argument, it registers the file's URI with a resolver, opens the ontology under
 * the returned URI with empty parameters, and closes the connection in a finally block.
 */
import java.io.File;
import java.util.HashMap;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.DefaultOntologyResolver;
import org.semanticweb.kaon2.api.KAON2Connection;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.Ontology;

/**
 * Opens an ontology file (OWL RDF/XML or OWL/XML) and prints its axioms.
 * Usage: java -cp target/classes examples/OpenOntology.java file.owl
 */
public class OpenOntology {
    public static void main(String[] args) throws Exception {
        if (args.length!=1) {
            System.err.println("Usage: java -cp target/classes examples/OpenOntology.java <file.owl>");
            System.exit(1);
        }
        KAON2Connection connection=KAON2Manager.newConnection();
        try {
            DefaultOntologyResolver resolver=new DefaultOntologyResolver();
            // The file path becomes a file URI, and the returned ontology URI is the key used by
            // openOntology below.
            String ontologyURI=resolver.registerOntology(new File(args[0]).toURI().toString());
            // Must be set before openOntology so the URI resolves to the local file.
            connection.setOntologyResolver(resolver);
            Ontology ontology=connection.openOntology(ontologyURI,new HashMap<String,Object>());
            System.out.println("Ontology "+ontologyURI);
            for (Axiom axiom : ontology.createAxiomRequest().get())
                System.out.println(axiom);
        }
        finally {
            // Runs even when opening or printing throws, so the connection is always released.
            connection.close();
        }
    }
}
