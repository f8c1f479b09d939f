package org.semanticweb.kaon2.apicore.logic;

import java.io.StreamTokenizer;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.Implication;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.apicore.Internable;
import org.semanticweb.kaon2.apicore.owl.elements.DescriptionCore;

/** 
 * A representation of an implication between two formulas.
 * 
 */
public class ImplicationCore extends FormulaCore implements Implication {
    private static final long serialVersionUID = 4143417740894969236L;

    /**
     * The antecedent of the implication.
     */
    protected final Formula m_antecedent;
    
    /**
     * The consequent of the implication.
     */
    protected final Formula m_consequent;
    
    /////////////////////////////////////////////////////
    
    protected ImplicationCore(Object axiomId,Formula antecedent,Formula consequent) {
        super(axiomId);
        m_antecedent=antecedent;
        m_consequent=consequent;
    }

    /////////////////////////////////////////////////////
    
    /* (non-Javadoc)
     * @see org.semanticweb.kaon2.api.logic.Formula#getFreeVariables()
     */
    public Set<Variable> getFreeVariables() {
        Set<Variable> result=m_antecedent.getFreeVariables();
        result.addAll(m_consequent.getFreeVariables());
        return result;
    }
    
    public boolean isGround() {
        return m_antecedent.isGround() && m_consequent.isGround();
    }
    
    /////////////////////////////////////////////////////

    public Formula getAntecedent() {
        return m_antecedent;
    }
    
    public Formula getConsequent() {
        return m_consequent;
    }
    
    /////////////////////////////////////////////////////

    public void toString(StringBuffer buffer,Namespaces namespaces) {
        buffer.append("[implication ");
        m_antecedent.toString(buffer,namespaces);
        buffer.append(' ');
        m_consequent.toString(buffer,namespaces);
        buffer.append("]");
    }
    
    public Object accept(KAON2Visitor visitor) {
        return visitor.visit(this);
    }
    
    /////////////////////////////////////////////////////

    /**
     * The singleton factory responsible for instantiating all implications.
     */
    protected final static InternableFactory<ImplicationCore> s_objectFactory=new InternableFactory<ImplicationCore>(); 
            
    protected int interningHashCode() {
        return m_antecedent.hashCode()+m_consequent.hashCode()+(m_axiomID==null ? 0 : m_axiomID.hashCode());        
    }

    @SuppressWarnings("unchecked")
    protected boolean interningEquals(Internable o) {
        ImplicationCore implication=(ImplicationCore)o;
        return (m_axiomID==implication.m_axiomID || (m_axiomID!=null && m_axiomID.equals(implication.m_axiomID))) &&
               m_antecedent.equals(implication.m_antecedent) && 
               m_consequent.equals(implication.m_consequent);
    }

    /**
     * When readObject is called, this method ensures that the 
     * the deserialized object is replaced by the interned one.
     * 
     * @return
     *      the interned object
     */
    protected Object readResolve() {
        return s_objectFactory.intern(this);
    }
        
    /**
     * The factory method for all interned implications.
     * 
     * @param axiomID
     *          the axiom ID of this implication.
     * @param antecedent
     *          the antecedent of this implication.
     * @param consequent
     *          the consequent of this implication.
     * @return an implication corresponding to the specified antecedent and consequent.
     */
    public static ImplicationCore create(Object axiomID,Formula antecedent,Formula consequent) {
        return s_objectFactory.intern(new ImplicationCore(axiomID,antecedent,consequent));
    }
    
    /**
     * Create an InternableImplication from a StreamTokenizer. This is essentially the inverse method of toString() and should therefore generally not be used from users of the API.
     * 
     * @param tokenizer
     *          the StreamTokenizer from which the Implication is to be parsed.
     * @param namespaces
     *          the Namespaces instance for URI management.
     * @return a parsed Implication.
     */
    public static ImplicationCore create(StreamTokenizer tokenizer,Namespaces namespaces) throws KAON2Exception {        
        DescriptionCore.nextToken(tokenizer);
        return create(null,FormulaCore.create(tokenizer,namespaces),FormulaCore.create(tokenizer,namespaces));    
    }    
        
}
