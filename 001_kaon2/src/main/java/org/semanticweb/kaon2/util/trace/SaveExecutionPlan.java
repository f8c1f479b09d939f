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
 * Writes the execution plan to a file.
 *
 *
 */
public class SaveExecutionPlan implements DatalogMonitor {

    /**
     * The file to store the execution plan to.
     *
     */
    File m_executionPlanFile;
    
    /**
     * Constructs a new SaveExecutionPlan that writes the execution plan to the
     * file specified.
     *
     * @param executionPlanFile The file to where to write the execution plan.
     */
    public SaveExecutionPlan(File executionPlanFile) {
        m_executionPlanFile=executionPlanFile;
    }

    
    public ExecutionPlan notifyExecutionPlan(ExecutionPlan executionPlan) {
        try {
            executionPlan.save(m_executionPlanFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return executionPlan;
    }

    public void noitifyProgramCompiled(ProgramEvaluator sender) {
    }

    public void programEvaluatorStarted(ProgramEvaluator sender) {
    }

    public void programEvaluatorEnding(ProgramEvaluator sender) {
    }

    public void executionStarted(Evaluator sender) {
    }

    public void executionEnding(Evaluator sender) {
    }

    public void iterationCompleted(RecursiveBlockEvaluator sender) {
    }

    public void tupleStreamStarted(TupleStream tupleStream) {
    }

    public void tupleStreamStopping(TupleStream tupleStream) {
    }

    public void tupleStreamAdvanced(TupleStream tupleStream) {
    }

    
}
