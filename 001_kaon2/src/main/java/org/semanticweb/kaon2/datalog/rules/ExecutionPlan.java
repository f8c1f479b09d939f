package org.semanticweb.kaon2.datalog.rules;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.datalog.PredicateIndex;
import org.semanticweb.kaon2.util.graph.ConnectedComponent;
import org.semanticweb.kaon2.util.graph.Graph;
import org.semanticweb.kaon2.util.graph.StronglyConnectedComponents;

/**
 * Represents an abstraction of the evaluation of a specified predicate on a set of DB rules.
 */
public class ExecutionPlan implements Serializable {
    private static final long serialVersionUID = -6866238830258385323L;

    protected final PredicateIndex m_predicateIndex;
    protected final List<Rule> m_rules;

    protected final Set<Predicate> m_intensionalPredicates;
    protected final Set<Predicate> m_disjunctiveIntensionalPredicates;
    protected final Map<Rule,Set<Predicate>> m_predicatesChangedByRule;

    protected final List<RuleBlock> m_ruleBlocks;
    protected final boolean m_isStratified;

    /**
     * @param rules       the list of rules that form the program to be evaluated
     * @param goalPredicate the predicate whose extension is to be computed
     * @throws KAON2Exception if a conjunctive rule has more than one head literal
     */
    public ExecutionPlan(List<Rule> rules, Predicate goalPredicate) throws KAON2Exception {
        m_rules=rules;
        for (Rule rule : m_rules) {
            if (rule.isHeadConjunctive() && rule.getHeadLength()>1) {
                throw new KAON2Exception("Conjunctive rules with more than one head literal should be transformed by LLoyd-Topor transformation.");
            }
        }

        m_intensionalPredicates=computeIntensionalPredicates();
        m_predicateIndex=createPredicateIndex(goalPredicate);

        // Perform disjunction propagation.
        DisjunctionPropagation disjunctionPropagation = new DisjunctionPropagation(m_predicateIndex, m_rules);

        // Receive the set of intensional disjunctive predicates from disjunction propagation.
        m_disjunctiveIntensionalPredicates = disjunctionPropagation.getDisjunctivePredicates();
        // Receive the predicates that could change by a rule after disjunction propagation..
        m_predicatesChangedByRule = disjunctionPropagation.getPredicatesChangedByRules();

        // Compute the dependency graph.
        StronglyConnectedComponents dependencyGraph=computeDependencyGraph();

        // Compute the topological sorting
        m_ruleBlocks = new ArrayList<RuleBlock>();
        m_isStratified = computeExecutionPlan(dependencyGraph);
    }

    protected PredicateIndex createPredicateIndex(Predicate goalPredicate){
        return new PredicateIndex(goalPredicate,m_intensionalPredicates,m_rules);
    }

    /**
     * Returns the predicate index produced by this execution plan.
     *
     * @return the predicate index
     */
    public PredicateIndex getPredicateIndex() {
        return m_predicateIndex;
    }

    /**
     * Returns <code>true</code> iff the supplied set of DB is stratified.
     *
     * @return <code>true</code> iff the DB is stratified
     */
    public boolean isStratified() {
        return m_isStratified;
    }

    /**
     * Returns the set of all intensional predicates occurring in a supplied set of DB.
     *
     * @return a set of all intensional predicates occurring in the set of DB
     */
    public Set<Predicate> getIntensionalPredicates(){
        return m_intensionalPredicates;
    }

    public boolean getIntensionalPredicateRequiresDisjunctions(Predicate intensionalPredicate) {
        return m_disjunctiveIntensionalPredicates.contains(intensionalPredicate);
    }

    /**
     * Returns the list of rule blocks; each rule block contains all rules that must be evaluated simultaneously
     * as a fixpoint computation.
     *
     * @return the list of rule blocks
     */
    public List<RuleBlock> getRuleBlocks(){
        return m_ruleBlocks;
    }


    public Set<Predicate> getPredicatesChangedByRule(Rule rule) {
        Set<Predicate> predicatesChangedByRule = m_predicatesChangedByRule.get(rule);
        if (predicatesChangedByRule==null) {
            predicatesChangedByRule = Collections.emptySet();
        }
        return predicatesChangedByRule;
    }

    protected Set<Predicate> computeIntensionalPredicates() {
        Set<Predicate> predicateSet = new HashSet<Predicate>();
        for (Rule rule : m_rules) {
            for (int headLiterals=rule.getHeadLength()-1; headLiterals>=0; --headLiterals) {
                predicateSet.add(rule.getHeadLiteral(headLiterals).getPredicate());
            }
        }
        return predicateSet;
    }

    protected StronglyConnectedComponents<Object> computeDependencyGraph() {
        Graph<Object> graph = new Graph<Object>();

        for (Rule rule : m_rules) {
            for (Predicate predicate : getPredicatesChangedByRule(rule)) {
                graph.addArc(rule, predicate);
            }

            for (int i=0; i < rule.getBodyLength(); i++) {
                graph.addArc(rule.getBodyLiteral(i).getPredicate(), rule);
            }
        }

        return new StronglyConnectedComponents<Object>(graph);
    }

    protected boolean computeExecutionPlan(StronglyConnectedComponents<Object> dependencyGraph) {
        boolean isStratified = true;
        List<ConnectedComponent<Object>> componentList = new LinkedList<ConnectedComponent<Object>>();
        dependencyGraph.sortTopologically(componentList);

        Iterator<ConnectedComponent<Object>> componentIter = componentList.iterator();
        while (componentIter.hasNext()) {
            ConnectedComponent<Object> component = componentIter.next();

            Set<Rule> ruleSet = new LinkedHashSet<Rule>();  // To preserve input order
            boolean isRecursionSet = false;
            Iterator<Object> nodeIter = component.iterator();

            while (nodeIter.hasNext()) {
                Object node = nodeIter.next();

                if (node instanceof Rule) {
                    Rule rule = (Rule)node;
                    ruleSet.add(rule);

                    // The rule is recursive if a body predicate lies in the same component as a changed head predicate.
                    for (int i = 0; i < rule.getBodyLength(); i++) {
                        Literal bodyLiteral = rule.getBodyLiteral(i);
                        ConnectedComponent otherComponent = dependencyGraph.getComponent(bodyLiteral.getPredicate());

                        for (Predicate predicate : getPredicatesChangedByRule(rule)) {
                            if (dependencyGraph.getComponent(predicate).equals(otherComponent)) {
                                isRecursionSet = true;
                                if (! bodyLiteral.isPositive())
                                    isStratified = false;  // Nonstratifiable
                            }
                        }
                    }
                }
            }

            // Add a new block of rules to the collection.
            if (! ruleSet.isEmpty())
                m_ruleBlocks.add(new RuleBlock(ruleSet, isRecursionSet));
        }

        return isStratified;
    }

    /**
     * Saves this query plan to the specified location.
     *
     * @param file the file location where the query plan should be saved
     * @throws IOException if an I/O exception occurs
     */
    public void save(File file) throws IOException {
        ObjectOutputStream oos=new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            oos.writeObject(this);
            oos.flush();
        }
        finally {
            oos.close();
        }
    }

    /**
     * Loads a query plan from the specified location.
     *
     * @param file the location of the query plan file to be loaded
     * @return query plan loaded from the file.
     * @throws IOException if an I/O exception occurs
     */
    public static ExecutionPlan load(File file) throws IOException {
        FileInputStream in=new FileInputStream(file);
        try {
            ObjectInputStream ois=new ObjectInputStream(new BufferedInputStream(in));
            Object object = ois.readObject();
            if (object instanceof ExecutionPlan) {
                return (ExecutionPlan)object;
            }
            else {
                throw new IOException("The file does not contain an execution plan.");
            }
        }
        catch (ClassNotFoundException e) {
            throw new IOException("Cannot find the appropriate class.");
        }
        finally {
            in.close();
        }
    }

    public static class RuleBlock implements Serializable {
        private static final long serialVersionUID = 1251192362823800294L;

        protected final Set<Rule> m_rules;
        protected final boolean m_isRecursive;

        public RuleBlock(Set<Rule> rules, boolean isRecursive) {
            m_rules=rules;
            m_isRecursive=isRecursive;
        }

        /**
         * Returns the set of rules belonging to this rule block.
         *
         * @return the set of rules belonging to this rule block
         */
        public Set<Rule> getRules() {
            return m_rules;
        }

        /**
         * Returns whether the fixpoint computation using the rules in this rule block should be repeated until
         * no new disjuncts are obtained or not.
         * @return <code>true</code> if the fixpoint computation for the rules of this block should be repeated until
         * no new disjuncts are obtained
         */
        public boolean isRecursive() {
            return m_isRecursive;
        }
    }
}
