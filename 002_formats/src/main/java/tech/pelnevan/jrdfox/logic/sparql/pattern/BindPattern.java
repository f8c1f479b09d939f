/*
 * Group element for BIND: the expression to evaluate and the variable that receives its value.
 */
package tech.pelnevan.jrdfox.logic.sparql.pattern;

import tech.pelnevan.jrdfox.logic.expression.Expression;
import tech.pelnevan.jrdfox.logic.expression.Variable;

/**
 * BIND(expression AS ?variable).
 */
public class BindPattern extends QueryPattern {

    protected final Expression m_expression;
    /**
     * The variable after AS, e.g. ?total in BIND(?a+?b AS ?total).
     */
    protected final Variable m_variable;

    protected BindPattern(Expression expression,Variable variable) {
        m_expression=expression;
        m_variable=variable;
    }

    public Expression getExpression() {
        return m_expression;
    }

    public Variable getVariable() {
        return m_variable;
    }

    public static BindPattern create(Expression expression,Variable variable) {
        return new BindPattern(expression,variable);
    }

}
