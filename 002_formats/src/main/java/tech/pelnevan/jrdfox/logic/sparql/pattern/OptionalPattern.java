/*
 * Node for OPTIONAL { ... }, holding the group pattern joined to the enclosing group as a left
 * outer join.
 */
package tech.pelnevan.jrdfox.logic.sparql.pattern;

/**
 * OPTIONAL { argument }.
 */
public class OptionalPattern extends QueryPattern {

    protected final GroupGraphPattern m_argument;

    protected OptionalPattern(GroupGraphPattern argument) {
        m_argument=argument;
    }

    public GroupGraphPattern getArgument() {
        return m_argument;
    }

    public static OptionalPattern create(GroupGraphPattern argument) {
        return new OptionalPattern(argument);
    }

}
