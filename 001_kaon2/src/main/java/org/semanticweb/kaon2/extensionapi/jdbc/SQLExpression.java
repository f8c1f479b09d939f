package org.semanticweb.kaon2.extensionapi.jdbc;

import org.semanticweb.kaon2.api.KAON2Exception;

/**
 * An SQL expression.
 * <p>
 * This class represents an SQL expression.  
 * 
 */
public interface SQLExpression {
    // supported types
    /**
     * Binding object type.
     */
    public static final int TYPE_BINDING_OBJECT = 1;
    /**
     * String type.
     */
    public static final int TYPE_STRING = 2;
    /**
     * Integer type.
     */
    public static final int TYPE_INTEGER = 3;
    /**
     * Short type.
     */
    public static final int TYPE_SHORT = 4;
    /**
     * Byte type.
     */
    public static final int TYPE_BYTE = 5;
    /**
     * Float type.
     */
    public static final int TYPE_FLOAT = 6;
    /**
     * Double type.
     */
    public static final int TYPE_DOUBLE = 7;
    /**
     * Date type.
     */
    public static final int TYPE_DATE = 8;
    /**
     * Boolean type.
     */
    public static final int TYPE_BOOLEAN = 9;
    
    /**
     * Writes this expression as SQL code into the given buffer.
     * @param buffer the buffer that the SQL code of this expression is appended to.
     * @param supp a supplier to provide support for database specific operations.
     * @throws KAON2Exception when an inconsistency is discovered in the database data, or
     *  in the case of any internal errors.
     */
    public void writeExpression(StringBuffer buffer, DatabaseSpecifics supp) throws KAON2Exception;
    
    /**
     * Get the type of this expression.  The type is one of the TYPE_* constants listed above.
     * @return the type of this SQL expression.
     */
    public int getType();
    
    /**
     * Check if this expression is empty.
     * @return <code>true</code> if this expression is empty.
     */
    public boolean isTautology();
    
    /**
     * @return hash code for this SQL expression.
     */
    public int hashCode();
    
    /**
     * @param other <code>Object</code> to be compared for equality with this <code>SQLExpression</code>.
     * @return <code>true</code>if the specified <code>Object</code> is equal to this <code>SQLExpression</code> object, <code>false</code> otherwise
     */
    public boolean equals(Object other);
}
