/*
 * Represents an axiom that makes one object property a subproperty of another, stored as two final
 * fields. The tokenizer factory first advances the stream, then reads the subproperty and the
 * superproperty in the order toString writes them. Equality and hashing treat the two positions
 * differently, so the axiom is directional, and equals compares against any SubObjectPropertyOf
 * implementation.
 */
package org.semanticweb.kaon2.apicore.owl.axioms;

import java.io.StreamTokenizer;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.axioms.SubObjectPropertyOf;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.apicore.AxiomCore;
import org.semanticweb.kaon2.apicore.owl.elements.DescriptionCore;
import org.semanticweb.kaon2.apicore.owl.elements.ObjectPropertyCore;

public class SubObjectPropertyOfCore extends AxiomCore implements SubObjectPropertyOf {

	private static final long serialVersionUID = -3865558205152942198L;
	protected final ObjectProperty m_subObjectProperty;
	protected final ObjectProperty m_superObjectProperty;

	/**
	 * Neither property may be null, because toString, hashCode and equals call methods on both
	 * fields unchecked.
	 */
	protected SubObjectPropertyOfCore(ObjectProperty subObjectProperty,ObjectProperty superObjectProperty) {
		m_subObjectProperty=subObjectProperty;
		m_superObjectProperty=superObjectProperty;
	}
	
	public ObjectProperty getSubObjectProperty() {
		return m_subObjectProperty;
	}
	
	public ObjectProperty getSuperObjectProperty() {
		return m_superObjectProperty;
	}
	
	public void toString(StringBuffer buffer,Namespaces namespaces) {
		buffer.append("[subObjectPropertyOf ");
		m_subObjectProperty.toString(buffer,namespaces);
		buffer.append(' ');
		m_superObjectProperty.toString(buffer,namespaces);
		buffer.append(']');
	}

	public Object accept(KAON2Visitor visitor) {
		return visitor.visit(this);
	}

	public int hashCode() {
		// Multiplying the subproperty hash by 7 distinguishes direction: hashes 5 and 2 give 37,
		// while the reverse gives 19. Any int overflow simply wraps.
		return m_subObjectProperty.hashCode()*7+m_superObjectProperty.hashCode();
	}
	
	public boolean equals(Object object) {
		if (this==object) return true;
		// Checking against the interface means another SubObjectPropertyOf implementation with
		// equal parts in the same positions is equal. A null argument fails instanceof and returns
		// false.
		if (!(object instanceof SubObjectPropertyOf)) return false;
		SubObjectPropertyOf subObjectPropertyOf=(SubObjectPropertyOf)object;
		return m_subObjectProperty.equals(subObjectPropertyOf.getSubObjectProperty()) && m_superObjectProperty.equals(subObjectPropertyOf.getSuperObjectProperty()); 
	}
	
	public static SubObjectPropertyOfCore create(ObjectProperty subProperty,ObjectProperty superProperty) {
		return new SubObjectPropertyOfCore(subProperty,superProperty);
	}

	public static SubObjectPropertyOfCore create(StreamTokenizer tokenizer,Namespaces namespaces) throws KAON2Exception {
		DescriptionCore.nextToken(tokenizer);
		// Left-to-right evaluation of these arguments makes the first object property read the
		// subproperty and the second the superproperty.
		return create(ObjectPropertyCore.create(tokenizer,namespaces),ObjectPropertyCore.create(tokenizer,namespaces));
	}
}
