/*
 * Implements the binary identity built-in, which holds when both bound arguments resolve through
 * the UnitEqualityManager to the same replacement object, or to equal ones. Both positions must be
 * bound, and getBindingGoodness heavily penalises any other pattern. Builtins registers one
 * instance at construction. Its tuple stream yields at most one tuple, which is the bound values
 * themselves, and a monitored subclass reports start, stop and next to a DatalogMonitor.
 */
package org.semanticweb.kaon2.datalog.builtins;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.NonOWLPredicate;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.datalog.DatalogMonitor;
import org.semanticweb.kaon2.datalog.ExtensionalDatabase;
import org.semanticweb.kaon2.datalog.ProgramContext;
import org.semanticweb.kaon2.datalog.equality.UnitEqualityManager;
import org.semanticweb.kaon2.datalog.extension.PredicateExtension;
import org.semanticweb.kaon2.datalog.extension.PredicateExtensionTupleStream;

/**
 * Implements the identity predicate.
 */
public class Identity implements PredicateExtension {
    /**
     * Shared predicate of arity 2; Builtins uses this instance as the map key.
     */
    public static final NonOWLPredicate IDENTITY=KAON2Manager.factory().nonOWLPredicate("http://kaon2.semanticweb.org/internal#Idenitity",2);
    
    protected final ExtensionalDatabase m_extensionalDatabase;
    protected final UnitEqualityManager m_unitEqualityManager;
    
    public Identity(ExtensionalDatabase extensionalDatabase,UnitEqualityManager unitEqualityManager) {
        m_extensionalDatabase=extensionalDatabase;
        m_unitEqualityManager=unitEqualityManager;
    }
    
    public Predicate getPredicate() {
        return IDENTITY;
    }

    public ExtensionalDatabase getExtensionalDatabase() {
        return m_extensionalDatabase;
    }

    public boolean getContainsDisjunctions() {
        return false;
    }

    public int getActualArity() {
        return 2;
    }

    public boolean isBuiltIn() {
        return true;
    }

    /**
     * Scores 2 only when both arguments are bound. The -1000 score pushes the planner to use this
     * literal only after both variables are bound.
     */
    public int getBindingGoodness(Literal literal,boolean[] bindingPattern) {
        if (bindingPattern[0] && bindingPattern[1])
            return 2;
        else
            return -1000;
    }

    public PredicateExtensionTupleStream selectTuples(DatalogMonitor datalogMonitor,ProgramContext programContext,boolean[] boundPositions,int[][] unboundEqualIndices) throws KAON2Exception {
        // Accepts the call only when both positions are bound and no unbound-equal indices are
        // given; otherwise it throws.
        if (unboundEqualIndices!=null && unboundEqualIndices.length!=0 || boundPositions==null || boundPositions[0]==false || boundPositions[1]==false )
            throw new KAON2Exception("For kaon2:Identity all values should be unbound.");
        if (datalogMonitor==null)
            return new IdentityTupleStream();
        else
            return new IdentityTupleStreamMonitored(datalogMonitor);
    }
    
    /**
     * Single array returned by every stream's getBoundPositions, so it is shared across streams.
     */
    protected static boolean[] ALL_BOUND=new boolean[] { true,true };
    
    /**
     * Produces no new values, so the bound values buffer doubles as the tuple buffer.
     */
    protected class IdentityTupleStream implements PredicateExtensionTupleStream {
        protected final Object[] m_boundValues;
        protected boolean m_afterLast;
        protected int m_numberOfConsumedTuples;
        
        public IdentityTupleStream() {
            m_boundValues=new Object[getActualArity()];
            m_afterLast=true;
        }

        public PredicateExtension getPredicateExtension() {
            return Identity.this;
        }

        public boolean[] getBoundPositions() {
            return ALL_BOUND;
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
            // Both arguments are mapped to their replacement objects, so values that the equality
            // manager has merged compare as identical.
            Object leftReplacement=m_unitEqualityManager.getReplacementObject(m_boundValues[0]);
            Object rightReplacement=m_unitEqualityManager.getReplacementObject(m_boundValues[1]);
            // The stream is non-empty when the replacements are the same reference or equal. Two
            // null replacements share a reference and give one tuple, while a null left against a
            // non-null right gives none.
            m_afterLast=(leftReplacement!=rightReplacement && (leftReplacement==null|| leftReplacement.equals(rightReplacement)==false));
        }

        public void stop() {
            m_afterLast=true;
        }

        public Object[] tupleBuffer() {
            return m_boundValues;
        }

        public boolean afterLast() {
            return m_afterLast;
        }

        /**
         * Ends the stream after its one possible tuple.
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
     * Notifies the monitor after start and next, and before stop clears the state.
     */
    protected class IdentityTupleStreamMonitored extends IdentityTupleStream {
        protected final DatalogMonitor m_datalogMonitor;
        
        public IdentityTupleStreamMonitored(DatalogMonitor datalogMonitor) {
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
