/*
 * A formula that wraps exactly one subformula, returned by getFormula.
 */
package org.semanticweb.kaon2.api.logic;

public interface Negation extends Formula {
    public Formula getFormula();
}
