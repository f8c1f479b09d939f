package org.semanticweb.kaon2.apicore.owl.axioms;

import java.io.StreamTokenizer;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.axioms.ClassMember;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.apicore.AxiomCore;
import org.semanticweb.kaon2.apicore.owl.elements.DescriptionCore;
import org.semanticweb.kaon2.apicore.owl.elements.IndividualCore;

/**
 * Core of OWL class member axiom. Objects of this class are allowed
 * to have the following structure:
 * [classMember <code>Description</code> <code>Individual</code>]
 *
 * @see Namespaces
 */
public class ClassMemberCore extends AxiomCore implements ClassMember {
    
    
    private static final long serialVersionUID = 1396718721620494876L;
    
    
    /**
     * The description.
     */
    protected final Description m_description;
    
    
    /**
     * The member individual.
     */
    protected final Individual m_individual;
    
    
    /**
     * Default constructor.
     *
     * @param description this description
     * @param individual this individual
     */
    protected ClassMemberCore(Description description, Individual individual) {
        m_description=description;
        m_individual=individual;
    }
    
    
    // Methods from the ClassMember interface
    
    
    /* (non-Javadoc)
     * @see org.semanticweb.kaon2.api.owl.axioms.ClassMember#getDescription()
     */
    public Description getDescription() {
        return m_description;
    }
    
    
    /* (non-Javadoc)
     * @see org.semanticweb.kaon2.api.owl.axioms.ClassMember#getIndividual()
     */
    public Individual getIndividual() {
        return m_individual;
    }
    
    
    // Methods from the Axiom interface
    
    
    public void toString(StringBuffer buffer, Namespaces namespaces) {
        buffer.append("[classMember ");
        m_description.toString(buffer,namespaces);
        buffer.append(' ');
        m_individual.toString(buffer,namespaces);
        buffer.append(']');
    }
    
    
    public Object accept(KAON2Visitor visitor) {
        return visitor.visit(this);
    }
    

    // Methods from the Object interface
    
    
    public int hashCode() {
        int returnValue=m_description.hashCode();
        returnValue*=7;
        returnValue+=m_individual.hashCode();
        return returnValue;
    }
    
    
    public boolean equals(Object object) {
        if (this==object) return true;
        if (!(object instanceof ClassMember)) return false;
        ClassMember classMember=(ClassMember)object;
        return m_description.equals(classMember.getDescription()) && m_individual.equals(classMember.getIndividual());
    }
    
    
    // Factory methods
    
    
    /**
     * @return a new instance of <code>ClassMemberCore</code>
     */
    public static ClassMemberCore create(Description description, Individual individual) {
        return new ClassMemberCore(description,individual);
    }
    
    
    /**
     * Create an instance of <code>ClassMemberCore</code> from the given tokenizer.
     *
     * @throws KAON2Exception if something goes wrong with the parsing
     */
    public static ClassMemberCore create(StreamTokenizer tokenizer, Namespaces namespaces) throws KAON2Exception {
        DescriptionCore.nextToken(tokenizer);
        Description description=DescriptionCore.create(tokenizer,namespaces);
        Individual individual=IndividualCore.create(tokenizer,namespaces);
        return create(description,individual);
    }
    
    
}
