/*
 * Models a data property cardinality restriction as an inclusive range [minimum, maximum], where a
 * maximum of Integer.MAX_VALUE is treated as having no upper bound. The four textual forms
 * (at-least, at-most, exactly and between) all parse into this one pair and are printed back from
 * it by toString. Instances are made through create, which interns them. Complementing splits the
 * area outside the range into up to two restrictions, joined with ObjectOrCore.
 */
package org.semanticweb.kaon2.apicore.owl.elements;

import java.io.StreamTokenizer;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.elements.DataCardinality;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.apicore.Internable;

/**
 * Represents an number restriction on a data property. 
 * 
 */

public class DataCardinalityCore extends DescriptionCore implements DataCardinality {
	/**
	 * Version identifier for efficient serialization.
	 */
	private static final long serialVersionUID=-835405823290874026L;
	/**
	 * The minimum cardinality.
	 */
	protected final int m_minimumCardinality;
	/**
	 * The maximum cardinality.
	 */
	protected final int m_maximumCardinality;
	/**
	 * The data property.
	 */
	protected final DataProperty m_dataProperty;

	/**
	 * Constructs a new data number restriction resource.
	 * 
	 * @param minimumCardinality
	 *            the minimum cardinality
	 * @param maximumCardinality
	 *            the maximum cardinality
	 * @param dataProperty
	 *            the data property on which the restriction is imposed
	 */
	protected DataCardinalityCore(int minimumCardinality,int maximumCardinality,DataProperty dataProperty) {
		m_minimumCardinality=minimumCardinality;
		m_maximumCardinality=maximumCardinality;
		m_dataProperty=dataProperty;
	}

	public int getMinimumCardinality() {
		return m_minimumCardinality;
	}

	public int getMaximumCardinality() {
		return m_maximumCardinality;
	}

	public DataProperty getDataProperty() {
		return m_dataProperty;
	}

	public Object accept(KAON2Visitor visitor) {
		return visitor.visit(this);
	}

	public boolean isInNNF() {
		return true;
	}

	public Description getNNF() {
		return this;
	}

	/**
	 * Builds the ranges outside [min,max]: the part below is (0,min-1) when min>0, and the part
	 * above is (max+1,MAX_VALUE) when max is bounded, which also keeps max+1 from overflowing. For
	 * (2,5) it returns the union of (0,1) and (6,MAX_VALUE), for (3,MAX_VALUE) just (0,2), and for
	 * (0,MAX_VALUE) NOTHING. The variable atLeast holds the part below the range and atMost the
	 * part above.
	 */
	public Description getComplementNNF() {
		DataCardinalityCore atLeast=null,atMost=null;
		if (m_minimumCardinality>0) atLeast=create(0,m_minimumCardinality-1,m_dataProperty);
		if (m_maximumCardinality!=Integer.MAX_VALUE) atMost=create(m_maximumCardinality+1,Integer.MAX_VALUE,m_dataProperty);
		if (atLeast==null)
			if (atMost==null) return OWLClassCore.NOTHING;
			else return atMost;
		else
			if (atMost==null) return atLeast;
			else return ObjectOrCore.create(atLeast,atMost);
	}

	public Description getSimplified() {
		// An empty range (minimum above maximum) cannot be satisfied, and (0,MAX_VALUE) constrains
		// nothing, so these collapse to NOTHING and THING respectively.
		if (m_minimumCardinality>m_maximumCardinality) return OWLClassCore.NOTHING;
		if (m_minimumCardinality==0 && m_maximumCardinality==Integer.MAX_VALUE)
			return OWLClassCore.THING;
		return this;
	}

	public void toString(StringBuffer result,Namespaces namespaces) {
		// Branch order matters here. (3,3) fails the first two tests and prints as dataExactly,
		// (0,0) is caught earlier as dataAtMost 0, and (0,MAX_VALUE) falls through to dataBetween.
		if (m_minimumCardinality>0 && m_maximumCardinality==Integer.MAX_VALUE) {
			result.append("[dataAtLeast ");
			result.append(m_minimumCardinality);
		} else if (m_minimumCardinality==0 && m_maximumCardinality!=Integer.MAX_VALUE) {
			result.append("[dataAtMost ");
			result.append(m_maximumCardinality);
		} else if (m_minimumCardinality==m_maximumCardinality) {
			result.append("[dataExactly ");
			result.append(m_minimumCardinality);
		} else {
			result.append("[dataBetween ");
			result.append(m_minimumCardinality);
			result.append(' ');
			result.append(m_maximumCardinality);
		}
		result.append(' ');
		m_dataProperty.toString(result,namespaces);
		result.append(']');
	}

	/**
	 * {@inheritDoc}
	 */
	protected int interningHashCode() {
		// Mixes the property hash with both bounds. Int overflow simply wraps, and interningEquals
		// compares the property by identity.
		return m_dataProperty.hashCode()*11+m_minimumCardinality*7+m_maximumCardinality;
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected boolean interningEquals(Internable o) {
		DataCardinalityCore dataCardinality=(DataCardinalityCore)o;
		return m_minimumCardinality==dataCardinality.m_minimumCardinality && m_maximumCardinality==dataCardinality.m_maximumCardinality && m_dataProperty==dataCardinality.m_dataProperty;
	}

	protected static final Internable.InternableFactory<DataCardinalityCore> s_objectFactory=new Internable.InternableFactory<DataCardinalityCore>();
	protected Object readResolve() {
		return s_objectFactory.intern(this);
	}	
	public static DataCardinalityCore create(int minimumCardinality,int maximumCardinality,DataProperty dataProperty) {
		return s_objectFactory.intern(new DataCardinalityCore(minimumCardinality,maximumCardinality,dataProperty));
	}
	
	/**
	 * Expects the constructor word as the current token. Any name other than the first three falls
	 * through to the between form, which reads two numbers. Numeric tokens are truncated by the
	 * int cast, so 2.7 becomes 2. The property is read last, after the bounds.
	 */
	public static DataCardinalityCore create(StreamTokenizer km,Namespaces namespaces) throws KAON2Exception {
		String constructor=km.sval;
		nextToken(km);
		int minimumCardinality=0,maximumCardinality=Integer.MAX_VALUE;
		if ("dataAtLeast".equalsIgnoreCase(constructor)) {
			checkTokenType(km,StreamTokenizer.TT_NUMBER);
			minimumCardinality=(int)km.nval;
			nextToken(km);
		} else
			if ("dataAtMost".equalsIgnoreCase(constructor)) {
				checkTokenType(km,StreamTokenizer.TT_NUMBER);
				maximumCardinality=(int)km.nval;
				nextToken(km);
			} else
				if ("dataExactly".equalsIgnoreCase(constructor)) {
					checkTokenType(km,StreamTokenizer.TT_NUMBER);
					minimumCardinality=maximumCardinality=(int)km.nval;
					nextToken(km);
				} else {
					checkTokenType(km,StreamTokenizer.TT_NUMBER);
					minimumCardinality=(int)km.nval;
					nextToken(km);
					checkTokenType(km,StreamTokenizer.TT_NUMBER);
					maximumCardinality=(int)km.nval;
					nextToken(km);
				}
		return create(minimumCardinality,maximumCardinality,DataPropertyCore.create(km,namespaces));
	}
}
