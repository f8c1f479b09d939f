package org.semanticweb.kaon2.api.owl.elements;

import java.util.Set;

/**
 * Represents the union of descriptions.
 *
 */
public interface ObjectOr extends Description {
	/**
	 * Returns the disjuncts of the union.
	 *
	 * @return The set of united descriptions.
	 */
	public abstract Set<Description> getDescriptions();
}
