/*
 * Keeps the extension of the equality predicate by passing unit equalities to a
 * UnitEqualityManager instead of storing them, while the parent class stores only tuples whose
 * third element is set, which can exist only when the extension contains disjunctions. Selection
 * returns an EqualityTupleStream that first lists pairs drawn from the manager's equivalence
 * classes and then, if disjunctions are kept, goes on with the stored tuples the parent selects.
 * While createEqualityRewritingEvaluator runs, a flag makes selectTuples return the parent's
 * stream of stored tuples only. The monitored stream reports start, each advance and stop to a
 * DatalogMonitor.
 */
package org.semanticweb.kaon2.datalog.equality;

import java.util.List;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.datalog.DatalogMonitor;
import org.semanticweb.kaon2.datalog.Evaluator;
import org.semanticweb.kaon2.datalog.ProgramContext;
import org.semanticweb.kaon2.datalog.delta.ArbitraryArityDeltaPredicateExtension;
import org.semanticweb.kaon2.datalog.delta.DeltaExtensionalDatabase;
import org.semanticweb.kaon2.datalog.delta.DeltaPredicateExtension;
import org.semanticweb.kaon2.datalog.disjunction.DisjunctManager;
import org.semanticweb.kaon2.datalog.disjunction.GroundAtomComparator;
import org.semanticweb.kaon2.datalog.extension.PredicateExtension;
import org.semanticweb.kaon2.datalog.extension.PredicateExtensionTupleStream;
import org.semanticweb.kaon2.util.InterruptFlag;

/**
 * The extension of the equality predicate when unit equalities are kept in a {@link UnitEqualityManager}.
 * Unit equalities are not stored as tuples, but are passed to the manager; disjunctions containing equalities
 * are stored as usual. Selecting tuples answers unit equalities modulo the manager: objects are equal if they have
 * the same representative, and an object bound in one position is returned with each member of its class in the other.
 */
public class EqualityPredicateExtension extends ArbitraryArityDeltaPredicateExtension {
	/** The predicate that replaces the equality predicate in the evaluated programs. */
	public static final Predicate EQUAL_REPLACEMENT=KAON2Manager.factory().nonOWLPredicate("int$http://kaon2.semanticweb.org/internal#equal",2);

	/**
	 * Holds the equivalence classes; extensions made by createSharedExtension keep the same
	 * manager, so they all see the same unit equalities.
	 */
	protected final UnitEqualityManager m_unitEqualityManager;
	/** Set while the rewriting evaluators of the parent class, which read the stored tuples only, are created. */
	protected boolean m_selectsStoredTuplesOnly;

	public EqualityPredicateExtension(DeltaExtensionalDatabase extensionalDatabase,boolean containsDisjunctions,UnitEqualityManager unitEqualityManager) {
		super(EQUAL_REPLACEMENT,extensionalDatabase,containsDisjunctions);
		m_unitEqualityManager=unitEqualityManager;
	}

	/** Creates an extension that shares the tuples of the given extension and registers it in the database. */
	protected EqualityPredicateExtension(EqualityPredicateExtension extension,DeltaExtensionalDatabase extensionalDatabase) {
		super(extension,extensionalDatabase);
		m_unitEqualityManager=extension.m_unitEqualityManager;
	}

	public DeltaPredicateExtension createSharedExtension(DeltaExtensionalDatabase extensionalDatabase) {
		return new EqualityPredicateExtension(this,extensionalDatabase);
	}

	/**
	 * A tuple counts as a unit equality when the extension has no disjunctions or its third
	 * element is null, and such a tuple is never stored. It returns true when both objects already
	 * have the same replacement object; otherwise the pair goes to the manager and false is
	 * returned.
	 */
	public boolean addTuple(Object[] tuple) {
		if (!m_containsDisjunctions || tuple[2]==null) {
			Object first=tuple[0];
			Object second=tuple[1];
			if (objectEquals(m_unitEqualityManager.getReplacementObject(first),m_unitEqualityManager.getReplacementObject(second)))
				return true;
			m_unitEqualityManager.addEquality(first,second);
			return false;
		}
		return super.addTuple(tuple);
	}

	public Evaluator createEqualityRewritingEvaluator(InterruptFlag interruptFlag,ProgramContext programContext,UnitEqualityManager unitEqualityManager,DisjunctManager disjunctManager,GroundAtomComparator atomComparator,List<Object> objectsToRewrite,boolean[] changeFlag) throws KAON2Exception {
		// The flag covers the whole parent call, so selectTuples calls made while the evaluators
		// are built see stored tuples only. The finally block clears it even if creation throws;
		// left set, later selections would lose the unit equalities.
		m_selectsStoredTuplesOnly=true;
		try {
			return super.createEqualityRewritingEvaluator(interruptFlag,programContext,unitEqualityManager,disjunctManager,atomComparator,objectsToRewrite,changeFlag);
		}
		finally {
			m_selectsStoredTuplesOnly=false;
		}
	}

	public PredicateExtensionTupleStream selectTuples(DatalogMonitor monitor,ProgramContext programContext,boolean[] boundPositions,int[][] unboundEqualIndices) throws KAON2Exception {
		if (m_selectsStoredTuplesOnly)
			return super.selectTuples(monitor,programContext,boundPositions,unboundEqualIndices);
		// Stored tuples exist only with disjunctions, so the parent is asked only then. It gets a
		// null monitor because the outer stream reports the progress itself.
		PredicateExtensionTupleStream storedTuples=null;
		if (m_containsDisjunctions)
			storedTuples=super.selectTuples(null,programContext,boundPositions,unboundEqualIndices);
		if (monitor==null)
			return new EqualityTupleStream(boundPositions,storedTuples);
		return new EqualityTupleStreamMonitored(monitor,boundPositions,storedTuples);
	}

	/**
	 * Returns the unit equalities known to the manager that match the selection, followed by the matching stored disjunctions.
	 * The unit equalities are all pairs of members of an equivalence class; an object that is in no class is equal to itself only.
	 */
	protected class EqualityTupleStream implements PredicateExtensionTupleStream {
		protected final boolean[] m_boundPositions;
		protected final Object[] m_boundValues;
		protected final Object[] m_tupleBuffer;
		protected final PredicateExtensionTupleStream m_storedTuples;
		protected final EquivalenceClassTraversal m_firstTraversal;
		protected final EquivalenceClassTraversal m_secondTraversal;
		/**
		 * Counts the calls to next since the last start.
		 */
		protected int m_numberOfConsumedTuples;
		/** The index of the next object to consider as a class representative when nothing is bound. */
		protected int m_nextObjectIndex;
		protected boolean m_inStoredTuples;
		/**
		 * Starts true, so the stream reads as exhausted until start is called.
		 */
		protected boolean m_afterLast;

		public EqualityTupleStream(boolean[] boundPositions,PredicateExtensionTupleStream storedTuples) {
			// A null pattern is treated as nothing bound; the clone keeps later changes to the
			// caller's array from changing the mode that start and next pick.
			if (boundPositions==null)
				boundPositions=new boolean[2];
			m_boundPositions=boundPositions.clone();
			m_boundValues=new Object[2];
			// Positions from 2 on are filled only by stored tuples; for pairs taken from the
			// classes start sets them to null.
			m_tupleBuffer=new Object[getActualArity()];
			m_storedTuples=storedTuples;
			// The first traversal drives position 0 and the second drives position 1; when nothing
			// is bound they nest, the second running inside the first.
			m_firstTraversal=m_unitEqualityManager.createTraversal();
			m_secondTraversal=m_unitEqualityManager.createTraversal();
			m_afterLast=true;
		}

		public PredicateExtension getPredicateExtension() {
			return EqualityPredicateExtension.this;
		}

		public boolean[] getBoundPositions() {
			return m_boundPositions;
		}

		public int[][] getUnboundEqualIndices() {
			return null;
		}

		public Object[] getBoundValuesBuffer() {
			return m_boundValues;
		}

		public int getArity() {
			return m_tupleBuffer.length;
		}

		public void start() throws KAON2Exception {
			m_numberOfConsumedTuples=0;
			m_inStoredTuples=false;
			m_afterLast=false;
			for (int i=m_tupleBuffer.length-1;i>=2;i--)
				m_tupleBuffer[i]=null;
			// With both positions bound, exactly one pair (a,b) is returned when a and b share a
			// replacement object, and next then moves to the stored tuples. Otherwise the stream
			// goes straight to the stored tuples.
			if (m_boundPositions[0] && m_boundPositions[1]) {
				m_tupleBuffer[0]=m_boundValues[0];
				m_tupleBuffer[1]=m_boundValues[1];
				if (!objectEquals(m_unitEqualityManager.getReplacementObject(m_boundValues[0]),m_unitEqualityManager.getReplacementObject(m_boundValues[1])))
					moveToStoredTuples();
			}
			else if (m_boundPositions[0]) {
				// With only position 0 bound, position 1 runs over the class of the bound value,
				// starting with the representative; an object in no class x yields just (x,x).
				m_tupleBuffer[0]=m_boundValues[0];
				m_secondTraversal.start(m_boundValues[0]);
				m_tupleBuffer[1]=m_secondTraversal.getCurrentObject();
			}
			else if (m_boundPositions[1]) {
				// The mirror case: position 0 runs over the class of the value bound at position
				// 1.
				m_firstTraversal.start(m_boundValues[1]);
				m_tupleBuffer[0]=m_firstTraversal.getCurrentObject();
				m_tupleBuffer[1]=m_boundValues[1];
			}
			else {
				// With nothing bound, the class heads are scanned from object index 0.
				m_nextObjectIndex=0;
				loadNextClass();
			}
		}

		public void stop() throws KAON2Exception {
			m_afterLast=true;
			if (m_storedTuples!=null)
				m_storedTuples.stop();
		}

		public Object[] tupleBuffer() {
			return m_tupleBuffer;
		}

		public boolean afterLast() {
			return m_afterLast;
		}

		/**
		 * The branch depends on the same bound pattern as start. Once in the stored tuples, the
		 * stream stays there until they run out.
		 */
		public void next() throws KAON2Exception {
			m_numberOfConsumedTuples++;
			if (m_inStoredTuples) {
				m_storedTuples.next();
				loadStoredTuple();
			}
			else if (m_boundPositions[0] && m_boundPositions[1])
				moveToStoredTuples();
			else if (m_boundPositions[0]) {
				m_secondTraversal.next();
				if (m_secondTraversal.afterLast())
					moveToStoredTuples();
				else
					m_tupleBuffer[1]=m_secondTraversal.getCurrentObject();
			}
			else if (m_boundPositions[1]) {
				m_firstTraversal.next();
				if (m_firstTraversal.afterLast())
					moveToStoredTuples();
				else
					m_tupleBuffer[0]=m_firstTraversal.getCurrentObject();
			}
			else {
				// For the current class this is a nested loop with position 1 fastest. With class
				// {a,b} and head a the pairs are (a,a),(a,b),(b,a),(b,b). After the last pair
				// loadNextClass moves on.
				m_secondTraversal.next();
				if (m_secondTraversal.afterLast()) {
					m_firstTraversal.next();
					if (m_firstTraversal.afterLast()) {
						loadNextClass();
						return;
					}
					m_tupleBuffer[0]=m_firstTraversal.getCurrentObject();
					m_secondTraversal.start(m_tupleBuffer[0]);
				}
				m_tupleBuffer[1]=m_secondTraversal.getCurrentObject();
			}
		}

		public int getNumberOfConsumedTuples() {
			return m_numberOfConsumedTuples;
		}

		/** Starts the pairs of the next class with more than one member. */
		protected void loadNextClass() throws KAON2Exception {
			// An index heads a class when its class index is itself. Heads with no next member are
			// one-member classes and are skipped here. The index is bumped before the return, so
			// the next call resumes after this class.
			UnitEqualityManager.EquivalenceClasses equivalenceClasses=m_unitEqualityManager.m_equivalenceClasses;
			while (m_nextObjectIndex<equivalenceClasses.m_numberOfObjects) {
				int objectIndex=m_nextObjectIndex++;
				if (equivalenceClasses.getEquivalenceClassIndex(objectIndex)==objectIndex && equivalenceClasses.getNextObjectIndex(objectIndex)!=-1) {
					Object representative=equivalenceClasses.getObject(objectIndex);
					m_firstTraversal.start(representative);
					m_secondTraversal.start(representative);
					m_tupleBuffer[0]=representative;
					m_tupleBuffer[1]=representative;
					return;
				}
			}
			// When no further class has two or more members, the stream moves on to the stored
			// tuples.
			moveToStoredTuples();
		}

		/**
		 * Without stored tuples the stream ends here. Otherwise this stream's bound values are
		 * copied into the stored stream's bound-values buffer before its start, so it runs with
		 * the same bindings.
		 */
		protected void moveToStoredTuples() throws KAON2Exception {
			if (m_storedTuples==null)
				m_afterLast=true;
			else {
				m_inStoredTuples=true;
				Object[] storedBoundValues=m_storedTuples.getBoundValuesBuffer();
				storedBoundValues[0]=m_boundValues[0];
				storedBoundValues[1]=m_boundValues[1];
				m_storedTuples.start();
				loadStoredTuple();
			}
		}

		/**
		 * The whole buffer is copied, including positions beyond the first two, which hold the
		 * stored disjunction data.
		 */
		protected void loadStoredTuple() throws KAON2Exception {
			if (m_storedTuples.afterLast())
				m_afterLast=true;
			else
				System.arraycopy(m_storedTuples.tupleBuffer(),0,m_tupleBuffer,0,m_tupleBuffer.length);
		}
	}

	/**
	 * Reports to the monitor after start and next have done their work, and before stop.
	 */
	protected class EqualityTupleStreamMonitored extends EqualityTupleStream {
		protected final DatalogMonitor m_datalogMonitor;

		public EqualityTupleStreamMonitored(DatalogMonitor datalogMonitor,boolean[] boundPositions,PredicateExtensionTupleStream storedTuples) {
			super(boundPositions,storedTuples);
			m_datalogMonitor=datalogMonitor;
		}

		public void start() throws KAON2Exception {
			super.start();
			m_datalogMonitor.tupleStreamStarted(this);
		}

		public void stop() throws KAON2Exception {
			m_datalogMonitor.tupleStreamStopping(this);
			super.stop();
		}

		public void next() throws KAON2Exception {
			super.next();
			m_datalogMonitor.tupleStreamAdvanced(this);
		}
	}
}
