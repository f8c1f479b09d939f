package org.semanticweb.kaon2.api;

/**
 * <p>
 * KAON2Exception extends java.lang.Exception and can be used by KAON2 components to wrap other
 * Throwables or to convey information about problems encountered by the KAON2 component.
 * </p>
 */
public class KAON2Exception extends Exception {
	protected static final long serialVersionUID = -7497464805319649036L;

	/**
	 * Empty constructor.
	 */
	public KAON2Exception() {
		super();
	}

	/**
	 * Constructs an exception giving an explanation of the error.
	 * 
	 * @param message a textual explanation for the problem to be conveyed in this {@link java.lang.Exception}.
	 */
	public KAON2Exception(String message) {
		super(message);
	}

	/**
	 * Constructs an exception <tt>KAON2Exception</tt> with an explanation of the error, and wraps
	 * a component Throwable.
	 * 
	 * @param message a textual explanation for the problem to be conveyed in this {@link java.lang.Exception}.
	 * @param cause an object derived from {@link java.lang.Throwable} that conveys additional information
	 * about the problem; may be <tt>null</tt>.
	 */
	public KAON2Exception(String message, Throwable cause) {
		super(message,cause);
	}

}
