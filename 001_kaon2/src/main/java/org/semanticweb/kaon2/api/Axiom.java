package org.semanticweb.kaon2.api;

/**
 * Denotes an OWL-2 axiom. This is the most general type for all OWL-2 axioms.
 * 
 * 
 */
public interface Axiom {
    /**
     * Returns the ID of this axiom. This ID can be any object.
     * 
     * @return an ID of this axiom. 
     */
    public Object getAxiomID();
    
    /**
     * Appends a human-readable representation of this axiom to a given buffer.
     * 
     * @param buffer the target buffer to which the representation of the axiom should be appended
     * @param namespaces a set of namespaces used in prefixing symbols in the axiom
     */
    public void toString(StringBuffer buffer, Namespaces namespaces);
    
    /**
     * Called in the visitor pattern.
     * 
     * @param visitor the visitor
     * @return returns a value that depends on the visitor
     */
    public Object accept(KAON2Visitor visitor);
    
}
