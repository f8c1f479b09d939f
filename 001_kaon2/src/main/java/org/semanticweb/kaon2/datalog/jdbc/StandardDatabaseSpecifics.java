package org.semanticweb.kaon2.datalog.jdbc;

import java.util.Calendar;
import java.util.Date;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.extensionapi.jdbc.DatabaseSpecifics;

/**
 * An implementation of {@link org.semanticweb.kaon2.extensionapi.jdbc.DatabaseSpecifics} which uses generic SQL
 * rather than features of a particular DBMS.
 */
public class StandardDatabaseSpecifics implements DatabaseSpecifics {

    /**
     * A default object. 
     */
    public static final DatabaseSpecifics INSTANCE=new StandardDatabaseSpecifics();

    /**
     * Constructor.
     */
    protected StandardDatabaseSpecifics() {
        // Use the static reference instead.
    }

    /**
     * @return String String defining the prefix of temporary table names used by KAON2.
     */
    public String getBindingsTableNamePrefix() {
        return "__bindings";
    }

    /**
     * Returns a string specifying how to create a temporary table for a given signature.
     * It DOES NOT use any DBMS-specific SQL.
     *
     * @param tableName String Name of the table.
     * @param attributeTypes Array Signature for the table.
     * @return String Specifies how to create the table.
     * @throws KAON2Exception if types are not correct
     */
    public String getCreateBindingsTableString(String tableName,int[] attributeTypes) throws KAON2Exception {
        StringBuffer result=new StringBuffer();
        result.append("CREATE TEMPORARY TABLE ");
        result.append(tableName);
        result.append(" ( ");
        // Columns are named by position, so {2,1} gives "( b0 VARCHAR(255), b1 INT )". An empty
        // signature yields "( )".
        for (int index=0;index<attributeTypes.length;index++) {
            // The separator goes before every column except the first, so there is no trailing
            // comma.
            if (index!=0)
                result.append(", ");
            result.append('b');
            result.append(index);
            result.append(' ');
            result.append(getSQLTypeName(attributeTypes[index]));
        }
        result.append(" )");
        return result.toString();
    }

    /**
     * {@inheritDoc}
     */
    public String getDriverClassName() {
        return null;
    }

    /**
     * Returns the name of an SQL type which corresponds to the value of the argument.
     *
     * @param type value of the argument
     * @return the name of an SQL type which corresponds to the value of the argument
     * @throws KAON2Exception if the argument is invalid
     */
    protected String getSQLTypeName(int type) throws KAON2Exception {
        // Codes 1 and 3 both map to INT, and codes 4 and 5 both map to SMALLINT. Any code not
        // listed is rejected.
        switch (type) {
        case 9:
            return "BOOLEAN";
        case 8:
            return "TIMESTAMP";
        case 7:
            return "DOUBLE PRECISION";
        case 6:
            return "FLOAT";
        case 1:
            return "INT";
        case 3:
            return "INT";
        case 4:
            return "SMALLINT";
        case 2:
            return "VARCHAR(255)";
        case 5:
            return "SMALLINT";
        default:
            throw new KAON2Exception("Invalid type '"+type+"'.");
        }
    }

    /**
     * Appends a string representation in form of an SQL value to the buffer.
     *
     * @param value Object which must be a String, a Boolean, a Number or a java.util.Date.
     * @param buffer StringBuffer Buffer to which the SQL representation is appended.
     * @throws KAON2Exception if value is of invalid type
     */
    public void appendSQLValue(Object value,StringBuffer buffer) throws KAON2Exception {
        // A null value matches no branch and ends in the exception below.
        if (value instanceof String)
            appendSQLStringValue((String)value,buffer);
        else if (value instanceof Boolean) {
            if (((Boolean)value).booleanValue())
                buffer.append("TRUE");
            else
                buffer.append("FALSE");
        }
        else if (value instanceof Number)
            buffer.append(value.toString());
        else if (value instanceof Date)
            appendSQLDateValue((Date)value,buffer);
        else
            throw new KAON2Exception("Cannot append SQL value for object '"+value+"'.");
    }

    /**
     * Appends a string representation of a date in an SQL format to a buffer.
     *
     * @param date Date
     * @param buffer StringBuffer Buffer to which the SQL representation is appended.
     */
    public void appendSQLDateValue(Date date,StringBuffer buffer) {
        // The fields are read in the default time zone of the JVM.
        Calendar calendar=Calendar.getInstance();
        // Uses the JDBC timestamp escape syntax, so the driver converts the literal itself.
        buffer.append("{ts '");
        calendar.setTime(date);
        buffer.append(calendar.get(Calendar.YEAR));
        buffer.append('-');
        // Calendar months are zero-based
        buffer.append(calendar.get(Calendar.MONTH)+1);
        buffer.append('-');
        buffer.append(calendar.get(Calendar.DAY_OF_MONTH));
        buffer.append(' ');
        buffer.append(calendar.get(Calendar.HOUR_OF_DAY));
        buffer.append(':');
        buffer.append(calendar.get(Calendar.MINUTE));
        buffer.append(':');
        buffer.append(calendar.get(Calendar.SECOND));
        buffer.append('.');
        // Milliseconds are zero-padded to three digits, so 5 becomes "005" and 45 becomes "045".
        // The other fields are written without padding.
        int millisecond=calendar.get(Calendar.MILLISECOND);
        if (millisecond<100)
            buffer.append(millisecond<10 ? "00" : "0");
        buffer.append(millisecond);
        buffer.append("'}");
    }

    /**
     * Appends a string representation of a string in an SQL format to a buffer.
     *
     * @param value String to be quoted; single quotes in it are doubled.
     * @param buffer StringBuffer Buffer to which the SQL representation is appended.
     */
    public void appendSQLStringValue(String value,StringBuffer buffer) {
        buffer.append('\'');
        int lastIndex=0;
        // Each pass copies the text up to the next quote and then writes that quote doubled, so
        // "it's" becomes 'it''s' and an empty string becomes ''. A null value throws a
        // NullPointerException here.
        int index=value.indexOf('\'',lastIndex);
        while (index!=-1) {
            buffer.append(value,lastIndex,index);
            buffer.append("''");
            lastIndex=index+1;
            index=value.indexOf('\'',lastIndex);
        }
        buffer.append(value,lastIndex,value.length());
        buffer.append('\'');
    }

}
