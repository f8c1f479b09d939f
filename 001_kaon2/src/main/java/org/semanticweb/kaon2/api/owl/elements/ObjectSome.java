package org.semanticweb.kaon2.api.owl.elements;

/**
 * Represents an existential restriction on an object property (someValuesFrom).
 *
 */
public interface ObjectSome extends Description {
	/**
	 * Returns the object property of the restriction.
	 *
	 * @return The object property.
	 */
	public abstract ObjectProperty getObjectProperty();

	/**
	 * Returns the description the fillers must belong to.
	 *
	 * @return The filler description.
	 */
	public abstract Description getDescription();
}
