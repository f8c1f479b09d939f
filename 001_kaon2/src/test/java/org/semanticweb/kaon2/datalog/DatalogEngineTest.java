/*
 * Tests two parts of the datalog engine. One is the built-in expression compiler, with its number
 * typing, its string functions and its errors. The other is rule evaluation with an equality
 * manager: a rule over a functional property derives a = b, the tuples of both names are stored
 * once under a single representative and reported for both, and a recorded inequality turns the
 * same derivation into an EmptyClauseException.
 */
package org.semanticweb.kaon2.datalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Factory;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.datalog.builtins.ExpressionManager;
import org.semanticweb.kaon2.datalog.delta.DeltaPredicateExtension;
import org.semanticweb.kaon2.datalog.disjunction.GroundAtomComparator;
import org.semanticweb.kaon2.datalog.equality.InequalityManager;
import org.semanticweb.kaon2.datalog.equality.UnitEqualityManager;
import org.semanticweb.kaon2.datalog.memory.MemoryExtensionalDatabase;
import org.semanticweb.kaon2.datalog.rules.ProgramPreprocessor;
import org.semanticweb.kaon2.datalog.rules.QueryStream;
import org.semanticweb.kaon2.util.InterruptFlag;

public class DatalogEngineTest {
	protected static final String NS="http://example.org/d#";

	protected final KAON2Factory f=KAON2Manager.factory();
	protected final Variable X=f.variable("X");
	protected final Variable Y=f.variable("Y");
	protected final Variable Z=f.variable("Z");

	@Test
	public void expressionsKeepNumberTypesAndBadOnesAreReported() throws Exception {
		// Slot 0 holds the expression, so $1..$4 refer to slots 1..4: 7 (Integer), 2 (Long), 0.5
		// (Double) and "Abc".
		Object[] tuple=new Object[] { "expression",Integer.valueOf(7),Long.valueOf(2),Double.valueOf(0.5),"Abc" };
		// Worked: -(7 + 2*2) - 4 = -11 - 4 = -15; with only Integer operands the result stays
		// Integer.
		assertEquals(Integer.valueOf(-15),ExpressionManager.compile("-($1 + 2 * 2) - 4").evaluate(tuple));
		// 7 % 2 = 1 and idiv(7,2) = 3 (truncated); one operand is a Long, so both results are
		// Long.
		assertEquals(Long.valueOf(1),ExpressionManager.compile("$1 % $2").evaluate(tuple));
		assertEquals(Long.valueOf(3),ExpressionManager.compile("idiv($1,$2)").evaluate(tuple));
		// 7 * 0.5 = 3.5, and a Double operand makes the result Double.
		assertEquals(Double.valueOf(3.5),ExpressionManager.compile("$1 * $3").evaluate(tuple));
		// 2 < 7 and 0.5 == 0.5, so the whole conjunction is true.
		assertEquals(Boolean.TRUE,ExpressionManager.compile("$2 < $1 && ($3 == 0.5 || false) && !false").evaluate(tuple));
		assertEquals("ABC!",ExpressionManager.compile("concat(uppercase($4),'!')").evaluate(tuple));
		// substring("Abc",2) gives "bc", so positions count from 1.
		assertEquals("bc",ExpressionManager.compile("substring($4,2)").evaluate(tuple));
		assertEquals("equal",ExpressionManager.getEvaluatorFunctionName(ExpressionManager.compile("$1 == $2")));
		assertEquals("sum",ExpressionManager.getEvaluatorFunctionName(ExpressionManager.compile("$1 + $2")));
		try {
			// A syntax error is an IOException; position 5 is the end of "$1 + ", where the
			// missing operand should start.
			ExpressionManager.compile("$1 + ");
			fail();
		}
		catch (IOException e) {
			assertTrue(e.getMessage(),e.getMessage().contains("position 5"));
		}
		try {
			// An unknown function passes parsing but fails with a KAON2Exception naming the
			// function.
			ExpressionManager.compile("nosuchfunction($1)");
			fail();
		}
		catch (KAON2Exception e) {
			assertTrue(e.getMessage(),e.getMessage().contains("nosuchfunction"));
		}
	}

	/**
	 * Builds a positive literal: arguments that are already Terms, such as the variables, are
	 * kept, and anything else is wrapped as a constant, so l(r,Z,"a") mixes both.
	 */
	protected Literal l(Predicate predicate,Object... arguments) {
		Term[] terms=new Term[arguments.length];
		for (int index=0;index<arguments.length;index++)
			terms[index]=(arguments[index] instanceof Term ? (Term)arguments[index] : f.constant(arguments[index]));
		return f.literal(true,predicate,terms);
	}

	@Test
	public void equalityRewritesTuplesToRepresentatives() throws Exception {
		final List<Object> different=new ArrayList<Object>();
		// The inequality manager reads the list different, which starts empty, so the same query
		// can be restarted later with a and b declared unequal; a pair matches only in the order
		// (object1, object2).
		ExtensionalManager extensionalManager=new ExtensionalManager(new UnitEqualityManager(),new InequalityManager() {
			public boolean objectsAreUnequal(Object object1,Object object2) {
				return different.contains(Arrays.asList(object1,object2));
			}
		});
		MemoryExtensionalDatabase database=new MemoryExtensionalDatabase();
		Predicate r=f.nonOWLPredicate(NS+"r",2);
		Predicate c=f.nonOWLPredicate(NS+"c",1);
		Predicate q=f.nonOWLPredicate(NS+"q",2);
		// Both r tuples share the subject z; the second tuple goes into the extension that
		// createPredicateExtension just made.
		database.createPredicateExtension(r,false).addTuple(new Object[] { "z","a" });
		database.getMemoryPredicateExtension(r).addTuple(new Object[] { "z","b" });
		database.createPredicateExtension(c,false).addTuple(new Object[] { "a" });
		database.getMemoryPredicateExtension(c).addTuple(new Object[] { "b" });
		extensionalManager.registerExtensionalDatabase("database",database);
		// r is functional, so a = b
		List<org.semanticweb.kaon2.api.logic.Rule> rules=new ArrayList<org.semanticweb.kaon2.api.logic.Rule>();
		// X = Y :- r(Z,X), r(Z,Y); from r(z,a) and r(z,b) this derives a = b.
		rules.add(f.rule(l(f.equal(),X,Y),new Formula[] { l(r,Z,X),l(r,Z,Y) }));
		rules.add(f.rule(l(q,X,Y),new Formula[] { l(c,X),l(c,Y) }));
		ProgramPreprocessor preprocessor=new ProgramPreprocessor(extensionalManager,rules);
		// Preprocessing renames predicates, so the query uses q's replacement rather than q
		// itself.
		Predicate queryPredicate=preprocessor.getReplacementPredicate(q);
		QueryStream queryStream=new QueryStream(null,new InterruptFlag(),extensionalManager,new GroundAtomComparator(),preprocessor.getPreprocessedRules(),queryPredicate,new boolean[2],null);
		List<String> answers=new ArrayList<String>();
		queryStream.start();
		while (!queryStream.afterLast()) {
			answers.add(queryStream.tupleBuffer()[0]+" "+queryStream.tupleBuffer()[1]);
			queryStream.next();
		}
		// With a = b, each of a and b can stand in each position: 2 x 2 = 4 answers, although only
		// one tuple is stored.
		assertEquals(4,queryStream.getNumberOfResultTuples());
		queryStream.stop();
		// Sorting makes the check independent of the order in which the stream returns tuples.
		Collections.sort(answers);
		assertEquals(Arrays.asList("a a","a b","b a","b b"),answers);
		// inside, the tuples of c and q are stored for the representative only
		DeltaPredicateExtension storedC=queryStream.getProgramEvaluator().getIntensionalPredicatesDB().getDeltaPredicateExtension(preprocessor.getReplacementPredicate(c));
		DeltaPredicateExtension storedQ=queryStream.getProgramEvaluator().getIntensionalPredicatesDB().getDeltaPredicateExtension(queryPredicate);
		// c(a) and c(b) collapse to one stored tuple under the representative, and so do q's four
		// answers.
		assertEquals(1,count(storedC));
		assertEquals(1,count(storedQ));
		// deriving a = b for different individuals is a contradiction
		different.add(Arrays.asList((Object)"a","b"));
		try {
			// Restarting evaluates the rules again; deriving a = b now meets the recorded
			// inequality and start throws.
			queryStream.start();
			fail();
		}
		catch (EmptyClauseException expected) {
		}
	}

	/**
	 * Counts the tuples that selectTuples returns when every argument is null, and stops the
	 * stream after reading it.
	 */
	protected static int count(DeltaPredicateExtension extension) throws KAON2Exception {
		TupleStream tuples=extension.selectTuples(null,null,null,null);
		int count=0;
		for (tuples.start();!tuples.afterLast();tuples.next())
			count++;
		tuples.stop();
		return count;
	}
}
