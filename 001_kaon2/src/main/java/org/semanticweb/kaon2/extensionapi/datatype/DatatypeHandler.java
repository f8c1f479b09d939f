package org.semanticweb.kaon2.extensionapi.datatype;

import org.semanticweb.kaon2.api.KAON2Exception;

/**
 * A handler for the literals of a datatype: it recognizes the Java objects representing the values of the datatype,
 * and converts them to and from their lexical form. Handlers are registered with {@link DatatypeManager}.
 */
public interface DatatypeHandler {

    /**
     * Checks whether the given object is a value of this handler's datatype.
     *
     * @param object the object
     * @return <code>true</code> if this handler handles the object
     */
    boolean handles(Object object);

    /**
     * @return the URI of the datatype
     */
    String getDatatypeURI();

    /**
     * @return the other URIs under which the datatype is known (an empty array if there are none)
     */
    String[] getAdditionalDatatypeURIs();

    /**
     * Returns the lexical form of the given value.
     *
     * @param object the value
     * @return the string representation of the value
     */
    String toString(Object object);

    /**
     * Parses the lexical form of a value.
     *
     * @param value the lexical form
     * @return the value
     * @throws KAON2Exception if the lexical form is invalid
     */
    Object parseObject(String value) throws KAON2Exception;
}
