package tech.pelnevan.jrdfox.logic.datalog;

/**
 * The name of a tuple table (e.g., a named graph).
 */
public class TupleTableName {

    protected final String m_name;

    protected TupleTableName(String name) {
        m_name=name;
    }

    public String getName() {
        return m_name;
    }

    public static TupleTableName create(String name) {
        return new TupleTableName(name);
    }

}
