/*
 * Wraps one JDBC connection together with a cache of bindings tables for that connection. Tables
 * are pooled by their list of column types: getBindingsTable reuses a released table with the same
 * types or creates a new one, and releaseBindingsTable returns it to the pool. releaseSession
 * hands the whole session back to its SessionPool, while close disposes the pooled tables and
 * closes the connection.
 */
package org.semanticweb.kaon2.datalog.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.extensionapi.jdbc.DatabaseSpecifics;

public class Session {

    /**
     * Hash-map key for an array of column types. The hash is computed once as a base-7 polynomial,
     * so {3,2} gives 3*7+2 = 23.
     */
    public static class ColumnTypesKey {

        public final int[] m_types;
        public final int m_hashCode;

        public ColumnTypesKey(int[] types) {
            m_types=types;
            int result=0;
            for (int i : m_types)
                result=result*7+i;
            m_hashCode=result;
        }

        public boolean equals(Object obj) {
            if (this==obj) return true;
            if ((obj instanceof ColumnTypesKey)) {
                ColumnTypesKey c=(ColumnTypesKey)obj;
                // Comparing the cached hashes first rejects most mismatches before the element
                // loop runs.
                if (m_hashCode!=c.m_hashCode) return false;
                for (int i=0;i<m_types.length;i++)
                    if (m_types[i]!=c.m_types[i]) return false;
                return true;
            }
            return false;
        }

        public int hashCode() {
            return m_hashCode;
        }

    } // ColumnTypesKey class

    protected final SessionPool m_sessionPool;
    protected final Connection m_connection;
    protected final DatabaseSpecifics m_databaseSpecifics;
    /**
     * Idle bindings tables grouped by column types. A table that is handed out leaves its list
     * until it is released.
     */
    protected final Map<ColumnTypesKey,List<BindingsTable>> m_bindingTables;
    /**
     * Counter appended to the name prefix, so each table this session creates gets a distinct
     * name.
     */
    protected int m_lastBindingTableIndex;

    public Session(SessionPool sessionPool,Connection connection,DatabaseSpecifics databaseSpecifics) {
        m_sessionPool=sessionPool;
        m_connection=connection;
        m_databaseSpecifics=databaseSpecifics;
        m_bindingTables=new HashMap<ColumnTypesKey,List<BindingsTable>>();
    }

    public void releaseSession() {
        m_sessionPool.releaseSession(this);
    }

    public Connection getConnection() {
        return m_connection;
    }

    public DatabaseSpecifics getDatabaseSpecifics() {
        return m_databaseSpecifics;
    }

    /**
     * Disposes only the tables currently in the idle lists, and closes the connection last.
     */
    public void close() throws SQLException {
        for (Iterator<List<BindingsTable>> iterator1=m_bindingTables.values().iterator();iterator1.hasNext();) {
            List<BindingsTable> tables=iterator1.next();
            for (int i=0;i<tables.size();i++)
                tables.get(i).dispose();
        }
        m_bindingTables.clear();
        m_connection.close();
    }

    public BindingsTable getBindingsTable(int[] fieldTypes) throws SQLException, KAON2Exception {
        List<BindingsTable> tables=getListOfTables(fieldTypes);
        if (tables.isEmpty()) {
            // Post-increment, so the first table uses index 0.
            String name=m_databaseSpecifics.getBindingsTableNamePrefix()+m_lastBindingTableIndex++;
            createBindingsTable(name,fieldTypes);
            try {
                return new BindingsTable(this,name,fieldTypes);
            }
            catch (SQLException e ) {
                Statement statement=m_connection.createStatement();
                try {
                    statement.executeUpdate("DROP TABLE "+name);
                }
                finally {
                    statement.close();
                }
                throw e;
            }
        }
        else {
            // Takes the most recently released table of these types.
            BindingsTable bindingTable=tables.remove(tables.size()-1);
            return bindingTable;
        }
    }

    public void releaseBindingsTable(BindingsTable bindingTable) {
        List<BindingsTable> tables=getListOfTables(bindingTable.m_columnTypes);
        tables.add(bindingTable);
    }

    /**
     * Creates and registers an empty list the first time a type combination is seen, so a release
     * always has a list to add to.
     */
    protected List<BindingsTable> getListOfTables(int[] fieldTypes) {
        ColumnTypesKey fieldTypesKey=new ColumnTypesKey(fieldTypes);
        List<BindingsTable> bindingTables=m_bindingTables.get(fieldTypesKey);
        if (bindingTables==null) {
            bindingTables=new ArrayList<BindingsTable>(2);
            m_bindingTables.put(fieldTypesKey,bindingTables);
        }
        return bindingTables;
    }

    protected void createBindingsTable(String bindingsTableName,int[] fieldTypes) throws SQLException, KAON2Exception {
        String createBindingsTableString=m_databaseSpecifics.getCreateBindingsTableString(bindingsTableName,fieldTypes);
        Statement statement=m_connection.createStatement();
        try {
            statement.executeUpdate(createBindingsTableString);
        }
        finally {
            statement.close();
        }
    }

} // Session class
