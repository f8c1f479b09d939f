/*
 * Models a universal data restriction: a list of data properties whose values must all lie in one
 * data range. Instances come from the create methods, which wrap the property list as an immutable
 * list and intern the result. The tokenizer variant parses the bracketed form that toString
 * writes. The normal-form and simplification methods delegate to the range and rebuild through
 * create, while getComplementNNF switches to the existential DataSomeCore.
 */
package org.semanticweb.kaon2.apicore.owl.elements;

import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.List;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.elements.DataAll;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.DataRange;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.apicore.Internable;
import org.semanticweb.kaon2.util.collections.ImmutableArrayList;

/**
 * Represents a universal quantification over data properties. 
 * 
 */

public class DataAllCore extends DescriptionCore implements DataAll {
	/**
	 * Version identifier for efficient serialization.
	 */
	private static final long serialVersionUID=4503505376054674418L;
	/**
	 * The data range.
	 */
	protected final DataRange m_dataRange;
	/**
	 * The properties.
	 */
	protected final List<DataProperty> m_dataProperties;

	/**
	 * Constructs a new instance of DataAll.
	 * 
	 * @param dataRange
	 *            the data range.
	 * @param dataProperties
	 *            the properties
	 */
	protected DataAllCore(DataRange dataRange,List<DataProperty> dataProperties) {
		m_dataProperties=dataProperties;
		m_dataRange=dataRange;
	}

	public DataRange getDataRange() {
		return m_dataRange;
	}
	
	public List<DataProperty> getDataProperties() {
		return m_dataProperties;
	}
	
	public Object accept(KAON2Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * Only the range can hold negations that need pushing inward, so the restriction is in normal
	 * form exactly when its range is.
	 */
	public boolean isInNNF() {
		return m_dataRange.isInNNF();
	}

	public Description getNNF() {
		if (isInNNF()) return this;
		return create(m_dataRange.getNNF(),m_dataProperties);
	}

	/**
	 * Negating "every value lies in R" gives "some value lies outside R", so the range is
	 * complemented and the quantifier flips to DataSomeCore with the same properties.
	 */
	public Description getComplementNNF() {
		return DataSomeCore.create(m_dataRange.getComplementNNF(),m_dataProperties);
	}

	public Description getSimplified() {
		return create(m_dataRange.getSimplified(),m_dataProperties);
	}
	
	public void toString(StringBuffer result,Namespaces namespaces) {
		result.append("[dataAll");
		for (DataProperty dataProperty : m_dataProperties) {
			result.append(' ');
			dataProperty.toString(result,namespaces);
		}
		result.append(' ');
		m_dataRange.toString(result,namespaces);
		result.append(']');
	}

	/**
	 * {@inheritDoc}
	 */
	protected int interningHashCode() {
		// This is the list hash times 7 plus the range hash, built from the same two fields that
		// interningEquals compares; the range is compared by identity and the list by equals.
		return m_dataProperties.hashCode()*7+m_dataRange.hashCode();
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected boolean interningEquals(Internable o) {
		DataAllCore dataAll=(DataAllCore)o;
		return m_dataRange==dataAll.m_dataRange && m_dataProperties.equals(dataAll.m_dataProperties);
	}

	protected static final Internable.InternableFactory<DataAllCore> s_objectFactory=new Internable.InternableFactory<DataAllCore>();
	protected Object readResolve() {
		return s_objectFactory.intern(this);
	}	
	public static DataAllCore create(DataRange dataRange,List<DataProperty> dataProperties) {
		return s_objectFactory.intern(new DataAllCore(dataRange,ImmutableArrayList.getImmutableList(dataProperties)));
	}
	
	public static DataAllCore create(DataRange dataRange,DataProperty... dataProperties) {
		return s_objectFactory.intern(new DataAllCore(dataRange,ImmutableArrayList.getImmutableList(dataProperties)));
	}

	/**
	 * Skips the current token, then gathers consecutive words as URIs. If ']' follows directly,
	 * the last word names a datatype whose arity is the number of words before it; for example "p
	 * q xsd:int ]" gives properties p and q and a datatype of arity 2. Otherwise the next token
	 * starts a nested range, parsed with arity equal to the word count, and all the words become
	 * properties. An empty word list is rejected only in the ']' case.
	 */
	public static DataAllCore create(StreamTokenizer km,Namespaces namespaces) throws KAON2Exception {
		nextToken(km);
		List<String> URIs=new ArrayList<String>();
		while (km.ttype==StreamTokenizer.TT_WORD) {
			URIs.add(namespaces.expandString(km.sval));
			nextToken(km);
		}
		DataRange dataRange;
		if (km.ttype==']') {
			if (URIs.size()==0) throw new KAON2Exception("Data range expected.");
			dataRange=DatatypeCore.create(URIs.remove(URIs.size()-1),URIs.size());
		} else
			dataRange=DataRangeCore.create(km,URIs.size(),namespaces);
		DataProperty[] dataProperties=new DataProperty[URIs.size()];
		for (int idx=0;idx<URIs.size();idx++) dataProperties[idx]=DataPropertyCore.create(URIs.get(idx));
		return create(dataRange,dataProperties);
	}
}
