/*
 * Represents an axiom that makes one class description a subclass of another, holding the two
 * descriptions in final fields. The tokenizer factory parses the subclass first and the superclass
 * second, matching the order toString writes them. Equality and hashing depend on which
 * description sits in which position, so A under B differs from B under A.
 */
package org.semanticweb.kaon2.apicore.owl.axioms;

import java.io.StreamTokenizer;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.axioms.SubClassOf;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.apicore.AxiomCore;
import org.semanticweb.kaon2.apicore.owl.elements.DescriptionCore;

public class SubClassOfCore extends AxiomCore implements SubClassOf {
	
	private static final long serialVersionUID = -7458130212690979044L;
	protected final Description m_subDescription;
	protected final Description m_superDescription;

	/**
	 * Both descriptions must be non-null, because every method below calls methods on them without
	 * checks.
	 */
	protected SubClassOfCore(Description subDescription,Description superDescription) {
		m_subDescription=subDescription;
		m_superDescription=superDescription;
	}
	
	public Description getSubDescription() {
		return m_subDescription;
	}
	
	public Description getSuperDescription() {
		return m_superDescription;
	}
	
	public void toString(StringBuffer buffer,Namespaces namespaces) {
		buffer.append("[subClassOf ");
		m_subDescription.toString(buffer,namespaces);
		buffer.append(' ');
		m_superDescription.toString(buffer,namespaces);
		buffer.append(']');
	}

	public Object accept(KAON2Visitor visitor) {
		return visitor.visit(this);
	}

	public int hashCode() {
		// The factor 7 makes the hash depend on direction: subclass hash 2 with superclass hash 3
		// gives 17, while the reverse gives 23.
		return m_subDescription.hashCode()*7+m_superDescription.hashCode();
	}
	
	public boolean equals(Object object) {
		if (this==object) return true;
		if (!(object instanceof SubClassOf)) return false;
		SubClassOf subClassOf=(SubClassOf)object;
		// Comparing through the SubClassOf interface lets any implementation with equal
		// descriptions in the same positions match. A null argument fails instanceof.
		return m_subDescription.equals(subClassOf.getSubDescription()) && m_superDescription.equals(subClassOf.getSuperDescription()); 
	}
	
	public static SubClassOfCore create(Description subDescription,Description superDescription) {
		return new SubClassOfCore(subDescription,superDescription);
	}

	public static SubClassOfCore create(StreamTokenizer tokenizer,Namespaces namespaces) throws KAON2Exception {
		DescriptionCore.nextToken(tokenizer);		
		// Java evaluates these two create calls left to right, so the first description in the
		// stream becomes the subclass.
		return create(DescriptionCore.create(tokenizer,namespaces),DescriptionCore.create(tokenizer,namespaces));
	}
}
