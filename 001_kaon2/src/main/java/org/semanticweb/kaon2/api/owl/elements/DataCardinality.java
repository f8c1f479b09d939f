package org.semanticweb.kaon2.api.owl.elements;

/**
 * Represents a cardinality restriction on a data property.
 *
 */
public interface DataCardinality extends Description {
	/**
	 * Returns the minimum cardinality.
	 *
	 * @return The minimum number of values.
	 */
	public abstract int getMinimumCardinality();

	/**
	 * Returns the maximum cardinality; <code>Integer.MAX_VALUE</code> means unbounded.
	 *
	 * @return The maximum number of values.
	 */
	public abstract int getMaximumCardinality();

	/**
	 * Returns the data property of the restriction.
	 *
	 * @return The data property.
	 */
	public abstract DataProperty getDataProperty();
}
