package org.semanticweb.kaon2.apicore.owl.axioms;

import java.io.StreamTokenizer;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.axioms.InverseObjectProperties;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.apicore.AxiomCore;
import org.semanticweb.kaon2.apicore.owl.elements.DescriptionCore;
import org.semanticweb.kaon2.apicore.owl.elements.ObjectPropertyCore;

/**
 * Represents an axiom stating that two object properties are inverses, kept as an ordered pair.
 * The parser reads [objectInverse p q] into first and second, and toString writes them back in the
 * same order.
 */
public class InverseObjectPropertiesCore extends AxiomCore implements InverseObjectProperties {

	private static final long serialVersionUID = 7371834664827741824L;
	protected final ObjectProperty m_first;
	protected final ObjectProperty m_second;

	protected InverseObjectPropertiesCore(ObjectProperty first,ObjectProperty second) {
		m_first=first;
		m_second=second;
	}
	
	public ObjectProperty getFirst() {
		return m_first;
	}
	
	public ObjectProperty getSecond() {
		return m_second;
	}
	
	public void toString(StringBuffer buffer,Namespaces namespaces) {
		buffer.append("[objectInverse ");
		m_first.toString(buffer,namespaces);
		buffer.append(' ');
		m_second.toString(buffer,namespaces);
		buffer.append(']');
	}

	public Object accept(KAON2Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * The pair is ordered: hashes 1 and 2 give 9, while the swapped pair gives 15. This matches
	 * equals, which also compares first and second separately.
	 */
	public int hashCode() {
		return m_first.hashCode()*7+m_second.hashCode();
	}
	
	public boolean equals(Object object) {
		if (this==object) return true;
		if (!(object instanceof InverseObjectProperties)) return false;
		InverseObjectProperties inverseObjectProperties=(InverseObjectProperties)object;
		return m_first.equals(inverseObjectProperties.getFirst()) && m_second.equals(inverseObjectProperties.getSecond()); 
	}
	
	public static InverseObjectPropertiesCore create(ObjectProperty first,ObjectProperty second) {
		return new InverseObjectPropertiesCore(first,second);
	}

	public static InverseObjectPropertiesCore create(StreamTokenizer tokenizer,Namespaces namespaces) throws KAON2Exception {
		DescriptionCore.nextToken(tokenizer);
		// Java evaluates arguments left to right, so the first property read from the text becomes
		// first and the next becomes second. Exactly two properties are read, and no check for ']'
		// is made here.
		return create(ObjectPropertyCore.create(tokenizer,namespaces),ObjectPropertyCore.create(tokenizer,namespaces));
	}
}
