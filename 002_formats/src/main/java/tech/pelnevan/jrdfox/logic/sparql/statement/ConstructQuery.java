/*
 * CONSTRUCT query that pairs a triple template with the QueryBody supplying solutions. The
 * template is a ConjunctionPattern, so the same group type serves both templates and WHERE bodies.
 */
package tech.pelnevan.jrdfox.logic.sparql.statement;

import tech.pelnevan.jrdfox.logic.sparql.pattern.ConjunctionPattern;

/**
 * A CONSTRUCT query.
 */
public class ConstructQuery extends Query {

    protected final ConjunctionPattern m_template;
    protected final QueryBody m_queryBody;

    protected ConstructQuery(ConjunctionPattern template,QueryBody queryBody) {
        m_template=template;
        m_queryBody=queryBody;
    }

    public ConjunctionPattern getTemplate() {
        return m_template;
    }

    public QueryBody getQueryBody() {
        return m_queryBody;
    }

    public static ConstructQuery create(ConjunctionPattern template,QueryBody queryBody) {
        return new ConstructQuery(template,queryBody);
    }

}
