/*
 * Serves as the base for extensional databases that keep one PredicateExtension per predicate; a
 * subclass supplies only getPredicateExtension. A conjunction of literals becomes a chain of
 * nested-loop joins in which the stream built so far is the outer loop of the next join. One
 * NestedLoopExpressionCompiler is shared by the whole chain and advances by one literal per join.
 */
package org.semanticweb.kaon2.datalog.extension;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.datalog.DatalogMonitor;
import org.semanticweb.kaon2.datalog.ExtensionalDatabase;
import org.semanticweb.kaon2.datalog.PredicateInfo;
import org.semanticweb.kaon2.datalog.ProgramContext;
import org.semanticweb.kaon2.datalog.TupleStream;
import org.semanticweb.kaon2.datalog.stream.SingleTupleStream;
import org.semanticweb.kaon2.util.InterruptFlag;

public abstract class PredicateExtensionExtensionalDatabase implements ExtensionalDatabase {
    protected final static Variable[] NO_BINDINGS = new Variable[0];
    protected final static boolean[] TWO_BOUND_POSITIONS = new boolean[] { true, true };

    @Override
    public PredicateInfo getPredicateInfo(Predicate predicate) {
        return getPredicateExtension(predicate);
    }

    @Override
    public int getLiteralGoodness(Literal literal) {
        if (getPredicateExtension(literal.getPredicate()) == null)
            return -1;

        return 10;
    }

    @Override
    public TupleStream createTupleStream(DatalogMonitor monitor, InterruptFlag interruptFlag, ProgramContext programContext, Literal[] literals, TupleStream inputLoopStream, Variable[] boundVariables, Variable[] neededVariables, int hiddenVariableStartIndex) throws KAON2Exception {
        // PredicateExtensionNestedLoopJoin reads the compiler's tables while it is being
        // constructed, and compileNextLiteral replaces those tables, so each join is created
        // before the compiler advances.
        NestedLoopExpressionCompiler compiler = new NestedLoopExpressionCompiler(this, literals, boundVariables, neededVariables, hiddenVariableStartIndex);

        // After the last join, tuples are laid out as neededVariables, following the compiler's
        // final reordering.
        TupleStream current = inputLoopStream;
        while (compiler.compileNextLiteral()) {
            Literal literal = compiler.getLiteral();

            PredicateExtension extension = getPredicateExtension(literal.getPredicate());
            if (null == extension)
                throw new KAON2Exception("This database doens't contain the extension of the predicate '" + literal.getPredicate().toString() + "'.");

            if (literal.isPositive()) {
                current = PredicateExtensionNestedLoopJoin.create(monitor, interruptFlag, programContext, current, extension, compiler);
            } else {
                if (extension.getContainsDisjunctions())
                    throw new KAON2Exception("Predicate extension for predicate '" + literal.getPredicate().toString() + "' is disjunctive, but it occurs under negation-as-failure.");
                current = NegatedPredicateExtensionNestedLoopJoin.create(monitor, interruptFlag, programContext, current, extension, compiler);
            }
        }
        return current;
    }

    @Override
    public TupleStream createTupleStream(DatalogMonitor monitor, InterruptFlag interruptFlag, ProgramContext programContext, Literal[] literals, Variable[] neededVariables, int hiddenVariableStartIndex) throws KAON2Exception {
        // Starts from a SingleTupleStream over the zero-arity tuple buffer with no bound
        // variables, so the first literal's variables are all new.
        return createTupleStream(monitor, interruptFlag, programContext, literals, SingleTupleStream.create(monitor, SingleTupleStream.ZEROARY_TUPLE_BUFFER), NO_BINDINGS, neededVariables, hiddenVariableStartIndex);
    }

    /**
     * Return extension for one predicate.
     * @return null if predicate is not defined
     */
    public abstract PredicateExtension getPredicateExtension(Predicate predicate);

}
