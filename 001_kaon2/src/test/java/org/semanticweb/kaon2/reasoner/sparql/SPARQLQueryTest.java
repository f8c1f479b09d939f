/*
 * Runs SPARQL queries through a KAON2 reasoner over a small family ontology built fresh for each
 * test. setUp creates the ontology in a connection whose resolver maps the family and target
 * ontology IRIs to files in a temporary folder, and tearDown disposes of the reasoner and the
 * connection. answers turns each answer row into a string of its values. The tests cover SELECT,
 * DISTINCT, ORDER BY, LIMIT and OFFSET, ASK, BASE, UNION, FILTER, CONSTRUCT stored into a second
 * ontology, prefixes taken from Namespaces and redeclared in the query, and the messages for
 * rejected constructs.
 */
package org.semanticweb.kaon2.reasoner.sparql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.DefaultOntologyResolver;
import org.semanticweb.kaon2.api.KAON2Connection;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Factory;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.OntologyChangeEvent;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.api.reasoner.Query;
import org.semanticweb.kaon2.api.reasoner.Reasoner;

public class SPARQLQueryTest {
	protected static final String NS="http://example.org/family#";
	protected static final String PREFIX="PREFIX f: <"+NS+">\n";

	@Rule
	public TemporaryFolder m_folder=new TemporaryFolder();
	protected KAON2Connection m_connection;
	protected Ontology m_ontology;
	protected Reasoner m_reasoner;

	@Before
	public void setUp() throws Exception {
		KAON2Factory f=KAON2Manager.factory();
		OWLClass person=f.owlClass(NS+"Person");
		OWLClass parent=f.owlClass(NS+"Parent");
		OWLClass student=f.owlClass(NS+"Student");
		ObjectProperty hasChild=f.objectProperty(NS+"hasChild");
		DataProperty age=f.dataProperty(NS+"age");
		Individual ann=f.individual(NS+"ann");
		Individual bob=f.individual(NS+"bob");
		Individual carl=f.individual(NS+"carl");
		Individual dora=f.individual(NS+"dora");
		m_connection=KAON2Manager.newConnection();
		DefaultOntologyResolver resolver=new DefaultOntologyResolver();
		// Both ontology IRIs are redirected to files in the temporary folder.
		resolver.registerReplacement("http://example.org/family",new File(m_folder.getRoot(),"family.owl").toURI().toString());
		resolver.registerReplacement("http://example.org/target",new File(m_folder.getRoot(),"target.owl").toURI().toString());
		m_connection.setOntologyResolver(resolver);
		m_ontology=m_connection.createOntology("http://example.org/family",new HashMap<String,Object>());
		// Facts: ann has child bob and carl has child dora; bob is a Student; the ages are 40, 12,
		// 35 and 8.
		add(m_ontology,
			f.subClassOf(parent,person),
			f.subClassOf(student,person),
			f.objectPropertyDomain(hasChild,parent),
			f.objectPropertyMember(hasChild,ann,bob),
			f.objectPropertyMember(hasChild,carl,dora),
			f.classMember(student,bob),
			f.dataPropertyMember(age,ann,Integer.valueOf(40)),
			f.dataPropertyMember(age,bob,Integer.valueOf(12)),
			f.dataPropertyMember(age,carl,Integer.valueOf(35)),
			f.dataPropertyMember(age,dora,Integer.valueOf(8)));
		m_reasoner=m_ontology.createReasoner();
	}

	@After
	public void tearDown() throws Exception {
		m_reasoner.dispose();
		m_connection.close();
	}

	protected static void add(Ontology ontology,Axiom... axioms) throws KAON2Exception {
		List<OntologyChangeEvent> changes=new ArrayList<OntologyChangeEvent>();
		for (Axiom axiom : axioms)
			changes.add(new OntologyChangeEvent(axiom,OntologyChangeEvent.ChangeType.ADD));
		ontology.applyChanges(changes);
	}

	/** Returns the answers in their order, each as its values separated by spaces (individuals by local name). */
	protected List<String> answers(String sparql) throws Exception {
		Query query=m_reasoner.createQuerySPARQL(new Namespaces(),sparql);
		List<String> answers=new ArrayList<String>();
		query.open();
		try {
			while (!query.afterLast()) {
				StringBuffer answer=new StringBuffer();
				for (Object value : query.tupleBuffer()) {
					if (answer.length()>0)
						answer.append(' ');
					// Individuals are shown by the text after NS, for example bob; other values
					// are shown with String.valueOf.
					answer.append(value instanceof Individual ? ((Individual)value).getURI().substring(NS.length()) : String.valueOf(value));
				}
				answers.add(answer.toString());
				query.next();
			}
		}
		finally {
			query.dispose();
		}
		return answers;
	}

	protected static List<String> sorted(List<String> list) {
		Collections.sort(list);
		return list;
	}

	@Test
	public void queriesThroughTheReasoner() throws Exception {
		// ann and carl are persons only through the domain of hasChild and Parent ⊑ Person
		assertEquals(Arrays.asList("ann","bob","carl"),sorted(answers(PREFIX+"SELECT ?x WHERE { ?x a f:Person }")));
		// Ages in descending order are 40, 35, 12, 8. OFFSET 1 skips ann, and LIMIT 2 keeps carl
		// 35 and bob 12.
		assertEquals(Arrays.asList("carl 35","bob 12"),answers(PREFIX+"SELECT DISTINCT ?x ?a WHERE { ?x f:age ?a } ORDER BY DESC(?a) LIMIT 2 OFFSET 1"));
		Query limited=m_reasoner.createQuerySPARQL(new Namespaces(),PREFIX+"SELECT DISTINCT ?x ?a WHERE { ?x f:age ?a } ORDER BY DESC(?a) LIMIT 2 OFFSET 1");
		limited.open();
		// The same LIMIT and OFFSET also bound the tuple count reported by the query.
		assertEquals(2,limited.getNumberOfTuples());
		limited.dispose();
		// An ASK answers with one row when the pattern holds and with none when it does not, as
		// the next check shows.
		assertEquals(1,answers(PREFIX+"ASK { f:ann f:hasChild f:bob }").size());
		// The relative PREFIX and IRI are resolved against the BASE, so this is the same ASK as
		// above.
		assertEquals(1,answers("BASE <http://example.org/> PREFIX f: <family#> ASK { f:ann f:hasChild <family#bob> }").size());
		assertEquals(0,answers(PREFIX+"ASK { f:bob f:hasChild f:ann }").size());
		// bob is a Student and carl has child dora.
		assertEquals(Arrays.asList("bob","carl"),sorted(answers(PREFIX+"SELECT ?x WHERE { { ?x a f:Student } UNION { ?x f:hasChild f:dora } }")));
		// Only ann (40) and carl (35) are older than 30.
		assertEquals(Arrays.asList("ann","carl"),sorted(answers(PREFIX+"SELECT ?x WHERE { ?x f:age ?a . FILTER(?a > 30) }")));
		// There are 4 age rows, so OFFSET 5 leaves none.
		assertEquals(Arrays.asList(),answers(PREFIX+"SELECT ?x ?a WHERE { ?x f:age ?a } ORDER BY ?a OFFSET 5"));
		// The case-insensitive regex matches only ann's IRI.
		assertEquals(Arrays.asList("ann"),answers(PREFIX+"SELECT ?x WHERE { ?x f:age ?a . FILTER(REGEX(?x,\"#AN\",\"i\")) }"));

		Ontology target=m_connection.createOntology("http://example.org/target",new HashMap<String,Object>());
		add(target,KAON2Manager.factory().objectPropertyDomain(KAON2Manager.factory().objectProperty(NS+"hasParent"),KAON2Manager.factory().owlClass(NS+"Person")));
		Query construct=m_reasoner.createQuerySPARQL(null,PREFIX+"CONSTRUCT { ?y f:hasParent ?x . ?x a f:Parent } WHERE { ?x f:hasChild ?y }");
		construct.executeStoreResults(target);
		List<String> constructed=new ArrayList<String>();
		for (Axiom axiom : target.createAxiomRequest().get()) {
			StringBuffer buffer=new StringBuffer();
			axiom.toString(buffer,new Namespaces());
			constructed.add(buffer.toString().replace(NS,""));
		}
		// The target holds its domain axiom plus, for the two hasChild pairs, two hasParent facts
		// and two Parent memberships.
		assertEquals(5,constructed.size());
		assertTrue(constructed.toString(),constructed.toString().contains("hasParent"));

		try {
			answers(PREFIX+"SELECT ?x WHERE { ?x a }");
			fail();
		}
		catch (KAON2Exception e) {
			assertTrue(e.getCause() instanceof ParseException);
			assertTrue(e.getCause().getMessage(),e.getCause().getMessage().contains("line 2, column 24"));
		}
		try {
			// OPTIONAL is rejected with a message that names it.
			answers(PREFIX+"SELECT ?x WHERE { ?x a f:Person OPTIONAL { ?x f:age ?a } }");
			fail();
		}
		catch (KAON2Exception e) {
			assertTrue(e.getMessage(),e.getMessage().contains("OPTIONAL"));
		}
	}

	@Test
	public void prefixesComeFromNamespacesAndMayBeRedeclared() throws Exception {
		Namespaces namespaces=new Namespaces();
		namespaces.registerPrefix("f",NS);
		namespaces.registerPrefix("g","http://example.org/other#");
		// The query redeclares g to NS, overriding the g registered above, while f still comes
		// from Namespaces; bob is the Student aged 12.
		Query query=m_reasoner.createQuerySPARQL(namespaces,"PREFIX g: <"+NS+"> SELECT ?x WHERE { ?x a g:Student ; f:age 12 }");
		query.open();
		try {
			assertEquals(NS+"bob",((Individual)query.tupleBuffer()[0]).getURI());
		}
		finally {
			query.dispose();
		}
	}

	@Test
	public void constructsAQueryCannotExpressAreNamed() throws Exception {
		// Each case pairs a query with the text its rejection message must contain. The last one
		// is a UNION whose branches bind different variables.
		String[][] cases={
			{ "SELECT ?x WHERE { ?x a f:Person MINUS { ?x a f:Student } }","MINUS" },
			{ "SELECT ?x WHERE { GRAPH f:g { ?x a f:Person } }","GRAPH" },
			{ "SELECT (COUNT(?x) AS ?n) WHERE { ?x a f:Person }","Aggregates" },
			{ "SELECT ?x WHERE { ?x ?p f:bob }","Variable predicates" },
			{ "INSERT DATA { f:eve a f:Person }","Updates" },
			{ "SELECT ?x ?y WHERE { { ?x a f:Student } UNION { ?x f:hasChild ?y } }","UNION" },
		};
		for (String[] testCase : cases) {
			try {
				m_reasoner.createQuerySPARQL(null,PREFIX+testCase[0]);
				fail(testCase[0]);
			}
			catch (KAON2Exception e) {
				assertTrue(e.getMessage(),e.getMessage().contains(testCase[1]));
			}
		}
	}

}
