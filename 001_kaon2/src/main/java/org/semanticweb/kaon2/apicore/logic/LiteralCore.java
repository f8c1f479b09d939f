package org.semanticweb.kaon2.apicore.logic;

import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.logic.Constant;
import org.semanticweb.kaon2.api.logic.FunctionalTerm;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.DataRange;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.apicore.Internable;
import org.semanticweb.kaon2.apicore.owl.elements.DataPropertyCore;
import org.semanticweb.kaon2.apicore.owl.elements.DataRangeCore;
import org.semanticweb.kaon2.apicore.owl.elements.DescriptionCore;
import org.semanticweb.kaon2.apicore.owl.elements.ObjectPropertyCore;

/** 
 * A representation of a literal. A literal is a predicate symbol together with a list of terms. 
 * 
 */
public class LiteralCore extends FormulaCore implements Literal {
	private static final long serialVersionUID = -2680946279590231194L;

	/**
	 * Is this literal positive or negative.
	 */
	protected final boolean m_isPositive;
	
	/**
	 * The predicate applied by this literal.
	 */
	protected final Predicate m_predicate;
	
	/**
	 * The terms that are arguments for the predicate of this literal.
	 */
	protected final Term[] m_arguments;
	
	protected LiteralCore(Object axiomId,boolean isPositive,Predicate predicate,Term[] arguments) {
	    super(axiomId);
	    if (predicate.getArity()!=arguments.length)
	        throw new IllegalArgumentException("The arity of predicate '"+predicate.toString()+"' does not match with the number of arguments of the literal.");
		m_isPositive=isPositive;
		m_predicate=predicate;
		m_arguments=arguments;
	}

	///////////////////////////////////////////////////////////////////////////

	/* (non-Javadoc)
	 * @see org.semanticweb.kaon2.api.logic.Literal#getPredicate()
	 */
	public Predicate getPredicate() {
		return m_predicate;
	}
	
	/* (non-Javadoc)
	 * @see org.semanticweb.kaon2.api.logic.Literal#isPositive()
	 */
	public boolean isPositive() {
		return m_isPositive;
	}

	/* (non-Javadoc)
	 * @see org.semanticweb.kaon2.api.logic.Literal#getArity()
	 */
	public int getArity() {
		return m_predicate.getArity();
	}
	
	/* (non-Javadoc)
	 * @see org.semanticweb.kaon2.api.logic.Literal#getArguments()
	 */
	public Term[] getArguments() {
		return m_arguments;	
	}
	
	/* (non-Javadoc)
	 * @see org.semanticweb.kaon2.api.logic.Literal#isArgumentBoundToVariable(int)
	 */
	public boolean isArgumentBoundToVariable(int argumentPosition) {
		return m_arguments[argumentPosition] instanceof Variable;
	}
	
	/* (non-Javadoc)
	 * @see org.semanticweb.kaon2.api.logic.Literal#isArgumentBoundToConstant(int)
	 */
	public boolean isArgumentBoundToConstant(int argumentPosition) {
		return m_arguments[argumentPosition] instanceof Constant;
	}
	
	/* (non-Javadoc)
	 * @see org.semanticweb.kaon2.api.logic.Literal#isArgumentBoundToFunctionalTerm(int)
	 */
	public boolean isArgumentBoundToFunctionalTerm(int argumentPosition) {
		return m_arguments[argumentPosition] instanceof FunctionalTerm;
	}
    
    /* (non-Javadoc)
     * @see org.semanticweb.kaon2.api.logic.Literal#getArgument(int)
     */
    public Term getArgument(int argumentPosition) {
        return m_arguments[argumentPosition];
    }
	
    /* (non-Javadoc)
	 * @see org.semanticweb.kaon2.api.logic.Literal#getArgumentVariable(int)
	 */
	public Variable getArgumentVariable(int argumentPosition) {
	    if (m_arguments[argumentPosition] instanceof Variable)
	        return (Variable)m_arguments[argumentPosition];
	    return null;
	}
	
    /* (non-Javadoc)
	 * @see org.semanticweb.kaon2.api.logic.Literal#getArgumentConstant(int)
	 */
	public Constant getArgumentConstant(int argumentPosition) {
	    if (m_arguments[argumentPosition] instanceof Constant)
	        return (Constant)m_arguments[argumentPosition];
	    return null;
	}
	
    /* (non-Javadoc)
	 * @see org.semanticweb.kaon2.api.logic.Literal#getArgumentFunctionalTerm(int)
	 */
	public FunctionalTerm getArgumentFunctionalTerm(int argumentPosition) {
	    if (m_arguments[argumentPosition] instanceof FunctionalTerm)
	        return (FunctionalTerm)m_arguments[argumentPosition];
	    return null;
	}
	
	/* (non-Javadoc)
	 * @see org.semanticweb.kaon2.api.logic.Literal#containsVariable(org.semanticweb.kaon2.api.logic.Variable)
	 */
	public boolean containsVariable(Variable variable) {
		for (int index=0;index<m_arguments.length;index++)
			if (m_arguments[index].equals(variable))
				return true;
		return false;
	}

    /* (non-Javadoc)
     * @see org.semanticweb.kaon2.api.logic.Literal#accept(KAON2Visitor)
     */
    public Object accept(KAON2Visitor visitor) {
        return visitor.visit(this);
    }

	///////////////////////////////////////////////////////////////////////////

    /* (non-Javadoc)
     * @see org.semanticweb.kaon2.api.logic.Formula#getFreeVariables()
     */
    public Set<Variable> getFreeVariables() {
        Set<Variable> freeVariables=new HashSet<Variable>();
        for (int index=0;index<m_arguments.length;index++)
            freeVariables.addAll(m_arguments[index].getFreeVariables());
        return freeVariables;
    }
    
    public boolean isGround() {
        for (int index=0;index<m_arguments.length;index++)
            if (!m_arguments[index].isGround())
                return false;
        return true;
    }
    
    /////////////////////////////////////////////////////
    
    public void toString(StringBuffer buffer,Namespaces namespaces) {
        buffer.append('[');
        if (!m_isPositive)
           buffer.append("- ");
        if (m_predicate instanceof ObjectProperty) {
            buffer.append("[oprop ");
        } else if (m_predicate instanceof DataProperty) {
            buffer.append("[dprop ");
        } else if (m_predicate instanceof Description) {
            buffer.append("[desc ");
        } else if (m_predicate instanceof DataRange) {
            buffer.append("[drange ");
            buffer.append(m_predicate.getArity());
            buffer.append(' ');
        } else {
            buffer.append("[pred ");
        }
        m_predicate.toString(buffer,namespaces);
        buffer.append("]");
        for (int i=0;i<m_arguments.length;i++) {
            buffer.append(' ');
            Term t=m_arguments[i];
            if (t instanceof Constant && ((Constant)t).getValue() instanceof Individual) {
                buffer.append('[');
                ((Individual)((Constant)t).getValue()).toString(buffer,namespaces);
                buffer.append(']');
            } else t.toString(buffer,namespaces);
        }
        buffer.append(']');
    }
    
    /////////////////////////////////////////////////////

    /**
     * The singleton factory responsible for instantiating all literals.
     */
    protected final static InternableFactory<LiteralCore> s_objectFactory=new InternableFactory<LiteralCore>(); 
            
    protected int interningHashCode() {
        int hashCode=(m_isPositive ? 0 : 1000001)+m_predicate.hashCode()+(m_axiomID==null ? 0 : m_axiomID.hashCode());
        for (int argIndex=0;argIndex<m_arguments.length;argIndex++)
            hashCode+=m_arguments[argIndex].hashCode();
        return hashCode;
    }

    @SuppressWarnings("unchecked")
    protected boolean interningEquals(Internable o) {     
        LiteralCore otherAtom=(LiteralCore)o;
        if (!(m_axiomID==otherAtom.m_axiomID || (m_axiomID!=null && m_axiomID.equals(otherAtom.m_axiomID))))
            return false;
        if (m_isPositive!=otherAtom.isPositive() || !m_predicate.equals(otherAtom.getPredicate()))
            return false;
        for (int argIndex=0;argIndex<m_arguments.length;argIndex++)
            if (!m_arguments[argIndex].equals(otherAtom.getArgument(argIndex)))
                    return false;
        return true;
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
     * The factory method for all internable atoms.
     * 
     * @param isPositive
     *          if this atom is positive or negated.
     * @param predicate
     *          the predicate of the atom.
     * @param arguments
     *          the arguments contained in this atom.
     * @return an atom corresponding to the specified isPositive, predicate and arguments.
     */
    public static LiteralCore create(Object axiomID,boolean isPositive,Predicate predicate,Term... arguments) {
        return s_objectFactory.intern(new LiteralCore(axiomID,isPositive,predicate,arguments));
    }

    /**
     * The factory method for all internable atoms.
     * 
     * @param isPositive
     *          if this atom is positive or negated.
     * @param predicate
     *          the predicate of the atom.
     * @param arguments
     *          the arguments contained in this atom.
     * @return an atom corresponding to the specified isPositive, predicate and arguments.
     */
    public static LiteralCore create(Object axiomID,boolean isPositive,Predicate predicate,List<? extends Term> arguments) {
        Term[] termArray=new Term[arguments.size()];
        arguments.toArray(termArray);
        return create(axiomID,isPositive,predicate,termArray);
    }

    /**
     * Create an InternableAtom from a StreamTokenizer. This is essentially the inverse method of toString() and should therefore generally not be used from users of the API.
     * 
     * @param tokenizer
     *          the StreamTokenizer from which the Atom is to be parsed.
     * @param namespaces
     *          the Namespaces instance for URI management.
     * @return a parsed Atom.
     */
    public static LiteralCore create(StreamTokenizer tokenizer,Namespaces namespaces) throws KAON2Exception {
        boolean isPositive=true;
        if (tokenizer.ttype=='-') {
            isPositive=false;
            DescriptionCore.nextToken(tokenizer);
        }
        Predicate predicate=null;
        String predicateURI=null;
        DescriptionCore.checkTokenType(tokenizer,'[');
        DescriptionCore.nextToken(tokenizer);
        DescriptionCore.checkTokenType(tokenizer, StreamTokenizer.TT_WORD);
        String predicateType=tokenizer.sval;
        DescriptionCore.nextToken(tokenizer);
        if ("oprop".equals(predicateType)) { 
            predicate=ObjectPropertyCore.create(tokenizer,namespaces);
        } else if ("dprop".equals(predicateType)) { 
            predicate=DataPropertyCore.create(tokenizer,namespaces);
        } else if ("desc".equals(predicateType)) {
            predicate=DescriptionCore.create(tokenizer,namespaces);
        } else if ("pred".equals(predicateType)) {
            DescriptionCore.checkTokenType(tokenizer,StreamTokenizer.TT_WORD);
            predicateURI=namespaces.expandString(tokenizer.sval);
            DescriptionCore.nextToken(tokenizer);
        } else if ("drange".equals(predicateType)) {
            DescriptionCore.checkTokenType(tokenizer,StreamTokenizer.TT_NUMBER);
            int drangeArity=(int)tokenizer.nval;
            DescriptionCore.nextToken(tokenizer);
            predicate=DataRangeCore.create(tokenizer,drangeArity,namespaces);
        } else
            throw new KAON2Exception("Unknown predicate type '"+predicateType+"'.");
        DescriptionCore.checkTokenType(tokenizer,']');
        DescriptionCore.nextToken(tokenizer);
        List<Term> arguments=new ArrayList<Term>();
        while (tokenizer.ttype!=']')
            arguments.add(FunctionalTermCore.create(tokenizer,namespaces));
        Term[] argArray=new Term[arguments.size()];
        arguments.toArray(argArray);
        if (predicate==null)
            predicate=NonOWLPredicateCore.create(predicateURI,arguments.size());
        return create(null,isPositive,predicate,argArray);
    }
}
