/*
 * Supplies a do-nothing visitor that subclasses extend, overriding only the visit overloads for
 * the node kinds they care about: entities, logic terms and formulas, F-logic molecules, data
 * ranges, class descriptions, axioms, the ontology and the connection. Every overload that is not
 * overridden ignores its argument and yields null. None of them descends into child nodes, so a
 * subclass reaches nested nodes only if its own overrides visit them. The class declares no
 * fields, so an instance carries no state from one call to the next.
 */
package org.semanticweb.kaon2.util;

import org.semanticweb.kaon2.api.KAON2Connection;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.flogic.FMethodCall;
import org.semanticweb.kaon2.api.flogic.FMolecule;
import org.semanticweb.kaon2.api.logic.Conjunction;
import org.semanticweb.kaon2.api.logic.Constant;
import org.semanticweb.kaon2.api.logic.Disjunction;
import org.semanticweb.kaon2.api.logic.Equivalence;
import org.semanticweb.kaon2.api.logic.Exists;
import org.semanticweb.kaon2.api.logic.Forall;
import org.semanticweb.kaon2.api.logic.FunctionalTerm;
import org.semanticweb.kaon2.api.logic.Implication;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Negation;
import org.semanticweb.kaon2.api.logic.NonOWLPredicate;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.owl.axioms.Annotation;
import org.semanticweb.kaon2.api.owl.axioms.ClassMember;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyAttribute;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyDomain;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyMember;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyRange;
import org.semanticweb.kaon2.api.owl.axioms.Deprecation;
import org.semanticweb.kaon2.api.owl.axioms.DifferentIndividuals;
import org.semanticweb.kaon2.api.owl.axioms.DisjointClasses;
import org.semanticweb.kaon2.api.owl.axioms.EquivalentClasses;
import org.semanticweb.kaon2.api.owl.axioms.EquivalentDataProperties;
import org.semanticweb.kaon2.api.owl.axioms.EquivalentObjectProperties;
import org.semanticweb.kaon2.api.owl.axioms.InverseObjectProperties;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyAttribute;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyDomain;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyMember;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyRange;
import org.semanticweb.kaon2.api.owl.axioms.SameIndividual;
import org.semanticweb.kaon2.api.owl.axioms.SubClassOf;
import org.semanticweb.kaon2.api.owl.axioms.SubDataPropertyOf;
import org.semanticweb.kaon2.api.owl.axioms.SubObjectPropertyOf;
import org.semanticweb.kaon2.api.owl.elements.AnnotationProperty;
import org.semanticweb.kaon2.api.owl.elements.DataAll;
import org.semanticweb.kaon2.api.owl.elements.DataCardinality;
import org.semanticweb.kaon2.api.owl.elements.DataHasValue;
import org.semanticweb.kaon2.api.owl.elements.DataNot;
import org.semanticweb.kaon2.api.owl.elements.DataOneOf;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.DataSome;
import org.semanticweb.kaon2.api.owl.elements.Datatype;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.owl.elements.ObjectAll;
import org.semanticweb.kaon2.api.owl.elements.ObjectAnd;
import org.semanticweb.kaon2.api.owl.elements.ObjectCardinality;
import org.semanticweb.kaon2.api.owl.elements.ObjectHasValue;
import org.semanticweb.kaon2.api.owl.elements.ObjectNot;
import org.semanticweb.kaon2.api.owl.elements.ObjectOneOf;
import org.semanticweb.kaon2.api.owl.elements.ObjectOr;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.api.owl.elements.ObjectSome;

/**
 * Provides a default implementation of the <code>KAON2Visitor</code> interface.
 * All methods in this class do nothing and return <code>null</code>.
 */
public class KAON2VisitorAdapter implements KAON2Visitor {

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.logic.NonOWLPredicate)
     */
    public Object visit(NonOWLPredicate nonowl) {
	// The argument is never read, so even a null argument comes back as null here without raising
	// an exception.
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.owl.elements.Individual)
     */
    public Object visit(Individual individual) {
	// A null result is the only signal that this overload was left as is, but an override may
	// return null on purpose too, so a caller cannot use the result alone to tell handled nodes
	// from skipped ones.
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.owl.elements.AnnotationProperty)
     */
    public Object visit(AnnotationProperty annotationProperty) {
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.owl.elements.DataProperty)
     */
    public Object visit(DataProperty dataProperty) {
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.owl.elements.ObjectProperty)
     */
    public Object visit(ObjectProperty objectProperty) {
	// Java picks the overload from the static type of the argument at compile time, so an
	// ObjectProperty and a DataProperty land on separate methods; overriding one leaves the other
	// returning null.
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.owl.elements.Datatype)
     */
    public Object visit(Datatype datatype) {
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.owl.elements.OWLClass)
     */
    public Object visit(OWLClass owlClass) {
	// Overriding this to count or collect classes still gets null from every other overload, so
	// code gathering results across mixed nodes has to skip nulls.
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.logic.Variable)
     */
    public Object visit(Variable variable) {
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.logic.Constant)
     */
    public Object visit(Constant constant) {
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.logic.FunctionalTerm)
     */
    public Object visit(FunctionalTerm functionalTerm) {
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.logic.Literal)
     */
    public Object visit(Literal literal) {
	// Nothing calls this from the composite formula methods below, so overriding only this
	// overload does not reach literals nested inside a Rule or Conjunction through this adapter.
	return null;
    }
    
    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.logic.Rule)
     */
    public Object visit(Rule rule) {
	// The rule's parts are not visited here; an override that wants its literals processed has to
	// visit them itself.
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.logic.Conjunction)
     */
    public Object visit(Conjunction conjunction) {
	// Returns at once without visiting the operands, so an empty conjunction and a large one give
	// the same null result.
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.logic.Disjunction)
     */
    public Object visit(Disjunction disjunction) {
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.logic.Negation)
     */
    public Object visit(Negation negation) {
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.logic.Forall)
     */
    public Object visit(Forall forall) {
	// The quantified variables and the body are left unvisited, so a Variable override is not
	// reached through a quantifier unless this method is overridden as well.
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.logic.Exists)
     */
    public Object visit(Exists exists) {
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.logic.Implication)
     */
    public Object visit(Implication implication) {
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.logic.Equivalence)
     */
    public Object visit(Equivalence equivalence) {
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.flogic.FMethodCall)
     */
    public Object visit(FMethodCall fMethodCall) {
	// The declared return type is Object, so an override may return any result type it needs and
	// callers cast it back.
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.flogic.FMolecule)
     */
    public Object visit(FMolecule fMolecule) {
	return null;
    }
    
    

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.owl.elements.DataNot)
     */
    public Object visit(DataNot dataNot) {
	// Data ranges start here; like the class descriptions further down, none of them passes its
	// inner range or property on to another visit call.
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.owl.elements.DataOneOf)
     */
    public Object visit(DataOneOf dataOneOf) {
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.owl.elements.DataAll)
     */
    public Object visit(DataAll dataAll) {
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.owl.elements.DataSome)
     */
    public Object visit(DataSome dataSome) {
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.owl.elements.DataCardinality)
     */
    public Object visit(DataCardinality dataCardinality) {
	// The cardinality number and the property are never read, so no bound is checked here and a
	// zero or negative count gives null like any other.
	return null;
    }
    
    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.owl.elements.DataHasValue)
     */
    public Object visit(DataHasValue dataHasValue) {
	return null;
    }
    
    
    
    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.owl.elements.ObjectAll)
     */
    public Object visit(ObjectAll objectAll) {
	// Neither the property nor the filler description is visited, so a nested OWLClass inside this
	// restriction is not reached unless an override recurses.
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.owl.elements.ObjectSome)
     */
    public Object visit(ObjectSome objectSome) {
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.owl.elements.ObjectCardinality)
     */
    public Object visit(ObjectCardinality objectCardinality) {
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.owl.elements.ObjectOneOf)
     */
    public Object visit(ObjectOneOf objectOneOf) {
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.owl.elements.ObjectHasValue)
     */
    public Object visit(ObjectHasValue objectHasValue) {
	return null;
    }
    
    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.owl.elements.ObjectNot)
     */
    public Object visit(ObjectNot objectNot) {
	return null;
    }
    
    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.owl.elements.ObjectOr)
     */
    public Object visit(ObjectOr objectOr) {
	// A union is left unexpanded; overriding this alone gives the top-level operand list but not
	// nested ObjectAnd or ObjectNot nodes unless the override visits each operand.
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.owl.elements.ObjectAnd)
     */
    public Object visit(ObjectAnd objectAnd) {
	return null;
    }
    
    

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.owl.axioms.SubClassOf)
     */
    public Object visit(SubClassOf subClassOf) {
	// Axioms start here; each returns null without looking at the class descriptions or properties
	// it holds, so overriding a description method does not make axioms reach it.
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.owl.axioms.EquivalentClasses)
     */
    public Object visit(EquivalentClasses equivalentClasses) {
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.owl.axioms.DisjointClasses)
     */
    public Object visit(DisjointClasses disjointClasses) {
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.owl.axioms.DataPropertyAttribute)
     */
    public Object visit(DataPropertyAttribute datatypePropertyAttribute) {
	// The attribute and the property are left unread, so the result is the same null for every
	// attribute kind.
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.owl.axioms.DataPropertyDomain)
     */
    public Object visit(DataPropertyDomain datatypePropertyDomain) {
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.owl.axioms.DataPropertyRange)
     */
    public Object visit(DataPropertyRange datatypePropertyRange) {
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.owl.axioms.SubDataPropertyOf)
     */
    public Object visit(SubDataPropertyOf subDatatypePropertyOf) {
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.owl.axioms.EquivalentDataProperties)
     */
    public Object visit(EquivalentDataProperties equivalentDatatypeProperties) {
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyAttribute)
     */
    public Object visit(ObjectPropertyAttribute objectPropertyAttribute) {
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyDomain)
     */
    public Object visit(ObjectPropertyDomain objectPropertyDomain) {
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyRange)
     */
    public Object visit(ObjectPropertyRange objectPropertyRange) {
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.owl.axioms.SubObjectPropertyOf)
     */
    public Object visit(SubObjectPropertyOf subObjectPropertyOf) {
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.owl.axioms.EquivalentObjectProperties)
     */
    public Object visit(EquivalentObjectProperties equivalentObjectProperties) {
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.owl.axioms.InverseObjectProperties)
     */
    public Object visit(InverseObjectProperties inverseObjectProperties) {
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.owl.axioms.SameIndividual)
     */
    public Object visit(SameIndividual sameIndividual) {
	// A same-individual axiom with any number of individuals, including none or duplicates, yields
	// null without checking them.
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.owl.axioms.DifferentIndividuals)
     */
    public Object visit(DifferentIndividuals differentIndividuals) {
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.owl.axioms.DataPropertyMember)
     */
    public Object visit(DataPropertyMember datatypePropertyMember) {
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyMember)
     */
    public Object visit(ObjectPropertyMember objectPropertyMember) {
	// The subject, property and object individuals are not visited, so an Individual override is
	// not reached through a membership assertion unless this method recurses.
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.owl.axioms.ClassMember)
     */
    public Object visit(ClassMember classMember) {
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.owl.axioms.Annotation)
     */
    public Object visit(Annotation annotation) {
	// The annotation property and value are untouched, so an AnnotationProperty override is not
	// reached from here.
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.owl.axioms.Deprecation)
     */
    public Object visit(Deprecation deprecation) {
	// Deprecation is kept separate from Annotation; overriding one leaves the other returning
	// null.
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.Ontology)
     */
    public Object visit(Ontology ontology) {
	// The ontology's axioms are not iterated, so visiting an Ontology with this adapter does no
	// work; a subclass that wants every axiom visited has to fetch and visit them in its own
	// override.
	return null;
    }

    /**
     * @see org.semanticweb.kaon2.api.KAON2Visitor#visit(org.semanticweb.kaon2.api.KAON2Connection)
     */
    public Object visit(KAON2Connection connection) {
	// The connection is not used, so nothing is opened, read or closed by this call and the result
	// is null whatever state the connection is in.
	return null;
    }

}
