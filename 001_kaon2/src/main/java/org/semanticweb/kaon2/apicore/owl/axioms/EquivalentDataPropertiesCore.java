package org.semanticweb.kaon2.apicore.owl.axioms;

import java.io.StreamTokenizer;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.axioms.EquivalentDataProperties;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.apicore.AxiomCore;
import org.semanticweb.kaon2.apicore.owl.elements.DataPropertyCore;
import org.semanticweb.kaon2.apicore.owl.elements.DescriptionCore;
import org.semanticweb.kaon2.util.collections.ImmutableSets;

/**
 * Represents an axiom stating that a set of data properties are equivalent. Parsing reads
 * [dataEquivalent p1 p2 ...] into an insertion-ordered set, create hands it to
 * ImmutableSets.getImmutableSet, and toString writes the properties back in iteration order.
 * Equality and hashing come from the set, so the order of listing and repeated properties make no
 * difference.
 */
public class EquivalentDataPropertiesCore extends AxiomCore implements EquivalentDataProperties {
	
	private static final long serialVersionUID = -6084686011668951803L;
	protected final Set<DataProperty> m_dataProperties;

	protected EquivalentDataPropertiesCore(Set<DataProperty> dataProperties) {
		m_dataProperties=dataProperties;
	}
	
	public Set<DataProperty> getDataProperties() {
		return m_dataProperties;
	}
	
	public void toString(StringBuffer buffer,Namespaces namespaces) {
		buffer.append("[dataEquivalent");
		for (DataProperty dataProperty : m_dataProperties) {
			buffer.append(' ');
			dataProperty.toString(buffer,namespaces);
		}
		buffer.append(']');
	}
	
	public Object accept(KAON2Visitor visitor) {
		return visitor.visit(this);
	}
	
	/**
	 * Summed element hashes, independent of order.
	 */
	public int hashCode() {
		return m_dataProperties.hashCode();
	}

	/**
	 * Works across implementations: any EquivalentDataProperties whose getDataProperties returns
	 * an equal set is equal to this one, and Set.equals ignores order.
	 */
	public boolean equals(Object object) {
		if (this==object) return true;
		if (!(object instanceof EquivalentDataProperties)) return false;
		EquivalentDataProperties equivalentDataProperties=(EquivalentDataProperties)object;
		return m_dataProperties.equals(equivalentDataProperties.getDataProperties()); 
	}
	
	public static EquivalentDataPropertiesCore create(Collection<DataProperty> dataProperties) {
		return new EquivalentDataPropertiesCore(ImmutableSets.<DataProperty>getImmutableSet(dataProperties));
	}

	public static EquivalentDataPropertiesCore create(DataProperty... dataProperties) {
		return new EquivalentDataPropertiesCore(ImmutableSets.<DataProperty>getImmutableSet(dataProperties));
	}
	
	/**
	 * Reads data properties until the current token is ']' and leaves that bracket in place. If
	 * the token after the keyword is already ']', the result is an axiom with an empty set.
	 */
	public static EquivalentDataPropertiesCore create(StreamTokenizer tokenizer,Namespaces namespaces) throws KAON2Exception {
		DescriptionCore.nextToken(tokenizer);
		Set<DataProperty> dataProperties=new LinkedHashSet<DataProperty>();
		while (tokenizer.ttype!=']')
			dataProperties.add(DataPropertyCore.create(tokenizer,namespaces));
		return create(dataProperties);
	}
}
