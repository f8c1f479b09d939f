/*
 * Prints the SQL statement of each JDBCTupleStream to the given PrintWriter as the stream starts,
 * followed by a blank line; every other monitor event is ignored and the execution plan is
 * returned unchanged.
 */
package org.semanticweb.kaon2.util.trace;

import java.io.PrintWriter;

import org.semanticweb.kaon2.datalog.DatalogMonitor;
import org.semanticweb.kaon2.datalog.Evaluator;
import org.semanticweb.kaon2.datalog.TupleStream;
import org.semanticweb.kaon2.datalog.jdbc.JDBCTupleStream;
import org.semanticweb.kaon2.datalog.rules.ExecutionPlan;
import org.semanticweb.kaon2.datalog.rules.ProgramEvaluator;
import org.semanticweb.kaon2.datalog.rules.RecursiveBlockEvaluator;

/**
 * Prints generated SQL statements.
 * 
 */
public class PrintQueryAnsweringSQL implements DatalogMonitor {

    /**
     * Destination for the SQL text; it is never flushed here.
     */
    protected final PrintWriter m_out;

    public PrintQueryAnsweringSQL( PrintWriter out ) {
        m_out = out;
    }

    @Override
    public ExecutionPlan notifyExecutionPlan( ExecutionPlan plan ) {
        return plan;
    }

    @Override
    public void noitifyProgramCompiled( ProgramEvaluator evaluator ) {
        // nothing to do
    }

    @Override
    public void programEvaluatorStarted( ProgramEvaluator evaluator ) {
        // nothing to do
    }

    @Override
    public void programEvaluatorEnding( ProgramEvaluator evaluator ) {
        // nothing to do
    }

    @Override
    public void executionStarted( Evaluator evaluator ) {
        // nothing to do
    }

    @Override
    public void executionEnding( Evaluator evaluator ) {
        // nothing to do
    }

    @Override
    public void iterationCompleted( RecursiveBlockEvaluator evaluator ) {
        // nothing to do
    }

    @Override
    public void tupleStreamStarted( TupleStream stream ) {
        // Streams of other types, and JDBC streams whose statement is null, print nothing.
        if( stream instanceof JDBCTupleStream ) {
            String sql = ( (JDBCTupleStream)stream ).getSQLStatement();
            if( sql != null ) {
                m_out.println( sql );
                m_out.println();
            }
        }
    }

    @Override
    public void tupleStreamStopping( TupleStream stream ) {
        // nothing to do
    }

    @Override
    public void tupleStreamAdvanced( TupleStream stream ) {
        // nothing to do
    }
}
