package org.semanticweb.kaon2.apicore.owl.elements;

import java.io.StreamTokenizer;
import java.util.LinkedHashSet;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyAttribute;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyDomain;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyMember;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyRange;
import org.semanticweb.kaon2.api.owl.axioms.EquivalentDataProperties;
import org.semanticweb.kaon2.api.owl.axioms.SubDataPropertyOf;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.DataRange;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.apicore.Internable;

/**
 * Represents a data property.
 */
public class DataPropertyCore extends OWLEntityCore implements DataProperty {

    /**
     * Bump this on any incompatible change to the serialized form, or older streams will fail to
     * deserialize.
     */
    private static final long serialVersionUID = 4101219910249976462L;

    /**
     * Creates a data property with the specified URI; cannot be instantiated from outside
     * KAON2, cf. {@link #create(String)}; arity is 2.
     * 
     * @param uri The URI for this property; cannot be <code>null</code>.
     */
    protected DataPropertyCore(String uri) {
        super(uri);
    }

    // --------------------------------------------------
    // Implementing Description
    // --------------------------------------------------

    public Object accept(KAON2Visitor visitor) {
        return (visitor.visit(this));
    }

    // --------------------------------------------------
    // Implementing OWLEntity
    // --------------------------------------------------

    public int getArity() {
        // Fixed at 2 for every data property, so unlike DatatypeCore the arity is not kept in a
        // field.
        return 2;
    }

    // --------------------------------------------------
    // Implementing DataProperty
    // --------------------------------------------------

    public boolean isFunctional(Ontology ontology) throws KAON2Exception {
        // Attribute value 1 marks the property as functional.
        return (!((ontology.createAxiomRequest(DataPropertyAttribute.class)).addCondition("dataProperty", this).addCondition("attribute", 1).getAll()).isEmpty());
    }

    /**
     * A LinkedHashSet keeps the order in which axioms are returned and drops duplicates when
     * several axioms name the same super property; the set is empty if there are none.
     */
    public Set<DataProperty> getSuperDataProperties(Ontology ontology) throws KAON2Exception {
        Set<DataProperty> result = new LinkedHashSet<DataProperty>();
        for (SubDataPropertyOf axiom : ((ontology.createAxiomRequest(SubDataPropertyOf.class)).addCondition("subDataProperty", this).getAll()))
            result.add(axiom.getSuperDataProperty());
        return (result);
    }

    /**
     * Same pattern as the super lookup, matched on the superDataProperty side instead.
     */
    public Set<DataProperty> getSubDataProperties(Ontology ontology) throws KAON2Exception {
        Set<DataProperty> result = new LinkedHashSet<DataProperty>();
        for (SubDataPropertyOf axiom : ((ontology.createAxiomRequest(SubDataPropertyOf.class)).addCondition("superDataProperty", this).getAll()))
            result.add(axiom.getSubDataProperty());
        return (result);
    }

    /**
     * Each matching axiom lists all of its members, including this property.
     */
    public Set<DataProperty> getEquivalentDataProperties(Ontology ontology) throws KAON2Exception {
        Set<DataProperty> result = new LinkedHashSet<DataProperty>();
        for (EquivalentDataProperties axiom : ((ontology.createAxiomRequest(EquivalentDataProperties.class)).addCondition("dataProperties", this).getAll()))
            result.addAll(axiom.getDataProperties());
        // Without this removal the property would report itself as its own equivalent. If it
        // appears only alongside itself, the result is empty.
        result.remove(this);
        return (result);
    }

    /**
     * Several domain axioms give several descriptions; they are collected, not combined.
     */
    public Set<Description> getDomainDescriptions(Ontology ontology) throws KAON2Exception {
        Set<Description> result = new LinkedHashSet<Description>();
        for (DataPropertyDomain axiom : ((ontology.createAxiomRequest(DataPropertyDomain.class)).addCondition("dataProperty", this).getAll()))
            result.add(axiom.getDomain());
        return (result);
    }

    public Set<DataRange> getRangeDataRanges(Ontology ontology) throws KAON2Exception {
        Set<DataRange> result = new LinkedHashSet<DataRange>();
        for (DataPropertyRange axiom : ((ontology.createAxiomRequest(DataPropertyRange.class)).addCondition("dataProperty", this).getAll()))
            result.add(axiom.getRange());
        return (result);
    }

    public Set<DataPropertyMember> getDataPropertyMembers(Ontology ontology) throws KAON2Exception {
        // Returns the request's result as is, without collecting it into a new set as the other
        // lookups do.
        return ((ontology.createAxiomRequest(DataPropertyMember.class)).addCondition("dataProperty", this).getAll());
    }

    // --------------------------------------------------------
    // Managing the object factory for interning data property
    // --------------------------------------------------------

    /**
     * In order for interning of data properties to work persistently, descendants of <code>Internable</code> must override the method
     * <code>Object readResolve()</code>. It needs to return the result of applying the <code>intern()</code> method of the corresponding
     * <code>InternableFactory</code>.
     * 
     * @return A copy of this object from the persistent pool of data properties.
     */
    protected Object readResolve() {
        // Deserialization would otherwise create a second instance with the same URI, breaking
        // identity comparisons against the pooled one.
        return (s_objectFactory.intern(this));
    }

    /**
     * The factory, which interns data properties.
     */
    protected static final Internable.InternableFactory<DataPropertyCore> s_objectFactory = new Internable.InternableFactory<DataPropertyCore>();

    // --------------------------------------------------------
    // Creational method
    // --------------------------------------------------------

    /**
     * Create a data property with the specified URI.
     * 
     * @param uri
     *            The URI for the new data property; cannot be <code>null</code>.
     * @return The new data property.
     */
    public static DataPropertyCore create(String uri) {
        // Always goes through the pool, so repeated calls with the same URI give the pooled
        // instance rather than the freshly built one.
        return (s_objectFactory.intern(new DataPropertyCore(uri)));
    }

    /**
     * Creates a data property from the description read from the specified stream tokenizer.
     * 
     * @param namespaces
     *            The current mapping between prefixes and namespaces which shorten UIs; cannot be <code>null</code>.
     */
    public static DataPropertyCore create(StreamTokenizer token, Namespaces namespaces) throws KAON2Exception {
        // Get property URI.
        DescriptionCore.checkTokenType(token, StreamTokenizer.TT_WORD);
        // The current token must be a word. Its prefixed name is expanded before interning, so the
        // pool is keyed on the expanded URI.
        DataPropertyCore result = create(namespaces.expandString(token.sval));
        // Advances past the name so the caller sees the token that follows the property.
        DescriptionCore.nextToken(token);
        return (result);
    }
}
