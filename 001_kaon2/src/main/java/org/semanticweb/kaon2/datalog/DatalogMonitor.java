package org.semanticweb.kaon2.datalog;

import org.semanticweb.kaon2.datalog.rules.ExecutionPlan;
import org.semanticweb.kaon2.datalog.rules.ProgramEvaluator;
import org.semanticweb.kaon2.datalog.rules.RecursiveBlockEvaluator;

/** A monitor of datalog evaluation for profiling. */
public interface DatalogMonitor {
    /** Notify a new {@link ExecutionPlan}.
     * @param plan the new execution plan.
     * @return an execution plan.
     */
    public ExecutionPlan notifyExecutionPlan(ExecutionPlan plan);
    /** Notify a compilation of a {@link ProgramEvaluator}. */
    public void noitifyProgramCompiled(ProgramEvaluator evaluator);
    /** Notify the program evaluator has started. */
    public void programEvaluatorStarted(ProgramEvaluator evaluator);
    /** Notify the program evaluator is ending. */
    public void programEvaluatorEnding(ProgramEvaluator evaluator);
    /** Notify that an evaluator has started execution. */
    public void executionStarted(Evaluator evaluator);
    /** Notify that execution of an evaluator is ending. */
    public void executionEnding(Evaluator evaluator);
    /** Notify that an iteration of computing new consequences has been completed. */
    public void iterationCompleted(RecursiveBlockEvaluator block);
    /** Notify that a tuple stream of an execution plan was started. */
    public void tupleStreamStarted(TupleStream stream);
    /** Notify that a tuple stream of an execution plan is stopping. */
    public void tupleStreamStopping(TupleStream stream);
    /** Notify that a tuple stream of an execution plan was advanced by a call to <code>next()</code>. */
    public void tupleStreamAdvanced(TupleStream stream);
}
