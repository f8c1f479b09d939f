/*
 * Group element for FILTER holding its condition expression, which may be an ExistenceExpression
 * for FILTER EXISTS or NOT EXISTS.
 */
package tech.pelnevan.jrdfox.logic.sparql.pattern;

import tech.pelnevan.jrdfox.logic.expression.Expression;

/**
 * FILTER(condition).
 */
public class FilterPattern extends QueryPattern {

    protected final Expression m_condition;

    protected FilterPattern(Expression condition) {
        m_condition=condition;
    }

    public Expression getCondition() {
        return m_condition;
    }

    public static FilterPattern create(Expression condition) {
        return new FilterPattern(condition);
    }

}
