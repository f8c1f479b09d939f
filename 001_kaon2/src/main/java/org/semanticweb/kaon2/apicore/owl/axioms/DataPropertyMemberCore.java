package org.semanticweb.kaon2.apicore.owl.axioms;

import java.io.StreamTokenizer;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyMember;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.apicore.AxiomCore;
import org.semanticweb.kaon2.apicore.owl.elements.DataHasValueCore;
import org.semanticweb.kaon2.apicore.owl.elements.DataPropertyCore;
import org.semanticweb.kaon2.apicore.owl.elements.DescriptionCore;
import org.semanticweb.kaon2.apicore.owl.elements.IndividualCore;

/**
 * Core of OWL data property member axiom. Objects of this class are allowed
 * to have the following structure:
 * [dataMember <code>DataProperty</code> <code>Individual</code> <code>DataValue</code>]
 *
 * @see Namespaces
 */
public class DataPropertyMemberCore extends AxiomCore implements DataPropertyMember {
    
    
    private static final long serialVersionUID = -4222452158703184157L;
    
    
    /**
     * The data property.
     */
    protected final DataProperty m_dataProperty;
    
    
    /**
     * The source individual.
     */
    protected final Individual m_sourceIndividual;
    
    
    /**
     * The target value.
     */
    protected final Object m_targetValue;
    
    
    /**
     * Default constructor.
     *
     * @param dataProperty this atomic data property
     * @param sourceIndividual this source individual
     * @param targetValue this target value
     */
    protected DataPropertyMemberCore(DataProperty dataProperty, Individual sourceIndividual, Object targetValue) {
        m_dataProperty=dataProperty;
        m_sourceIndividual=sourceIndividual;
        m_targetValue=targetValue;
    }
    
    
    // Methods from the DataPropertyMember interface
    
    
    /* (non-Javadoc)
     * @see org.semanticweb.kaon2.api.owl.axioms.DataPropertyMember#getDataProperty()
     */
    public DataProperty getDataProperty() {
        return m_dataProperty;
    }
    
    
    /* (non-Javadoc)
     * @see org.semanticweb.kaon2.api.owl.axioms.DataPropertyMember#getSourceIndividual()
     */
    public Individual getSourceIndividual() {
        return m_sourceIndividual;
    }
    
    
    /* (non-Javadoc)
     * @see org.semanticweb.kaon2.api.owl.axioms.DataPropertyMember#getTargetValue()
     */
    public Object getTargetValue() {
        return m_targetValue;
    }
    
    
    // Methods from the Axiom interface
    
    
    public void toString(StringBuffer buffer, Namespaces namespaces) {
        buffer.append("[dataMember ");
        m_dataProperty.toString(buffer,namespaces);
        buffer.append(' ');
        m_sourceIndividual.toString(buffer,namespaces);
        buffer.append(' ');
        DataHasValueCore.toStringLiteralValue(m_targetValue,buffer,namespaces);
        buffer.append(']');
    }
    
    
    public Object accept(KAON2Visitor visitor) {
        return visitor.visit(this);
    }
    

    // Methods from the Object interface
    
    
    public int hashCode() {
        int returnValue=m_dataProperty.hashCode();
        returnValue*=7;
        returnValue+=m_sourceIndividual.hashCode();
        returnValue*=7;
        if (m_targetValue!=null) returnValue+=m_targetValue.hashCode();
        return returnValue;
    }
    
    
    public boolean equals(Object object) {
        if (this==object) return true;
        if (!(object instanceof DataPropertyMember)) return false;
        DataPropertyMember dataPropertyMember=(DataPropertyMember)object;
        return m_dataProperty.equals(dataPropertyMember.getDataProperty()) && m_sourceIndividual.equals(dataPropertyMember.getSourceIndividual()) && objectsEqual(m_targetValue,dataPropertyMember.getTargetValue());
    }
    
    
    // Factory methods
    
    
    /**
     * @return a new instance of <code>DataPropertyMemberCore</code>
     */
    public static DataPropertyMemberCore create(DataProperty dataProperty, Individual sourceIndividual, Object targetValue) {
        return new DataPropertyMemberCore(dataProperty,sourceIndividual,targetValue);
    }
    
    
    /**
     * Create an instance of <code>DataPropertyMemberCore</code> from the given tokenizer.
     *
     * @throws KAON2Exception if something goes wrong with the parsing
     */
    public static DataPropertyMemberCore create(StreamTokenizer tokenizer, Namespaces namespaces) throws KAON2Exception {
        DescriptionCore.nextToken(tokenizer);
        DataProperty dataProperty=DataPropertyCore.create(tokenizer,namespaces);
        Individual sourceIndividual=IndividualCore.create(tokenizer,namespaces);
        Object targetValue=DataHasValueCore.createLiteralValue(tokenizer,namespaces);
        return create(dataProperty,sourceIndividual,targetValue);
    }
    
    
}
