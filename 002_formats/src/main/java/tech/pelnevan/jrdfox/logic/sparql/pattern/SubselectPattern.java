/*
 * Wraps a SelectQuery so that it can stand wherever a braced group graph pattern is accepted;
 * outside code builds instances through create, since the constructor is protected.
 */
package tech.pelnevan.jrdfox.logic.sparql.pattern;

import tech.pelnevan.jrdfox.logic.sparql.statement.SelectQuery;

/**
 * A nested SELECT query.
 */
public class SubselectPattern extends GroupGraphPattern {

    protected final SelectQuery m_selectQuery;

    protected SubselectPattern(SelectQuery selectQuery) {
        m_selectQuery=selectQuery;
    }

    public SelectQuery getSelectQuery() {
        return m_selectQuery;
    }

    /**
     * The query reference is stored unchecked, so a null given here is later returned by
     * getSelectQuery.
     */
    public static SubselectPattern create(SelectQuery selectQuery) {
        return new SubselectPattern(selectQuery);
    }

}
