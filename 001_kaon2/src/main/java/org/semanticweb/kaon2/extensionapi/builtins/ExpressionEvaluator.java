package org.semanticweb.kaon2.extensionapi.builtins;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.datalog.builtins.ExpressionManager;

/**
 * This class evaluates arithmetic expressions.
 *
 *<p>You can add more expression evaluator implementations to KAON2 using the
 *registerBuiltinFunction() method. Built-in functions can work on any evaluator arguments (other evaluators).
 *The actual evaluation happens by calling the evaluate() method on the root evaluator (i.e., the parent of all
 *other evaluators). That evaluator will recursively ask all its arguments to evaluate(), and so on, leading ultimately
 *to some actual values. Each evaluator on the path from the values to the root evaluator will evaluate its own
 *inputs and then use its own formula to combine those inputs (e.g. by summing them up) and return the result
 *to its parent evaluator.</p>
 */
public abstract class ExpressionEvaluator {
    /**
     * Evaluates this expression and return the result.
     *
     * @param dataAtom the current contents of the term depository for this evaluator (and other parent evaluators)
     * @return the result of this expression's evaluation
     * @throws org.semanticweb.kaon2.api.KAON2Exception in case of internal error
     */
    public abstract Object evaluate(Object dataAtom[]) throws KAON2Exception;

    /**
     * The number of arguments of this evaluator.
     * @return The number of arguments
     */
    public abstract int getNumberOfArguments();

    /**
     * Return the i-th argument of this evaluator.
     * @param index The argument position; e.g., getArgument(0) returns the first argument of this evaluator.
     * @return The evaluator for the respective argument position.
     */
    public abstract ExpressionEvaluator getArgument(int index);


    /**
     * Registers a new built-in function (or overwrites an old one).
     *
     * @param functionIdentifier   A name of the function that has to match the name used
     *                             in Datalog rules in order to force the evaluator
     *                             to call the respective ExpressionEvaluator implementation.
     * @param className            The class implementing the evaluator.
     */

    public static <T extends ExpressionEvaluator>void registerBuiltinFunction(String functionIdentifier, Class<T> className) {
        ExpressionManager.registerBuiltinFunction(functionIdentifier, className);
    }

}
