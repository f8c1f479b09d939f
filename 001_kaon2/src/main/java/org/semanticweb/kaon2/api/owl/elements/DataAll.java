package org.semanticweb.kaon2.api.owl.elements;

import java.util.List;

/**
 * Represents a universal restriction on data properties (allValuesFrom).
 *
 */
public interface DataAll extends Description {
	/**
	 * Returns the data range all values must belong to.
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
