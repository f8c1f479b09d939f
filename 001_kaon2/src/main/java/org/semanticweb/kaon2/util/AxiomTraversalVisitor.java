/*
 * Walks formulas, rules, F-logic molecules, OWL descriptions and OWL axioms depth-first, calling
 * accept(this) on each child part so that the same visitor reaches every nested element. Each
 * visit method here only recurses and returns null, so any result comes from side effects in a
 * subclass that overrides the methods for the elements it cares about, such as entities or
 * variables. Literal values are not sent through accept; they go to visitLiteralValue, a hook that
 * does nothing by default. Element kinds not handled here keep the behaviour inherited from
 * KAON2VisitorAdapter.
 */
package org.semanticweb.kaon2.util;

import org.semanticweb.kaon2.api.Entity;
import org.semanticweb.kaon2.api.flogic.FMethodCall;
import org.semanticweb.kaon2.api.flogic.FMolecule;
import org.semanticweb.kaon2.api.logic.Conjunction;
import org.semanticweb.kaon2.api.logic.Disjunction;
import org.semanticweb.kaon2.api.logic.Equivalence;
import org.semanticweb.kaon2.api.logic.Exists;
import org.semanticweb.kaon2.api.logic.Forall;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.FunctionalTerm;
import org.semanticweb.kaon2.api.logic.Implication;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Negation;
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
import org.semanticweb.kaon2.api.owl.elements.DataAll;
import org.semanticweb.kaon2.api.owl.elements.DataCardinality;
import org.semanticweb.kaon2.api.owl.elements.DataHasValue;
import org.semanticweb.kaon2.api.owl.elements.DataNot;
import org.semanticweb.kaon2.api.owl.elements.DataOneOf;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.DataSome;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.Individual;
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
 * Basic class for traversing axioms and formulas.
 * 
 */
public class AxiomTraversalVisitor extends KAON2VisitorAdapter {
	
	/**
	 * Visits the arguments in index order from 0 to arity-1, so a term of arity 0 reaches nothing
	 * further.
	 */
	public Object visit(FunctionalTerm term) {
		for (int i=0;i<term.getArity();i++)
			term.getArgument(i).accept(this);
		return null;
	}

	/**
	 * The predicate is visited before any argument, so a subclass sees the predicate of a literal
	 * first and then its arguments left to right.
	 */
	public Object visit(Literal literal) {
		literal.getPredicate().accept(this);
		for (int i=0;i<literal.getArity();i++)
			literal.getArgument(i).accept(this);
		return null;
	}

	/**
	 * All head formulas are visited before all body formulas; a rule with head length 0 only has
	 * its body visited.
	 */
	public Object visit(Rule rule) {
		for (int i=0;i<rule.getHeadLength();i++)
			rule.getHeadFormula(i).accept(this);
		for (int i=0;i<rule.getBodyLength();i++)
			rule.getBodyFormula(i).accept(this);
		return null;
	}
	
	public Object visit(Conjunction conjunction) {
		for (Formula op : conjunction.getConjuncts())
			op.accept(this);
		return null;
	}

	public Object visit(Disjunction disjunction) {
		for (Formula op : disjunction.getDisjuncts())
			op.accept(this);
		return null;
	}

	/**
	 * A negation has a single subformula, which is visited directly.
	 */
	public Object visit(Negation negation) {
		negation.getFormula().accept(this);
		return null;
	}

	/**
	 * Bound variables are visited before the quantified formula, so a subclass sees each binding
	 * before the occurrences inside the body.
	 */
	public Object visit(Forall forall) {
		for (Variable var : forall.getBoundVariables())
			var.accept(this);
		forall.getFormula().accept(this);
		return null;
	}

	/**
	 * Same order as for Forall: bound variables first, then the inner formula.
	 */
	public Object visit(Exists exists) {
		for (Variable var : exists.getBoundVariables())
			var.accept(this);
		exists.getFormula().accept(this);
		return null;
	}

	/**
	 * The antecedent is visited before the consequent.
	 */
	public Object visit(Implication implication) {
		implication.getAntecedent().accept(this);
		implication.getConsequent().accept(this);
		return null;
	}

	public Object visit(Equivalence equivalence) {
		equivalence.getFormula1().accept(this);
		equivalence.getFormula2().accept(this);
		return null;
	}

	/**
	 * Visits the method name, then the arguments, then the results. Each result position holds
	 * either a molecule or a plain term: when getResultFMolecule(i) returns null, getResultTerm(i)
	 * is visited instead. For two results where position 0 holds a molecule and position 1 does
	 * not, the visitor reaches molecule 0 and then term 1.
	 */
	public Object visit(FMethodCall methodCall) {
		methodCall.getMethodName().accept(this);
		for (int i=0;i<methodCall.getNumberOfArguments();i++)
			methodCall.getArgument(i).accept(this);
		for (int i=0;i<methodCall.getNumberOfResults();i++) {
			FMolecule molecule=methodCall.getResultFMolecule(i);
			if (molecule!=null)
				molecule.accept(this);
			else {
				methodCall.getResultTerm(i).accept(this);
			}
		}
		return null;
	}

	/**
	 * The object is always visited; the subclass-of and instance-of parts are optional and skipped
	 * when null, and method calls follow in index order.
	 */
	public Object visit(FMolecule molecule) {
		molecule.getObject().accept(this);
		if (molecule.getSubClassOf()!=null)
			molecule.getSubClassOf().accept(this);
		if (molecule.getInstanceOf()!=null)
			molecule.getInstanceOf().accept(this);
		for (int i=0;i<molecule.getNumberOfMethodCalls();i++)
			molecule.getMethodCall(i).accept(this);
		return null;
	}
	
	public Object visit(DataNot axiom) {
		axiom.getDataRange().accept(this);
		return null;
	}
	
	/**
	 * Hook that receives each literal value reached by the traversal, handed over directly instead
	 * of through accept. The default returns null, and callers in this class discard the result,
	 * so an override can only act through side effects.
	 */
	public Object visitLiteralValue(Object literalValue) {		
		return null;
	}
	
	/**
	 * Each value of the enumeration goes to visitLiteralValue in the order returned by
	 * getLiteralValues.
	 */
	public Object visit(DataOneOf axiom) {
		for (Object literalValue : axiom.getLiteralValues())
			visitLiteralValue(literalValue);
		return null;
	}
	
	/**
	 * Every data property of the restriction is visited before its data range.
	 */
	public Object visit(DataAll description) {
		for(DataProperty dp : description.getDataProperties())
			dp.accept(this);
		description.getDataRange().accept(this);
		return null;
	}
	
	public Object visit(DataSome description) {
		for(DataProperty dp : description.getDataProperties())
			dp.accept(this);
		description.getDataRange().accept(this);
		return null;
	}
	
	/**
	 * Only the data property is visited; nothing else is reached from a data cardinality.
	 */
	public Object visit(DataCardinality description) {
		description.getDataProperty().accept(this);
		return null;
	}
	
	/**
	 * The property is visited through accept and the constant through visitLiteralValue.
	 */
	public Object visit(DataHasValue description) {
		description.getDataProperty().accept(this);
		visitLiteralValue(description.getLiteralValue());
		return null;
	}
	
	public Object visit(ObjectAll description) {
		description.getObjectProperty().accept(this);
		description.getDescription().accept(this);
		return null;
	}
	
	public Object visit(ObjectSome description) {
		description.getObjectProperty().accept(this);
		description.getDescription().accept(this);
		return null;
	}
	
	/**
	 * Property first, then the restricted description, as for ObjectAll and ObjectSome.
	 */
	public Object visit(ObjectCardinality description) {
		description.getObjectProperty().accept(this);
		description.getDescription().accept(this);
		return null;
	}
	
	public Object visit(ObjectOneOf description) {
		for (Individual individual : description.getIndividuals())
			individual.accept(this);
		return null;
	}
	
	/**
	 * The property is visited before the individual it must point to.
	 */
	public Object visit(ObjectHasValue description) {
		description.getObjectProperty().accept(this);
		description.getIndividual().accept(this);
		return null;
	}
	
	public Object visit(ObjectNot description) {
		description.getDescription().accept(this);
		return null;
	}
	
	public Object visit(ObjectOr description) {
		for(Description d : description.getDescriptions())
			d.accept(this);
		return null;
	}
	
	public Object visit(ObjectAnd description) {
		for(Description d : description.getDescriptions())
			d.accept(this);
		return null;
	}

	/**
	 * The subclass description is visited before the superclass description.
	 */
	public Object visit(SubClassOf axiom) {
		axiom.getSubDescription().accept(this);
		axiom.getSuperDescription().accept(this);
		return null;
	}
	
	public Object visit(EquivalentClasses axiom) {
		for(Description d : axiom.getDescriptions())
			d.accept(this);
		return null;
	}
	
	public Object visit(DisjointClasses axiom) {
		for(Description d : axiom.getDescriptions())
			d.accept(this);
		return null;
	}
	
	/**
	 * Only the data property is reached; the attribute kind itself is not visited.
	 */
	public Object visit(DataPropertyAttribute axiom) {
		axiom.getDataProperty().accept(this);
		return null;
	}
	
	public Object visit(DataPropertyDomain axiom) {
		axiom.getDataProperty().accept(this);
		axiom.getDomain().accept(this);
		return null;
	}
	
	public Object visit(DataPropertyRange axiom) {
		axiom.getDataProperty().accept(this);
		axiom.getRange().accept(this);
		return null;
	}
	
	public Object visit(SubDataPropertyOf axiom) {
		axiom.getSubDataProperty().accept(this);
		axiom.getSuperDataProperty().accept(this);
		return null;
	}
	
	public Object visit(EquivalentDataProperties axiom) {
		for(DataProperty dp : axiom.getDataProperties())
			dp.accept(this);
		return null;
	}
	
	/**
	 * Only the object property is reached; the attribute kind itself is not visited.
	 */
	public Object visit(ObjectPropertyAttribute axiom) {
		axiom.getObjectProperty().accept(this);
		return null;
	}
	
	public Object visit(ObjectPropertyDomain axiom) {
		axiom.getObjectProperty().accept(this);
		axiom.getDomain().accept(this);
		return null;
	}
	
	public Object visit(ObjectPropertyRange axiom) {
		axiom.getObjectProperty().accept(this);
		axiom.getRange().accept(this);
		return null;
	}
	
	public Object visit(SubObjectPropertyOf axiom) {
		axiom.getSubObjectProperty().accept(this);
		axiom.getSuperObjectProperty().accept(this);
		return null;
	}
	
	public Object visit(EquivalentObjectProperties axiom) {
		for(ObjectProperty op : axiom.getObjectProperties())
			op.accept(this);
		return null;
	}
	
	/**
	 * The first property of the pair is visited before the second.
	 */
	public Object visit(InverseObjectProperties axiom) {
		axiom.getFirst().accept(this);
		axiom.getSecond().accept(this);
		return null;
	}
	
	public Object visit(SameIndividual axiom) {
		for (Individual individual : axiom.getIndividuals())
			individual.accept(this);
		return null;
	}
	
	public Object visit(DifferentIndividuals axiom) {
		for (Individual individual : axiom.getIndividuals())
			individual.accept(this);
		return null;
	}
	
	/**
	 * Property and source individual go through accept, while the target, being a literal value,
	 * goes to visitLiteralValue.
	 */
	public Object visit(DataPropertyMember axiom) {
		axiom.getDataProperty().accept(this);
		axiom.getSourceIndividual().accept(this);
		visitLiteralValue(axiom.getTargetValue());
		return null;
	}
	
	/**
	 * Visits the property, then the source individual, then the target individual.
	 */
	public Object visit(ObjectPropertyMember axiom) {
		axiom.getObjectProperty().accept(this);
		axiom.getSourceIndividual().accept(this);
		axiom.getTargetIndividual().accept(this);
		return null;
	}
	
	/**
	 * The description is visited before the individual asserted to belong to it.
	 */
	public Object visit(ClassMember axiom) {
		axiom.getDescription().accept(this);
		axiom.getIndividual().accept(this);
		return null;
	}
	
	/**
	 * Visits the annotated entity and the annotation property; the annotation value is visited
	 * only when it is an Entity, and any other kind of value is skipped without calling
	 * visitLiteralValue.
	 */
	public Object visit(Annotation axiom) {
		axiom.getEntity().accept(this);
		axiom.getAnnotationProperty().accept(this);
		if(axiom.getAnnotationValue() instanceof Entity) {
			((Entity) axiom.getAnnotationValue()).accept(this);
		}
		return null;
	}
	
	/**
	 * Only the deprecated entity is visited.
	 */
	public Object visit(Deprecation axiom) {
		axiom.getEntity().accept(this);
		return null;
	}
	
}
