package org.semanticweb.kaon2.util.http;

/**
 * This exception is thrown when an internal server error occurs.
 */
public class HttpServerException extends Exception {
    /**
     * Construct an HTTP server exception.
     */
    public HttpServerException() {
    }

    /**
     * Construct an HTTP server exception.
     *
     * @param message a String that describes the error.
     */
    public HttpServerException(String message) {
        super(message);
    }

    /**
     * Construct an HTTP server exception.
     *
     * @param message a String that describes the error.
     * @param cause the cause of the exception
     */
    public HttpServerException(String message, Throwable cause) {
        super(message, cause);
    }

}
