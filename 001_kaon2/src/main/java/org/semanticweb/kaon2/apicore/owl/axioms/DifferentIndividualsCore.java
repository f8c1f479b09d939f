package org.semanticweb.kaon2.apicore.owl.axioms;

import java.io.StreamTokenizer;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.axioms.DifferentIndividuals;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.apicore.AxiomCore;
import org.semanticweb.kaon2.apicore.owl.elements.DescriptionCore;
import org.semanticweb.kaon2.apicore.owl.elements.IndividualCore;
import org.semanticweb.kaon2.util.collections.ImmutableSets;

/**
 * Represents an axiom stating that a set of individuals are pairwise different. The
 * tokenizer-based create reads individuals until the current token is ']' and hands the collected
 * set to ImmutableSets.getImmutableSet. toString writes the individuals back in the set's
 * iteration order as [different a b ...]. Equality and hashing use Set semantics, so order does
 * not matter.
 */
public class DifferentIndividualsCore extends AxiomCore implements DifferentIndividuals {
	
	private static final long serialVersionUID = 934787815254293624L;
	protected final Set<Individual> m_individuals;

	protected DifferentIndividualsCore(Set<Individual> individuals) {
		m_individuals=individuals;
	}
	
	public Set<Individual> getIndividuals() {
		return m_individuals;
	}
	
	public void toString(StringBuffer buffer,Namespaces namespaces) {
		buffer.append("[different");
		for (Individual individual : m_individuals) {
			buffer.append(' ');
			individual.toString(buffer,namespaces);
		}
		buffer.append(']');
	}
	
	public Object accept(KAON2Visitor visitor) {
		return visitor.visit(this);
	}
	
	/**
	 * Set.hashCode is the sum of the element hashes, so axioms that list the same individuals in
	 * another order hash alike, matching equals.
	 */
	public int hashCode() {
		return m_individuals.hashCode();
	}

	public boolean equals(Object object) {
		if (this==object) return true;
		if (!(object instanceof DifferentIndividuals)) return false;
		DifferentIndividuals differentIndividuals=(DifferentIndividuals)object;
		return m_individuals.equals(differentIndividuals.getIndividuals()); 
	}
	
	public static DifferentIndividualsCore create(Collection<Individual> individuals) {
		return new DifferentIndividualsCore(ImmutableSets.<Individual>getImmutableSet(individuals));
	}

	public static DifferentIndividualsCore create(Individual... individuals) {
		return new DifferentIndividualsCore(ImmutableSets.<Individual>getImmutableSet(individuals));
	}
	
	/**
	 * Collects into a LinkedHashSet, so the textual order is kept and a repeated individual counts
	 * once. The loop stops at ']' without moving past it, and it ends only because each
	 * IndividualCore.create call advances the tokenizer.
	 */
	public static DifferentIndividualsCore create(StreamTokenizer tokenizer,Namespaces namespaces) throws KAON2Exception {
		DescriptionCore.nextToken(tokenizer);
		Set<Individual> individuals=new LinkedHashSet<Individual>();
		while (tokenizer.ttype!=']')
			individuals.add(IndividualCore.create(tokenizer,namespaces));
		return create(individuals);
	}
}
