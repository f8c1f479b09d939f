package org.semanticweb.kaon2.apicore.logic;

import java.io.StreamTokenizer;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.Negation;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.apicore.Internable;
import org.semanticweb.kaon2.apicore.owl.elements.DescriptionCore;

/** 
 * A representation of a negation of a formula.
 * 
 */
public class NegationCore extends FormulaCore implements Negation {
	private static final long serialVersionUID = 7438813773697523394L;

	/**
	 * The formula which is negated.
	 */
	protected final Formula m_formula;
	
	/////////////////////////////////////////////////////
	
	protected NegationCore(Object axiomId,Formula formula) {
	    super(axiomId);
		m_formula=formula;
	}

	/////////////////////////////////////////////////////
	
	/* (non-Javadoc)
	 * @see org.semanticweb.kaon2.api.logic.Formula#getFreeVariables()
	 */
	public Set<Variable> getFreeVariables() {
		return m_formula.getFreeVariables();
	}
	
	public boolean isGround() {
	    return m_formula.isGround();
	}
	
	/////////////////////////////////////////////////////

	public Formula getFormula() {
		return m_formula; 
	}
	
	/////////////////////////////////////////////////////

	public void toString(StringBuffer buffer,Namespaces namespaces) {
		buffer.append("[negation ");
		m_formula.toString(buffer,namespaces);
		buffer.append("]");
	}
    
    public Object accept(KAON2Visitor visitor) {
        return visitor.visit(this);
    }
	
	/////////////////////////////////////////////////////

	/**
	 * The singleton factory responsible for instantiating all negated formulas.
	 */
	protected final static InternableFactory<NegationCore> s_objectFactory=new InternableFactory<NegationCore>(); 
			
	protected int interningHashCode() {
		return -m_formula.hashCode()+(m_axiomID==null ? 0 : m_axiomID.hashCode());		
	}

    @SuppressWarnings("unchecked")
    protected boolean interningEquals(Internable o) {
    	NegationCore negation=(NegationCore)o;
        return (m_axiomID==negation.m_axiomID || (m_axiomID!=null && m_axiomID.equals(negation.m_axiomID))) &&
               m_formula.equals(negation.m_formula);
    }

    /**
     * When readObject is called, this method ensures that the 
     * the deserialized object is replaced by the interned one.
     * 
     * @return
     * 		the interned object
     */
    protected Object readResolve() {
        return s_objectFactory.intern(this);
    }
		
	/**
	 * The factory method for all interned negated formulas.
	 * 
	 * @param negatedFormula
	 * 		the negated formula to be used in this negation.
	 * @return
	 * 		a negation corresponding to the specified formula is negated. 
	 */
	public static NegationCore create(Object axiomID,Formula negatedFormula) {
		return s_objectFactory.intern(new NegationCore(axiomID,negatedFormula));
	}
	
	/**
	 * Create an InternableNegation from a StreamTokenizer. This is essentially the inverse method of toString() and should therefore generally not be used from users of the API.
	 * 
	 * @param tokenizer
	 *            the StreamTokenizer from which the Negation is to be parsed.
	 * @param namespaces
	 *            the Namespaces instance for URI management.
	 * @return a parsed Negation.
	 */	
	 public static NegationCore create(StreamTokenizer tokenizer,Namespaces namespaces) throws KAON2Exception {    
		DescriptionCore.nextToken(tokenizer);
        return create(null,FormulaCore.create(tokenizer,namespaces));
	}
		
}
