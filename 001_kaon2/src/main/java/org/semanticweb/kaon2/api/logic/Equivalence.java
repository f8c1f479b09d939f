/*
 * A formula that relates exactly two subformulas, read separately.
 */
package org.semanticweb.kaon2.api.logic;

public interface Equivalence extends Formula {
    public Formula getFormula1();
    public Formula getFormula2();    
}
