/*
 * Tests the reasoner's satisfiability, subsumption and classification over small TBoxes, plus the
 * errors it reports for constructs it rejects, plus one direct check of RuleUnfolding. Each test
 * gets a fresh connection and an empty ontology mapped to r.owl in the temporary folder. change
 * applies a batch of axioms that all share one change type. Most tests add axioms, create a
 * reasoner and then query it; several change the ontology after creating the reasoner and expect
 * the answers to follow. nodes turns classes into hierarchy nodes so that expected parents and
 * children can be compared as sets.
 */
package org.semanticweb.kaon2.reasoner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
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
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.api.reasoner.Reasoner;
import org.semanticweb.kaon2.api.reasoner.SubsumptionHierarchy;

public class ReasoningTest {
	protected static final String NS="http://example.org/r#";

	@Rule
	public TemporaryFolder m_folder=new TemporaryFolder();

	protected final KAON2Factory f=KAON2Manager.factory();
	protected final OWLClass person=f.owlClass(NS+"Person");
	protected final OWLClass human=f.owlClass(NS+"Human");
	protected final OWLClass man=f.owlClass(NS+"Man");
	protected final OWLClass woman=f.owlClass(NS+"Woman");
	protected final OWLClass parent=f.owlClass(NS+"Parent");
	protected final OWLClass mother=f.owlClass(NS+"Mother");
	protected final OWLClass twoKids=f.owlClass(NS+"TwoKids");
	protected final OWLClass a=f.owlClass(NS+"A");
	protected final OWLClass b=f.owlClass(NS+"B");
	protected final OWLClass c=f.owlClass(NS+"C");
	protected final OWLClass d=f.owlClass(NS+"D");
	protected final ObjectProperty hasChild=f.objectProperty(NS+"hasChild");
	protected final ObjectProperty r=f.objectProperty(NS+"r");
	protected final ObjectProperty s=f.objectProperty(NS+"s");
	protected final ObjectProperty t=f.objectProperty(NS+"t");
	protected final ObjectProperty rInverse=f.objectProperty(NS+"rInverse");
	protected final Individual john=f.individual(NS+"john");
	protected KAON2Connection m_connection;
	protected Ontology m_ontology;

	@Before
	public void setUp() throws Exception {
		m_connection=KAON2Manager.newConnection();
		DefaultOntologyResolver resolver=new DefaultOntologyResolver();
		resolver.registerReplacement("http://example.org/r",new File(m_folder.getRoot(),"r.owl").toURI().toString());
		m_connection.setOntologyResolver(resolver);
		m_ontology=m_connection.createOntology("http://example.org/r",new HashMap<String,Object>());
	}

	@After
	public void tearDown() throws Exception {
		m_connection.close();
	}

	/**
	 * Applies every axiom with the same change type in a single applyChanges call, so one batch
	 * never mixes ADD and REMOVE.
	 */
	protected void change(OntologyChangeEvent.ChangeType type,Axiom... axioms) throws KAON2Exception {
		List<OntologyChangeEvent> changes=new ArrayList<OntologyChangeEvent>();
		for (Axiom axiom : axioms)
			changes.add(new OntologyChangeEvent(axiom,type));
		m_ontology.applyChanges(changes);
	}

	/**
	 * Man and Woman are disjoint subclasses of Person. Parent is a Person with a Person child, and
	 * Mother is a Parent who is a Woman. TwoKids is a Person with a hasChild range of 2 to
	 * Integer.MAX_VALUE Person children. Only TBox axioms are added.
	 */
	protected Reasoner createFamilyReasoner() throws KAON2Exception {
		change(OntologyChangeEvent.ChangeType.ADD,
			f.subClassOf(man,person),
			f.subClassOf(woman,person),
			f.disjointClasses(man,woman),
			f.equivalentClasses(parent,f.objectAnd(person,f.objectSome(hasChild,person))),
			f.equivalentClasses(mother,f.objectAnd(parent,woman)),
			f.equivalentClasses(twoKids,f.objectAnd(person,f.objectCardinality(2,Integer.MAX_VALUE,hasChild,person))));
		return m_ontology.createReasoner();
	}

	/**
	 * Classes that share a node, such as equivalent ones, collapse to one element of the result
	 * set.
	 */
	protected Set<SubsumptionHierarchy.Node> nodes(SubsumptionHierarchy hierarchy,OWLClass... owlClasses) {
		Set<SubsumptionHierarchy.Node> result=new HashSet<SubsumptionHierarchy.Node>();
		for (OWLClass owlClass : owlClasses)
			result.add(hierarchy.getNodeFor(owlClass));
		return result;
	}

	@Test
	public void testOntologySatisfiability() throws Exception {
		Reasoner reasoner=createFamilyReasoner();
		// john as a Man fits the TBox.
		change(OntologyChangeEvent.ChangeType.ADD,f.classMember(man,john));
		assertTrue(reasoner.isTBoxRBoxSatisfiable());
		assertTrue(reasoner.isSatisfiable());
		Individual jim=f.individual(NS+"jim");
		// Man ⊓ ¬Person contradicts Man ⊑ Person, so asserting it for jim makes the ontology
		// unsatisfiable. Removing the same axiom restores satisfiability.
		change(OntologyChangeEvent.ChangeType.ADD,f.classMember(f.objectAnd(man,f.objectNot(person)),jim));
		assertFalse(reasoner.isSatisfiable());
		change(OntologyChangeEvent.ChangeType.REMOVE,f.classMember(f.objectAnd(man,f.objectNot(person)),jim));
		assertTrue(reasoner.isSatisfiable());
		// john is now both Man and Woman, which the disjointness forbids. The TBox and RBox alone
		// stay satisfiable because the clash lies only in the assertions.
		change(OntologyChangeEvent.ChangeType.ADD,f.classMember(woman,john));
		assertFalse(reasoner.isSatisfiable());
		assertTrue(reasoner.isTBoxRBoxSatisfiable());
	}

	@Test
	public void testSubsumptionAndClassSatisfiability() throws Exception {
		Reasoner reasoner=createFamilyReasoner();
		// Mother ⊑ Parent holds by definition, but not the other way round. TwoKids ⊑ Parent holds
		// because two Person children imply at least one.
		assertTrue(reasoner.subsumedBy(mother,parent));
		assertFalse(reasoner.subsumedBy(parent,mother));
		assertTrue(reasoner.subsumedBy(twoKids,parent));
		// A Mother child is a Person child, since Mother ⊑ Parent ⊑ Person. Parent also needs the
		// subject to be a Person, so dropping that conjunct loses the subsumption.
		assertTrue(reasoner.subsumedBy(f.objectAnd(person,f.objectSome(hasChild,mother)),parent));
		assertFalse(reasoner.subsumedBy(f.objectSome(hasChild,mother),parent));
		assertTrue(reasoner.isSatisfiable(mother));
		assertFalse(reasoner.isSatisfiable(f.objectAnd(man,woman)));
		// Two or more Person children contradict at most one child of any kind. At most one Man
		// child is still satisfiable, because the children may be women.
		assertFalse(reasoner.isSatisfiable(f.objectAnd(twoKids,f.objectCardinality(0,1,hasChild,f.thing()))));
		assertTrue(reasoner.isSatisfiable(f.objectAnd(twoKids,f.objectCardinality(0,1,hasChild,man))));
		// If every child is a Man, the two Person children are two Man children.
		assertTrue(reasoner.subsumedBy(f.objectAnd(twoKids,f.objectAll(hasChild,man)),f.objectCardinality(2,Integer.MAX_VALUE,hasChild,man)));
	}

	@Test
	public void testSubsumptionHierarchy() throws Exception {
		Reasoner reasoner=createFamilyReasoner();
		// Human ≡ Person puts both classes on one node. A ⊑ Man ⊓ Woman makes A unsatisfiable, so
		// A lands on the Nothing node.
		change(OntologyChangeEvent.ChangeType.ADD,f.equivalentClasses(human,person),f.subClassOf(a,f.objectAnd(man,woman)));
		SubsumptionHierarchy hierarchy=reasoner.getSubsumptionHierarchy();
		SubsumptionHierarchy.Node personNode=hierarchy.getNodeFor(person);
		assertEquals(new HashSet<OWLClass>(Arrays.asList(person,human)),personNode.getOWLClasses());
		assertSame(personNode,hierarchy.getNodeFor(human));
		assertEquals(nodes(hierarchy,f.thing()),personNode.getParentNodes());
		assertEquals(nodes(hierarchy,man,woman,parent),personNode.getChildNodes());
		// Mother sits directly under both Parent and Woman, and its ancestors go up through Person
		// to Thing.
		assertEquals(nodes(hierarchy,parent,woman),hierarchy.getNodeFor(mother).getParentNodes());
		assertEquals(nodes(hierarchy,parent,woman,person,f.thing()),hierarchy.getNodeFor(mother).getAncestorNodes());
		// The descendants include every class below Person and the Nothing node.
		assertEquals(nodes(hierarchy,man,woman,parent,mother,twoKids,f.nothing()),personNode.getDescendantNodes());
		SubsumptionHierarchy.Node bottomNode=hierarchy.getNodeFor(f.nothing());
		assertEquals(new HashSet<OWLClass>(Arrays.asList(f.nothing(),a)),bottomNode.getOWLClasses());
		// Nothing's direct parents are the lowest satisfiable classes: Man, Mother and TwoKids.
		assertEquals(nodes(hierarchy,man,mother,twoKids),bottomNode.getParentNodes());
	}

	@Test
	public void testInverseSubAndTransitiveProperties() throws Exception {
		// A ⊑ ∃r.B and B ⊑ ∀rInverse.C mean that the B-successor of any A sends C back along
		// rInverse, so A ⊑ C holds. B ⊑ C does not hold.
		change(OntologyChangeEvent.ChangeType.ADD,
			f.inverseObjectProperties(r,rInverse),
			f.subObjectPropertyOf(s,r),
			f.objectPropertyAttribute(t,4),
			f.subClassOf(a,f.objectSome(r,b)),
			f.subClassOf(b,f.objectAll(rInverse,c)),
			f.subClassOf(d,f.objectAll(t,b)));
		Reasoner reasoner=m_ontology.createReasoner();
		assertTrue(reasoner.subsumedBy(a,c));
		assertFalse(reasoner.subsumedBy(b,c));
		// s ⊑ r, so every s-successor is an r-successor, but not conversely. ∃s.B ⊑ C follows by
		// the same inverse step as for A.
		assertTrue(reasoner.subsumedBy(f.objectSome(s,b),f.objectSome(r,b)));
		assertFalse(reasoner.subsumedBy(f.objectSome(r,b),f.objectSome(s,b)));
		assertTrue(reasoner.subsumedBy(f.objectSome(s,b),c));
		// D ⊑ ∀t.B makes the first t-successor a B. The second t-successor is expected to be a B
		// too, which needs ∀t.B to reach across two t-steps under the attribute set on t.
		assertTrue(reasoner.subsumedBy(f.objectAnd(d,f.objectSome(t,f.objectSome(t,a))),f.objectSome(t,f.objectAnd(b,f.objectSome(t,f.objectAnd(a,b))))));
	}

	@Test
	public void testNumberRestrictionsAndFunctionalProperties() throws Exception {
		// With the attribute set on r, the B-successor and the C-successor of an A are expected to
		// be one individual in B ⊓ C, while B ⊓ D stays unproven.
		change(OntologyChangeEvent.ChangeType.ADD,
			f.objectPropertyAttribute(r,1),
			f.subClassOf(a,f.objectSome(r,b)),
			f.subClassOf(a,f.objectSome(r,c)));
		Reasoner reasoner=m_ontology.createReasoner();
		assertTrue(reasoner.subsumedBy(a,f.objectSome(r,f.objectAnd(b,c))));
		assertFalse(reasoner.subsumedBy(a,f.objectSome(r,f.objectAnd(b,d))));
		// The same merge, made explicit for s: at most one s-successor in B forces the two
		// B-successors together, giving one successor in C ⊓ D.
		assertTrue(reasoner.subsumedBy(f.objectAnd(f.objectCardinality(0,1,s,b),f.objectSome(s,f.objectAnd(b,c)),f.objectSome(s,f.objectAnd(b,d))),f.objectSome(s,f.objectAnd(c,d))));
		// At least three implies at least two, but not conversely. At least three successors in B
		// cannot fit within at most two successors of any kind.
		assertTrue(reasoner.subsumedBy(f.objectCardinality(3,Integer.MAX_VALUE,s,b),f.objectCardinality(2,Integer.MAX_VALUE,s,b)));
		assertFalse(reasoner.subsumedBy(f.objectCardinality(2,Integer.MAX_VALUE,s,b),f.objectCardinality(3,Integer.MAX_VALUE,s,b)));
		assertFalse(reasoner.isSatisfiable(f.objectAnd(f.objectCardinality(3,Integer.MAX_VALUE,s,b),f.objectCardinality(0,2,s,f.thing()))));
	}

	@Test
	public void testChangedTBoxIsUsed() throws Exception {
		// A ⊑ B alone says nothing about C.
		change(OntologyChangeEvent.ChangeType.ADD,f.subClassOf(a,b));
		Reasoner reasoner=m_ontology.createReasoner();
		assertFalse(reasoner.subsumedBy(a,c));
		// This axiom is added after the reasoner exists. Both subsumedBy and a fresh hierarchy
		// must see it, and removing A ⊑ B must withdraw the subsumption again.
		change(OntologyChangeEvent.ChangeType.ADD,f.subClassOf(b,f.objectAnd(c,f.objectSome(r,d))));
		assertTrue(reasoner.subsumedBy(a,c));
		assertTrue(reasoner.getSubsumptionHierarchy().getNodeFor(c).getDescendantNodes().contains(reasoner.getSubsumptionHierarchy().getNodeFor(a)));
		change(OntologyChangeEvent.ChangeType.REMOVE,f.subClassOf(a,b));
		assertFalse(reasoner.subsumedBy(a,c));
	}

	@Test
	public void testUnsupportedAxiomsAreReported() throws Exception {
		// A nominal in the TBox is expected to make even the TBox/RBox check fail, with a message
		// naming nominals.
		change(OntologyChangeEvent.ChangeType.ADD,f.subClassOf(a,f.objectOneOf(john)));
		try {
			m_ontology.createReasoner().isTBoxRBoxSatisfiable();
			fail("Nominals should not be supported.");
		}
		catch (KAON2Exception e) {
			assertTrue(e.getMessage().contains("Nominals"));
		}
		// The nominal axiom is removed so that the second failure comes only from the number
		// restriction on t.
		change(OntologyChangeEvent.ChangeType.REMOVE,f.subClassOf(a,f.objectOneOf(john)));
		// t is given attribute 4 and then bounded by a cardinality restriction. subsumedBy is
		// expected to reject t as not simple.
		change(OntologyChangeEvent.ChangeType.ADD,f.objectPropertyAttribute(t,4),f.subClassOf(a,f.objectCardinality(0,1,t,f.thing())));
		try {
			m_ontology.createReasoner().subsumedBy(a,b);
			fail("A transitive property cannot be used in a number restriction.");
		}
		catch (KAON2Exception e) {
			assertTrue(e.getMessage().contains("not simple"));
		}
	}

	@Test
	public void testUnfoldingKeepsTheRulesOfADisqualifiedPredicate() throws Exception {
		// the clausifier's definition predicates, which are unfolded, have URIs starting with Q
		OWLClass q1=f.owlClass("Q1");
		OWLClass q2=f.owlClass("Q2");
		Variable x=f.variable("X");
		Variable y=f.variable("Y");
		// Kept as a reference so the test can check that this rule survives in the unfolding
		// result.
		org.semanticweb.kaon2.api.logic.Rule q1FromA=f.rule(f.literal(true,q1,x),new Formula[] { f.literal(true,a,x) });
		// RuleUnfolding is driven directly, without an ontology. The rules are added in order and
		// chain A → Q1 → Q2 → B.
		RuleUnfolding unfolding=new RuleUnfolding();
		unfolding.addRule(f.rule(f.literal(true,q2,x),new Formula[] { f.literal(true,q1,x) }));
		unfolding.addRule(q1FromA);
		unfolding.addRule(f.rule(f.literal(true,b,x),new Formula[] { f.literal(true,q2,x) }));
		// Q1 is disqualified only now, after its rules were indexed
		unfolding.addRule(f.rule(f.literal(true,q1,x),new Formula[] { f.literal(true,q1,y),f.literal(true,r,x,y) }));
		// The recursive rule mentions Q1 in its own body. The test expects unfoldRules(true) to
		// keep the rule deriving Q1 from A rather than drop it.
		assertTrue(unfolding.unfoldRules(true).contains(q1FromA));
	}
}
