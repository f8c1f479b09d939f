package org.semanticweb.kaon2.datalog.jdbc;

/**
 * A column of a database table. The type of the field is one of the <code>TYPE_*</code> constants
 * of {@link org.semanticweb.kaon2.extensionapi.jdbc.SQLExpression}. Fields are identified by their names and types.
 */
public class Field {

    protected final String m_name;
    protected final int m_fieldType;
    protected final boolean m_primaryKey;

    public Field(String name,int fieldType,boolean primaryKey) {
        m_name=name;
        m_fieldType=fieldType;
        m_primaryKey=primaryKey;
    }

    public String getName() {
        return m_name;
    }

    public int getFieldType() {
        return m_fieldType;
    }

    public boolean isPrimaryKey() {
        return m_primaryKey;
    }

    /**
     * Creates a field of the same kind and type as this one, but with a different name.
     */
    public Field createRenamedField(String newName,boolean primaryKey) {
        return new Field(newName,m_fieldType,primaryKey);
    }

    public int hashCode() {
        return m_name.hashCode()*7+m_fieldType;
    }

    public boolean equals(Object obj) {
        if (this==obj) return true;
        if (!(obj instanceof Field)) return false;
        Field c=(Field)obj;
        return m_name.equals(c.m_name) && m_fieldType==c.m_fieldType;
    }

    public String toString() {
        return m_name;
    }

} // Field class
