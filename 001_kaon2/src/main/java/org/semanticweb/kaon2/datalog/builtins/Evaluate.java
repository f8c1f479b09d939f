/*
 * Implements the evaluate built-in, whose first argument is an expression string and whose last
 * argument receives or is checked against the computed result. Every position except the last must
 * be bound. selectTuples enforces this and returns a tuple stream, which is monitored when a
 * DatalogMonitor is given. Each stream yields at most one tuple per start: the bound values with
 * the result placed in the last slot. Expressions are parsed and evaluated through the owning
 * Builtins' expression manager.
 */
package org.semanticweb.kaon2.datalog.builtins;

import java.io.IOException;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.datalog.DatalogMonitor;
import org.semanticweb.kaon2.datalog.ExtensionalDatabase;
import org.semanticweb.kaon2.datalog.ProgramContext;
import org.semanticweb.kaon2.datalog.extension.PredicateExtension;
import org.semanticweb.kaon2.datalog.extension.PredicateExtensionTupleStream;

/**
 * Implements the predicate for evaluating expressions.
 */
public class Evaluate implements PredicateExtension {
    protected final Builtins m_builtins;
    protected final Predicate m_predicate;
    
    public Evaluate(Builtins builtins,int arity) {
        m_builtins=builtins;
        m_predicate=KAON2Manager.factory().nonOWLPredicate("http://kaon2.semanticweb.org/internal#evaluate",arity);
    }
    
    public Predicate getPredicate() {
        return m_predicate;
    }

    public ExtensionalDatabase getExtensionalDatabase() {
        return m_builtins;
    }

    public boolean getContainsDisjunctions() {
        return false;
    }

    public int getActualArity() {
        return m_predicate.getArity();
    }

    public boolean isBuiltIn() {
        return true;
    }

    /**
     * Returns -5 if any position before the last is unbound or the expression contains a dummy;
     * otherwise arity when the last position is bound and arity-1 when it is free. For arity 3,
     * that is 3 when all are bound and 2 when the last is free.
     */
    public int getBindingGoodness(Literal literal,boolean[] bindingPattern) {
        for (int i=0;i<bindingPattern.length-1;i++)
            if (bindingPattern[i]==false)
                return -5;
        if (m_builtins.containsDummyExpression(literal))
            return -5;
        return bindingPattern.length-(bindingPattern[bindingPattern.length-1]==true ? 0 : 1);
    }

    public PredicateExtensionTupleStream selectTuples(DatalogMonitor datalogMonitor,ProgramContext programContext,boolean[] boundPositions,int[][] unboundEqualIndices) throws KAON2Exception {
        // Because && binds tighter than ||, this rejects a non-empty unboundEqualIndices or a null
        // boundPositions.
        if (unboundEqualIndices!=null && unboundEqualIndices.length!=0 || boundPositions==null)
            throw new KAON2Exception("For kaon2:evaluate all but the last value should be bound.");
        for (int i=0;i<boundPositions.length-1;i++)
            if (boundPositions[i]==false)
                throw new KAON2Exception("For kaon2:evaluate all but the last value should be bound.");
        if (datalogMonitor==null)
            return new EvaluateTupleStream(boundPositions);
        else
            return new EvaluateTupleStreamMonitored(datalogMonitor,boundPositions);
    }
    
    /**
     * The caller fills the bound values buffer and then calls start. The single answer, if any, is
     * read from tupleBuffer until next or stop.
     */
    protected class EvaluateTupleStream implements PredicateExtensionTupleStream {
        protected final boolean[] m_boundPositions;
        protected final Object[] m_boundValues;
        protected final Object[] m_tupleBuffer;
        protected boolean m_afterLast;
        protected int m_numberOfConsumedTuples;
        
        public EvaluateTupleStream(boolean[] boundPositions) {
            m_boundPositions=boundPositions;
            m_boundValues=new Object[getActualArity()];
            m_tupleBuffer=new Object[getActualArity()];
            // The stream is empty until start computes a result.
            m_afterLast=true;
        }
        
        public PredicateExtension getPredicateExtension() {
            return Evaluate.this;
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
            return getActualArity();
        }

        public void start() {
            m_numberOfConsumedTuples=0;
            m_afterLast=true;
            // If the first bound value is not a String, the stream stays empty.
            if (m_boundValues[0] instanceof String) {
                String expressionString=(String)m_boundValues[0];
                try {
                    // The evaluator receives the whole bound-values array, including the
                    // expression string at index 0 and the last slot.
                    Object result=m_builtins.m_expressionManager.getEvaluator(expressionString).evaluate(m_boundValues);
                    int size=m_boundPositions.length;
                    // A free last position always produces the result. A bound one produces a
                    // tuple only if it equals the result: with a bound 5, a result of 5 gives one
                    // tuple and 6 gives none.
                    if (!m_boundPositions[size-1] || result.equals(m_boundValues[size-1])) {
                        // Copies the bound values and then overwrites the last slot, so the
                        // emitted tuple carries the computed result.
                        System.arraycopy(m_boundValues,0,m_tupleBuffer,0,size);
                        m_tupleBuffer[size-1]=result;
                        m_afterLast=false;
                    }
                } catch (IOException e) {
                } catch (KAON2Exception e) {
                }
            }
        }

        public void stop() {
            m_afterLast=true;
        }

        public Object[] tupleBuffer() {
            return m_tupleBuffer;
        }

        public boolean afterLast() {
            return m_afterLast;
        }

        /**
         * Ends the stream after a single tuple, because evaluation produces at most one answer.
         */
        public void next() {
            ++m_numberOfConsumedTuples;
            m_afterLast=true;
        }

        public int getNumberOfConsumedTuples() {
            return m_numberOfConsumedTuples;
        }
    }

    /**
     * Reports start after the result is computed and reports stopping before the state is cleared,
     * so the monitor sees the stream's live state.
     */
    protected class EvaluateTupleStreamMonitored extends EvaluateTupleStream {
        protected final DatalogMonitor m_datalogMonitor;

        public EvaluateTupleStreamMonitored(DatalogMonitor datalogMonitor,boolean[] boundPositions) {
            super(boundPositions);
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
}
