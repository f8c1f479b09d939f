/*
 * Represents an individual identified by a URI and answers questions about it by querying the
 * ontology's axioms. Each query builds an axiom request conditioned on this individual and then
 * returns the matching axioms, gathers their other side into an ordered set, or groups their
 * targets per property. Instances are created only through the create methods, and deserialization
 * uses readResolve; both pass the object through one shared intern factory and return what it
 * gives back. The token-based create follows the parsing convention used in DescriptionCore.
 */
package org.semanticweb.kaon2.apicore.owl.elements;

import java.io.StreamTokenizer;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.owl.axioms.ClassMember;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyMember;
import org.semanticweb.kaon2.api.owl.axioms.DifferentIndividuals;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyMember;
import org.semanticweb.kaon2.api.owl.axioms.SameIndividual;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.apicore.Internable;

/**
 * A class representing individuals.
 */
public class IndividualCore extends OWLEntityCore implements Individual {

    private static final long serialVersionUID = 972724704177844757L;

    protected IndividualCore(String uri) {
        super(uri);
    }

    /**
     * Double dispatch: the visitor's overload for individuals runs and its return value is passed
     * through.
     */
    public Object accept(KAON2Visitor visitor) {
        return visitor.visit(this);
    }

    /**
     * An individual is its own value.
     */
    public Object getValue() {
        return this;
    }

    /**
     * An individual is a constant, so it has no free variables and isGround is always true.
     */
    public Set<Variable> getFreeVariables() {
        return Collections.emptySet();
    }

    public boolean isGround() {
        return true;
    }

    /**
     * Collects the description of each ClassMember axiom that names this individual.
     */
    public Set<Description> getDescriptionsMemberOf(Ontology ontology) throws KAON2Exception {
        Set<Description> result=new LinkedHashSet<Description>();
        for (ClassMember axiom : ontology.createAxiomRequest(ClassMember.class).addCondition("individual",this).getAll())
            result.add(axiom.getDescription());
        return result;
    }

    /**
     * Each matching axiom lists a group of individuals, so all are added and this one is removed
     * afterwards; with axioms {a,b} and {a,c,b} the result for a is {b,c}.
     */
    public Set<Individual> getSameIndividuals(Ontology ontology) throws KAON2Exception {
        Set<Individual> result=new LinkedHashSet<Individual>();
        for (SameIndividual axiom : ontology.createAxiomRequest(SameIndividual.class).addCondition("individuals",this).getAll())
            result.addAll(axiom.getIndividuals());
        result.remove(this);
        return result;
    }

    /**
     * Same gathering as getSameIndividuals, over DifferentIndividuals axioms.
     */
    public Set<Individual> getDifferentIndividuals(Ontology ontology) throws KAON2Exception {
        Set<Individual> result=new LinkedHashSet<Individual>();
        for (DifferentIndividuals axiom : ontology.createAxiomRequest(DifferentIndividuals.class).addCondition("individuals",this).getAll())
            result.addAll(axiom.getIndividuals());
        result.remove(this);
        return result;
    }

    /**
     * These three return the matching axioms themselves rather than their targets, keyed on the
     * source or target role of this individual.
     */
    public Set<DataPropertyMember> getDataPropertyMembersFrom(Ontology ontology) throws KAON2Exception {
        return ontology.createAxiomRequest(DataPropertyMember.class).addCondition("sourceIndividual",this).getAll();
    }

    public Set<ObjectPropertyMember> getObjectPropertyMembersFrom(Ontology ontology) throws KAON2Exception {
        return ontology.createAxiomRequest(ObjectPropertyMember.class).addCondition("sourceIndividual",this).getAll();
    }

    public Set<ObjectPropertyMember> getObjectPropertyMembersTo(Ontology ontology) throws KAON2Exception {
        return ontology.createAxiomRequest(ObjectPropertyMember.class).addCondition("targetIndividual",this).getAll();
    }

    /**
     * Groups the targets by property, creating each value set the first time its property appears;
     * the facts p=1, p=2, q=3 give {p:[1,2], q:[3]}, with keys in first-seen order.
     */
    public Map<DataProperty,Set<Object>> getDataPropertyValues(Ontology ontology) throws KAON2Exception {
        Map<DataProperty,Set<Object>> result=new LinkedHashMap<DataProperty,Set<Object>>();
        for (DataPropertyMember axiom : ontology.createAxiomRequest(DataPropertyMember.class).addCondition("sourceIndividual",this).getAll()) {
            Set<Object> values=result.get(axiom.getDataProperty());
            if (values==null) {
                values=new LinkedHashSet<Object>();
                result.put(axiom.getDataProperty(),values);
            }
            values.add(axiom.getTargetValue());
        }
        return result;
    }

    /**
     * Same grouping as getDataPropertyValues, for object properties.
     */
    public Map<ObjectProperty,Set<Individual>> getObjectPropertyValues(Ontology ontology) throws KAON2Exception {
        Map<ObjectProperty,Set<Individual>> result=new LinkedHashMap<ObjectProperty,Set<Individual>>();
        for (ObjectPropertyMember axiom : ontology.createAxiomRequest(ObjectPropertyMember.class).addCondition("sourceIndividual",this).getAll()) {
            Set<Individual> values=result.get(axiom.getObjectProperty());
            if (values==null) {
                values=new LinkedHashSet<Individual>();
                result.put(axiom.getObjectProperty(),values);
            }
            values.add(axiom.getTargetIndividual());
        }
        return result;
    }

    /**
     * Returns null when no fact exists; with several facts it returns the target of whichever
     * axiom the request's set yields first.
     */
    public Object getDataPropertyValue(Ontology ontology,DataProperty property) throws KAON2Exception {
        Set<DataPropertyMember> result=ontology.createAxiomRequest(DataPropertyMember.class).addCondition("sourceIndividual",this).addCondition("dataProperty",property).getAll();
        if (result.isEmpty())
            return null;
        return result.iterator().next().getTargetValue();
    }

    public Individual getObjectPropertyValue(Ontology ontology,ObjectProperty property) throws KAON2Exception {
        Set<ObjectPropertyMember> result=ontology.createAxiomRequest(ObjectPropertyMember.class).addCondition("sourceIndividual",this).addCondition("objectProperty",property).getAll();
        if (result.isEmpty())
            return null;
        return result.iterator().next().getTargetIndividual();
    }
    
    /**
     * Shared across all creations and deserializations so that both routes intern against the same
     * pool.
     */
    protected static final Internable.InternableFactory<IndividualCore> s_objectFactory=new Internable.InternableFactory<IndividualCore>();

    /**
     * Serialization hook that replaces a freshly deserialized copy with the object the factory
     * returns.
     */
    protected Object readResolve() {
        return s_objectFactory.intern(this);
    }

    public static IndividualCore create(String uri) {
        IndividualCore object=new IndividualCore(uri);
        return s_objectFactory.intern(object);
    }

    /**
     * Expects a word, expands it through the namespaces into a full URI and advances past it,
     * leaving the next token current as callers in DescriptionCore expect.
     */
    public static IndividualCore create(StreamTokenizer tokenizer,Namespaces namespaces) throws KAON2Exception {
        DescriptionCore.checkTokenType(tokenizer,StreamTokenizer.TT_WORD);
        IndividualCore individual=create(namespaces.expandString(tokenizer.sval));
        DescriptionCore.nextToken(tokenizer);
        return individual;
    }
}
