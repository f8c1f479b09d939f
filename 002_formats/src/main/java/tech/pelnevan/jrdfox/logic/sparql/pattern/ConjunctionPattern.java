/*
 * Group of patterns joined by conjunction; as a GroupGraphPattern it can be the body of OPTIONAL,
 * MINUS and GRAPH, and it is also the type of CONSTRUCT and update templates.
 */
package tech.pelnevan.jrdfox.logic.sparql.pattern;

import java.util.List;

/**
 * A conjunction of patterns (a group).
 */
public class ConjunctionPattern extends GroupGraphPattern {

    protected final List<QueryPattern> m_conjuncts;

    protected ConjunctionPattern(List<QueryPattern> conjuncts) {
        m_conjuncts=conjuncts;
    }

    public List<QueryPattern> getConjuncts() {
        return m_conjuncts;
    }

    public static ConjunctionPattern create(List<QueryPattern> conjuncts) {
        return new ConjunctionPattern(conjuncts);
    }

}
