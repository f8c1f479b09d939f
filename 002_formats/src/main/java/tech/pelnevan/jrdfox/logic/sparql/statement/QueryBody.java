/*
 * Mutable holder for everything in a query besides its result form: FROM and FROM NAMED graphs,
 * the WHERE pattern, GROUP BY, HAVING, ORDER BY, OFFSET, LIMIT and a trailing VALUES block.
 * createMutable starts with empty lists, no WHERE or VALUES pattern, and both OFFSET and LIMIT at
 * ABSENT. A parser then appends to the lists through their getters and calls the setters for the
 * single fields, so the returned lists are the live storage.
 */
package tech.pelnevan.jrdfox.logic.sparql.statement;

import java.util.ArrayList;
import java.util.List;

import tech.pelnevan.jrdfox.logic.datalog.TupleTableName;
import tech.pelnevan.jrdfox.logic.expression.Expression;
import tech.pelnevan.jrdfox.logic.expression.Variable;
import tech.pelnevan.jrdfox.logic.sparql.pattern.GroupGraphPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.ValuesPattern;

/**
 * The part of a query from the dataset clause to the solution modifiers; the parser fills it while reading.
 */
public class QueryBody {

    /** The value of an absent OFFSET or LIMIT. */
    public static final long ABSENT=-1;

    /**
     * FROM graphs; FROM NAMED graphs go in the next list.
     */
    protected final List<TupleTableName> m_datasetDefaultGraphs;
    protected final List<TupleTableName> m_datasetNamedGraphs;
    /**
     * Null until setWherePattern is called.
     */
    protected GroupGraphPattern m_wherePattern;
    protected final List<GroupCondition> m_groupBy;
    protected final List<Expression> m_having;
    protected final List<OrderCondition> m_orderBy;
    /**
     * Both use ABSENT (-1) rather than 0 to mean not given, because OFFSET 0 and LIMIT 0 are valid
     * and mean something else.
     */
    protected long m_offset;
    protected long m_limit;
    protected ValuesPattern m_valuesPattern;

    protected QueryBody() {
        m_datasetDefaultGraphs=new ArrayList<>();
        m_datasetNamedGraphs=new ArrayList<>();
        m_groupBy=new ArrayList<>();
        m_having=new ArrayList<>();
        m_orderBy=new ArrayList<>();
        m_offset=ABSENT;
        m_limit=ABSENT;
    }

    public List<TupleTableName> getDatasetDefaultGraphs() {
        return m_datasetDefaultGraphs;
    }

    public List<TupleTableName> getDatasetNamedGraphs() {
        return m_datasetNamedGraphs;
    }

    public GroupGraphPattern getWherePattern() {
        return m_wherePattern;
    }

    public void setWherePattern(GroupGraphPattern wherePattern) {
        m_wherePattern=wherePattern;
    }

    public List<GroupCondition> getGroupBy() {
        return m_groupBy;
    }

    public List<Expression> getHaving() {
        return m_having;
    }

    public List<OrderCondition> getOrderBy() {
        return m_orderBy;
    }

    /**
     * Returns the OFFSET as an unsigned value, or {@link #ABSENT}.
     */
    public long getOffset() {
        // Because the value is unsigned, an offset above Long.MAX_VALUE reads as negative here, so
        // compare it with Long.compareUnsigned rather than <.
        return m_offset;
    }

    public void setOffset(long offset) {
        m_offset=offset;
    }

    /**
     * Returns the LIMIT as an unsigned value, or {@link #ABSENT}.
     */
    public long getLimit() {
        return m_limit;
    }

    /**
     * Stores the value as given; passing ABSENT removes the limit.
     */
    public void setLimit(long limit) {
        m_limit=limit;
    }

    /**
     * Returns the trailing VALUES pattern, or <code>null</code>.
     */
    public ValuesPattern getValuesPattern() {
        return m_valuesPattern;
    }

    public void setValuesPattern(ValuesPattern valuesPattern) {
        m_valuesPattern=valuesPattern;
    }

    /**
     * Public entry point, since the constructor is protected; each call gives a fresh, independent
     * body.
     */
    public static QueryBody createMutable() {
        return new QueryBody();
    }

    /**
     * Direction of one ORDER BY key.
     */
    public static enum SortOrder {
        ASCENDING,
        DESCENDING
        ;
    }

    /**
     * A GROUP BY condition; the variable is <code>null</code> if the expression is not bound to one.
     */
    public static class GroupCondition {

        protected final Expression m_expression;
        /**
         * Set for GROUP BY (expr AS ?v), e.g. ?year in GROUP BY (YEAR(?d) AS ?year).
         */
        protected final Variable m_variable;

        public GroupCondition(Expression expression,Variable variable) {
            m_expression=expression;
            m_variable=variable;
        }

        public Expression getExpression() {
            return m_expression;
        }

        public Variable getVariable() {
            return m_variable;
        }

    }

    /**
     * One ORDER BY key with its direction; ORDER BY DESC(?x) ?y gives (DESCENDING, ?x) then
     * (ASCENDING, ?y), since a bare key sorts ascending.
     */
    public static class OrderCondition {

        protected final SortOrder m_sortOrder;
        protected final Expression m_expression;

        public OrderCondition(SortOrder sortOrder,Expression expression) {
            m_sortOrder=sortOrder;
            m_expression=expression;
        }

        public SortOrder getSortOrder() {
            return m_sortOrder;
        }

        public Expression getExpression() {
            return m_expression;
        }

    }

}
