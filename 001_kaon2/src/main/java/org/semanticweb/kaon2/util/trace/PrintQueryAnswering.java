/*
 * Traces datalog program evaluation to a PrintWriter as a DatalogMonitor, and pauses evaluation at
 * the start of each recursive block and after each of its iterations to read commands from
 * standard input. When a program evaluator starts, the per-run state is reset and a visitor walks
 * the operator tree, recording each predicate whose extension is the inner side of a nested-loop
 * join under its string name. When a Horn or disjunctive rule evaluator finishes, its tuple counts
 * are printed, both accumulated over the run and for that execution, followed by the rule. The
 * command loop accepts "c" to continue and "e <name>" to open a viewer on a recorded predicate's
 * extension. programEvaluatorStarted must run before executionEnding or the command loop, because
 * they read the maps and managers it sets up.
 */
package org.semanticweb.kaon2.util.trace;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.datalog.DatalogMonitor;
import org.semanticweb.kaon2.datalog.Evaluator;
import org.semanticweb.kaon2.datalog.ExtensionalManager;
import org.semanticweb.kaon2.datalog.Operator;
import org.semanticweb.kaon2.datalog.OperatorVisitor;
import org.semanticweb.kaon2.datalog.PredicateIndex;
import org.semanticweb.kaon2.datalog.PredicateInfo;
import org.semanticweb.kaon2.datalog.TupleStream;
import org.semanticweb.kaon2.datalog.equality.EqualityRewritingEvaluator;
import org.semanticweb.kaon2.datalog.equality.ExpandUnitEqualitiesTupleStream;
import org.semanticweb.kaon2.datalog.equality.RewriteByUnitEqualitiesTupleStream;
import org.semanticweb.kaon2.datalog.extension.NegatedPredicateExtensionNestedLoopJoin;
import org.semanticweb.kaon2.datalog.extension.PredicateExtension;
import org.semanticweb.kaon2.datalog.extension.PredicateExtensionNestedLoopJoin;
import org.semanticweb.kaon2.datalog.rules.DisjunctiveRuleEvaluator;
import org.semanticweb.kaon2.datalog.rules.ExecutionPlan;
import org.semanticweb.kaon2.datalog.rules.HornRuleEvaluator;
import org.semanticweb.kaon2.datalog.rules.ProgramEvaluator;
import org.semanticweb.kaon2.datalog.rules.QueryStream;
import org.semanticweb.kaon2.datalog.rules.RecursiveBlockEvaluator;
import org.semanticweb.kaon2.datalog.stream.SingleTupleStream;
import org.semanticweb.kaon2.gui.querymonitor.ExtensionViewer;

/**
 * Prints the execution of a datalog and allows exploration of its intermediate
 * results through the GUI.
 * 
 */
public class PrintQueryAnswering implements DatalogMonitor {

    /**
     * Counters for one evaluator: the m_total fields accumulate over every execution of that
     * evaluator in a run, while the other three hold only the numbers from its most recent
     * execution.
     */
    protected static class EvaluatorInfo {
        public int m_totalReceivedTuples;
        public int m_totalReceivedTautologies;
        public int m_totalReceivedSubsumed;

        public int m_receivedTuples;
        public int m_receivedTautologies;
        public int m_receivedSubsumed;
    }

    protected final PrintWriter m_out;
    protected final Namespaces m_namespaces;
    /**
     * Created once per monitor over System.in, so any input buffered but not yet consumed carries
     * over from one command loop to the next.
     */
    protected final BufferedReader m_in;

    /**
     * Reset to 0 when a program starts and incremented before the banner is printed, so the first
     * block of a run is reported as block 1.
     */
    protected int m_currentRecursionBlock;
    /**
     * Set to 1 when a block starts and incremented after each completed iteration, so iterations
     * are numbered 1, 2, 3 within each block.
     */
    protected int m_currentRecursionBlockIteration;
    /**
     * Decides whether rule lines printed by executionEnding are indented by four spaces.
     */
    protected boolean m_inRecursionBlock;
    /**
     * Replaced with a new empty map at each program start, so the totals count only the current
     * run.
     */
    protected Map<Evaluator,EvaluatorInfo> m_evaluatorInfos;
    /**
     * Keyed by predicate.toString(); the "e" command expands the typed name through the namespaces
     * before looking it up here.
     */
    protected Map<String,Predicate> m_namesToPredicates;
    /**
     * Taken from the program evaluator at start; the "e" command resolves a predicate to its
     * PredicateInfo through it.
     */
    protected ExtensionalManager m_extensionalManager;
    protected PredicateIndex m_predicateIndex;

    public PrintQueryAnswering( PrintWriter out, Namespaces namespaces ) {
        m_out = out;
        m_namespaces = namespaces;
        m_in = new BufferedReader( new InputStreamReader( System.in ) );
    }

    @Override
    public ExecutionPlan notifyExecutionPlan( ExecutionPlan plan ) {
        return plan;
    }

    @Override
    public void noitifyProgramCompiled( ProgramEvaluator evaluator ) {
        m_out.println( "Program compiled." );
    }

    @Override
    public void programEvaluatorStarted( ProgramEvaluator evaluator ) {
        m_out.println( "Starting program evaluator." );
        // Fresh maps and counters for every run; m_currentRecursionBlockIteration is not reset
        // here because each block start sets it.
        m_evaluatorInfos = new HashMap<Evaluator,EvaluatorInfo>();
        m_namesToPredicates = new HashMap<String,Predicate>();
        m_extensionalManager = evaluator.getExtensionalManager();
        m_predicateIndex = evaluator.getPredicateIndex();
        m_currentRecursionBlock = 0;
        m_inRecursionBlock = false;

        // Walks the whole operator tree once, so that the "e" command can later find predicates by
        // name; only the inner extensions of nested-loop joins are recorded.
        evaluator.accept( new OperatorVisitor() {

            @Override
            public void visit( SingleTupleStream stream ) {
                // nothing to do
            }

            @Override
            public void visit( PredicateExtensionNestedLoopJoin join ) {
                // The inner side supplies the predicate to record, and the outer side is followed
                // through visit(TupleStream), which descends only into Operator streams.
                notifyExtension( join.getInnerLoopStream()
                        .getPredicateExtension() );
                visit( join.getOuterLoopStream() );
            }

            @Override
            public void visit( NegatedPredicateExtensionNestedLoopJoin join ) {
                notifyExtension( join.getInnerLoopStream()
                        .getPredicateExtension() );
                visit( join.getOuterLoopStream() );
            }

            @Override
            public void visit( ExpandUnitEqualitiesTupleStream stream ) {
                // The equality stream is a wrapper and contributes no predicate itself, so the
                // walk goes straight on to its source.
                visit( stream.getSourceTupleStream() );
            }

            @Override
            public void visit( RewriteByUnitEqualitiesTupleStream stream ) {
                visit( stream.getSourceTupleStream() );
            }

            // The walk does not descend below this evaluator, so no predicates underneath it are
            // recorded.
            @Override
            public void visit( EqualityRewritingEvaluator evaluator ) {
                // nothing to do
            }

            @Override
            public void visit( ProgramEvaluator evaluator ) {
                Evaluator[] evaluators = evaluator.getEvaluators();
                for( Evaluator child : evaluators )
                    child.accept( this );
            }

            @Override
            public void visit( RecursiveBlockEvaluator evaluator ) {
                RecursiveBlockEvaluator.RuleInBlockEvaluator[] ruleEvaluators = evaluator
                        .getRuleEvaluators();
                for( RecursiveBlockEvaluator.RuleInBlockEvaluator ruleEvaluator : ruleEvaluators )
                    ruleEvaluator.accept( this );
            }

            @Override
            public void visit( RecursiveBlockEvaluator.RuleInBlockEvaluator evaluator ) {
                Evaluator[] ruleEvaluators = evaluator.getRuleEvaluators();
                for( Evaluator ruleEvaluator : ruleEvaluators )
                    ruleEvaluator.accept( this );
            }

            @Override
            public void visit( DisjunctiveRuleEvaluator evaluator ) {
                visit( evaluator.getBodyBindings() );
            }

            @Override
            public void visit( HornRuleEvaluator evaluator ) {
                visit( evaluator.getBodyBindings() );
            }

            @Override
            public void visit( QueryStream stream ) {
                // Follows the query stream into its own program evaluator, so predicates of that
                // nested program are recorded too.
                stream.getProgramEvaluator().accept( this );
            }

            // A second predicate with the same string form replaces the earlier entry under that
            // name.
            protected void notifyExtension( PredicateExtension extension ) {
                Predicate predicate = extension.getPredicate();
                m_namesToPredicates.put( predicate.toString(), predicate );
            }

            // Streams that are not Operators are skipped, and nothing below them is recorded.
            protected void visit( TupleStream stream ) {
                if( stream instanceof Operator )
                    ((Operator)stream).accept( this );
            }

        } );
    }

    @Override
    public void programEvaluatorEnding( ProgramEvaluator evaluator ) {
        m_out.println( "Ending program evaluator." );
    }

    @Override
    public void executionStarted( Evaluator evaluator ) {
        // Starting a recursive block blocks the evaluating thread in commandLoop until "c" is
        // entered or input ends.
        if( evaluator instanceof RecursiveBlockEvaluator ) {
            m_currentRecursionBlock++;
            m_currentRecursionBlockIteration = 1;
            m_inRecursionBlock = true;
            m_out.println( "==== STARTING RECURSIVE BLOCK "
                    + ( m_currentRecursionBlock + " ====" ) );
            commandLoop();
        }
        else if( evaluator instanceof RecursiveBlockEvaluator.RuleInBlockEvaluator ) {
            // Leaves a blank line before the output for each rule inside a block.
            m_out.println();
        }
    }

    @Override
    public void executionEnding( Evaluator evaluator ) {
        if( evaluator instanceof RecursiveBlockEvaluator ) {
            m_out.println( "==== ENDING RECURSIVE BLOCK "
                    + ( m_currentRecursionBlock + " ====" ) );
            m_inRecursionBlock = false;
        }
        else if( ( evaluator instanceof HornRuleEvaluator )
                || ( evaluator instanceof DisjunctiveRuleEvaluator ) ) {

            // Created on first use, so the totals start from zero the first time this evaluator
            // ends.
            EvaluatorInfo evaluatorInfo = getEvaluatorInfo( evaluator );

            Rule rule;
            if( evaluator instanceof HornRuleEvaluator ) {
                HornRuleEvaluator hre = (HornRuleEvaluator)evaluator;
                rule = hre.getRule();
                evaluatorInfo.m_receivedTuples = hre
                        .getNumberOfReceivedTuples();
                evaluatorInfo.m_receivedTautologies = hre
                        .getNumberOfReceivedTautologies();
                evaluatorInfo.m_receivedSubsumed = hre
                        .getNumberOfReceivedSubsumed();
            }
            else {
                DisjunctiveRuleEvaluator dre = (DisjunctiveRuleEvaluator)evaluator;
                rule = dre.getRule();
                evaluatorInfo.m_receivedTuples = dre
                        .getNumberOfReceivedTuples();
                evaluatorInfo.m_receivedTautologies = dre
                        .getNumberOfReceivedTautologies();
                evaluatorInfo.m_receivedSubsumed = dre
                        .getNumberOfReceivedSubsumed();
            }

            // For example, executions receiving 5 and then 3 tuples report totals of 5 and then 8,
            // while the second part of the line shows 3.
            evaluatorInfo.m_totalReceivedTuples += evaluatorInfo.m_receivedTuples;
            evaluatorInfo.m_totalReceivedTautologies += evaluatorInfo.m_receivedTautologies;
            evaluatorInfo.m_totalReceivedSubsumed += evaluatorInfo.m_receivedSubsumed;

            if( m_inRecursionBlock )
                m_out.print( "    " );
            String totalState = evaluatorState(
                    evaluatorInfo.m_totalReceivedTuples,
                    evaluatorInfo.m_totalReceivedTautologies,
                    evaluatorInfo.m_totalReceivedSubsumed );
            String receivedState = evaluatorState(
                    evaluatorInfo.m_receivedTuples,
                    evaluatorInfo.m_receivedTautologies,
                    evaluatorInfo.m_receivedSubsumed );
            // The line reads like "N:8, T:0, S:1     /N:3, T:0, S:0     " followed by the rule,
            // because each state is padded to 18 characters.
            m_out.print( totalState + "/" + receivedState );
            m_out.print( "    " );
            PrintReasoning.print( m_out, m_namespaces, rule );
            m_out.println();
        }
    }

    /**
     * Formats the new-tuple, tautology and subsumed counts as "N:a, T:b, S:c", padded with spaces
     * to 18 characters; a longer string is left as it is, not cut.
     */
    protected String evaluatorState( int numberNewTuples,
            int numberTautologies, int numberSubsumed ) {
        return PrintReasoning.padd(
                "N:" + numberNewTuples + ", T:" + numberTautologies + ", S:"
                        + numberSubsumed, 18 );
    }

    @Override
    public void iterationCompleted( RecursiveBlockEvaluator evaluator ) {
        // Prints the number of the iteration that has just finished, then advances the counter and
        // waits for commands before the next iteration.
        m_out.println( "  ---- Iteration " + m_currentRecursionBlockIteration
                + " completed ----" );
        m_currentRecursionBlockIteration++;
        commandLoop();
    }

    @Override
    public void tupleStreamStarted( TupleStream stream ) {
        // nothing to do
    }

    @Override
    public void tupleStreamStopping( TupleStream stream ) {
        // nothing to do
    }

    @Override
    public void tupleStreamAdvanced( TupleStream stream ) {
        // nothing to do
    }

    /**
     * Returns the counters for an evaluator, creating and storing an empty set the first time that
     * evaluator is seen.
     */
    protected EvaluatorInfo getEvaluatorInfo( Evaluator evaluator ) {
        EvaluatorInfo info = m_evaluatorInfos.get( evaluator );
        if( info == null ) {
            info = new EvaluatorInfo();
            m_evaluatorInfos.put( evaluator, info );
        }
        return info;
    }

    /**
     * Prompts and replies go to System.out, not m_out. The loop returns on "c", at end of input
     * (readLine returns null) or on an IOException, and any other input prints "Invalid command."
     * and prompts again.
     */
    protected void commandLoop() {
        String line;
        while( true ) {
            try {
                System.out.print( "> " );
                System.out.flush();
                line = m_in.readLine();
                if( line == null )
                    break;
                // Trimming lets " c " count as continue, but it also turns "e " with no name into
                // "e", which then falls through as an invalid command.
                line = line.trim();
                if( "c".equals( line ) ) {
                    System.out.println( "Continuing..." );
                    System.out.println();
                    break;
                }
                if( line.startsWith( "e " ) ) {
                    String name = line.substring( 2 ).trim();
                    // The typed name may be abbreviated; expanding it makes it match the
                    // toString() keys recorded during the visitor walk.
                    String expandedName = m_namespaces.expandString( name );
                    Predicate predicate = m_namesToPredicates.get( expandedName );
                    if( predicate == null ) {
                        System.out.println( "Predicate " + name
                                + " not found." );
                        continue;
                    }
                    PredicateInfo predicateInfo;
                    try {
                        // A lookup failure prints the stack trace and goes back to the prompt
                        // without leaving the loop.
                        predicateInfo = m_extensionalManager
                                .getPredicateInfo( predicate );
                    }
                    catch( KAON2Exception e1 ) {
                        e1.printStackTrace();
                        continue;
                    }
                    // Only PredicateExtension data can be shown in the viewer; other kinds of
                    // PredicateInfo are reported and skipped.
                    if( !( predicateInfo instanceof PredicateExtension ) ) {
                        System.out
                                .println( "Predicate "
                                        + name
                                        + " is not handled by an predicate extension extensional database." );
                        continue;
                    }
                    PredicateExtension extension = (PredicateExtension)predicateInfo;
                    try {
                        // Opens the viewer with the name exactly as typed and brings it to the
                        // front; the loop prompts again at once without waiting for the window.
                        new ExtensionViewer( extension, m_namespaces,
                                m_predicateIndex, name ).toFront();
                    }
                    catch( KAON2Exception e1 ) {
                        e1.printStackTrace();
                    }
                    continue;
                }

                System.out.println( "Invalid command." );
                System.out.println();
            }
            catch( IOException e ) {
                // ignore
                break;
            }
        }
    }
}
