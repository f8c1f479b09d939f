package org.semanticweb.kaon2.datalog.magic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.datalog.DatalogMonitor;
import org.semanticweb.kaon2.datalog.ExtensionalManager;
import org.semanticweb.kaon2.datalog.disjunction.GroundAtomComparator;
import org.semanticweb.kaon2.datalog.equality.EqualityPredicateExtension;
import org.semanticweb.kaon2.datalog.rules.QueryStream;
import org.semanticweb.kaon2.util.InterruptFlag;

/**
 * The magic sets rewriting.
 */
public class MagicSets {
    /**
     * The extensional data manager for the fact base.
     */
    protected final ExtensionalManager m_extensionalManager;

    /**
     * The top-level call for which we are going to create a query stream.
     */
    protected final Predicate m_invokedPredicate;

    /**
     * The adornment (bindings) to the top-level call.
     */
    protected final boolean[] m_invokedPredicateBindings;

    /**
     * The rules.
     */
    protected final List<Rule> m_magicRules;

    /**
     * The special "seed" predicate.
     */
    protected final Predicate m_seedPredicate;
    
    /**
     * Constructs and computes a magic sets rewriting for a given <code>invokedPredicate</code> and
     * <code>invokedPredicateBindings</code> as the arguments of that predicate, on the basis of the
     * provided <code>sips</code> and <code>inputRules</code>.    
     *   
     * @param extensionalManager The extensional manager.
     * @param sips The sideways information passing.
     * @param inputRules The rules for rewriting.
     * @param invokedPredicate The predicate of the adornment for rewriting.
     * @param invokedPredicateBindings The adornment for rewriting.
     * @throws KAON2Exception If the rules cannot be rewritten.
     */
    public MagicSets(ExtensionalManager extensionalManager,SIPS sips,List<Rule> inputRules,Predicate invokedPredicate, boolean[] invokedPredicateBindings) throws KAON2Exception {
        m_extensionalManager=extensionalManager;
        m_invokedPredicate=invokedPredicate;
        m_invokedPredicateBindings=invokedPredicateBindings;
        m_magicRules=new ArrayList<Rule>();
        OutputHolder outputHolder=new OutputHolder();
        m_seedPredicate=applyRewriting(sips,inputRules,new Adornment(invokedPredicate,invokedPredicateBindings),outputHolder);
        removeRedundantRules(outputHolder);
    }
    
    /**
     * Returns the list of rules which contain magic sets rewriting.
     * 
     * @return A list of rules.
     */
    public List<Rule> getMagicRules() {
        return m_magicRules;
    }

    /**
     * Creates a query stream for all rules returned by a rewriting using the top call adornments and
     * the invoked predicate as arguments for the constructor.
     *  
     * @param datalogMonitor The datalog monitor.
     * @param interruptFlag The flag for interruption.
     * @param comparator The comparator.
     * @return A query stream.
     * @throws KAON2Exception If the query stream cannot be created.
     */
    public QueryStream createQueryStream(DatalogMonitor datalogMonitor,InterruptFlag interruptFlag,GroundAtomComparator comparator) throws KAON2Exception {
        return new QueryStream(datalogMonitor,interruptFlag,m_extensionalManager,comparator,m_magicRules,m_invokedPredicate,m_invokedPredicateBindings,m_seedPredicate);
    }        

    /**
     * Performs a rewriting with given SIPS with certain rules on the basis of an adornment for a
     * predicate of the top-level clause, and stores the resulting rules recorded by an output holder.
     * 
     * @param sips The sideways information passing.
     * @param inputRules The rules for rewriting.
     * @param invokedAdornment The adornment for rewriting.
     * @param outputHolder The output holder.
     * @throws KAON2Exception If a rule has several conjunctive head literals or the SIPS cannot be computed.
     * @return A magic predicate for the top-level adornment.
     */
    protected Predicate applyRewriting(SIPS sips,List<Rule> inputRules,Adornment invokedAdornment,OutputHolder outputHolder) throws KAON2Exception {
        HashMap<Adornment,AdornmentMode> processed=new HashMap<Adornment,AdornmentMode>();
        Map<Adornment,AdornmentMode> pending=new HashMap<Adornment,AdornmentMode>();
        Set<Adornment> freeAdornments=new HashSet<Adornment>();
        pending.put(invokedAdornment,new AdornmentMode(AdornmentTargetType.ALL,null));
        Map<Predicate,RuleListNode> rulesByPredicate=new HashMap<Predicate,RuleListNode>();
        // create a map of rules keyed by the predicate of the head literals in these rules
        for (Rule rule : inputRules) {
            if (rule.isHeadConjunctive() && rule.getHeadLength()>1)
                throw new KAON2Exception("Magic sets cannot be applied to rules with several conjunctive literals in the head.");
            for (int i=0;i<rule.getHeadLength();i++) { 
                Predicate predicate=rule.getHeadLiteral(i).getPredicate(); 
                RuleListNode node=rulesByPredicate.get(predicate);
                rulesByPredicate.put(predicate,new RuleListNode(rule,i,node));
            }
        }
        // start rewriting
        for (Rule rule : inputRules) {
            if (rule.getHeadLength()==0)
                // process constraints
                processRuleSIPS(sips.getSIPSForRule(m_extensionalManager,rule,-1,null),rulesByPredicate.keySet(),processed,pending,freeAdornments,outputHolder); 
        }
        while (!pending.isEmpty()) {
            Adornment currentAdornment;
            if (!freeAdornments.isEmpty()) {
                Iterator<Adornment> iter=freeAdornments.iterator();
                currentAdornment=iter.next();
                iter.remove();
            }
            else {
                currentAdornment=pending.keySet().iterator().next();
            }
            AdornmentMode mode=pending.remove(currentAdornment);
            markProcessed(currentAdornment,mode,processed,pending);
            if (mode.m_targetType==AdornmentTargetType.ONLY_SOURCE) {
                Rule source=mode.m_source; 
                for (int i=0;i<source.getHeadLength();i++) { 
                    if (source.getHeadLiteral(i).getPredicate().equals(currentAdornment.m_predicate)) 
                        processRuleSIPS(sips.getSIPSForRule(m_extensionalManager,mode.m_source,i,currentAdornment.m_bindings),rulesByPredicate.keySet(),processed,pending,freeAdornments,outputHolder);
                } 
            }
            else {
                // process the rules
                for (RuleListNode node=rulesByPredicate.get(currentAdornment.m_predicate);node!=null;node=node.m_next) { 
                    if (mode.m_targetType!=AdornmentTargetType.ALL_BUT_SOURCE || mode.m_source!=node.m_rule)
                        processRuleSIPS(sips.getSIPSForRule(m_extensionalManager,node.m_rule,node.m_headPredicateIndex,currentAdornment.m_bindings),rulesByPredicate.keySet(),processed,pending,freeAdornments,outputHolder); 
                }
            }
        }
        return getMagicPredicate(invokedAdornment.m_predicate,invokedAdornment.m_bindings);
    }

    /**
     * Handles rules obtained for a given SIPS with some IDB predicates.
     * 
     * @param sips The sideways information passing.
     * @param intensionalPredicates The list of intensional predicates.
     * @param processed Already processed.
     * @param pending Pending for processing.
     * @param freeAdornments List of free adornments.
     * @param outputHolder The output holder.
     */
    protected void processRuleSIPS(SIPS.RuleSIPS sips,Set<Predicate> intensionalPredicates,Map<Adornment,AdornmentMode> processed,Map<Adornment,AdornmentMode> pending,Set<Adornment> freeAdornments,OutputHolder outputHolder) {
        for (int i=0;i<sips.m_bodyLiterals.length;i++) {
            SIPS.LiteralInfo bodyLiteral=sips.m_bodyLiterals[i];
            if (intensionalPredicates.contains(bodyLiteral.m_targetLiteral.getPredicate())) {
                
                Rule magicRule=createMagicRule(sips,bodyLiteral);
                if (magicRule!=null && !magicRule.isTautology())
                    outputHolder.addMagicRule(magicRule);
                propagateAdornment(new Adornment(bodyLiteral.m_targetLiteral.getPredicate(),bodyLiteral.m_targetLiteralBindings),sips.m_rule,processed,pending,freeAdornments);
            }
        }            
        for (int i=0;i<sips.m_headLiterals.length;i++) {
            SIPS.LiteralInfo headLiteral=sips.m_headLiterals[i];
            Rule magicRule=createMagicRule(sips,headLiteral);
            if (magicRule!=null && !magicRule.isTautology())
                outputHolder.addMagicRule(magicRule);
            propagateAdornment(new Adornment(headLiteral.m_targetLiteral.getPredicate(),headLiteral.m_targetLiteralBindings),sips.m_rule,processed,pending,freeAdornments);
        }
        outputHolder.addModifiedRule(createModifiedRule(sips));
    }

    /**
     * Marks an adornment as processed.
     * 
     * @param adornment The adornment of a predicate.
     * @param mode The mode how adornment was constructed.
     * @param processed Already processed.
     * @param pending List of pending adornments.
     */
    protected void markProcessed(Adornment adornment,AdornmentMode mode,Map<Adornment,AdornmentMode> processed,Map<Adornment,AdornmentMode> pending) {
        if (mode.m_targetType==AdornmentTargetType.ONLY_SOURCE) {
            AdornmentMode existingMode=processed.get(adornment);
            existingMode.m_source=null;
            existingMode.m_targetType=AdornmentTargetType.ALL;
        }
        else
            processed.put(adornment,mode);
    }

    /**
     * Propagates an adornment which is created for a certain rule.
     * 
     * @param adornment The adornment.
     * @param sourceRule The source rule which created the adornment.
     * @param processed Already processed.
     * @param pending List of pending adornments.
     * @param freeAdornments List of free adornments.
     */
    protected void propagateAdornment(Adornment adornment,Rule sourceRule,Map<Adornment,AdornmentMode> processed,Map<Adornment,AdornmentMode> pending,Set<Adornment> freeAdornments) {
        AdornmentMode existingMode=processed.get(adornment);
        if (existingMode==null) {
            existingMode=pending.get(adornment);
            if (existingMode==null) {
                pending.put(adornment,new AdornmentMode(AdornmentTargetType.ALL_BUT_SOURCE,sourceRule));
                if (adornment.getNumberOfBindings()==0)
                    freeAdornments.add(adornment);
            }
            else {
                existingMode.m_source=null;
                existingMode.m_targetType=AdornmentTargetType.ALL;
            }
        }
        else if (existingMode.m_targetType==AdornmentTargetType.ALL_BUT_SOURCE) {
            pending.put(adornment,new AdornmentMode(AdornmentTargetType.ONLY_SOURCE,existingMode.m_source));
            if (adornment.getNumberOfBindings()==0)
                freeAdornments.add(adornment);
        }
    }
    
    /**
     * Creates a magic rule from a body literal which has an adornment.
     * 
     * @param sips The SIPS.
     * @param bodyLiteral A body literal.
     * @return A magic rule.
     */
    protected Rule createMagicRule(SIPS.RuleSIPS sips,SIPS.LiteralInfo bodyLiteral) {
        Literal magicHead=getMagicLiteral(bodyLiteral.m_targetLiteral,bodyLiteral.m_targetLiteralBindings);
        if (magicHead.getArity()>0) {
            int[] sources=bodyLiteral.m_receivesBindingsFrom;
            // we cannot use a HashSet because we want a deterministic ordering; hence we use a LinkedHashSet
            Set<Literal> body=new LinkedHashSet<Literal>();
            if (sips.m_invokedLiteral!=null) {
                Literal invokedMagicBody=getMagicLiteral(sips.m_invokedLiteral.m_targetLiteral,sips.m_invokedLiteral.m_targetLiteralBindings);
                if (invokedMagicBody.getArity()>0)
                    body.add(invokedMagicBody);
            }
            for (int sourcei=0;sourcei<sources.length;sourcei++)
                body.add(sips.m_bodyLiterals[sources[sourcei]].m_targetLiteral);
            Literal[] bodyArray=new Literal[body.size()];
            body.toArray(bodyArray);
            Rule rule=KAON2Manager.factory().rule(magicHead,bodyArray);
            return rule;
        }
        else
            return null;
    }

    /**
     * Creates a modified source rule from the SIPS.
     * 
     * @param sips The SIPS.
     * @return A modified rule.
     */
    protected Rule createModifiedRule(SIPS.RuleSIPS sips) {
        int offset=(sips.m_invokedLiteral!=null ? 1 : 0);
        Literal[] head=new Literal[sips.m_headLiterals.length+offset];
        Set<Literal> body=new LinkedHashSet<Literal>();
        if (sips.m_invokedLiteral!=null) {
            head[0]=sips.m_invokedLiteral.m_targetLiteral;
            Literal invokedMagicBody=getMagicLiteral(sips.m_invokedLiteral.m_targetLiteral,sips.m_invokedLiteral.m_targetLiteralBindings);
            if (invokedMagicBody.getArity()>0)
                body.add(invokedMagicBody);
        }
        for (int i=0;i<sips.m_headLiterals.length;i++) {
            SIPS.LiteralInfo headLiteral=sips.m_headLiterals[i];
            head[i+offset]=headLiteral.m_targetLiteral;
            Literal magicHead=getMagicLiteral(headLiteral.m_targetLiteral,headLiteral.m_targetLiteralBindings);
            if (magicHead.getArity()>0)
                body.add(magicHead);
        }
        for (int i=0;i<sips.m_bodyLiterals.length;i++)
            body.add(sips.m_bodyLiterals[i].m_targetLiteral);
        Literal[] bodyArray=new Literal[body.size()];
        body.toArray(bodyArray);
        Rule rule=KAON2Manager.factory().rule(head,false,bodyArray);
        return rule;
    }
    
    /**
     * Removes rules that are subsumed by other rules.
     * 
     * @param outputHolder The output holder.
     */
    protected void removeRedundantRules(OutputHolder outputHolder) {
        for (List<Rule> currentRuleList : outputHolder.m_magicRulesByMagicPredicate.values())
            outputNonRedunantRules(currentRuleList);
        outputNonRedunantRules(outputHolder.m_modifiedRules);
    }
    
    /**
     * Outputs only non-redundant rules.
     * 
     * @param rules The rules.
     */
    protected void outputNonRedunantRules(List<Rule> rules) {
        // shorter rules come first
        Collections.sort(rules,RuleComparator.INSTANCE);
        for (int i=0;i<rules.size();) {
            Rule rule=rules.get(i);
            if (isSubsumedInList(rule,rules,i))
                rules.remove(i);
            else {
                m_magicRules.add(rule);
                i++;
            }
        }
    }
    
    /**
     * Is a rule subsumed by other rules?
     * 
     * @param rule A rule.
     * @param rules The rules.
     * @param currentRuleIndex The current rule index.
     * @return True if the rule is subsumed, false otherwise.
     */
    protected boolean isSubsumedInList(Rule rule,List<Rule> rules,int currentRuleIndex) {
        for (int i=0;i<currentRuleIndex;i++)
            if (rules.get(i).subsumes(rule).m_subsumptionType!=Rule.SubsumptionType.NO_SUBSUMPTION)
                return true;
        return false;
    }

    /**
     * Gets the magic predicate for a predicate and its bindings.
     * 
     * @param predicate The predicate.
     * @param bindings The bindings for the predicate.
     * @return A magic predicate.
     */
    protected static Predicate getMagicPredicate(Predicate predicate,boolean[] bindings) {
        // The system computes new predicates dynamically. Therefore, the new replacement
        // predicates have some predictable names.
        StringBuffer magicPredicateName=new StringBuffer("magic$");
        magicPredicateName.append(predicate.toString());
        magicPredicateName.append("$");
        int boundCount=0;
        // For the equality predicate, exactly one bound argument yields the same magic predicate
        // regardless of which argument is bound.
        if (EqualityPredicateExtension.EQUAL_REPLACEMENT.equals(predicate) && ((bindings[0]==true && bindings[1]==false) || (bindings[1]==true && bindings[0]==false))) {
            boundCount=1;
            magicPredicateName.append("oneb");
        }
        else {
            for (int i=0;i<bindings.length;i++) {
                if (bindings[i]) {
                    boundCount++;
                    magicPredicateName.append('b');
                }
                else
                    magicPredicateName.append('f');
            }
        }
        return KAON2Manager.factory().nonOWLPredicate(magicPredicateName.toString(),boundCount);
    }

    /**
     * Return a magic literal for a literal.
     * 
     * @param targetLiteral The literal.
     * @param targetLiteralBindings The bindings.
     * @return A magic literal.
     */
    protected static Literal getMagicLiteral(Literal targetLiteral,boolean[] targetLiteralBindings) {
        Predicate magicPredicate=getMagicPredicate(targetLiteral.getPredicate(),targetLiteralBindings);
        Term[] magicTerms=new Term[magicPredicate.getArity()];
        for (int i=0,j=0;i<targetLiteralBindings.length;i++)
            if (targetLiteralBindings[i])
                magicTerms[j++]=targetLiteral.getArgument(i);
        return KAON2Manager.factory().literal(true,magicPredicate,magicTerms);
    }

    /**
     * Comparator for rules by their length.
     */
    protected static class RuleComparator implements Comparator<Rule> {
        /**
         * Singleton instance.
         */
        public static final Comparator<Rule> INSTANCE=new RuleComparator();
        
        /**
         * Compares two rules by their length.
         * 
         * @param o1 A rule.
         * @param o2 Another rule.
         * @return A negative integer, zero, or a positive integer as this rule length is 
         *         less than, equal to, or greater than the specified one.
         */
        @Override
        public int compare(Rule o1,Rule o2) {
            return (o1.getHeadLength()+o1.getBodyLength())-(o2.getHeadLength()+o2.getBodyLength());
        }    
    }
    
    /**
     * An adornment for a predicate.
     */
    public static class Adornment {
        /**
         * The predicate.
         */
        public final Predicate m_predicate;
        
        /**
         * The bindings for the predicate.
         */
        public final boolean[] m_bindings;
        
        /**
         * The hash code.
         */
        protected final int m_hashCode;

        /**
         * Constructs a new adornment.
         * 
         * @param predicate The predicate.
         * @param bindings The bindings for the predicate.
         */
        public Adornment(Predicate predicate,boolean[] bindings) {
            m_predicate=predicate;
            m_bindings=bindings;
            int hc=m_predicate.hashCode();
            for (int i=0;i<bindings.length;i++)
                if (bindings[i])
                    hc>>>=2;
                else
                    hc+=7;
            m_hashCode=hc;
        }
        
        /**
         * Returns the number of bindings for this adornment.
         * 
         * @return The number of bindings.
         */
        public int getNumberOfBindings() {
            int count=0;
            for (boolean b : m_bindings)
                if (b)
                    count++;
            return count;
        }
        
        /**
         * @return Hash code.
         */
        @Override
        public int hashCode() {
            return m_hashCode;
        }
        
        /**
         * @param o Another object. 
         * @return If the specified object is equal to this one.
         */
        @Override
        public boolean equals(Object o) {
            if (this==o)
                return true;
            if (!(o instanceof Adornment))
                return false;
            Adornment other=(Adornment)o;
            if (!m_predicate.equals(other.m_predicate))
                return false;
            for (int i=0;i<m_bindings.length;i++)
                if (m_bindings[i]!=other.m_bindings[i])
                    return false;
            return true;
        }
    }

    /**
     * A linked list of rules for a predicate.
     */
    protected static class RuleListNode {
        /**
         * The rule.
         */
        public final Rule m_rule;
        
        /**
         * The head predicate index. 
         */
        public final int m_headPredicateIndex;
        
        /**
         * A next rule in the list of rules, or <code>null</code> if there is none.
         */
        public final RuleListNode m_next;

        /**
         * Constructs a list node.
         * 
         * @param rule The rule.
         * @param headPredicateIndex The head predicate index.
         * @param next A next rule.
         */
        public RuleListNode(Rule rule,int headPredicateIndex,RuleListNode next) {
            m_rule=rule;
            m_headPredicateIndex=headPredicateIndex;
            m_next=next;
        }
    }

    /**
     * A mode how an adornment was obtained for a predicate.
     */
    protected static enum AdornmentTargetType { 
        /**
         * All rules except a source rule have to be processed.
         */
        ALL_BUT_SOURCE,
        /**
         * Only the source rule has to be processed.
         */
        ONLY_SOURCE,
        /**
         * All rules have to be processed.
         */
        ALL 
    }
    
    /**
     * A source of an adornment for a predicate.
     */
    protected static class AdornmentMode {
        /**
         * The adornment mode type.
         */
        public AdornmentTargetType m_targetType;
        
        /**
         * Optionally, a source rule which created the adornment.
         */
        public Rule m_source;

        /**
         * Constructs the adornment mode.
         * 
         * @param targetType The adornment mode type.
         * @param source A source rule which created the adornment.
         */
        public AdornmentMode(AdornmentTargetType targetType,Rule source) {
            m_targetType=targetType;
            m_source=source;
        }
    }

    /**
     * The output holder.
     */
    protected static class OutputHolder {
        /**
         * Map from magic predicates to the rules created by a magic rewriting.
         */
        public final Map<Predicate,List<Rule>> m_magicRulesByMagicPredicate=new HashMap<Predicate,List<Rule>>();
        
        /**
         * The rules that were modified.
         */
        public final List<Rule> m_modifiedRules=new ArrayList<Rule>();

        public OutputHolder() {
        }

        /**
         * Return the magic rule list for a predicate.
         * 
         * @param magicPredicate The magic predicate which corresponds to the predicate.
         * @return A list with all magic rules created for this predicate.
         */
        public List<Rule> getRulesForMagicPredicate(Predicate magicPredicate) {
            List<Rule> list=m_magicRulesByMagicPredicate.get(magicPredicate);
            if (list==null) {
                list=new ArrayList<Rule>();
                m_magicRulesByMagicPredicate.put(magicPredicate,list);
            }
            return list;
        }
        
        /**
         * Adds the magic rule.
         * 
         * @param magicRule A magic rule.
         */
        public void addMagicRule(Rule magicRule) {
            getRulesForMagicPredicate(magicRule.getHeadLiteral(0).getPredicate()).add(magicRule);
        }
        
        /**
         * Adds the modified rule.
         * 
         * @param modifiedRule A modified rule.
         */
        public void addModifiedRule(Rule modifiedRule) {
            m_modifiedRules.add(modifiedRule);
        }
    }
}
