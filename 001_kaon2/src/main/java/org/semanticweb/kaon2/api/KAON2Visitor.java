package org.semanticweb.kaon2.api;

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
 * This interface specifies the methods that must be implemented by 
 * visitors of KAON2 element and assertion types.
 */
public interface KAON2Visitor {
    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(NonOWLPredicate element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(Individual element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(AnnotationProperty element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(DataProperty element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(ObjectProperty element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(Datatype element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(OWLClass element);
    
    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(Variable element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(Constant element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(FunctionalTerm element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(Literal element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(Rule element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(Conjunction element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(Disjunction element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(Negation element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(Forall element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(Exists element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(Implication element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(Equivalence element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(FMethodCall element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(FMolecule element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(DataNot element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(DataOneOf element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(DataAll element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(DataSome element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(DataCardinality element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(DataHasValue element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(ObjectAll element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(ObjectSome element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(ObjectCardinality element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(ObjectOneOf element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(ObjectHasValue element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(ObjectNot element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(ObjectOr element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(ObjectAnd element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(SubClassOf element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(EquivalentClasses element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(DisjointClasses element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(DataPropertyAttribute element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(DataPropertyDomain element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(DataPropertyRange element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(SubDataPropertyOf element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(EquivalentDataProperties element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(ObjectPropertyAttribute element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(ObjectPropertyDomain element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(ObjectPropertyRange element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(SubObjectPropertyOf element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(EquivalentObjectProperties element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(InverseObjectProperties element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(SameIndividual element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(DifferentIndividuals element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(DataPropertyMember element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(ObjectPropertyMember element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(ClassMember element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(Annotation element);

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(Deprecation element);    

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(Ontology element);    

    /**
     * Accept method for the corresponding KAON2 element and assertion types.
     * @param element a KAON2 element
     * @return the result of visiting the KAON2 element
     */
    public Object visit(KAON2Connection element);    
}
