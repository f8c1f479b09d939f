/*
 * Represents an assertion that an object property links a source individual to a target
 * individual, stored in three final fields. The tokenizer factory reads property, source and
 * target in that order, the same order toString writes them. Equality and hashing cover all three
 * parts and keep them in position, so the same pair in the opposite direction is a different
 * axiom.
 */
package org.semanticweb.kaon2.apicore.owl.axioms;

import java.io.StreamTokenizer;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyMember;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.apicore.AxiomCore;
import org.semanticweb.kaon2.apicore.owl.elements.DescriptionCore;
import org.semanticweb.kaon2.apicore.owl.elements.IndividualCore;
import org.semanticweb.kaon2.apicore.owl.elements.ObjectPropertyCore;

public class ObjectPropertyMemberCore extends AxiomCore implements ObjectPropertyMember {

	private static final long serialVersionUID = -7795222275814998069L;
	protected final ObjectProperty m_objectProperty;
	protected final Individual m_sourceIndividual;
	protected final Individual m_targetIndividual;

	/**
	 * All three arguments must be non-null, since toString, hashCode and equals call methods on
	 * them without checks.
	 */
	protected ObjectPropertyMemberCore(ObjectProperty objectProperty,Individual sourceIndividual,Individual targetIndividual) {
		m_objectProperty=objectProperty;
		m_sourceIndividual=sourceIndividual;
		m_targetIndividual=targetIndividual;
	}
	
	public ObjectProperty getObjectProperty() {
		return m_objectProperty;
	}
	
	public Individual getSourceIndividual() {
		return m_sourceIndividual;
	}
	
	public Individual getTargetIndividual() {
		return m_targetIndividual;
	}
	
	public void toString(StringBuffer buffer,Namespaces namespaces) {
		buffer.append("[objectMember ");
		m_objectProperty.toString(buffer,namespaces);
		buffer.append(' ');
		m_sourceIndividual.toString(buffer,namespaces);
		buffer.append(' ');
		m_targetIndividual.toString(buffer,namespaces);
		buffer.append(']');
	}

	public Object accept(KAON2Visitor visitor) {
		return visitor.visit(this);
	}

	public int hashCode() {
		// Nested multiplication by 7 keeps each position distinct: property 1, source 2 and target
		// 3 yield (1*7+2)*7+3=66, while swapping source and target yields (7+3)*7+2=72.
		return (m_objectProperty.hashCode()*7+m_sourceIndividual.hashCode())*7+m_targetIndividual.hashCode();
	}
	
	public boolean equals(Object object) {
		if (this==object) return true;
		// Checking the interface rather than this class lets any ObjectPropertyMember with equal
		// parts compare equal. A null argument fails instanceof and returns false.
		if (!(object instanceof ObjectPropertyMember)) return false;
		ObjectPropertyMember member=(ObjectPropertyMember)object;
		return m_objectProperty.equals(member.getObjectProperty()) && m_sourceIndividual.equals(member.getSourceIndividual()) && m_targetIndividual.equals(member.getTargetIndividual());
	}

	public static ObjectPropertyMemberCore create(ObjectProperty objectProperty,Individual sourceIndividual,Individual targetIndividual) {
		return new ObjectPropertyMemberCore(objectProperty,sourceIndividual,targetIndividual);
	}

	public static ObjectPropertyMemberCore create(StreamTokenizer tokenizer,Namespaces namespaces) throws KAON2Exception {
		DescriptionCore.nextToken(tokenizer);		
		// Arguments are evaluated left to right, so the first individual parsed becomes the source
		// and the second becomes the target.
		return create(ObjectPropertyCore.create(tokenizer,namespaces),IndividualCore.create(tokenizer,namespaces),IndividualCore.create(tokenizer,namespaces));
	}
}
