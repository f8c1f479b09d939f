/*
 * Checks instance retrieval and conjunctive queries against the KAON2 reasoner on small ontologies
 * that each test builds for itself. setUp gives every test a new connection and an empty ontology
 * whose URI maps to q.owl in the temporary folder, and add applies axioms to that ontology as one
 * batch. answers opens a query, copies each tuple into a set so that order and duplicates are
 * ignored, and closes and disposes the query even on failure. tuples builds the expected set in
 * the same shape. Several tests keep one reasoner across ontology changes and expect later queries
 * to see those changes.
 */
package org.semanticweb.kaon2.reasoner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.semanticweb.kaon2.api.DefaultOntologyResolver;
import org.semanticweb.kaon2.api.KAON2Connection;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Factory;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.OntologyChangeEvent;
import org.semanticweb.kaon2.api.flogic.FMethodCallType;
import org.semanticweb.kaon2.api.logic.Constant;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.api.reasoner.Query;
import org.semanticweb.kaon2.api.reasoner.Reasoner;

public class QueryTest {
	/**
	 * Namespace prefixed to every class, property and individual below.
	 */
	protected static final String NS="http://example.org/q#";

	@Rule
	public TemporaryFolder m_folder=new TemporaryFolder();

	protected final KAON2Factory f=KAON2Manager.factory();
	protected final OWLClass person=f.owlClass(NS+"Person");
	protected final OWLClass parent=f.owlClass(NS+"Parent");
	protected final OWLClass a=f.owlClass(NS+"A");
	protected final OWLClass b=f.owlClass(NS+"B");
	protected final OWLClass c=f.owlClass(NS+"C");
	protected final OWLClass d=f.owlClass(NS+"D");
	protected final ObjectProperty hasChild=f.objectProperty(NS+"hasChild");
	protected final ObjectProperty hasParent=f.objectProperty(NS+"hasParent");
	protected final ObjectProperty ancestor=f.objectProperty(NS+"ancestor");
	protected final ObjectProperty hasMother=f.objectProperty(NS+"hasMother");
	protected final ObjectProperty r=f.objectProperty(NS+"r");
	protected final DataProperty age=f.dataProperty(NS+"age");
	protected final Individual ann=f.individual(NS+"ann");
	protected final Individual bob=f.individual(NS+"bob");
	protected final Individual cid=f.individual(NS+"cid");
	protected final Individual dan=f.individual(NS+"dan");
	protected final Variable x=f.variable("X");
	protected final Variable y=f.variable("Y");
	protected final Variable z=f.variable("Z");
	protected KAON2Connection m_connection;
	protected Ontology m_ontology;

	@Before
	public void setUp() throws Exception {
		m_connection=KAON2Manager.newConnection();
		DefaultOntologyResolver resolver=new DefaultOntologyResolver();
		// The ontology URI is mapped to q.owl in the per-test folder that the TemporaryFolder rule
		// provides.
		resolver.registerReplacement("http://example.org/q",new File(m_folder.getRoot(),"q.owl").toURI().toString());
		m_connection.setOntologyResolver(resolver);
		m_ontology=m_connection.createOntology("http://example.org/q",new HashMap<String,Object>());
	}

	@After
	public void tearDown() throws Exception {
		m_connection.close();
	}

	/**
	 * Wraps every axiom in an ADD event and applies all of them in a single applyChanges call.
	 */
	protected void add(Axiom... axioms) throws KAON2Exception {
		List<OntologyChangeEvent> changes=new ArrayList<OntologyChangeEvent>();
		for (Axiom axiom : axioms)
			changes.add(new OntologyChangeEvent(axiom,OntologyChangeEvent.ChangeType.ADD));
		m_ontology.applyChanges(changes);
	}

	/**
	 * Moves the cursor from the first tuple until afterLast. Each tuple becomes a list in a set,
	 * so comparisons ignore order and duplicates.
	 */
	protected Set<List<Object>> answers(Query query) throws Exception {
		Set<List<Object>> result=new HashSet<List<Object>>();
		query.open();
		try {
			while (!query.afterLast()) {
				// Cloning gives each stored list its own array, so rows stay intact even if the
				// cursor returns the same array on every step.
				result.add(Arrays.asList(query.tupleBuffer().clone()));
				query.next();
			}
		}
		finally {
			// close and dispose run even when a step throws, so a failing assertion does not leave
			// the query open.
			query.close();
			query.dispose();
		}
		return result;
	}

	protected List<Object> tuple(Object... values) {
		return Arrays.asList(values);
	}

	@SuppressWarnings("unchecked")
	protected Set<List<Object>> tuples(Object... values) {
		Set<List<Object>> result=new HashSet<List<Object>>();
		for (Object value : values)
			result.add(value instanceof List ? (List<Object>)value : Arrays.asList(value));
		return result;
	}

	@Test
	public void testInstanceRetrievalUsesTBox() throws Exception {
		// Parent ≡ ∃hasChild.Person and bob is a Person, so ann, whose child is bob, is a Parent.
		// bob's child cid is not known to be a Person, so bob is not a Parent.
		add(f.equivalentClasses(parent,f.objectSome(hasChild,person)),
			f.classMember(person,bob),
			f.objectPropertyMember(hasChild,ann,bob),
			f.objectPropertyMember(hasChild,bob,cid));
		Reasoner reasoner=m_ontology.createReasoner();
		assertEquals(tuples(ann),answers(reasoner.createQuery(parent)));
	}

	@Test
	public void testConjunctiveQueryOverObjectAndDataProperties() throws Exception {
		add(f.objectPropertyMember(hasChild,ann,bob),
			f.objectPropertyMember(hasChild,bob,cid),
			f.dataPropertyMember(age,bob,Integer.valueOf(12)),
			f.dataPropertyMember(age,dan,Integer.valueOf(40)));
		Reasoner reasoner=m_ontology.createReasoner();
		// Joins hasChild(X,Y) with age(Y,Z) and keeps X and Z. ann→bob with age 12 gives (ann,12).
		// bob→cid finds no age for cid, and dan has an age but no parent.
		Query query=reasoner.createQuery(new Formula[] { f.literal(true,hasChild,x,y),f.literal(true,age,y,z) },new Variable[] { x,z });
		assertEquals(tuples(tuple(ann,Integer.valueOf(12))),answers(query));
	}

	@Test
	public void testRecursiveRuleChangesAnswers() throws Exception {
		add(f.objectPropertyMember(hasParent,ann,bob),f.objectPropertyMember(hasParent,bob,cid));
		Reasoner reasoner=m_ontology.createReasoner();
		// Before the rules exist, ancestor has no facts, so the answer set is empty.
		assertEquals(tuples(),answers(reasoner.createQuery(ancestor)));
		// The base rule yields (ann,bob) and (bob,cid). The recursive rule combines
		// hasParent(ann,bob) with ancestor(bob,cid) to give (ann,cid).
		add(f.rule(f.literal(true,ancestor,x,y),new Formula[] { f.literal(true,hasParent,x,y) }),
			f.rule(f.literal(true,ancestor,x,z),new Formula[] { f.literal(true,hasParent,x,y),f.literal(true,ancestor,y,z) }));
		assertEquals(tuples(tuple(ann,bob),tuple(bob,cid),tuple(ann,cid)),answers(reasoner.createQuery(ancestor)));
	}

	@Test
	public void testSameAsAndFunctionalPropertyMergeIndividuals() throws Exception {
		// With the attribute set on hasMother, ann's two mothers bob and cid are expected to
		// denote one individual, so cid inherits Person from bob.
		add(f.objectPropertyAttribute(hasMother,1),
			f.objectPropertyMember(hasMother,ann,bob),
			f.objectPropertyMember(hasMother,ann,cid),
			f.classMember(person,bob));
		Reasoner reasoner=m_ontology.createReasoner();
		assertEquals(tuples(bob,cid),answers(reasoner.createQuery(person)));
		// Making dan the same as cid extends the merge, so dan is a Person as well.
		add(f.sameIndividual(dan,cid));
		assertEquals(tuples(bob,cid,dan),answers(reasoner.createQuery(person)));
	}

	@Test
	public void testBuiltinsFilterAndCompute() throws Exception {
		add(f.dataPropertyMember(age,ann,Integer.valueOf(10)),f.dataPropertyMember(age,bob,Integer.valueOf(40)));
		Reasoner reasoner=m_ontology.createReasoner();
		// The filter literal takes the expression text and Y. With ages 10 and 40, only bob passes
		// $1 > 18. The number given to ifTrue matches the literal's two arguments.
		Query filter=reasoner.createQuery(new Formula[] { f.literal(true,age,x,y),f.literal(true,f.ifTrue(2),f.constant("$1 > 18"),y) },new Variable[] { x });
		assertEquals(tuples(bob),answers(filter));
		// evaluate(3) takes the expression, the input Y and the output Z. Age 10 gives 20 for ann,
		// and age 40 gives 80 for bob.
		Query compute=reasoner.createQuery(new Formula[] { f.literal(true,age,x,y),f.literal(true,f.evaluate(3),f.constant("$1 * 2"),y,z) },new Variable[] { x,z });
		assertEquals(tuples(tuple(ann,Integer.valueOf(20)),tuple(bob,Integer.valueOf(80))),answers(compute));
	}

	@Test
	public void testFLogicMoleculeQuery() throws Exception {
		Constant student=f.constant("Student");
		Constant name=f.constant("name");
		// Three fact rules with empty bodies: ann is a Student, Student is a subclass of Human,
		// and ann's set-valued name has two values.
		add(f.rule(f.fmoleculeInstanceOf(ann,student),new Formula[0]),
			f.rule(f.fmoleculeSubClassOf(student,f.constant("Human")),new Formula[0]),
			f.rule(f.fmolecule(ann,f.fmethodCall(name,new Term[0],FMethodCallType.NONINHERITABLE_SET_VALUED,new Object[] { f.constant("Ann"),f.constant("Annie") })),new Formula[0]));
		Reasoner reasoner=m_ontology.createReasoner();
		// ann is a Human only through the subclass fact, so this checks that F-Logic class
		// membership follows the subclass link.
		assertEquals(tuples(ann),answers(reasoner.createQuery(new Formula[] { f.fmoleculeInstanceOf(x,f.constant("Human")) },new Variable[] { x })));
		// Each value of the set-valued method is a separate answer, matched here against plain
		// strings.
		assertEquals(tuples("Ann","Annie"),answers(reasoner.createQuery(new Formula[] { f.fmolecule(ann,name,FMethodCallType.NONINHERITABLE_SET_VALUED,y) },new Variable[] { y })));
	}

	@Test
	public void testQueryingInconsistentOntologyFails() throws Exception {
		// A ⊑ ∀r.B forces bob, ann's r-successor, into B while he is asserted to be ¬B. The
		// conflict lies only in the assertions, not in the TBox.
		add(f.subClassOf(a,f.objectAll(r,b)),
			f.classMember(a,ann),
			f.objectPropertyMember(r,ann,bob),
			f.classMember(f.objectNot(b),bob));
		Reasoner reasoner=m_ontology.createReasoner();
		assertTrue(reasoner.isTBoxRBoxSatisfiable());
		assertFalse(reasoner.isSatisfiable());
		// Answering over an unsatisfiable ontology is expected to raise a KAON2Exception whose
		// message mentions the empty clause.
		try {
			answers(reasoner.createQuery(a));
			fail("Querying an inconsistent ontology should fail.");
		}
		catch (KAON2Exception e) {
			assertTrue(e.getMessage().contains("empty clause"));
		}
	}

	@Test
	public void testDisjunctionsAndNumberRestrictionsInABox() throws Exception {
		// D allows at most one r-successor. ann is in D through either branch of B ⊔ C, so her
		// r-successors bob and cid must be the same individual.
		add(f.subClassOf(a,f.objectOr(b,c)),
			f.subClassOf(b,d),
			f.subClassOf(c,d),
			f.subClassOf(d,f.objectCardinality(0,1,r,f.thing())),
			f.classMember(a,ann),
			f.objectPropertyMember(r,ann,bob),
			f.objectPropertyMember(r,ann,cid),
			f.classMember(b,bob),
			f.classMember(c,cid));
		Reasoner reasoner=m_ontology.createReasoner();
		// Every individual reaches D: ann through A, bob through B, and cid through C.
		assertEquals(tuples(ann,bob,cid),answers(reasoner.createQuery(d)));
		// cid is in B only because it is merged with bob.
		assertEquals(tuples(bob,cid),answers(reasoner.createQuery(b)));
	}

	@Test
	public void testComplexDescriptionsInABoxAndQuery() throws Exception {
		// ann has an anonymous r-successor in A ⊓ C, while bob is in A and has the named
		// r-successor cid.
		add(f.subClassOf(a,f.objectAll(r,b)),
			f.classMember(f.objectSome(r,f.objectAnd(a,c)),ann),
			f.classMember(a,bob),
			f.objectPropertyMember(r,bob,cid));
		Reasoner reasoner=m_ontology.createReasoner();
		// Only ann's anonymous successor is in C; cid is not.
		assertEquals(tuples(ann),answers(reasoner.createQuery(f.objectSome(r,c))));
		// Both ann and bob have some r-successor.
		assertEquals(tuples(ann,bob),answers(reasoner.createQuery(f.objectSome(r,f.thing()))));
		// A ⊑ ∀r.B puts bob's successor cid in B. ann is not in A, and nothing places her
		// successor in B.
		assertEquals(tuples(bob),answers(reasoner.createQuery(f.objectSome(r,b))));
		// a removed member leaves a free slot below the others
		add(f.classMember(f.objectSome(r,d),dan));
		// Removal needs an explicit REMOVE event, because add only builds ADD events.
		List<OntologyChangeEvent> changes=new ArrayList<OntologyChangeEvent>();
		changes.add(new OntologyChangeEvent(f.classMember(f.objectSome(r,f.objectAnd(a,c)),ann),OntologyChangeEvent.ChangeType.REMOVE));
		m_ontology.applyChanges(changes);
		// After ann's assertion is removed, only dan, who is asserted directly, is expected in
		// ∃r.D.
		assertEquals(tuples(dan),answers(reasoner.createQuery(f.objectSome(r,d))));
	}
}
