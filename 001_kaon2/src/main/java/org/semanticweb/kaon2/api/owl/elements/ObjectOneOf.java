package org.semanticweb.kaon2.api.owl.elements;

import java.util.Set;

/**
 * Represents a description enumerating its individuals (oneOf).
 *
 */
public interface ObjectOneOf extends Description {
	/**
	 * Returns the enumerated individuals.
	 *
	 * @return The set of individuals.
	 */
	public abstract Set<Individual> getIndividuals();
}
