package org.semanticweb.kaon2.apicore.owl.axioms;

import java.io.StreamTokenizer;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyRange;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.DataRange;
import org.semanticweb.kaon2.apicore.AxiomCore;
import org.semanticweb.kaon2.apicore.owl.elements.DataPropertyCore;
import org.semanticweb.kaon2.apicore.owl.elements.DataRangeCore;
import org.semanticweb.kaon2.apicore.owl.elements.DescriptionCore;

/**
 * Core of OWL data property range axiom. Objects of this class
 * are allowed to have the following structure:
 * [dataRange <code>DataProperty</code> <code>DataRange</code>]
 *
 * @see Namespaces
 */
public class DataPropertyRangeCore extends AxiomCore implements DataPropertyRange {
    
    
    private static final long serialVersionUID = -2208065508442798306L;
    
    
    /**
     * The data property.
     */
    protected final DataProperty m_dataProperty;
    
    
    /**
     * The property range.
     */
    protected final DataRange m_range;
    
    
    /**
     * Default constructor.
     *
     * @param dataProperty this data property
     * @param range this range
     */
    protected DataPropertyRangeCore(DataProperty dataProperty, DataRange range) {
        m_dataProperty=dataProperty;
        m_range=range;
    }
    
    
    // methods from the DataPropertyRange interface
    
    
    /* (non-Javadoc)
     * @see org.semanticweb.kaon2.api.owl.axioms.DataPropertyRange#getDataProperty()
     */
    public DataProperty getDataProperty() {
        return m_dataProperty;
    }
    
    
    /* (non-Javadoc)
     * @see org.semanticweb.kaon2.api.owl.axioms.DataPropertyRange#getRange()
     */
    public DataRange getRange() {
        return m_range;
    }
    
    
    // methods from the Axiom interface
    
    
    public void toString(StringBuffer buffer, Namespaces namespaces) {
        buffer.append("[dataRange ");
        m_dataProperty.toString(buffer,namespaces);
        buffer.append(' ');
        m_range.toString(buffer,namespaces);
        buffer.append(']');
    }
    
    
    public Object accept(KAON2Visitor visitor) {
        return visitor.visit(this);
    }
    

    // methods from the Object interface
    
    
    public int hashCode() {
        int returnValue=m_dataProperty.hashCode();
        returnValue*=7;
        returnValue+=m_range.hashCode();
        return returnValue;
    }
    
    
    public boolean equals(Object object) {
        if (this==object) return true;
        if (!(object instanceof DataPropertyRange)) return false;
        DataPropertyRange atom=(DataPropertyRange)object;
        return m_dataProperty.equals(atom.getDataProperty()) && m_range.equals(atom.getRange());
    }
    
    
    // factory methods
    
    
    /**
     * @return a new instance of <code>DataPropertyRangeCore</code>
     */
    public static DataPropertyRangeCore create(DataProperty dataProperty, DataRange range) {
        return new DataPropertyRangeCore(dataProperty,range);
    }
    
    
    /**
     * Create an instance of <code>DataPropertyRangeCore</code> from the given tokenizer.
     *
     * @throws KAON2Exception if something goes wrong with the parsing
     */
    public static DataPropertyRangeCore create(StreamTokenizer tokenizer, Namespaces namespaces) throws KAON2Exception {
        DescriptionCore.nextToken(tokenizer);
        DataProperty dataProperty=DataPropertyCore.create(tokenizer,namespaces);
        DataRange range=DataRangeCore.create(tokenizer,1,namespaces);
        return create(dataProperty,range);
    }
    
    
}
