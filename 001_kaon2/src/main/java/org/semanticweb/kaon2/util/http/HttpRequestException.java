package org.semanticweb.kaon2.util.http;

/**
 * This exception is thrown when a problem in an HTTP request occurs,
 * not an internal server error.
 */
public class HttpRequestException extends Exception {
    /**
     * Construct an HTTP request exception.
     */
    public HttpRequestException() {
    }

    /**
     * Construct an HTTP request exception.
     *
     * @param message a String that describes the error.
     */
    public HttpRequestException(String message) {
        super(message);
    }

    /**
     * Construct an HTTP request exception.
     *
     * @param message a String that describes the error.
     * @param cause the cause of the exception
     */
    public HttpRequestException(String message, Throwable cause) {
        super(message, cause);
    }

}
