/*
 * Implements an anti-join: it streams only those outer tuples for which a lookup on a predicate
 * extension, keyed by values taken from the outer tuple and by constants, finds no match. The
 * constructor sorts each inner argument position into bound from outer bindings, bound to a
 * constant, or left free. It opens one selection on the extension with that pattern and builds two
 * copiers that read the outer stream's tuple buffer. start and next advance the outer stream, then
 * newOuterObject skips outer tuples until one has an empty inner result. create adds monitor
 * callbacks when a monitor is given.
 */
package org.semanticweb.kaon2.datalog.extension;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Constant;
import org.semanticweb.kaon2.datalog.DatalogMonitor;
import org.semanticweb.kaon2.datalog.Operator;
import org.semanticweb.kaon2.datalog.OperatorVisitor;
import org.semanticweb.kaon2.datalog.ProgramContext;
import org.semanticweb.kaon2.datalog.TupleStream;
import org.semanticweb.kaon2.util.InterruptFlag;

/**
 * This operator is a nested-loop join operator that selects only the tuples of the outer loop over which the inner
 * loop produces no tuples
 * The bindings comming from the outer loop are used to create an appropriate tuple stream on the
 * PredicateExtension of the inner loop. For each tuple coming from the outer loop, the inner loop needs
 * to be closed and opened again.
 */
public class NegatedPredicateExtensionNestedLoopJoin implements TupleStream, Operator {

    protected final InterruptFlag m_interruptFlag;
    protected final ProgramContext m_programContext;
    protected final TupleStream m_outerLoopStream;
    protected final PredicateExtensionTupleStream m_innerLoopStream;
    /**
     * Output tuple with one slot per entry of the outer indices to copy, so its length is the
     * operator's arity; it is refilled only when a qualifying outer tuple is found.
     */
    protected final Object[] m_tupleBuffer;
    protected final Runnable m_copyOuterToInnerBindinggs;
    protected final Runnable m_copyOuterToBuffer;

    /**
     * Counts next calls since the last start or stop, both of which reset it to zero.
     */
    protected int m_numberOfConsumedTuples;

    public NegatedPredicateExtensionNestedLoopJoin(DatalogMonitor datalogMonitor, InterruptFlag interruptFlag, ProgramContext programContext, TupleStream outerLoopStream, PredicateExtension innerLoopPredicateExtension, NestedLoopExpressionCompiler expressionCompiler) throws KAON2Exception {
        m_interruptFlag = interruptFlag;
        m_programContext = programContext;
        m_outerLoopStream = outerLoopStream;
        int[][] outerIndicesToCopy = expressionCompiler.getOuterIndicesToCopy();
        m_tupleBuffer = new Object[outerIndicesToCopy.length];

        // Determine lookup keys from the bindings of the outer loop and use these to open the inner loop.
        Object[] boundValues = expressionCompiler.getBoundValues();
        // Constants are marked bound but not counted, because their value is written once below;
        // only LookupFromBindings positions need a per-tuple copy. Example:
        // [LookupFromBindings(2), Constant, other] gives bound [true, true, false] and one lookup
        // pair.
        boolean[] bound = new boolean[boundValues.length];
        int numberOfBoundValues = 0;
        for (int bindingIndex = 0; bindingIndex < boundValues.length; ++bindingIndex) {
            if (boundValues[bindingIndex] instanceof NestedLoopExpressionCompiler.LookupFromBindings) {
                ++numberOfBoundValues;
                bound[bindingIndex] = true;
            }
            if (boundValues[bindingIndex] instanceof Constant) {
                bound[bindingIndex] = true;
            }
        }
        int[][] outerIndicesToLookup = new int[numberOfBoundValues][];
        for (int bindingIndex = 0, pos = 0; bindingIndex < boundValues.length; ++bindingIndex) {
            if (boundValues[bindingIndex] instanceof NestedLoopExpressionCompiler.LookupFromBindings) {
                NestedLoopExpressionCompiler.LookupFromBindings bindingsLookup =  (NestedLoopExpressionCompiler.LookupFromBindings) boundValues[bindingIndex];
                int m_bindingsIndex = bindingsLookup.m_bindingsIndex;
                // Each pair maps an index in the outer tuple buffer to an inner bound-value slot;
                // with the example above, bindingsIndex 2 and position 0 give {2, 0}.
                outerIndicesToLookup[pos++] = new int[] { m_bindingsIndex, bindingIndex };
            }
        }
        // The selection is opened once here and reused for every outer tuple by restarting it
        // after its bound values have been overwritten.
        m_innerLoopStream = innerLoopPredicateExtension.selectTuples(datalogMonitor, m_programContext, bound, expressionCompiler.getInnerUnboundEqualityIndices());
        // Initialise the bound values that are constant throughout the execution, every other gets set in copyOuterToInnerBindinggs.
        for (int bindingIndex = 0; bindingIndex < boundValues.length; ++bindingIndex)
            if (boundValues[bindingIndex] instanceof Constant)
                m_innerLoopStream.getBoundValuesBuffer()[bindingIndex] = ((Constant) boundValues[bindingIndex]).getValue();

        // Both copiers read whatever tuple the outer stream is currently positioned on, so they
        // must run only after the outer stream has been started or advanced.
        m_copyOuterToInnerBindinggs = PredicateExtensionNestedLoopJoin.getCopier(m_outerLoopStream.tupleBuffer(), m_innerLoopStream.getBoundValuesBuffer(), outerIndicesToLookup);
        m_copyOuterToBuffer = PredicateExtensionNestedLoopJoin.getCopier(m_outerLoopStream.tupleBuffer(), m_tupleBuffer, outerIndicesToCopy);
    }

    @Override
    public int getArity() {
        return m_tupleBuffer.length;
    }

    @Override
    public Object[] tupleBuffer() {
        return m_tupleBuffer;
    }

    @Override
    public void stop() throws KAON2Exception {
        // The inner stream is not stopped here because newOuterObject stops it after every probe.
        m_numberOfConsumedTuples = 0;
        m_outerLoopStream.stop();
    }

    @Override
    public void start() throws KAON2Exception {
        m_numberOfConsumedTuples = 0;
        m_outerLoopStream.start();
        // Positions on the first qualifying outer tuple, so afterLast is meaningful immediately
        // after start.
        newOuterObject();
    }

    @Override
    public void next() throws KAON2Exception {
        m_interruptFlag.checkInterruptedKAON2();
        ++m_numberOfConsumedTuples;
        // Moving past the current qualifying tuple first is required, since newOuterObject tests
        // the tuple the outer stream is on and would otherwise accept it again.
        m_outerLoopStream.next();
        newOuterObject();
    }

    @Override
    public boolean afterLast() throws KAON2Exception {
        // Delegation is enough because newOuterObject leaves the outer stream either on a
        // qualifying tuple or past its end.
        return m_outerLoopStream.afterLast();
    }

    @Override
    public int getNumberOfConsumedTuples() {
        return m_numberOfConsumedTuples;
    }

    protected void newOuterObject() throws KAON2Exception {
        // Each iteration probes the inner selection for the current outer tuple; an immediately
        // empty inner stream means no match, so the outer tuple qualifies and the loop stops on
        // it.
        while (!m_outerLoopStream.afterLast()) {
            m_interruptFlag.checkInterruptedKAON2();
            m_copyOuterToInnerBindinggs.run();
            boolean afterLast;
            try {
                m_innerLoopStream.start();
                afterLast = m_innerLoopStream.afterLast();
            } finally {
                // Stopping in finally keeps the inner stream closed before the next restart, even
                // when start or afterLast throws.
                m_innerLoopStream.stop();
            }
            if (afterLast) {
                // Output is copied only on success; a rejected outer tuple leaves the previous
                // buffer contents in place.
                m_copyOuterToBuffer.run();
                break;
            }
            m_outerLoopStream.next();
        }
    }

    @Override
    public void accept(OperatorVisitor visitor) {
        visitor.visit(this);
    }

    public TupleStream getOuterLoopStream() {
        return m_outerLoopStream;
    }

    public PredicateExtensionTupleStream getInnerLoopStream() {
        return m_innerLoopStream;
    }

    /**
     * Reports stream events to the monitor: the stopping notice precedes the stop, while the
     * started and advanced notices follow the operation so the monitor sees the new position.
     */
    protected static class Monitored extends NegatedPredicateExtensionNestedLoopJoin {

        protected final DatalogMonitor m_datalogMonitor;

        public Monitored(DatalogMonitor datalogMonitor, InterruptFlag interruptFlag, ProgramContext programContext, TupleStream outerLoopStream, PredicateExtension innerLoopPredicateExtension, NestedLoopExpressionCompiler expressionCompiler) throws KAON2Exception {
            super(datalogMonitor, interruptFlag, programContext, outerLoopStream, innerLoopPredicateExtension, expressionCompiler);
            m_datalogMonitor = datalogMonitor;
        }

        @Override
        public void stop() throws KAON2Exception {
            m_datalogMonitor.tupleStreamStopping(this);
            super.stop();
        }

        @Override
        public void start() throws KAON2Exception {
            super.start();
            m_datalogMonitor.tupleStreamStarted(this);
        }

        @Override
        public void next() throws KAON2Exception {
            super.next();
            m_datalogMonitor.tupleStreamAdvanced(this);
        }
    }

    public static NegatedPredicateExtensionNestedLoopJoin create(DatalogMonitor datalogMonitor, InterruptFlag interruptFlag, ProgramContext programContext, TupleStream outerLoopStream, PredicateExtension innerLoopPredicateExtension, NestedLoopExpressionCompiler expressionCompiler) throws KAON2Exception {
        // A null monitor selects the plain operator, so no monitor calls are ever made on null.
        if (datalogMonitor == null)
            return new NegatedPredicateExtensionNestedLoopJoin(datalogMonitor, interruptFlag, programContext, outerLoopStream, innerLoopPredicateExtension, expressionCompiler);
        else
            return new NegatedPredicateExtensionNestedLoopJoin.Monitored(datalogMonitor, interruptFlag, programContext, outerLoopStream, innerLoopPredicateExtension, expressionCompiler);
    }
}
