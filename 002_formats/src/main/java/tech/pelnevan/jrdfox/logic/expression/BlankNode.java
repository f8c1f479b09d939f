/*
 * Blank node term that is compared, hashed and printed (as _:label) by its label alone, so two
 * instances with equal labels are interchangeable as map keys.
 */
package tech.pelnevan.jrdfox.logic.expression;

/**
 * A blank node, identified by its label.
 */
public class BlankNode extends Resource {

    protected final String m_id;

    protected BlankNode(String id) {
        m_id=id;
    }

    public String getID() {
        return m_id;
    }

    @Override
    public boolean equals(Object that) {
        return that instanceof BlankNode && ((BlankNode)that).m_id.equals(m_id);
    }

    @Override
    public int hashCode() {
        return m_id.hashCode();
    }

    @Override
    public String toString() {
        // For the label b1 this gives _:b1.
        return "_:"+m_id;
    }

    public static BlankNode create(String id) {
        return new BlankNode(id);
    }

}
