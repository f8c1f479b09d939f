package tech.pelnevan.jrdfox.exceptions;

/**
 * The base class of all exceptions of this library.
 */
public class JRDFoxException extends Exception {
    private static final long serialVersionUID=-2938415170253904477L;

    public JRDFoxException(String message) {
        super(message);
    }

}
