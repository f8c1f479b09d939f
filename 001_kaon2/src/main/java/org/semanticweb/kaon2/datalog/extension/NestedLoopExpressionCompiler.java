/*
 * Compiles a conjunction of literals, one literal at a time, into the index tables a nested-loop
 * join needs. The constructor walks the literals backwards to find which variables are still
 * needed before each literal. Each compileNextLiteral call then moves forward: it derives the
 * tuple layout after the current literal and fills the bound-value, equality and copy tables that
 * the getters return. Those tables are replaced by the next compileNextLiteral call, so a caller
 * must read them for one literal before compiling the next.
 */
package org.semanticweb.kaon2.datalog.extension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Constant;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.datalog.ExtensionalManager;

public class NestedLoopExpressionCompiler {
    /**
     * Marks a literal position whose value comes from the incoming tuple; m_bindingsIndex is that
     * variable's position in the layout before the current literal.
     */
    public static class LookupFromBindings {
        public final int m_bindingsIndex;

        public LookupFromBindings(int bindingsIndex) {
            m_bindingsIndex = bindingsIndex;
        }
    }

    protected final PredicateExtensionExtensionalDatabase m_extensionalDatabase;
    protected final Variable[] m_neededVariables;
    protected final Literal[] m_literals;
    /**
     * Literal i uses hidden variables (m_hiddenVariableStartIndex + i, 1) and
     * (m_hiddenVariableStartIndex + i, 2), but only when its extension contains disjunctions.
     */
    protected final int m_hiddenVariableStartIndex;

    // dynamic members
    protected int m_currentLiteralIndex;
    /**
     * Layout entering the current literal; it is taken over from the previous after-layout, which
     * starts as boundVariables.
     */
    protected List<Variable> m_variablesBeforeCurrentLiteral;
    protected List<Variable> m_variablesAfterCurrentLiteral;
    /**
     * Entry i holds the variables that must still be available before literal i, and entry
     * literals.length holds those needed after the last literal; the sets only grow going
     * backwards.
     */
    protected List<Set<Variable>> m_variablesNeededBeforeLiteral;

    protected Object[] m_boundValues;
    protected int[][] m_innerUnboundEqualIndices;
    protected int[][] m_outerIndicesToCopy;
    protected int[][] m_innerIndicesToCopy;

    public NestedLoopExpressionCompiler(PredicateExtensionExtensionalDatabase extensionalDatabase, Literal[] literals, Variable[] boundVariables, Variable[] neededVariables, int hiddenVariableStartIndex) throws KAON2Exception {
        m_extensionalDatabase = extensionalDatabase;
        m_neededVariables = neededVariables;
        m_literals = literals;
        m_hiddenVariableStartIndex = hiddenVariableStartIndex; 
        // Set to -1 so that the first compileNextLiteral call moves to literal 0.
        m_currentLiteralIndex = -1;

        m_variablesAfterCurrentLiteral = new ArrayList<Variable>();
        for (int i = 0; i<boundVariables.length; i++) m_variablesAfterCurrentLiteral.add(boundVariables[i]);

        // compute variables needed before each literal
        // we need one more element, holding the variables needed after the last literal
        m_variablesNeededBeforeLiteral = new ArrayList<Set<Variable>>();
        Set<Variable> neededVariablesSet = new HashSet<Variable>();
        for (int i=0; i<m_neededVariables.length; ++i) {
            neededVariablesSet.add(m_neededVariables[i]);
        }

        // placeholders for each literal, filled in below
        for (int i=0; i<m_literals.length; ++i) {
            m_variablesNeededBeforeLiteral.add(null);
        }
        
        // after the last literal, only the requested variables are needed
        m_variablesNeededBeforeLiteral.add(new HashSet<Variable>(neededVariablesSet));

        // A variable is needed before literal i if literal i or any later literal uses it, or if
        // it is requested. Example: for p(X,Y), q(Y,Z) with needed {X,Z}, the entry after q is
        // {X,Z}, before q it is {X,Y,Z}, and before p it is {X,Y,Z}.
        for (int i=m_literals.length-1; i>=0; --i) {
            Literal literal = m_literals[i];

            // add new needed variables
            for (int arg=0; arg<literal.getArity(); ++arg) {
                Variable variable = literal.getArgumentVariable(arg);
                if (variable != null)
                    neededVariablesSet.add(variable);
            }

            // mark also hidden variables
            PredicateExtension extension = getPredicateExtensionEx(literal.getPredicate());
            if (extension.getContainsDisjunctions()) {
                neededVariablesSet.add(ExtensionalManager.getHiddenVariable(m_hiddenVariableStartIndex + i, 1));
                neededVariablesSet.add(ExtensionalManager.getHiddenVariable(m_hiddenVariableStartIndex + i, 2));
            }

            m_variablesNeededBeforeLiteral.set(i, new HashSet<Variable>(neededVariablesSet));
        }
    }

    /**
     * Returns false once all literals are used, and leaves the last tables in place. Throws if a
     * requested variable is never bound, or if a negative literal introduces a variable that is
     * needed later.
     */
    public boolean compileNextLiteral() throws KAON2Exception {
        ++m_currentLiteralIndex;
        if (m_currentLiteralIndex >= m_literals.length)
            return false;

        Literal literal = m_literals[m_currentLiteralIndex];

        // The extension works on a copy, so the before-layout stays intact for the indexOf lookups
        // in processVariableArgument.
        m_variablesBeforeCurrentLiteral = m_variablesAfterCurrentLiteral;
        m_variablesAfterCurrentLiteral = new ArrayList<Variable>(m_variablesBeforeCurrentLiteral);

        for (int i=0; i<literal.getArity(); ++i) {
            Variable variable = literal.getArgumentVariable(i);
            if (variable != null) {
                // The contains check keeps a variable that repeats, as in p(X,X), from taking two
                // layout positions.
                if (!m_variablesAfterCurrentLiteral.contains(variable)) {
                    m_variablesAfterCurrentLiteral.add(variable);
                }
            }
        }

        PredicateExtension extension = getPredicateExtensionEx(literal.getPredicate());
        if (extension.getContainsDisjunctions()) {
            m_variablesAfterCurrentLiteral.add(ExtensionalManager.getHiddenVariable(m_hiddenVariableStartIndex + m_currentLiteralIndex, 1));
            m_variablesAfterCurrentLiteral.add(ExtensionalManager.getHiddenVariable(m_hiddenVariableStartIndex + m_currentLiteralIndex, 2));
        }

        // remove variables that are not needed any more
        Set<Variable> neededVariables = m_variablesNeededBeforeLiteral.get(m_currentLiteralIndex+1);
        Iterator<Variable> iterator = m_variablesAfterCurrentLiteral.iterator();
        while (iterator.hasNext()) {
            Variable variable = iterator.next();
            if (!neededVariables.contains(variable))
                iterator.remove();
        }

        // The final layout is m_neededVariables in the caller's order, so the output tuple matches
        // the request exactly.
        if (m_currentLiteralIndex == m_literals.length-1) {
            // in the last iteration remove every variable not specified by the user
            for (int i=0; i<m_neededVariables.length;++i) {
                if (!m_variablesAfterCurrentLiteral.contains(m_neededVariables[i])) {
                    throw new KAON2Exception("Variable '" + m_neededVariables[i].getVariableName() + "' flounders.");
                }
            }
            m_variablesAfterCurrentLiteral.clear();
            for (int i=0; i<m_neededVariables.length;++i) {
                m_variablesAfterCurrentLiteral.add(m_neededVariables[i]);
            }
        }

        // A slot stays null when its argument is a variable first bound by this literal.
        m_boundValues = new Object[literal.getArity()];

        // variable at each inner position, or null if the position is bound
        List<Variable> innerIndicesToCopy = new ArrayList<Variable>();

        Map<Variable, List<Integer>> innerUnboundEqualities = new HashMap<Variable, List<Integer>>();
        for (int i=0; i<literal.getArity(); ++i) {
            Term term = literal.getArgument(i);

            // check if variable or constant
            if (term instanceof Constant) {
                m_boundValues[i] = term;
                innerIndicesToCopy.add(null);
            } else {
                processVariableArgument(literal, (Variable)term, i, innerIndicesToCopy, innerUnboundEqualities);
            }
        }

        // Hidden variables are treated as extra arguments at inner positions arity and arity+1.
        if (extension.getContainsDisjunctions()) {
            processVariableArgument(literal, ExtensionalManager.getHiddenVariable(m_hiddenVariableStartIndex + m_currentLiteralIndex, 1), literal.getArity(), innerIndicesToCopy, innerUnboundEqualities);
            processVariableArgument(literal, ExtensionalManager.getHiddenVariable(m_hiddenVariableStartIndex + m_currentLiteralIndex, 2), literal.getArity() + 1, innerIndicesToCopy, innerUnboundEqualities);
        }

        m_innerUnboundEqualIndices = toArray(innerUnboundEqualities);
        // Inner entries are non-null only for variables absent from the before-layout, so the
        // outer and inner tables never write the same output position.
        m_outerIndicesToCopy = getIndicesToCopy(m_variablesBeforeCurrentLiteral, m_variablesAfterCurrentLiteral);
        m_innerIndicesToCopy = getIndicesToCopy(innerIndicesToCopy, m_variablesAfterCurrentLiteral);

        return true;
    }

    /**
     * A variable already in the before-layout becomes a LookupFromBindings; any other variable is
     * recorded for the equality groups and for copying out of the inner tuple.
     */
    protected void processVariableArgument(Literal literal, Variable variable, int i, List<Variable> innerIndicesToCopy, Map<Variable, List<Integer>> innerUnboundEqualities) throws KAON2Exception {
        int bindingsIndex = m_variablesBeforeCurrentLiteral.indexOf(variable);
        if (bindingsIndex != -1) {
            // the variable is already bound from before
            m_boundValues[i] = new LookupFromBindings(bindingsIndex);
            innerIndicesToCopy.add(null);

        } else {
            // new variable
            if (!literal.isPositive() && (m_variablesAfterCurrentLiteral.contains(variable)))
                throw new KAON2Exception("Variable '" + variable.getVariableName() + "' is bound in the negative literal.");

            addUnboundVariable(innerUnboundEqualities, variable, i);
            innerIndicesToCopy.add(variable);
        }
    }

    /**
     * Valid only after compileNextLiteral has returned true.
     */
    public Literal getLiteral() {
        return m_literals[m_currentLiteralIndex];
    }

    /**
     * elem[i] is either an instance of LookupFromBindings (a value from bindings that we want to use to bind),
     * a constant that we want to use directly to bind, or null if the position is unbound
     */
    public Object[] getBoundValues() {
        return m_boundValues;
    }

    /**
     * arr[i] lists the positions in the literal that hold the same unbound variable and must therefore be equal
     */
    public int[][] getInnerUnboundEqualityIndices() {
        return m_innerUnboundEqualIndices;
    }

    /**
     * arr[i] = {a, b}, meaning that the a-th element should be copied to the b-th element
     */
    public int[][] getOuterIndicesToCopy() {
        return m_outerIndicesToCopy;
    }

    /**
     * arr[i] = {a, b}, meaning that the a-th element should be copied to the b-th element
     */
    public int[][] getInnerIndicesToCopy() {
        return m_innerIndicesToCopy;
    }

    /**
     * Positions arrive in ascending order, so each list is sorted.
     */
    protected void addUnboundVariable(Map<Variable, List<Integer>> unboundEqualities, Variable variable, int position) {
        List<Integer> list = unboundEqualities.get(variable);
        if (list == null) {
            list = new ArrayList<Integer>();
            unboundEqualities.put(variable, list);
        }
        list.add(position);
    }

    protected int[] toArray(List<Integer> list) {
        int[] res = new int[list.size()];
        for (int i=0; i<list.size(); ++i) {
            res[i] = list.get(i); // Integer -> int
        }
        return res;
    }

    /**
     * A single position imposes no equality, so only variables at two or more positions become
     * groups; the first pass sizes the array. Example: q(X,Y,X) with X and Y new yields {{0,2}}.
     * Group order follows HashMap iteration.
     */
    protected int[][] toArray(Map<Variable, List<Integer>> unboundEqualities) {
        int nonSingleonsCount = 0;
        for (Map.Entry<Variable, List<Integer>> entry : unboundEqualities.entrySet()) {
            if (entry.getValue().size()>1)
                ++nonSingleonsCount;
        }

        int[][] equal = new int[nonSingleonsCount][];
        int i = 0;
        for (Map.Entry<Variable, List<Integer>> entry : unboundEqualities.entrySet()) {
            if (entry.getValue().size()>1)
                equal[i++] = toArray(entry.getValue());
        }
        return equal;
    }

    /**
     * indexOf takes the first source occurrence, so a repeated inner variable is copied from its
     * first position. Example: source [X,Y] and destination [Y,Z] give {{1,0}}.
     */
    protected int[][] getIndicesToCopy(List<Variable> srcVariables, List<Variable> destVariables) {
        int allCount = 0;
        for (Variable variable : destVariables)
            if (srcVariables.contains(variable))
                ++allCount;

        int[][] res = new int[allCount][];
        int j = 0;
        for (int i=0; i<destVariables.size(); ++i) {
            int fromIndex = srcVariables.indexOf(destVariables.get(i));
            if (fromIndex != -1) {
                res[j++] = new int[] { fromIndex, i };
            }
        }
        return res;
    }

    /**
     * Throws instead of returning null, so callers can use the result directly.
     */
    protected PredicateExtension getPredicateExtensionEx(Predicate predicate) throws KAON2Exception {
        PredicateExtension extension = m_extensionalDatabase.getPredicateExtension(predicate);
        if (null == extension)
            throw new KAON2Exception("The database does not contain an extension for predicate '" + predicate.toString() + "'.");
        return extension;
    }
}
