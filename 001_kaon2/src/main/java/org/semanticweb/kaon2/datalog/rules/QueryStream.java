/*
 * Answers a query by running a ProgramEvaluator over the rules to its end in start() and then
 * reading the query predicate's extension from the evaluator's intensional database as a tuple
 * stream. That extension is wrapped to drop unit disjunctions when it contains disjunctions, and
 * to expand each answer over unit equality classes when the evaluator uses them. Before start or
 * after stop, afterLast is true, next does nothing and tupleBuffer returns a fresh buffer. The
 * answer count is computed on demand by a second stream over the same extension and kept until the
 * next stop.
 */
package org.semanticweb.kaon2.datalog.rules;

import java.util.List;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.datalog.DatalogMonitor;
import org.semanticweb.kaon2.datalog.ExtensionalManager;
import org.semanticweb.kaon2.datalog.Operator;
import org.semanticweb.kaon2.datalog.OperatorVisitor;
import org.semanticweb.kaon2.datalog.TupleStream;
import org.semanticweb.kaon2.datalog.delta.DeltaPredicateExtension;
import org.semanticweb.kaon2.datalog.disjunction.GroundAtomComparator;
import org.semanticweb.kaon2.datalog.equality.ExpandUnitEqualitiesTupleStream;
import org.semanticweb.kaon2.datalog.stream.EmptyTupleStream;
import org.semanticweb.kaon2.datalog.stream.FilterUnitDisjunctionsTupleStream;
import org.semanticweb.kaon2.util.InterruptFlag;

/**
 * Streams the answers of a query: <code>start()</code> evaluates the whole program bottom-up and then the stream
 * returns the tuples of the query predicate that are not parts of disjunctions. When unit equalities are used, each
 * answer is returned for all members of the equivalence classes of its values.
 */
public class QueryStream implements TupleStream,Operator {
	protected final Predicate m_queryPredicate;
	protected final ProgramEvaluator m_programEvaluator;
	protected TupleStream m_resultStream;
	protected int m_numberOfResultTuples;

	public QueryStream(DatalogMonitor datalogMonitor,InterruptFlag interruptFlag,ExtensionalManager extensionalManager,GroundAtomComparator atomComparator,List<Rule> rules,Predicate queryPredicate,boolean[] queryBindings,Predicate seedPredicate) throws KAON2Exception {
		m_queryPredicate=queryPredicate;
		m_programEvaluator=new ProgramEvaluator(datalogMonitor,interruptFlag,extensionalManager,atomComparator,queryPredicate,rules);
		// -1 marks the count as not computed yet; stop resets it to this value.
		m_numberOfResultTuples=-1;
	}

	public int getArity() {
		return m_queryPredicate.getArity();
	}

	public void start() throws KAON2Exception {
		// Restarting first drops the old result stream and cached count, so a second start
		// evaluates the program again from a clean state.
		stop();
		m_programEvaluator.execute();
		m_resultStream=createResultStream();
		m_resultStream.start();
	}

	public void stop() throws KAON2Exception {
		m_numberOfResultTuples=-1;
		if (m_resultStream!=null) {
			// The field is cleared before stop is called, so afterLast reports true even if that
			// stop throws.
			TupleStream resultStream=m_resultStream;
			m_resultStream=null;
			resultStream.stop();
		}
	}

	public Object[] tupleBuffer() throws KAON2Exception {
		// Without a started stream, callers still get a buffer sized to the query arity.
		if (m_resultStream==null)
			return new Object[getArity()];
		return m_resultStream.tupleBuffer();
	}

	public boolean afterLast() throws KAON2Exception {
		return m_resultStream==null || m_resultStream.afterLast();
	}

	public void next() throws KAON2Exception {
		if (m_resultStream!=null && !m_resultStream.afterLast())
			m_resultStream.next();
	}

	public int getNumberOfConsumedTuples() throws KAON2Exception {
		if (m_resultStream==null)
			return 0;
		return m_resultStream.getNumberOfConsumedTuples();
	}

	/** Returns the number of answers, or -1 if the stream has not been started. */
	public int getNumberOfResultTuples() throws KAON2Exception {
		// Counting uses its own stream so the read position of m_resultStream is untouched; before
		// start, -1 is returned unchanged.
		if (m_resultStream!=null && m_numberOfResultTuples==-1) {
			TupleStream countingStream=createResultStream();
			int numberOfResultTuples=0;
			countingStream.start();
			try {
				while (!countingStream.afterLast()) {
					numberOfResultTuples++;
					countingStream.next();
				}
			}
			finally {
				// The counting stream is stopped even if iteration throws.
				countingStream.stop();
			}
			m_numberOfResultTuples=numberOfResultTuples;
		}
		return m_numberOfResultTuples;
	}

	public ProgramEvaluator getProgramEvaluator() {
		return m_programEvaluator;
	}

	public void accept(OperatorVisitor visitor) {
		visitor.visit(this);
	}

	/** Creates the stream of the answers in the evaluated program. */
	protected TupleStream createResultStream() throws KAON2Exception {
		DeltaPredicateExtension queryExtension=m_programEvaluator.getIntensionalPredicatesDB().getDeltaPredicateExtension(m_queryPredicate);
		// No extension for the query predicate yields an empty stream of the query arity.
		if (queryExtension==null)
			return new EmptyTupleStream(getArity());
		TupleStream resultStream=queryExtension.selectTuples(null,null,null,null);
		if (queryExtension.getContainsDisjunctions())
			resultStream=new FilterUnitDisjunctionsTupleStream(resultStream);
		// A zero-arity answer has no values to expand.
		if (m_programEvaluator.usesUnitEqualityManager() && getArity()>0) {
			// Every position is expanded; for arity 3 the positions are {0,1,2}.
			int[] expandedPositions=new int[getArity()];
			for (int i=0;i<expandedPositions.length;i++)
				expandedPositions[i]=i;
			resultStream=ExpandUnitEqualitiesTupleStream.create(null,resultStream,m_programEvaluator.getExtensionalManager().getUnitEqualityManager(),expandedPositions,true);
		}
		return resultStream;
	}
}
