/*
 * Expands each source tuple into every combination of members of the equivalence classes of the
 * values at the expanded positions, with one EquivalenceClassTraversal per position stepped like
 * an odometer. The output buffer copies the source tuple, and only the expanded positions change.
 * The source stream moves on only after all combinations of the current tuple are returned. When
 * the skip flag is set, BadRepresentativeObject members are left out unless they are the source
 * value itself. create picks the variant that reports to a DatalogMonitor when one is given.
 */
package org.semanticweb.kaon2.datalog.equality;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.datalog.DatalogMonitor;
import org.semanticweb.kaon2.datalog.Operator;
import org.semanticweb.kaon2.datalog.OperatorVisitor;
import org.semanticweb.kaon2.datalog.TupleStream;

/**
 * For each tuple of the source stream, returns all tuples obtained by replacing the values at the given positions
 * by the members of their equivalence classes.
 */
public class ExpandUnitEqualitiesTupleStream implements TupleStream,Operator {
	protected final TupleStream m_sourceTupleStream;
	protected final int[] m_expandedPositions;
	/** Whether bad representative objects other than the source value are skipped. */
	protected final boolean m_skipBadRepresentativeObjects;
	/**
	 * Traversal i walks the class of the source value at expandedPositions[i].
	 */
	protected final EquivalenceClassTraversal[] m_traversals;
	protected final Object[] m_sourceTupleBuffer;
	protected final Object[] m_tupleBuffer;
	protected int m_numberOfConsumedTuples;

	public ExpandUnitEqualitiesTupleStream(TupleStream sourceTupleStream,UnitEqualityManager unitEqualityManager,int[] expandedPositions,boolean skipBadRepresentativeObjects) throws KAON2Exception {
		m_sourceTupleStream=sourceTupleStream;
		m_expandedPositions=expandedPositions;
		m_skipBadRepresentativeObjects=skipBadRepresentativeObjects;
		m_traversals=new EquivalenceClassTraversal[m_expandedPositions.length];
		for (int i=0;i<m_traversals.length;i++)
			m_traversals[i]=unitEqualityManager.createTraversal();
		// The source's own buffer is kept and read again by restart and advance, so it has to hold
		// the current source tuple while its combinations are produced.
		m_sourceTupleBuffer=m_sourceTupleStream.tupleBuffer();
		m_tupleBuffer=new Object[m_sourceTupleStream.getArity()];
	}

	public int getArity() {
		return m_tupleBuffer.length;
	}

	public void start() throws KAON2Exception {
		m_numberOfConsumedTuples=0;
		m_sourceTupleStream.start();
		loadSourceTuple();
	}

	public void stop() throws KAON2Exception {
		m_sourceTupleStream.stop();
	}

	public Object[] tupleBuffer() {
		return m_tupleBuffer;
	}

	/**
	 * The stream ends exactly when the source ends, since expansion never runs past a source
	 * tuple.
	 */
	public boolean afterLast() throws KAON2Exception {
		return m_sourceTupleStream.afterLast();
	}

	public void next() throws KAON2Exception {
		m_numberOfConsumedTuples++;
		// advance the traversals like an odometer, the last position fastest
		for (int i=m_traversals.length-1;i>=0;i--) {
			// Once position i advances, every later position restarts at its first member. With
			// classes {a,b} and {c,d} the output is (a,c),(a,d),(b,c),(b,d), and then the next
			// source tuple.
			if (advance(i)) {
				for (int j=i+1;j<m_traversals.length;j++)
					restart(j);
				return;
			}
		}
		// Every traversal is exhausted, so the source advances and a fresh tuple is loaded.
		m_sourceTupleStream.next();
		loadSourceTuple();
	}

	public int getNumberOfConsumedTuples() {
		return m_numberOfConsumedTuples;
	}

	public void accept(OperatorVisitor visitor) {
		visitor.visit(this);
	}

	public TupleStream getSourceTupleStream() {
		return m_sourceTupleStream;
	}

	protected void loadSourceTuple() throws KAON2Exception {
		// At the end of the source nothing is copied, and the buffer keeps the last tuple.
		if (!m_sourceTupleStream.afterLast()) {
			System.arraycopy(m_sourceTupleBuffer,0,m_tupleBuffer,0,m_tupleBuffer.length);
			for (int i=0;i<m_traversals.length;i++)
				restart(i);
		}
	}

	/** Moves the traversal at index i to the first member of the class of the source value. */
	protected void restart(int i) {
		Object sourceValue=m_sourceTupleBuffer[m_expandedPositions[i]];
		EquivalenceClassTraversal traversal=m_traversals[i];
		traversal.start(sourceValue);
		// The class may begin with a skipped member. If every member were skipped, the traversal
		// ends and its null current object stops the loop, because isSkipped is false for null.
		while (isSkipped(traversal.getCurrentObject(),sourceValue))
			traversal.next();
		m_tupleBuffer[m_expandedPositions[i]]=traversal.getCurrentObject();
	}

	/** Moves the traversal at index i to the next member, returning false if there is none. */
	protected boolean advance(int i) {
		Object sourceValue=m_sourceTupleBuffer[m_expandedPositions[i]];
		EquivalenceClassTraversal traversal=m_traversals[i];
		// The do-while takes at least one step, and then steps past skipped members until it finds
		// one to return or the class ends.
		do {
			traversal.next();
		} while (!traversal.afterLast() && isSkipped(traversal.getCurrentObject(),sourceValue));
		if (traversal.afterLast())
			return false;
		m_tupleBuffer[m_expandedPositions[i]]=traversal.getCurrentObject();
		return true;
	}

	protected boolean isSkipped(Object object,Object sourceValue) {
		// Both the identity test and equals are used, so a bad representative that is the source
		// value itself is kept.
		return m_skipBadRepresentativeObjects && object instanceof BadRepresentativeObject && object!=sourceValue && !object.equals(sourceValue);
	}

	protected static class Monitored extends ExpandUnitEqualitiesTupleStream {
		protected final DatalogMonitor m_datalogMonitor;

		public Monitored(DatalogMonitor datalogMonitor,TupleStream sourceTupleStream,UnitEqualityManager unitEqualityManager,int[] expandedPositions,boolean skipBadRepresentativeObjects) throws KAON2Exception {
			super(sourceTupleStream,unitEqualityManager,expandedPositions,skipBadRepresentativeObjects);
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

	/**
	 * A null monitor gives the plain stream; otherwise the monitored variant is returned.
	 */
	public static ExpandUnitEqualitiesTupleStream create(DatalogMonitor datalogMonitor,TupleStream sourceTupleStream,UnitEqualityManager unitEqualityManager,int[] expandedPositions,boolean skipBadRepresentativeObjects) throws KAON2Exception {
		if (datalogMonitor==null)
			return new ExpandUnitEqualitiesTupleStream(sourceTupleStream,unitEqualityManager,expandedPositions,skipBadRepresentativeObjects);
		else
			return new Monitored(datalogMonitor,sourceTupleStream,unitEqualityManager,expandedPositions,skipBadRepresentativeObjects);
	}
}
