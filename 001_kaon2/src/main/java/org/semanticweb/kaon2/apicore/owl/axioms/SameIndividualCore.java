/*
 * Represents an assertion that several individuals denote the same thing, held as a single set, so
 * listing order and repeats do not affect equality or hashing. The collection and varargs
 * factories pass their input through ImmutableSets before storing it. The tokenizer factory
 * collects individuals into an insertion-ordered set until it reaches the closing bracket.
 */
package org.semanticweb.kaon2.apicore.owl.axioms;

import java.io.StreamTokenizer;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.axioms.SameIndividual;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.apicore.AxiomCore;
import org.semanticweb.kaon2.apicore.owl.elements.DescriptionCore;
import org.semanticweb.kaon2.apicore.owl.elements.IndividualCore;
import org.semanticweb.kaon2.util.collections.ImmutableSets;

public class SameIndividualCore extends AxiomCore implements SameIndividual {
	
	private static final long serialVersionUID = -2347092514439141461L;
	protected final Set<Individual> m_individuals;

	/**
	 * Stores the given set as passed, with no copy; the public factories supply the set produced
	 * by ImmutableSets.
	 */
	protected SameIndividualCore(Set<Individual> individuals) {
		m_individuals=individuals;
	}
	
	public Set<Individual> getIndividuals() {
		return m_individuals;
	}
	
	public void toString(StringBuffer buffer,Namespaces namespaces) {
		buffer.append("[same");
		for (Individual individual : m_individuals) {
			buffer.append(' ');
			individual.toString(buffer,namespaces);
		}
		buffer.append(']');
	}
	
	public Object accept(KAON2Visitor visitor) {
		return visitor.visit(this);
	}
	
	public int hashCode() {
		// Delegating to the set's hash matches equals, which uses Set equality, so the same
		// individuals listed in another order give equal axioms with equal hashes.
		return m_individuals.hashCode();
	}

	public boolean equals(Object object) {
		if (this==object) return true;
		if (!(object instanceof SameIndividual)) return false;
		SameIndividual sameIndividual=(SameIndividual)object;
		return m_individuals.equals(sameIndividual.getIndividuals()); 
	}
	
	public static SameIndividualCore create(Collection<Individual> individuals) {
		return new SameIndividualCore(ImmutableSets.<Individual>getImmutableSet(individuals));
	}

	public static SameIndividualCore create(Individual... individuals) {
		return new SameIndividualCore(ImmutableSets.<Individual>getImmutableSet(individuals));
	}
	
	public static SameIndividualCore create(StreamTokenizer tokenizer,Namespaces namespaces) throws KAON2Exception {
		DescriptionCore.nextToken(tokenizer);
		// LinkedHashSet keeps the order individuals were read in and drops repeats, so reading a,
		// b, a gives the set {a, b}.
		Set<Individual> individuals=new LinkedHashSet<Individual>();
		// The loop never consumes the ']' itself, so each IndividualCore.create call must advance
		// the tokenizer. When the bracket follows at once, the result is an empty set.
		while (tokenizer.ttype!=']')
			individuals.add(IndividualCore.create(tokenizer,namespaces));
		return create(individuals);
	}
}
