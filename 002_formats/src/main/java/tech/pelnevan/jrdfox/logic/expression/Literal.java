/*
 * RDF literal term with value equality over lexical form, datatype IRI and language tag, and a
 * Turtle-like printed form. create gives a typed literal with no tag; createLanguageTagged fixes
 * the datatype to rdf:langString and adds the tag. UNDEF is one shared instance with no datatype
 * or tag, and toString recognises it by identity.
 */
package tech.pelnevan.jrdfox.logic.expression;

/**
 * An RDF literal: a lexical form with a datatype IRI, and a language tag for language-tagged strings.
 */
public class Literal extends Resource {

    public static final String XSD_NS="http://www.w3.org/2001/XMLSchema#";
    public static final String XSD_STRING=XSD_NS+"string";
    public static final String XSD_INTEGER=XSD_NS+"integer";
    public static final String XSD_DECIMAL=XSD_NS+"decimal";
    public static final String XSD_DOUBLE=XSD_NS+"double";
    public static final String XSD_BOOLEAN=XSD_NS+"boolean";
    public static final String RDF_LANG_STRING=IRI.RDF_NS+"langString";

    /** Stands for a missing value in a VALUES tuple. */
    public static final Literal UNDEF=new Literal("UNDEF",null,null);

    protected final String m_lexicalForm;
    protected final String m_datatypeIRI;
    protected final String m_languageTag;

    protected Literal(String lexicalForm,String datatypeIRI,String languageTag) {
        m_lexicalForm=lexicalForm;
        m_datatypeIRI=datatypeIRI;
        m_languageTag=languageTag;
    }

    public String getLexicalForm() {
        return m_lexicalForm;
    }

    public String getDatatypeIRI() {
        return m_datatypeIRI;
    }

    /**
     * Returns the language tag, or <code>null</code> if the literal is not a language-tagged string.
     */
    public String getLanguageTag() {
        return m_languageTag;
    }

    @Override
    public boolean equals(Object that) {
        if (!(that instanceof Literal))
            return false;
        Literal literal=(Literal)that;
        return m_lexicalForm.equals(literal.m_lexicalForm) && equal(m_datatypeIRI,literal.m_datatypeIRI) && equal(m_languageTag,literal.m_languageTag);
    }

    /**
     * Null-tolerant string comparison, needed because the datatype and the tag can be null, as in
     * UNDEF and in untagged literals.
     */
    protected static boolean equal(String a,String b) {
        return a==null ? b==null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Leaves out the language tag, which keeps the contract: literals equal by equals still
        // hash alike, and literals that differ only in their tag just share a bucket.
        return m_lexicalForm.hashCode()*31+(m_datatypeIRI==null ? 0 : m_datatypeIRI.hashCode());
    }

    @Override
    public String toString() {
        // Identity check, so only the shared UNDEF instance prints bare.
        if (this==UNDEF)
            return "UNDEF";
        // Backslashes are escaped first, so the backslashes added before quotes are not escaped
        // again; e.g. a"b prints as "a\"b".
        String quoted="\""+m_lexicalForm.replace("\\","\\\\").replace("\"","\\\"")+"\"";
        // A tagged literal prints as "text"@en with no datatype, even though its datatype is
        // rdf:langString.
        if (m_languageTag!=null)
            return quoted+"@"+m_languageTag;
        else
            return quoted+"^^<"+m_datatypeIRI+">";
    }

    public static Literal create(String lexicalForm,String datatypeIRI) {
        return new Literal(lexicalForm,datatypeIRI,null);
    }

    public static Literal createLanguageTagged(String lexicalForm,String languageTag) {
        return new Literal(lexicalForm,RDF_LANG_STRING,languageTag);
    }

}
