/*
 * Joins each tuple of an outer stream with the matching tuples of one predicate extension, driven
 * by tables from NestedLoopExpressionCompiler. The constructor turns those tables into a selection
 * on the extension and three fixed copy actions between buffers. start positions on the first
 * outer tuple that has an inner match. Each next advances the inner stream; when the inner stream
 * runs out, the join moves to the next matching outer tuple and rebinds and restarts the inner
 * stream. The output tuple is rebuilt in place in one buffer that the consumer reads after each
 * step.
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
 * Assumes that the predicate stream is the inner loop.
 */
public class PredicateExtensionNestedLoopJoin implements TupleStream, Operator {
    protected final InterruptFlag m_interruptFlag;
    protected final ProgramContext m_programContext;
    protected final TupleStream m_outerLoopStream;
    protected final PredicateExtensionTupleStream m_innerLoopStream;

    /**
     * Outer copies fill some positions and inner copies fill the rest, so the length is the sum of
     * both tables.
     */
    protected final Object[] m_tupleBuffer;

    /**
     * Copies the outer values of already-bound variables into the inner stream's bound-values
     * buffer before each inner restart.
     */
    protected final Runnable m_copyOuterToInnerBindinggs;
    protected final Runnable m_copyOuterToBuffer;
    protected final Runnable m_copyInnerToBuffer;

    // dynamic members
    protected int m_numberOfConsumedTuples;

    public PredicateExtensionNestedLoopJoin(DatalogMonitor monitor, InterruptFlag interruptFlag, ProgramContext programContext, TupleStream outerLoopStream, PredicateExtension predicateExtension, NestedLoopExpressionCompiler expressionCompiler) throws KAON2Exception {
        m_interruptFlag = interruptFlag;
        m_programContext = programContext;
        m_outerLoopStream = outerLoopStream;

        int[][] outerIndicesToCopy = expressionCompiler.getOuterIndicesToCopy();
        int[][] innerIndicesToCopy = expressionCompiler.getInnerIndicesToCopy();
        m_tupleBuffer = new Object[outerIndicesToCopy.length + innerIndicesToCopy.length];

        boolean[] boundPositions;
        Object[] boundValues = expressionCompiler.getBoundValues();

        // how many bindings do we get from variables?
        boundPositions = new boolean[boundValues.length];
        int areFromVariableCount = 0;
        for (int i = 0; i < boundValues.length; ++i) {
            if (boundValues[i] instanceof NestedLoopExpressionCompiler.LookupFromBindings) {
                ++areFromVariableCount;
                boundPositions[i] = true;
            }
            if (boundValues[i] instanceof Constant) {
                boundPositions[i] = true;
            }
        }

        // map outer tuple positions to the bound positions of the inner stream
        int[][] areFromVariable = new int[areFromVariableCount][];
        for (int i = 0, j = 0; j < boundValues.length; ++j) {
            if (boundValues[j] instanceof NestedLoopExpressionCompiler.LookupFromBindings) {
                int varIndex = ((NestedLoopExpressionCompiler.LookupFromBindings) boundValues[j]).m_bindingsIndex;
                areFromVariable[i++] = new int[] { varIndex, j };
            }
        }

        // The equality groups are passed along so the selection itself accounts for a new variable
        // repeated across positions.
        m_innerLoopStream = predicateExtension.selectTuples(monitor, m_programContext, boundPositions, expressionCompiler.getInnerUnboundEqualityIndices());

        // Constants are the same for every outer tuple, so they are written once here; only
        // variable bindings are refreshed per outer tuple.
        for (int i = 0; i < boundValues.length; ++i)
            if (boundValues[i] instanceof Constant)
                m_innerLoopStream.getBoundValuesBuffer()[i] = ((Constant)boundValues[i]).getValue();

        // The copiers keep the array references returned now, so they rely on each stream reusing
        // the same tuple buffer for its whole life.
        m_copyOuterToInnerBindinggs = getCopier(m_outerLoopStream.tupleBuffer(), m_innerLoopStream.getBoundValuesBuffer(), areFromVariable);
        m_copyOuterToBuffer = getCopier(m_outerLoopStream.tupleBuffer(), m_tupleBuffer, outerIndicesToCopy);
        m_copyInnerToBuffer = getCopier(m_innerLoopStream.tupleBuffer(), m_tupleBuffer, innerIndicesToCopy);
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
        // Stops the inner stream first, then the outer one in finally, so the outer stream is
        // stopped even if stopping the inner one throws.
        m_numberOfConsumedTuples = 0;
        try {
            m_innerLoopStream.stop();
        } finally {
            m_outerLoopStream.stop();
        }
    }

    @Override
    public void start() throws KAON2Exception {
        // After start, either the buffer holds the first joined tuple or afterLast is true because
        // no outer tuple had a match.
        m_numberOfConsumedTuples = 0;
        m_outerLoopStream.start();
        newOuterObject();
    }

    @Override
    public void next() throws KAON2Exception {
        // Within one outer tuple only the inner part of the buffer changes, so the outer copy is
        // skipped. When the inner stream ends, the outer stream advances and newOuterObject
        // rebinds.
        m_interruptFlag.checkInterruptedKAON2();
        ++m_numberOfConsumedTuples;
        m_innerLoopStream.next();
        if (m_innerLoopStream.afterLast()) {
            m_outerLoopStream.next();
            newOuterObject();
        } else {
            m_copyInnerToBuffer.run();
        }
    }

    @Override
    public boolean afterLast() throws KAON2Exception {
        // The join ends only when the outer stream does, because newOuterObject never stops on an
        // outer tuple that has no inner match.
        return m_outerLoopStream.afterLast();
    }

    @Override
    public int getNumberOfConsumedTuples() {
        // Counts next calls since the last start or stop, including advances that move to a new
        // outer tuple.
        return m_numberOfConsumedTuples;
    }

    /**
     * Stops the inner stream before overwriting its bound values and restarts it afterwards; outer
     * tuples without a match are skipped and produce no output.
     */
    protected final void newOuterObject() throws KAON2Exception {
        while (!m_outerLoopStream.afterLast()) {
            m_innerLoopStream.stop();

            m_interruptFlag.checkInterruptedKAON2();

            m_copyOuterToInnerBindinggs.run();

            m_innerLoopStream.start();

            if (!m_innerLoopStream.afterLast()) {
                // copy from outer
                m_copyOuterToBuffer.run();

                // copy from inner
                m_copyInnerToBuffer.run();
                return;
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

    public static Runnable getCopier(Object[] fromBuffer, Object[] toBuffer, int[][] indicesToCopy) {
        // Uses unrolled copiers for 0 to 3 pairs, which avoids the loop and the nested array reads
        // of CopyAny.
        switch (indicesToCopy.length) {
        case 0:
            return new CopyNone();

        case 1:
            return new CopyOne(fromBuffer, toBuffer, indicesToCopy);

        case 2:
            return new CopyTwo(fromBuffer, toBuffer, indicesToCopy);

        case 3:
            return new CopyThree(fromBuffer, toBuffer, indicesToCopy);

        default: // 4 or more
            return new CopyAny(fromBuffer, toBuffer, indicesToCopy);
        }
    }

    protected static class CopyNone implements Runnable {
        @Override
        public void run() {
        }
    }

    protected static class CopyOne implements Runnable {
        protected final Object[] m_sourceTuple, m_targetTuple;
        protected final int m_from, m_to;

        public CopyOne(Object[] sourceTuple, Object[] targetTuple, int[][] indicesToCopy) {
            m_sourceTuple = sourceTuple;
            m_targetTuple = targetTuple;
            m_from = indicesToCopy[0][0];
            m_to = indicesToCopy[0][1];
        }

        @Override
        public void run() {
            m_targetTuple[m_to] = m_sourceTuple[m_from];
        }
    }

    protected static class CopyTwo implements Runnable {
        protected final Object[] m_sourceTuple, m_targetTuple;
        protected final int m_from0, m_to0;
        protected final int m_from1, m_to1;

        public CopyTwo(Object[] sourceTuple, Object[] targetTuple, int[][] indicesToCopy) {
            m_sourceTuple = sourceTuple;
            m_targetTuple = targetTuple;
            m_from0 = indicesToCopy[0][0];
            m_to0 = indicesToCopy[0][1];
            m_from1 = indicesToCopy[1][0];
            m_to1 = indicesToCopy[1][1];
        }

        @Override
        public void run() {
            m_targetTuple[m_to0] = m_sourceTuple[m_from0];
            m_targetTuple[m_to1] = m_sourceTuple[m_from1];
        }
    }

    protected static class CopyThree implements Runnable {
        protected final Object[] m_sourceTuple, m_targetTuple;
        protected final int m_from0, m_to0;
        protected final int m_from1, m_to1;
        protected final int m_from2, m_to2;

        public CopyThree(Object[] sourceTuple, Object[] targetTuple, int[][] indicesToCopy) {
            m_sourceTuple = sourceTuple;
            m_targetTuple = targetTuple;
            m_from0 = indicesToCopy[0][0];
            m_to0 = indicesToCopy[0][1];
            m_from1 = indicesToCopy[1][0];
            m_to1 = indicesToCopy[1][1];
            m_from2 = indicesToCopy[2][0];
            m_to2 = indicesToCopy[2][1];
        }

        @Override
        public void run() {
            m_targetTuple[m_to0] = m_sourceTuple[m_from0];
            m_targetTuple[m_to1] = m_sourceTuple[m_from1];
            m_targetTuple[m_to2] = m_sourceTuple[m_from2];
        }
    }

    protected static class CopyAny implements Runnable {
        protected final Object[] m_sourceTuple, m_targetTuple;
        protected final int[][] m_indicesToCopy;

        public CopyAny(Object[] sourceTuple, Object[] targetTuple, int[][] indicesToCopy) {
            m_sourceTuple = sourceTuple;
            m_targetTuple = targetTuple;
            m_indicesToCopy = indicesToCopy;
        }

        @Override
        public void run() {
            // Reverse order gives the same result because each target index appears once in the
            // tables this class builds.
            for (int i = m_indicesToCopy.length - 1; i >= 0; --i) {
                m_targetTuple[m_indicesToCopy[i][1]] = m_sourceTuple[m_indicesToCopy[i][0]];
            }
        }
    }

    /**
     * Notifies the monitor after start and after each advance, and before stopping, so it sees the
     * stream in a settled state.
     */
    protected static class Monitored extends PredicateExtensionNestedLoopJoin {
        protected final DatalogMonitor m_datalogMonitor;

        public Monitored(DatalogMonitor monitor, InterruptFlag interruptFlag, ProgramContext programContext, TupleStream outerLoopStream, PredicateExtension predicateExtension, NestedLoopExpressionCompiler expressionCompiler) throws KAON2Exception {
            super(monitor, interruptFlag, programContext, outerLoopStream, predicateExtension, expressionCompiler);
            m_datalogMonitor = monitor;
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

    public static PredicateExtensionNestedLoopJoin create(DatalogMonitor monitor, InterruptFlag interruptFlag, ProgramContext programContext, TupleStream outerLoopStream, PredicateExtension predicateExtension, NestedLoopExpressionCompiler expressionCompiler) throws KAON2Exception {
        // Without a monitor the plain class is used, so no per-tuple notification calls are made.
        if (monitor == null)
            return new PredicateExtensionNestedLoopJoin(monitor, interruptFlag, programContext, outerLoopStream, predicateExtension, expressionCompiler);
        else
            return new Monitored(monitor, interruptFlag, programContext, outerLoopStream, predicateExtension, expressionCompiler);
    }
}
