package org.semanticweb.kaon2.api.owl.elements;

import java.util.List;

/**
 * Represents an existential restriction on data properties (someValuesFrom).
 *
 */
public interface DataSome extends Description {
	/**
	 * Returns the data range the values must belong to.
	 *
	 * @return The data range.
	 */
	public abstract DataRange getDataRange();

	/**
	 * Returns the data properties of the restriction; their number is the arity of the data range.
	 *
	 * @return The list of data properties.
	 */
	public abstract List<DataProperty> getDataProperties();
}
