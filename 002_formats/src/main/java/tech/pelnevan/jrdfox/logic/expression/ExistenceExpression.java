/*
 * Immutable node for EXISTS and NOT EXISTS filters: a flag telling which of the two it is, plus
 * the group pattern to test.
 */
package tech.pelnevan.jrdfox.logic.expression;

import tech.pelnevan.jrdfox.logic.sparql.pattern.QueryPattern;

/**
 * EXISTS { ... } or NOT EXISTS { ... }.
 */
public class ExistenceExpression extends Expression {

    /**
     * true for EXISTS, false for NOT EXISTS.
     */
    protected final boolean m_positive;
    protected final QueryPattern m_pattern;

    protected ExistenceExpression(boolean positive,QueryPattern pattern) {
        m_positive=positive;
        m_pattern=pattern;
    }

    public boolean isPositive() {
        return m_positive;
    }

    public QueryPattern getPattern() {
        return m_pattern;
    }

    public static ExistenceExpression create(boolean positive,QueryPattern pattern) {
        return new ExistenceExpression(positive,pattern);
    }

}
