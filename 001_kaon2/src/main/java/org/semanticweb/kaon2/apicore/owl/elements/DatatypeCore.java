package org.semanticweb.kaon2.apicore.owl.elements;

import java.io.StreamTokenizer;
import java.util.LinkedHashSet;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyRange;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.DataRange;
import org.semanticweb.kaon2.api.owl.elements.Datatype;
import org.semanticweb.kaon2.apicore.Internable;

/**
 * <p>
 * Represents a datatype such as <code>xsd:string</code> or <code>xsd:integer</code>. The datatype can have arity different than one.
 * </p>
 */
public class DatatypeCore extends OWLEntityCore implements Datatype {

    private static final long serialVersionUID = 7955939484825792350L;

    /**
     * The arity of this datatype.
     */
    protected int m_arity;

    /**
     * Creates a datatype with the specified URI; cannot be instantiated from outside KAON2, cf. {@link #create(String, int)}.
     * 
     * @param uri
     *            The URI for this datatype; cannot be <code>null</code>.
     * @param arity
     *            The arity of this datatype.
     */
    protected DatatypeCore(String uri, int arity) {
        super(uri);
        // The arity is part of the identity: the same URI at different arities gives distinct
        // datatypes.
        m_arity = arity;
    }

    // --------------------------------------------------
    // Implementing OWLEntity
    // --------------------------------------------------

    public int getArity() {
        return (m_arity);
    }

    // --------------------------------------------------
    // Implementing Description
    // --------------------------------------------------

    public Object accept(KAON2Visitor visitor) {
        return (visitor.visit(this));
    }

    public boolean isInNNF() {
        // A datatype is atomic, so it is already in negation normal form and is its own NNF and
        // simplified form.
        return (true);
    }

    public DataRange getNNF() {
        return (this);
    }

    public DataRange getComplementNNF() {
        // The complement of an atomic range is a negation wrapping it.
        return (DataNotCore.create(this));
    }

    public DataRange getSimplified() {
        return (this);
    }

    // --------------------------------------------------------
    // Implementing DataRange
    // --------------------------------------------------------

    public Set<DataProperty> getDataPropertiesTo(Ontology ontology) throws KAON2Exception {
        Set<DataProperty> result = new LinkedHashSet<DataProperty>();
        // Repeats DataRangeCore's lookup because this class extends OWLEntityCore, not
        // DataRangeCore.
        for (DataPropertyRange axiom : ((ontology.createAxiomRequest(DataPropertyRange.class)).addCondition("range", this).getAll()))
            result.add(axiom.getDataProperty());
        return (result);
    }

    // --------------------------------------------------------
    // Declaring and implementing methods in Internable
    // --------------------------------------------------------

    /**
     * The factory, which interns datatypes.
     */
    protected static final InternableFactory<DatatypeCore> s_objectFactory = new InternableFactory<DatatypeCore>();

    protected int interningHashCode() {
        // Must stay consistent with interningEquals: both use URI and arity, so equal datatypes
        // always hash alike. The same URI at arity 1 and arity 2 gives hashes that differ by 7.
        return (m_arity * 7 + m_uri.hashCode());
    }

    protected boolean interningEquals(Internable object) {
        DatatypeCore descr = (DatatypeCore) object;
        // Both the URI and the arity must match for two datatypes to be interned as one.
        return (m_uri.equals(descr.m_uri) && m_arity == descr.m_arity);
    }

    protected Object readResolve() {
        // Returns the pooled instance after deserialization, so identity comparisons still hold.
        return (s_objectFactory.intern(this));
    }

    /**
     * Creates a datatype with the specified URI.
     * 
     * @param uri
     *            The URI for the new datatype; cannot be <code>null</code>.
     * @param arity
     *            The arity of the datatype being created.
     * @return The new datatype.
     */
    public static DatatypeCore create(String uri, int arity) {
        return (s_objectFactory.intern(new DatatypeCore(uri, arity)));
    }

    /**
     * Creates a datatype from the description read from the specified stream tokenizer.
     * 
     * @param namespaces
     *            The current mapping between prefixes and namespaces which shorten UIs; cannot be <code>null</code>.
     * @param arity
     *            The arity of the datatype.
     * @return The new datatype.
     */
    public static DatatypeCore create(StreamTokenizer tokenizer, int arity, Namespaces namespaces) throws KAON2Exception {
        // Get datatype URI.
        DescriptionCore.checkTokenType(tokenizer, StreamTokenizer.TT_WORD);
        // The arity comes from the caller, not from the text, so the same name parsed at two
        // arities yields two different datatypes.
        DatatypeCore result = create(namespaces.expandString(tokenizer.sval), arity);
        DescriptionCore.nextToken(tokenizer);
        return (result);
    }
}
