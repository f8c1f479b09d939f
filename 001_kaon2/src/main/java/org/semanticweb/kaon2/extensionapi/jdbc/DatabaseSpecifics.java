package org.semanticweb.kaon2.extensionapi.jdbc;

import org.semanticweb.kaon2.api.KAON2Exception;

/**
 * Database specific routines.
 * <p>
 * This class provides important database specific most routines to create and 
 * maintain mappings in databases.
 * 
 */
public interface DatabaseSpecifics { 
	/** 
     * Get the database driver class name.
     * @return the class name of the database driver.
     */
    public String getDriverClassName();
    
    /**
     * Get the prefix of the mapped bindings table name.
     * @return the prefix for bindings tables in this database.
     */
    public String getBindingsTableNamePrefix();
    
    /**
     * Get the creation command for a bindings table.
     */
    public String getCreateBindingsTableString(String tableName, int[] columnTypes) throws KAON2Exception;
    
    /**
     * Append SQL code representation of a given value to a given buffer.
     * @param value a value to be represented in the SQL code.
     * @param buffer a buffer that the SQL representation of the value is appended to.
     * @throws KAON2Exception when an inconsistency is discovered in the database data, or
     *  in the case of any internal errors.
     */
    public void appendSQLValue(Object value, StringBuffer buffer) throws KAON2Exception;
}
