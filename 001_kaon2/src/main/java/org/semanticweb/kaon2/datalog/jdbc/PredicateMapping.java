package org.semanticweb.kaon2.datalog.jdbc;

import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.datalog.ExtensionalDatabase;
import org.semanticweb.kaon2.datalog.PredicateInfo;

/**
 * Describes how a predicate is stored in a database: the table and the fields holding the predicate arguments
 * in the argument order. Table and fields are <code>null</code> for predicates that the database handles itself.
 */
public class PredicateMapping implements PredicateInfo {

    protected final JDBCExtensionalDatabase m_extensionalDatabase;
    protected final Predicate m_predicate;
    protected final Table m_table;
    protected final Field[] m_fields;

    public PredicateMapping(JDBCExtensionalDatabase extensionalDatabase,Predicate predicate,Table table,Field[] fields) {
        m_extensionalDatabase=extensionalDatabase;
        m_predicate=predicate;
        m_table=table;
        m_fields=fields;
    }

    public Table getTable() {
        return m_table;
    }

    public Field[] getFields() {
        return m_fields;
    }

    public Predicate getPredicate() {
        return m_predicate;
    }

    public ExtensionalDatabase getExtensionalDatabase() {
        return m_extensionalDatabase;
    }

    public boolean getContainsDisjunctions() {
        return false;
    }

    public int getActualArity() {
        return m_predicate.getArity();
    }

    public boolean isBuiltIn() {
        return false;
    }

    public int getBindingGoodness(Literal literal,boolean[] boundPositions) {
        int goodness=0;
        for (int i=0;i<boundPositions.length;i++)
            if (boundPositions[i])
                goodness++;
        return goodness;
    }

} // PredicateMapping class
