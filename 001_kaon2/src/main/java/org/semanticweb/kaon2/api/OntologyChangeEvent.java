package org.semanticweb.kaon2.api;

import java.io.Serializable;

/**
 * Objects of this class represent an event signaling the addition or deletion of
 * an axiom to or from an ontology. It encapsulates an Axiom and an event type related to that axiom.
 */
public class OntologyChangeEvent implements Serializable {

    public enum ChangeType { ADD,REMOVE };
    
    private static final long serialVersionUID = -5770931903811728875L;
    protected final Axiom m_axiom;
    protected final ChangeType m_changeType;
    
    /**
     * Constructor for OntologyChangeEvent
     * 
     * @param axiom
     * @param changeType
     */
    public OntologyChangeEvent( Axiom axiom, ChangeType changeType ) {
        m_axiom = axiom;
        m_changeType = changeType;
    }

    /**
     * Returns the axiom related to this change event
     * 
     * @return axiom
     */
    public Axiom getAxiom() {
        return m_axiom;
    }

    /**
     * Returns the type of the change
     * 
     * @return changeType
     */
    public ChangeType getChangeType() {
        return m_changeType;
    } 
    
    /**
     * Tells whether the object given is an OntologyChangeEvent that is equal to the current one 
     * @param object
     * @return True if the object passed is equal to the current one, false otherwise
     */
    public boolean equals(Object object){
        if (this == object) return true;
        if( !(object instanceof OntologyChangeEvent) ) return false;
        OntologyChangeEvent ontologyChangeEvent = (OntologyChangeEvent) object;
        
        //Checks if the change type = the change type of the passed ontology change event
        boolean sameChangeType = m_changeType.equals(ontologyChangeEvent.m_changeType);
        //Checks if the axiom = the axiom of the passed ontology change event
        boolean sameAxioms = m_axiom.equals(ontologyChangeEvent.m_axiom);
        
        return sameChangeType && sameAxioms;
    }
    
    /**
     * hashcode of the ontologyChangeEvent
     */
    public int hashCode(){
        return m_axiom.hashCode()+ m_changeType.hashCode();
    }
}
