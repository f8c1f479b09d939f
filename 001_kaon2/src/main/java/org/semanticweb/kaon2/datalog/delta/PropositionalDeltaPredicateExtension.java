/*
 * Stores the extension of a zero-argument predicate as a single true/false flag, so the extension
 * holds either no tuple or one empty tuple. Shared copies point to the extension they were derived
 * from, and an add is refused while that parent's flag is set. The set-style operations (union,
 * copy, difference, clear) work on the flags alone. Queries return a stream that yields the empty
 * tuple at most once, optionally reporting start, advance and stop to a monitor.
 */
package org.semanticweb.kaon2.datalog.delta;

import java.util.List;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.datalog.DatalogMonitor;
import org.semanticweb.kaon2.datalog.Evaluator;
import org.semanticweb.kaon2.datalog.OperatorVisitor;
import org.semanticweb.kaon2.datalog.ProgramContext;
import org.semanticweb.kaon2.datalog.disjunction.DisjunctManager;
import org.semanticweb.kaon2.datalog.disjunction.GroundAtomComparator;
import org.semanticweb.kaon2.datalog.equality.UnitEqualityManager;
import org.semanticweb.kaon2.datalog.extension.PredicateExtension;
import org.semanticweb.kaon2.datalog.extension.PredicateExtensionTupleStream;
import org.semanticweb.kaon2.util.InterruptFlag;

/**
 * This class represents a 0-arity DeltaPredicateExtension.
 * 
 */
public class PropositionalDeltaPredicateExtension extends DeltaPredicateExtension {
	/**
	 * Extension this one was shared from, or null; its flag blocks adds here.
	 */
	protected final PropositionalDeltaPredicateExtension m_parent;
	/**
	 * The whole extension: true means the empty tuple is present.
	 */
	protected boolean m_isTrue;
	public PropositionalDeltaPredicateExtension(Predicate predicate, DeltaExtensionalDatabase deltaDatabase,PropositionalDeltaPredicateExtension parent) {
		super(predicate, deltaDatabase);
		m_parent=parent;
		m_isTrue=false;
	}
	/**
	 * The new child takes this as its parent and replaces any extension already registered for the
	 * predicate in the given database.
	 */
	public DeltaPredicateExtension createSharedExtension(DeltaExtensionalDatabase deltaDatabase) {
		PropositionalDeltaPredicateExtension deltaColumnsPredicateExtension=new PropositionalDeltaPredicateExtension(m_predicate,deltaDatabase,this);
		deltaDatabase.m_predicateExtensions.put(m_predicate,deltaColumnsPredicateExtension);
		return deltaColumnsPredicateExtension;
	}

	/* (non-Javadoc)
	 * @see org.semanticweb.kaon2.datalog.extension.PredicateExtension#getContainsDisjunctions()
	 */
	@Override
	public boolean getContainsDisjunctions() {
		return false;
	}
	/* (non-Javadoc)
	 * @see org.semanticweb.kaon2.datalog.extension.PredicateExtension#selectTuples(org.semanticweb.kaon2.datalog.DatalogMonitor, org.semanticweb.kaon2.datalog.ProgramContext, boolean[], int[][])
	 */
	@Override
	public PredicateExtensionTupleStream selectTuples(DatalogMonitor datalogMonitor,ProgramContext context,boolean[] selectBoundPositions,int[][] selectUnboundEqualIndices) throws KAON2Exception {
		// The bound-position arrays and context are ignored because there are no argument
		// positions; a monitored stream is used only when a monitor is supplied.
		if (datalogMonitor==null)
			return new PropositionalTupleStream();
		else
			return new PropositionalTupleStreamMonitored(datalogMonitor);
	}
	/**
	 * Add a tuple to this DeltaPredicateExtension.
	 *
	 * @param tupleBuffer a tuple buffer
	 * @return false if the parent already holds the tuple, otherwise whether this extension held it before
	 */
	public boolean addTuple(Object[] tupleBuffer) {
		// Once the parent is true the local flag is left unchanged, so a child never duplicates
		// the parent's fact.
		if (m_parent!=null&&m_parent.m_isTrue)
			return false;
		// Reads the old flag before setting it, so the first add returns false and any later add
		// returns true.
		boolean isTrue=m_isTrue;
		m_isTrue=true;
		return isTrue;
	}
	/**
	 * Gets the size of this DeltaPredicateExtension.
	 *
	 * @return the size of this DeltaPredicateExtension
	 */
	public int getSize() {
		return m_isTrue?1:0;
	}
	/**
	 * True if this DeltaPredicateExtension is empty, and false otherwise.
	 *
	 * @return if this DeltaPredicateExtension is empty
	 */
	public boolean isEmpty() {
		return !m_isTrue;
	}
	public void clear() {
		m_isTrue=false;
	}
	public void makeEndMatchTo(DeltaPredicateExtension deltaDeltaPredicateExtension) {
		// Takes the argument's flag as it is, which may set this one back to false.
		m_isTrue=((PropositionalDeltaPredicateExtension)deltaDeltaPredicateExtension).m_isTrue;
	}
	@Override
	public void addAddjoiningExtension(DeltaPredicateExtension deltaDeltaPredicateExtension) {
		// Acts as a union: it can only turn the flag on, never off.
		if (((PropositionalDeltaPredicateExtension)deltaDeltaPredicateExtension).m_isTrue)
			m_isTrue=true;
	}
	@Override
	public void makeEmptyAndPointAfter(DeltaPredicateExtension deltaDeltaPredicateExtension) {
		// The argument is not used; there is no position to point after, so only the flag is
		// cleared.
		m_isTrue=false;
	}
	@Override
	public void makeEqualTo(DeltaPredicateExtension deltaDeltaPredicateExtension) {
		m_isTrue=((PropositionalDeltaPredicateExtension)deltaDeltaPredicateExtension).m_isTrue;
	}
	@Override
	public void makeEqualToDifference(DeltaPredicateExtension deltaDeltaPredicateExtension1,DeltaPredicateExtension deltaDeltaPredicateExtension2) {
		PropositionalDeltaPredicateExtension firstDeltaColumnsPredicateExtension=(PropositionalDeltaPredicateExtension)deltaDeltaPredicateExtension1;
		PropositionalDeltaPredicateExtension secondDeltaColumnsPredicateExtension=(PropositionalDeltaPredicateExtension)deltaDeltaPredicateExtension2;
		// True only when the first holds the fact and the second does not, e.g. first true and
		// second false gives true, while both true gives false.
		m_isTrue=!secondDeltaColumnsPredicateExtension.m_isTrue && firstDeltaColumnsPredicateExtension.m_isTrue;
	}
	@Override
	public void makeEmptyAtStart() {
		m_isTrue=false;
	}


	/**
	 * No arguments exist to rewrite, so the shared no-op evaluator is returned and all parameters
	 * go unused.
	 */
	public Evaluator createEqualityRewritingEvaluator(InterruptFlag interruptFlag,ProgramContext context,UnitEqualityManager unitEqualityManager,DisjunctManager disjunctManager,GroundAtomComparator groundAtomComparator,List<Object> equalityRewritingObjectBuffer,boolean[] selectBoundPositionsBuffer) {
		return DoNothing.INSTANCE;
	}




	/**
	 * Stateless evaluator whose execute and accept do nothing; one instance is shared.
	 */
	protected static class DoNothing implements Evaluator {
		public static final Evaluator INSTANCE=new DoNothing();
		public void execute() {
		}

		public void accept(OperatorVisitor operatorVisitor) {
		}
	}

	protected class PropositionalTupleStream implements PredicateExtensionTupleStream {
		protected boolean m_afterLast=false;
		protected int m_numberOfConsumedTuples;
		public PredicateExtension getPredicateExtension() {
			return PropositionalDeltaPredicateExtension.this;
		}
		public boolean[] getBoundPositions() {
			return NO_BOUND_POSITIONS;
		}
		public int[][] getUnboundEqualIndices() {
			return null;
		}
		public Object[] getBoundValuesBuffer() {
			return EMPTY_OBJECTS;
		}
		public int getArity() {
			return 0;
		}
		public void start() {
			m_numberOfConsumedTuples=0;
			// Reads the outer flag at start time: if it is false the stream is already exhausted;
			// if true, exactly one empty tuple is available.
			m_afterLast=!m_isTrue;
		}
		public void stop() {
			m_afterLast=true;
		}
		public Object[] tupleBuffer() {
			return EMPTY_OBJECTS;
		}
		public boolean afterLast() {
			return m_afterLast;
		}
		/**
		 * Moving past the single tuple always ends the stream, so the consumed count is at most 1
		 * per start unless next is called after the end.
		 */
		public void next() {
			m_numberOfConsumedTuples++;
			m_afterLast=true;
		}
		public int getNumberOfConsumedTuples() {
			return m_numberOfConsumedTuples;
		}
	}
	protected class PropositionalTupleStreamMonitored extends PropositionalTupleStream {
		protected DatalogMonitor m_datalogMonitor;
		public PropositionalTupleStreamMonitored(DatalogMonitor datalogMonitor) {
			m_datalogMonitor=datalogMonitor;
		}
		public void start() {
			// The monitor is told after the state is reset, so it sees the stream's fresh
			// position.
			super.start();
			m_datalogMonitor.tupleStreamStarted(this);
		}
		public void stop() {
			// The monitor is notified before the stream is marked finished.
			m_datalogMonitor.tupleStreamStopping(this);
			super.stop();
		}
		public void next() {
			super.next();
			m_datalogMonitor.tupleStreamAdvanced(this);
		}
	}
	/**
	 * Shared zero-length arrays returned for every tuple and bound-values buffer; with no
	 * positions there is nothing to write into them.
	 */
	protected static final Object[] EMPTY_OBJECTS=new Object[0];
	protected static final boolean[] NO_BOUND_POSITIONS=new boolean[0];
}
