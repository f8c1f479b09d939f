/*
 * Models the complement of a data range, taking its arity from the negated range. Normal form
 * keeps a negation only directly above a datatype or a oneOf range. Other negations are pushed
 * inward through the inner range's getComplementNNF, and complementing a negation simply returns
 * the inner range's NNF. Instances are interned through create, and the tokenizer variant parses
 * the inner range with the same arity.
 */
package org.semanticweb.kaon2.apicore.owl.elements;

import java.io.StreamTokenizer;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.elements.DataNot;
import org.semanticweb.kaon2.api.owl.elements.DataOneOf;
import org.semanticweb.kaon2.api.owl.elements.DataRange;
import org.semanticweb.kaon2.api.owl.elements.Datatype;
import org.semanticweb.kaon2.apicore.Internable;

/**
 * Represents a negation data range. 
 * 
 */

public class DataNotCore extends DataRangeCore implements DataNot {
	/**
	 * Version identifier for efficient serialization.
	 */
	private static final long serialVersionUID=7057486243365928893L;
	/**
	 * The negated data range.
	 */
	protected final DataRange m_dataRange;

	/**
	 * Constructs a new instance of DataNot.
	 * 
	 * @param dataRange
	 *            the data range to be negated
	 */
	protected DataNotCore(DataRange dataRange) {
		m_dataRange=dataRange;
	}

	public int getArity() {
		return m_dataRange.getArity();
	}
	
	public DataRange getDataRange() {
		return m_dataRange;
	}

	public Object accept(KAON2Visitor visitor) {
		return visitor.visit(this);
	}

	public boolean isInNNF() {
		return m_dataRange instanceof Datatype || m_dataRange instanceof DataOneOf;
	}

	public DataRange getNNF() {
		if (isInNNF()) return this;
		else return m_dataRange.getComplementNNF();
	}

	public DataRange getComplementNNF() {
		return m_dataRange.getNNF();
	}

	/**
	 * Simplifies the inner range first. If that yields another negation the two cancel, so not(not
	 * Y) returns Y rather than a new wrapper.
	 */
	public DataRange getSimplified() {
		DataRange simpleDataRange=m_dataRange.getSimplified();
		if (simpleDataRange instanceof DataNot) return ((DataNot)simpleDataRange).getDataRange();
		return create(simpleDataRange);
	}
		
	public void toString(StringBuffer result,Namespaces namespaces) {
		result.append("[not ");
		m_dataRange.toString(result,namespaces);
		result.append(']');
	}

	/**
	 * {@inheritDoc}
	 */
	protected int interningHashCode() {
		// Negating the inner hash makes a negation hash differently from its operand in most
		// cases. Equality compares the inner range by identity.
		return -m_dataRange.hashCode();
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected boolean interningEquals(Internable o) {
		DataNotCore dataNot=(DataNotCore)o;
		return m_dataRange==dataNot.m_dataRange;
	}

	protected static final Internable.InternableFactory<DataNotCore> s_objectFactory=new Internable.InternableFactory<DataNotCore>();
	protected Object readResolve() {
		return s_objectFactory.intern(this);
	}	
	public static DataNotCore create(DataRange dataRange) {
		return s_objectFactory.intern(new DataNotCore(dataRange));
	}
	
	/**
	 * Skips the current token, then parses the negated range with the arity passed in by the
	 * caller.
	 */
	public static DataNotCore create(StreamTokenizer km,int arity,Namespaces namespaces) throws KAON2Exception {
		DescriptionCore.nextToken(km);
		return create(DataRangeCore.create(km,arity,namespaces));
	}
}
