package org.semanticweb.kaon2.api.owl.elements;

/**
 * Represents a qualified cardinality restriction on an object property.
 *
 */
public interface ObjectCardinality extends Description {
	/**
	 * Returns the minimum cardinality.
	 *
	 * @return The minimum number of fillers.
	 */
	public abstract int getMinimumCardinality();

	/**
	 * Returns the maximum cardinality; <code>Integer.MAX_VALUE</code> means unbounded.
	 *
	 * @return The maximum number of fillers.
	 */
	public abstract int getMaximumCardinality();

	/**
	 * Returns the object property of the restriction.
	 *
	 * @return The object property.
	 */
	public abstract ObjectProperty getObjectProperty();

	/**
	 * Returns the description the counted fillers must belong to.
	 *
	 * @return The filler description.
	 */
	public abstract Description getDescription();
}
