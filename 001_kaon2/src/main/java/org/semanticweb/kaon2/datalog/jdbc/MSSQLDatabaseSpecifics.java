package org.semanticweb.kaon2.datalog.jdbc;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.extensionapi.jdbc.DatabaseSpecifics;

/**
 * The specifics of Microsoft SQL Server: local temporary tables are named with a leading <code>#</code>,
 * dates and booleans have their own types, and boolean values are written as numbers.
 */
public class MSSQLDatabaseSpecifics extends StandardDatabaseSpecifics {

    /**
     * A default object.
     */
    public static final DatabaseSpecifics INSTANCE=new MSSQLDatabaseSpecifics();

    /**
     * Constructor.
     */
    protected MSSQLDatabaseSpecifics() {
        // Use the static reference instead.
    }

    /**
     * {@inheritDoc}
     */
    public String getDriverClassName() {
        return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    }

    /**
     * @return the prefix of local temporary tables, which are visible only to the connection creating them
     */
    public String getBindingsTableNamePrefix() {
        return "#__bindings";
    }

    /**
     * Returns a string specifying how to create a temporary table for a given signature. Tables whose name
     * starts with <code>#</code> are temporary in SQL Server.
     *
     * @param tableName String Name of the table.
     * @param attributeTypes Array Signature for the table.
     * @return String Specifies how to create the table.
     * @throws KAON2Exception if types are not correct
     */
    public String getCreateBindingsTableString(String tableName,int[] attributeTypes) throws KAON2Exception {
        return super.getCreateBindingsTableString(tableName,attributeTypes).replaceFirst("CREATE TEMPORARY TABLE ","CREATE TABLE ");
    }

    /**
     * {@inheritDoc}
     */
    protected String getSQLTypeName(int type) throws KAON2Exception {
        switch (type) {
        case 9:
            return "BIT";
        case 8:
            return "DATETIME";
        case 7:
            return "FLOAT";
        case 6:
            return "REAL";
        default:
            return super.getSQLTypeName(type);
        }
    }

    /**
     * Appends a string representation in form of an SQL value to the buffer. SQL Server has no boolean
     * literals, so booleans are written as <code>1</code> and <code>0</code>.
     *
     * @param value Object which must be a String, a Boolean, a Number or a java.util.Date.
     * @param buffer StringBuffer Buffer to which the SQL representation is appended.
     * @throws KAON2Exception if value is of invalid type
     */
    public void appendSQLValue(Object value,StringBuffer buffer) throws KAON2Exception {
        if (value instanceof Boolean)
            buffer.append(((Boolean)value).booleanValue() ? '1' : '0');
        else
            super.appendSQLValue(value,buffer);
    }

}
