package org.semanticweb.kaon2.api.logic;

/**
 * Represents a logic variable.
 */
public interface Variable extends Term {
    
    /**
     * Return the variable name.
     *
     * @return the name of this variable
     */
    public String getVariableName();
}
