/*
 * LOAD, or UNLOAD according to the UpdateType, of the document at an IRI, with a SILENT flag and
 * an optional target graph; a null target means the default graph.
 */
package tech.pelnevan.jrdfox.logic.sparql.statement;

import tech.pelnevan.jrdfox.client.UpdateType;
import tech.pelnevan.jrdfox.logic.datalog.TupleTableName;

/**
 * LOAD or UNLOAD of a source; the target graph is null if absent.
 */
public class LoadUpdate extends Update {

    /**
     * With SILENT, a failing load is not reported as an error.
     */
    protected final boolean m_silent;
    protected final UpdateType m_updateType;
    /**
     * Kept as the raw IRI string rather than an IRI object, so its text is passed on unchanged.
     */
    protected final String m_sourceIRI;
    protected final TupleTableName m_target;

    protected LoadUpdate(boolean silent,UpdateType updateType,String sourceIRI,TupleTableName target) {
        m_silent=silent;
        m_updateType=updateType;
        m_sourceIRI=sourceIRI;
        m_target=target;
    }

    public boolean isSilent() {
        return m_silent;
    }

    public UpdateType getUpdateType() {
        return m_updateType;
    }

    public String getSourceIRI() {
        return m_sourceIRI;
    }

    public TupleTableName getTarget() {
        return m_target;
    }

    public static LoadUpdate create(boolean silent,UpdateType updateType,String sourceIRI,TupleTableName target) {
        return new LoadUpdate(silent,updateType,sourceIRI,target);
    }

}
