package org.semanticweb.kaon2.api.owl.elements;

/**
 * Represents the complement of a data range.
 *
 */
public interface DataNot extends DataRange {
	/**
	 * Returns the data range being negated.
	 *
	 * @return The negated data range.
	 */
	public abstract DataRange getDataRange();
}
