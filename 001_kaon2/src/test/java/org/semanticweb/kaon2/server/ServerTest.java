/*
 * Runs end-to-end tests that launch the server as a separate Java process and drive it from
 * outside. startServer builds the child's command line from the current JVM's java binary and
 * class path, appends the caller's flags and then the -ontologies directory, and blocks until the
 * child prints its start-up line. digOverHttp sends DIG XML through post to a knowledge base that
 * it creates, fills, queries and releases. ontologiesOverRMI writes an OWL file, edits it
 * remotely, and then checks what the server left on disk. Each test destroys the process in a
 * finally block, so a failed assertion does not leave the child running.
 */
package org.semanticweb.kaon2.server;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.DefaultOntologyResolver;
import org.semanticweb.kaon2.api.KAON2Connection;
import org.semanticweb.kaon2.api.KAON2Factory;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.OntologyChangeEvent;
import org.semanticweb.kaon2.api.reasoner.Query;
import org.semanticweb.kaon2.api.reasoner.Reasoner;
import org.semanticweb.kaon2.api.reasoner.SubsumptionHierarchy;
import org.semanticweb.kaon2.server.rmi.RMIServerHelper;

/**
 * Starts the KAON2 Server in its own JVM, as the README does, and talks to it over DIG/HTTP and RMI.
 */
public class ServerTest {
    /**
     * Namespace attribute spliced into every DIG request element; requests are built by string
     * concatenation, so this must stay a complete attribute with its own escaped quotes.
     */
    protected static final String DIG="xmlns=\"http://dl.kr.org/dig/2003/02/lang\"";
    /**
     * Ends in '#', so NS+"Parent" forms the full class IRI that the assertions compare against.
     */
    protected static final String NS="http://example.org/family#";

    /**
     * Using java.home and java.class.path makes the child run the same Java and see the same
     * classes as the test. The -ontologies option is always added after whatever arguments the
     * caller passes.
     */
    protected Process startServer(File directory,String... arguments) throws Exception {
        List<String> command=new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"),"bin/java").getPath(),"-cp",System.getProperty("java.class.path"),ServerMain.class.getName()));
        command.addAll(Arrays.asList(arguments));
        command.add("-ontologies");
        command.add(directory.getPath());
        // Merging stderr into stdout lets one reader find the start-up line, whichever stream the
        // server prints it on.
        Process process=new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader reader=new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        // Reads line by line until the banner appears; readLine returns null if the child exits
        // first, and the assertion below reports that as a failed start.
        while ((line=reader.readLine())!=null && !line.startsWith("KAON2 Server started"))
            ;
        assertNotNull("the server did not start",line);
        return process;
    }

    /**
     * Sends the body to the server root and returns the reply with every run of whitespace
     * collapsed to one space. That normalisation lets callers match multi-element fragments such
     * as "<synonyms> <catom .../> </synonyms>" regardless of the server's line breaks and
     * indentation. Any status other than 200 fails the test before the body is read.
     */
    protected String post(int port,String body) throws Exception {
        HttpURLConnection connection=(HttpURLConnection)new URL("http://localhost:"+port+"/").openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type","text/xml");
        OutputStream output=connection.getOutputStream();
        output.write(body.getBytes("UTF-8"));
        output.close();
        assertEquals(200,connection.getResponseCode());
        return new String(connection.getInputStream().readAllBytes(),"UTF-8").replaceAll("\\s+"," ");
    }

    @Test
    public void digOverHttp() throws Exception {
        int port;
        // Binding port 0 lets the operating system pick a free port; the socket is closed at once
        // so the server can bind that same number.
        ServerSocket socket=new ServerSocket(0);
        port=socket.getLocalPort();
        socket.close();
        // An empty directory is enough here, because the knowledge base is built entirely through
        // DIG.
        Process server=startServer(Files.createTempDirectory("dig").toFile(),"-dig","-digport",String.valueOf(port));
        try {
            assertTrue(post(port,"<getIdentifier "+DIG+"/>").contains("name=\"KAON2\""));
            String response=post(port,"<newKB "+DIG+"/>");
            // The greedy pattern swallows the whole reply and keeps only the kb element's uri
            // attribute. If there were no kb element, replaceAll would return the reply unchanged
            // and the later requests would not name a valid knowledge base.
            String kb=response.replaceAll(".*<kb uri=\"([^\"]*)\".*","$1");
            // Parent is a Person with some hasChild. Man and Woman are disjoint kinds of Person,
            // Father is Man and Parent, and ann is a Woman with child bob.
            assertTrue(post(port,"<tells "+DIG+" uri=\""+kb+"\">"+
                "<defconcept name=\"Person\"/><defconcept name=\"Parent\"/><defconcept name=\"Man\"/><defconcept name=\"Woman\"/><defconcept name=\"Father\"/>"+
                "<defrole name=\"hasChild\"/><defindividual name=\"ann\"/><defindividual name=\"bob\"/>"+
                "<equalc><catom name=\"Parent\"/><and><catom name=\"Person\"/><some><ratom name=\"hasChild\"/><top/></some></and></equalc>"+
                "<impliesc><catom name=\"Man\"/><catom name=\"Person\"/></impliesc><impliesc><catom name=\"Woman\"/><catom name=\"Person\"/></impliesc>"+
                "<disjoint><catom name=\"Man\"/><catom name=\"Woman\"/></disjoint>"+
                "<equalc><catom name=\"Father\"/><and><catom name=\"Man\"/><catom name=\"Parent\"/></and></equalc>"+
                "<instanceof><individual name=\"ann\"/><catom name=\"Woman\"/></instanceof>"+
                "<related><individual name=\"ann\"/><ratom name=\"hasChild\"/><individual name=\"bob\"/></related></tells>").contains("<ok/>"));
            // Eight queries go in one asks request, each with its own id, so every answer is found
            // by id in the single reply wherever it appears.
            response=post(port,"<asks "+DIG+" uri=\""+kb+"\">"+
                "<satisfiable id=\"q1\"><and><catom name=\"Man\"/><catom name=\"Woman\"/></and></satisfiable>"+
                "<subsumes id=\"q2\"><catom name=\"Father\"/><catom name=\"Person\"/></subsumes>"+
                "<parents id=\"q3\"><catom name=\"Father\"/></parents>"+
                "<children id=\"q4\"><catom name=\"Parent\"/></children>"+
                "<descendants id=\"q5\"><catom name=\"Man\"/></descendants>"+
                "<instances id=\"q6\"><catom name=\"Parent\"/></instances>"+
                "<relatedIndividuals id=\"q7\"><ratom name=\"hasChild\"/></relatedIndividuals>"+
                "<roleFillers id=\"q8\"><individual name=\"ann\"/><ratom name=\"hasChild\"/></roleFillers></asks>");
            // q1 is false because Man and Woman are disjoint; q2 is true because Father is a Man
            // and Man implies Person.
            assertTrue(response,response.contains("<false id=\"q1\"/>"));
            assertTrue(response,response.contains("<true id=\"q2\"/>"));
            // Father's two direct parents are Parent and Man, and their order in the reply is not
            // fixed, so both orders are accepted.
            assertTrue(response,response.contains("<conceptSet id=\"q3\"> <synonyms> <catom name=\"Parent\"/> </synonyms> <synonyms> <catom name=\"Man\"/> </synonyms> </conceptSet>")
                ||response.contains("<conceptSet id=\"q3\"> <synonyms> <catom name=\"Man\"/> </synonyms> <synonyms> <catom name=\"Parent\"/> </synonyms> </conceptSet>"));
            assertTrue(response,response.contains("<conceptSet id=\"q4\"> <synonyms> <catom name=\"Father\"/> </synonyms> </conceptSet>"));
            // The lazy group cuts out only the body of the q5 answer, so Father has to appear
            // among the descendants of Man and not elsewhere.
            assertTrue(response,response.replaceAll(".*<conceptSet id=\"q5\">(.*?)</conceptSet>.*","$1").contains("<catom name=\"Father\"/>"));
            // ann is a Parent only by inference: her hasChild filler satisfies the some
            // restriction in Parent's definition. bob has no child and is not listed.
            assertTrue(response,response.contains("<individualSet id=\"q6\"> <individual name=\"ann\"/> </individualSet>"));
            assertTrue(response,response.contains("<individualPair> <individual name=\"ann\"/> <individual name=\"bob\"/> </individualPair>"));
            assertTrue(response,response.contains("<individualSet id=\"q8\"> <individual name=\"bob\"/> </individualSet>"));
            assertTrue(post(port,"<releaseKB "+DIG+" uri=\""+kb+"\"/>").contains("<ok/>"));
            // After release, asking about an unknown URI must return an error element inside a 200
            // reply, since post asserts the status.
            response=post(port,"<asks "+DIG+" uri=\"http://unknown.org/kb\"><satisfiable id=\"q1\"><catom name=\"Man\"/></satisfiable></asks>");
            assertTrue(response,response.contains("<error "));
        }
        finally {
            // waitFor after destroy makes sure the child has ended before the test returns.
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    public void ontologiesOverRMI() throws Exception {
        // The same directory is read by the server at start-up and inspected after it stops.
        File directory=Files.createTempDirectory("rmi").toFile();
        FileWriter writer=new FileWriter(new File(directory,"family.owl"));
        // The xml:base gives the ontology the URI the assertions expect; the file states two
        // axioms, Parent under Person and ann as a Parent.
        writer.write("<?xml version=\"1.0\"?>\n<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\" xmlns:owl=\"http://www.w3.org/2002/07/owl#\" xml:base=\"http://example.org/family\">\n"+
            "<owl:Ontology rdf:about=\"\"/><owl:Class rdf:about=\"#Parent\"><rdfs:subClassOf rdf:resource=\"#Person\"/></owl:Class>\n"+
            "<rdf:Description rdf:about=\"#ann\"><rdf:type rdf:resource=\"#Parent\"/></rdf:Description></rdf:RDF>\n");
        writer.close();
        Process server=startServer(directory,"-registry","-rmi");
        try {
            // Exactly one URI is listed, because family.owl is the only file in the directory.
            String[] uris=RMIServerHelper.getAvailableOntologyURIs("localhost",-1);
            assertEquals(Arrays.asList("http://example.org/family"),Arrays.asList(uris));
            KAON2Connection connection=KAON2Manager.newConnection();
            DefaultOntologyResolver resolver=new DefaultOntologyResolver();
            // The replacement routes the later createOntology for this URI to the server instead
            // of a local file.
            resolver.registerReplacement("http://example.org/new","kaon2rmi://localhost?http://example.org/new");
            connection.setOntologyResolver(resolver);
            // The kaon2rmi URI names the host, then after '?' the ontology URI on that server.
            Ontology ontology=connection.openOntology("kaon2rmi://localhost?http://example.org/family",new HashMap<String,Object>());
            assertEquals(2,ontology.createAxiomRequest().sizeAll());
            KAON2Factory factory=KAON2Manager.factory();
            List<OntologyChangeEvent> changes=new ArrayList<OntologyChangeEvent>();
            // With Parent under Person, adding carl as a Parent means the Person query below must
            // return both ann and carl.
            changes.add(new OntologyChangeEvent(factory.classMember(factory.owlClass(NS+"Parent"),factory.individual(NS+"carl")),OntologyChangeEvent.ChangeType.ADD));
            ontology.applyChanges(changes);
            Reasoner reasoner=ontology.createReasoner();
            Query query=reasoner.createQuery(factory.owlClass(NS+"Person"));
            Set<String> persons=new HashSet<String>();
            // The cursor is driven by open, then afterLast, tupleBuffer and next in a loop, and
            // disposed before the reasoner.
            query.open();
            while (!query.afterLast()) {
                persons.add(query.tupleBuffer()[0].toString());
                query.next();
            }
            query.dispose();
            assertEquals(new HashSet<String>(Arrays.asList(NS+"ann",NS+"carl")),persons);
            // Only the first direct parent node of Parent is examined, and it must contain Person.
            SubsumptionHierarchy.Node parent=reasoner.getSubsumptionHierarchy().getNodeFor(factory.owlClass(NS+"Parent"));
            assertTrue(parent.getParentNodes().iterator().next().getOWLClasses().contains(factory.owlClass(NS+"Person")));
            reasoner.dispose();
            // Created through the resolver replacement, so this ontology is held by the server;
            // its axiom is what should lead to new.owl on disk.
            Ontology created=connection.createOntology("http://example.org/new",new HashMap<String,Object>());
            changes.clear();
            changes.add(new OntologyChangeEvent(factory.subClassOf(factory.owlClass(NS+"A"),factory.owlClass(NS+"B")),OntologyChangeEvent.ChangeType.ADD));
            created.applyChanges(changes);
            connection.close();
        }
        finally {
            server.destroy();
            server.waitFor();
        }
        // These checks run after waitFor, once the server has exited: new.owl must exist, and
        // family.owl must have been rewritten to include carl.
        assertTrue(Arrays.asList(directory.list()).contains("new.owl"));
        String saved=new String(Files.readAllBytes(new File(directory,"family.owl").toPath()),"UTF-8");
        assertTrue(saved.contains("carl"));
    }
}
