/*
 * Computes, for a list of rules, which predicates take part in disjunctions and which head
 * predicates each rule may change. Each rule's head predicates become a sorted DisjunctionType,
 * and its body predicates are kept as indices. A fixed-point loop repeatedly combines each rule's
 * head type with the sets recorded for its body predicates, then pushes the combined type back
 * into the sets of the predicates it contains, until no set grows. The sets are SortedPredicates,
 * one per predicate index, and a predicate with a non-empty set is reported as disjunctive.
 */
package org.semanticweb.kaon2.datalog.rules;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.datalog.PredicateIndex;
import org.semanticweb.kaon2.util.Cast;

public class DisjunctionPropagation{

    /**
     * EXACTLY_ONE marks a single head occurrence and ZERO_OR_MORE an entry brought in from a body
     * predicate's set; merging two occurrences gives ONE_OR_MORE unless both are ZERO_OR_MORE.
     */
    protected static enum Multiplicity{
        ZERO_OR_MORE,
        EXACTLY_ONE,
        ONE_OR_MORE
    }

    /**
     * Ascending list of distinct predicate indices with their multiplicities, in parallel arrays
     * of which only the first m_size entries are valid.
     */
    protected static final class DisjunctionType{

        protected int[] m_predicates=new int[10];
        protected Multiplicity[] m_multiplicity=new Multiplicity[10];
        protected int m_size;

        public DisjunctionType(){
        }

        /**
         * Clones both arrays so that combining the copy with body sets leaves the stored head-only
         * type untouched; otherwise body contributions would pile up in disjunctionTypes across
         * passes.
         */
        public DisjunctionType(DisjunctionType other){
            this.m_predicates=other.m_predicates.clone();
            this.m_multiplicity=other.m_multiplicity.clone();
            this.m_size=other.m_size;
        }

        public int size(){
            return this.m_size;
        }

        public int getPredicate(int position){
            return this.m_predicates[position];
        }

        public Multiplicity getMultiplicity(int position){
            return this.m_multiplicity[position];
        }

        protected void insertRaw(int position,int predicate,Multiplicity multiplicity){
            if (this.m_predicates.length==this.m_size){
                int length=this.m_predicates.length;
                // Capacity grows by half plus one: 10, 16, 25 and so on.
                int newLength=length*3/2+1;
                int[] newPredicates=new int[newLength];
                Multiplicity[] newMultiplicity=new Multiplicity[newLength];
                System.arraycopy(this.m_predicates,0,newPredicates,0,length);
                System.arraycopy(this.m_multiplicity,0,newMultiplicity,0,length);
                this.m_predicates=newPredicates;
                this.m_multiplicity=newMultiplicity;
            }
            // Shifts the tail one place right to open the slot and keep the arrays sorted.
            if (position!=this.m_size){
                int count=this.m_size-position;
                System.arraycopy(this.m_predicates,position,this.m_predicates,position+1,count);
                System.arraycopy(this.m_multiplicity,position,this.m_multiplicity,position+1,count);
            }
            this.m_predicates[position]=predicate;
            this.m_multiplicity[position]=multiplicity;
            this.m_size++;
        }

        protected void removeRaw(int position){
            int count=this.m_size-position-1;
            System.arraycopy(this.m_predicates,position+1,this.m_predicates,position,count);
            System.arraycopy(this.m_multiplicity,position+1,this.m_multiplicity,position,count);
            this.m_size--;
        }

        /**
         * A predicate already present has its multiplicity merged, so the same head predicate
         * twice becomes ONE_OR_MORE; a new one is inserted before the first larger index.
         */
        public void add(int predicate,Multiplicity multiplicity){
            for (int j=0;j<this.m_size;j++){
                int current=this.m_predicates[j];
                if (predicate==current){
                    this.m_multiplicity[j]=add(this.m_multiplicity[j],multiplicity);
                    return;
                }else if (predicate<current){
                    insertRaw(j,predicate,multiplicity);
                    return;
                }
            }
            insertRaw(this.m_size,predicate,multiplicity);
        }

        /**
         * Merges a sorted set in one pass; since both lists ascend, dest never moves back. An
         * incoming predicate that matches a ZERO_OR_MORE entry leaves it as is, while a match with
         * a head entry makes it ONE_OR_MORE.
         */
        public void append(SortedPredicates predicates){
            int dest=0;
            for (int src=0;src<predicates.m_size;src++){
                int predicate=predicates.m_predicates[src];
                // find first predicate which is not less
                while (dest<this.m_size && this.m_predicates[dest]<predicate) dest++;
                if (dest==this.m_size || this.m_predicates[dest]>predicate){
                    // insert it
                    insertRaw(dest,predicate,Multiplicity.ZERO_OR_MORE);
                }else{
                    this.m_multiplicity[dest]=add(this.m_multiplicity[dest],Multiplicity.ZERO_OR_MORE);
                }
                // Steps past the entry just inserted or merged, which equals the current
                // predicate.
                dest++;
            }
        }

        protected static Multiplicity add(Multiplicity one,Multiplicity other){
            if (one==Multiplicity.ZERO_OR_MORE && other==Multiplicity.ZERO_OR_MORE)
                return Multiplicity.ZERO_OR_MORE;
            else
                return Multiplicity.ONE_OR_MORE;
        }
    }

    /**
     * Ascending set of distinct predicate indices without multiplicities; during propagation these
     * sets only grow.
     */
    protected static final class SortedPredicates{

        protected int[] m_predicates=new int[10];
        protected int m_size;

        public SortedPredicates(){
        }

        public int size(){
            return this.m_size;
        }

        public int getPredicate(int position){
            return this.m_predicates[position];
        }

        protected void insertRaw(int position,int predicate){
            if (this.m_predicates.length==this.m_size){
                int length=this.m_predicates.length;
                int newLength=length*3/2+1;
                int[] newPredicates=new int[newLength];
                System.arraycopy(this.m_predicates,0,newPredicates,0,length);
                this.m_predicates=newPredicates;
            }
            if (position!=this.m_size){
                int count=this.m_size-position;
                System.arraycopy(this.m_predicates,position,this.m_predicates,position+1,count);
            }
            this.m_predicates[position]=predicate;
            this.m_size++;
        }

        protected void removeRaw(int position){
            int count=this.m_size-position-1;
            System.arraycopy(this.m_predicates,position+1,this.m_predicates,position,count);
            this.m_size--;
        }

        /**
         * The boolean result tells the fixed-point loop whether the set grew.
         */
        public boolean add(int predicate){
            for (int j=0;j<this.m_size;j++){
                int current=this.m_predicates[j];
                if (predicate==current){
                    return false;
                }else if (predicate<current){
                    insertRaw(j,predicate);
                    return true;
                }
            }
            insertRaw(this.m_size,predicate);
            return true;
        }

        /**
         * Merges the type's entries from position from onward and reports whether any was new; the
         * loop passes j+1, so only the predicates after the current one are added.
         */
        public boolean append(DisjunctionType type,int from){
            boolean changed=false;
            int dest=0;
            for (int src=from;src<type.m_size;src++){
                int predicate=type.m_predicates[src];
                // find first predicate which is not less
                while (dest<this.m_size && this.m_predicates[dest]<predicate) dest++;
                if (dest==this.m_size || this.m_predicates[dest]>predicate){
                    // insert it
                    insertRaw(dest,predicate);
                    changed=true;
                }
                dest++;
            }
            return changed;
        }
    }

    protected final Map<Rule,Set<Predicate>> m_predicatesChangedByRules;
    protected final Set<Predicate> m_disjunctivePredicates;

    public DisjunctionPropagation(PredicateIndex predicateIndex,List<Rule> rules){
        int numberOfRules=rules.size();
        // Per-rule sets of changed predicates, created on first use; a rule whose combined type
        // stays empty never gets one, and its map value is null.
        Set<Predicate>[] predicatesChangedByRules=(Set<Predicate>[])Cast.cast(new Set[numberOfRules]);
        // Indexed by predicate index, so every index reached through the type walk must be below
        // predicateIndex.size().
        SortedPredicates[] literalsOfDisjunctiveRules=new SortedPredicates[predicateIndex.size()];
        for (int j=0;j<literalsOfDisjunctiveRules.length;j++)
            literalsOfDisjunctiveRules[j]=new SortedPredicates();

        DisjunctionType[] disjunctionTypes=new DisjunctionType[numberOfRules];
        int[][] positives=new int[numberOfRules][];

        int i=0;
        for (Rule rule : rules){
            DisjunctionType type=new DisjunctionType();
            for (int j=0;j<rule.getHeadLength();j++)
                type.add(predicateIndex.getIndex(rule.getHeadLiteral(j).getPredicate()),Multiplicity.EXACTLY_ONE);

            int[] positivePredicates=new int[rule.getBodyLength()];
            for (int j=0;j<rule.getBodyLength();j++)
                positivePredicates[j]=predicateIndex.getIndex(rule.getBodyLiteral(j).getPredicate());

            positives[i]=positivePredicates;
            disjunctionTypes[i++]=type;
        }

        // The sets only grow and are bounded by the number of predicates, so the loop ends after a
        // pass that adds nothing. Example: head p∨q with indices 2 and 5 and an empty body gives
        // set 2 = {5}, while q's set stays empty. A rule r :- p with r at 7 then combines to
        // [(5,ZERO_OR_MORE),(7,EXACTLY_ONE)], so set 5 becomes {5,7} and that rule changes q and
        // r.
        boolean changed=true;
        while (changed){
            changed=false;
            for (int ruleNumber=0;ruleNumber<numberOfRules;ruleNumber++){
                // combine the type of this rule with the types of positive predicates
                DisjunctionType type=new DisjunctionType(disjunctionTypes[ruleNumber]);
                // Body predicates with a negative index contribute nothing.
                for (int positivePredicate : positives[ruleNumber])
                    if (positivePredicate>=0) type.append(literalsOfDisjunctiveRules[positivePredicate]);
                // now propagate this type to the predicates it contains
                for (int j=0;j<type.size();j++){
                    // Entries are visited in ascending index order. Each visited predicate gets
                    // the entries after it, is recorded as changed by this rule, and also gets
                    // itself unless its multiplicity is EXACTLY_ONE.
                    int predicate=type.getPredicate(j);
                    Multiplicity multiplicity=type.getMultiplicity(j);
                    SortedPredicates predicates=literalsOfDisjunctiveRules[predicate];
                    if (multiplicity!=Multiplicity.EXACTLY_ONE && predicates.add(predicate)) changed=true;
                    if (predicates.append(type,j+1)) changed=true;
                    getPredicatesChangedByRule(ruleNumber,predicatesChangedByRules).add(predicateIndex.getPredicate(predicate));
                    // The walk goes on past optional entries and stops at the first one that must
                    // occur, so later predicates are neither updated nor marked as changed.
                    if (multiplicity==Multiplicity.ZERO_OR_MORE) continue;
                    break;
                }                
            }
        }

        this.m_predicatesChangedByRules=createPredicatesChangedByRules(rules,predicatesChangedByRules);
        this.m_disjunctivePredicates=createDisjunctivePredicates(predicateIndex,literalsOfDisjunctiveRules);
    }

    protected Set<Predicate> getPredicatesChangedByRule(int ruleNumber,Set<Predicate>[] predicatesChangedByRules){
        Set<Predicate> set=predicatesChangedByRules[ruleNumber];
        if (set==null){
            set=new HashSet<Predicate>();
            predicatesChangedByRules[ruleNumber]=set;
        }
        return set;
    }

    /**
     * Pairs rules with their sets by list position; if the list holds equal rules, the later entry
     * replaces the earlier one.
     */
    protected Map<Rule,Set<Predicate>> createPredicatesChangedByRules(List<Rule> rules,Set<Predicate>[] predicatesChangedByRules){
        Map<Rule,Set<Predicate>> result=new HashMap<Rule,Set<Predicate>>();

        int i=0;
        for (Rule rule : rules)
            result.put(rule,Cast.cast(predicatesChangedByRules[i++]));

        return result;
    }

    /**
     * A predicate is disjunctive exactly when propagation put at least one index into its set.
     */
    protected Set<Predicate> createDisjunctivePredicates(PredicateIndex predicateIndex,SortedPredicates[] literalsOfDisjunctiveRules){
        Set<Predicate> result=new HashSet<Predicate>();
        
        for (int i=0;i<literalsOfDisjunctiveRules.length;i++)
            if (literalsOfDisjunctiveRules[i].size()>0)
                result.add(predicateIndex.getPredicate(i));

        return result;
    }

    public Map<Rule,Set<Predicate>> getPredicatesChangedByRules(){
        return this.m_predicatesChangedByRules;
    }

    public Set<Predicate> getDisjunctivePredicates(){
        return this.m_disjunctivePredicates;
    }
}
