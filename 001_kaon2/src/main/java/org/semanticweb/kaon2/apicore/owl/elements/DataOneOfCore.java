/*
 * Models an enumerated data range: a set of literal values with arity 1. It is always in negation
 * normal form and already simple. Its complement is a DataNotCore wrapping it, which DataNotCore
 * also treats as normal form. Instances are built with the literals wrapped by ImmutableSets and
 * interned by set equality.
 */
package org.semanticweb.kaon2.apicore.owl.elements;

import java.io.StreamTokenizer;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.elements.DataOneOf;
import org.semanticweb.kaon2.api.owl.elements.DataRange;
import org.semanticweb.kaon2.apicore.Internable;
import org.semanticweb.kaon2.util.collections.ImmutableSets;

/**
 * Represents an oneOf data range. 
 */

public class DataOneOfCore extends DataRangeCore implements DataOneOf {
	/**
	 * Version identifier for efficient serialization.
	 */
	private static final long serialVersionUID=-8613139429423011455L;
	/**
	 * The literal values of the data range.
	 */
	protected final Set<Object> m_literalValues;

	/**
	 * Constructs a new DataOneOf resource. 
	 * 
	 * @param literalValues
     * 			the literal values of the data range
	 */
	protected DataOneOfCore(Set<Object> literalValues) {
		m_literalValues=literalValues;
	}

	public int getArity() {
		return 1;
	}
	
	public Set<Object> getLiteralValues() {
		return m_literalValues;
	}
	
	public Object accept(KAON2Visitor visitor) {
		return visitor.visit(this);
	}

	public boolean isInNNF() {
		return true;
	}

	public DataRange getNNF() {
		return this;
	}

	public DataRange getComplementNNF() {
		return DataNotCore.create(this);
	}

	public DataRange getSimplified() {
		return this;
	}

	public void toString(StringBuffer result,Namespaces namespaces) {
		result.append("[oneOf");
		for (Object literalValue : m_literalValues) {
			result.append(' ');
			DataHasValueCore.toStringLiteralValue(literalValue,result,namespaces);
		}
		result.append(']');
	}

	/**
	 * {@inheritDoc}
	 */
	protected int interningHashCode() {
		// Uses the set's own hash and equals, so the order of the literals does not affect
		// interning.
		return m_literalValues.hashCode();
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected boolean interningEquals(Internable o) {
		return m_literalValues.equals(((DataOneOfCore)o).m_literalValues);
	}
	
	protected static final Internable.InternableFactory<DataOneOfCore> s_objectFactory=new Internable.InternableFactory<DataOneOfCore>();
	protected Object readResolve() {
		return s_objectFactory.intern(this);
	}
	public static DataOneOfCore create(Collection<Object> literalValues) {
		return s_objectFactory.intern(new DataOneOfCore(ImmutableSets.getImmutableSet(literalValues)));
	}
	
	public static DataOneOfCore create(Object[] literalValues) {
		return s_objectFactory.intern(new DataOneOfCore(ImmutableSets.getImmutableSet(literalValues)));
	}
	
	/**
	 * Only unary ranges may be enumerations, so any other arity fails before a token is read.
	 * After skipping the current token, literals are collected until ']'. The LinkedHashSet drops
	 * duplicates while keeping first-seen order before the set is passed to create.
	 */
	public static DataOneOfCore create(StreamTokenizer km,int arity,Namespaces namespaces) throws KAON2Exception {
		if (arity!=1) throw new KAON2Exception("Arity of oneOf data range must be 1");
		DescriptionCore.nextToken(km);
		Set<Object> literalValues=new LinkedHashSet<Object>();
		while (km.ttype!=']') literalValues.add(DataHasValueCore.createLiteralValue(km,namespaces));
		return create(literalValues);
	}
}
