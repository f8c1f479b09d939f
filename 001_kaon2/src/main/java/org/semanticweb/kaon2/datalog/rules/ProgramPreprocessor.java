package org.semanticweb.kaon2.datalog.rules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.logic.Constant;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.NonOWLPredicate;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.Datatype;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.datalog.ExtensionalManager;
import org.semanticweb.kaon2.datalog.PredicateInfo;
import org.semanticweb.kaon2.datalog.builtins.Identity;
import org.semanticweb.kaon2.datalog.equality.EqualityPredicateExtension;
import org.semanticweb.kaon2.datalog.memory.MemoryExtensionalDatabase;

/**
 * Rule program preprocessor for KAON2's bottom-up reasoning algorithms.
 */
public class ProgramPreprocessor {
    
    /**
     * Prefix for all replacement predicates 
     */
    protected static final String REPLACEMENT_PREFIX="int$";
    /**
     * Prefix for predicates introduce for constants to reduce equalities 
     */
    protected static final String PREDICATES_FOR_CONSTANTS="http://kaon2.semanticweb.org/internal#predicateForConstant";
    
    protected final ExtensionalManager m_extensionalManager;    
    protected final List<Rule> m_rules;
    protected final List<Rule> m_preprocessedRules;
    protected final Map<Predicate,LiteralReplacer> m_literalReplacers;
    protected final Map<Object,Predicate> m_predicatesForConstants; 
    protected MemoryExtensionalDatabase m_predicatesForConstantsDatabase;
    
    /**
     * Create a new preprocessor and preprocess the specified rules.
     * 
     * @param extensionalManager the extensional manager to access any extensional predicates 
     * @param rules the rules to preprocess
     * @throws KAON2Exception 
     */
    public ProgramPreprocessor(ExtensionalManager extensionalManager,List<Rule> rules) throws KAON2Exception {
        this(extensionalManager,rules,false);
        doPreprocessing();
    }

    /**
     * Create a new preprocessor without preprocessing the specified rules.
     * 
     * @param extensionalManager the extensional manager to access any extensional predicates 
     * @param rules the rules to preprocess
     * @param dummyValue unused; distinguishes this constructor from the public one
     */
    protected ProgramPreprocessor(ExtensionalManager extensionalManager,List<Rule> rules,boolean dummyValue) {
        m_extensionalManager=extensionalManager;
        m_rules=rules;
        m_preprocessedRules=new ArrayList<Rule>();
        m_literalReplacers=new HashMap<Predicate,LiteralReplacer>();
        m_predicatesForConstants=new HashMap<Object,Predicate>(); 
    }
    
    /**
     * Preprocess this rule input.
     * 
     * @throws KAON2Exception
     */
    protected void doPreprocessing() throws KAON2Exception {
        boolean equalityUsed=computeReplacements();
        transformRules(equalityUsed);
        importExtensions(equalityUsed);
        if (equalityUsed)
            axiomatizeEquality();
    } // doPreprocessing
    
    /**
     * @return the predicates-for-constants database where all constants mapped from predicates introduced for constants 
     */
    public MemoryExtensionalDatabase getPredicatesForConstantsDatabase() {
        return m_predicatesForConstantsDatabase;
    }
    
    /**
     * @return the preprocessed rules
     */
    public List<Rule> getPreprocessedRules() {
        return m_preprocessedRules;
    } // getPreprocessedRules
    
    /**
     * @param predicate a predicate
     * @return the corresponding replacement predicate in the computed program
     */
    public Predicate getReplacementPredicate(Predicate predicate) {
        LiteralReplacer replacer=m_literalReplacers.get(predicate);
        if (replacer instanceof IntLiteralReplacer) {
            IntLiteralReplacer intReplacer=(IntLiteralReplacer)replacer;
            return intReplacer.m_replacementPredicate;
        } else
            return predicate;
    } // getReplacementPredicate
    
    /**
     * Compute replacements for all literals in this rule input.
     *  
     * @return whether equality is being used, i.e., whether this rule input contains <code>equal[]</code> head literals or <code>notEqual[]</code> body literals, or an extension for <code>equal[]</code> exists
     * @throws KAON2Exception if some rules use functional terms which are not supported
     */
    protected boolean computeReplacements() throws KAON2Exception {
        boolean equalityUsed=false;
        // determine all predicates occurring in the head of some rule (IDB predicates) and all predicates occurring anywhere
        Set<Predicate> headPredicates=new HashSet<Predicate>();
        Set<Predicate> allPredicates=new HashSet<Predicate>();
        for (Rule rule : m_rules) {
            for (int i=0;i<rule.getHeadLength();i++) {
                Literal headLiteral=rule.getHeadLiteral(i);
                assertNoFunctionalTerms(headLiteral);
                Predicate predicate=headLiteral.getPredicate();
                if (KAON2Manager.factory().equal().equals(predicate)) 
                    equalityUsed=true;
                headPredicates.add(predicate);
                allPredicates.add(predicate);
            }
            for (int i=0;i<rule.getBodyLength();i++) {
                Literal bodyLiteral=rule.getBodyLiteral(i);
                assertNoFunctionalTerms(bodyLiteral);
                Predicate predicate=bodyLiteral.getPredicate();
                if (KAON2Manager.factory().notEqual().equals(predicate)) 
                    equalityUsed=true;
                allPredicates.add(predicate);
            }
        }
        allPredicates.remove(KAON2Manager.factory().equal());
        allPredicates.remove(KAON2Manager.factory().notEqual());
        allPredicates.remove(KAON2Manager.factory().hu());
        
        if (extensionExistsFor(KAON2Manager.factory().equal()))
            equalityUsed=true;
        
        m_literalReplacers.put(KAON2Manager.factory().hu(),IdentityLiteralReplacer.INSTANCE);
        m_literalReplacers.put(KAON2Manager.factory().equal(),new IntLiteralReplacer(KAON2Manager.factory().equal()));
        for (Predicate predicate : allPredicates) {
            if (isBuiltIn(predicate))  // built-ins are never replaced
                m_literalReplacers.put(predicate,IdentityLiteralReplacer.INSTANCE);
            else {
                if (!equalityUsed && !headPredicates.contains(predicate)) {
                    // without equality, predicates that are never derived get the EDB replacer
                    m_literalReplacers.put(predicate,getReplacerForEDBPredicateNoEquality(predicate));
                } else {
                    m_literalReplacers.put(predicate,new IntLiteralReplacer(predicate));
                }
            }
        } // for
        
        return equalityUsed;
    }
    
    /**
     * Check whether the given literal contains any functional terms, which are not supported.
     * 
     * @param literal a literal
     * @throws KAON2Exception if the given literal is not supported
     */
    protected void assertNoFunctionalTerms(Literal literal) throws KAON2Exception {
        for (int i=0;i<literal.getArity();i++) {
            if (literal.isArgumentBoundToFunctionalTerm(i)) 
                throw new KAON2Exception("Function symbols are not supported for inferencing.");            
        }
    }
    
    /**
     * Get the literal replacer for a predicate that is occurs only in the EDB, i.e., none of its facts is derived.
     * 
     * @param predicate the predicate
     * @return the literal replacer for the predicate
     */
    protected LiteralReplacer getReplacerForEDBPredicateNoEquality(Predicate predicate) {
        return IdentityLiteralReplacer.INSTANCE;
    } // getReplacerForEDBPredicateNoEquality
    
    /**
     * @param equalityUsed 
     * Transform all rules.
     */
    protected void transformRules(boolean equalityUsed) {
        for (Rule rule : m_rules) 
            transformConjunctiveRule(rule,equalityUsed);        
    } // transformRules

    /**
     * @param equalityUsed 
     * Transform a conjunctive rule, i.e., a rule in which the head is interpreted conjunctively, into disjunctive ones. 
     */
    protected void transformConjunctiveRule(Rule rule,boolean equalityUsed) {
        if (rule.isHeadConjunctive() && rule.getHeadLength()>1) {
            for (int i=0;i<rule.getHeadLength();i++) {
                transformDisjunctiveRule(rule.replaceHeadOrBody(new Formula[] { rule.getHeadFormula(i) }, null),equalityUsed);
            }
        } else
            transformDisjunctiveRule(rule,equalityUsed);        
    } // transformConjunctiveRule

    /**
     * @param equalityUsed  
     * Transform a disjunctive rule, i.e., a rule in which the head is interpreted disjunctively, and add it unless it is a tautology.
     */
    protected void transformDisjunctiveRule(Rule rule,boolean equalityUsed) {
        rule=replacePredicates(rule,equalityUsed);
        rule=resolveNegativeEqualityLiterals(rule,equalityUsed);
        rule=normalizeRule(rule);
        if (!rule.isTautology()) 
            m_preprocessedRules.add(rule);
    } // transformDisjunctiveRule

    /**
     * Replace the predicates of all literals using the literal replacers and move <code>notEqual</code> literals to the opposite side as <code>equal</code> literals. 
     *  
     * @param rule
     * @param equalityUsed 
     * @return the rewritten rule
     */
    protected Rule replacePredicates(Rule rule,boolean equalityUsed) {
        List<Literal> headLiterals=new ArrayList<Literal>();
        List<Literal> bodyLiterals=new ArrayList<Literal>();
        for (int i=0;i<rule.getHeadLength();i++) {
            Literal headLiteral=rule.getHeadLiteral(i);
            if (KAON2Manager.factory().notEqual().equals(headLiteral.getPredicate())) 
                bodyLiterals.add(getReplacedLiteral(headLiteral,KAON2Manager.factory().equal(),equalityUsed,false,i,bodyLiterals));
            else
                headLiterals.add(getReplacedLiteral(headLiteral,headLiteral.getPredicate(),equalityUsed,true,i,bodyLiterals));
        } // for
        for (int i=0;i<rule.getBodyLength();i++) {
            Literal bodyLiteral=rule.getBodyLiteral(i);
            if (KAON2Manager.factory().notEqual().equals(bodyLiteral.getPredicate())) 
                headLiterals.add(getReplacedLiteral(bodyLiteral,KAON2Manager.factory().equal(),equalityUsed,true,i,bodyLiterals));
            else
                bodyLiterals.add(getReplacedLiteral(bodyLiteral,bodyLiteral.getPredicate(),equalityUsed,false,i,bodyLiterals));
        } // for
        return KAON2Manager.factory().rule(headLiterals,rule.isHeadConjunctive(),bodyLiterals);
    } // replacePredicates
    
    /**
     * Get the replaced literal for a supplied literal. In addition, specialized literals are introduced into the supplied body literal list.
     *  
     * @param literal the literal (which may also be a head literal and thus be negated)
     * @param predicate the predicate whose replacer is used, which is usually identical to the one in the literal, but it may be changed, e.g., from <code>notEqual</code> to <code>equal</code>
     * @param equalityUsed
     * @param isHead
     * @param index 
     * @param bodyLiterals the list for extracted body literals 
     * @return the appropriately replaced literal
     */
    public Literal getReplacedLiteral(Literal literal,Predicate predicate,boolean equalityUsed,boolean isHead,int index,List<Literal> bodyLiterals) {
        Literal replacedLiteral=m_literalReplacers.get(predicate).getReplacedLiteral(literal);
        if (equalityUsed && hasConstantArguments(replacedLiteral)) {
            // if equality is being used, extract and replace constants 
            Term[] terms=new Term[replacedLiteral.getArity()];
            
            for (int i=0;i<terms.length;i++) {
                Term term=replacedLiteral.getArgument(i);
                if (term instanceof Constant && shouldExtractConstant(replacedLiteral,i)) {
                    Variable variable=KAON2Manager.factory().variable((isHead?"H":"B")+index+"$"+i);
                    terms[i]=variable;
                    Predicate pred=getPredicateForConstant(((Constant)term).getValue());
                    bodyLiterals.add(KAON2Manager.factory().literal(true,pred,variable));
                } else
                    terms[i]=term;                
            } // for
            replacedLiteral=KAON2Manager.factory().literal(replacedLiteral.isPositive(),replacedLiteral.getPredicate(),terms);
        } // if
        return replacedLiteral;
    }
    
    /**
     * Check whether the given constant argument of the given literal should be extracted into a separate body literal.
     * 
     * @param literal a literal
     * @param index an argument index
     * @return <code>true</code> if the specified constant argument should be extracted into a separate body literal
     */
    protected boolean shouldExtractConstant(Literal literal,int index) {
        if (index==0) {
            // do not extract the first argument of the internal evaluate and ifTrue predicates
            Predicate predicate=literal.getPredicate();
            if (predicate instanceof NonOWLPredicate) {
                String uri=((NonOWLPredicate)predicate).getURI();
                if ("http://kaon2.semanticweb.org/internal#evaluate".equals(uri) || "http://kaon2.semanticweb.org/internal#ifTrue".equals(uri)) 
                    return false;
            } // if
        } // if
        return true;
    }

    /**
     * @param literal some literal
     * @return whether the specified literal has constant arguments - note that this does not include any functional terms
     */
    protected boolean hasConstantArguments(Literal literal) {
        for (int i=0;i<literal.getArity();i++) {
            if (literal.getArgumentConstant(i)!=null)
                return true;
        } // for
        return false;
    } // hasConstantArguments
    
    /**
     * @param constant a constant
     * @return a predicate for the given constant
     */
    protected Predicate getPredicateForConstant(Object constant) {
        Predicate result;
        if (m_predicatesForConstants.containsKey(constant))
            result=m_predicatesForConstants.get(constant);
        else {
            if (m_predicatesForConstantsDatabase==null)
                m_predicatesForConstantsDatabase=new MemoryExtensionalDatabase();
            
            NonOWLPredicate predicateForConstant=KAON2Manager.factory().nonOWLPredicate(PREDICATES_FOR_CONSTANTS+m_predicatesForConstants.size(),1);
            m_predicatesForConstantsDatabase.createPredicateExtension(predicateForConstant,false).addTuple(new Object[] { constant } );
            
            result=KAON2Manager.factory().nonOWLPredicate(REPLACEMENT_PREFIX+PREDICATES_FOR_CONSTANTS+m_predicatesForConstants.size(),1);
            m_predicatesForConstants.put(constant,result);
            
            Variable x=KAON2Manager.factory().variable("X");
            Rule rule=KAON2Manager.factory().rule(
                    KAON2Manager.factory().literal(true,result,x),
                    new Formula[] { KAON2Manager.factory().literal(true,predicateForConstant,x) }
            );
            m_preprocessedRules.add(rule);
            Variable y=KAON2Manager.factory().variable("Y");
            rule=KAON2Manager.factory().rule(
                    KAON2Manager.factory().literal(true,result,x),
                    new Formula[] { 
                            KAON2Manager.factory().literal(true,predicateForConstant,y), 
                            KAON2Manager.factory().literal(true,EqualityPredicateExtension.EQUAL_REPLACEMENT,x,y) 
                    }
            );
            m_preprocessedRules.add(rule);
        }
        return result;
    }
    
    /**
     * @param rule some rule
     * @param equalityUsed whether equality is being used
     * @return the resulting rule
     */
    protected Rule resolveNegativeEqualityLiterals(Rule rule,boolean equalityUsed) {
        // go through the rule backwards in order to remove any <not equal> or <equal> literals
        for (int i=rule.getBodyLength()-1;i>=0;i--) {
            Literal literal=rule.getBodyLiteral(i);
            if (EqualityPredicateExtension.EQUAL_REPLACEMENT.equals(literal.getPredicate())) {
                Term arg0=literal.getArgument(0);
                Term arg1=literal.getArgument(1);
                if (literal.isPositive()) {
                    if (arg0 instanceof Variable)
                        rule=applyReplacementAndResolve(rule,(Variable)arg0,arg1,i);
                    else if (arg1 instanceof Variable)
                        rule=applyReplacementAndResolve(rule,(Variable)arg1,arg0,i);
                    else if (arg0.equals(arg1)) 
                        rule=applyReplacementAndResolve(rule,null,null,i);
                } else { // negative literal
                    List<Literal> resultBody=new ArrayList<Literal>(rule.getBodyLength()+1);
                    for (int j=0;j<i;j++)
                        resultBody.add(rule.getBodyLiteral(j));
                    // if arg0 and arg1 are identical, the literal is dropped
                    if (!arg0.equals(arg1)) {
                        resultBody.add(KAON2Manager.factory().literal(false,Identity.IDENTITY,literal.getArguments()));
                        // if equality is being used, keep the equal literal
                        if (equalityUsed) 
                            resultBody.add(literal);
                    }
                    for (int j=i+1;j<rule.getBodyLength();j++)
                        resultBody.add(rule.getBodyLiteral(j));
                    Literal[] body=new Literal[resultBody.size()];
                    resultBody.toArray(body);
                    rule=rule.replaceHeadOrBody(null,body);
                } // if
            } // if
        } // for
        
        return rule;
    } // resolveNegativeEqualityLiterals
    
    /**
     * Replace all occurrences of the specified variable with the given term and remove the literal at the specified index. If <code>term</code> and <code>variable</code> are <code>null</code>, this just simple removes the literal at the specified index from the rule.
     * 
     * @param rule a rule
     * @param variable a variable, or <code>null</code>
     * @param term  some term, or <code>null</code>
     * @param index the index of the literal to remove
     * @return the resulting rule with a disjunctive head
     */
    protected Rule applyReplacementAndResolve(Rule rule,Variable variable,Term term,int index) {
        Literal[] head=new Literal[rule.getHeadLength()];
        for (int j=rule.getHeadLength()-1;j>=0;j--)
            head[j]=applyReplacement(rule.getHeadLiteral(j),variable,term);
        Literal[] body=new Literal[rule.getBodyLength()-1];
        for (int j=0;j<index;j++)
            body[j]=applyReplacement(rule.getBodyLiteral(j),variable,term);
        for (int j=index+1;j<rule.getBodyLength();j++)
            body[j-1]=applyReplacement(rule.getBodyLiteral(j),variable,term);
        return KAON2Manager.factory().rule(head,false,body);        
    } // applyReplacementAndResolve
    
    /**
     * Replace all occurrences of the specified variable with the given term in the specified literal. 
     * 
     * @param literal a literal
     * @param variable the variable to replace
     * @param term  the replacing term
     * @return the modified literal
     */
    protected Literal applyReplacement(Literal literal,Variable variable,Term term) {
        int arity=literal.getArity();
        for (int i=0;i<arity;i++) {
            Variable argumentVariable=literal.getArgumentVariable(i);
            if (argumentVariable!=null && argumentVariable.equals(variable)) {
                Term[] newArguments=new Term[literal.getArity()];
                for (int j=0;j<newArguments.length;j++) {
                    Term argument=literal.getArgument(j);
                    if (argument.equals(variable))
                        newArguments[j]=term;
                    else
                        newArguments[j]=argument;
                } // for
                return KAON2Manager.factory().literal(literal.isPositive(),literal.getPredicate(),newArguments);
            }
        }
        return literal;
    } // applyReplacement
    
    /**
     * Transform the given rule into normalized form, i.e., introduce <code>hu</code> body literals for any variables in the head which are not bound by the body and remove literal duplicates.
     * 
     * @param rule a rule
     * @return the normalized rule
     */
    protected Rule normalizeRule(Rule rule) {
        Set<Literal> headLiterals=new LinkedHashSet<Literal>();
        Set<Literal> bodyLiterals=new LinkedHashSet<Literal>();
        Set<Variable> unboundVariables=new LinkedHashSet<Variable>();
        for (int i=0;i<rule.getHeadLength();i++) {
            Literal headLiteral=rule.getHeadLiteral(i);
            headLiterals.add(headLiteral);
            for (int j=0;j<headLiteral.getArity();j++) {
                Variable variable=headLiteral.getArgumentVariable(j);
                if (variable!=null)
                    unboundVariables.add(variable);
            }
        }
        for (int i=0;i<rule.getBodyLength();i++) {
            Literal bodyLiteral=rule.getBodyLiteral(i);
            bodyLiterals.add(bodyLiteral);
            for (int j=0;j<bodyLiteral.getArity();j++) {
                Variable variable=bodyLiteral.getArgumentVariable(j);
                if (variable!=null)
                    unboundVariables.remove(variable);
            }
        }
        if (!unboundVariables.isEmpty()) {
            for (Variable variable : unboundVariables)
                bodyLiterals.add(KAON2Manager.factory().literal(true,KAON2Manager.factory().hu(),variable));
        }
        Literal[] head=new Literal[headLiterals.size()];
        headLiterals.toArray(head);
        Literal[] body=new Literal[bodyLiterals.size()];
        bodyLiterals.toArray(body);
        return KAON2Manager.factory().rule(head,false,body);
    } // normalizeRule

    /**
     * Import all extensions and add appropriate rules that copy the data into the relation corresponding to the replaced predicate. 
     * 
     * @param equalityUsed
     * @throws KAON2Exception
     */
    protected void importExtensions(boolean equalityUsed) throws KAON2Exception {
        // compute the rules copying existing extensions into the replacement predicates
        List<Rule> newRules=new ArrayList<Rule>();
        for (LiteralReplacer literalReplacer : m_literalReplacers.values()) {
            if (literalReplacer instanceof IntLiteralReplacer) {
                IntLiteralReplacer replacer=(IntLiteralReplacer)literalReplacer;
                if (extensionExistsFor(replacer.m_predicate)) {
                    newRules.clear();                    
                    importExtension(replacer.m_predicate,replacer.m_replacementPredicate,newRules);
                    m_preprocessedRules.addAll(newRules);
                    if (equalityUsed) {
                        for (Rule rule : newRules) {                        
                            if (!EqualityPredicateExtension.EQUAL_REPLACEMENT.equals(rule.getHeadLiteral(0).getPredicate()))
                                generateEqualityReplacementsForExtensionRule(rule);
                        }
                    } // if
                } // if
            } // if
        }
        if (extensionExistsFor(KAON2Manager.factory().notEqual()))
            importNotEqualityExtension(m_preprocessedRules);
    } // importExtensions
    
    /**
     * Import the extension into a newly introduced predicate by a rule copying all tuples of the source predicate into the target predicate.
     * 
     * @param sourcePredicate the predicate that has to be imported
     * @param targetPredicate the internal predicate that is introduced
     * @param result the list into which any newly computed rules have to be added
     * @throws KAON2Exception 
     */
    protected void importExtension(Predicate sourcePredicate,Predicate targetPredicate,List<Rule> result) throws KAON2Exception {
        int arity=sourcePredicate.getArity();
        Variable[] variables=new Variable[arity];
        for (int i=0;i<arity;i++)
            variables[i]=KAON2Manager.factory().variable("X"+i);

        Literal head=KAON2Manager.factory().literal(true,targetPredicate,variables);
        Literal body=KAON2Manager.factory().literal(true,sourcePredicate,variables);
        result.add(KAON2Manager.factory().rule(head,new Formula[] { body }));
    } // importExtension
    
    /**
     * Create the axiomatization of not equal from the one for equal.
     * 
     * @param result the vector of rules / formulas that is extended
     */
    protected void importNotEqualityExtension(List<Rule> result) {
        Variable X=KAON2Manager.factory().variable("X");
        Variable Y=KAON2Manager.factory().variable("Y");
        Variable[] variables=new Variable[] { X,Y };
        Literal notEqual=KAON2Manager.factory().literal(true,KAON2Manager.factory().notEqual(),variables);
        Literal equal=KAON2Manager.factory().literal(true,EqualityPredicateExtension.EQUAL_REPLACEMENT,variables);
        
        result.add(KAON2Manager.factory().rule(NO_LITERALS,true,new Formula[] { notEqual,equal }));
        
        notEqual=KAON2Manager.factory().literal(true,KAON2Manager.factory().notEqual(),X,X);
        result.add(KAON2Manager.factory().rule(NO_LITERALS,true,new Formula[] { notEqual }));
    } // importNotEqualityExtension
    protected static final Literal[] NO_LITERALS=new Literal[0];

    /**
     * Add symmetry and transitivity of {@link EqualityPredicateExtension#EQUAL_REPLACEMENT}.
     */
    protected void axiomatizeEquality() {
        Variable X=KAON2Manager.factory().variable("X");
        Variable Y=KAON2Manager.factory().variable("Y");
        Variable Z=KAON2Manager.factory().variable("Z");

        // symmetry
        Literal body=KAON2Manager.factory().literal(true,EqualityPredicateExtension.EQUAL_REPLACEMENT,X,Y);
        Literal head=KAON2Manager.factory().literal(true,EqualityPredicateExtension.EQUAL_REPLACEMENT,Y,X);
        Rule rule=KAON2Manager.factory().rule(body,new Formula[] { head });
        m_preprocessedRules.add(rule);
        
        // transitivity
        head=KAON2Manager.factory().literal(true,EqualityPredicateExtension.EQUAL_REPLACEMENT,X,Z);
        body=KAON2Manager.factory().literal(true,EqualityPredicateExtension.EQUAL_REPLACEMENT,Y,Z);
        Literal body2=KAON2Manager.factory().literal(true,EqualityPredicateExtension.EQUAL_REPLACEMENT,X,Y);
        rule=KAON2Manager.factory().rule(head,new Formula[] { body2, body });
        m_preprocessedRules.add(rule);
    } // axiomatizeEquality
    
    /**
     * For the given extension import rule, generate rules deriving the head for any terms equal to the variables in the head.
     * 
     * @param rule a rule
     */
    protected void generateEqualityReplacementsForExtensionRule(Rule rule) {
        Literal headLiteral=rule.getHeadLiteral(0);
        for (int i=0;i<headLiteral.getArity();i++) {
            Variable variable=headLiteral.getArgumentVariable(i);
            if (variable!=null) {
                Variable replacement=KAON2Manager.factory().variable("R$"+variable.getVariableName());
                Term[] newArguments=headLiteral.getArguments().clone();
                newArguments[i]=replacement;
                Literal newHeadLiteral=KAON2Manager.factory().literal(
                        headLiteral.isPositive(),
                        headLiteral.getPredicate(),
                        newArguments
                );
                Literal[] body=new Literal[rule.getBodyLength()+1];
                for (int j=0;j<rule.getBodyLength();j++)
                    body[j]=rule.getBodyLiteral(j);
                body[rule.getBodyLength()]=KAON2Manager.factory().literal(
                        true,
                        EqualityPredicateExtension.EQUAL_REPLACEMENT,
                        variable,
                        replacement
                );
                Rule replacedRule=KAON2Manager.factory().rule(newHeadLiteral,body);
                m_preprocessedRules.add(replacedRule);
            } // if
        } // for i
    } // generateEqualityReplacementsForExtensionRule

    /**
     * @param predicate a predicate
     * @return whether some extension for the given predicate exists
     * @throws KAON2Exception
     */
    protected boolean extensionExistsFor(Predicate predicate) throws KAON2Exception {
        return m_extensionalManager.getPredicateInfo(predicate)!=null;
    } // extensionExistsFor
    
    /**
     * @param predicate an extensional predicate
     * @return true if a built-in was defined for the predicate
     * @throws KAON2Exception if query failed
     */
    protected boolean isBuiltIn(Predicate predicate) throws KAON2Exception{
        PredicateInfo predicateInfo=m_extensionalManager.getPredicateInfo(predicate);
        if (predicateInfo!=null)
            return predicateInfo.isBuiltIn();
        else
            return false;
    }
    
    /**
     * Some helper class for general literal replacement.
     */
    protected interface LiteralReplacer {
        
        /**
         * Get the replaced literal.
         * 
         * @param literal the original literal
         * @return the replaced literal
         */
        public Literal getReplacedLiteral(Literal literal);
        
    } // LiteralReplacer

    /**
     * A literal replacer that just returns its input literal 	
     */
    protected static class IdentityLiteralReplacer implements LiteralReplacer {

        /**
         * An instance of the class.
         */
        public static final LiteralReplacer INSTANCE=new IdentityLiteralReplacer();
        
        @Override
        public Literal getReplacedLiteral(Literal literal) {
            return literal;
        } // getReplacedLiteral
        
    } // IdentityLiteralReplacer

    /**
     * A general literal replacer which replaces the predicate of any supplied literal by its internal counterpart.
     */
    protected static class IntLiteralReplacer implements LiteralReplacer {

        /**
         * The original predicate.
         */
        public final Predicate m_predicate;
        /**
         * The new, internal predicate.
         */
        public final Predicate m_replacementPredicate;
        
        /**
         * Create a replacer for the given original predicate.
         * 
         * @param predicate a predicate
         */
        public IntLiteralReplacer(Predicate predicate) {
            m_predicate=predicate;
            m_replacementPredicate=computeReplacementPredicate(predicate);
        }
        
        @Override
        public Literal getReplacedLiteral(Literal literal) {
            return KAON2Manager.factory().literal(literal.isPositive(),m_replacementPredicate,literal.getArguments());
        } // getReplacedLiteral

    } // IntLiteralReplacer
    
    /**
     * Compute the replaced predicate by adding the replacement prefix to the original one. 
     * 
     * @param predicate a predicate
     * @return the corresponding replacement predicate
     */
    protected static Predicate computeReplacementPredicate(Predicate predicate) {
        if (predicate instanceof NonOWLPredicate) 
            return KAON2Manager.factory().nonOWLPredicate(REPLACEMENT_PREFIX+((NonOWLPredicate)predicate).getURI(),predicate.getArity());
        else if (predicate instanceof OWLClass)
            return KAON2Manager.factory().owlClass(REPLACEMENT_PREFIX+((OWLClass)predicate).getURI());
        else if (predicate instanceof ObjectProperty)
            return KAON2Manager.factory().objectProperty(REPLACEMENT_PREFIX+((ObjectProperty)predicate).getURI());
        else if (predicate instanceof DataProperty)
            return KAON2Manager.factory().objectProperty(REPLACEMENT_PREFIX+((DataProperty)predicate).getURI());
        else if (predicate instanceof Datatype)
            return KAON2Manager.factory().datatype(REPLACEMENT_PREFIX+((Datatype)predicate).getURI(),((Datatype)predicate).getArity());
        else
            return KAON2Manager.factory().nonOWLPredicate(REPLACEMENT_PREFIX+predicate.toString(),predicate.getArity());
    } // computeReplacementPredicate
    
} // ProgramPreprocessor
