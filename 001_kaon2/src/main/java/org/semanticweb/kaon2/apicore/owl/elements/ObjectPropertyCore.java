/*
 * Represents an OWL object property and answers questions about it by querying an ontology passed
 * in on each call for axioms that mention it. Every query method builds an axiom request filtered
 * on this property, collects the matches, and copies the related properties, descriptions or flags
 * into an insertion-ordered set. The object keeps no ontology state, so results reflect whichever
 * ontology is passed in. Instances are made through create, from a URI or from a tokenizer, and
 * both paths and deserialization go through one shared interning factory.
 */
package org.semanticweb.kaon2.apicore.owl.elements;

import java.io.StreamTokenizer;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.owl.axioms.EquivalentObjectProperties;
import org.semanticweb.kaon2.api.owl.axioms.InverseObjectProperties;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyAttribute;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyDomain;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyMember;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyRange;
import org.semanticweb.kaon2.api.owl.axioms.SubObjectPropertyOf;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.apicore.Internable;

public class ObjectPropertyCore extends OWLEntityCore implements ObjectProperty {
    private static final long serialVersionUID = 65799535263593934L;

    protected ObjectPropertyCore(String URI) {
        super(URI);
    }

    /**
     * An object property relates two individuals, so the arity is fixed at 2.
     */
    public int getArity() {
        return 2;
    }

    public Object accept(KAON2Visitor visitor) {
        return visitor.visit(this);
    }

    /**
     * True when the ontology holds at least one ObjectPropertyAttribute axiom for this property
     * with attribute code 1; the three flag checks below differ only in the code they filter on
     * (2, 3 and 4).
     */
    public boolean isFunctional(Ontology ontology) throws KAON2Exception {
        return !ontology.createAxiomRequest(ObjectPropertyAttribute.class).addCondition("objectProperty",this).addCondition("attribute",1).getAll().isEmpty();
    }

    public boolean isInverseFunctional(Ontology ontology) throws KAON2Exception {
        return !ontology.createAxiomRequest(ObjectPropertyAttribute.class).addCondition("objectProperty",this).addCondition("attribute",2).getAll().isEmpty();
    }

    public boolean isSymmetric(Ontology ontology) throws KAON2Exception {
        return !ontology.createAxiomRequest(ObjectPropertyAttribute.class).addCondition("objectProperty",this).addCondition("attribute",3).getAll().isEmpty();
    }

    public boolean isTransitive(Ontology ontology) throws KAON2Exception {
        return !ontology.createAxiomRequest(ObjectPropertyAttribute.class).addCondition("objectProperty",this).addCondition("attribute",4).getAll().isEmpty();
    }

    public Set<ObjectProperty> getInverseObjectProperties(Ontology ontology) throws KAON2Exception {
        Set<ObjectProperty> result=new LinkedHashSet<ObjectProperty>();

        // An inverse axiom holds two properties, so it is searched with this property as first and
        // again as second, taking the other side each time. For axioms Inverse(p,q) and
        // Inverse(r,p), asking p gives {q, r} in that order.
        Set<InverseObjectProperties> matches1=ontology.createAxiomRequest(InverseObjectProperties.class).addCondition("first",this).getAll();
        for (Iterator<InverseObjectProperties> iterator=matches1.iterator();iterator.hasNext(); ) {
            InverseObjectProperties axiom=iterator.next();
            result.add(axiom.getSecond());
        }

        Set<InverseObjectProperties> matches2=ontology.createAxiomRequest(InverseObjectProperties.class).addCondition("second",this).getAll();
        for (Iterator<InverseObjectProperties> iterator=matches2.iterator();iterator.hasNext(); ) {
            InverseObjectProperties axiom=iterator.next();
            result.add(axiom.getFirst());
        }

        // A property declared inverse of itself would otherwise appear in its own result:
        // Inverse(p,p) adds p from both loops, the set keeps it once, and this removal drops it.
        result.remove(this);

        return result;
    }

    /**
     * Returns direct superproperties only, one level taken from SubObjectPropertyOf axioms with
     * this on the sub side; no transitive closure is computed.
     */
    public Set<ObjectProperty> getSuperObjectProperties(Ontology ontology) throws KAON2Exception {
        Set<ObjectProperty> result=new LinkedHashSet<ObjectProperty>();

        Set<SubObjectPropertyOf> matches=ontology.createAxiomRequest(SubObjectPropertyOf.class).addCondition("subObjectProperty",this).getAll();
        for (Iterator<SubObjectPropertyOf> iterator=matches.iterator();iterator.hasNext(); ) {
            SubObjectPropertyOf axiom=iterator.next();
            result.add(axiom.getSuperObjectProperty());
        }

        return result;
    }

    /**
     * Mirror of getSuperObjectProperties: matches axioms with this on the super side and collects
     * their sub sides, again one level only.
     */
    public Set<ObjectProperty> getSubObjectProperties(Ontology ontology) throws KAON2Exception {
        Set<ObjectProperty> result=new LinkedHashSet<ObjectProperty>();

        Set<SubObjectPropertyOf> matches=ontology.createAxiomRequest(SubObjectPropertyOf.class).addCondition("superObjectProperty",this).getAll();
        for (Iterator<SubObjectPropertyOf> iterator=matches.iterator();iterator.hasNext(); ) {
            SubObjectPropertyOf axiom=iterator.next();
            result.add(axiom.getSubObjectProperty());
        }

        return result;
    }

    public Set<ObjectProperty> getEquivalentObjectProperties(Ontology ontology) throws KAON2Exception {
        Set<ObjectProperty> result=new LinkedHashSet<ObjectProperty>();

        // Each matching axiom's whole property set is added, which can include this property
        // itself, hence the removal below. For Equivalent(p,q,r) asked on p, the result is {q, r}.
        Set<EquivalentObjectProperties> matches=ontology.createAxiomRequest(EquivalentObjectProperties.class).addCondition("objectProperties",this).getAll();
        for (Iterator<EquivalentObjectProperties> iterator=matches.iterator();iterator.hasNext(); ) {
            EquivalentObjectProperties axiom=iterator.next();
            result.addAll(axiom.getObjectProperties());
        }

        result.remove(this);

        return result;
    }

    /**
     * Collects every declared domain; several domain axioms give several entries, which are kept
     * as separate descriptions rather than intersected or simplified.
     */
    public Set<Description> getDomainDescriptions(Ontology ontology) throws KAON2Exception {
        Set<Description> result=new LinkedHashSet<Description>();

        Set<ObjectPropertyDomain> matches=ontology.createAxiomRequest(ObjectPropertyDomain.class).addCondition("objectProperty",this).getAll();
        for (Iterator<ObjectPropertyDomain> iterator=matches.iterator();iterator.hasNext(); ) {
            ObjectPropertyDomain axiom=iterator.next();
            result.add(axiom.getDomain());
        }

        return result;
    }

    /**
     * Same pattern as getDomainDescriptions, over range axioms.
     */
    public Set<Description> getRangeDescriptions(Ontology ontology) throws KAON2Exception {
        Set<Description> result=new LinkedHashSet<Description>();

        Set<ObjectPropertyRange> matches=ontology.createAxiomRequest(ObjectPropertyRange.class).addCondition("objectProperty",this).getAll();
        for (Iterator<ObjectPropertyRange> iterator=matches.iterator();iterator.hasNext(); ) {
            ObjectPropertyRange axiom=iterator.next();
            result.add(axiom.getRange());
        }

        return result;
    }

    /**
     * Unlike the other queries, hands back the request's own result set instead of copying values
     * into a new set.
     */
    public Set<ObjectPropertyMember> getObjectPropertyMembers(Ontology ontology) throws KAON2Exception {
        return ontology.createAxiomRequest(ObjectPropertyMember.class).addCondition("objectProperty",this).getAll();
    }

    /**
     * Shared by every instance of this class; both create methods and readResolve route through
     * it.
     */
    protected static final Internable.InternableFactory<ObjectPropertyCore> s_objectFactory=new Internable.InternableFactory<ObjectPropertyCore>();

    /**
     * Java serialization calls this after reading an object, so a deserialized property is swapped
     * for the interned instance, keeping identity comparisons such as those in
     * ObjectSomeCore.interningEquals consistent.
     */
    protected Object readResolve() {
        return s_objectFactory.intern(this);
    }

    public static ObjectPropertyCore create(String URI) {
        return s_objectFactory.intern(new ObjectPropertyCore(URI));
    }

    /**
     * Parses one property name: the current token must be a word, the word is passed through
     * namespaces.expandString to form the URI, and the tokenizer is advanced so the caller resumes
     * at the token after the name.
     */
    public static ObjectPropertyCore create(StreamTokenizer tokenizer,Namespaces namespaces) throws KAON2Exception {
        DescriptionCore.checkTokenType(tokenizer,StreamTokenizer.TT_WORD);
        ObjectPropertyCore result=create(namespaces.expandString(tokenizer.sval));
        DescriptionCore.nextToken(tokenizer);
        return result;
    }
}
