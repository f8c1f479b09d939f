package org.semanticweb.kaon2.apicore.owl.axioms;

import java.io.StreamTokenizer;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyDomain;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.apicore.AxiomCore;
import org.semanticweb.kaon2.apicore.owl.elements.DataPropertyCore;
import org.semanticweb.kaon2.apicore.owl.elements.DescriptionCore;

/**
 * Core of OWL data property domain axiom. Objects of this class
 * are allowed to have the following structure:
 * [dataDomain <code>DataProperty</code> <code>Description</code>]
 *
 * @see Namespaces
 */
public class DataPropertyDomainCore extends AxiomCore implements DataPropertyDomain {
    
    
    private static final long serialVersionUID = 3152741568205368324L;
    
    
    /**
     * The data property.
     */
    protected final DataProperty m_dataProperty;
    
    
    /**
     * The property domain.
     */
    protected final Description m_domain;
    
    
    /**
     * Default constructor.
     *
     * @param dataProperty this data property
     * @param domain this domain
     */
    protected DataPropertyDomainCore(DataProperty dataProperty, Description domain) {
        m_dataProperty=dataProperty;
        m_domain=domain;
    }
    
    
    // methods from the DataPropertyDomain interface
    
    
    /* (non-Javadoc)
     * @see org.semanticweb.kaon2.api.owl.axioms.DataPropertyDomain#getDataProperty()
     */
    public DataProperty getDataProperty() {
        return m_dataProperty;
    }
    
    
    /* (non-Javadoc)
     * @see org.semanticweb.kaon2.api.owl.axioms.DataPropertyDomain#getDomain()
     */
    public Description getDomain() {
        return m_domain;
    }
    
    
    // methods from the Axiom interface
    
    
    public void toString(StringBuffer buffer, Namespaces namespaces) {
        buffer.append("[dataDomain ");
        m_dataProperty.toString(buffer,namespaces);
        buffer.append(' ');
        m_domain.toString(buffer,namespaces);
        buffer.append(']');
    }
    
    
    public Object accept(KAON2Visitor visitor) {
        return visitor.visit(this);
    }
    

    // methods from the Object interface
    
    
    public int hashCode() {
        int returnValue=m_dataProperty.hashCode();
        returnValue*=7;
        returnValue+=m_domain.hashCode();
        return returnValue;
    }
    
    
    public boolean equals(Object object) {
        if (this==object) return true;
        if (!(object instanceof DataPropertyDomain)) return false;
        DataPropertyDomain atom=(DataPropertyDomain)object;
        return m_dataProperty.equals(atom.getDataProperty()) && m_domain.equals(atom.getDomain());
    }
    
    
    // factory methods
    
    
    /**
     * @return a new instance of <code>DataPropertyDomainCore</code>
     */
    public static DataPropertyDomainCore create(DataProperty dataProperty, Description domain) {
        return new DataPropertyDomainCore(dataProperty,domain);
    }
    
    
    /**
     * Create an instance of <code>DataPropertyDomainCore</code> from the given tokenizer.
     *
     * @throws KAON2Exception if something goes wrong with the parsing
     */
    public static DataPropertyDomainCore create(StreamTokenizer tokenizer, Namespaces namespaces) throws KAON2Exception {
        DescriptionCore.nextToken(tokenizer);
        DataProperty dataProperty=DataPropertyCore.create(tokenizer,namespaces);
        Description domain=DescriptionCore.create(tokenizer,namespaces);
        return create(dataProperty,domain);
    }
    
    
}
