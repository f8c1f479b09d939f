/*
 * Supplies a stream of a given arity that never yields a tuple: afterLast is always true and the
 * buffer is an unfilled array of that arity. The factory returns a variant that reports start and
 * stop to a monitor when one is given.
 */
package org.semanticweb.kaon2.datalog.stream;

import org.semanticweb.kaon2.datalog.DatalogMonitor;
import org.semanticweb.kaon2.datalog.TupleStream;

public class EmptyTupleStream implements TupleStream {

    protected final Object[] m_tupleBuffer;

    public EmptyTupleStream(int arity) { m_tupleBuffer=new Object[arity]; }
    public int getArity() { return m_tupleBuffer.length; }
    public void start() {}
    public void stop() {}
    public Object[] tupleBuffer() { return m_tupleBuffer; }
    public boolean afterLast() { return true; }
    public void next() {}
    public int getNumberOfConsumedTuples() { return 0; }

    /**
     * Tells the monitor after the stream starts and before it stops; next is not reported.
     */
    protected static class Monitored extends EmptyTupleStream {

        protected final DatalogMonitor m_datalogMonitor;

        public Monitored(DatalogMonitor datalogMonitor,int arity) {
            super(arity);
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

    }

    public static EmptyTupleStream create(DatalogMonitor datalogMonitor,int arity) {
        // A null monitor yields the plain stream with no reporting.
        if (datalogMonitor==null)
            return new EmptyTupleStream(arity);
        else
            return new Monitored(datalogMonitor,arity);
    }

}
