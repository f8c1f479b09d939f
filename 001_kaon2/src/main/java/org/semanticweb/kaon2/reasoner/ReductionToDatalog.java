/*
 * Turns saturated clauses into KAON2 rules. addClauses walks a WorkedOffClauses set, drops clauses
 * excluded by their clause type or by irrelevance, and hands the rest to generateRule.
 * generateRule puts positive literals in a disjunctive head and negative ones in the body.
 * Functional terms such as f(x) are flattened into fresh variables named after the argument
 * variable and the function symbol, and each such variable is tied to its argument by an S_
 * literal in the body. Head variables that no body literal binds get an HU body literal. The
 * term-to-variable cache is shared by every clause this instance converts, and the rules
 * accumulate in getRules.
 */
package org.semanticweb.kaon2.reasoner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.NonOWLPredicate;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.saturation.SClause;
import org.semanticweb.kaon2.saturation.SLiteral;
import org.semanticweb.kaon2.saturation.STerm;
import org.semanticweb.kaon2.saturation.SVariable;
import org.semanticweb.kaon2.saturation.TermFactory;
import org.semanticweb.kaon2.saturation.WorkedOffClauses;
import org.semanticweb.kaon2.saturation.owl.Type1SClause;
import org.semanticweb.kaon2.saturation.owl.Type2SClause;
import org.semanticweb.kaon2.saturation.owl.Type3SClause;
import org.semanticweb.kaon2.saturation.owl.Type4SClause;
import org.semanticweb.kaon2.saturation.owl.Type56SClause;
import org.semanticweb.kaon2.saturation.owl.Type8SClause;
import org.semanticweb.kaon2.util.InterruptFlag;

public class ReductionToDatalog {
    protected final InterruptFlag m_interruptFlag;
    protected final TermFactory m_termFactory;
    /**
     * When false, Type3 and Type4 clauses are skipped, and Type56 clauses are kept only if their
     * argument has depth 0.
     */
    protected final boolean m_groundFunctionalTermsPossible;
    protected final List<Rule> m_rules;
    /**
     * Maps a term identity to its rule variable. getVariable fills it and it is kept across
     * clauses, so the same SVariable or f(x) gets the same Variable in every generated rule.
     */
    protected final Map<TermFactory.TermIdentity, Variable> m_termsToVariables;

    public ReductionToDatalog(InterruptFlag interruptFlag,TermFactory termFactory,boolean groundFunctionalTermsPossible) {
        m_interruptFlag=interruptFlag;
        m_termFactory=termFactory;
        m_groundFunctionalTermsPossible=groundFunctionalTermsPossible;
        m_rules=new LinkedList<Rule>();
        m_termsToVariables=new HashMap<TermFactory.TermIdentity,Variable>();
    }

    public List<Rule> getRules() {
        return m_rules;
    }

    public void addClauses(WorkedOffClauses clauses) throws InterruptedException {
        if (clauses.containsEmptyClause()) {
            Literal[] emptyList=new Literal[0];
            // An empty clause means the clause set is unsatisfiable, so it is reported as a single
            // rule with empty head and body, and no other clause is converted.
            m_rules.add(KAON2Manager.factory().rule(emptyList,true,emptyList));
        }
        else {
            // Clauses are taken in inverse derived order, so rules are appended to m_rules in that
            // order.
            for (Iterator<SClause> iterator=clauses.clausesInverseDerivedOrder();iterator.hasNext();) {
                SClause clause=iterator.next();
                if (canParticipateInReduction(clause) && !isIrrelevant(clause))
                    addClause(clause);
                // Checked after every clause, whether filtered or not, so a long conversion can be
                // cancelled; rules already added stay in m_rules.
                m_interruptFlag.checkInterrupted();
            }
        }
    }

    public void addClause(SClause sClause) {
        m_rules.add(generateRule(sClause));
    }

    /**
     * Builds one rule per clause. Each literal becomes a KAON2 literal: positive ones go to the
     * head list (named positiveBody) and negative ones to the body. variableReplacements collects
     * the functional terms met on the way so that table links can be added afterwards.
     */
    protected Rule generateRule(SClause sClause) {
        List<Literal> positiveBody=new ArrayList<Literal>();
        List<Literal> negativeBody=new ArrayList<Literal>();

        Map<TermFactory.TermIdentity, STerm> variableReplacements=new HashMap<TermFactory.TermIdentity, STerm>();

        Set<Variable> positiveBodyVariables=new HashSet<Variable>();
        Set<Variable> negativeBodyVariables=new HashSet<Variable>();
        for (int l=0;l<sClause.getNumberOfLiterals();l++) {
            SLiteral sliteral=sClause.getLiteral(l);
            Literal literal;
            if (sliteral.isEqualityEncodedPredicate()) {
                STerm sterm=sliteral.getFirstTerm();
                Predicate predicate;
                // The predicate is stored as the top symbol of the first term; symbols that are
                // not KAON2 predicates become non-OWL predicates named by their string form, with
                // the term's arity.
                Object symbol=m_termFactory.getSymbolForID(sterm.getPrecedenceIndex());
                if (symbol instanceof Predicate)
                    predicate=(Predicate)symbol;
                else
                    predicate=KAON2Manager.factory().nonOWLPredicate(symbol.toString(),sterm.getArity());
                // Only arities 1 and 2 are told apart; any arity other than 1 is read as binary.
                if (sterm.getArity()==1) {
                    Term term=getTerm(sterm.getSubTerm(0),variableReplacements);
                    literal=KAON2Manager.factory().literal(true,predicate,term);
                }
                else {
                    Term term1=getTerm(sterm.getSubTerm(0),variableReplacements);
                    Term term2=getTerm(sterm.getSubTerm(1),variableReplacements);
                    literal=KAON2Manager.factory().literal(true,predicate,term1,term2);
                }
            }
            else {
                // A literal that does not encode a predicate is an equality between its two terms,
                // rendered with the internal equal predicate.
                NonOWLPredicate predicate=KAON2Manager.factory().nonOWLPredicate("http://kaon2.semanticweb.org/internal#equal",2);
                Term term1=getTerm(sliteral.getFirstTerm(),variableReplacements);
                Term term2=getTerm(sliteral.getSecondTerm(),variableReplacements);
                literal=KAON2Manager.factory().literal(true,predicate,term1,term2);
            }
            Set<Variable> literalVariables;
            if (sliteral.isPositive()) {
                positiveBody.add(literal);
                literalVariables=positiveBodyVariables;
            }
            else {
                negativeBody.add(literal);
                literalVariables=negativeBodyVariables;
            }
            // Only variable arguments are recorded, because constants need no binding.
            for (int i=0;i<literal.getArity();i++) {
                Variable variable=literal.getArgumentVariable(i);
                if (variable!=null)
                    literalVariables.add(variable);
            }
        }

        // add table links
        for (Iterator<Map.Entry<TermFactory.TermIdentity,STerm>> iterator=variableReplacements.entrySet().iterator();iterator.hasNext();) {
            // Each flattened term f(x) yields S_f(X, X_f) in the body, tying the fresh variable to
            // its argument variable.
            Map.Entry<TermFactory.TermIdentity,STerm> entry=iterator.next();
            Variable tableVariable1=getVariable(entry.getValue().getSubTerm(0),variableReplacements);
            Variable tableVariable2=getVariable(entry.getValue(),variableReplacements);
            String varName=tableVariable2.getVariableName();
            // Strips the argument variable's name and the underscore: for X and X_f this leaves f,
            // because getVariable builds the name as argument name, underscore, symbol.
            varName=varName.substring(tableVariable1.getVariableName().length()+1);
            NonOWLPredicate predicate=KAON2Manager.factory().nonOWLPredicate("http://kaon2.semanticweb.org/internal#S_"+varName,2);
            negativeBody.add(KAON2Manager.factory().literal(true,predicate,tableVariable1,tableVariable2));
            negativeBodyVariables.add(tableVariable1);
            negativeBodyVariables.add(tableVariable2);
        }

        // Head variables that no body literal mentions, table links included, are guarded by
        // HU(v), so every head variable occurs in the body.
        positiveBodyVariables.removeAll(negativeBodyVariables);
        if (!positiveBodyVariables.isEmpty()) {
            NonOWLPredicate predicate=KAON2Manager.factory().nonOWLPredicate("http://kaon2.semanticweb.org/internal#HU",1);
            for (Iterator<Variable> iterator=positiveBodyVariables.iterator();iterator.hasNext();)
                negativeBody.add(KAON2Manager.factory().literal(true,predicate,iterator.next()));
        }

        // The false flag marks the head as disjunctive, matching the clause's disjunction of
        // positive literals.
        return KAON2Manager.factory().rule(positiveBody,false,negativeBody);
    }

    /**
     * Arity-zero non-variable terms are constants: the stored symbol is used directly when it is
     * already a Term and is otherwise wrapped as a constant. Variables and functional terms go
     * through getVariable.
     */
    protected Term getTerm(STerm sterm,Map<TermFactory.TermIdentity,STerm> variableReplacements) {
        if (sterm.getArity()==0 && !(sterm instanceof SVariable)) {
            Object symbol=m_termFactory.getSymbolForID(sterm.getPrecedenceIndex());
            if (symbol instanceof Term)
                return (Term)symbol;
            else
                return KAON2Manager.factory().constant(symbol);
        }
        else {
            return getVariable(sterm,variableReplacements);
        }
    }

    /**
     * Variables and functional terms are named once and cached by term identity. A functional term
     * must have an SVariable as its first subterm. It is recorded in variableReplacements on every
     * call, even a cached one, so each rule that uses it gets its own table link.
     */
    protected Variable getVariable(STerm sterm,Map<TermFactory.TermIdentity,STerm> variableReplacements) {
        Variable variable=m_termsToVariables.get(sterm.getTermIdentity());
        if (variable==null) {
            if (sterm instanceof SVariable) {
                variable=KAON2Manager.factory().variable(getReplacementVariableName((SVariable)sterm));
            }
            else {
                String varName=getReplacementVariableName((SVariable)sterm.getSubTerm(0));
                variable=KAON2Manager.factory().variable(varName+"_"+m_termFactory.getSymbolForID(sterm.getPrecedenceIndex()).toString());
            }
            m_termsToVariables.put(sterm.getTermIdentity(),variable);
        }
        if (!(sterm instanceof SVariable))
            variableReplacements.put(sterm.getTermIdentity(),sterm);
        return variable;
    }

    /**
     * Variable ID 0 gives X, 1 gives Y, and any other ID n gives Y followed by n, so ID 3 gives
     * Y3.
     */
    protected String getReplacementVariableName(SVariable variable) {
        if (variable.getVariableID()==0)
            return "X";
        else if (variable.getVariableID()==1)
            return "Y";
        else
            return "Y"+variable.getVariableID();
    }

    /**
     * Type8 clauses never reach the rules, and clause types not listed here are always kept.
     */
    protected boolean canParticipateInReduction(SClause sClause) {
        if (sClause instanceof Type8SClause)
            return false;
        else if (sClause instanceof Type1SClause || 
                 sClause instanceof Type2SClause)
            return true;
        else if (sClause instanceof Type3SClause || 
                 sClause instanceof Type4SClause)
            return m_groundFunctionalTermsPossible;
        else if (sClause instanceof Type56SClause) {
            // For an encoded predicate the argument is the first subterm of the predicate term;
            // otherwise the first term itself is the argument.
            SLiteral literal=sClause.getLiteral(0);
            STerm argument;
            if (literal.isEqualityEncodedPredicate())
                argument=literal.getFirstTerm().getSubTerm(0);
            else
                argument=literal.getFirstTerm();
            // A depth 0 argument is always kept. A depth 1 argument such as f(x) is kept only when
            // ground functional terms are possible. Depth 2 or more is never kept.
            return argument.getDepth()<=1 &&
                   (m_groundFunctionalTermsPossible || argument.getDepth()<=0);
        }
        else
            return true;
    }

    /**
     * Clauses not flagged as irrelevant are always converted.
     */
    protected boolean isIrrelevant(SClause sClause) {
        if (!sClause.isIrrelevant())
            return false;
        // A clause marked as irrelevant is treated as irrelevant only if
        // all of its premises have irrelevant ancestors as well.
        for (int i=0;i<sClause.getNumberOfPremises();i++)
            if (!hasIrrelevantAncestors(sClause.getPremise(i)))
                return false;
        return true;
    }

    protected boolean hasIrrelevantAncestors(SClause sClause) {
        // Persistent clauses do not prevent their descendants from being irrelevant.
        if (sClause.getNextPersistentClause()!=null || 
            sClause.getPreviousPersistentClause()!=null)
            return true;
        // Otherwise the clause must itself be flagged and every premise must pass the same test
        // recursively. One flagged-relevant, non-persistent ancestor anywhere in the derivation
        // therefore makes its descendants relevant. A flagged clause with no premises passes.
        if (!sClause.isIrrelevant())
            return false;
        for (int i=0;i<sClause.getNumberOfPremises();i++)
            if (!hasIrrelevantAncestors(sClause.getPremise(i)))
                return false;
        return true;
    }
}
