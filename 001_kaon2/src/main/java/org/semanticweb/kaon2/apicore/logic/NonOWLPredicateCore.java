package org.semanticweb.kaon2.apicore.logic;

import java.io.Serializable;

import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.logic.NonOWLPredicate;
import org.semanticweb.kaon2.apicore.Internable;

/** 
 * A representation of for a Non-OWL predicate. Each such predicate is specified by a URI.
 * 
 */
public class NonOWLPredicateCore extends Internable implements NonOWLPredicate, Serializable {
    private static final long serialVersionUID = 3496649780041426241L;

    /**
     * The URI of this predicate.
     */
    protected final String m_uri;
	
    /**
     * The number of arguments that this predicate takes.
     */
   protected final int m_arity;

   ///////////////////////////////////////////////////////////////////////////
   
	protected NonOWLPredicateCore(String uri,int arity) {
	    m_uri=uri;
		m_arity=arity;
	}

	///////////////////////////////////////////////////////////////////////////
	
    /**
     * Get the URI of this predicate.
     * 
     * @return the URI of this predicate.
     */
    public String getURI() {
       return m_uri;
    }

    /**
     * The arity of this predicate, i.e. the number of arguments of this predicate.
     * 
     * @return the number of arguments of this predicate.
     */
    public int getArity() {
        return m_arity;
    }
    
    public void toString(StringBuffer buffer,Namespaces namespaces) {
        buffer.append(namespaces.abbreviateAsNamespace(m_uri));
    }
    
    public String toString() {
        return Namespaces.INSTANCE.abbreviateAsNamespace(m_uri);
    }
    
    public Object accept(KAON2Visitor visitor) {
        return visitor.visit(this);
    }
    
    /////////////////////////////////////////////////////

    /**
     * The singleton factory responsible for instantiating all non-OWL predicates.
     */
    protected final static InternableFactory<NonOWLPredicateCore> s_objectFactory=new InternableFactory<NonOWLPredicateCore>(); 
    
    protected int interningHashCode() {
        return (m_arity*7)+m_uri.hashCode();
    }

    @SuppressWarnings("unchecked")
    protected boolean interningEquals(Internable o) {
        NonOWLPredicateCore nonOWLPredicate=(NonOWLPredicateCore)o;
        return m_uri.equals(nonOWLPredicate.m_uri) && m_arity==nonOWLPredicate.m_arity;
    }
    
    /**
     * When readObject is called, this method ensures that the 
     * the deserialized object is replaced by the interned one.
     * 
     * @return
     *        the interned object
     */
    protected Object readResolve() {
        return s_objectFactory.intern(this);
    }
    
    /**
     * The factory method which is used to create an interned or internable non-OWL predicate.
     * 
     * @param uri
     *         the URI of the predicate.
     * @param arity
     *         the number of arguments of this predicate.
     * @return a predicate which represents the specified URI and the specified arity.
     */
    public static NonOWLPredicateCore create(String uri,int arity) {
        return s_objectFactory.intern(new NonOWLPredicateCore(uri,arity)); 
    }

    ///////////////////////////////////////////////////////////////////////////
    
    /**
     * Represents the predicate 'equal' which is used to denote equality. 
     */
    public static final NonOWLPredicate EQUAL=NonOWLPredicateCore.create("http://kaon2.semanticweb.org/internal#equal",2);

    /**
     * Represents the predicate 'notEqual' which is used to denote that two terms are not equal. 
     */
    public static final NonOWLPredicate NOT_EQUAL=NonOWLPredicateCore.create("http://kaon2.semanticweb.org/internal#notEqual",2);

    /**
     * Represents the predicate 'HU' which denotes the Herbrand universe.
     */
    public static final NonOWLPredicate HU=NonOWLPredicateCore.create("http://kaon2.semanticweb.org/internal#HU",1);

    /**
     * Represents the predicate 'namedObjects' which denotes the named individuals.
     */
    public static final NonOWLPredicate NAMED_OBJECTS=NonOWLPredicateCore.create("http://kaon2.semanticweb.org/internal#namedObjects",1);

    /**
     * An internal variant of the 'equal' predicate.
     */
    public static final NonOWLPredicate EQUAL_REPLACEMENT=NonOWLPredicateCore.create("int$http://kaon2.semanticweb.org/internal#equal",2);
        
}
