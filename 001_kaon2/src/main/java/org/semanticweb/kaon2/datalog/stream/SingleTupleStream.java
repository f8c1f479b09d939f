/*
 * Yields exactly one fixed tuple, the caller's buffer itself, and can be visited as an operator.
 * start arms the tuple, next or stop ends the stream, and start may be called again to replay it.
 * The factory adds monitor reporting when a monitor is given.
 */
package org.semanticweb.kaon2.datalog.stream;

import org.semanticweb.kaon2.datalog.DatalogMonitor;
import org.semanticweb.kaon2.datalog.Operator;
import org.semanticweb.kaon2.datalog.OperatorVisitor;
import org.semanticweb.kaon2.datalog.TupleStream;

/**
 * Represents a tuple stream that contains only one tuple. It's an operator.
 *
 */
public class SingleTupleStream implements TupleStream,Operator {

    /**
     * A shared empty buffer for a stream of arity zero, whose single tuple has no columns.
     */
    public final static Object[] ZEROARY_TUPLE_BUFFER=new Object[0];

    protected final Object[] m_tupleBuffer;
    protected boolean m_afterLast;

    public SingleTupleStream(Object[] tupleBuffer) {
        m_tupleBuffer=tupleBuffer;
        // The stream begins ended, so nothing is yielded until start.
        m_afterLast=true;
    }
    public int getArity() { return m_tupleBuffer.length; }
    public void start() { m_afterLast=false; }
    public void stop() { m_afterLast=true; }
    public Object[] tupleBuffer() { return m_tupleBuffer; }
    public boolean afterLast() { return m_afterLast; }
    public void next() { m_afterLast=true; }
    /**
     * Reports 1 whenever the stream is ended, including before start and after stop, and 0 while
     * the tuple is still pending.
     */
    public int getNumberOfConsumedTuples() { return (m_afterLast ? 1 : 0); }
    public void accept(OperatorVisitor visitor) { visitor.visit(this); }

    /**
     * Reports to the monitor after start, before stop and after next.
     */
    protected static class Monitored extends SingleTupleStream {

        protected final DatalogMonitor m_datalogMonitor;

        public Monitored(DatalogMonitor datalogMonitor,Object[] tupleBuffer) {
            super(tupleBuffer);
            m_datalogMonitor=datalogMonitor;
        }
        public void start() {
            super.start();
            m_datalogMonitor.tupleStreamStarted(this);
        }
        public void stop() {
            m_datalogMonitor.tupleStreamStopping(this);
            super.stop();
        }
        public void next() {
            super.next();
            m_datalogMonitor.tupleStreamAdvanced(this);
        }

    }

    public static SingleTupleStream create(DatalogMonitor datalogMonitor,Object[] tupleBuffer) {
        if (datalogMonitor==null)
            return new SingleTupleStream(tupleBuffer);
        else
            return new Monitored(datalogMonitor,tupleBuffer);
    }
    
}
