/*
 * Declares one visit overload per concrete tuple stream and evaluator type used in Datalog
 * evaluation, so an implementation handles each operator kind in its own method without type
 * tests. Java picks the overload from the argument's compile-time type. Every method returns void,
 * so any result has to be gathered in the visitor's own state.
 */
package org.semanticweb.kaon2.datalog;

import org.semanticweb.kaon2.datalog.equality.EqualityRewritingEvaluator;
import org.semanticweb.kaon2.datalog.equality.ExpandUnitEqualitiesTupleStream;
import org.semanticweb.kaon2.datalog.equality.RewriteByUnitEqualitiesTupleStream;
import org.semanticweb.kaon2.datalog.extension.NegatedPredicateExtensionNestedLoopJoin;
import org.semanticweb.kaon2.datalog.extension.PredicateExtensionNestedLoopJoin;
import org.semanticweb.kaon2.datalog.rules.DisjunctiveRuleEvaluator;
import org.semanticweb.kaon2.datalog.rules.HornRuleEvaluator;
import org.semanticweb.kaon2.datalog.rules.ProgramEvaluator;
import org.semanticweb.kaon2.datalog.rules.QueryStream;
import org.semanticweb.kaon2.datalog.rules.RecursiveBlockEvaluator;
import org.semanticweb.kaon2.datalog.stream.SingleTupleStream;

/** Visits operators. */
public interface OperatorVisitor {

    /* Tuple streams */

    public void visit(SingleTupleStream tupleStream);
    public void visit(PredicateExtensionNestedLoopJoin tupleStream);
    public void visit(NegatedPredicateExtensionNestedLoopJoin tupleStream);
    public void visit(ExpandUnitEqualitiesTupleStream tupleStream);
    public void visit(RewriteByUnitEqualitiesTupleStream tupleStream);

    /* Evaluators */

    public void visit(EqualityRewritingEvaluator evaluator);
    public void visit(ProgramEvaluator evaluator);
    public void visit(RecursiveBlockEvaluator evaluator);
    /**
     * The nested RuleInBlockEvaluator gets its own overload, separate from its enclosing
     * RecursiveBlockEvaluator.
     */
    public void visit(RecursiveBlockEvaluator.RuleInBlockEvaluator evaluator);
    public void visit(DisjunctiveRuleEvaluator evaluator);
    public void visit(HornRuleEvaluator evaluator);
    public void visit(QueryStream queryStream);
}
