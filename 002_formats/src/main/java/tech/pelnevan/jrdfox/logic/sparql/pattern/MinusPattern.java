/*
 * Node for MINUS { ... }, holding the group pattern whose solutions are removed from those of the
 * enclosing group.
 */
package tech.pelnevan.jrdfox.logic.sparql.pattern;

/**
 * MINUS { argument }.
 */
public class MinusPattern extends QueryPattern {

    protected final GroupGraphPattern m_argument;

    protected MinusPattern(GroupGraphPattern argument) {
        m_argument=argument;
    }

    public GroupGraphPattern getArgument() {
        return m_argument;
    }

    public static MinusPattern create(GroupGraphPattern argument) {
        return new MinusPattern(argument);
    }

}
