package org.semanticweb.kaon2.api;

import java.util.Set;

/**
 * A request for objects of an ontology (axioms or entities) that satisfy a set of conditions.
 * Requests are created by {@link Ontology#createAxiomRequest()} and the related methods.
 *
 * @param <T> the type of the objects returned by the request
 */
public interface Request<T> {
	/**
	 * Sets a condition of the request. A <code>null</code> value removes the condition.
	 *
	 * @param name The name of the condition (e.g. "subDescription" or "individual").
	 * @param value The value of the condition.
	 * @return This request.
	 */
	public abstract Request<T> addCondition(String name, Object value);

	/**
	 * Returns the number of objects satisfying the request in this ontology only.
	 *
	 * @return The number of objects.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract int size() throws KAON2Exception;

	/**
	 * Returns the objects satisfying the request in this ontology only.
	 *
	 * @return The set of objects.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract Set<T> get() throws KAON2Exception;

	/**
	 * Returns a window of the objects satisfying the request in this ontology only.
	 *
	 * @param from The index of the first object.
	 * @param to The index of the last object.
	 * @return The set of objects.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract Set<T> get(int from, int to) throws KAON2Exception;

	/**
	 * Returns the number of objects satisfying the request in this ontology and all imported ontologies.
	 *
	 * @return The number of objects.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract int sizeAll() throws KAON2Exception;

	/**
	 * Returns the objects satisfying the request in this ontology and all imported ontologies.
	 *
	 * @return The set of objects.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract Set<T> getAll() throws KAON2Exception;

	/**
	 * Returns a window of the objects satisfying the request in this ontology and all imported ontologies.
	 *
	 * @param from The index of the first object.
	 * @param to The index of the last object.
	 * @return The set of objects.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract Set<T> getAll(int from, int to) throws KAON2Exception;

	/**
	 * Opens a cursor over the objects satisfying the request in this ontology only.
	 * The cursor must be closed after use.
	 *
	 * @return The cursor.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract Cursor<T> openCursor() throws KAON2Exception;
}
