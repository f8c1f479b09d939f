/*
 * Represents an axiom that restricts the values of an object property to a class description,
 * holding both parts in final fields. The tokenizer factory reads the property and then the range,
 * matching the order toString writes them. Equality and hashing use both parts in their positions,
 * and equals accepts any ObjectPropertyRange implementation.
 */
package org.semanticweb.kaon2.apicore.owl.axioms;

import java.io.StreamTokenizer;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyRange;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.apicore.AxiomCore;
import org.semanticweb.kaon2.apicore.owl.elements.DescriptionCore;
import org.semanticweb.kaon2.apicore.owl.elements.ObjectPropertyCore;

public class ObjectPropertyRangeCore extends AxiomCore implements ObjectPropertyRange {

	private static final long serialVersionUID = -2455422556097366469L;
	protected final ObjectProperty m_objectProperty;
	protected final Description m_range;

	/**
	 * Neither argument may be null, because toString, hashCode and equals dereference both fields
	 * unchecked.
	 */
	protected ObjectPropertyRangeCore(ObjectProperty objectProperty,Description range) {
		m_objectProperty=objectProperty;
		m_range=range;
	}
	
	public ObjectProperty getObjectProperty() {
		return m_objectProperty;
	}
	
	public Description getRange() {
		return m_range;
	}

	public void toString(StringBuffer buffer,Namespaces namespaces) {
		buffer.append("[objectRange ");
		m_objectProperty.toString(buffer,namespaces);
		buffer.append(' ');
		m_range.toString(buffer,namespaces);
		buffer.append(']');
	}
	
	public Object accept(KAON2Visitor visitor) {
		return visitor.visit(this);
	}
	
	public int hashCode() {
		// With property hash 4 and range hash 1 the result is 4*7+1=29, and int overflow in this
		// sum simply wraps without affecting correctness.
		return m_objectProperty.hashCode()*7+m_range.hashCode();
	}
	
	public boolean equals(Object object) {
		if (this==object) return true;
		// An object of another class compares equal here if it implements ObjectPropertyRange and
		// has equal parts. A null argument returns false.
		if (!(object instanceof ObjectPropertyRange)) return false;
		ObjectPropertyRange range=(ObjectPropertyRange)object;
		return m_objectProperty.equals(range.getObjectProperty()) && m_range.equals(range.getRange());
	}
	
	public static ObjectPropertyRangeCore create(ObjectProperty objectProperty,Description range) {
		return new ObjectPropertyRangeCore(objectProperty,range);
	}

	public static ObjectPropertyRangeCore create(StreamTokenizer tokenizer,Namespaces namespaces) throws KAON2Exception {
		// Left-to-right argument evaluation ensures the property is read from the stream before
		// the range description.
		DescriptionCore.nextToken(tokenizer);
		return create(ObjectPropertyCore.create(tokenizer,namespaces),DescriptionCore.create(tokenizer,namespaces));
	}
}
