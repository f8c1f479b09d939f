/*
 * Gives each predicate a dense integer index from 0 to size()-1 and maps between predicates and
 * indices in both directions. The rule-based constructor orders the predicates in this way: first
 * the extensional predicates that are neither disjunctive nor the query predicate, then the
 * disjunctive head predicates in hash-set order, then the equality replacement if it occurs, and
 * last the query predicate. Both structures are filled once during construction and are never
 * changed afterwards.
 */
package org.semanticweb.kaon2.datalog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.datalog.equality.EqualityPredicateExtension;

final public class PredicateIndex implements Serializable {
	private static final long serialVersionUID = 87951913747745585L;

	protected final Map<Predicate,Integer> m_predicatesToIndices;
    protected final Predicate[] m_predicatesByIndices;

    /** Creates a new predicate index. */
    public PredicateIndex(Predicate queryPredicate,Collection<Predicate> extensionalPredicates,Collection<Rule> rules) {
        // Collect all disjunctive predicates that appear in rule conclusions
        Set<Predicate> disjunctivePredicates=new HashSet<Predicate>();
        Iterator<Rule> iterator=rules.iterator();
        while (iterator.hasNext()) {
            Rule rule=iterator.next();
            // Only rules with more than one head literal mark their head predicates as
            // disjunctive, so a single-head rule adds nothing here.
            if (rule.getHeadLength()>1)
                for (int i=0;i<rule.getHeadLength();i++)
                    disjunctivePredicates.add(rule.getHeadLiteral(i).getPredicate());
        }

        // The remove call returns true if the equality replacement was present, which takes it out
        // of the disjunctive set so that it can be appended on its own later.
        boolean containsEquality=disjunctivePredicates.remove(EqualityPredicateExtension.EQUAL_REPLACEMENT);

        // Keep the extensional predicates that are neither disjunctive nor the query predicate
        List<Predicate> predicates=new ArrayList<Predicate>();
        Iterator<Predicate> predicateIterator=extensionalPredicates.iterator();
        while (predicateIterator.hasNext()) {
            Predicate predicate=predicateIterator.next();

            if (EqualityPredicateExtension.EQUAL_REPLACEMENT.equals(predicate)) {
                containsEquality=true;
                continue;
            }

            // These predicates are skipped here so that they appear only at the end. For example,
            // with extensional p, q and r, disjunctive q and query r, the order is p=0, q=1, r=2.
            if (predicate.equals(queryPredicate) || disjunctivePredicates.contains(predicate))
                continue;
            predicates.add(predicate);
        }

        // Add all disjunctive predicates, the equality replacement, and the query predicate
        predicates.addAll(disjunctivePredicates);
        if (containsEquality)
            predicates.add(EqualityPredicateExtension.EQUAL_REPLACEMENT);
        // A null query predicate adds no slot.
        if (queryPredicate!=null)
            predicates.add(queryPredicate);

        // Finish initialization
        m_predicatesByIndices=new Predicate[predicates.size()];
        predicates.toArray(m_predicatesByIndices);
        m_predicatesToIndices=new HashMap<Predicate,Integer>();
        // If the same predicate appears twice, the map keeps the later index.
        for (int i=0;i<m_predicatesByIndices.length;i++)
            m_predicatesToIndices.put(m_predicatesByIndices[i],i);

    }

    /** Creates a new predicate index. */
    public PredicateIndex(Collection<Predicate> predicates) {
        m_predicatesByIndices=new Predicate[predicates.size()];
        predicates.toArray(m_predicatesByIndices);
        m_predicatesToIndices=new HashMap<Predicate,Integer>();
        for (int i=0;i<m_predicatesByIndices.length;i++)
            m_predicatesToIndices.put(m_predicatesByIndices[i],i);
    }

    /** Retrieves the predicate at the specified index. */
    public Predicate getPredicate(int index) {
        // Throws ArrayIndexOutOfBoundsException unless the index is between 0 and size()-1.
        return  m_predicatesByIndices[index];
    }

    /** Retrieves the index of the specified predicate. */
    public int getIndex(Predicate predicate) {
        Integer index=m_predicatesToIndices.get(predicate);
        // An unknown predicate yields -1 instead of an exception.
        if (index==null)
            return -1;
        else
            return index.intValue();
    }

    /** Returns the total number of predicates in this index. */
    public int size() {
        return m_predicatesByIndices.length;
    }

}
