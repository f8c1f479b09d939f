/*
 * Represents an axiom that gives an object property a class description as its domain, holding
 * both parts in final fields. Instances come from the direct factory or from the tokenizer
 * factory, which reads the property and then the description, the same order toString writes them.
 * Equality and hashing cover both parts, and equals tests against the interface, so equal axioms
 * from other implementations also compare equal.
 */
package org.semanticweb.kaon2.apicore.owl.axioms;

import java.io.StreamTokenizer;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyDomain;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.apicore.AxiomCore;
import org.semanticweb.kaon2.apicore.owl.elements.DescriptionCore;
import org.semanticweb.kaon2.apicore.owl.elements.ObjectPropertyCore;

public class ObjectPropertyDomainCore extends AxiomCore implements ObjectPropertyDomain {
	
	private static final long serialVersionUID = 6106211030334755087L;
	protected final ObjectProperty m_objectProperty;
	protected final Description m_domain;

	/**
	 * Both arguments must be non-null, because toString, hashCode and equals call methods on them
	 * without any check.
	 */
	protected ObjectPropertyDomainCore(ObjectProperty objectProperty,Description domain) {
		m_objectProperty=objectProperty;
		m_domain=domain;
	}
	
	public ObjectProperty getObjectProperty() {
		return m_objectProperty;
	}
	
	public Description getDomain() {
		return m_domain;
	}

	public void toString(StringBuffer buffer,Namespaces namespaces) {
		buffer.append("[objectDomain ");
		m_objectProperty.toString(buffer,namespaces);
		buffer.append(' ');
		m_domain.toString(buffer,namespaces);
		buffer.append(']');
	}
	
	public Object accept(KAON2Visitor visitor) {
		return visitor.visit(this);
	}
	
	public int hashCode() {
		// Multiplying the property hash by 7 keeps the two positions apart: hashes 3 and 5 give
		// 3*7+5=26, while property 5 with domain 3 gives 38.
		return m_objectProperty.hashCode()*7+m_domain.hashCode();
	}
	
	public boolean equals(Object object) {
		if (this==object) return true;
		if (!(object instanceof ObjectPropertyDomain)) return false;
		ObjectPropertyDomain domain=(ObjectPropertyDomain)object;
		return m_objectProperty.equals(domain.getObjectProperty()) && m_domain.equals(domain.getDomain());
	}
	
	public static ObjectPropertyDomainCore create(ObjectProperty objectProperty,Description domain) {
		return new ObjectPropertyDomainCore(objectProperty,domain);
	}

	public static ObjectPropertyDomainCore create(StreamTokenizer tokenizer,Namespaces namespaces) throws KAON2Exception {
		// The tokenizer is advanced before any part is read, and Java evaluates the arguments
		// below left to right, so the property is always parsed before the domain.
		DescriptionCore.nextToken(tokenizer);
		return create(ObjectPropertyCore.create(tokenizer,namespaces),DescriptionCore.create(tokenizer,namespaces));
	}
}
