/*
 * Holds one parsed SELECT query: the DISTINCT and SELECT * flags, the SELECT clause entries and
 * the query body, each in a final field set once by the protected constructor. Outside code builds
 * instances through the static create factory and reads them back through plain getters.
 */
package tech.pelnevan.jrdfox.logic.sparql.statement;

import java.util.List;

import tech.pelnevan.jrdfox.logic.expression.Expression;
import tech.pelnevan.jrdfox.logic.expression.Variable;

/**
 * A SELECT query; ASK is a SELECT DISTINCT without selection pairs.
 */
public class SelectQuery extends Query {

    protected final boolean m_distinct;
    /**
     * True for SELECT *, in which case the selection pairs need not name every projected variable.
     */
    protected final boolean m_selectAll;
    protected final List<SelectionPair> m_selectionPairs;
    protected final QueryBody m_queryBody;

    protected SelectQuery(boolean distinct,boolean selectAll,List<SelectionPair> selectionPairs,QueryBody queryBody) {
        m_distinct=distinct;
        m_selectAll=selectAll;
        // The list is kept by reference with no copy, so later changes to the caller's list show
        // through getSelectionPairs.
        m_selectionPairs=selectionPairs;
        m_queryBody=queryBody;
    }

    public boolean isDistinct() {
        return m_distinct;
    }

    public boolean isSelectAll() {
        return m_selectAll;
    }

    public List<SelectionPair> getSelectionPairs() {
        return m_selectionPairs;
    }

    public QueryBody getQueryBody() {
        return m_queryBody;
    }

    /**
     * An entry (expression AS ?variable) of the SELECT clause; a plain ?v is (?v AS ?v).
     */
    public static class SelectionPair {

        protected final Expression m_expression;
        protected final Variable m_variable;

        public SelectionPair(Expression expression,Variable variable) {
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
     * Forwards unchanged to the protected constructor, so subclasses can still extend the class
     * while other code constructs through this method.
     */
    public static SelectQuery create(boolean distinct,boolean selectAll,List<SelectionPair> selectionPairs,QueryBody queryBody) {
        return new SelectQuery(distinct,selectAll,selectionPairs,queryBody);
    }

}
