package org.semanticweb.kaon2.api.owl.elements;

import java.util.Set;

/**
 * Represents a data range enumerating its literal values (oneOf).
 *
 */
public interface DataOneOf extends DataRange {
	/**
	 * Returns the enumerated literal values.
	 *
	 * @return The set of literal values.
	 */
	public abstract Set<Object> getLiteralValues();
}
