/*
 * Builds the logic, F-logic and OWL objects of the KAON2 API by handing each call to a static
 * create method or a shared constant on the matching Core class, so callers depend only on the
 * KAON2Factory interface. The class holds no state of its own. One shared INSTANCE is exposed, and
 * the protected constructor still lets subclasses override single builders. In the logic and
 * F-logic sections, most builders come in pairs: the variant without an identifier passes null as
 * the identifier to the same create method. Methods that take a String or Reader with Namespaces
 * read objects from text and report failure as KAON2Exception; no other method declares a checked
 * exception.
 */
package org.semanticweb.kaon2.apicore;

import java.io.Reader;
import java.util.Collection;
import java.util.List;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Factory;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.flogic.FMethodCall;
import org.semanticweb.kaon2.api.flogic.FMethodCallType;
import org.semanticweb.kaon2.api.flogic.FMolecule;
import org.semanticweb.kaon2.api.logic.Conjunction;
import org.semanticweb.kaon2.api.logic.Constant;
import org.semanticweb.kaon2.api.logic.Disjunction;
import org.semanticweb.kaon2.api.logic.Equivalence;
import org.semanticweb.kaon2.api.logic.Exists;
import org.semanticweb.kaon2.api.logic.Forall;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.FunctionalTerm;
import org.semanticweb.kaon2.api.logic.Implication;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Negation;
import org.semanticweb.kaon2.api.logic.NonOWLPredicate;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.api.logic.Term;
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
import org.semanticweb.kaon2.api.owl.elements.DataRange;
import org.semanticweb.kaon2.api.owl.elements.DataSome;
import org.semanticweb.kaon2.api.owl.elements.Datatype;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.owl.elements.OWLEntity;
import org.semanticweb.kaon2.api.owl.elements.ObjectAll;
import org.semanticweb.kaon2.api.owl.elements.ObjectAnd;
import org.semanticweb.kaon2.api.owl.elements.ObjectCardinality;
import org.semanticweb.kaon2.api.owl.elements.ObjectHasValue;
import org.semanticweb.kaon2.api.owl.elements.ObjectNot;
import org.semanticweb.kaon2.api.owl.elements.ObjectOneOf;
import org.semanticweb.kaon2.api.owl.elements.ObjectOr;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.api.owl.elements.ObjectSome;
import org.semanticweb.kaon2.apicore.flogic.FMethodCallCore;
import org.semanticweb.kaon2.apicore.flogic.FMoleculeCore;
import org.semanticweb.kaon2.apicore.logic.ConjunctionCore;
import org.semanticweb.kaon2.apicore.logic.ConstantCore;
import org.semanticweb.kaon2.apicore.logic.DisjunctionCore;
import org.semanticweb.kaon2.apicore.logic.EquivalenceCore;
import org.semanticweb.kaon2.apicore.logic.ExistsCore;
import org.semanticweb.kaon2.apicore.logic.ForallCore;
import org.semanticweb.kaon2.apicore.logic.FormulaCore;
import org.semanticweb.kaon2.apicore.logic.FunctionalTermCore;
import org.semanticweb.kaon2.apicore.logic.ImplicationCore;
import org.semanticweb.kaon2.apicore.logic.LiteralCore;
import org.semanticweb.kaon2.apicore.logic.NegationCore;
import org.semanticweb.kaon2.apicore.logic.NonOWLPredicateCore;
import org.semanticweb.kaon2.apicore.logic.RuleCore;
import org.semanticweb.kaon2.apicore.logic.VariableCore;
import org.semanticweb.kaon2.apicore.owl.axioms.AnnotationCore;
import org.semanticweb.kaon2.apicore.owl.axioms.ClassMemberCore;
import org.semanticweb.kaon2.apicore.owl.axioms.DataPropertyAttributeCore;
import org.semanticweb.kaon2.apicore.owl.axioms.DataPropertyDomainCore;
import org.semanticweb.kaon2.apicore.owl.axioms.DataPropertyMemberCore;
import org.semanticweb.kaon2.apicore.owl.axioms.DataPropertyRangeCore;
import org.semanticweb.kaon2.apicore.owl.axioms.DeprecationCore;
import org.semanticweb.kaon2.apicore.owl.axioms.DifferentIndividualsCore;
import org.semanticweb.kaon2.apicore.owl.axioms.DisjointClassesCore;
import org.semanticweb.kaon2.apicore.owl.axioms.EquivalentClassesCore;
import org.semanticweb.kaon2.apicore.owl.axioms.EquivalentDataPropertiesCore;
import org.semanticweb.kaon2.apicore.owl.axioms.EquivalentObjectPropertiesCore;
import org.semanticweb.kaon2.apicore.owl.axioms.InverseObjectPropertiesCore;
import org.semanticweb.kaon2.apicore.owl.axioms.ObjectPropertyAttributeCore;
import org.semanticweb.kaon2.apicore.owl.axioms.ObjectPropertyDomainCore;
import org.semanticweb.kaon2.apicore.owl.axioms.ObjectPropertyMemberCore;
import org.semanticweb.kaon2.apicore.owl.axioms.ObjectPropertyRangeCore;
import org.semanticweb.kaon2.apicore.owl.axioms.SameIndividualCore;
import org.semanticweb.kaon2.apicore.owl.axioms.SubClassOfCore;
import org.semanticweb.kaon2.apicore.owl.axioms.SubDataPropertyOfCore;
import org.semanticweb.kaon2.apicore.owl.axioms.SubObjectPropertyOfCore;
import org.semanticweb.kaon2.apicore.owl.elements.AnnotationPropertyCore;
import org.semanticweb.kaon2.apicore.owl.elements.DataAllCore;
import org.semanticweb.kaon2.apicore.owl.elements.DataCardinalityCore;
import org.semanticweb.kaon2.apicore.owl.elements.DataHasValueCore;
import org.semanticweb.kaon2.apicore.owl.elements.DataNotCore;
import org.semanticweb.kaon2.apicore.owl.elements.DataOneOfCore;
import org.semanticweb.kaon2.apicore.owl.elements.DataPropertyCore;
import org.semanticweb.kaon2.apicore.owl.elements.DataRangeCore;
import org.semanticweb.kaon2.apicore.owl.elements.DataSomeCore;
import org.semanticweb.kaon2.apicore.owl.elements.DatatypeCore;
import org.semanticweb.kaon2.apicore.owl.elements.DescriptionCore;
import org.semanticweb.kaon2.apicore.owl.elements.IndividualCore;
import org.semanticweb.kaon2.apicore.owl.elements.OWLClassCore;
import org.semanticweb.kaon2.apicore.owl.elements.ObjectAllCore;
import org.semanticweb.kaon2.apicore.owl.elements.ObjectAndCore;
import org.semanticweb.kaon2.apicore.owl.elements.ObjectCardinalityCore;
import org.semanticweb.kaon2.apicore.owl.elements.ObjectHasValueCore;
import org.semanticweb.kaon2.apicore.owl.elements.ObjectNotCore;
import org.semanticweb.kaon2.apicore.owl.elements.ObjectOneOfCore;
import org.semanticweb.kaon2.apicore.owl.elements.ObjectOrCore;
import org.semanticweb.kaon2.apicore.owl.elements.ObjectPropertyCore;
import org.semanticweb.kaon2.apicore.owl.elements.ObjectSomeCore;

/**
 * Default implementation of <code>KAON2Factory</code>.
 */
public class KAON2FactoryCore implements KAON2Factory {
	/** The shared instance of this class. */
	public static final KAON2FactoryCore INSTANCE = new KAON2FactoryCore();
	/** Default constructor. */
	protected KAON2FactoryCore() {}
	// logic
	public NonOWLPredicate nonOWLPredicate(String URI, int arity) { return NonOWLPredicateCore.create(URI,arity); }
	/**
	 * Variables are given only by the name passed in; whether two calls with the same name share
	 * one object is left entirely to VariableCore.create, since nothing is cached here.
	 */
	public Variable variable(String name) { return VariableCore.create(name); }
	/**
	 * Any Object is accepted as the constant value and no type check is done at this level, so
	 * which values are usable is up to ConstantCore.create.
	 */
	public Constant constant(Object constant) { return ConstantCore.create(constant); }
	/**
	 * Varargs form of the functional-term builder; the function symbol is an arbitrary Object and
	 * the argument terms go through unchanged.
	 */
	public FunctionalTerm functionalTerm(Object functionSymbol, Term... terms) { return FunctionalTermCore.create(functionSymbol,terms); }
	/**
	 * List form of the same builder; both overloads reach FunctionalTermCore.create, so a change
	 * to how arguments are stored belongs in the Core class, not here.
	 */
	public FunctionalTerm functionalTerm(Object functionSymbol, List<? extends Term> terms) { return FunctionalTermCore.create(functionSymbol,terms); }
	/**
	 * Literal without an identifier: null is passed as literalID, and the positive flag, predicate
	 * and varargs terms are forwarded in that order.
	 */
	public Literal literal(boolean positive, Predicate predicate, Term... terms) {	return LiteralCore.create(null,positive,predicate,terms); }
	/**
	 * Same literal with a caller-supplied identifier placed first, the position LiteralCore.create
	 * expects for it.
	 */
	public Literal literal(Object literalID, boolean positive, Predicate predicate, Term... terms) {	return LiteralCore.create(literalID,positive,predicate,terms); }
	/**
	 * List-of-terms variant with null identifier; it reaches a different LiteralCore.create
	 * overload than the varargs one above.
	 */
	public Literal literal(boolean positive, Predicate predicate, List<? extends Term> terms) {	return LiteralCore.create(null,positive,predicate,terms); }
	/**
	 * List-of-terms variant carrying an explicit literalID.
	 */
	public Literal literal(Object literalID, boolean positive, Predicate predicate, List<? extends Term> terms) {	return LiteralCore.create(literalID,positive,predicate,terms); }
	/**
	 * Rule with list head and list body and no identifier; the conjunctive flag is forwarded as is
	 * alongside the head list.
	 */
	public Rule rule(List<? extends Formula> head, boolean conjunctive, List<? extends Formula> body) { return RuleCore.create(null,head,conjunctive,body); }
	/**
	 * Same rule shape with a caller-supplied ruleID in the first position.
	 */
	public Rule rule(Object ruleID, List<? extends Formula> head, boolean conjunctive, List<? extends Formula> body) { return RuleCore.create(ruleID,head,conjunctive,body); }
	/**
	 * Array form of the multi-formula rule; head and body arrays go to the array overload of
	 * RuleCore.create.
	 */
	public Rule rule(Formula[] head, boolean conjunctive, Formula[] body) { return RuleCore.create(null,head,conjunctive,body); }
	/**
	 * Array form with an explicit ruleID.
	 */
	public Rule rule(Object ruleID, Formula[] head, boolean conjunctive, Formula[] body) { return RuleCore.create(ruleID,head,conjunctive,body); }
	/**
	 * Single-formula head: uses a separate RuleCore.create overload that takes one head formula
	 * and no conjunctive flag.
	 */
	public Rule rule(Formula head, List<? extends Formula> body) { return RuleCore.create(null,head,body); }
	/**
	 * Single-head rule with list body and an explicit ruleID.
	 */
	public Rule rule(Object ruleID, Formula head, List<? extends Formula> body) { return RuleCore.create(ruleID,head,body); }
	/**
	 * Single-head rule with an array body and null identifier.
	 */
	public Rule rule(Formula head, Formula[] body) { return RuleCore.create(null,head,body); }
	/**
	 * Single-head rule with an array body and an explicit ruleID.
	 */
	public Rule rule(Object ruleID, Formula head, Formula[] body) { return RuleCore.create(ruleID,head,body); }	
	/**
	 * Conjunction over any Collection of formulas, null identifier; empty or single-element
	 * collections are passed through without a check here.
	 */
	public Conjunction conjunction(Collection<? extends Formula> conjuncts) { return ConjunctionCore.create(null,conjuncts); }
	/**
	 * Collection-based conjunction with a caller-supplied identifier.
	 */
	public Conjunction conjunction(Object conjunctionID, Collection<? extends Formula> conjuncts) { return ConjunctionCore.create(conjunctionID,conjuncts); }
	/**
	 * Varargs conjunction; a call with no formulas yields an empty array that is forwarded
	 * unchanged.
	 */
	public Conjunction conjunction(Formula... conjuncts) { return ConjunctionCore.create(null,conjuncts); }
	/**
	 * Varargs conjunction with identifier; because the identifier is an Object, a first argument
	 * that is itself a Formula is resolved by Java overload rules to one of the other overloads,
	 * not this one.
	 */
	public Conjunction conjunction(Object conjunctionID, Formula... conjuncts) { return ConjunctionCore.create(conjunctionID,conjuncts); }
	/**
	 * Binary shortcut: left and right go to a dedicated two-operand ConjunctionCore.create.
	 */
	public Conjunction conjunction(Formula left, Formula right) { return ConjunctionCore.create(null,left,right); }
	/**
	 * Binary conjunction with identifier.
	 */
	public Conjunction conjunction(Object conjunctionID, Formula left, Formula right) { return ConjunctionCore.create(conjunctionID,left,right); }
	/**
	 * Disjunction builders mirror the conjunction ones above, shape for shape, delegating to
	 * DisjunctionCore.
	 */
	public Disjunction disjunction(Collection<? extends Formula> disjuncts) { return DisjunctionCore.create(null,disjuncts); }
	public Disjunction disjunction(Object disjunctionID, Collection<? extends Formula> disjuncts) { return DisjunctionCore.create(disjunctionID,disjuncts); }
	/**
	 * Varargs disjunction with null identifier.
	 */
	public Disjunction disjunction(Formula... disjuncts) { return DisjunctionCore.create(null,disjuncts); }
	public Disjunction disjunction(Object disjunctionID, Formula... disjuncts) { return DisjunctionCore.create(disjunctionID,disjuncts); }
	/**
	 * Binary disjunction shortcut with null identifier.
	 */
	public Disjunction disjunction(Formula left, Formula right) { return DisjunctionCore.create(null,left,right); }
	public Disjunction disjunction(Object disjunctionID, Formula left, Formula right) { return DisjunctionCore.create(disjunctionID,left,right); }	
	/**
	 * Negation of a single formula, null identifier.
	 */
	public Negation negation(Formula formula) { return NegationCore.create(null,formula); }
	public Negation negation(Object negationID, Formula formula) { return NegationCore.create(negationID,formula); }
	/**
	 * Existential quantifier over a collection of variables; the variables and body are forwarded
	 * without checking that they occur in the formula.
	 */
	public Exists exists(Collection<Variable> variables, Formula formula) { return ExistsCore.create(null,variables,formula); }
	public Exists exists(Object existsID, Collection<Variable> variables, Formula formula) { return ExistsCore.create(existsID,variables,formula); }
	/**
	 * Array form of the existential quantifier.
	 */
	public Exists exists(Variable[] variables, Formula formula) { return ExistsCore.create(null,variables,formula); }
	public Exists exists(Object existsID, Variable[] variables, Formula formula) { return ExistsCore.create(existsID,variables,formula); }
	/**
	 * Universal quantifier, collection form, built the same way as exists but through ForallCore.
	 */
	public Forall forall(Collection<Variable> variables, Formula formula) { return ForallCore.create(null,variables,formula); }
	public Forall forall(Object forallID, Collection<Variable> variables, Formula formula) { return ForallCore.create(forallID,variables,formula); }
	/**
	 * Array form of the universal quantifier.
	 */
	public Forall forall(Variable[] variables, Formula formula) { return ForallCore.create(null,variables,formula); }
	public Forall forall(Object forallID, Variable[] variables, Formula formula) { return ForallCore.create(forallID,variables,formula); }	
	/**
	 * Implication keeps argument order: the antecedent is passed before the consequent, so
	 * swapping them changes the meaning of the result.
	 */
	public Implication implication(Formula antecedent, Formula consequent) { return ImplicationCore.create(null,antecedent,consequent); }
	public Implication implication(Object implicationID, Formula antecedent, Formula consequent) { return ImplicationCore.create(implicationID,antecedent,consequent); }
	/**
	 * Equivalence of two formulas, null identifier; left and right are passed in the order given.
	 */
	public Equivalence equivalence(Formula left, Formula right) { return EquivalenceCore.create(null,left,right); }
	public Equivalence equivalence(Object equivalenceID, Formula left, Formula right) { return EquivalenceCore.create(equivalenceID,left,right); }
	// f-logic
	public FMethodCall fmethodCall(Term methodName, Term[] methodArguments, FMethodCallType type, Object[] result) { return FMethodCallCore.create(methodName,methodArguments,type,result); }
	/**
	 * List counterpart of the array-based method call above, taking several results as a List of
	 * Objects.
	 */
	public FMethodCall fmethodCall(Term methodName, List<? extends Term> methodArguments, FMethodCallType type, List<? extends Object> result) { return FMethodCallCore.create(methodName,methodArguments,type,result); }
	/**
	 * Single-result form: the result is passed as one Object, not wrapped in an array at this
	 * level.
	 */
	public FMethodCall fmethodCall(Term methodName, Term[] methodArguments, FMethodCallType type, Object singleResult) { return FMethodCallCore.create(methodName,methodArguments,type,singleResult); }
	/**
	 * List-of-arguments form with one result.
	 */
	public FMethodCall fmethodCall(Term methodName, List<? extends Term> methodArguments, FMethodCallType type, Object singleResult) { return FMethodCallCore.create(methodName,methodArguments,type,singleResult); }
	/**
	 * Method call with no argument terms at all; FMethodCallCore chooses how to represent the
	 * missing arguments.
	 */
	public FMethodCall fmethodCall(Term methodName, FMethodCallType type, Object singleResult) { return FMethodCallCore.create(methodName,type,singleResult); }
	/**
	 * Plain molecule: the third and fourth create slots (used for the class by the instance-of
	 * builders and for the superclass by the sub-class builders) are both null, so the molecule
	 * carries only its method calls on the object.
	 */
	public FMolecule fmolecule(Term object, FMethodCall... methodCalls) { return FMoleculeCore.create(null,object,null,null,methodCalls); }
	/**
	 * Same plain molecule with a caller-supplied identifier.
	 */
	public FMolecule fmolecule(Object fmoleculeID, Term object, FMethodCall... methodCalls) { return FMoleculeCore.create(fmoleculeID,object,null,null,methodCalls); }
	/**
	 * List form of the plain molecule.
	 */
	public FMolecule fmolecule(Term object, List<FMethodCall> methodCalls) { return FMoleculeCore.create(null,object,null,null,methodCalls); }
	public FMolecule fmolecule(Object fmoleculeID, Term object, List<FMethodCall> methodCalls) { return FMoleculeCore.create(fmoleculeID,object,null,null,methodCalls); }
	/**
	 * Convenience for one method call with no arguments: builds an FMethodCall with
	 * FMethodCallCore.NO_TERMS as arguments and the result wrapped in a one-element Term array,
	 * then a molecule holding just that call. Example: object o, method m and result r give
	 * molecule o with the single call m whose result list is [r].
	 */
	public FMolecule fmolecule(Term object, Term methodName, FMethodCallType methodCallType, Term result) {
		return FMoleculeCore.create(null,object,null,null,FMethodCallCore.create(methodName,FMethodCallCore.NO_TERMS,methodCallType,new Term[]{result}));
	}
	/**
	 * Same one-call shortcut with an explicit molecule identifier.
	 */
	public FMolecule fmolecule(Object fmoleculeID, Term object, Term methodName, FMethodCallType methodCallType, Term result) {
		return FMoleculeCore.create(fmoleculeID,object,null,null,FMethodCallCore.create(methodName,FMethodCallCore.NO_TERMS,methodCallType,new Term[]{result}));
	}
	/**
	 * Instance-of molecule with no method calls: clazz goes into the third slot, the fourth stays
	 * null, and the shared FMoleculeCore.NO_METHOD_CALLS stands in for an empty call list.
	 */
	public FMolecule fmoleculeInstanceOf(Term object, Term clazz) { return FMoleculeCore.create(null,object,clazz,null,FMoleculeCore.NO_METHOD_CALLS); }
	public FMolecule fmoleculeInstanceOf(Object fmoleculeID, Term object, Term clazz) { return FMoleculeCore.create(fmoleculeID,object,clazz,null,FMoleculeCore.NO_METHOD_CALLS); }
	/**
	 * Instance-of molecule carrying extra method calls given as varargs.
	 */
	public FMolecule fmoleculeInstanceOf(Term object, Term clazz, FMethodCall... methodCalls) { return FMoleculeCore.create(null,object,clazz,null,methodCalls); }
	public FMolecule fmoleculeInstanceOf(Object fmoleculeID, Term object, Term clazz, FMethodCall... methodCalls) { return FMoleculeCore.create(fmoleculeID,object,clazz,null,methodCalls); }
	/**
	 * Instance-of molecule with method calls given as a List.
	 */
	public FMolecule fmoleculeInstanceOf(Term object, Term clazz, List<FMethodCall> methodCalls) { return FMoleculeCore.create(null,object,clazz,null,methodCalls); }
	public FMolecule fmoleculeInstanceOf(Object fmoleculeID, Term object, Term clazz, List<FMethodCall> methodCalls) { return FMoleculeCore.create(fmoleculeID,object,clazz,null,methodCalls); }
	/**
	 * Instance-of molecule with one argument-free method call, built the same way as the plain
	 * one-call shortcut above.
	 */
	public FMolecule fmoleculeInstanceOf(Term object, Term clazz, Term methodName, FMethodCallType methodCallType, Term result) {
		return FMoleculeCore.create(null,object,clazz,null,FMethodCallCore.create(methodName,FMethodCallCore.NO_TERMS,methodCallType,new Term[]{result}));
	}
	/**
	 * One-call instance-of shortcut with an explicit identifier.
	 */
	public FMolecule fmoleculeInstanceOf(Object fmoleculeID, Term object, Term clazz, Term methodName, FMethodCallType methodCallType, Term result) {
		return FMoleculeCore.create(fmoleculeID,object,clazz,null,FMethodCallCore.create(methodName,FMethodCallCore.NO_TERMS,methodCallType,new Term[]{result}));
	}
	/**
	 * Sub-class molecule: the subclass takes the object slot, the third slot is null and the
	 * superclass goes in the fourth, the reverse of the instance-of layout.
	 */
	public FMolecule fmoleculeSubClassOf(Term subclass, Term superclass) { return FMoleculeCore.create(null,subclass,null,superclass,FMoleculeCore.NO_METHOD_CALLS); }
	public FMolecule fmoleculeSubClassOf(Object fmoleculeID, Term subclass, Term superclass) { return FMoleculeCore.create(fmoleculeID,subclass,null,superclass,FMoleculeCore.NO_METHOD_CALLS); }
	/**
	 * Sub-class molecule with varargs method calls.
	 */
	public FMolecule fmoleculeSubClassOf(Term subclass, Term superclass, FMethodCall... methodCalls) { return FMoleculeCore.create(null,subclass,null,superclass,methodCalls); }
	public FMolecule fmoleculeSubClassOf(Object fmoleculeID, Term subclass, Term superclass, FMethodCall... methodCalls) { return FMoleculeCore.create(fmoleculeID,subclass,null,superclass,methodCalls); }
	/**
	 * Sub-class molecule with a List of method calls.
	 */
	public FMolecule fmoleculeSubClassOf(Term subclass, Term superclass, List<FMethodCall> methodCalls) { return FMoleculeCore.create(null,subclass,null,superclass,methodCalls); }
	public FMolecule fmoleculeSubClassOf(Object fmoleculeID, Term subclass, Term superclass, List<FMethodCall> methodCalls) { return FMoleculeCore.create(fmoleculeID,subclass,null,superclass,methodCalls); }
	/**
	 * Sub-class molecule with one argument-free method call whose result is wrapped in a
	 * one-element Term array.
	 */
	public FMolecule fmoleculeSubClassOf(Term subclass, Term superclass, Term methodName, FMethodCallType methodCallType, Term result) {
		return FMoleculeCore.create(null,subclass,null,superclass,FMethodCallCore.create(methodName,FMethodCallCore.NO_TERMS,methodCallType,new Term[]{result}));
	}
	/**
	 * One-call sub-class shortcut with an explicit identifier.
	 */
	public FMolecule fmoleculeSubClassOf(Object fmoleculeID, Term subclass, Term superclass, Term methodName, FMethodCallType methodCallType, Term result) {
		return FMoleculeCore.create(fmoleculeID,subclass,null,superclass,FMethodCallCore.create(methodName,FMethodCallCore.NO_TERMS,methodCallType,new Term[]{result}));
	}	
	// OWL
	public AnnotationProperty annotationProperty(String URI) { return AnnotationPropertyCore.create(URI); };
	/**
	 * OWL classes are built from a URI string alone; no namespace expansion happens here.
	 */
	public OWLClass owlClass(String URI) { return OWLClassCore.create(URI); }
	/**
	 * Returns the shared THING constant instead of creating a class by URI, so every call yields
	 * the same object.
	 */
	public OWLClass thing() { return OWLClassCore.THING; }
	/**
	 * Shared NOTHING constant, likewise never recreated.
	 */
	public OWLClass nothing() { return OWLClassCore.NOTHING; }
	/**
	 * Individual built from its URI.
	 */
	public Individual individual(String URI) { return IndividualCore.create(URI); }
	public DataProperty dataProperty(String URI) { return DataPropertyCore.create(URI); }
	public ObjectProperty objectProperty(String URI) { return ObjectPropertyCore.create(URI); }
	/**
	 * Datatypes take an arity besides the URI, and both are forwarded to DatatypeCore.create.
	 */
	public Datatype datatype(String URI, int arity) { return DatatypeCore.create(URI,arity); }
	/**
	 * Datatype for the RDF Schema Literal type with the requested arity; only the arity varies
	 * between calls.
	 */
	public Datatype rdfsLiteral(int arity) { return DatatypeCore.create("http://www.w3.org/2000/01/rdf-schema#Literal",arity); }
	/**
	 * Equality predicate comes from a shared constant, so callers can compare against it directly.
	 */
	public NonOWLPredicate equal() { return NonOWLPredicateCore.EQUAL; }
	/**
	 * Shared inequality predicate constant.
	 */
	public NonOWLPredicate notEqual() { return NonOWLPredicateCore.NOT_EQUAL; }
	/**
	 * Shared constant HU predicate.
	 */
	public NonOWLPredicate hu() { return NonOWLPredicateCore.HU; }
	/**
	 * Shared constant for the named-objects predicate.
	 */
	public NonOWLPredicate namedObjects() { return NonOWLPredicateCore.NAMED_OBJECTS; }
	/**
	 * Built per call from a fixed internal URI plus the given arity, so a different arity requests
	 * a different predicate.
	 */
	public NonOWLPredicate evaluate(int arity) { return NonOWLPredicateCore.create("http://kaon2.semanticweb.org/internal#evaluate",arity); }
	/**
	 * Same pattern as evaluate, with its own fixed internal URI.
	 */
	public NonOWLPredicate ifTrue(int arity) { return NonOWLPredicateCore.create("http://kaon2.semanticweb.org/internal#ifTrue",arity); }
	/**
	 * Reads a data range from text with the given Namespaces and arity; parsing failures come back
	 * as KAON2Exception.
	 */
	public DataRange dataRange(String string, int arity, Namespaces namespaces) throws KAON2Exception { return DataRangeCore.create(string,arity,namespaces); }
	/**
	 * Reader-based counterpart of the text data-range reader.
	 */
	public DataRange dataRange(Reader reader, int arity, Namespaces namespaces) throws KAON2Exception { return DataRangeCore.create(reader,arity,namespaces); }
	/**
	 * Complement of a data range.
	 */
	public DataNot dataNot(DataRange dataRange) { return DataNotCore.create(dataRange); }
	/**
	 * Enumerated data range from a collection of literal values; values are plain Objects and
	 * unchecked here.
	 */
	public DataOneOf dataOneOf(Collection<Object> values) { return DataOneOfCore.create(values); }
	/**
	 * Array form of the enumeration.
	 */
	public DataOneOf dataOneOf(Object[] values) { return DataOneOfCore.create(values); }
	/**
	 * Has-value restriction pairing one data property with one value.
	 */
	public DataHasValue dataHasValue(DataProperty dataProperty, Object value) { return DataHasValueCore.create(dataProperty,value); }
	/**
	 * Universal data restriction over a range and a list of data properties; note the range comes
	 * first, unlike the object-property restrictions.
	 */
	public DataAll dataAll(DataRange dataRange, List<DataProperty> dataProperties) { return DataAllCore.create(dataRange,dataProperties); }
	public DataAll dataAll(DataRange dataRange, DataProperty... dataProperties) { return DataAllCore.create(dataRange,dataProperties); }
	/**
	 * Existential data restriction, same argument order as dataAll.
	 */
	public DataSome dataSome(DataRange dataRange, List<DataProperty> dataProperties) { return DataSomeCore.create(dataRange,dataProperties); }
	public DataSome dataSome(DataRange dataRange, DataProperty... dataProperties) { return DataSomeCore.create(dataRange,dataProperties); }
	/**
	 * Cardinality bounds min and max are forwarded unchanged; nothing here checks that min is at
	 * most max or that either is non-negative.
	 */
	public DataCardinality dataCardinality(int min, int max, DataProperty dataProperty) { return DataCardinalityCore.create(min,max,dataProperty); }
	/**
	 * Complement of a class description.
	 */
	public ObjectNot objectNot(Description description) { return ObjectNotCore.create(description); }
	/**
	 * Intersection over a collection of descriptions.
	 */
	public ObjectAnd objectAnd(Collection<Description> descriptions) { return ObjectAndCore.create(descriptions); }
	public ObjectAnd objectAnd(Description... descriptions) { return ObjectAndCore.create(descriptions); }	
	/**
	 * Binary intersection shortcut with its own ObjectAndCore.create overload.
	 */
	public ObjectAnd objectAnd(Description d1, Description d2) { return ObjectAndCore.create(d1,d2); }
	/**
	 * Union builders mirror the intersection ones through ObjectOrCore.
	 */
	public ObjectOr objectOr(Collection<Description> descriptions) { return ObjectOrCore.create(descriptions); }
	public ObjectOr objectOr(Description... descriptions) { return ObjectOrCore.create(descriptions); }	
	public ObjectOr objectOr(Description d1, Description d2) { return ObjectOrCore.create(d1,d2); }
	/**
	 * Enumeration of individuals, collection form.
	 */
	public ObjectOneOf objectOneOf(Collection<Individual> individuals) { return ObjectOneOfCore.create(individuals); }
	public ObjectOneOf objectOneOf(Individual... individuals) { return ObjectOneOfCore.create(individuals); }	
	/**
	 * Has-value restriction with an object property and an individual.
	 */
	public ObjectHasValue objectHasValue(ObjectProperty objectProperty, Individual individual) { return ObjectHasValueCore.create(objectProperty,individual); }
	/**
	 * Universal object restriction: property first, then the filler description.
	 */
	public ObjectAll objectAll(ObjectProperty objectProperty, Description description) { return ObjectAllCore.create(objectProperty,description); }
	public ObjectSome objectSome(ObjectProperty objectProperty, Description description) { return ObjectSomeCore.create(objectProperty,description); }
	/**
	 * Qualified object cardinality; min and max pass through unchecked as in the data case, with
	 * the filler description last.
	 */
	public ObjectCardinality objectCardinality(int min, int max, ObjectProperty objectProperty, Description description) { return ObjectCardinalityCore.create(min,max,objectProperty,description); }
	/**
	 * Order matters: the first argument becomes the sub description and the second the super
	 * description.
	 */
	public SubClassOf subClassOf(Description subDescription, Description superDescription) { return SubClassOfCore.create(subDescription,superDescription); }
	/**
	 * Equivalence axiom over any number of descriptions, collection form.
	 */
	public EquivalentClasses equivalentClasses(Collection<Description> descriptions) { return EquivalentClassesCore.create(descriptions); }
	public EquivalentClasses equivalentClasses(Description... descriptions) { return EquivalentClassesCore.create(descriptions); }
	/**
	 * Disjointness axiom, collection form.
	 */
	public DisjointClasses disjointClasses(Collection<Description> descriptions) { return DisjointClassesCore.create(descriptions); }
	public DisjointClasses disjointClasses(Description... descriptions) { return DisjointClassesCore.create(descriptions); }
	/**
	 * The attribute is a raw int handed to DataPropertyAttributeCore without validation.
	 */
	public DataPropertyAttribute dataPropertyAttribute(DataProperty dataProperty, int attribute) { return DataPropertyAttributeCore.create(dataProperty,attribute); }
	/**
	 * Domain axiom links a data property to a class description.
	 */
	public DataPropertyDomain dataPropertyDomain(DataProperty dataProperty, Description domain) { return DataPropertyDomainCore.create(dataProperty,domain); }
	/**
	 * Range axiom links a data property to a data range, not a description.
	 */
	public DataPropertyRange dataPropertyRange(DataProperty dataProperty, DataRange range) { return DataPropertyRangeCore.create(dataProperty,range); }
	/**
	 * Sub-property axiom; argument order fixes which data property is the subproperty.
	 */
	public SubDataPropertyOf subDataPropertyOf(DataProperty subDataProperty, DataProperty superDataProperty) { return SubDataPropertyOfCore.create(subDataProperty,superDataProperty); }
	/**
	 * Equivalent data properties from a collection.
	 */
	public EquivalentDataProperties equivalentDataProperties(Collection<DataProperty> dataProperties) { return EquivalentDataPropertiesCore.create(dataProperties); }
	public EquivalentDataProperties equivalentDataProperties(DataProperty... dataProperties) { return EquivalentDataPropertiesCore.create(dataProperties); }
	/**
	 * Object-property attribute, again a raw int passed through unchanged.
	 */
	public ObjectPropertyAttribute objectPropertyAttribute(ObjectProperty objectProperty, int attribute) { return ObjectPropertyAttributeCore.create(objectProperty,attribute); }
	/**
	 * Domain of an object property.
	 */
	public ObjectPropertyDomain objectPropertyDomain(ObjectProperty objectProperty, Description domain) { return ObjectPropertyDomainCore.create(objectProperty,domain); }
	/**
	 * Range of an object property, given as a description.
	 */
	public ObjectPropertyRange objectPropertyRange(ObjectProperty objectProperty, Description range) { return ObjectPropertyRangeCore.create(objectProperty,range); }
	/**
	 * Sub-property axiom for object properties, subproperty first.
	 */
	public SubObjectPropertyOf subObjectPropertyOf(ObjectProperty subObjectProperty, ObjectProperty superObjectProperty) { return SubObjectPropertyOfCore.create(subObjectProperty,superObjectProperty); }
	/**
	 * Equivalent object properties from a collection.
	 */
	public EquivalentObjectProperties equivalentObjectProperties(Collection<ObjectProperty> objectProperties) { return EquivalentObjectPropertiesCore.create(objectProperties); }
	public EquivalentObjectProperties equivalentObjectProperties(ObjectProperty... objectProperties) { return EquivalentObjectPropertiesCore.create(objectProperties); }
	/**
	 * Exactly two properties, passed in the given order.
	 */
	public InverseObjectProperties inverseObjectProperties(ObjectProperty objectProperty1, ObjectProperty objectProperty2) { return InverseObjectPropertiesCore.create(objectProperty1,objectProperty2); }
	/**
	 * Same-individual axiom from a collection.
	 */
	public SameIndividual sameIndividual(Collection<Individual> individuals) { return SameIndividualCore.create(individuals); }
	public SameIndividual sameIndividual(Individual... individuals) { return SameIndividualCore.create(individuals); }
	/**
	 * Different-individuals axiom from a collection.
	 */
	public DifferentIndividuals differentIndividuals(Collection<Individual> individuals) { return DifferentIndividualsCore.create(individuals); }
	public DifferentIndividuals differentIndividuals(Individual... individuals) { return DifferentIndividualsCore.create(individuals); }
	/**
	 * Class assertion: description first, then the individual.
	 */
	public ClassMember classMember(Description description, Individual individual) { return ClassMemberCore.create(description,individual); }
	/**
	 * Data assertion: property, subject individual and a plain Object value.
	 */
	public DataPropertyMember dataPropertyMember(DataProperty dataProperty, Individual object, Object value) { return DataPropertyMemberCore.create(dataProperty,object,value); }
	/**
	 * Object assertion in property, subject, object order; swapping the individuals reverses the
	 * relation.
	 */
	public ObjectPropertyMember objectPropertyMember(ObjectProperty objectProperty, Individual subject, Individual object) { return ObjectPropertyMemberCore.create(objectProperty,subject,object); }
	/**
	 * Annotation ties an annotation property and an arbitrary value to an entity.
	 */
	public Annotation annotation(AnnotationProperty annotationProperty, OWLEntity entity, Object value) { return AnnotationCore.create(annotationProperty,entity,value); }
	/**
	 * Deprecation marker for a single entity.
	 */
	public Deprecation deprecation(OWLEntity entity) { return DeprecationCore.create(entity); }
	/**
	 * Reads a class description from text using the given Namespaces; KAON2Exception reports parse
	 * failure.
	 */
	public Description description(String string, Namespaces namespaces) throws KAON2Exception { return DescriptionCore.create(string,namespaces); }
	/**
	 * Reader-based description reader.
	 */
	public Description description(Reader reader, Namespaces namespaces) throws KAON2Exception { return DescriptionCore.create(reader,namespaces); }
	/**
	 * Reads a logic formula from text.
	 */
	public Formula formula(String string, Namespaces namespaces) throws KAON2Exception { return FormulaCore.create(string,namespaces); }
	/**
	 * Reader-based formula reader.
	 */
	public Formula formula(Reader reader, Namespaces namespaces) throws KAON2Exception { return FormulaCore.create(reader,namespaces); }
	/**
	 * Reads a single axiom from text.
	 */
	public Axiom axiom(String string, Namespaces namespaces) throws KAON2Exception { return AxiomCore.create(string,namespaces); }
	/**
	 * Reader-based single-axiom reader.
	 */
	public Axiom axiom(Reader reader, Namespaces namespaces) throws KAON2Exception { return AxiomCore.create(reader,namespaces); }
	/**
	 * Unlike axiom, returns an AxiomIterator over the axioms read from the reader instead of one
	 * parsed axiom.
	 */
	public AxiomIterator axioms(Reader reader, Namespaces namespaces) throws KAON2Exception { return AxiomCore.axioms(reader,namespaces); }	
}
