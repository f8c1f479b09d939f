/*
 * Variable term stored without its ? or $ sigil. Equality and hash use the bare name, so variables
 * written ?x and $x, once stripped to x, are equal, and toString always prints the ? form.
 */
package tech.pelnevan.jrdfox.logic.expression;

/**
 * A variable; its name is kept without the leading '?' or '$'.
 */
public class Variable extends Term {

    protected final String m_name;

    protected Variable(String name) {
        m_name=name;
    }

    public String getName() {
        return m_name;
    }

    @Override
    public boolean equals(Object that) {
        return that instanceof Variable && ((Variable)that).m_name.equals(m_name);
    }

    @Override
    public int hashCode() {
        return m_name.hashCode();
    }

    @Override
    public String toString() {
        return "?"+m_name;
    }

    public static Variable create(String name) {
        return new Variable(name);
    }

}
