package org.semanticweb.kaon2.api.owl.elements;

/**
 * Represents a value restriction on a data property (hasValue).
 *
 */
public interface DataHasValue extends Description {
	/**
	 * Returns the data property of the restriction.
	 *
	 * @return The data property.
	 */
	public abstract DataProperty getDataProperty();

	/**
	 * Returns the literal value that must be a value of the property.
	 *
	 * @return The literal value.
	 */
	public abstract Object getLiteralValue();
}
