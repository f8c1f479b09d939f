/*
 * Represents a predicate with no arguments by a single truth flag: adding any tuple sets the flag
 * and removing any tuple clears it. Selections accept no bound positions or equality groups. They
 * return a stream that yields one empty tuple when the flag is set at start() and none otherwise,
 * and the monitored variant reports its start, advance and stop to a DatalogMonitor.
 */
package org.semanticweb.kaon2.datalog.memory;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.datalog.DatalogMonitor;
import org.semanticweb.kaon2.datalog.ExtensionalDatabase;
import org.semanticweb.kaon2.datalog.ProgramContext;
import org.semanticweb.kaon2.datalog.extension.PredicateExtension;
import org.semanticweb.kaon2.datalog.extension.PredicateExtensionTupleStream;

/**
 * A memory predicate extension for propositional variables.
 */
public class PropositionalPredicateExtension extends MemoryPredicateExtension {
    /**
     * Whether the empty tuple is stored.
     */
    protected boolean m_isTrue=false;

    public PropositionalPredicateExtension(Predicate predicate,ExtensionalDatabase extensionalDatabase,boolean containsDisjunctions) {
        super(predicate,extensionalDatabase,containsDisjunctions);
    }

    public PredicateExtensionTupleStream selectTuples(DatalogMonitor datalogMonitor,ProgramContext programContext,boolean boundPositions[],int unboundEqualIndices[][]) throws KAON2Exception {
        // A propositional predicate has no positions, so any non-empty binding or equality group
        // is rejected.
        if (boundPositions!=null && boundPositions.length!=0) throw new KAON2Exception("Propositional variables cannot have bound positions.");
        if (unboundEqualIndices!=null && unboundEqualIndices.length!=0) throw new KAON2Exception("Propositional variables cannot have equal indices.");
        if (datalogMonitor==null) return new PropositionalTupleStream();
        else return new PropositionalTupleStreamMonitored(datalogMonitor);
    }

    /**
     * Returns the previous state, so true means the tuple already existed, the same contract the
     * arbitrary-arity extension follows.
     */
    public boolean addTuple(Object tupleBuffer[]) {
        boolean result=m_isTrue;
        m_isTrue=true;
        return result;
    }

    /**
     * Returns true only if the tuple was present before the call.
     */
    public boolean removeTuple(Object tupleBuffer[]) {
        boolean result=m_isTrue;
        m_isTrue=false;
        return result;
    }

    /**
     * There are no positions to index, so there is nothing to do.
     */
    public void createIndex(int indexedPositions[]) {
    }

    /**
     * Shared empty arrays that every stream returns as its bound values and its tuple buffer.
     */
    protected static final Object[] EMPTY_OBJECTS=new Object[0];
    protected static final boolean[] NO_BOUND_POSITIONS=new boolean[0];

    protected class PropositionalTupleStream implements PredicateExtensionTupleStream {
        protected boolean m_afterLast=false;
        protected int m_numberOfConsumedTuples;

        public PropositionalTupleStream() {
        }

        public PredicateExtension getPredicateExtension() {
            return PropositionalPredicateExtension.this;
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

        /**
         * The flag is read only here, so a change after start() does not affect the running
         * iteration; a false flag makes the stream empty at once.
         */
        public void start() {
            m_numberOfConsumedTuples=0;
            m_afterLast=!m_isTrue;
        }

        /**
         * Resets the counter, so getNumberOfConsumedTuples reports 0 after stop.
         */
        public void stop() {
            m_afterLast=true;
            m_numberOfConsumedTuples=0;
        }

        public Object[] tupleBuffer() {
            return EMPTY_OBJECTS;
        }

        public boolean afterLast() {
            return m_afterLast;
        }

        /**
         * There is at most one tuple, so any advance ends the stream.
         */
        public void next() {
            m_afterLast=true;
            ++m_numberOfConsumedTuples;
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

        /**
         * Notifies after the state change; stop notifies before it, so the monitor sees the stream
         * while it is still open.
         */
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
}
