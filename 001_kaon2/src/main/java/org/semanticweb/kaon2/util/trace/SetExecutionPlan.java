package org.semanticweb.kaon2.util.trace;

import java.io.File;
import java.io.IOException;

import org.semanticweb.kaon2.datalog.DatalogMonitor;
import org.semanticweb.kaon2.datalog.Evaluator;
import org.semanticweb.kaon2.datalog.TupleStream;
import org.semanticweb.kaon2.datalog.rules.ExecutionPlan;
import org.semanticweb.kaon2.datalog.rules.ProgramEvaluator;
import org.semanticweb.kaon2.datalog.rules.RecursiveBlockEvaluator;

/**
 * Reads the execution plan from a file instead of using the one passed in.
 *
 */
public class SetExecutionPlan implements DatalogMonitor {

    /**
     * The file to read the execution plan from.
     *
     */
    protected final File m_executionPlanFile;
    
    /**
     * Constructs a new SetExecutionPlan from the file specified.
     *
     * @param executionPlanFile The file to read the execution plan from.
     */
    public SetExecutionPlan(File executionPlanFile) {
        m_executionPlanFile=executionPlanFile;
    }

    
    public ExecutionPlan notifyExecutionPlan(ExecutionPlan instead) {
        try {
            instead=ExecutionPlan.load(m_executionPlanFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return instead;
    }

    public void noitifyProgramCompiled(ProgramEvaluator sender) {
        // does nothing by default
    }

    public void programEvaluatorStarted(ProgramEvaluator sender) {
        // does nothing by default
    }

    public void programEvaluatorEnding(ProgramEvaluator sender) {
        // does nothing by default
    }

    public void executionStarted(Evaluator sender) {
        // does nothing by default
    }

    public void executionEnding(Evaluator sender) {
        // does nothing by default
    }

    public void iterationCompleted(RecursiveBlockEvaluator sender) {
        // does nothing by default
    }

    public void tupleStreamStarted(TupleStream tupleStream) {
        // does nothing by default
    }

    public void tupleStreamStopping(TupleStream tupleStream) {
        // does nothing by default
    }

    public void tupleStreamAdvanced(TupleStream tupleStream) {
        // does nothing by default
    }

    
}
