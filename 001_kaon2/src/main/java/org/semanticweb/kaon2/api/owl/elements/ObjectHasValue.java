package org.semanticweb.kaon2.api.owl.elements;

/**
 * Represents a value restriction on an object property (hasValue).
 *
 */
public interface ObjectHasValue extends Description {
	/**
	 * Returns the object property of the restriction.
	 *
	 * @return The object property.
	 */
	public abstract ObjectProperty getObjectProperty();

	/**
	 * Returns the individual that must be a filler.
	 *
	 * @return The individual.
	 */
	public abstract Individual getIndividual();
}
