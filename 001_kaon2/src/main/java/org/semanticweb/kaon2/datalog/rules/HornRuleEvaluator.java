package org.semanticweb.kaon2.datalog.rules;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.datalog.DatalogMonitor;
import org.semanticweb.kaon2.datalog.EmptyClauseException;
import org.semanticweb.kaon2.datalog.Evaluator;
import org.semanticweb.kaon2.datalog.OperatorVisitor;
import org.semanticweb.kaon2.datalog.TupleStream;
import org.semanticweb.kaon2.datalog.extension.WritablePredicateExtension;

public class HornRuleEvaluator implements Evaluator {
    protected final Rule m_rule;
    protected final WritablePredicateExtension m_headExtension;
    protected final AtomGenerator m_headAtomGenerator;
    protected final TupleStream m_bodyBindings;

    protected int m_numberOfReceivedTuples;
    protected int m_numberOfReceivedTautologies;
    protected int m_numberOfReceivedSubsumed;

    public HornRuleEvaluator(Rule rule, WritablePredicateExtension headExtension, AtomGenerator headAtomGenerator, TupleStream bodyBindings) {
        super();
        m_rule=rule;
        m_headExtension=headExtension;
        m_headAtomGenerator=headAtomGenerator;
        m_bodyBindings=bodyBindings;
    }

    public void execute() throws KAON2Exception {
        m_numberOfReceivedTuples = 0;
        m_numberOfReceivedTautologies = 0;
        m_numberOfReceivedSubsumed = 0;
        m_bodyBindings.start();
        try {
            Object[] transformedTupleBuffer = m_headAtomGenerator.getTransformedTupleBuffer();
            while (!m_bodyBindings.afterLast()) {
                m_numberOfReceivedTuples++;
                AtomGenerator.AtomType atomType = m_headAtomGenerator.transformBindings(m_bodyBindings.tupleBuffer());

                switch (atomType) {
                    case NORMAL_ATOM:
                        if (m_headExtension.addTuple(transformedTupleBuffer)) {
                            m_numberOfReceivedSubsumed++;
                        }
                        break;
                    case TAUTOLOGY:
                        m_numberOfReceivedTautologies++;
                        break;
                    case SUPERFLUOUS_ATOM:
                        throw new EmptyClauseException();
                }

                m_bodyBindings.next();
            }
        }
        finally {
            m_bodyBindings.stop();
        }
    }

    public void accept(OperatorVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * @return the rule being evaluated by this operator
     */
    public Rule getRule() {
        return m_rule;
    }

    /**
     * Returns the extension into which this operator writes newly derived tuples.
     * Note that some of the tuples may be subsumed.
     *
     * @return the extension to which this operator writes derived tuples
     */
    public WritablePredicateExtension getHeadExtension() {
        return m_headExtension;
    }

    /**
     * @return the number of derived tuples received from the operator feeding this operator
     *         with variable bindings
     */
    public int getNumberOfReceivedTuples() {
        return m_numberOfReceivedTuples;
    }

    /**
     * @return the number of derived tuples that were tautologies and for this reason were not added to the new extension.
     */
    public int getNumberOfReceivedTautologies() {
        return m_numberOfReceivedTautologies;
    }

    /**
     * @return the number of derived tuples for which adding to the head extension returned <code>true</code>
     */
    public int getNumberOfReceivedSubsumed() {
        return m_numberOfReceivedSubsumed;
    }

    public TupleStream getBodyBindings() {
        return m_bodyBindings;
    }

    protected static class Monitored extends HornRuleEvaluator {
        protected final DatalogMonitor m_datalogMonitor;

        public Monitored(DatalogMonitor datalogMonitor, Rule rule, WritablePredicateExtension headExtension, AtomGenerator headAtomGenerator, TupleStream bodyBindings) {
            super(rule,headExtension,headAtomGenerator,bodyBindings);
            m_datalogMonitor=datalogMonitor;
        }

        @Override
        public void execute() throws KAON2Exception {
            m_datalogMonitor.executionStarted(this);
            super.execute();
            m_datalogMonitor.executionEnding(this);
        }
    }

    public static HornRuleEvaluator create(DatalogMonitor datalogMonitor,
                                           Rule rule, WritablePredicateExtension headExtension,
                                           AtomGenerator headAtomGenerator, TupleStream bodyBindings) {
        if (datalogMonitor==null) {
            return new HornRuleEvaluator(rule,headExtension,headAtomGenerator,bodyBindings);
        } else {
           return new Monitored(datalogMonitor, rule, headExtension,headAtomGenerator,bodyBindings);
        }
    }
}
