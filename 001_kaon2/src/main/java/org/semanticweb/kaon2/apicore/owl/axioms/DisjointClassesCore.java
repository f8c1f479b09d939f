package org.semanticweb.kaon2.apicore.owl.axioms;

import java.io.StreamTokenizer;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.axioms.DisjointClasses;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.apicore.AxiomCore;
import org.semanticweb.kaon2.apicore.owl.elements.DescriptionCore;
import org.semanticweb.kaon2.util.collections.ImmutableSets;

/**
 * Represents an axiom stating that a set of class descriptions are pairwise disjoint. Text of the
 * form [disjoint d1 d2 ...] is parsed into a LinkedHashSet and passed through
 * ImmutableSets.getImmutableSet by create. toString writes the descriptions back in that set's
 * iteration order. equals and hashCode delegate to the sets, so two axioms with the same
 * descriptions in any order are equal.
 */
public class DisjointClassesCore extends AxiomCore implements DisjointClasses {
	
	private static final long serialVersionUID = 2517728905485671060L;
	protected final Set<Description> m_descriptions;

	protected DisjointClassesCore(Set<Description> descriptions) {
		m_descriptions=descriptions;
	}
	
	public Set<Description> getDescriptions() {
		return m_descriptions;
	}
	
	public void toString(StringBuffer buffer,Namespaces namespaces) {
		buffer.append("[disjoint");
		for (Description description : m_descriptions) {
			buffer.append(' ');
			description.toString(buffer,namespaces);
		}
		buffer.append(']');
	}
	
	public Object accept(KAON2Visitor visitor) {
		return visitor.visit(this);
	}
	
	public int hashCode() {
		return m_descriptions.hashCode();
	}

	/**
	 * Compares with any DisjointClasses implementation through getDescriptions.
	 */
	public boolean equals(Object object) {
		if (this==object) return true;
		if (!(object instanceof DisjointClasses)) return false;
		DisjointClasses disjointClasses=(DisjointClasses)object;
		return m_descriptions.equals(disjointClasses.getDescriptions()); 
	}
	
	public static DisjointClassesCore create(Collection<Description> descriptions) {
		return new DisjointClassesCore(ImmutableSets.<Description>getImmutableSet(descriptions));
	}

	public static DisjointClassesCore create(Description... descriptions) {
		return new DisjointClassesCore(ImmutableSets.<Description>getImmutableSet(descriptions));
	}
	
	/**
	 * Any description may appear, since each element goes through DescriptionCore.create. A
	 * duplicate description is kept once, and the loop ends, without consuming the bracket, when
	 * the current token is ']'.
	 */
	public static DisjointClassesCore create(StreamTokenizer tokenizer,Namespaces namespaces) throws KAON2Exception {
		DescriptionCore.nextToken(tokenizer);
		Set<Description> descriptions=new LinkedHashSet<Description>();
		while (tokenizer.ttype!=']')
			descriptions.add(DescriptionCore.create(tokenizer,namespaces));
		return create(descriptions);
	}
}
