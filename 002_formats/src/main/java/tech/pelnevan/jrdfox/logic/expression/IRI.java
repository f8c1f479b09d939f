/*
 * IRI term whose equality, hash and printed form (<...>) depend only on the IRI string; create
 * stores the string as given, without checks.
 */
package tech.pelnevan.jrdfox.logic.expression;

/**
 * An IRI resource.
 */
public class IRI extends Resource {

    public static final String RDF_NS="http://www.w3.org/1999/02/22-rdf-syntax-ns#";

    /**
     * Built once at class load; because equals compares strings, a freshly created IRI with the
     * same text equals these constants.
     */
    public static final IRI RDF_TYPE=create(RDF_NS+"type");
    public static final IRI RDF_FIRST=create(RDF_NS+"first");
    public static final IRI RDF_REST=create(RDF_NS+"rest");
    public static final IRI RDF_NIL=create(RDF_NS+"nil");

    protected final String m_iri;

    protected IRI(String iri) {
        m_iri=iri;
    }

    public String getIRI() {
        return m_iri;
    }

    @Override
    public boolean equals(Object that) {
        return that instanceof IRI && ((IRI)that).m_iri.equals(m_iri);
    }

    @Override
    public int hashCode() {
        return m_iri.hashCode();
    }

    @Override
    public String toString() {
        return "<"+m_iri+">";
    }

    public static IRI create(String iri) {
        return new IRI(iri);
    }

}
