/*
 * Tests KAON2's in-memory ontology. Before each test, setUp opens a new connection, maps the URIs
 * m and app to files in a temporary folder, and creates an empty ontology m; tearDown closes the
 * connection. change wraps the given axioms in events of a single change type and applies them in
 * one applyChanges call. The tests cover conditional axiom requests and cursors, listener
 * notifications, rejecting duplicates, when entities exist, order-insensitive set axioms,
 * navigating properties, import closures, and a reasoner that sees changes made after it was
 * created.
 */
package org.semanticweb.kaon2.memoryapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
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
import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.Cursor;
import org.semanticweb.kaon2.api.DefaultOntologyResolver;
import org.semanticweb.kaon2.api.Entity;
import org.semanticweb.kaon2.api.KAON2Connection;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Factory;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.OntologyChangeEvent;
import org.semanticweb.kaon2.api.OntologyListener;
import org.semanticweb.kaon2.api.owl.axioms.ClassMember;
import org.semanticweb.kaon2.api.owl.axioms.EquivalentClasses;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyMember;
import org.semanticweb.kaon2.api.owl.axioms.SubClassOf;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;

public class MemoryOntologyTest {
	protected static final String NS="http://example.org/m#";

	@Rule
	public TemporaryFolder m_folder=new TemporaryFolder();

	/**
	 * Shared entities built through the factory; each test instance gets its own copies, and these
	 * are compared by value with what the ontology returns.
	 */
	protected final KAON2Factory f=KAON2Manager.factory();
	protected final OWLClass a=f.owlClass(NS+"A");
	protected final OWLClass b=f.owlClass(NS+"B");
	protected final OWLClass c=f.owlClass(NS+"C");
	protected final ObjectProperty p=f.objectProperty(NS+"p");
	protected final ObjectProperty q=f.objectProperty(NS+"q");
	protected final ObjectProperty r=f.objectProperty(NS+"r");
	protected final Individual i=f.individual(NS+"i");
	protected final Individual j=f.individual(NS+"j");
	protected final Individual k=f.individual(NS+"k");
	protected KAON2Connection m_connection;
	protected Ontology m_ontology;

	/**
	 * Runs before every test, so each test starts from an empty ontology on its own connection.
	 */
	@Before
	public void setUp() throws Exception {
		m_connection=KAON2Manager.newConnection();
		DefaultOntologyResolver resolver=new DefaultOntologyResolver();
		resolver.registerReplacement("http://example.org/m",new File(m_folder.getRoot(),"m.owl").toURI().toString());
		resolver.registerReplacement("http://example.org/app",new File(m_folder.getRoot(),"app.owl").toURI().toString());
		m_connection.setOntologyResolver(resolver);
		m_ontology=m_connection.createOntology("http://example.org/m",new HashMap<String,Object>());
	}

	@After
	public void tearDown() throws Exception {
		m_connection.close();
	}

	/**
	 * All axioms go into one batch; because duplicate additions throw by default, one bad axiom
	 * makes the whole call fail.
	 */
	protected void change(OntologyChangeEvent.ChangeType type,Axiom... axioms) throws KAON2Exception {
		List<OntologyChangeEvent> changes=new ArrayList<OntologyChangeEvent>();
		for (Axiom axiom : axioms)
			changes.add(new OntologyChangeEvent(axiom,type));
		m_ontology.applyChanges(changes);
	}

	@Test
	public void axiomsAddedAndRemovedAreFoundByConditionsAndReportedToListeners() throws Exception {
		final List<OntologyChangeEvent> seenChanges=new ArrayList<OntologyChangeEvent>();
		final Set<Entity> seenAdded=new HashSet<Entity>();
		final Set<Entity> seenRemoved=new HashSet<Entity>();
		// The listener only records what it is told, so the assertions below can check how many
		// changes were reported and which entities were added or removed.
		m_ontology.addOntologyListener(new OntologyListener() {
			public void ontologyUpdated(Ontology ontology,Ontology changedOntology,List<OntologyChangeEvent> changes,Set<Entity> addedEntities,Set<Entity> removedEntities) {
				seenChanges.addAll(changes);
				seenAdded.addAll(addedEntities);
				seenRemoved.addAll(removedEntities);
			}
			public void ontologyPropertyUpdated(Ontology ontology,Ontology changedOntology,OntologyChangeEvent.ChangeType changeType,String propertyName,String propertyValue) {}
			public void ontologyChangedDrastically(Ontology ontology) {}
			public void ontologyClosed(Ontology ontology) {}
		});
		SubClassOf ab=f.subClassOf(a,b);
		ClassMember ai=f.classMember(a,i);
		ObjectPropertyMember pij=f.objectPropertyMember(p,i,j);
		EquivalentClasses ac=f.equivalentClasses(a,c);
		change(OntologyChangeEvent.ChangeType.ADD,ab,ai,pij,ac);

		// Conditions name an axiom attribute such as "individual" or "superDescription", and only
		// told axioms are searched. c is only equivalent to a, never stated as a superclass, so
		// the lookup by c finds nothing.
		assertEquals(Collections.singleton(ai),m_ontology.createAxiomRequest(ClassMember.class).addCondition("individual",i).get());
		assertEquals(Collections.singleton(ab),m_ontology.createAxiomRequest(SubClassOf.class).addCondition("superDescription",b).get());
		assertTrue(m_ontology.createAxiomRequest(SubClassOf.class).addCondition("superDescription",c).get().isEmpty());
		assertEquals(Collections.singleton(ac),m_ontology.createAxiomRequest(EquivalentClasses.class).addCondition("descriptions",c).get());
		assertEquals(new HashSet<Axiom>(Arrays.asList(ab,ai,pij,ac)),m_ontology.createAxiomRequest().get());
		assertEquals(new HashSet<Entity>(Arrays.asList(a,b,c)),m_ontology.createEntityRequest(OWLClass.class).get());
		// The cursor is closed in finally, whether or not the assertions on it succeed.
		Cursor<ObjectPropertyMember> cursor=m_ontology.createAxiomRequest(ObjectPropertyMember.class).addCondition("targetIndividual",j).openCursor();
		try {
			assertTrue(cursor.hasNext());
			assertEquals(pij,cursor.next());
			assertFalse(cursor.hasNext());
		}
		finally {
			cursor.close();
		}
		// Four axioms added give four change events.
		assertEquals(4,seenChanges.size());
		// containsAll leaves room for entities beyond these six being reported.
		assertTrue(seenAdded.containsAll(Arrays.asList(a,b,c,p,i,j)));

		change(OntologyChangeEvent.ChangeType.REMOVE,ai);
		assertTrue(m_ontology.createAxiomRequest(ClassMember.class).get().isEmpty());
		assertFalse(m_ontology.containsAxiom(ai,false));
		assertEquals(5,seenChanges.size());
		// After ai is removed, a and i are still mentioned by ab, ac and pij, so no entity is
		// reported as removed.
		assertTrue(seenRemoved.isEmpty());

		// Adding an axiom that is already present throws by default; once
		// setDuplicateAxiomsThrowException is turned off, the same addition is accepted and ab is
		// still stored only once.
		try {
			change(OntologyChangeEvent.ChangeType.ADD,ab);
			fail("A duplicate axiom was accepted.");
		}
		catch (KAON2Exception expected) {
		}
		m_ontology.setDuplicateAxiomsThrowException(false);
		change(OntologyChangeEvent.ChangeType.ADD,ab);
		assertEquals(1,m_ontology.createAxiomRequest(SubClassOf.class).size());
	}

	@Test
	public void entitiesStayWhileSomeAxiomStillMentionsThem() throws Exception {
		change(OntologyChangeEvent.ChangeType.ADD,f.subClassOf(a,b),f.subClassOf(b,c));
		change(OntologyChangeEvent.ChangeType.REMOVE,f.subClassOf(a,b));
		// a disappears once no axiom mentions it, while b stays because b below c still names it.
		assertEquals(new HashSet<Entity>(Arrays.asList(b,c)),m_ontology.createEntityRequest(OWLClass.class).get());
		assertFalse(m_ontology.containsEntity(a,false));
		assertTrue(m_ontology.containsEntity(b,false));
	}

	@Test
	public void setAxiomsMatchInAnyOrderAndByAnyElement() throws Exception {
		change(OntologyChangeEvent.ChangeType.ADD,f.equivalentClasses(a,b,c),f.differentIndividuals(i,j));
		// Set axioms match in any argument order, but a subset of the classes is a different
		// axiom.
		assertTrue(m_ontology.containsAxiom(f.equivalentClasses(c,a,b),false));
		assertFalse(m_ontology.containsAxiom(f.equivalentClasses(a,b),false));
		assertEquals(1,m_ontology.createAxiomRequest(EquivalentClasses.class).addCondition("descriptions",b).size());
		// Removing with the arguments permuted still removes both axioms, leaving the ontology
		// empty.
		change(OntologyChangeEvent.ChangeType.REMOVE,f.equivalentClasses(b,c,a),f.differentIndividuals(j,i));
		assertTrue(m_ontology.createAxiomRequest().get().isEmpty());
	}

	@Test
	public void elementQueriesAskTheRightAxiomTypeAndProperty() throws Exception {
		change(OntologyChangeEvent.ChangeType.ADD,f.subObjectPropertyOf(p,q),f.subObjectPropertyOf(q,r),f.objectPropertyDomain(p,a),f.objectPropertyRange(q,a));
		// Answers use only the stated axioms: p's super-properties are {q}, not r through the
		// chain p below q below r. A domain on p lists p among a's outgoing properties, and a
		// range on q lists q among its incoming ones.
		assertEquals(Collections.singleton(q),p.getSuperObjectProperties(m_ontology));
		assertEquals(Collections.singleton(q),r.getSubObjectProperties(m_ontology));
		assertEquals(Collections.singleton(p),a.getObjectPropertiesFrom(m_ontology));
		assertEquals(Collections.singleton(q),a.getObjectPropertiesTo(m_ontology));
	}

	@Test
	public void removingAnImportRemovesItsAxiomsFromTheClosure() throws Exception {
		change(OntologyChangeEvent.ChangeType.ADD,f.subClassOf(a,b));
		// app is mapped to its own file in setUp, so a second ontology can be created on the same
		// connection.
		Ontology app=m_connection.createOntology("http://example.org/app",new HashMap<String,Object>());
		app.addToImports(m_ontology);
		assertEquals(Collections.singleton(m_ontology),app.getAllImportedOntologies());
		// The flag set to true includes imported ontologies; after the import is removed, app has
		// no axioms in its closure.
		assertTrue(app.containsAxiom(f.subClassOf(a,b),true));
		app.removeFromImports(m_ontology);
		assertTrue(app.getAllImportedOntologies().isEmpty());
		assertEquals(0,app.createAxiomRequest().sizeAll());
		assertFalse(app.containsAxiom(f.subClassOf(a,b),true));
	}

	@Test
	public void reasonerSeesTheABoxAndDifferentIndividualsStayWhileOneAxiomStatesThem() throws Exception {
		// i is declared the same as j, yet j is different from i in both difference axioms.
		// Removing the two-element one still leaves the three-element one stating that i and j
		// differ, so satisfiability comes back only after both are gone. The same reasoner object
		// sees each change.
		change(OntologyChangeEvent.ChangeType.ADD,f.subClassOf(a,b),f.classMember(a,i),f.sameIndividual(i,j),f.differentIndividuals(i,j),f.differentIndividuals(i,j,k));
		org.semanticweb.kaon2.api.reasoner.Reasoner reasoner=m_ontology.createReasoner();
		try {
			assertFalse(reasoner.isSatisfiable());
			change(OntologyChangeEvent.ChangeType.REMOVE,f.differentIndividuals(i,j));
			assertFalse(reasoner.isSatisfiable());
			change(OntologyChangeEvent.ChangeType.REMOVE,f.differentIndividuals(i,j,k));
			assertTrue(reasoner.isSatisfiable());
		}
		finally {
			reasoner.dispose();
		}
		// A fresh reasoner answers instances of b; i qualifies only through a below b.
		reasoner=m_ontology.createReasoner();
		try {
			org.semanticweb.kaon2.api.reasoner.Query query=reasoner.createQuery(b);
			Set<Object> instances=new HashSet<Object>();
			query.open();
			// Reads the first column of each tuple until the cursor passes the last one.
			while (!query.afterLast()) {
				instances.add(query.tupleBuffer()[0]);
				query.next();
			}
			query.close();
			assertTrue(instances.contains(i));
		}
		finally {
			reasoner.dispose();
		}
	}
}
