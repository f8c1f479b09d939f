/*
 * Represents an axiom that makes one data property a subproperty of another, keeping both
 * properties in final fields. The tokenizer factory reads the subproperty first and the
 * superproperty second, matching the order toString writes them. Hashing and equality respect
 * position, so reversing the two properties gives a different axiom, and equals accepts any
 * SubDataPropertyOf implementation.
 */
package org.semanticweb.kaon2.apicore.owl.axioms;

import java.io.StreamTokenizer;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.axioms.SubDataPropertyOf;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.apicore.AxiomCore;
import org.semanticweb.kaon2.apicore.owl.elements.DataPropertyCore;
import org.semanticweb.kaon2.apicore.owl.elements.DescriptionCore;

public class SubDataPropertyOfCore extends AxiomCore implements SubDataPropertyOf {

	private static final long serialVersionUID = 1875187509957108918L;
	protected final DataProperty m_subDataProperty;
	protected final DataProperty m_superDataProperty;

	/**
	 * Both properties must be non-null, since toString, hashCode and equals dereference them
	 * without checks.
	 */
	protected SubDataPropertyOfCore(DataProperty subDataProperty,DataProperty superDataProperty) {
		m_subDataProperty=subDataProperty;
		m_superDataProperty=superDataProperty;
	}

	public DataProperty getSubDataProperty() {
		return m_subDataProperty;
	}
	
	public DataProperty getSuperDataProperty() {
		return m_superDataProperty;
	}
	
	public void toString(StringBuffer buffer,Namespaces namespaces) {
		buffer.append("[subDataPropertyOf ");
		m_subDataProperty.toString(buffer,namespaces);
		buffer.append(' ');
		m_superDataProperty.toString(buffer,namespaces);
		buffer.append(']');
	}

	public Object accept(KAON2Visitor visitor) {
		return visitor.visit(this);
	}
	
	public int hashCode() {
		// Position matters in the hash: subproperty hash 1 and superproperty hash 6 give 13,
		// whereas the reverse gives 43.
		return m_subDataProperty.hashCode()*7+m_superDataProperty.hashCode();
	}
	
	public boolean equals(Object object) {
		if (this==object) return true;
		// Checking the interface instead of the class lets other SubDataPropertyOf implementations
		// with equal parts compare equal. A null argument returns false here.
		if (!(object instanceof SubDataPropertyOf)) return false;
		SubDataPropertyOf subDataPropertyOf=(SubDataPropertyOf)object;
		return m_subDataProperty.equals(subDataPropertyOf.getSubDataProperty()) && m_superDataProperty.equals(subDataPropertyOf.getSuperDataProperty()); 
	}
	
	public static SubDataPropertyOfCore create(DataProperty subProperty,DataProperty superProperty) {
		return new SubDataPropertyOfCore(subProperty,superProperty);
	}

	public static SubDataPropertyOfCore create(StreamTokenizer tokenizer,Namespaces namespaces) throws KAON2Exception {
		DescriptionCore.nextToken(tokenizer);
		// Arguments are evaluated left to right, so the first data property parsed is the
		// subproperty and the second is the superproperty.
		return create(DataPropertyCore.create(tokenizer,namespaces),DataPropertyCore.create(tokenizer,namespaces));
	}
}
