package org.semanticweb.kaon2.apicore.logic;

import java.io.Serializable;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.logic.FunctionalTerm;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.apicore.Internable;
import org.semanticweb.kaon2.apicore.owl.elements.DataHasValueCore;
import org.semanticweb.kaon2.apicore.owl.elements.DescriptionCore;
import org.semanticweb.kaon2.apicore.owl.elements.IndividualCore;

/**
 * Represents a functional term. A functional term consists of a function symbol together with a list of arguments,
 * each of which is a term.
 * 
 */
public class FunctionalTermCore extends Internable implements FunctionalTerm, Serializable {
    private static final long serialVersionUID = -5037229413383188009L;

    /**
     * The function symbol.
     */
    protected final Object m_functionSymbol;
    
    /**
     * The list of arguments to which the function symbol is applied.
     */
    protected final Term[] m_arguments;
    
    /////////////////////////////////////////////////////
    
    protected FunctionalTermCore(Object functionSymbol, Term[] arguments) {
        m_functionSymbol=functionSymbol;
        m_arguments=arguments;
    }

    /////////////////////////////////////////////////////

    /**
     * Return the function symbol of this functional term.
     * 
     * @return the function symbol of this functional term.
     */
    public Object getFunctionSymbol() {
        return m_functionSymbol;
    }
    
    /**
     * Return the arity of this functional term.
     * 
     * @return the arity of this functional term.
     */
    public int getArity() {
        return m_arguments.length;
    }
    
    /**
     * Return the argument of this functional term that is located at the specified index.
     * 
     * @param index
     *          the index of the requested argument.
     * @return the argument of this functional term located at the specified index.
     */
    public Term getArgument(int index) {
        return m_arguments[index];
    }
    
    /////////////////////////////////////////////////////

    /* (non-Javadoc)
     * @see org.semanticweb.kaon2.api.logic.Term#getFreeVariables()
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
        
    public void toString(StringBuffer buffer,Namespaces namespaces) {
        buffer.append('[');      
        DataHasValueCore.toStringLiteralValue(m_functionSymbol,buffer,namespaces);
        for (int i=0;i<m_arguments.length;i++) {
            buffer.append(' ');
            m_arguments[i].toString(buffer,namespaces);            
        }        
        buffer.append(']');
    }
    
    public String toString() {
        StringBuffer buffer=new StringBuffer();
        toString(buffer,Namespaces.INSTANCE);
        return buffer.toString();
    }
    
    public Object accept(KAON2Visitor visitor) {
        return visitor.visit(this);
    }
    
    /////////////////////////////////////////////////////

    /**
     * The singleton factory responsible for instantiating all functional terms.
     */
    protected final static InternableFactory<FunctionalTermCore> s_objectFactory=new InternableFactory<FunctionalTermCore>(); 
            
    protected int interningHashCode() {
        int hashCode=(m_functionSymbol==null ? 0 : m_functionSymbol.hashCode());
        for (int index=0;index<m_arguments.length;index++)
            hashCode+=m_arguments[index].hashCode();
        return hashCode;
    }

    @SuppressWarnings("unchecked")
    protected boolean interningEquals(Internable o) {     
        FunctionalTermCore term=(FunctionalTermCore)o;
        if (m_functionSymbol!=term.m_functionSymbol && (m_functionSymbol==null || !m_functionSymbol.equals(term.m_functionSymbol)))
        	return false;
        if (m_arguments.length!=term.m_arguments.length)
            return false;
        for (int index=0;index<m_arguments.length;index++)
            if (!m_arguments[index].equals(term.m_arguments[index]))
                return false;
        return true;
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
     * The factory method for all internable functional terms.
     * 
     * @param functionSymbol
     *          the function symbol of this functional term.
     * @param arguments
     *          the list of arguments to which the function is applied.
     * @return an FunctionalTerm represendint the application of the specified function symbol to the specified list of arguments.
     */
    public static FunctionalTermCore create(Object functionSymbol,Term[] arguments) {
        return s_objectFactory.intern(new FunctionalTermCore(functionSymbol,arguments));
    }

    /**
     * The factory method for all internable functional terms.
     * 
     * @param functionSymbol
     *          the function symbol of this functional term.
     * @param arguments
     *          the list of arguments to which the function is applied.
     * @return an FunctionalTerm represendint the application of the specified function symbol to the specified list of arguments.
     */
    public static FunctionalTermCore create(Object functionSymbol,List<? extends Term> arguments) {
        Term[] termArray=new Term[arguments.size()];
        arguments.toArray(termArray);
        return s_objectFactory.intern(new FunctionalTermCore(functionSymbol,termArray));
    }

    /**
     * Create an InternableTerm from a StreamTokenizer. This is essentially the inverse method of toString() and should therefore generally not be used from users of the API.
     * 
     * @param tokenizer
     *            the StreamTokenizer from which the Term is to be parsed.
     * @param namespaces
     *            the Namespaces instance for URI management.
     * @return a parsed Term (either Variable, Individual, Constant or FunctionalTerm depending on what kind of data is in the Tokenizer).
     */
    public static Term create(StreamTokenizer tokenizer, Namespaces namespaces) throws KAON2Exception {
        Term term;
        if (tokenizer.ttype==StreamTokenizer.TT_WORD && !"<null>".equalsIgnoreCase(tokenizer.sval)) {
            term=VariableCore.create(tokenizer.sval);
            DescriptionCore.nextToken(tokenizer);
        } else if (tokenizer.ttype=='[') {
            DescriptionCore.nextToken(tokenizer);
            // FunctionalTerm or Individual        
            if (tokenizer.ttype==StreamTokenizer.TT_WORD && !"<null>".equalsIgnoreCase(tokenizer.sval)) {
                // an Individual
                term=IndividualCore.create(tokenizer,namespaces);                        
                DescriptionCore.checkTokenType(tokenizer,']');
                DescriptionCore.nextToken(tokenizer);
            } else {
                // a function application        
                Object symbol=DataHasValueCore.createLiteralValue(tokenizer,namespaces);
                List<Term> arguments=new ArrayList<Term>();
                while (tokenizer.ttype!=']')
                    arguments.add(create(tokenizer,namespaces));
                DescriptionCore.nextToken(tokenizer);
                term=FunctionalTermCore.create(symbol,arguments);  
            }
        } else {
            term=ConstantCore.create(DataHasValueCore.createLiteralValue(tokenizer,namespaces));     
        }
		return term;
    }    
        
}
