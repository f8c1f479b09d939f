/*
 * Describes one graph management update: its operation, whether SILENT was given, and a source
 * side and a target side, each a GraphSpecification plus a TupleTableName. The two sides fit ADD,
 * MOVE and COPY, which name both a source and a destination graph. create stores all six values as
 * given and does not check that they suit the operation.
 */
package tech.pelnevan.jrdfox.logic.sparql.statement;

import tech.pelnevan.jrdfox.logic.datalog.TupleTableName;

/**
 * CLEAR, DROP, CREATE, ADD, MOVE or COPY of graphs.
 */
public class GraphUpdate extends Update {

    protected final GraphUpdateType m_graphUpdateType;
    /**
     * SILENT makes a failed operation report success instead of an error.
     */
    protected final boolean m_silent;
    protected final GraphSpecification m_fromSpecification;
    protected final TupleTableName m_from;
    protected final GraphSpecification m_toSpecification;
    protected final TupleTableName m_to;

    protected GraphUpdate(GraphUpdateType graphUpdateType,boolean silent,GraphSpecification fromSpecification,TupleTableName from,GraphSpecification toSpecification,TupleTableName to) {
        m_graphUpdateType=graphUpdateType;
        m_silent=silent;
        m_fromSpecification=fromSpecification;
        m_from=from;
        m_toSpecification=toSpecification;
        m_to=to;
    }

    public GraphUpdateType getGraphUpdateType() {
        return m_graphUpdateType;
    }

    public boolean isSilent() {
        return m_silent;
    }

    public GraphSpecification getFromSpecification() {
        return m_fromSpecification;
    }

    public TupleTableName getFrom() {
        return m_from;
    }

    public GraphSpecification getToSpecification() {
        return m_toSpecification;
    }

    public TupleTableName getTo() {
        return m_to;
    }

    public static enum GraphUpdateType {
        CLEAR,
        DROP,
        CREATE,
        ADD,
        MOVE,
        COPY
        ;
    }

    /**
     * Kinds of graph reference: GIVEN names one graph, DEFAULT, NAMED and ALL match the SPARQL
     * keywords of those names, and ABSENT marks a side that was not written.
     */
    public static enum GraphSpecification {
        ABSENT,
        GIVEN,
        DEFAULT,
        NAMED,
        ALL
        ;
    }

    public static GraphUpdate create(GraphUpdateType graphUpdateType,boolean silent,GraphSpecification fromSpecification,TupleTableName from,GraphSpecification toSpecification,TupleTableName to) {
        return new GraphUpdate(graphUpdateType,silent,fromSpecification,from,toSpecification,to);
    }

}
