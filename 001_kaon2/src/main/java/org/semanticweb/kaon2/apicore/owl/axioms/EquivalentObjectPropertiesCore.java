package org.semanticweb.kaon2.apicore.owl.axioms;

import java.io.StreamTokenizer;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.axioms.EquivalentObjectProperties;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.apicore.AxiomCore;
import org.semanticweb.kaon2.apicore.owl.elements.DescriptionCore;
import org.semanticweb.kaon2.apicore.owl.elements.ObjectPropertyCore;
import org.semanticweb.kaon2.util.collections.ImmutableSets;

/**
 * Represents an axiom stating that a set of object properties are equivalent. The static parser
 * reads [objectEquivalent p1 p2 ...] into a LinkedHashSet, which keeps the written order and drops
 * repeats, and create passes the collection to ImmutableSets.getImmutableSet. toString writes the
 * properties back in iteration order. equals and hashCode use set semantics, so the same
 * properties in another order form an equal axiom.
 */
public class EquivalentObjectPropertiesCore extends AxiomCore implements EquivalentObjectProperties {
	
	private static final long serialVersionUID = 6012006859172824066L;
	protected final Set<ObjectProperty> m_objectProperties;

	protected EquivalentObjectPropertiesCore(Set<ObjectProperty> objectProperties) {
		m_objectProperties=objectProperties;
	}
	
	public Set<ObjectProperty> getObjectProperties() {
		return m_objectProperties;
	}
	
	public void toString(StringBuffer buffer,Namespaces namespaces) {
		buffer.append("[objectEquivalent");
		for (ObjectProperty objectProperty : m_objectProperties) {
			buffer.append(' ');
			objectProperty.toString(buffer,namespaces);
		}
		buffer.append(']');
	}
	
	public Object accept(KAON2Visitor visitor) {
		return visitor.visit(this);
	}
	
	public int hashCode() {
		return m_objectProperties.hashCode();
	}

	/**
	 * Any EquivalentObjectProperties implementation with an equal property set is equal to this
	 * one.
	 */
	public boolean equals(Object object) {
		if (this==object) return true;
		if (!(object instanceof EquivalentObjectProperties)) return false;
		EquivalentObjectProperties equivalentObjectProperties=(EquivalentObjectProperties)object;
		return m_objectProperties.equals(equivalentObjectProperties.getObjectProperties()); 
	}
	
	public static EquivalentObjectPropertiesCore create(Collection<ObjectProperty> objectProperties) {
		return new EquivalentObjectPropertiesCore(ImmutableSets.<ObjectProperty>getImmutableSet(objectProperties));
	}

	public static EquivalentObjectPropertiesCore create(ObjectProperty... objectProperties) {
		return new EquivalentObjectPropertiesCore(ImmutableSets.<ObjectProperty>getImmutableSet(objectProperties));
	}
	
	/**
	 * The first nextToken moves past the keyword. Properties are then read one after another until
	 * the current token is ']', which this method leaves for its caller, so [objectEquivalent]
	 * with no properties yields an empty set.
	 */
	public static EquivalentObjectPropertiesCore create(StreamTokenizer tokenizer,Namespaces namespaces) throws KAON2Exception {
		DescriptionCore.nextToken(tokenizer);
		Set<ObjectProperty> objectProperties=new LinkedHashSet<ObjectProperty>();
		while (tokenizer.ttype!=']')
			objectProperties.add(ObjectPropertyCore.create(tokenizer,namespaces));
		return create(objectProperties);
	}
}
