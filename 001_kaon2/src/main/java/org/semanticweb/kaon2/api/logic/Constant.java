/*
 * A term that carries a value of any object type.
 */
package org.semanticweb.kaon2.api.logic;

public interface Constant extends Term {
    public Object getValue();
}
