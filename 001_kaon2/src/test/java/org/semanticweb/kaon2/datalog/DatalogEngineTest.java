package org.semanticweb.kaon2.datalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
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
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.OntologyChangeEvent;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.api.reasoner.Query;
import org.semanticweb.kaon2.api.reasoner.Reasoner;
import org.semanticweb.kaon2.datalog.builtins.ExpressionManager;
import org.semanticweb.kaon2.datalog.delta.DeltaPredicateExtension;
import org.semanticweb.kaon2.datalog.disjunction.GroundAtomComparator;
import org.semanticweb.kaon2.datalog.equality.InequalityManager;
import org.semanticweb.kaon2.datalog.equality.UnitEqualityManager;
import org.semanticweb.kaon2.datalog.memory.MemoryExtensionalDatabase;
import org.semanticweb.kaon2.datalog.rules.ProgramPreprocessor;
import org.semanticweb.kaon2.datalog.rules.QueryStream;
import org.semanticweb.kaon2.extensionapi.builtins.ExpressionEvaluator;
import org.semanticweb.kaon2.util.InterruptFlag;

public class DatalogEngineTest {
	protected static final String NS="http://example.org/d#";

	@Rule
	public TemporaryFolder m_folder=new TemporaryFolder();

	protected final KAON2Factory f=KAON2Manager.factory();
	protected final Variable X=f.variable("X");
	protected final Variable Y=f.variable("Y");
	protected final Variable Z=f.variable("Z");
	protected KAON2Connection m_connection;
	protected Ontology m_ontology;

	@Before
	public void setUp() throws Exception {
		m_connection=KAON2Manager.newConnection();
		DefaultOntologyResolver resolver=new DefaultOntologyResolver();
		resolver.registerReplacement("http://example.org/d",new File(m_folder.getRoot(),"d.owl").toURI().toString());
		m_connection.setOntologyResolver(resolver);
		m_ontology=m_connection.createOntology("http://example.org/d",new HashMap<String,Object>());
	}

	@After
	public void tearDown() throws Exception {
		m_connection.close();
	}

	protected void add(Axiom... axioms) throws KAON2Exception {
		List<OntologyChangeEvent> changes=new ArrayList<OntologyChangeEvent>();
		for (Axiom axiom : axioms)
			changes.add(new OntologyChangeEvent(axiom,OntologyChangeEvent.ChangeType.ADD));
		m_ontology.applyChanges(changes);
	}

	protected Individual i(String name) {
		return f.individual(NS+name);
	}

	/** Returns the sorted answers of a conjunctive query, each as its values separated by spaces (individuals by local name). */
	protected List<String> answers(Variable[] variables,Formula... conjunction) throws Exception {
		Reasoner reasoner=m_ontology.createReasoner();
		try {
			Query query=reasoner.createQuery(conjunction,variables);
			List<String> answers=new ArrayList<String>();
			query.open();
			while (!query.afterLast()) {
				StringBuffer answer=new StringBuffer();
				for (Object value : query.tupleBuffer())
					answer.append(answer.length()==0 ? "" : " ").append(value instanceof Individual ? ((Individual)value).getURI().substring(NS.length()) : String.valueOf(value));
				answers.add(answer.toString());
				query.next();
			}
			query.dispose();
			Collections.sort(answers);
			return answers;
		}
		finally {
			reasoner.dispose();
		}
	}

	protected boolean isSatisfiable() throws Exception {
		Reasoner reasoner=m_ontology.createReasoner();
		try {
			return reasoner.isSatisfiable();
		}
		finally {
			reasoner.dispose();
		}
	}

	@Test
	public void recursiveRulesReachTheirFixpoint() throws Exception {
		ObjectProperty edge=f.objectProperty(NS+"edge");
		ObjectProperty path=f.objectProperty(NS+"path");
		// a cycle n0 -> n1 -> n2 -> n0 with an exit n2 -> n3, closed by a non-linear rule
		add(f.objectPropertyMember(edge,i("n0"),i("n1")),f.objectPropertyMember(edge,i("n1"),i("n2")),f.objectPropertyMember(edge,i("n2"),i("n0")),f.objectPropertyMember(edge,i("n2"),i("n3")),
			f.rule(f.literal(true,path,X,Y),new Formula[] { f.literal(true,edge,X,Y) }),
			f.rule(f.literal(true,path,X,Z),new Formula[] { f.literal(true,path,X,Y),f.literal(true,path,Y,Z) }));
		assertEquals(Arrays.asList("n0","n1","n2","n3"),answers(new Variable[] { X },f.literal(true,path,i("n1"),X)));
		assertEquals(Arrays.asList(),answers(new Variable[] { X },f.literal(true,path,i("n3"),X)));
		assertEquals(12,answers(new Variable[] { X,Y },f.literal(true,path,X,Y)).size());
	}

	@Test
	public void disjunctiveRuleWithConstraintGivesMinimalAnswers() throws Exception {
		OWLClass a=f.owlClass(NS+"A");
		OWLClass b=f.owlClass(NS+"B");
		OWLClass c=f.owlClass(NS+"C");
		add(f.subClassOf(a,f.objectOr(b,c)),f.classMember(a,i("n0")),f.classMember(a,i("n1")),f.classMember(f.objectNot(c),i("n0")));
		assertEquals(Arrays.asList("n0"),answers(new Variable[] { X },f.literal(true,b,X)));
		assertEquals(Arrays.asList(),answers(new Variable[] { X },f.literal(true,c,X)));
		assertTrue(isSatisfiable());
		add(f.classMember(f.objectNot(b),i("n0")));
		assertFalse(isSatisfiable());
	}

	@Test
	public void unitEqualitiesJoinEqualIndividualsAndDifferentOnesAreInconsistent() throws Exception {
		ObjectProperty edge=f.objectProperty(NS+"edge");
		OWLClass a=f.owlClass(NS+"A");
		add(f.objectPropertyMember(edge,i("n0"),i("n1")),f.objectPropertyMember(edge,i("m"),i("n2")),f.classMember(a,i("n2")),f.sameIndividual(i("n1"),i("k")),f.sameIndividual(i("k"),i("m")));
		// n0 -> n1 = k = m -> n2, and n2 is an A
		assertEquals(Arrays.asList("k","m","n1"),answers(new Variable[] { X },f.literal(true,edge,i("n0"),X)));
		assertEquals(Arrays.asList("n0"),answers(new Variable[] { X },f.literal(true,edge,X,Y),f.literal(true,edge,Y,Z),f.literal(true,a,Z)));
		assertTrue(isSatisfiable());
		// n1 = m follows only through k
		add(f.differentIndividuals(i("n1"),i("m")));
		assertFalse(isSatisfiable());
	}

	@Test
	public void builtinsComputeFromTheirExpressions() throws Exception {
		DataProperty age=f.dataProperty(NS+"age");
		add(f.dataPropertyMember(age,i("ann"),Integer.valueOf(40)),f.dataPropertyMember(age,i("bob"),Integer.valueOf(12)));
		assertEquals(Arrays.asList("ann"),answers(new Variable[] { X },f.literal(true,age,X,Y),f.literal(true,f.ifTrue(2),f.constant("$1 >= 18 && !($1 == 41)"),Y)));
		assertEquals(Arrays.asList("ann 43","bob 15"),answers(new Variable[] { X,Z },f.literal(true,age,X,Y),f.literal(true,f.evaluate(4),f.constant("$1 + $2 * 3"),Y,f.constant(Integer.valueOf(1)),Z)));
		assertEquals(Arrays.asList("bob"),answers(new Variable[] { X },f.literal(true,age,X,Y),f.literal(true,f.evaluate(3),f.constant("sub($1,2)"),Y,f.constant(Integer.valueOf(10)))));
		try {
			ExpressionManager.compile("$1 + ");
			fail();
		}
		catch (IOException e) {
			assertTrue(e.getMessage(),e.getMessage().contains("position 5"));
		}
		try {
			ExpressionManager.compile("nosuchfunction($1)");
			fail();
		}
		catch (KAON2Exception e) {
			assertTrue(e.getMessage(),e.getMessage().contains("nosuchfunction"));
		}
	}

	@Test
	public void expressionsKeepNumberTypesAndFunctionRegistrations() throws Exception {
		Object[] tuple=new Object[] { "expression",Integer.valueOf(7),Long.valueOf(2),Double.valueOf(0.5),"Abc" };
		assertEquals(Integer.valueOf(-15),ExpressionManager.compile("-($1 + 2 * 2) - 4").evaluate(tuple));
		assertEquals(Long.valueOf(1),ExpressionManager.compile("$1 % $2").evaluate(tuple));
		assertEquals(Long.valueOf(3),ExpressionManager.compile("idiv($1,$2)").evaluate(tuple));
		assertEquals(Double.valueOf(3.5),ExpressionManager.compile("$1 * $3").evaluate(tuple));
		assertEquals(Boolean.TRUE,ExpressionManager.compile("$2 < $1 && ($3 == 0.5 || false) && !false").evaluate(tuple));
		assertEquals("ABC!",ExpressionManager.compile("concat(uppercase($4),'!')").evaluate(tuple));
		assertEquals("bc",ExpressionManager.compile("substring($4,2)").evaluate(tuple));
		assertEquals("equal",ExpressionManager.getEvaluatorFunctionName(ExpressionManager.compile("$1 == $2")));
		assertEquals("sum",ExpressionManager.getEvaluatorFunctionName(ExpressionManager.compile("$1 + $2")));
		// a dummy registration does not replace an implementation, and a dummy function cannot be evaluated in memory
		ExpressionManager.registerDummyFunction("sum");
		ExpressionManager.registerDummyFunction("sqlonly");
		assertEquals(Integer.valueOf(9),ExpressionManager.compile("sum($1,2)").evaluate(tuple));
		ExpressionEvaluator dummy=ExpressionManager.compile("sqlonly($1)");
		assertTrue(dummy instanceof ExpressionManager.DummyEvaluator);
		assertEquals("sqlonly",ExpressionManager.getEvaluatorFunctionName(dummy));
		try {
			dummy.evaluate(tuple);
			fail();
		}
		catch (KAON2Exception expected) {
		}
		// a user function replaces the dummy
		ExpressionEvaluator.registerBuiltinFunction("sqlonly",Twice.class);
		assertEquals(Integer.valueOf(14),ExpressionManager.compile("sqlonly($1)").evaluate(tuple));
	}

	public static class Twice extends ExpressionManager.FunctionEvaluator {
		public Twice(ExpressionEvaluator[] arguments) {
			super(arguments);
		}
		protected Object compute(Object[] values) {
			return Integer.valueOf(2*((Integer)values[0]).intValue());
		}
	}

	protected Literal l(Predicate predicate,Object... arguments) {
		Term[] terms=new Term[arguments.length];
		for (int index=0;index<arguments.length;index++)
			terms[index]=(arguments[index] instanceof Term ? (Term)arguments[index] : f.constant(arguments[index]));
		return f.literal(true,predicate,terms);
	}

	@Test
	public void equalityRewritesTuplesToRepresentatives() throws Exception {
		final List<Object> different=new ArrayList<Object>();
		ExtensionalManager extensionalManager=new ExtensionalManager(new UnitEqualityManager(),new InequalityManager() {
			public boolean objectsAreUnequal(Object object1,Object object2) {
				return different.contains(Arrays.asList(object1,object2));
			}
		});
		MemoryExtensionalDatabase database=new MemoryExtensionalDatabase();
		Predicate r=f.nonOWLPredicate(NS+"r",2);
		Predicate c=f.nonOWLPredicate(NS+"c",1);
		Predicate q=f.nonOWLPredicate(NS+"q",2);
		database.createPredicateExtension(r,false).addTuple(new Object[] { "z","a" });
		database.getMemoryPredicateExtension(r).addTuple(new Object[] { "z","b" });
		database.createPredicateExtension(c,false).addTuple(new Object[] { "a" });
		database.getMemoryPredicateExtension(c).addTuple(new Object[] { "b" });
		extensionalManager.registerExtensionalDatabase("database",database);
		// r is functional, so a = b
		List<org.semanticweb.kaon2.api.logic.Rule> rules=new ArrayList<org.semanticweb.kaon2.api.logic.Rule>();
		rules.add(f.rule(l(f.equal(),X,Y),new Formula[] { l(r,Z,X),l(r,Z,Y) }));
		rules.add(f.rule(l(q,X,Y),new Formula[] { l(c,X),l(c,Y) }));
		ProgramPreprocessor preprocessor=new ProgramPreprocessor(extensionalManager,rules);
		Predicate queryPredicate=preprocessor.getReplacementPredicate(q);
		QueryStream queryStream=new QueryStream(null,new InterruptFlag(),extensionalManager,new GroundAtomComparator(),preprocessor.getPreprocessedRules(),queryPredicate,new boolean[2],null);
		List<String> answers=new ArrayList<String>();
		queryStream.start();
		while (!queryStream.afterLast()) {
			answers.add(queryStream.tupleBuffer()[0]+" "+queryStream.tupleBuffer()[1]);
			queryStream.next();
		}
		assertEquals(4,queryStream.getNumberOfResultTuples());
		queryStream.stop();
		Collections.sort(answers);
		assertEquals(Arrays.asList("a a","a b","b a","b b"),answers);
		// inside, the tuples of c and q are stored for the representative only
		DeltaPredicateExtension storedC=queryStream.getProgramEvaluator().getIntensionalPredicatesDB().getDeltaPredicateExtension(preprocessor.getReplacementPredicate(c));
		DeltaPredicateExtension storedQ=queryStream.getProgramEvaluator().getIntensionalPredicatesDB().getDeltaPredicateExtension(queryPredicate);
		assertEquals(1,count(storedC));
		assertEquals(1,count(storedQ));
		// deriving a = b for different individuals is a contradiction
		different.add(Arrays.asList((Object)"a","b"));
		try {
			queryStream.start();
			fail();
		}
		catch (EmptyClauseException expected) {
		}
	}

	protected static int count(DeltaPredicateExtension extension) throws KAON2Exception {
		TupleStream tuples=extension.selectTuples(null,null,null,null);
		int count=0;
		for (tuples.start();!tuples.afterLast();tuples.next())
			count++;
		tuples.stop();
		return count;
	}
}
