/*
 * A formula that pairs an antecedent formula with a consequent formula.
 */
package org.semanticweb.kaon2.api.logic;

public interface Implication extends Formula {
    public Formula getAntecedent();
    public Formula getConsequent();
}
