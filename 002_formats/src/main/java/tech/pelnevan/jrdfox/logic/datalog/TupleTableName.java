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

    @Override
    public boolean equals(Object that) {
        return that instanceof TupleTableName && ((TupleTableName)that).m_name.equals(m_name);
    }

    @Override
    public int hashCode() {
        return m_name.hashCode();
    }

    @Override
    public String toString() {
        return "<"+m_name+">";
    }

    public static TupleTableName create(String name) {
        return new TupleTableName(name);
    }

}
