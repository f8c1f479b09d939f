package org.semanticweb.kaon2.api.owl.elements;

/**
 * Represents the complement of a description.
 *
 */
public interface ObjectNot extends Description {
	/**
	 * Returns the description being negated.
	 *
	 * @return The negated description.
	 */
	public abstract Description getDescription();
}
