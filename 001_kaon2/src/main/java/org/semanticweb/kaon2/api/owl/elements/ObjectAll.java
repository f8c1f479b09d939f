package org.semanticweb.kaon2.api.owl.elements;

/**
 * Represents a universal restriction on an object property (allValuesFrom).
 *
 */
public interface ObjectAll extends Description {
	/**
	 * Returns the object property of the restriction.
	 *
	 * @return The object property.
	 */
	public abstract ObjectProperty getObjectProperty();

	/**
	 * Returns the description all fillers must belong to.
	 *
	 * @return The filler description.
	 */
	public abstract Description getDescription();
}
