/*
 * Single update form covering DELETE DATA, INSERT DATA and DELETE/INSERT ... WHERE: an optional
 * WITH graph, a delete template, an insert template, and a QueryBody for the WHERE part and its
 * dataset.
 */
package tech.pelnevan.jrdfox.logic.sparql.statement;

import tech.pelnevan.jrdfox.logic.datalog.TupleTableName;
import tech.pelnevan.jrdfox.logic.sparql.pattern.ConjunctionPattern;

/**
 * DELETE/INSERT (DATA/WHERE) update; the WITH graph is null if absent.
 */
public class DeleteInsertUpdate extends Update {

    /**
     * Null when no WITH clause was written.
     */
    protected final TupleTableName m_with;
    /**
     * For DELETE {A} INSERT {B} WHERE {C}, A is kept here, B in m_insertPattern and C in the query
     * body.
     */
    protected final ConjunctionPattern m_deletePattern;
    protected final ConjunctionPattern m_insertPattern;
    protected final QueryBody m_queryBody;

    protected DeleteInsertUpdate(TupleTableName with,ConjunctionPattern deletePattern,ConjunctionPattern insertPattern,QueryBody queryBody) {
        m_with=with;
        m_deletePattern=deletePattern;
        m_insertPattern=insertPattern;
        m_queryBody=queryBody;
    }

    public TupleTableName getWith() {
        return m_with;
    }

    public ConjunctionPattern getDeletePattern() {
        return m_deletePattern;
    }

    public ConjunctionPattern getInsertPattern() {
        return m_insertPattern;
    }

    public QueryBody getQueryBody() {
        return m_queryBody;
    }

    public static DeleteInsertUpdate create(TupleTableName with,ConjunctionPattern deletePattern,ConjunctionPattern insertPattern,QueryBody queryBody) {
        return new DeleteInsertUpdate(with,deletePattern,insertPattern,queryBody);
    }

}
