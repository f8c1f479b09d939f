package org.semanticweb.kaon2.datalog.magic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.logic.Constant;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.datalog.ExtensionalManager;
import org.semanticweb.kaon2.datalog.PredicateInfo;
import org.semanticweb.kaon2.datalog.equality.EqualityPredicateExtension;

/**
 * Default SIPS rule rewriting strategy.
 */
public class DefaultSIPS implements SIPS {

    /**
     * Predicates for which a literal with no bound arguments has been encountered.
     */
    protected final Set<Predicate> m_allFreePredicates=new HashSet<Predicate>();

    /**
     * {@inheritDoc}
     */
    public RuleSIPS getSIPSForRule(ExtensionalManager extensionManager, Rule rule, int headIndex, boolean[] headAdornment) throws KAON2Exception {
        LiteralInfo headLiteralInfo;
        BindingsManager bindingsManager;
        if (headIndex!=-1) {
            Literal headLiteral=rule.getHeadLiteral(headIndex);
            headLiteralInfo=new LiteralInfo(headLiteral,headAdornment,new int[0]);
            bindingsManager=new BindingsManager(headLiteral,headAdornment);
        }
        else {
            headLiteralInfo=null;
            bindingsManager=new BindingsManager(null,null);
        }
        LiteralInfo[] bodyLiteralInfos=new LiteralInfo[rule.getBodyLength()];
        List bodyLiterals=new ArrayList(rule.getBodyLength());
        List adornments=new ArrayList(rule.getBodyLength());
        for (int literalIndex=0;literalIndex<rule.getBodyLength();literalIndex++) {
            Literal bodyLiteral=rule.getBodyLiteral(literalIndex);
            bodyLiterals.add(bodyLiteral);
            adornments.add(new boolean[bodyLiteral.getArity()]);
        }
        int bodyLiteralIndex=0;
        while (!bodyLiterals.isEmpty()) {
            // choose the greatest adornment
            int bestAdornmentIndex=-1;
            int bestAdornmentGoodness=Integer.MIN_VALUE;
            for (int literalIndex=0;literalIndex<bodyLiterals.size();literalIndex++) {
                Literal bodyLiteral=(Literal)bodyLiterals.get(literalIndex);
                boolean[] adornment=(boolean[])adornments.get(literalIndex);
                int literalAdornmentGoodness=getLiteralAdornment(extensionManager,bodyLiteral,adornment,bindingsManager);
                if (bestAdornmentIndex==-1 || literalAdornmentGoodness>bestAdornmentGoodness) {
                    bestAdornmentIndex=literalIndex;
                    bestAdornmentGoodness=literalAdornmentGoodness;
                }
            }
            // and process respective literal
            Literal bodyLiteral=(Literal)bodyLiterals.remove(bestAdornmentIndex);
            boolean[] adornment=(boolean[])adornments.remove(bestAdornmentIndex);
            // handle equality symmetry rule case
            if (isEqualitySymmetry(rule)) {
                bodyLiteralInfos[bodyLiteralIndex++]=bindingsManager.createLiteralInfo(bodyLiteral,adornment,false);
                bindingsManager.addLiteral(bodyLiteral);
                adornment[0]=true;
                adornment[0]=false;
            }
            // general case
            else {
                // rewrite
                bodyLiteral=rewriteSpecialLiterals(bodyLiteral,adornment);
                // add the info to the list
                bodyLiteralInfos[bodyLiteralIndex++]=bindingsManager.createLiteralInfo(bodyLiteral,adornment,false);
                // process the literal: add it to the bindings
                bindingsManager.addLiteral(bodyLiteral);
            }
            // remember the predicate if no argument of the literal is bound
            checkAllFree(bodyLiteral,adornment);
        }
        LiteralInfo[] headLiteralInfos;
        if (headLiteralInfo==null)
            headLiteralInfos=new LiteralInfo[0];
        else
            headLiteralInfos=new LiteralInfo[rule.getHeadLength()-1];
        int hliIndex=0;
        for (int headLiteralIndex=0;headLiteralIndex<rule.getHeadLength();headLiteralIndex++) {
            if (headLiteralIndex!=headIndex) {
                Literal headLiteral=rule.getHeadLiteral(headLiteralIndex);
                boolean[] adornment=new boolean[headLiteral.getArity()];
                bindingsManager.fillBindings(headLiteral,adornment,true);
                // rewrite
                headLiteral=rewriteSpecialLiterals(headLiteral,adornment);
                // add the info
                headLiteralInfos[hliIndex++]=bindingsManager.createLiteralInfo(headLiteral,adornment,true);
                // remember the predicate if no argument of the literal is bound
                checkAllFree(headLiteral,adornment);
            }
        }
        return new RuleSIPS(rule,headLiteralInfo,bodyLiteralInfos,headLiteralInfos);
    }

    /**
     * Records the predicate of the given literal if none of its arguments is bound.
     *
     * @param literal Literal.
     * @param adornment Literal adornment, which specifies what each argument will be bound to.
     */
    protected void checkAllFree(Literal literal,boolean[] adornment) {
        for (boolean argadornment:adornment) {
            if (argadornment)
                return;
        }
        m_allFreePredicates.add(literal.getPredicate());
    }

    /**
     * Method which rewrites some special literals in order to apply some known modifications of SIPS.
     *
     * @param literal Literal for which we have to produce SIPSInfo.
     * @param adornment Literal adornment, which specifies what each argument will be bound to.
     * @return Literal the original literal or a new literal which is equivalent to the original and thus can replace it.
     */
    protected Literal rewriteSpecialLiterals(Literal literal,boolean[] adornment) {
        Predicate predicate=literal.getPredicate();
        if (EqualityPredicateExtension.EQUAL_REPLACEMENT.equals(predicate) && !adornment[0] && adornment[1]) {
            adornment[0]=true;
            adornment[1]=false;
            Term[] arguments=new Term[] { literal.getArgument(1), literal.getArgument(0) };
            return KAON2Manager.factory().literal(literal.isPositive(),EqualityPredicateExtension.EQUAL_REPLACEMENT,arguments);
        }
        else
            return literal;
    }

    /**
     * Specifies whether the rule is an equality symmetry rule.
     *
     * @param rule Rule which is to be checked.
     * @return boolean whether the rule is an equality symmetry rule.
     */
    protected boolean isEqualitySymmetry(Rule rule) {
        if (rule.getHeadLength()==1 && rule.getBodyLength()==1) {
            Literal head=rule.getHeadLiteral(0);
            Literal body=rule.getBodyLiteral(0);
            if (head.isPositive() && body.isPositive() &&
               EqualityPredicateExtension.EQUAL_REPLACEMENT.equals(head.getPredicate()) &&
               EqualityPredicateExtension.EQUAL_REPLACEMENT.equals(body.getPredicate()) &&
               head.isArgumentBoundToVariable(0) &&
               head.isArgumentBoundToVariable(1) &&
               head.getArgument(0).equals(body.getArgument(1)) &&
               head.getArgument(1).equals(body.getArgument(0)))
                return true;
        }
        return false;
    }

    /**
     * Computes adornment and goodness for the given literal.
     *
     * @param extensionManager ExtensionalManager
     * @param literal Literal.
     * @param adornment boolean[] where the adornment needs to be stored according to the current bindings.
     * @param bindingsManager BindingsManager.
     * @throws KAON2Exception if the predicate information cannot be obtained
     * @return int goodness of computed adornment.
     */
    protected int getLiteralAdornment(ExtensionalManager extensionManager,Literal literal,boolean[] adornment,BindingsManager bindingsManager) throws KAON2Exception {
        int goodness=bindingsManager.fillBindings(literal,adornment,false);
        if (literal.isPositive()) {
            // for equality, at most the first argument is treated as bound
            Predicate predicate=literal.getPredicate();
            if (EqualityPredicateExtension.EQUAL_REPLACEMENT.equals(predicate)) {
                if (goodness==0)
                    return -10;
                else if (adornment[0] && adornment[1]) {
                    adornment[1]=false;
                    return 1;
                }
                else
                    return goodness;
            }
            else {
                if (m_allFreePredicates.contains(predicate)) {
                    for (int argIndex=adornment.length-1;argIndex>=0;argIndex--)
                        adornment[argIndex]=false;
                    return goodness;
                }
                else {
                    PredicateInfo predicateInfo=extensionManager.getPredicateInfo(predicate);
                    if (predicateInfo==null)
                        return goodness;
                    else
                        return Math.min(predicateInfo.getBindingGoodness(literal,adornment),goodness);
                }
            }
        }
        else
            return -10000;
    }

    /**
     * Instances of this class manage the bindings information which is used to decide about info passing.
     */
    protected static class BindingsManager {

        /**
         * Head literal with adornment.
         */
        protected final Literal m_headLiteral;

        /**
         * Literals which have been added to this BindingsManager, in order of addition.
         */
        protected final List<Literal> m_literals;

        /**
         * Maps variables to the sets of literals which produce a binding for the respective variable.
         */
        protected final Map<Variable,Set<Literal>> m_literalsProducingBindings;

        /**
         * Constructor.
         *
         * @param headLiteral Literal representing the head literal with the given adornment.
         * @param headAdornment boolean[] Adornment of the head literal.
         */
        public BindingsManager(Literal headLiteral,boolean[] headAdornment) {
            m_headLiteral=headLiteral;
            m_literals=new ArrayList<Literal>();
            m_literalsProducingBindings=new HashMap<Variable,Set<Literal>>();
            if (m_headLiteral!=null) {
                Set headSet=Collections.singleton(headLiteral);
                for (int argIndex=0;argIndex<headLiteral.getArity();argIndex++) {
                    if (headAdornment[argIndex]) {
                        Variable variable=headLiteral.getArgumentVariable(argIndex);
                        if (variable!=null)
                            m_literalsProducingBindings.put(variable,headSet);
                    }
                }
            }
        }

        /**
         * Adds a literal to the bindings.
         *
         * @param literal Literal which has been processed.
         */
        public void addLiteral(Literal literal) {
            // compute a set of all literals which got bindings into this literal
            Set literals=new HashSet();
            for (int argIndex=0;argIndex<literal.getArity();argIndex++) {
                Variable variable=literal.getArgumentVariable(argIndex);
                if (variable!=null) {
                    Set lits=(Set)m_literalsProducingBindings.get(variable);
                    if (lits!=null)
                        literals.addAll(lits);
                }
            }
            // variables not bound so far get their bindings from this literal
            literals.add(literal);
            for (int argIndex=0;argIndex<literal.getArity();argIndex++) {
                Variable variable=literal.getArgumentVariable(argIndex);
                if (variable!=null && !m_literalsProducingBindings.containsKey(variable)) {
                    m_literalsProducingBindings.put(variable,literals);
                }
            }
            // the literal is added to the list of literals
            m_literals.add(literal);
        }

        /**
         * Creates a info object for the given literal, considering the previously stored binding information.
         *
         * @param literal Literal for which info should be created.
         * @param adornment Adornment of the literal.
         * @param headOnly boolean whether bindings only from the head should be considered.
         * @return LiteralInfo which includes the information which literal in the rule will provide the bindings for the
         * given literal.
         */
        public LiteralInfo createLiteralInfo(Literal literal,boolean[] adornment,boolean headOnly) {
            Set literals=new HashSet();
            for (int argIndex=0;argIndex<literal.getArity();argIndex++) {
                if (adornment[argIndex] && literal.isArgumentBoundToVariable(argIndex)) {
                    Variable variable=literal.getArgumentVariable(argIndex);
                    Set lits=(Set)m_literalsProducingBindings.get(variable);
                    if (lits!=null && (!headOnly || lits.contains(m_headLiteral)))
                        literals.addAll(lits);
                }
            }
            boolean containsHead=literals.contains(m_headLiteral);
            int[] bodyLiteralIndices=new int[literals.size()-(containsHead ? 1 : 0)];
            int blii=0;
            for (int literalIndex=0;literalIndex<m_literals.size();literalIndex++) {
                if (literals.contains(m_literals.get(literalIndex)))
                    bodyLiteralIndices[blii++]=literalIndex;
            }
            return new LiteralInfo(literal,adornment,bodyLiteralIndices);
        }

        /**
         * Fills the given binding-pattern array for the given literal, according to the current bindings.
         *
         * @param literal Literal for which the pattern has to be filled.
         * @param output boolean[] An output array where the pattern should be written to.
         * @param headOnly boolean whether bindings only from the head should be considered.
         * @return int number of variable arguments which are bound.
         */
        public int fillBindings(Literal literal,boolean[] output,boolean headOnly) {
            int out=0;
            for (int argIndex=literal.getArity()-1;argIndex>=0;argIndex--) {
                Term term=literal.getArgument(argIndex);
                // constant -- always bound
                if (term instanceof Constant)
                    output[argIndex]=true;
                else {
                    Set literals=(Set)m_literalsProducingBindings.get(term);
                    // does not appear before while requested to consider only head -- unbound
                    if (literals==null || (headOnly && !literals.contains(m_headLiteral)))
                        output[argIndex]=false;
                    else {
                        output[argIndex]=m_literalsProducingBindings.containsKey(term);
                        if (output[argIndex])
                            out++;
                    }
                }
            }
            return out;
        }
    }
}
