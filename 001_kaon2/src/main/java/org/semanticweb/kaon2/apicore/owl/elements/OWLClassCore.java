/*
 * Represents a named OWL class identified by its URI, with instances obtained through an interning
 * factory that compares only the URI. A named class is atomic, so the normal-form and
 * simplification methods return the class itself, and only the complement wraps it in an
 * ObjectNot. Each ontology lookup builds an axiom request with one condition naming this class,
 * runs it, and collects one part of every matching axiom into an insertion-ordered set. Parsing
 * reads one word token, expands it against the namespaces and advances the tokenizer.
 */
package org.semanticweb.kaon2.apicore.owl.elements;

import java.io.StreamTokenizer;
import java.util.LinkedHashSet;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.owl.axioms.ClassMember;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyDomain;
import org.semanticweb.kaon2.api.owl.axioms.DisjointClasses;
import org.semanticweb.kaon2.api.owl.axioms.EquivalentClasses;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyDomain;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyRange;
import org.semanticweb.kaon2.api.owl.axioms.SubClassOf;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.apicore.Internable;

public class OWLClassCore extends OWLEntityCore implements OWLClass {

    private static final long serialVersionUID = -5549071422515034875L;
    
    protected OWLClassCore(String uri) {
        super(uri);
    }

    public Object accept(KAON2Visitor visitor) {
        return visitor.visit(this);
    }

    /**
     * An atomic class is already in negation normal form, so no rewriting is needed.
     */
    public boolean isInNNF() {
        return true;
    }

    public Description getNNF() {
        return this;
    }

    /**
     * Negation cannot be pushed further into a named class, so the complement is this class
     * wrapped in an ObjectNot: A yields not A.
     */
    public Description getComplementNNF() {
        return ObjectNotCore.create(this);
    }

    public Description getSimplified() {
        return this;
    }

    public int getArity() {
        return 1;
    }

    /**
     * Collects the super side of every SubClassOf axiom whose subDescription is this class.
     * Duplicates collapse in the LinkedHashSet, and the request's result order is kept.
     */
    public Set<Description> getSuperDescriptions(Ontology ontology) throws KAON2Exception {
        Set<Description> result = new LinkedHashSet<Description>();
        Set<SubClassOf> tmp = ontology.createAxiomRequest(SubClassOf.class).addCondition("subDescription", this).getAll();
        for (SubClassOf axiom : tmp) result.add(axiom.getSuperDescription());
        return result;
    }

    /**
     * Mirror of the superclass lookup: it matches on superDescription and returns each axiom's
     * subDescription.
     */
    public Set<Description> getSubDescriptions(Ontology ontology) throws KAON2Exception {
        Set<Description> result = new LinkedHashSet<Description>();
        Set<SubClassOf> tmp = ontology.createAxiomRequest(SubClassOf.class).addCondition("superDescription", this).getAll();
        for (SubClassOf axiom : tmp) result.add(axiom.getSubDescription());
        return result;
    }

    /**
     * Each matching EquivalentClasses axiom contributes all its members, including this class, so
     * this class is removed afterwards. For axioms {A, B} and {A, C} queried on A, the result is
     * {B, C}.
     */
    public Set<Description> getEquivalentDescriptions(Ontology ontology) throws KAON2Exception {
        Set<Description> result = new LinkedHashSet<Description>();
        Set<EquivalentClasses> tmp = ontology.createAxiomRequest(EquivalentClasses.class).addCondition("descriptions", this).getAll();
        for (EquivalentClasses axiom : tmp) result.addAll(axiom.getDescriptions());
        result.remove(this);
        return result;
    }

    /**
     * Uses the same union-then-remove scheme over DisjointClasses axioms, so this class never
     * appears in its own result.
     */
    public Set<Description> getDisjointDescriptions(Ontology ontology) throws KAON2Exception {
        Set<Description> result = new LinkedHashSet<Description>();
        Set<DisjointClasses> tmp = ontology.createAxiomRequest(DisjointClasses.class).addCondition("descriptions", this).getAll();
        for (DisjointClasses axiom : tmp) result.addAll(axiom.getDescriptions());
        result.remove(this);
        return result;
    }

    /**
     * Returns the individual of each ClassMember axiom whose description condition is this class.
     */
    public Set<Individual> getMemberIndividuals(Ontology ontology) throws KAON2Exception {
        Set<Individual> result = new LinkedHashSet<Individual>();
        Set<ClassMember> tmp = ontology.createAxiomRequest(ClassMember.class).addCondition("description", this).getAll();
        for (ClassMember axiom : tmp) result.add(axiom.getIndividual());
        return result;
    }
    
    /**
     * Reads ObjectPropertyDomain axioms whose domain condition is this class and keeps only their
     * properties.
     */
    public Set<ObjectProperty> getObjectPropertiesFrom(Ontology ontology) throws KAON2Exception {
        Set<ObjectProperty> result = new LinkedHashSet<ObjectProperty>();
        Set<ObjectPropertyDomain> tmp = ontology.createAxiomRequest(ObjectPropertyDomain.class).addCondition("domain", this).getAll();
        for (ObjectPropertyDomain axiom : tmp) result.add(axiom.getObjectProperty());
        return result;
    }
    
    /**
     * Uses the same scheme as the domain lookup, but matches ObjectPropertyRange axioms on their
     * range.
     */
    public Set<ObjectProperty> getObjectPropertiesTo(Ontology ontology) throws KAON2Exception {
        Set<ObjectProperty> result = new LinkedHashSet<ObjectProperty>();
        Set<ObjectPropertyRange> tmp = ontology.createAxiomRequest(ObjectPropertyRange.class).addCondition("range", this).getAll();
        for (ObjectPropertyRange axiom : tmp) result.add(axiom.getObjectProperty());
        return result;
    }
    
    /**
     * Data-property counterpart of the object-property domain lookup.
     */
    public Set<DataProperty> getDataPropertiesFrom(Ontology ontology) throws KAON2Exception {
        Set<DataProperty> result = new LinkedHashSet<DataProperty>();
        Set<DataPropertyDomain> tmp = ontology.createAxiomRequest(DataPropertyDomain.class).addCondition("domain", this).getAll();
        for (DataPropertyDomain axiom : tmp) result.add(axiom.getDataProperty());
        return result;
    }
    
    
    /**
     * Must stay above THING and NOTHING. Static fields initialise in textual order, so create
     * would otherwise call intern on a null factory while the class loads.
     */
    protected static final Internable.InternableFactory<OWLClassCore> s_objectFactory = new Internable.InternableFactory<OWLClassCore>();
    
    /**
     * Java serialization substitutes the returned object for the one just read, so a deserialized
     * class goes through the same interning as create.
     */
    protected Object readResolve() {
        return s_objectFactory.intern(this);
    }

    /**
     * Always builds a fresh instance and hands it to the factory. Callers must use the returned
     * object, not assume the fresh one is kept.
     */
    public static OWLClassCore create(String uri) {
        return s_objectFactory.intern(new OWLClassCore(uri));
    }
    
    /**
     * These are the OWL top and bottom classes. The simplifiers compare against them to drop
     * neutral members or collapse a whole description.
     */
    public static final OWLClassCore THING = create("http://www.w3.org/2002/07/owl#Thing");
    public static final OWLClassCore NOTHING = create("http://www.w3.org/2002/07/owl#Nothing");

    /**
     * Requires the current token to be a word and expands it with the given namespaces. It then
     * advances, so the caller's next read starts after the name.
     */
    public static OWLClassCore create(StreamTokenizer in, Namespaces namespaces) throws KAON2Exception {
        DescriptionCore.checkTokenType(in, StreamTokenizer.TT_WORD);
        OWLClassCore result = create(namespaces.expandString(in.sval));
        DescriptionCore.nextToken(in);
        return result;
    }
    
}
