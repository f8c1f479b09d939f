package org.semanticweb.kaon2.datalog.jdbc;

/**
 * A database table to which predicates are mapped. Tables are identified by their names.
 */
public class Table {

    protected final String m_name;

    public Table(String name) {
        m_name=name;
    }

    public String getName() {
        return m_name;
    }

    public int hashCode() {
        return m_name.hashCode();
    }

    public boolean equals(Object obj) {
        if (this==obj) return true;
        if (!(obj instanceof Table)) return false;
        return m_name.equals(((Table)obj).m_name);
    }

    public String toString() {
        return m_name;
    }

} // Table class
