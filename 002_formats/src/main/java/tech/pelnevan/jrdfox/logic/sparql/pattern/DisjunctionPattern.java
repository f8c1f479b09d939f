/*
 * UNION node listing its branches in order; unlike ConjunctionPattern it is a plain QueryPattern,
 * so it cannot itself be an OPTIONAL or MINUS argument.
 */
package tech.pelnevan.jrdfox.logic.sparql.pattern;

import java.util.List;

/**
 * A UNION of patterns.
 */
public class DisjunctionPattern extends QueryPattern {

    protected final List<QueryPattern> m_disjuncts;

    protected DisjunctionPattern(List<QueryPattern> disjuncts) {
        m_disjuncts=disjuncts;
    }

    public List<QueryPattern> getDisjuncts() {
        return m_disjuncts;
    }

    public static DisjunctionPattern create(List<QueryPattern> disjuncts) {
        return new DisjunctionPattern(disjuncts);
    }

}
