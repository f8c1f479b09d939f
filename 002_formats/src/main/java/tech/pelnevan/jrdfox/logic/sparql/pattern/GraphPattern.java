/*
 * Node for GRAPH g { ... }: the graph is a Term, so it may be a variable or a fixed resource, and
 * the body must be a group pattern.
 */
package tech.pelnevan.jrdfox.logic.sparql.pattern;

import tech.pelnevan.jrdfox.logic.expression.Term;

/**
 * GRAPH graph { argument }.
 */
public class GraphPattern extends QueryPattern {

    protected final Term m_graph;
    protected final GroupGraphPattern m_argument;

    protected GraphPattern(Term graph,GroupGraphPattern argument) {
        m_graph=graph;
        m_argument=argument;
    }

    public Term getGraph() {
        return m_graph;
    }

    public GroupGraphPattern getArgument() {
        return m_argument;
    }

    public static GraphPattern create(Term graph,GroupGraphPattern argument) {
        return new GraphPattern(graph,argument);
    }

}
