package org.semanticweb.kaon2.api;

import java.io.Reader;
import java.util.Collection;
import java.util.List;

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

/**
 * This factory can be used to create an entity to be used in KAON2. It can also parse
 * strings/streams containing logic entities.
 * 
 * 
 */
public interface KAON2Factory {
	
	/**
	 * Factory method for creating a non-OWL predicate with a particular name and arity.
	 * 
	 * @param iri IRI of the predicate
	 * @param arity the arity of the predicate
	 * @return the created predicate object
	 */
	public NonOWLPredicate nonOWLPredicate(String iri,int arity);

	/**
	 * Factory method for creating a variable with the specified name.
	 * 
	 * @param name the name of the variable
	 * @return the created variable object
	 */
	public Variable variable(String name);

	/**
	 * Factory method for creating a constant with a given name.
	 * 
	 * @param name the object denoting the name of the constant
	 * @return the created constant object
	 */
	public Constant constant(Object name);

	/**
	 * Factory method for creating a functional term with the specified <tt>name</tt> and arguments specified by 
	 * <tt>arguments</tt>.
	 * 
	 * @param name the name of the functional term
	 * @param arguments a list of <tt>Term</tt> instances denoting the arguments of the functional term
	 * @return the created functional term
	 */
	public FunctionalTerm functionalTerm(Object name,Term... arguments);

	/**
	 * Factory method for creating a functional term with the specified <tt>name</tt> and arguments specified by 
	 * <tt>arguments</tt>.
	 * 
	 * @param name the name of the functional term
	 * @param arguments a list of <tt>Term</tt> instances denoting the arguments of the functional term
	 * @return the created functional term
	 */
	public FunctionalTerm functionalTerm(Object name, List<? extends Term> arguments);

	/**
	 * Factory method for creating a new literal.
	 * 
	 * @param negated whether the literal should be negated
	 * @param predicate the predicate of the literal
	 * @param arguments arguments of the literal
	 * @return the created <tt>Literal</tt> object
	 */
	public Literal literal(boolean negated, Predicate predicate,Term... arguments);

	/**
	 * Factory method for creating a new literal.
	 * 
	 * @param id the ID of the new literal
	 * @param negated whether the literal should be negated
	 * @param predicate the predicate of the literal
	 * @param arguments arguments of the literal
	 * @return the created <tt>Literal</tt> object
	 */
	public Literal literal(Object id,boolean negated, Predicate predicate,Term... arguments);

	/**
	 * Factory method for creating a new literal.
	 * 
	 * @param negated whether the literal should be negated
	 * @param predicate the predicate of the literal
	 * @param arguments arguments of the literal
	 * @return the created <tt>Literal</tt> object
	 */
	public Literal literal(boolean negated, Predicate predicate, List<? extends Term> arguments);

	/**
	 * Factory method for creating a new literal.
	 * 
	 * @param id the ID of the new literal
	 * @param negated whether the literal should be negated
	 * @param predicate the predicate of the literal
	 * @param arguments arguments of the literal
	 * @return the created <tt>Literal</tt> object
	 */
	public Literal literal(Object id,boolean negated, Predicate predicate, List<? extends Term> arguments);

	/**
	 * Factory method for creating a rule with specified head and body. 
	 * 
	 * @param head formulas in the head of the rule
	 * @param hasBody true if the body of the rule is present
	 * @param body the formulas contained in the body of the rule (empty to create a <i>fact</i> rule)
	 * @return the created rule object
	 */
	public Rule rule(List<? extends Formula> head,boolean hasBody,List<? extends Formula> body);

	/**
	 * Factory method for creating a rule with specified head and body. 
	 * 
	 * @param id the ID of the rule to create
	 * @param head formulas in the head of the rule
	 * @param hasBody true if the body of the rule is present
	 * @param body the formulas contained in the body of the rule (empty to create a <i>fact</i> rule)
	 * @return the created rule object
	 */
	public Rule rule(Object id,List<? extends Formula> head,boolean hasBody,List<? extends Formula> body);

	/**
	 * Factory method for creating a rule with specified head and body. 
	 * 
	 * @param head formulas in the head of the rule
	 * @param hasBody true if the body of the rule is present
	 * @param body the formulas contained in the body of the rule (empty to create a <i>fact</i> rule)
	 * @return the created rule object
	 */
	public Rule rule(Formula[] head,boolean hasBody,Formula[] body);

	/**
	 * Factory method for creating a rule with specified head and body. 
	 * 
	 * @param id the ID of the rule to create
	 * @param head formulas in the head of the rule
	 * @param hasBody true if the body of the rule is present
	 * @param body the formulas contained in the body of the rule (empty to create a <i>fact</i> rule)
	 * @return the created rule object
	 */
	public Rule rule(Object id,Formula[] head,boolean hasBody,Formula[] body);

	/**
	 * Factory method for creating a rule with a singleton head and given body.
	 * 
	 * @param head the single formula that constitutes the head of the rule
	 * @param body the formulas contained in the body of the rule (empty to create a <i>fact</i> rule)
	 * @return the created rule object
	 */
	public Rule rule(Formula head, List<? extends Formula> body);

	/**
	 * Factory method for creating a rule with a singleton head and given body.
	 * 
	 * @param id the ID of the rule to create
	 * @param head the single formula that constitutes the head of the rule
	 * @param body the formulas contained in the body of the rule (empty to create a <i>fact</i> rule)
	 * @return the created rule object
	 */
	public Rule rule(Object id,Formula head, List<? extends Formula> body);
	
	/**
	 * Factory method for creating a rule with a singleton head and given body.
	 * 
	 * @param head the single formula that constitutes the head of the rule
	 * @param body the formulas contained in the body of the rule (empty to create a <i>fact</i> rule)
	 * @return the created rule object
	 */
	public Rule rule(Formula head, Formula[] body);
	
	/**
	 * Factory method for creating a rule with a singleton head and given body.
	 * 
	 * @param id the ID of the rule to create
	 * @param head the single formula that constitutes the head of the rule
	 * @param body the formulas contained in the body of the rule (empty to create a <i>fact</i> rule)
	 * @return the created rule object
	 */
	public Rule rule(Object id,Formula head, Formula[] body);

	/**
	 * Factory method for creating a conjunction with all given conjuncts.
	 * 
	 * @param conjuncts the formulas combined into the conjunction
	 * @return the created conjunction object
	 */
	public Conjunction conjunction(Collection<? extends Formula> conjuncts);

	/**
	 * Factory method for creating a conjunction with all given conjuncts.
	 * 
	 * @param id the ID of the conjunction to create
	 * @param conjuncts the formulas combined into the conjunction
	 * @return the created conjunction object
	 */
	public Conjunction conjunction(Object id,Collection<? extends Formula> conjuncts);

	/**
	 * Factory method for creating a conjunction with all given conjuncts.
	 * 
	 * @param conjuncts the formulas combined into the conjunction
	 * @return the created conjunction object
	 */
	public Conjunction conjunction(Formula... conjuncts);

	/**
	 * Factory method for creating a conjunction with all given conjuncts.
	 * 
	 * @param id the ID of the conjunction to create
	 * @param conjuncts the formulas combined into the conjunction
	 * @return the created conjunction object
	 */
	public Conjunction conjunction(Object id,Formula... conjuncts);
	
	/**
	 * Factory method for creating a conjunction with all given conjuncts.
	 * 
	 * @param a the first conjunct
	 * @param b the second conjunct
	 * @return the created conjunction object
	 */
	public Conjunction conjunction(Formula a, Formula b);

	/**
	 * Factory method for creating a conjunction with all given conjuncts.
	 * 
	 * @param id the ID of the conjunction to create
	 * @param a the first conjunct
	 * @param b the second conjunct
	 * @return the created conjunction object
	 */
	public Conjunction conjunction(Object id,Formula a, Formula b);

	/**
	 * Factory method for creating a disjunction with all given disjuncts.
	 * 
	 * @param disjuncts the formulas combined into the disjunction
	 * @return the created disjunction object
	 */
	public Disjunction disjunction(Collection<? extends Formula> disjuncts);
	
	/**
	 * Factory method for creating a disjunction with all given disjuncts.
	 * 
	 * @param id the ID of the disjunction to create
	 * @param disjuncts the formulas combined into the disjunction
	 * @return the created disjunction object
	 */
	public Disjunction disjunction(Object id, Collection<? extends Formula> disjuncts);

	/**
	 * Factory method for creating a disjunction with all given disjuncts.
	 * 
	 * @param disjuncts the formulas combined into the disjunction
	 * @return the created disjunction object
	 */
	public Disjunction disjunction(Formula... disjuncts);

	/**
	 * Factory method for creating a disjunction with all given disjuncts.
	 * 
	 * @param id the ID of the disjunction to create
	 * @param disjuncts the formulas combined into the disjunction
	 * @return the created disjunction object
	 */
	public Disjunction disjunction(Object id, Formula... disjuncts);
	
	/**
	 * Factory method for creating a disjunction with all given disjuncts.
	 * 
	 * @param a the first disjunct
	 * @param b the second disjunct
	 * @return the created disjunction object
	 */
	public Disjunction disjunction(Formula a, Formula b);

	/**
	 * Factory method for creating a disjunction with all given disjuncts.
	 * 
	 * @param id the ID of the disjunction to create
	 * @param a the first disjunct
	 * @param b the second disjunct
	 * @return the created disjunction object
	 */
	public Disjunction disjunction(Object id, Formula a, Formula b);

	/**
	 * Factory method for creating a negation of the specified argument.
	 * 
	 * @param negated the formula that needs to be negated
	 * @return the created negation object
	 */
	public Negation negation(Formula negated);
	
	/**
	 * Factory method for creating a negation of the specified argument.
	 * 
	 * @param id the ID of the negation to create
	 * @param negated the formula that needs to be negated
	 * @return the created negation object
	 */
	public Negation negation(Object id, Formula negated);

	/**
	 * Factory method for creating an existentially quantified formula.
	 * 
	 * @param variables the variables quantified by this existential quantification
	 * @param formula the body of the existential quantification
	 * @return the created existentially quantified formula
	 */
	public Exists exists(Collection<Variable> variables,Formula formula);
	
	/**
	 * Factory method for creating an existentially quantified formula.
	 * 
	 * @param id the ID of the formula to create
	 * @param variables the variables quantified by this existential quantification
	 * @param formula the body of the existential quantification
	 * @return the created existentially quantified formula
	 */
	public Exists exists(Object id, Collection<Variable> variables,Formula formula);
	
	/**
	 * Factory method for creating an existentially quantified formula.
	 * 
	 * @param variables the variables quantified by this existential quantification
	 * @param formula the body of the existential quantification
	 * @return the created existentially quantified formula
	 */
	public Exists exists(Variable[] variables,Formula formula);
	
	/**
	 * Factory method for creating an existentially quantified formula.
	 * 
	 * @param id the ID of the formula to create
	 * @param variables the variables quantified by this existential quantification
	 * @param formula the body of the existential quantification
	 * @return the created existentially quantified formula
	 */
	public Exists exists(Object id, Variable[] variables,Formula formula);

	/**
	 * Factory method for creating a universally quantified formula.
	 * 
	 * @param variables the variables quantified by this universal quantification
	 * @param formula the body of the universal quantification
	 * @return the created universally quantified formula
	 */
	public Forall forall(Collection<Variable> variables,Formula formula);
	
	/**
	 * Factory method for creating a universally quantified formula.
	 * 
	 * @param id the ID of the formula to create
	 * @param variables the variables quantified by this universal quantification
	 * @param formula the body of the universal quantification
	 * @return the created universally quantified formula
	 */
	public Forall forall(Object id,Collection<Variable> variables,Formula formula);
	
	/**
	 * Factory method for creating a universally quantified formula.
	 * 
	 * @param variables the variables quantified by this universal quantification
	 * @param formula the body of the universal quantification
	 * @return the created universally quantified formula
	 */
	public Forall forall(Variable[] variables,Formula formula);
	
	/**
	 * Factory method for creating a universally quantified formula.
	 * 
	 * @param id the ID of the formula to create
	 * @param variables the variables quantified by this universal quantification
	 * @param formula the body of the universal quantification
	 * @return the created universally quantified formula
	 */
	public Forall forall(Object id,Variable[] variables,Formula formula);

	/**
	 * Factory method for creating an implication.
	 * 
	 * @param body the formula in the body of the implication
	 * @param head the formula in the head of the implication
	 * @return the created implication
	 */
	public Implication implication(Formula body,Formula head);

	/**
	 * Factory method for creating an implication.
	 * 
	 * @param id the ID of the formula to create
	 * @param body the formula in the body of the implication
	 * @param head the formula in the head of the implication
	 * @return the created implication
	 */
	public Implication implication(Object id,Formula body,Formula head);

	/**
	 * Factory method for creating an equivalence.
	 * 
	 * @param a the first formula of the equivalence
	 * @param b the second formula of the equivalence
	 * @return the created equivalence
	 */
	public Equivalence equivalence(Formula a,Formula b);

	/**
	 * Factory method for creating an equivalence.
	 * 
	 * @param id the ID of the formula to create
	 * @param a the first formula of the equivalence
	 * @param b the second formula of the equivalence
	 * @return the created equivalence
	 */
	public Equivalence equivalence(Object id, Formula a,Formula b);

	/**
	 * Factory method for creating an FLogic method call from a given logical <tt>Term</tt>.
	 * 
	 * @param type the type of the method call
	 * @param name the <tt>Term</tt> denoting the name of the created method call
	 * @param amount the amount of the method call
	 * @param arguments the arguments of the method call
	 * @return the created FLogic method call
	 */
	public FMethodCall fmethodCall(Term name,Term[] arguments,FMethodCallType type,Object[] amount);

	/**
	 * Factory method for creating an FLogic method call with the given name and arguments. 
	 * 
	 * @param type the type of the method call
	 * @param name the <tt>Term</tt> denoting the name of the created method call
	 * @param amount the amount of the method call
	 * @param arguments the arguments of the method call
	 * @return the created FLogic method call
	 */
	public FMethodCall fmethodCall(Term name,List<? extends Term> arguments,FMethodCallType type,List<? extends Object> amount);
	
	/**
	 * Factory method for creating an FLogic method call from a given logical <tt>Term</tt>.
	 * 
	 * @param type the type of the method call
	 * @param name the <tt>Term</tt> denoting the name of the created method call
	 * @param amount the amount of the method call
	 * @param arguments the arguments of the method call
	 * @return the created FLogic method call
	 */
	public FMethodCall fmethodCall(Term name,Term[] arguments,FMethodCallType type,Object amount);

	/**
	 * Factory method for creating an FLogic method call with the given name and arguments. 
	 * 
	 * @param type the type of the method call
	 * @param name the <tt>Term</tt> denoting the name of the created method call
	 * @param amount the amount of the method call
	 * @param arguments the arguments of the method call
	 * @return the created FLogic method call
	 */
	public FMethodCall fmethodCall(Term name,List<? extends Term> arguments,FMethodCallType type,Object amount);

	/**
	 * Factory method for creating an FLogic method call without arguments.
	 * 
	 * @param type the type of the method call
	 * @param name the <tt>Term</tt> denoting the name of the created method call
	 * @param amount the value of the method call.
	 * @return the created FLogic method call
	 */
	public FMethodCall fmethodCall(Term name,FMethodCallType type,Object amount);

	/**
	 * Factory method for creating an FLogic molecule from a given logical <tt>Term</tt>.
	 * 
	 * @param object an object <tt>Term</tt> in this molecule
	 * @param methodCalls a list of <tt>FMethodCall</tt> instances denoting the method calls applied on the object
	 * @return the created flogic molecule
	 */
	public FMolecule fmolecule(Term object,FMethodCall... methodCalls);

	/**
	 * Factory method for creating an FLogic molecule from a given logical <tt>Term</tt>.
	 * 
	 * @param id the ID of the molecule to create
	 * @param object an object <tt>Term</tt> in this molecule
	 * @param methodCalls a list of <tt>FMethodCall</tt> instances denoting the method calls applied on the object
	 * @return the created flogic molecule
	 */
	public FMolecule fmolecule(Object id,Term object,FMethodCall... methodCalls);

	/**
	 * Factory method for creating an FLogic molecule from a given logical <tt>Term</tt>.
	 * 
	 * @param object an object <tt>Term</tt> in this molecule
	 * @param methodCalls a list of <tt>FMethodCall</tt> instances denoting the method calls applied on the object
	 * @return the created flogic molecule
	 */
	public FMolecule fmolecule(Term object,List<FMethodCall> methodCalls);

	/**
	 * Factory method for creating an FLogic molecule from a given logical <tt>Term</tt>.
	 * 
	 * @param id the ID of the molecule to create
	 * @param object an object <tt>Term</tt> in this molecule
	 * @param methodCalls a list of <tt>FMethodCall</tt> instances denoting the method calls applied on the object
	 * @return the created flogic molecule
	 */
	public FMolecule fmolecule(Object id,Term object,List<FMethodCall> methodCalls);

	/**
	 * Factory method for creating an FLogic molecule from a given logical <tt>Term</tt>.
	 * 
	 * @param object an object <tt>Term</tt> in this molecule
	 * @param type the type of the method call in the molecule
	 * @param name the name of the method call
	 * @param amount the <tt>Term</tt> denoting the amount of the method call
	 * @return the created flogic molecule
	 */
	public FMolecule fmolecule(Term object,Term name,FMethodCallType type,Term amount);

	/**
	 * Factory method for creating an FLogic molecule from a given logical <tt>Term</tt>.
	 * 
	 * @param id the ID of the molecule to create
	 * @param object an object <tt>Term</tt> in this molecule
	 * @param type the type of the method call in the molecule
	 * @param name the name of the method call
	 * @param amount the <tt>Term</tt> denoting the amount of the method call
	 * @return the created flogic molecule
	 */
	public FMolecule fmolecule(Object id,Term object,Term name,FMethodCallType type,Term amount);

	/**
	 * Factory method for creating an FLogic <i>instanceOf</i> molecule with only the instance-of part.
	 * 
	 * @param object the object <tt>Term</tt> in this molecule 
	 * @param subject the <tt>Term</tt> denoting the type of the instance
	 * @return the created flogic molecule
	 */
	public FMolecule fmoleculeInstanceOf(Term object,Term subject);

	/**
	 * Factory method for creating an FLogic <i>instanceOf</i> molecule with only the instance-of part.
	 * 
	 * @param id the ID of the molecule to create
	 * @param object the object <tt>Term</tt> in this molecule 
	 * @param subject the <tt>Term</tt> denoting the type of the instance
	 * @return the created flogic molecule
	 */
	public FMolecule fmoleculeInstanceOf(Object id,Term object,Term subject);

	/**
	 * Factory method for creating an FLogic <i>instanceOf</i> molecule.
	 * 
	 * @param object the object <tt>Term</tt> in this molecule 
	 * @param subject the <tt>Term</tt> denoting the type of the instance
	 * @param methodCalls a list of <tt>FMethodCall</tt> instances denoting the method calls applied on the object
	 * @return the created flogic molecule
	 */
	public FMolecule fmoleculeInstanceOf(Term object,Term subject,FMethodCall... methodCalls);

	/**
	 * Factory method for creating an FLogic <i>instanceOf</i> molecule.
	 * 
	 * @param id the ID of the molecule to create
	 * @param object the object <tt>Term</tt> in this molecule 
	 * @param subject the <tt>Term</tt> denoting the type of the instance
	 * @param methodCalls a list of <tt>FMethodCall</tt> instances denoting the method calls applied on the object
	 * @return the created flogic molecule
	 */
	public FMolecule fmoleculeInstanceOf(Object id,Term object,Term subject,FMethodCall... methodCalls);

	/**
	 * Factory method for creating an FLogic <i>instanceOf</i> molecule.
	 * 
	 * @param object the object <tt>Term</tt> in this molecule 
	 * @param subject the <tt>Term</tt> denoting the type of the instance
	 * @param methodCalls a list of <tt>FMethodCall</tt> instances denoting the method calls applied on the object
	 * @return the created flogic molecule
	 */
	public FMolecule fmoleculeInstanceOf(Term object,Term subject,List<FMethodCall> methodCalls);

	/**
	 * Factory method for creating an FLogic <i>instanceOf</i> molecule.
	 * 
	 * @param id the ID of the molecule to create
	 * @param object the object <tt>Term</tt> in this molecule 
	 * @param subject the <tt>Term</tt> denoting the type of the instance
	 * @param methodCalls a list of <tt>FMethodCall</tt> instances denoting the method calls applied on the object
	 * @return the created flogic molecule
	 */
	public FMolecule fmoleculeInstanceOf(Object id,Term object,Term subject,List<FMethodCall> methodCalls);

	/**
	 * Factory method for creating an FLogic <i>instanceOf</i> molecule.
	 * 
	 * @param object the object <tt>Term</tt> in this molecule 
	 * @param subject the <tt>Term</tt> denoting the type of the instance
	 * @param type the type of the method call in the molecule
	 * @param name the name of the method call
	 * @param amount the <tt>Term</tt> denoting the amount of the method call
	 * @return the created flogic molecule
	 */
	public FMolecule fmoleculeInstanceOf(Term object,Term subject,Term name,FMethodCallType type,Term amount);

	/**
	 * Factory method for creating an FLogic <i>instanceOf</i> molecule.
	 * 
	 * @param id the ID of the molecule to create
	 * @param object the object <tt>Term</tt> in this molecule 
	 * @param subject the <tt>Term</tt> denoting the type of the instance
	 * @param type the type of the method call in the molecule
	 * @param name the name of the method call
	 * @param amount the <tt>Term</tt> denoting the amount of the method call
	 * @return the created flogic molecule
	 */
	public FMolecule fmoleculeInstanceOf(Object id,Term object,Term subject,Term name,FMethodCallType type,Term amount);

	/**
	 * Factory method for creating an FLogic <i>subClassOf</i> molecule with only the subClass-of part.
	 * 
	 * @param object the object <tt>Term</tt> in this molecule 
	 * @param subject the <tt>Term</tt> denoting the superClass of the instance
	 * @return the created flogic molecule
	 */
	public FMolecule fmoleculeSubClassOf(Term object,Term subject);

	/**
	 * Factory method for creating an FLogic <i>subClassOf</i> molecule with only the subClass-of part.
	 * 
	 * @param id the ID of the molecule to create
	 * @param object the object <tt>Term</tt> in this molecule 
	 * @param subject the <tt>Term</tt> denoting the superClass of the instance
	 * @return the created flogic molecule
	 */
	public FMolecule fmoleculeSubClassOf(Object id,Term object,Term subject);

	/**
	 * Factory method for creating an FLogic <i>subClassOf</i> molecule.
	 * 
	 * @param object the object <tt>Term</tt> in this molecule 
	 * @param subject the <tt>Term</tt> denoting the superClass of the instance
	 * @param methodCalls a list of <tt>FMethodCall</tt> instances denoting the method calls applied on the object
	 * @return the created flogic molecule
	 */
	public FMolecule fmoleculeSubClassOf(Term object,Term subject,FMethodCall... methodCalls);

	/**
	 * Factory method for creating an FLogic <i>subClassOf</i> molecule.
	 * 
	 * @param id the ID of the molecule to create
	 * @param object the object <tt>Term</tt> in this molecule 
	 * @param subject the <tt>Term</tt> denoting the superClass of the instance
	 * @param methodCalls a list of <tt>FMethodCall</tt> instances denoting the method calls applied on the object
	 * @return the created flogic molecule
	 */
	public FMolecule fmoleculeSubClassOf(Object id,Term object,Term subject,FMethodCall... methodCalls);

	/**
	 * Factory method for creating an FLogic <i>subClassOf</i> molecule.
	 * 
	 * @param object the object <tt>Term</tt> in this molecule 
	 * @param subject the <tt>Term</tt> denoting the superClass of the instance
	 * @param methodCalls a list of <tt>FMethodCall</tt> instances denoting the method calls applied on the object
	 * @return the created flogic molecule
	 */
	public FMolecule fmoleculeSubClassOf(Term object,Term subject,List<FMethodCall> methodCalls);

	/**
	 * Factory method for creating an FLogic <i>subClassOf</i> molecule.
	 * 
	 * @param id the ID of the molecule to create
	 * @param object the object <tt>Term</tt> in this molecule 
	 * @param subject the <tt>Term</tt> denoting the superClass of the instance
	 * @param methodCalls a list of <tt>FMethodCall</tt> instances denoting the method calls applied on the object
	 * @return the created flogic molecule
	 */
	public FMolecule fmoleculeSubClassOf(Object id,Term object,Term subject,List<FMethodCall> methodCalls);

	/**
	 * Factory method for creating an FLogic <i>subClassOf</i> molecule.
	 * 
	 * @param object the object <tt>Term</tt> in this molecule 
	 * @param subject the <tt>Term</tt> denoting the superClass of the instance
	 * @param type the type of the method call in the molecule
	 * @param name the name of the method call
	 * @param amount the <tt>Term</tt> denoting the amount of the method call
	 * @return the created flogic molecule
	 */
	public FMolecule fmoleculeSubClassOf(Term object,Term subject,Term name,FMethodCallType type,Term amount);

	/**
	 * Factory method for creating an FLogic <i>subClassOf</i> molecule.
	 * 
	 * @param id the ID of the molecule to create
	 * @param object the object <tt>Term</tt> in this molecule 
	 * @param subject the <tt>Term</tt> denoting the superClass of the instance
	 * @param type the type of the method call in the molecule
	 * @param name the name of the method call
	 * @param amount the <tt>Term</tt> denoting the amount of the method call
	 * @return the created flogic molecule
	 */
	public FMolecule fmoleculeSubClassOf(Object id,Term object,Term subject,Term name,FMethodCallType type,Term amount);

	/**
	 * A factory method for creating a new OWL annotation property entity.
	 * 
	 * @param iri the IRI denoting the annotation property. 
	 * @return the created OWL annotation property
	 */
	public AnnotationProperty annotationProperty(String iri);

	/**
	 * A factory method for creating a new OWL class entity.
	 * 
	 * @param iri the IRI denoting the OWL class. 
	 * @return the created OWL class
	 */
	public OWLClass owlClass(String iri);

	/**
	 * Returns an owl:Thing object. 
	 * 
	 * @return owl:Thing object
	 */
	public OWLClass thing();

	/**
	 * Returns an owl:Nothing object. 
	 * 
	 * @return owl:Nothing object
	 */
	public OWLClass nothing();

	/**
	 * A factory method for creating a new OWL individual.
	 * 
	 * @param iri the IRI denoting the individual. 
	 * @return the created OWL individual
	 */
	public Individual individual(String iri);

	/**
	 * A factory method for creating a new OWL data property entity.
	 * 
	 * @param iri the IRI denoting the data property. 
	 * @return the created OWL data property
	 */
	public DataProperty dataProperty(String iri);

	/**
	 * A factory method for creating a new OWL object property entity.
	 * 
	 * @param iri the IRI denoting the object property. 
	 * @return the created OWL object property
	 */
	public ObjectProperty objectProperty(String iri);
	
	/**
	 * A factory method for creating a new OWL datatype entity.
	 * 
	 * @param iri the IRI denoting the datatype. 
	 * @return the created OWL datatype
	 */
	public Datatype datatype(String iri,int intID);

	/**
	 * A factory method for creating a new datatype corresponding to the rdfs:Literal datatype.
	 * 
	 * @return the created datatype
	 */
	public Datatype rdfsLiteral(int intID);

	/**
	 * A factory method for creating a non-OWL predicate for term equality.
	 * 
	 * @return non-OWL Predicate for equality 
	 */
	public NonOWLPredicate equal();

	/**
	 * A factory method for creating a non-OWL predicate for term inequality.
	 * 
	 * @return non-OWL Predicate for inequality 
	 */
	public NonOWLPredicate notEqual();

	/**
	 * A factory method for creating a non-OWL predicate for hybrid unification.
	 * 
	 * @return non-OWL Predicate for hybrid unification 
	 */
	public NonOWLPredicate hu();

	/**
	 * A factory method for creating a non-OWL predicate for telling a system which individuals to use in satisfiability testing.
	 * NamedObjects is a unary first-order predicate.
	 * 
	 * @return non-OWL predicate used for telling the system individuals
	 */
	public NonOWLPredicate namedObjects();
	
	/**
	 * Creates a non-DL predicate for evaluating an expression.
	 * 
	 * @param arity the arity of the predicate
	 * @return the created predicate
	 */
	public NonOWLPredicate evaluate(int arity);
	
	/**
	 * Creates a non-DL predicate for requiring that a non-DL atom is true.
	 * 
	 * @param arity the arity of the predicate
	 * @return the created predicate
	 */
	public NonOWLPredicate ifTrue(int arity);

	/**
	 * Parses a data range from a reader, using a specified set of namespaces. 
	 * 
	 * @param reader the reader
	 * @param namespaces the namespaces
	 * @return the parsed data range
	 * @throws KAON2Exception if an error occurs during parsing
	 */
	public DataRange dataRange(Reader reader, int id, Namespaces namespaces) throws KAON2Exception;

	/**
	 * Parses a data range from a string, using a specified set of namespaces. 
	 * 
	 * @param data the string representing the data range
	 * @param namespaces the namespaces
	 * @return the parsed data range
	 * @throws KAON2Exception if an error occurs during parsing
	 */
	public DataRange dataRange(String data, int id, Namespaces namespaces) throws KAON2Exception;

	/**
	 * A factory method for creating a negation of a data range. 
	 * 
	 * @param arg the negated data range
	 * @return the negation of the supplied data range
	 */
	public DataNot dataNot(DataRange arg);

	/**
	 * A factory method for creating an oneOf data range.
	 * 
	 * @param literals a collection of literals denoting the allowed values of the created data range
	 * @return the created data range
	 */
	public DataOneOf dataOneOf(Collection<Object> literals);

	/**
	 * A factory method for creating an oneOf data range.
	 * 
	 * @param literals a collection of literals denoting the allowed values of the created data range
	 * @return the created data range
	 */
	public DataOneOf dataOneOf(Object[] literals);
	
	/**
	 * A factory method for creating an OWL data property HasValue description.
	 * 
	 * @param dataProperty the data property used in the description
	 * @param literal a literal denoting the required value of the property
	 * @return the created HasValue description
	 */
	public DataHasValue dataHasValue(DataProperty dataProperty, Object literal);

	/**
	 * A factory method for creating a universally quantified data property description.
	 * 
	 * @param dataRange a data range in universal quantification
	 * @param properties properties in the quantification
	 * @return a universally quantified description
	 */
	public DataAll dataAll(DataRange dataRange, List<DataProperty> properties);

	/**
	 * A factory method for creating a universally quantified data property description.
	 * 
	 * @param dataRange a data range in universal quantification
	 * @param properties properties in the quantification
	 * @return a universally quantified description
	 */
	public DataAll dataAll(DataRange dataRange, DataProperty ... properties);

	/**
	 * A factory method for creating an existentially quantified data property description.
	 * 
	 * @param dataRange a data range in existential quantification
	 * @param properties properties in the quantification
	 * @return an existentially quantified description
	 */
	public DataSome dataSome(DataRange dataRange, List<DataProperty> properties);

	/**
	 * A factory method for creating an existentially quantified data property description.
	 * 
	 * @param dataRange a data range in existential quantification
	 * @param properties properties in the quantification
	 * @return an existentially quantified description
	 */
	public DataSome dataSome(DataRange dataRange, DataProperty ... properties);

	/**
	 * A factory method for creating a cardinality restriction on a data property.
	 * 
	 * @param min the minimal allowed number of data property values
	 * @param max the maximal allowed number of data property values
	 * @param property the data property to which the restriction will be applied
	 * @return a cardinality restriction description
	 */
	public DataCardinality dataCardinality(int min, int max, DataProperty property);

	/**
	 * A factory method for creating a negation of an OWL description.
	 * 
	 * @param description a description that needs to be negated
	 * @return a negation of the given description
	 */
	public ObjectNot objectNot(Description description);

	/**
	 * A factory method for creating a conjunction of multiple descriptions.
	 * 
	 * @param components a list of components of the conjunction
	 * @return a conjunction of the given descriptions
	 */
	public ObjectAnd objectAnd(Collection<Description> components);

	/**
	 * A factory method for creating a conjunction of multiple descriptions.
	 * 
	 * @param components a list of components of the conjunction
	 * @return a conjunction of the given descriptions
	 */
	public ObjectAnd objectAnd(Description ... components);

	/**
	 * A factory method for creating a conjunction of descriptions.
	 * 
	 * @param component1 the first component of the conjunction
	 * @param component2 the second component of the conjunction
	 * @return a conjunction of the given descriptions
	 */
	public ObjectAnd objectAnd(Description component1, Description component2);

	/**
	 * A factory method for creating a disjunction of multiple descriptions.
	 * 
	 * @param components a list of components of the disjunction
	 * @return a disjunction of the given descriptions
	 */
	public ObjectOr objectOr(Collection<Description> components);

	/**
	 * A factory method for creating a disjunction of multiple descriptions.
	 * 
	 * @param components a list of components of the disjunction
	 * @return a disjunction of the given descriptions
	 */
	public ObjectOr objectOr(Description ... components);

	/**
	 * A factory method for creating a disjunction of descriptions.
	 * 
	 * @param component1 the first component of the disjunction
	 * @param component2 the second component of the disjunction
	 * @return a disjunction of the given descriptions
	 */
	public ObjectOr objectOr(Description component1, Description component2);

	/**
	 * A factory method for creating an oneOf object description.
	 * 
	 * @param individuals a collection of {@link Individual} objects denoting the allowed values of the created description
	 * @return the created description
	 */
	public ObjectOneOf objectOneOf(Collection<Individual> individuals);

	/**
	 * A factory method for creating an oneOf object description.
	 * 
	 * @param individuals a collection of {@link Individual} objects denoting the allowed values of the created description
	 * @return the created description
	 */
	public ObjectOneOf objectOneOf(Individual ... individuals);
	
	/**
	 * A factory method for creating an OWL object property HasValue description.
	 * 
	 * @param objectProperty the object property used in the description
	 * @param individual an individual denoting the required value of the property
	 * @return the created HasValue description
	 */
	public ObjectHasValue objectHasValue(ObjectProperty objectProperty, Individual individual);

	/**
	 * A factory method for creating a universally quantified object property description.
	 * 
	 * @param objectProperty an object property in universal quantification
	 * @param description a description in universal quantification
	 * @return a universally quantified description
	 */
	public ObjectAll objectAll(ObjectProperty objectProperty, Description description);

	/**
	 * A factory method for creating an existentially quantified object property description.
	 * 
	 * @param objectProperty an object property in existential quantification
	 * @param description a description in existential quantification
	 * @return an existentially quantified description
	 */
	public ObjectSome objectSome(ObjectProperty objectProperty, Description description);

	/**
	 * A factory method for creating a cardinality restriction on an object property.
	 * 
	 * @param min the minimal allowed number of object property values
	 * @param max the maximal allowed number of object property values
	 * @param objectProperty the object property to which the restriction will be applied
	 * @param description the class to which a value of the object property must belong (in order to be considered)
	 * @return a cardinality restriction description
	 */
	public ObjectCardinality objectCardinality(int min, int max, ObjectProperty objectProperty, Description description);

	/**
	 * A factory method for creating an SubClassOf axioms with the specified subClass and superClass. 
	 * 
	 * @param subClass the sub-description in the created axiom
	 * @param superClass the super-description in the created axiom
	 * @return the created subClass axiom
	 */
	public SubClassOf subClassOf(Description subClass, Description superClass);
	
	/**
	 * A factory method for creating an EquivalentClasses axioms with the specified components. 
	 * 
	 * @param descriptions a collection of equivalent classes
	 * @return the created axiom
	 */
	public EquivalentClasses equivalentClasses(Collection<Description> descriptions);

	/**
	 * A factory method for creating an EquivalentClasses axioms with the specified components. 
	 * 
	 * @param descriptions a collection of equivalent classes
	 * @return the created axiom
	 */
	public EquivalentClasses equivalentClasses(Description... descriptions);

	/**
	 * A factory method for creating an DisjointClasses axioms with the specified components. 
	 * 
	 * @param descriptions a collection of pairwise disjoint classes
	 * @return the created axiom
	 */
	public DisjointClasses disjointClasses(Collection<Description> descriptions);

	/**
	 * A factory method for creating an DisjointClasses axioms with the specified components. 
	 * 
	 * @param descriptions a collection of pairwise disjoint classes
	 * @return the created axiom
	 */
	public DisjointClasses disjointClasses(Description... descriptions);

	/**
	 * A factory method for creating an axiom for assigning data property attributes.
	 * 
	 * @param dataProperty a data property to which the axiom is applied
	 * @param attributes attributes to assign to the property
	 * @return the created axiom
	 */
	public DataPropertyAttribute dataPropertyAttribute(DataProperty dataProperty, int attributes);

	/**
	 * A factory method for creating an axiom for specifying domains of data properties.
	 * 
	 * @param dataProperty a data property to which the axiom is applied
	 * @param domain the domain of the property
	 * @return the created axiom
	 */
	public DataPropertyDomain dataPropertyDomain(DataProperty dataProperty, Description domain);

	/**
	 * A factory method for creating an axiom for specifying ranges of data properties.
	 * 
	 * @param dataProperty a data property to which the axiom is applies
	 * @param range the range of the property
	 * @return the created axiom
	 */
	public DataPropertyRange dataPropertyRange(DataProperty dataProperty, DataRange range);

	/**
	 * A factory method for creating an axiom for specifying sub data properties. 
	 * 
	 * @param subDataProperty the sub property in the axiom
	 * @param superDataProperty the super property in the axiom
	 * @return the created axiom indicating that <tt>subDataProperty</tt> is a sub-property of 
	 * <tt>superDataProperty</tt>
	 */
	public SubDataPropertyOf subDataPropertyOf(DataProperty subDataProperty, DataProperty superDataProperty);
	
	/**
	 * A factory method for creating an equivalent data properties axiom. 
	 * 
	 * @param dataProperties the data properties in the axiom
	 * @return the created axiom
	 */
	public EquivalentDataProperties equivalentDataProperties(Collection<DataProperty> dataProperties);
	
	/**
	 * A factory method for creating an equivalent data properties axiom. 
	 * 
	 * @param dataProperties the data properties in the axiom
	 * @return the created axiom
	 */
	public EquivalentDataProperties equivalentDataProperties(DataProperty ... dataProperties);
	
	/**
	 * A factory method for creating an axiom for assigning object property attributes.
	 * 
	 * @param objectProperty an object property to which the axiom is applied
	 * @param attributes the attributes to assign to the property
	 * @return the created axiom
	 */
	public ObjectPropertyAttribute objectPropertyAttribute(ObjectProperty objectProperty, int attributes);

	/**
	 * A factory method for creating an axiom for specifying domains of object properties.
	 * 
	 * @param objectProperty an object property to which the axiom is applied
	 * @param domain the domain of the property
	 * @return the created axiom
	 */
	public ObjectPropertyDomain objectPropertyDomain(ObjectProperty objectProperty, Description domain);

	/**
	 * A factory method for creating an axiom for specifying ranges of object properties.
	 * 
	 * @param objectProperty an object property to which the axiom is applies
	 * @param range the range of the property
	 * @return the created axiom
	 */
	public ObjectPropertyRange objectPropertyRange(ObjectProperty objectProperty, Description range);

	/**
	 * A factory method for creating an axiom for specifying sub object properties. 
	 * 
	 * @param subObjectProperty the sub property in the axiom
	 * @param superObjectProperty the super property in the axiom
	 * @return the created axiom indicating that <tt>subObjectProperty</tt> is a sub-property of 
	 * <tt>superObjectProperty</tt>
	 */
	public SubObjectPropertyOf subObjectPropertyOf(ObjectProperty subObjectProperty, ObjectProperty superObjectProperty);

	/**
	 * A factory method for creating an equivalent object properties axiom. 
	 * 
	 * @param objectProperties the object properties in the axiom
	 * @return the created axiom
	 */
	public EquivalentObjectProperties equivalentObjectProperties(Collection<ObjectProperty> objectProperties);

	/**
	 * A factory method for creating an equivalent object properties axiom. 
	 * 
	 * @param objectProperties the object properties in the axiom
	 * @return the created axiom
	 */
	public EquivalentObjectProperties equivalentObjectProperties(ObjectProperty ... objectProperties);
	
	/**
	 * A factory method for creating an axiom denoting that two object properties are inverse to each other. 
	 * 
	 * @param objectProperty1 the first inverse object property
	 * @param objectProperty2 the second inverse object property 
	 * @return the created axiom
	 */
	public InverseObjectProperties inverseObjectProperties(ObjectProperty objectProperty1, ObjectProperty objectProperty2);
		
	/**
	 * A factory method for stating that individuals represent the same object. 
	 * 
	 * @param individuals a collection of individuals that need to be the same
	 * @return an axiom indicating that all individuals in <tt>individuals</tt> represent the same object
	 */
	public SameIndividual sameIndividual(Collection<Individual> individuals);

	/**
	 * A factory method for stating that individuals represent the same object. 
	 * 
	 * @param individuals a collection of individuals that need to be the same
	 * @return an axiom indicating that all individuals in <tt>individuals</tt> represent the same object
	 */
	public SameIndividual sameIndividual(Individual ... individuals);
	
	/**
	 * A factory method for stating that individuals represent different objects. 
	 * 
	 * @param individuals a collection of individuals that need to be different
	 * @return an axiom indicating that all individuals in <tt>individuals</tt> represent different objects.
	 */
	public DifferentIndividuals differentIndividuals(Collection<Individual> individuals);
	
	/**
	 * A factory method for stating that individuals represent different objects.
	 * 
	 * @param individuals a collection of individuals that need to be different. 
	 * @return an axiom indicating that all individuals in <tt>individuals</tt> represent different objects.
	 */
	public DifferentIndividuals differentIndividuals(Individual ... individuals);

	/**
	 * A factory method for creating an axiom stating that a particular individual belongs to a given class. 
	 * 
	 * @param description a description representing a class the individual belongs to
	 * @param individual an individual belonging to the class
	 * @return an axiom for the membership
	 */
	public ClassMember classMember(Description description, Individual individual);

	/**
	 * A factory method for creating an axiom stating that an individual and a literal belong to a data property. 
	 * 
	 * @param dataProperty the data property in which the fact is stated
	 * @param individual the first component of the property member
	 * @param literal the second component of the property member (a literal)
	 * @return an axiom for the membership
	 */
	public DataPropertyMember dataPropertyMember(DataProperty dataProperty, Individual individual, Object literal);

	/**
	 * A factory method for creating an axiom stating that a pair of individuals belongs to an object property. 
	 * 
	 * @param objectProperty the object property in which the fact is stated
	 * @param individual1 the first component of the property member
	 * @param individual2 the second component of the property member
	 * @return an axiom for the membership
	 */
	public ObjectPropertyMember objectPropertyMember(ObjectProperty objectProperty, Individual individual1, Individual individual2);

	/**
	 * A factory method for creating an annotation on an entity in the ontology.
	 * 
	 * @param annotationProperty an annotation property used in the annotation
	 * @param entity the entity to which the annotation applies
	 * @param annotationValue the annotation value (a literal) to assign to the property
	 * @return the created annotation
	 */
	public Annotation annotation(AnnotationProperty annotationProperty, OWLEntity entity, Object annotationValue);

	/**
	 * A factory method for creating a deprecation axiom.
	 * 
	 * @param entity the entity that should be deprecated
	 * @return the deprecation axiom
	 */
	public Deprecation deprecation(OWLEntity entity);

	/**
	 * Parse description from a reader.  
	 * 
	 * @param reader the reader containing a description
	 * @param namespaces a set of namespaces used in prefixing symbols in the parsed description
	 * @return the parsed description
	 * @throws KAON2Exception if an error occurs during parsing
	 */
	public Description description(Reader reader, Namespaces namespaces) throws KAON2Exception;

	/**
	 * Parse description from a string. 
	 * 
	 * @param data a string containing the description
	 * @param namespaces a set of namespaces used in prefixing symbols in the parsed description
	 * @return the parsed description
	 * @throws KAON2Exception if an error occurs during parsing
	 */
	public Description description(String data, Namespaces namespaces) throws KAON2Exception;

	/**
	 * Parse formula from a reader. 
	 * 
	 * @param reader the reader containing a formula
	 * @param namespaces a set of namespaces used in prefixing symbols in the parsed formula
	 * @return the parsed formula
	 * @throws KAON2Exception if an error occurs during parsing
	 */
	public Formula formula(Reader reader, Namespaces namespaces) throws KAON2Exception;

	/**
	 * Parse formula from a string. 
	 * 
	 * @param data a string containing the formula
	 * @param namespaces a set of namespaces used in prefixing symbols in the parsed formula
	 * @return the parsed formula
	 * @throws KAON2Exception if an error occurs during parsing
	 */
	public Formula formula(String data, Namespaces namespaces) throws KAON2Exception;

	/**
	 * Parses an axiom from a reader.
	 * 
	 * @param reader the reader containing the axiom
	 * @param namespaces a set of namespaces used in prefixing symbols in the parsed formula
	 * @return the parsed axiom
	 * @throws KAON2Exception if an error occurs during parsing
	 */
	public Axiom axiom(Reader reader, Namespaces namespaces) throws KAON2Exception;
	
	/**
	 * Parses an axiom from a string. 
	 * 
	 * @param text a string containing the axiom
	 * @param namespaces a set of namespaces used in prefixing symbols in the parsed formula
	 * @return the parsed axiom
	 * @throws KAON2Exception if an error occurs during parsing
	 */
	public Axiom axiom(String text, Namespaces namespaces) throws KAON2Exception;

	/**
	 * Parse axioms from a reader. 
	 * 
	 * @param reader the reader containing the axioms
	 * @param namespaces a set of namespaces used in prefixing symbols in the parsed axioms
	 * @return an iterator for the parsed axioms
	 * @throws KAON2Exception if an error occurs during parsing
	 */
	public AxiomIterator axioms(Reader reader, Namespaces namespaces) throws KAON2Exception;
	
	/**
	 * Used to iterate over axioms as they are parsed by the parser. 
	 */
	public interface AxiomIterator {
		/**
		 * @return true if there are more axioms available; false otherwise
		 */
		public boolean hasNext();
		
		/**
		 * Parses an axiom from the stream managed by this iterator.
		 * 
		 * @return the parsed axiom
		 * @throws KAON2Exception if an error occurs during parsing
		 */
		public Axiom next() throws KAON2Exception;
	}
}
