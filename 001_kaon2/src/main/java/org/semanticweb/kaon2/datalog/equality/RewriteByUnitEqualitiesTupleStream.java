/*
 * Maps each source tuple to a copy in which the values at the rewritten positions are replaced by
 * the UnitEqualityManager's replacement objects, while the other positions pass through unchanged.
 * The output is one to one with the source: start and next move the source and reload the copy,
 * and afterLast asks the source. create returns a variant that reports start, each advance and
 * stop to a DatalogMonitor when one is given.
 */
package org.semanticweb.kaon2.datalog.equality;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.datalog.DatalogMonitor;
import org.semanticweb.kaon2.datalog.Operator;
import org.semanticweb.kaon2.datalog.OperatorVisitor;
import org.semanticweb.kaon2.datalog.TupleStream;

/**
 * Returns the tuples of the source stream with the values at the given positions replaced by the representatives
 * of their equivalence classes.
 */
public class RewriteByUnitEqualitiesTupleStream implements TupleStream,Operator {
	protected final TupleStream m_sourceTupleStream;
	protected final UnitEqualityManager m_unitEqualityManager;
	protected final int[] m_rewrittenPositions;
	protected final Object[] m_sourceTupleBuffer;
	protected final Object[] m_tupleBuffer;
	protected int m_numberOfConsumedTuples;

	public RewriteByUnitEqualitiesTupleStream(TupleStream sourceTupleStream,UnitEqualityManager unitEqualityManager,int[] rewrittenPositions) throws KAON2Exception {
		m_sourceTupleStream=sourceTupleStream;
		m_unitEqualityManager=unitEqualityManager;
		m_rewrittenPositions=rewrittenPositions;
		// The source's buffer is read again after each move of the source, so it must be the
		// buffer the source fills.
		m_sourceTupleBuffer=m_sourceTupleStream.tupleBuffer();
		// A separate buffer leaves the source's buffer unchanged by the rewriting.
		m_tupleBuffer=new Object[m_sourceTupleStream.getArity()];
	}

	public int getArity() {
		return m_tupleBuffer.length;
	}

	public void start() throws KAON2Exception {
		m_numberOfConsumedTuples=0;
		m_sourceTupleStream.start();
		loadTuple();
	}

	public void stop() throws KAON2Exception {
		m_sourceTupleStream.stop();
	}

	public Object[] tupleBuffer() {
		return m_tupleBuffer;
	}

	public boolean afterLast() throws KAON2Exception {
		return m_sourceTupleStream.afterLast();
	}

	public void next() throws KAON2Exception {
		m_numberOfConsumedTuples++;
		m_sourceTupleStream.next();
		loadTuple();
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

	protected void loadTuple() throws KAON2Exception {
		// At the end of the source nothing is copied, and the buffer keeps the last rewritten
		// tuple.
		if (!m_sourceTupleStream.afterLast()) {
			System.arraycopy(m_sourceTupleBuffer,0,m_tupleBuffer,0,m_tupleBuffer.length);
			for (int i=m_rewrittenPositions.length-1;i>=0;i--) {
				int position=m_rewrittenPositions[i];
				// Each rewritten value is looked up in the manager's state at the time the tuple
				// is loaded, so merges made later do not change tuples already produced.
				m_tupleBuffer[position]=m_unitEqualityManager.getReplacementObject(m_tupleBuffer[position]);
			}
		}
	}

	/**
	 * Reports to the monitor after start and next have run, and before stop.
	 */
	protected static class Monitored extends RewriteByUnitEqualitiesTupleStream {
		protected final DatalogMonitor m_datalogMonitor;

		public Monitored(DatalogMonitor datalogMonitor,TupleStream sourceTupleStream,UnitEqualityManager unitEqualityManager,int[] rewrittenPositions) throws KAON2Exception {
			super(sourceTupleStream,unitEqualityManager,rewrittenPositions);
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
	 * A null monitor gives the plain stream; otherwise the monitored variant wraps the same
	 * source.
	 */
	public static RewriteByUnitEqualitiesTupleStream create(DatalogMonitor datalogMonitor,TupleStream sourceTupleStream,UnitEqualityManager unitEqualityManager,int[] rewrittenPositions) throws KAON2Exception {
		if (datalogMonitor==null)
			return new RewriteByUnitEqualitiesTupleStream(sourceTupleStream,unitEqualityManager,rewrittenPositions);
		else
			return new Monitored(datalogMonitor,sourceTupleStream,unitEqualityManager,rewrittenPositions);
	}
}
