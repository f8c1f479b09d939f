package org.semanticweb.kaon2.reasoner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.Entity;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.NonOWLPredicate;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;

/**
 * Removes predicates accepted by unfoldPredicate by resolving each body occurrence against the
 * rules that have the predicate in their head. The returned set holds rules that need no further
 * unfolding.
 */
public class RuleUnfolding {
    protected Set<Rule> m_workedOffRules;
    /**
     * A rule is listed under each eligible unfoldable predicate in its head and in its body.
     * Ineligible predicates are never indexed after they are disqualified.
     */
    protected Map<Predicate,Set<Rule>> m_rulesByHeadPredicates;
    protected Map<Predicate,Set<Rule>> m_rulesByBodyPredicates;
    protected Set<Predicate> m_notEligiblePredicates;
    /**
     * Keeps growing across the whole run, so every fresh variable name is distinct.
     */
    protected int m_nextVariableSuffix;

    public RuleUnfolding() {
        m_workedOffRules=new HashSet<Rule>();
        m_rulesByHeadPredicates=new HashMap<Predicate,Set<Rule>>();
        m_rulesByBodyPredicates=new HashMap<Predicate,Set<Rule>>();
        m_notEligiblePredicates=new HashSet<Predicate>();
    }

    /**
     * Affects only rules added afterwards, because addRule consults this set at indexing time.
     */
    public void addNotEligiblePredicates(Collection<? extends Predicate> predicates) {
        m_notEligiblePredicates.addAll(predicates);
    }

    /**
     * Conservative mode first disqualifies every predicate with more than one body rule and more
     * than one head rule. This avoids the product of resolvents, for example 3 body rules times 2
     * head rules giving 6.
     */
    public Set<Rule> unfoldRules(boolean conservative) {
        if (conservative) {
            // clean the indexes of rules which are useless for unfolding
            for (Iterator<Map.Entry<Predicate,Set<Rule>>> iterator=m_rulesByBodyPredicates.entrySet().iterator();iterator.hasNext();) {
                Map.Entry<Predicate,Set<Rule>> entry=iterator.next();
                Set<Rule> rulesByHead=m_rulesByHeadPredicates.get(entry.getKey());
                // A predicate that is never derived, or never used, is dropped from both indexes.
                // Its rules survive only through other indexes.
                if (rulesByHead==null || rulesByHead.isEmpty() || entry.getValue().isEmpty()) {
                    m_rulesByHeadPredicates.remove(entry.getKey());
                    iterator.remove();
                }
                else if (entry.getValue().size()>1 && rulesByHead.size()>1) {
                    // Rules under a disqualified predicate are returned unchanged.
                    m_workedOffRules.addAll(entry.getValue());
                    m_workedOffRules.addAll(rulesByHead);
                    m_rulesByHeadPredicates.remove(entry.getKey());
                    m_notEligiblePredicates.add(entry.getKey());
                    iterator.remove();
                }
            }
        }
        // Resolvents are fed back through addRule and can re-index predicates, so the loop
        // continues until no body predicate remains. Rules left only in the head index are not
        // returned.
        while (!m_rulesByBodyPredicates.isEmpty()) {
            // get a unspecified predicate which appears in some body of some rule
            Predicate predicate=m_rulesByBodyPredicates.keySet().iterator().next();
            // remove all the rules which contain this predicate in the body; this set cannot be empty
            Set<Rule> bodyRules=m_rulesByBodyPredicates.remove(predicate);
            // remove all the rules which contain this predicate in the head; this set might be empty, which means that we could drop all the rules having such a predicate in the body
            Set<Rule> headRules=m_rulesByHeadPredicates.remove(predicate);
            // clean the rule indexes by removing bodyRules
            for (Iterator<Rule> iterator=bodyRules.iterator();iterator.hasNext();)
                removeRule(iterator.next());
            // When no rule derives the predicate, the body rules were removed above and yield
            // nothing.
            if (headRules!=null) {
                // clean the rule indexes by removing headRules
                for (Iterator<Rule> iterator=headRules.iterator();iterator.hasNext();)
                    removeRule(iterator.next());
                // if the predicate has been disqualified in the previous and current steps, then we can skip resolving main premises
                if (!m_notEligiblePredicates.contains(predicate)) {
                    // Each body rule is resolved against all head rules at once. The resolvents
                    // are indexed again through addRule.
                    for (Iterator<Rule> iterator=bodyRules.iterator();iterator.hasNext();)
                        resolveMainPremise(iterator.next(),predicate,headRules);
                }
            }
        }
        return m_workedOffRules;
    }

    /**
     * Body predicates are collected first, so that the head pass below can detect a predicate that
     * occurs on both sides.
     */
    public void addRule(Rule rule) {
        // determine the predicates in the rule which we could resolve upon
        Set<Predicate> bodyPredicates=new HashSet<Predicate>();
        for (int b=0;b<rule.getBodyLength();b++) {
            Literal literal=rule.getBodyLiteral(b);
            if (literal!=null) {
                Predicate bodyPredicate=literal.getPredicate();
                if (unfoldPredicate(bodyPredicate))
                    bodyPredicates.add(bodyPredicate);
            }
        }
        Set<Predicate> headPredicates=new HashSet<Predicate>();
        for (int h=0;h<rule.getHeadLength();h++) {
            Literal literal=rule.getHeadLiteral(h);
            if (literal!=null) {
                Predicate headPredicate=literal.getPredicate();
                if (unfoldPredicate(headPredicate)) {
                    // if the predicate appears both in the head and in the body, or more than once in the head, then we disqualify it from further processing
                    if (bodyPredicates.contains(headPredicate) || headPredicates.contains(headPredicate)) {
                        // rules already indexed by a newly disqualified predicate are kept unchanged
                        if (m_notEligiblePredicates.add(headPredicate)) {
                            // Rules already indexed under the newly disqualified predicate move to
                            // the result set. The current rule can still be indexed under its
                            // other predicates.
                            Set<Rule> rules=m_rulesByBodyPredicates.remove(headPredicate);
                            if (rules!=null)
                                m_workedOffRules.addAll(rules);
                            rules=m_rulesByHeadPredicates.remove(headPredicate);
                            if (rules!=null)
                                m_workedOffRules.addAll(rules);
                        }
                    }
                    else
                        headPredicates.add(headPredicate);
                }
            }
        }
        boolean indexed=false;
        for (Iterator<Predicate> iterator=headPredicates.iterator();iterator.hasNext();) {
            Predicate headPredicate=iterator.next();
            if (!m_notEligiblePredicates.contains(headPredicate)) {
                indexed=true;
                addToIndex(headPredicate,rule,m_rulesByHeadPredicates);
            }
        }
        for (Iterator<Predicate> iterator=bodyPredicates.iterator();iterator.hasNext();) {
            Predicate bodyPredicate=iterator.next();
            if (!m_notEligiblePredicates.contains(bodyPredicate)) {
                indexed=true;
                addToIndex(bodyPredicate,rule,m_rulesByBodyPredicates);
            }
        }
        // A rule with no eligible unfoldable predicate goes straight into the result.
        if (!indexed)
            // if the rule is not indexed, we add it to the final set of rules
            m_workedOffRules.add(rule);
    }

    protected void addToIndex(Predicate predicate,Rule rule,Map<Predicate,Set<Rule>> index) {
        Set<Rule> rules=index.get(predicate);
        if (rules==null) {
            rules=new HashSet<Rule>();
            index.put(predicate,rules);
        }
        rules.add(rule);
    }

    protected void removeRule(Rule rule) {
        // depending on whether the predicate appears in the head or in the body of the rule, we remove the rule from the corresponding index
        for (int b=0;b<rule.getBodyLength();b++) {
            Literal literal=rule.getBodyLiteral(b);
            if (literal!=null) {
                Predicate bodyPredicate=literal.getPredicate();
                if (unfoldPredicate(bodyPredicate))
                    removeFromIndex(bodyPredicate,rule,m_rulesByBodyPredicates);
            }
        }
        for (int h=0;h<rule.getHeadLength();h++) {
            Literal literal=rule.getHeadLiteral(h);
            if (literal!=null) {
                Predicate headPredicate=literal.getPredicate();
                if (unfoldPredicate(headPredicate))
                    removeFromIndex(headPredicate,rule,m_rulesByHeadPredicates);
            }
        }
    }

    /**
     * Empty sets are removed together with their key, which keeps the body sets that unfoldRules
     * takes from the index non-empty.
     */
    protected void removeFromIndex(Predicate predicate,Rule rule,Map<Predicate,Set<Rule>> index) {
        Set<Rule> rules=index.get(predicate);
        if (rules!=null) {
            rules.remove(rule);
            if (rules.isEmpty())
                index.remove(predicate);
        }
    }

    /**
     * Every body position holding the predicate is resolved in the same step. For example, 2
     * occurrences and 3 side premises give 3^2 = 9 combinations.
     */
    protected void resolveMainPremise(Rule mainPremise,Predicate predicate,Set<Rule> sidePremises) {
        // all rules from sidePremises contain in the head the predicate 
        // first set up main premise indexes; these are indexes in the body of the rule where the predicate occurs
        List<Integer> mainPremiseIndices=new ArrayList<Integer>();
        for (int b=0;b<mainPremise.getBodyLength();b++) {
            Literal literal=mainPremise.getBodyLiteral(b);
            if (literal!=null) {
                Predicate bodyPredicate=literal.getPredicate();
                if (predicate.equals(bodyPredicate))
                    mainPremiseIndices.add(b);
            }
        }
        // then set up side premises; we choose one rule from sidePremises for each main premise index
        // once we have all these rules, perform the resolution step
        Rule[] sidePremiseRules=new Rule[mainPremiseIndices.size()];
        int[] mainPremiseIndicesArray=new int[mainPremiseIndices.size()];
        for (int i=0;i<mainPremiseIndices.size();i++)
            mainPremiseIndicesArray[i]=mainPremiseIndices.get(i);
        setUpSidePremises(mainPremise,sidePremises,sidePremiseRules,mainPremiseIndicesArray,0);
    }

    protected void setUpSidePremises(Rule mainPremise,Set<Rule> sidePremises,Rule[] sidePremiseRules,int[] mainPremiseIndices,int currentMainPremiseIndex) {
        // The same side premise may be chosen for several positions.
        if (currentMainPremiseIndex==sidePremiseRules.length)
            resolveMainPremise(mainPremise,sidePremiseRules,mainPremiseIndices);
        else {
            // there are currentMainPremiseIndex side premises already in place; we now need choose one for the currentMainPremiseIndex main premise index
            // hence, we try out every possible side premise from sidePremises
            for (Iterator<Rule> iterator=sidePremises.iterator();iterator.hasNext();) {
                sidePremiseRules[currentMainPremiseIndex]=iterator.next();
                setUpSidePremises(mainPremise,sidePremises,sidePremiseRules,mainPremiseIndices,currentMainPremiseIndex+1);
            }
        }
    }

    /**
     * Matching is one-way. Only main premise variables are bound, and only where the side premise
     * has a non-variable term. Side premise variables are bound later, in
     * appendSidePremiseLiterals.
     */
    protected void resolveMainPremise(Rule mainPremise,Rule[] sidePremiseRules,int[] mainPremiseIndices) {
        // first try to match the predicates of the side premises; we do this by simultaneously running 
        // the most general unifier (mgu) on all the predicates
        // we do not allocate a concrete mgu for each of the side premises; instead, we maintain an on-line mgu which is
        // continuously refined with every new literal and which subsumes the mgu for each literal
        // therefore, if the on-line mgu fails, then the mgu for any of the single literals would also fail, which we use for
        // pruning the search space early
        Map<Variable,Term> mgu=new HashMap<Variable,Term>();
        // remember which head literal of each side premise rule was matched
        int[] headIndices=new int[sidePremiseRules.length];
        // Set when any chosen side premise has a disjunctive head.
        boolean nonConjunctive=false;
        for (int i=0;i<sidePremiseRules.length;i++) {
            // determine the predicate for the main premise
            Literal mainPremiseLiteral=mainPremise.getBodyLiteral(mainPremiseIndices[i]);
            Predicate mainPremisePredicate=mainPremiseLiteral.getPredicate();
            // iterate over the side premise rule head literals
            Rule sidePremiseRule=sidePremiseRules[i];
            if (!sidePremiseRule.isHeadConjunctive())
                nonConjunctive=true;
            for (int h=0;h<sidePremiseRule.getHeadLength();h++) {
                Literal sidePremiseLiteral=sidePremiseRule.getHeadLiteral(h);
                if (mainPremisePredicate.equals(sidePremiseLiteral.getPredicate())) {
                    // Only the first head literal with a matching predicate is used.
                    // appendSidePremiseLiterals must pick the same one.
                    headIndices[i]=h;
                    // we match the two literals argument by argument
                    for (int a=0;a<mainPremisePredicate.getArity();a++) {
                        Term sidePremiseTerm=sidePremiseLiteral.getArgument(a);
                        if (!(sidePremiseTerm instanceof Variable)) {
                            // we should unify this position; the argument in the literal from the main premise
                            // must be either a non-variable or a variable that is at the same position as a variable
                            // in the side premise
                            Term mainPremiseTerm=mainPremiseLiteral.getArgument(a);
                            if (mainPremiseTerm instanceof Variable) {
                                Variable mainPremiseVariable=(Variable)mainPremiseTerm;
                                Term mappedTerm=mgu.get(mainPremiseVariable);
                                if (mappedTerm==null)
                                    // the variable is not already associated to anything yet; we associate it to the current term
                                    mgu.put(mainPremiseVariable,sidePremiseTerm);
                                else if (!mappedTerm.equals(sidePremiseTerm))
                                    // the variable has already been associated to something different
                                    // the mapping fails
                                    return;
                            }
                            else {
                                // we need to have an exact match between the terms in the two literals
                                if (!mainPremiseTerm.equals(sidePremiseTerm))
                                    // the terms do not match; the mapping fails
                                    return;
                            }
                        }
                    }
                    break;
                }
            }
        }
        // build the substitution for the main premise and check whether all the remaining side conditions are valid
        Set<Literal> headLiterals=new LinkedHashSet<Literal>();
        for (int h=0;h<mainPremise.getHeadLength();h++) {
            Literal headLiteral=applyMainPremiseSubstitution(mainPremise.getHeadLiteral(h),mgu);
            headLiterals.add(headLiteral);
        }
        // check if one should split the head
        if (nonConjunctive && mainPremise.isHeadConjunctive() && headLiterals.size()>1) {
            // A conjunctive head resolved with a disjunctive side premise gives (A and B) or C.
            // This is split into (A or C) and (B or C), one rule per main head literal, each with
            // a disjunctive head.
            for (Iterator<Literal> iterator=headLiterals.iterator();iterator.hasNext();) {
                Literal headLiteral=iterator.next();
                Set<Literal> headLiteralOnly=new LinkedHashSet<Literal>();
                headLiteralOnly.add(headLiteral);
                Rule newRule=processBody(mainPremise,sidePremiseRules,mainPremiseIndices,mgu,headLiteralOnly,nonConjunctive);
                if (newRule!=null)
                    addRule(newRule);
            }
        }
        else {
            Rule newRule=processBody(mainPremise,sidePremiseRules,mainPremiseIndices,mgu,headLiterals,nonConjunctive);
            if (newRule!=null)
                addRule(newRule);
        }
    }

    /**
     * Returns null when side premise bindings conflict or when the result would be a tautology.
     * Note that headLiterals receives the disjuncts of the side premises.
     */
    protected Rule processBody(Rule mainPremise,Rule[] sidePremiseRules,int[] mainPremiseIndices,Map<Variable,Term> mgu,Set<Literal> headLiterals,boolean nonConjunctive) {
        // get the body of the derived rule
        Set<Literal> body=new LinkedHashSet<Literal>();
        // maintain a set of used variables to discard HU literals for variables to which they are irrelevant
        Set<Variable> usedVariables=new HashSet<Variable>();
        // keep a list of HU predicates to be able to discard irrelevant ones
        List<Literal> huPredicates=new ArrayList<Literal>();
        for (int b=0;b<mainPremise.getBodyLength();b++) {
            // get the current body literal
            Literal bodyLiteral=applyMainPremiseSubstitution(mainPremise.getBodyLiteral(b),mgu);
            // check if the literal is matched to a side premise
            int correspondingSidePremise=getSidePremiseIndex(b,mainPremiseIndices);
            if (correspondingSidePremise==-1)
                // not matched; the body literal is just added to the body
                appendBodyLiteral(bodyLiteral,body,usedVariables,huPredicates);
            else {
                // try to unify the current main premise literal and the matched side premise literal
                if (!appendSidePremiseLiterals(bodyLiteral,sidePremiseRules[correspondingSidePremise],headLiterals,body,usedVariables,huPredicates))
                    // could not unify
                    return null;
            }
        }
        // remove irrelevant HU predicates from the body of the resulting rule
        for (Iterator<Literal> iterator=huPredicates.iterator();iterator.hasNext();) {
            // An HU literal is dropped once its variable occurs in some non-HU body literal,
            // wherever that literal sits in the body.
            Literal huLiteral=iterator.next();
            if (usedVariables.contains(huLiteral.getArgumentVariable(0)))
                body.remove(huLiteral);
        }
        // check if the resulting rule is a tautology
        if (isNonEmptyInteresetion(headLiterals,body))
            return null;
        // form the result
        Literal[] newHead=new Literal[headLiterals.size()];
        headLiterals.toArray(newHead);
        Literal[] newBody=new Literal[body.size()];
        body.toArray(newBody);
        // The new head is conjunctive only if the main premise head and all side premise heads are
        // conjunctive.
        return KAON2Manager.factory().rule(newHead,mainPremise.isHeadConjunctive() && !nonConjunctive,newBody);
    }

    /**
     * Maps side premise head variables to the main premise terms, which already have the mgu
     * applied.
     */
    protected boolean appendSidePremiseLiterals(Literal mainPremiseLiteral,Rule sidePremiseRule,Set<Literal> headLiterals,Set<Literal> bodyLiterals,Set<Variable> usedVariables,List<Literal> huPredicates) {
        // first find the head literal which we are trying to match with the main premise literal
        int correspondingHeadLiteral=-1;
        for (int h=0;h<sidePremiseRule.getHeadLength();h++) {
            Literal sidePremiseLiteral=sidePremiseRule.getHeadLiteral(h);
            if (mainPremiseLiteral.getPredicate().equals(sidePremiseLiteral.getPredicate())) {
                correspondingHeadLiteral=h;
                break;
            }
        }
        // The side premise was indexed under this predicate in its head, so a match exists.
        Literal sidePremiseLiteral=sidePremiseRule.getHeadLiteral(correspondingHeadLiteral);

        // compute the variable bindings
        Map<Variable,Term> bindings=new HashMap<Variable,Term>();

        // A side variable repeated with different main terms fails. For example, head p(x,x)
        // against p(a,b) fails.
        for (int j=0;j<sidePremiseLiteral.getArity();j++) {
            Variable variable=sidePremiseLiteral.getArgumentVariable(j);
            if (variable!=null) {
                Term mainPremiseTerm=mainPremiseLiteral.getArgument(j);
                Object previousValue=bindings.put(variable,mainPremiseTerm);
                // previous value should be null or equal to mainPremiseTerm
                if (previousValue!=null && !previousValue.equals(mainPremiseTerm))
                    return false;
            }
        }

        // for a disjunctive side premise, add its remaining head literals to the set of head literals
        if (!sidePremiseRule.isHeadConjunctive()) {
            // Head disjuncts are substituted before the body, so fresh variables created here are
            // shared with the body literals.
            for (int h=0;h<sidePremiseRule.getHeadLength();h++)
                if (h!=correspondingHeadLiteral)
                    headLiterals.add(applySidePremiseSubstitution(sidePremiseRule.getHeadLiteral(h),bindings));
        }

        // add all the side premise body literal to the set of body literals
        for (int b=0;b<sidePremiseRule.getBodyLength();b++) {
            Literal bodyLiteral=applySidePremiseSubstitution(sidePremiseRule.getBodyLiteral(b),bindings);
            appendBodyLiteral(bodyLiteral,bodyLiterals,usedVariables,huPredicates);
        }

        // everything is OK
        return true;
    }

    /**
     * HU literals never mark their variables as used, because that would let them justify their
     * own removal.
     */
    protected void appendBodyLiteral(Literal bodyLiteral,Set<Literal> bodyLiterals,Set<Variable> usedVariables,List<Literal> huPredicates) {
        // add the body literal to the set of body literals of the rule
        bodyLiterals.add(bodyLiteral);
        // all variables new in the rule are stored
        if (isHUPredicate(bodyLiteral.getPredicate()))
            // but not for HU predicates
            huPredicates.add(bodyLiteral);
        else {
            for (int v=bodyLiteral.getArity()-1;v>=0;v--) {
                Variable variable=bodyLiteral.getArgumentVariable(v);
                if (variable!=null)
                    usedVariables.add(variable);
            }
        }
    }

    /**
     * Returns -1 for body positions that are not resolved in this step.
     */
    protected int getSidePremiseIndex(int mainPremiseIndex,int[] mainPremiseIndices) {
        for (int i=0;i<mainPremiseIndices.length;i++)
            if (mainPremiseIndex==mainPremiseIndices[i])
                return i;
        return -1;
    }

    /**
     * With an empty mgu the same literal instance is returned. Main premise variables without a
     * mapping keep their names.
     */
    protected Literal applyMainPremiseSubstitution(Literal mainPremiseLiteral,Map<Variable,Term> mgu) {
        if (mgu.isEmpty())
            // nothing to do
            return mainPremiseLiteral;
        else {
            Term[] terms=new Term[mainPremiseLiteral.getArity()];
            for (int i=0;i<mainPremiseLiteral.getArity();i++) {
                Term term=mainPremiseLiteral.getArgument(i);
                if (term instanceof Variable) {
                    Term substituted=mgu.get((Variable)term);
                    if (substituted==null)
                        // there is no substituted value for this variable
                        terms[i]=term;
                    else
                        terms[i]=substituted;
                }
                else
                    terms[i]=term;
            }
            return KAON2Manager.factory().literal(mainPremiseLiteral.isPositive(),mainPremiseLiteral.getPredicate(),terms);
        }
    }

    protected Literal applySidePremiseSubstitution(Literal sidePremiseLiteral,Map<Variable,Term> bindings) {
        if (bindings.isEmpty())
            // nothing to do
            return sidePremiseLiteral;
        else {
            Term[] terms=new Term[sidePremiseLiteral.getArity()];
            for (int i=0;i<sidePremiseLiteral.getArity();i++) {
                Term term=sidePremiseLiteral.getArgument(i);
                if (term instanceof Variable) {
                    Variable variable=(Variable)term;
                    // An unbound side variable gets a fresh name, for example "Y" with counter 4
                    // becomes "Y_4" and the counter moves to 5. The binding is stored so repeated
                    // occurrences share the variable.
                    Term newVariable=bindings.get(variable);
                    if (newVariable==null) {
                        // there is no binding for this variable; we create a new one associate it to this binding
                        newVariable=KAON2Manager.factory().variable(variable.getVariableName()+"_"+(m_nextVariableSuffix++));
                        bindings.put((Variable)term,newVariable);
                    }
                    terms[i]=newVariable;
                }
                else
                    terms[i]=term;
            }
            return KAON2Manager.factory().literal(sidePremiseLiteral.isPositive(),sidePremiseLiteral.getPredicate(),terms);
        }
    }

    protected boolean unfoldPredicate(Predicate predicate) {
        // Only entities whose URI starts with "Q" are unfolded. HU and all other predicates stay
        // in the rules.
        return (predicate instanceof Entity) && ((Entity)predicate).getURI().startsWith("Q");
    }

    protected boolean isHUPredicate(Predicate predicate) {
        return (predicate instanceof NonOWLPredicate) && ("http://kaon2.semanticweb.org/internal#HU".equals(((NonOWLPredicate)predicate).getURI())) && predicate.getArity()==1;
    }

    /**
     * Iterates the smaller set to reduce lookups. Any shared element means a head literal also
     * appears in the body.
     */
    protected boolean isNonEmptyInteresetion(Set<?> s1,Set<?> s2) {
        Set<?> smallerSet,largerSet;
        if (s1.size()<s2.size()) {
            smallerSet=s1;
            largerSet=s2;
        }
        else {
            smallerSet=s2;
            largerSet=s1;
        }
        for (Iterator<?> iterator=smallerSet.iterator();iterator.hasNext();)
            if (largerSet.contains(iterator.next()))
                return true;
        return false;
    }
}
