package org.semanticweb.kaon2.datalog.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A temporary table of a session holding the bindings of the input variables of an SQL query.
 * The columns are named <code>b0</code>, <code>b1</code>, ... Tables are reused through the session.
 */
public class BindingsTable {

    protected final Session m_session;
    protected final String m_name;
    protected final int[] m_columnTypes;
    protected final PreparedStatement m_insertStatement;
    protected int m_numberOfRows;
    protected int m_numberOfBatchedRows;

    public BindingsTable(Session session,String name,int[] columnTypes) throws SQLException {
        m_session=session;
        m_name=name;
        m_columnTypes=columnTypes;
        StringBuffer buffer=new StringBuffer();
        buffer.append("INSERT INTO ");
        buffer.append(m_name);
        buffer.append(" (");
        for (int i=0;i<m_columnTypes.length;i++) {
            if (i!=0) buffer.append(", ");
            buffer.append('b');
            buffer.append(i);
        }
        buffer.append(") VALUES (");
        for (int i=0;i<m_columnTypes.length;i++) {
            if (i!=0) buffer.append(", ");
            buffer.append('?');
        }
        buffer.append(')');
        m_insertStatement=m_session.getConnection().prepareStatement(buffer.toString());
    }

    public String getName() {
        return m_name;
    }

    /**
     * Returns the statement whose parameters hold the values of the next row.
     */
    public PreparedStatement getInsertStatement() {
        return m_insertStatement;
    }

    /**
     * Adds the row whose values have been set in the insert statement.
     */
    public void addRow() throws SQLException {
        m_insertStatement.addBatch();
        m_numberOfBatchedRows++;
        m_numberOfRows++;
    }

    /**
     * Writes the added rows into the table.
     */
    public void flush() throws SQLException {
        if (m_numberOfBatchedRows>0) {
            m_insertStatement.executeBatch();
            m_numberOfBatchedRows=0;
        }
    }

    /**
     * Removes all rows from the table.
     */
    public void clear() throws SQLException {
        if (m_numberOfBatchedRows>0) {
            m_insertStatement.clearBatch();
            m_numberOfBatchedRows=0;
        }
        if (m_numberOfRows>0) {
            Statement statement=m_session.getConnection().createStatement();
            try {
                statement.executeUpdate("DELETE FROM "+m_name);
            }
            finally {
                statement.close();
            }
            m_numberOfRows=0;
        }
    }

    /**
     * Empties the table and gives it back to the session for reuse.
     */
    public void release() throws SQLException {
        try {
            clear();
        }
        finally {
            m_session.releaseBindingsTable(this);
        }
    }

    public void dispose() throws SQLException {
        try {
            m_insertStatement.close();
        }
        finally {
            Statement statement=m_session.getConnection().createStatement();
            try {
                statement.executeUpdate("DROP TABLE "+m_name);
            }
            finally {
                statement.close();
            }
        }
    }

} // BindingsTable class
