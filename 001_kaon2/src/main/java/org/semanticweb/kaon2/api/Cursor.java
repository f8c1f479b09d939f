package org.semanticweb.kaon2.api;

/**
 * A cursor streams the results of a {@link Request}. Unlike an iterator, its methods may throw
 * {@link KAON2Exception}. A cursor holds resources (e.g. a read transaction) while it is open, so it
 * must be closed explicitly when it is no longer needed.
 *
 * @param <T> the type of the objects returned by the cursor
 */
public interface Cursor<T> {
	/**
	 * Checks whether the cursor is still open.
	 *
	 * @return true if the cursor has not been closed yet.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract boolean isOpen() throws KAON2Exception;

	/**
	 * Returns the total number of objects of this cursor.
	 *
	 * @return The number of objects of this cursor.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract int size() throws KAON2Exception;

	/**
	 * Checks whether there are more objects.
	 *
	 * @return true if {@link #next()} will return another object.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract boolean hasNext() throws KAON2Exception;

	/**
	 * Returns the next object of the cursor.
	 *
	 * @return The next object.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract T next() throws KAON2Exception;

	/**
	 * Closes the cursor and releases its resources. Closing a closed cursor has no effect.
	 *
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract void close() throws KAON2Exception;
}
