/*
 * Evaluates one rule with a disjunctive head against a stream of body bindings, building one
 * ground disjunction per binding. For each binding it merges the disjunctions the body atoms
 * carry, adds the instantiated head atoms, drops tautologies, and either discards the result as
 * subsumed or saves it into the new-tuple extensions. The buffer and merge arrays are shared
 * scratch state reused across bindings, and per-run counters are reset at each execution. A
 * factory picks a plain or monitor-reporting variant depending on whether a monitor is given.
 */
package org.semanticweb.kaon2.datalog.rules;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.datalog.DatalogMonitor;
import org.semanticweb.kaon2.datalog.Evaluator;
import org.semanticweb.kaon2.datalog.OperatorVisitor;
import org.semanticweb.kaon2.datalog.ProgramContext;
import org.semanticweb.kaon2.datalog.TupleStream;
import org.semanticweb.kaon2.datalog.disjunction.DisjunctManager;
import org.semanticweb.kaon2.datalog.disjunction.DisjunctTable;
import org.semanticweb.kaon2.datalog.disjunction.GroundAtomComparator;
import org.semanticweb.kaon2.datalog.disjunction.GroundDisjunction;
import org.semanticweb.kaon2.datalog.disjunction.SubsumptionHelper;
import org.semanticweb.kaon2.datalog.extension.WritablePredicateExtension;

public class DisjunctiveRuleEvaluator implements Evaluator {
    protected final ProgramContext m_programContext;
    protected final Rule m_rule;

    protected final SubsumptionHelper m_subsumptionHelper;
    /**
     * Target extensions handed to the disjunction buffer when a non-subsumed disjunction is saved.
     */
    protected final WritablePredicateExtension[] m_newTuplesExtensions;
    /**
     * Single scratch disjunction reused for every binding; it is cleared at the start of each
     * iteration, so it never carries atoms from a previous binding.
     */
    protected final GroundDisjunction m_disjunctionBuffer;
    protected final DisjunctManager m_disjunctManager;
    protected final GroundAtomComparator m_atomOrdering;
    protected final AtomGenerator[] m_headAtomGenerators;
    protected final TupleStream m_bodyBindings;
    /**
     * One pair per body disjunction: element 0 is the tuple position holding a DisjunctTable,
     * element 1 the position holding its Integer index.
     */
    protected final int[][] m_bindingDisjunctionIndices;
    /**
     * Scratch arrays with one slot per pair in m_bindingDisjunctionIndices, overwritten for each
     * binding before the merge reads them.
     */
    protected final DisjunctTable[] m_mergeDisjunctTables;
    protected final Integer[] m_mergeDisjunctTablesIndices;

    protected int m_numberOfReceivedTuples;
    protected int m_numberOfReceivedTautologies;
    protected int m_numberOfReceivedSubsumed;

    public DisjunctiveRuleEvaluator(ProgramContext programContext, Rule rule, SubsumptionHelper subsumptionHelper,
                                    WritablePredicateExtension[] newTuplesExtensions, GroundDisjunction disjunctionBuffer,
                                    DisjunctManager disjunctManager, GroundAtomComparator atomOrdering,
                                    AtomGenerator[] headAtomGenerators, TupleStream bodyBindings,
                                    int[][] bindingDisjunctionIndices) {
        super();
        m_programContext=programContext;
        m_rule=rule;
        m_subsumptionHelper=subsumptionHelper;
        m_newTuplesExtensions=newTuplesExtensions;
        m_disjunctionBuffer=disjunctionBuffer;
        m_disjunctManager=disjunctManager;
        m_atomOrdering=atomOrdering;
        m_headAtomGenerators=headAtomGenerators;
        m_bodyBindings=bodyBindings;
        m_bindingDisjunctionIndices=bindingDisjunctionIndices;
        m_mergeDisjunctTables = new DisjunctTable[m_bindingDisjunctionIndices.length];
        m_mergeDisjunctTablesIndices = new Integer[m_bindingDisjunctionIndices.length];
    }

    /**
     * Counters are reset here, so the getters report only the most recent run.
     */
    public void execute() throws KAON2Exception {
        m_numberOfReceivedTuples = 0;
        m_numberOfReceivedTautologies = 0;
        m_numberOfReceivedSubsumed = 0;
        m_bodyBindings.start();
        try {
            // The buffer is fetched once and read for every binding, so the stream is expected to
            // refill this same array on each call to next().
            Object[] tuples = m_bodyBindings.tupleBuffer();
            while (!m_bodyBindings.afterLast()) {
                m_numberOfReceivedTuples++;
                // Merge the disjuncts of the mappings we got from the body.
                m_disjunctionBuffer.clear();
                // Gathers, for each body disjunction, the table and index found at its two
                // recorded tuple positions. With pairs {{3,4},{7,8}}, slot 1 gets tuples[7] and
                // tuples[8], and slot 0 gets tuples[3] and tuples[4].
                for (int disjuncts=m_bindingDisjunctionIndices.length-1; disjuncts>=0; --disjuncts) {
                    int[] bindingDisjunctionIndices = m_bindingDisjunctionIndices[disjuncts];
                    m_mergeDisjunctTables[disjuncts]=(DisjunctTable)tuples[bindingDisjunctionIndices[0]];
                    m_mergeDisjunctTablesIndices[disjuncts]=(Integer)tuples[bindingDisjunctionIndices[1]];
                }

                // The merge is given m_atomOrdering, and the head atoms below are inserted with
                // the same ordering, so the buffer's atoms all follow one comparator.
                m_disjunctionBuffer.mergeSortedDisjunctions(m_atomOrdering,m_mergeDisjunctTables,m_mergeDisjunctTablesIndices);

                // Generate the instantiated positive and negative atoms of the disjuncts.
                boolean tautology = false;
                for (AtomGenerator headAtomGenerator : m_headAtomGenerators) {
                    // The generator instantiates its atom from the current bindings and reports
                    // whether the result is an ordinary atom or makes the whole disjunction a
                    // tautology.
                    AtomGenerator.AtomType atomType=headAtomGenerator.transformBindings(tuples);
                    switch (atomType) {
                        case NORMAL_ATOM:
                            m_disjunctionBuffer.insertIntoSortedDisjunction(m_atomOrdering,headAtomGenerator.getPredicate(),headAtomGenerator.getTransformedTupleBuffer());
                            break;
                        case TAUTOLOGY:
                            // We got a tautology. Discard.
                            tautology=true;
                            break;
                    }
                    // One tautological head atom decides the whole binding, so the remaining
                    // generators are not run.
                    if (tautology) {
                        break;
                    }
                }

                if (tautology) {
                    m_numberOfReceivedTautologies++;
                    // The stream must be advanced before continue, otherwise the loop would see
                    // the same binding forever.
                    m_bodyBindings.next();
                    continue;
                }

                // A disjunction of size 1 cannot be subsumed. So, skip further subsumption checking.
                if (m_disjunctionBuffer.size()!=1 && m_disjunctionBuffer.isSubsumedBy(m_subsumptionHelper,m_programContext,m_disjunctManager)) {
                    m_numberOfReceivedSubsumed++;
                } else if (m_disjunctionBuffer.save(m_newTuplesExtensions,m_disjunctManager)) {
                    m_numberOfReceivedSubsumed++;
                }

                m_bodyBindings.next();
            }
        }
        finally {
            // Runs on normal exit and on any exception from the loop, so the stream is always
            // stopped once started.
            m_bodyBindings.stop();
        }
    }

    /**
     * Double dispatch: the visitor's overload for this evaluator type is chosen.
     */
    public void accept(OperatorVisitor visitor){
        visitor.visit(this);
    }

    public Rule getRule() {
        return m_rule;
    }

    public TupleStream getBodyBindings() {
        return m_bodyBindings;
    }

    public int getNumberOfReceivedTuples() {
        return m_numberOfReceivedTuples;
    }

    public int getNumberOfReceivedTautologies() {
        return m_numberOfReceivedTautologies;
    }

    public int getNumberOfReceivedSubsumed() {
        return m_numberOfReceivedSubsumed;
    }

    /**
     * Variant that reports the start and end of each run to a DatalogMonitor around the base
     * evaluation.
     */
    protected static class Monitored extends DisjunctiveRuleEvaluator {
        protected final DatalogMonitor m_datalogMonitor;

        public Monitored(DatalogMonitor datalogMonitor, ProgramContext programContext, Rule rule,
                         SubsumptionHelper subsumptionHelper, WritablePredicateExtension[] newTuplesExtensions,
                         GroundDisjunction disjunctionBuffer, DisjunctManager disjunctManager,
                         GroundAtomComparator groundAtomOrdering, AtomGenerator[] headAtomGenerators,
                         TupleStream bodyBindings, int[][] bindingDisjunctionIndices) {
            super(programContext, rule, subsumptionHelper, newTuplesExtensions, disjunctionBuffer, disjunctManager,
                    groundAtomOrdering, headAtomGenerators, bodyBindings, bindingDisjunctionIndices);
            m_datalogMonitor=datalogMonitor;
        }

        @Override
        public void execute() throws KAON2Exception {
            m_datalogMonitor.executionStarted(this);
            super.execute();
            // Not in a finally block, so if the base execution throws, executionEnding is not
            // called.
            m_datalogMonitor.executionEnding(this);
        }
    }

    public static DisjunctiveRuleEvaluator create(DatalogMonitor datalogMonitor,
                                                  ProgramContext programContext, Rule rule,
                                                  SubsumptionHelper subsumptionHelper,
                                                  WritablePredicateExtension[] newTuplesExtensions,
                                                  GroundDisjunction disjunctionBuffer,
                                                  DisjunctManager disjunctManager, GroundAtomComparator atomOrdering,
                                                  AtomGenerator[] headAtomGenerators, TupleStream bodyBindings,
                                                  int[][] bindingDisjunctionIndices) {
        // A null monitor selects the plain evaluator; any other value wraps execution with monitor
        // callbacks via Monitored.
        if (datalogMonitor==null) {
            return new DisjunctiveRuleEvaluator(programContext, rule,subsumptionHelper,newTuplesExtensions,disjunctionBuffer,disjunctManager,atomOrdering,headAtomGenerators,bodyBindings,bindingDisjunctionIndices);
        } else {
            return new Monitored(datalogMonitor, programContext, rule,subsumptionHelper,newTuplesExtensions,disjunctionBuffer,disjunctManager,atomOrdering,headAtomGenerators,bodyBindings,bindingDisjunctionIndices);
        }
    }
}
