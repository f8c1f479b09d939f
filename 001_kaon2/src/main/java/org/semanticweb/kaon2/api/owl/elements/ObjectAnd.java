package org.semanticweb.kaon2.api.owl.elements;

import java.util.Set;

/**
 * Represents the intersection of descriptions.
 *
 */
public interface ObjectAnd extends Description {
	/**
	 * Returns the conjuncts of the intersection.
	 *
	 * @return The set of intersected descriptions.
	 */
	public abstract Set<Description> getDescriptions();
}
