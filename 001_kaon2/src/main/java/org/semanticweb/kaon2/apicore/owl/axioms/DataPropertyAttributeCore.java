package org.semanticweb.kaon2.apicore.owl.axioms;

import java.io.StreamTokenizer;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyAttribute;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.apicore.AxiomCore;
import org.semanticweb.kaon2.apicore.owl.elements.DataPropertyCore;
import org.semanticweb.kaon2.apicore.owl.elements.DescriptionCore;

/**
 * Core of OWL data property attribute axiom. Objects of this class
 * are allowed to have the following structure:
 * [dataFunctional <code>DataProperty</code>]
 *
 * @see Namespaces
 */
public class DataPropertyAttributeCore extends AxiomCore implements DataPropertyAttribute {
    
    
    private static final long serialVersionUID = -1779524029872377782L;
    
    
    /**
     * The data property.
     */
    protected final DataProperty m_dataProperty;
    
    
    /**
     * The data property attribute.
     */
    protected final int m_attribute;
    
    
    /**
     * Default constructor.
     *
     * @param dataProperty this data property
     * @param attribute the property attribute
     */
    protected DataPropertyAttributeCore(DataProperty dataProperty, int attribute) {
        m_dataProperty=dataProperty;
        m_attribute=attribute;
    }
    
    
    // methods from the DataPropertyAttribute interface
    
    
    /* (non-Javadoc)
     * @see org.semanticweb.kaon2.api.owl.axioms.DataPropertyAttribute#getDataProperty()
     */
    public DataProperty getDataProperty() {
        return m_dataProperty;
    }
    
    
    /* (non-Javadoc)
     * @see org.semanticweb.kaon2.api.owl.axioms.DataPropertyAttribute#getAttribute()
     */
    public int getAttribute() {
        return m_attribute;
    }
    
    
    // Methods from the Axiom interface
    
    
    public void toString(StringBuffer buffer, Namespaces namespaces) {
        // attribute 1 denotes a functional data property
        if (m_attribute==1)
            buffer.append("[dataFunctional ");
        else
            buffer.append("[invalid attribute type!");
        m_dataProperty.toString(buffer,namespaces);
        buffer.append(']');
    }
    
    
    public Object accept(KAON2Visitor visitor) {
        return visitor.visit(this);
    }
    

    // Methods from the Object interface
    
    
    public int hashCode() {
        int returnValue=m_dataProperty.hashCode();
        returnValue*=7;
        returnValue+=m_attribute;
        return returnValue;
    }
    
    
    public boolean equals(Object object) {
        if (this==object) return true;
        if (!(object instanceof DataPropertyAttribute)) return false;
        DataPropertyAttribute atom=(DataPropertyAttribute)object;
        return m_dataProperty.equals(atom.getDataProperty()) && m_attribute==atom.getAttribute();
    }
    
    
    // Factory methods
    
    
    /**
     * @return a new instance of <code>DataPropertyAttributeCore</code>
     */
    public static DataPropertyAttributeCore create(DataProperty dataProperty, int attribute) {
        return new DataPropertyAttributeCore(dataProperty,attribute);
    }
    
    
    /**
     * Create an instance of <code>DataPropertyAttributeCore</code> from the given tokenizer.
     *
     * @throws KAON2Exception if something goes wrong with the parsing
     */
    public static DataPropertyAttributeCore create(StreamTokenizer tokenizer, Namespaces namespaces) throws KAON2Exception {
        int attribute;
        if ("dataFunctional".equalsIgnoreCase(tokenizer.sval))
            attribute=1;
        else 
            throw new KAON2Exception("Invalid data property attribute.");
        DescriptionCore.nextToken(tokenizer);
        DataProperty dataProperty=DataPropertyCore.create(tokenizer,namespaces);
        return create(dataProperty,attribute);
    }
    
    
}
