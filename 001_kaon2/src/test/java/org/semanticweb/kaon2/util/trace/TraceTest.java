/*
 * Checks the reasoner's trace targets and execution-plan monitors against one small ontology built
 * fresh for every test. setUp stores the ontology in a temporary file. It makes ancestor
 * transitive, makes anything with an ancestor link to a Person a Parent, makes cid a Person, and
 * adds the chain ann to bob to cid, which makes the Parent query recursive. trace switches one
 * target on for a new reasoner, runs the Parent query through answers, and returns the captured
 * text. tearDown closes the connection after each test.
 */
package org.semanticweb.kaon2.util.trace;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.semanticweb.kaon2.api.DefaultOntologyResolver;
import org.semanticweb.kaon2.api.KAON2Connection;
import org.semanticweb.kaon2.api.KAON2Factory;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.OntologyChangeEvent;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyAttribute;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.api.reasoner.Query;
import org.semanticweb.kaon2.api.reasoner.Reasoner;

/**
 * The trace targets of Reasoner.setTrace and the execution plans, on a small ontology with a recursive query.
 */
public class TraceTest {
	protected static final String NS="http://example.org/t#";

	@Rule
	public TemporaryFolder m_folder=new TemporaryFolder();

	/**
	 * Shared by setUp to state the axioms and by the tests as query classes.
	 */
	protected final KAON2Factory f=KAON2Manager.factory();
	protected final OWLClass person=f.owlClass(NS+"Person");
	protected final OWLClass parent=f.owlClass(NS+"Parent");
	protected final ObjectProperty ancestor=f.objectProperty(NS+"ancestor");
	protected KAON2Connection m_connection;
	protected Ontology m_ontology;
	protected Namespaces m_namespaces;

	@Before
	public void setUp() throws Exception {
		m_connection=KAON2Manager.newConnection();
		DefaultOntologyResolver resolver=new DefaultOntologyResolver();
		// Mapping the ontology URI to a file in the per-test folder gives createOntology a place
		// to store it; the rule deletes the folder after each test.
		resolver.registerReplacement("http://example.org/t",new File(m_folder.getRoot(),"t.owl").toURI().toString());
		m_connection.setOntologyResolver(resolver);
		m_ontology=m_connection.createOntology("http://example.org/t",new HashMap<String,Object>());
		List<OntologyChangeEvent> changes=new ArrayList<OntologyChangeEvent>();
		changes.add(new OntologyChangeEvent(f.subClassOf(f.objectSome(ancestor,person),parent),OntologyChangeEvent.ChangeType.ADD));
		changes.add(new OntologyChangeEvent(f.objectPropertyAttribute(ancestor,ObjectPropertyAttribute.OBJECT_PROPERTY_TRANSITIVE),OntologyChangeEvent.ChangeType.ADD));
		changes.add(new OntologyChangeEvent(f.classMember(person,f.individual(NS+"cid")),OntologyChangeEvent.ChangeType.ADD));
		changes.add(new OntologyChangeEvent(f.objectPropertyMember(ancestor,f.individual(NS+"ann"),f.individual(NS+"bob")),OntologyChangeEvent.ChangeType.ADD));
		changes.add(new OntologyChangeEvent(f.objectPropertyMember(ancestor,f.individual(NS+"bob"),f.individual(NS+"cid")),OntologyChangeEvent.ChangeType.ADD));
		m_ontology.applyChanges(changes);
		m_namespaces=new Namespaces();
		// Registering t for NS makes traces print names such as t:Parent, which is the form the
		// assertions match.
		m_namespaces.registerPrefix("t",NS);
	}

	@After
	public void tearDown() throws Exception {
		m_connection.close();
	}

	/**
	 * The PrintWriter flushes automatically, so every trace line lands in the StringWriter. The
	 * reasoner is disposed even if the query throws, and only then is the text returned.
	 */
	protected String trace(String target) throws Exception {
		StringWriter output=new StringWriter();
		Reasoner reasoner=m_ontology.createReasoner();
		try {
			reasoner.setTrace(target,true,new PrintWriter(output,true),m_namespaces);
			answers(reasoner);
		}
		finally {
			reasoner.dispose();
		}
		return output.toString();
	}

	protected Set<String> answers(Reasoner reasoner) throws Exception {
		return answers(reasoner,parent);
	}

	/**
	 * Keeps the first column of each answer tuple as a string, so the result is a set of
	 * individual IRIs with duplicates collapsed.
	 */
	protected Set<String> answers(Reasoner reasoner,OWLClass owlClass) throws Exception {
		Set<String> answers=new HashSet<String>();
		Query query=reasoner.createQuery(owlClass);
		query.open();
		while (!query.afterLast()) {
			answers.add(query.tupleBuffer()[0].toString());
			query.next();
		}
		query.dispose();
		return answers;
	}

	@Test
	public void traceTargets() throws Exception {
		String clauses=trace("clausification");
		// Each target prints the same program in a different form, and only one characteristic
		// fragment of each is matched.
		assertTrue(clauses.contains("[subClassOf [some t:ancestor t:Person] t:Parent]") && clauses.contains("    t:Parent(X) v !Q"));
		assertTrue(trace("clausificationTPTP").contains("++parent(X0),"));
		String spass=trace("clausificationSPASS");
		assertTrue(spass.startsWith("begin_problem(dl).") && spass.contains("list_of_clauses(axioms,cnf).") && spass.trim().endsWith("end_problem."));
		assertTrue(trace("theoremProver").contains("Clause set is satisfiable"));
		String reasoner=trace("reasoner");
		assertTrue(reasoner.contains("==== START MAGIC RULES ====") && reasoner.contains("t:Parent(X) :- Q"));
		String dlv=trace("reasonerDLV");
		assertTrue(dlv.contains("int_the_query(X0) ?") && dlv.contains("t__object_property_members_(t_ancestor,t_ann,t_bob)."));
		assertTrue(trace("reasonerOntobroker").contains("FORALL X  int_http___example_org_t_parent(X) <- int_q"));
		// An unrecognised target name must be rejected with IllegalArgumentException.
		try {
			m_ontology.createReasoner().setTrace("unknown",true,new PrintWriter(new StringWriter()),m_namespaces);
			fail();
		}
		catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void queryAnsweringReadsCommands() throws Exception {
		// The queryAnswering target reads commands from System.in and writes replies to
		// System.out, so both are swapped for buffers and restored in finally.
		InputStream in=System.in;
		PrintStream out=System.out;
		ByteArrayOutputStream console=new ByteArrayOutputStream();
		// The script names a predicate the program does not have, then sends an unknown command,
		// then enough c commands to finish evaluation; the console must show the three matching
		// replies.
		System.setIn(new ByteArrayInputStream("e t:Nothing\nx\nc\nc\nc\nc\nc\nc\n".getBytes()));
		System.setOut(new PrintStream(console,true));
		String trace;
		try {
			trace=trace("queryAnswering");
		}
		finally {
			System.setIn(in);
			System.setOut(out);
		}
		assertTrue(trace.contains("==== STARTING RECURSIVE BLOCK 1 ====") && trace.contains("---- Iteration 2 completed ----") && trace.contains("Ending program evaluator."));
		assertTrue(console.toString().contains("Predicate t:Nothing not found.") && console.toString().contains("Invalid command.") && console.toString().contains("Continuing..."));
	}

	@Test
	public void executionPlans() throws Exception {
		File plan=m_folder.newFile("plan");
		Reasoner reasoner=m_ontology.createReasoner();
		// With SaveExecutionPlan as datalogMonitor, the plan used for the Person query is written
		// to the file.
		reasoner.setParameter("datalogMonitor",new SaveExecutionPlan(plan));
		Set<String> persons=answers(reasoner,person);
		reasoner.dispose();
		assertTrue(plan.length()>0);
		reasoner=m_ontology.createReasoner();
		// SetExecutionPlan reuses the plan stored in the file for this Parent query.
		reasoner.setParameter("datalogMonitor",new SetExecutionPlan(plan));
		// the plan saved for Person answers the query for Parent
		assertEquals(persons,answers(reasoner));
		reasoner.dispose();
		// cid is the only told Person, so it is Person's sole answer.
		assertEquals(Collections.singleton(NS+"cid"),persons);
		reasoner=m_ontology.createReasoner();
		// Without a monitor, Parent gives its real answers: bob has ancestor cid, and by
		// transitivity so does ann.
		assertEquals(new HashSet<String>(Arrays.asList(NS+"ann",NS+"bob")),answers(reasoner));
		reasoner.dispose();
	}
}
