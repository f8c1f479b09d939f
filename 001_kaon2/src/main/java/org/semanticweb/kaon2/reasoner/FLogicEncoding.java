package org.semanticweb.kaon2.reasoner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.flogic.FMethodCall;
import org.semanticweb.kaon2.api.flogic.FMolecule;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.NonOWLPredicate;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;

/** This is an auxiliary class responsible of processing F-logic clauses so that the F-logic literals occurring therein are replaced with
 *  syntactic sugar to an equivalent expression using ordinary literals.
 */
public class FLogicEncoding {
    /** Every time a head of a a clause is a disjunction containing F-molecules, we shall rename them. This field is a prefix of all ordinary predicates 
     * introduced as a result of such a renaming. 
     */
    protected static final String RENAMING_PREFIX="flogic$renaming";
    /** Ordinary predicate for representing isa-atom's */
    protected static final NonOWLPredicate ISA_DIRECT=KAON2Manager.factory().nonOWLPredicate("directisa_",2);
    /** Ordinary predicate for representing isa-atom's */
    protected static final NonOWLPredicate ISA=KAON2Manager.factory().nonOWLPredicate("isa_",2);
    /** Ordinary predicate for representing sub-atom's */
    protected static final NonOWLPredicate SUB_DIRECT=KAON2Manager.factory().nonOWLPredicate("directsub_",2);
    /** Ordinary predicate for representing sub-atom's */
    protected static final NonOWLPredicate SUB=KAON2Manager.factory().nonOWLPredicate("sub_",2);
    /** Ordinary predicate for representing non-inheritable attributes. */
    protected static final NonOWLPredicate ATTRIBUTE=KAON2Manager.factory().nonOWLPredicate("att_",3);
    /** Ordinary predicate for representing inheritable attributes. */
    protected static final NonOWLPredicate ATTRIBUTE_INHERITABLE_DIRECT=KAON2Manager.factory().nonOWLPredicate("directattinheritable_",3);
    /** Ordinary predicate for representing inheritable attributes */
    protected static final NonOWLPredicate ATTRIBUTE_INHERITABLE=KAON2Manager.factory().nonOWLPredicate("attinheritable_",3);
    /** Ordinary predicate for representing non-set-valued signature */
    protected static final NonOWLPredicate SCHEMA_SCALAR_DIRECT=KAON2Manager.factory().nonOWLPredicate("directatttype_",3);
    /** Ordinary predicate for representing non-set-valued signature */
    protected static final NonOWLPredicate SCHEMA_SCALAR=KAON2Manager.factory().nonOWLPredicate("atttype_",3);
    /** Ordinary predicate for representing set-valued signature */
    protected static final NonOWLPredicate SCHEMA_SET_VALUED_DIRECT=KAON2Manager.factory().nonOWLPredicate("directsetatttype_",3);
    /** Ordinary predicate for representing set-valued signature */
    protected static final NonOWLPredicate SCHEMA_SET_VALUED=KAON2Manager.factory().nonOWLPredicate("setatttype_",3);
    /** A function representing a method with several arguments. */
    protected static final String METHOD="_method";

    /** After processing an F-logic clause, this set contains the set of corresponding positive rules. Possibly it contains additional standard 
     * F-logic semantics rules--see {@link FLogicEncoding#addStandardFLogicSemantics()}.
     */
    protected final List<Rule> m_rules;

    /** For the purpose of generating unique predicate names. */
    protected int m_lastRenamingPredicateNumber;

    /** Does this object contain at least one literal of the form <code>x:y</code> or <code>x[y->z]</code> or <code>x::y</code>. */
    protected boolean m_hasFLogicLiterals;

    /** Default constructor */
    public FLogicEncoding() {
        m_rules=new ArrayList<Rule>();
        m_hasFLogicLiterals=false;
    } // FLogicEncoding

    /** Clear this object of all F-logic clauses. */
    public void clear() {
        m_rules.clear();
        m_hasFLogicLiterals=false;
    } // clear

    /** Return the list of processed rules. */
    public List<Rule> getRules() {
        return m_rules;
    } // getRules

    /** Process the given F-logic clauses. */
    public void processRules(Collection<Rule> rules) {
        for (Rule rule : rules) {
            processRule(rule);
        }
    } // processRules

    /** were there any literals of the form <code>x:y</code> or <code>x[y->z]</code> or <code>x::y</code> in the processed rules? */
    public boolean getHasFLogicLiterals() {
        return m_hasFLogicLiterals;
    } // getHasFLogicLiterals

    /** Process a single F-logic clause. */
    protected void processRule(Rule rule) {
        // Replace each F-molecule in a disjunctive head with a fresh renaming literal.
        // In general, set a flag as soon as you find a formula having an FMolecule in it.
        if (!rule.isHeadConjunctive() && rule.getHeadLength()>0) {
            boolean foundFMolecule=false;
            for(int i=0;i<rule.getHeadLength() && !foundFMolecule;i++)
                if (rule.getHeadFormula(i) instanceof FMolecule)
                    foundFMolecule=true;
            if (foundFMolecule) {
                List<Formula> newDisjuncts = new ArrayList<Formula>();
                for(int i=0;i<rule.getHeadLength();i++) {
                    Formula disjunct=rule.getHeadFormula(i);
                    if (disjunct instanceof FMolecule) {
                        Set<Variable> headFreeVariables=disjunct.getFreeVariables();
                        NonOWLPredicate renamingPredicate=KAON2Manager.factory().nonOWLPredicate(RENAMING_PREFIX+(m_lastRenamingPredicateNumber++),headFreeVariables.size());
                        Term[] arguments=new Term[headFreeVariables.size()];
                        headFreeVariables.toArray(arguments);
                        Literal newDisjunct=KAON2Manager.factory().literal(true,renamingPredicate,arguments);
                        Formula newRuleHead=disjunct;
                        Formula newRuleBody=newDisjunct;
                        processRule(KAON2Manager.factory().rule(newRuleHead,new Formula[] { newRuleBody }));
                        newDisjuncts.add(newDisjunct);
                    }
                    else
                        newDisjuncts.add(disjunct);
                }
                rule=rule.replaceHeadOrBody(newDisjuncts,null);
            }
        }

        List<Formula> newHead=null;
        boolean foundFMolecule=false;
        for(int i=0;i<rule.getHeadLength() && !foundFMolecule;i++)
            if (rule.getHeadFormula(i) instanceof FMolecule)
                foundFMolecule=true;
        if (foundFMolecule) {
            newHead=new ArrayList<Formula>();
            for(int i=0;i<rule.getHeadLength();i++) {
                Formula formula=rule.getHeadFormula(i);
                if (formula instanceof FMolecule)
                    encodeFMolecule((FMolecule)formula,newHead,true);
                else
                    newHead.add(formula);
            }
        }

        List<Formula> newBody=null;
        foundFMolecule=false;
        for(int i=0;i<rule.getBodyLength() && !foundFMolecule;i++)
            if (rule.getBodyFormula(i) instanceof FMolecule)
                foundFMolecule=true;
        if (foundFMolecule) {
            newBody=new ArrayList<Formula>();
            for(int i=0;i<rule.getBodyLength();i++) {
                Formula formula=rule.getBodyFormula(i);
                if (formula instanceof FMolecule)
                    encodeFMolecule((FMolecule)formula,newBody,false);
                else
                    newBody.add(formula);
            }
        }

        rule=rule.replaceHeadOrBody(newHead,newBody);
        m_rules.add(rule);

        m_hasFLogicLiterals=true;
    } // processRule

    /** Translate a given F-molecule into a list of atoms. 
     * 
     * @param mol an F-molecule
     * @param atoms the list that will contain the translation of <code>mol</code> at the end of this method's evocation.
     * @param direct specifies whether the direct variants of the predicates should be used for <code>mol</code> or not.  
     */
    protected void encodeFMolecule(FMolecule mol,List<Formula> atoms,boolean direct) {
        Term object=mol.getObject();
        if (mol.getInstanceOf()!=null)
            atoms.add(KAON2Manager.factory().literal(true,direct?ISA_DIRECT:ISA,object,mol.getInstanceOf()));

        if (mol.getSubClassOf()!=null)
            atoms.add(KAON2Manager.factory().literal(true,direct?SUB_DIRECT:SUB,object,mol.getSubClassOf()));

        for(int i=0;i<mol.getNumberOfMethodCalls();i++) {
            FMethodCall methodCall=mol.getMethodCall(i);

            NonOWLPredicate predicate=null;
            switch (methodCall.getType()) {
            case NONINHERITABLE_SCALAR:
            case NONINHERITABLE_SET_VALUED:
                predicate=ATTRIBUTE;
                break;
            case INHERITABLE_SCALAR:
            case INHERITABLE_SET_VALUED:
                predicate=direct?ATTRIBUTE_INHERITABLE_DIRECT:ATTRIBUTE_INHERITABLE;
                break;
            case SIGNATURE_SCALAR:
                predicate=direct?SCHEMA_SCALAR_DIRECT:SCHEMA_SCALAR;
                break;
            case SIGNATURE_SET_VALUED:
                predicate=direct?SCHEMA_SET_VALUED_DIRECT:SCHEMA_SET_VALUED;
                break;
            }

            Term method;
            if (methodCall.getNumberOfArguments()==0) {
                method=methodCall.getMethodName();
            }
            else {
                Term[] arguments=new Term[methodCall.getNumberOfArguments()];
                for(int j=0;j<methodCall.getNumberOfArguments();j++)
                    arguments[j]=methodCall.getArgument(j);
                method=KAON2Manager.factory().functionalTerm(METHOD,arguments);
            }

            for(int j=0;j<methodCall.getNumberOfResults();j++) {
                atoms.add(KAON2Manager.factory().literal(true,predicate,object,method,methodCall.getResultTerm(j)));
                if (methodCall.getResultFMolecule(j)!=null) {
                    encodeFMolecule(methodCall.getResultFMolecule(j),atoms,direct);
                }
            }
        }
    } // encodeFMolecule

    /** Add the appropriate rules defining standard F-logic semantics. */
    protected void addStandardFLogicSemantics() {
        if (m_hasFLogicLiterals) {
            Variable x=KAON2Manager.factory().variable("X");
            Variable y=KAON2Manager.factory().variable("Y");
            Variable z=KAON2Manager.factory().variable("Z");
            Variable w=KAON2Manager.factory().variable("W");
            
            // sub(X,Y) <- directSub(X,Y)
            m_rules.add(KAON2Manager.factory().rule(KAON2Manager.factory().literal(true,SUB,x,y),new Formula[] { KAON2Manager.factory().literal(true,SUB_DIRECT,x,y) }));

            // sub(X,Z) <- directSub(X,Y) AND sub(Y,Z)
            m_rules.add(KAON2Manager.factory().rule(KAON2Manager.factory().literal(true,SUB,x,z),new Formula[] { KAON2Manager.factory().literal(true,SUB_DIRECT,x,y) , KAON2Manager.factory().literal(true,SUB,y,z) }));

            // isa(X,Y) <- directIsa(X,Y)
            m_rules.add(KAON2Manager.factory().rule(KAON2Manager.factory().literal(true,ISA,x,y),new Formula[] { KAON2Manager.factory().literal(true,ISA_DIRECT,x,y) }));

            // isa(X,Z) <- directIsa(X,Y) AND sub(Y,Z)
            m_rules.add(KAON2Manager.factory().rule(KAON2Manager.factory().literal(true,ISA,x,z),new Formula[] { KAON2Manager.factory().literal(true,ISA_DIRECT,x,y) , KAON2Manager.factory().literal(true,SUB,y,z) }));

            // attInheritable(X,Y,Z) <- directAttInheritable(X,Y,Z)
            m_rules.add(KAON2Manager.factory().rule(KAON2Manager.factory().literal(true,ATTRIBUTE_INHERITABLE,x,y,z),new Formula[] { KAON2Manager.factory().literal(true,ATTRIBUTE_INHERITABLE_DIRECT,x,y,z) }));

            // attInheritable(X,Y,Z) <- directAttInheritable(W,Y,Z) AND sub(W,X)
            m_rules.add(KAON2Manager.factory().rule(KAON2Manager.factory().literal(true,ATTRIBUTE_INHERITABLE,x,y,z),new Formula[] { KAON2Manager.factory().literal(true,ATTRIBUTE_INHERITABLE_DIRECT,w,y,z) , KAON2Manager.factory().literal(true,SUB,w,x) }));

            // atttype(X,Y,Z) <- directATtType(X,Y,Z)
            m_rules.add(KAON2Manager.factory().rule(KAON2Manager.factory().literal(true,SCHEMA_SCALAR,x,y,z),new Formula[] { KAON2Manager.factory().literal(true,SCHEMA_SCALAR_DIRECT,x,y,z) }));

            // atttype(X,Y,Z) <- directATtType(W,Y,Z) AND sub(W,X)
            m_rules.add(KAON2Manager.factory().rule(KAON2Manager.factory().literal(true,SCHEMA_SCALAR,x,y,z),new Formula[] { KAON2Manager.factory().literal(true,SCHEMA_SCALAR_DIRECT,w,y,z) , KAON2Manager.factory().literal(true,SUB,w,x) }));

            // setatttype(X,Y,Z) <- directSetAtttype(X,Y,Z)
            m_rules.add(KAON2Manager.factory().rule(KAON2Manager.factory().literal(true,SCHEMA_SET_VALUED,x,y,z),new Formula[] { KAON2Manager.factory().literal(true,SCHEMA_SET_VALUED_DIRECT,x,y,z) }));

            // setatttype(X,Y,Z) <- directSetAtttype(W,Y,Z) AND sub(W,X)
            m_rules.add(KAON2Manager.factory().rule(KAON2Manager.factory().literal(true,SCHEMA_SET_VALUED,x,y,z),new Formula[] { KAON2Manager.factory().literal(true,SCHEMA_SET_VALUED_DIRECT,w,y,z) , KAON2Manager.factory().literal(true,SUB,w,x) }));
        }
    } // addStandardFLogicSemantics

} // class FLogicEncoding
