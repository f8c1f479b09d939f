package org.semanticweb.kaon2.gui.querymonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.datalog.ExtensionalManager;
import org.semanticweb.kaon2.datalog.PredicateIndex;
import org.semanticweb.kaon2.datalog.delta.DeltaExtensionalDatabase;
import org.semanticweb.kaon2.datalog.extension.PredicateExtension;

/**
 * Model for a kind of query plan.
 */
public class QueryModel {
    protected final Namespaces m_namespaces;
    protected final PredicateIndex m_predicateIndex;
    protected final Map<Object,QueryElementListNode> m_operatorsToQueryElements; // maps operators to query elements
    protected final List<QueryElement> m_queryElements; // store all query elements, for faster iteration
    protected final ExtensionalManager m_extensionalManager;
    protected DeltaExtensionalDatabase m_deltaOldIntensionalPredicatesDB;
    protected DeltaExtensionalDatabase m_deltaNewIntensionalPredicatesDB;
    
    public QueryModel(Namespaces namespaces,ExtensionalManager extensionalManager,PredicateIndex predicateIndex,DeltaExtensionalDatabase deltaOld,DeltaExtensionalDatabase deltaNew) {
        m_namespaces=namespaces;
        m_operatorsToQueryElements=new HashMap<Object,QueryElementListNode>();
        m_queryElements=new ArrayList<QueryElement>();
        m_extensionalManager=extensionalManager;
        m_predicateIndex=predicateIndex;
        m_deltaOldIntensionalPredicatesDB=deltaOld;
        m_deltaNewIntensionalPredicatesDB=deltaNew;
    }
    
    /**
     * @return the currently used namespaces
     */
    public Namespaces getNamespaces() {
        return m_namespaces;
    }
    
    /**
     * @return the predicate index
     */
    public PredicateIndex getPredicateIndex() {
        return m_predicateIndex;
    }
    
    /**
     * Add a relationship: operator requires element. This both adds the (operator,element) mapping
     * and adds the element as well.
     * 
     * @param operator the operator
     * @param element the query element
     */
    public void addQueryElement(Object operator,QueryElement element) {
        m_operatorsToQueryElements.put(operator,new QueryElementListNode(element,m_operatorsToQueryElements.get(operator)));
        addQueryElement(element);
    }
    
    /**
     * Get a linked list of query elements which are used by the given operator
     * @param operator
     * @return a linked list of query elements which are used by the given operator, or null if there are no such query elements
     */
    public QueryElementListNode getQueryElementsForOperator(Object operator) {
        return m_operatorsToQueryElements.get(operator);
    }
    
    /**
     * Add a QueryElement to be displayed.
     * 
     * @param queryElement the query element
     */
    public void addQueryElement(QueryElement queryElement) {
        m_queryElements.add(queryElement);
    }
    
    /**
     * Enumerate the query elements.
     * 
     * @return an iterator over the query elements
     */
    public Iterator<QueryElement> elements() {
        return m_queryElements.iterator();
    }
    
    public String getExtensionName(PredicateExtension predicateExtension) throws KAON2Exception {
        Predicate predicate=predicateExtension.getPredicate();
        String name=m_namespaces.abbreviateAsNamespace(predicate.toString());
        if (m_extensionalManager.getPredicateInfo(predicate)==predicateExtension)
            return name;
        else if (predicateExtension.getExtensionalDatabase()==m_deltaOldIntensionalPredicatesDB)
            return "\u2206^old "+name;
        else if (predicateExtension.getExtensionalDatabase()==m_deltaNewIntensionalPredicatesDB)
            return "\u2206^new "+name;
        else
            return "r^old "+name;
    }
    
    public static class QueryElementListNode {
        public final QueryElement m_queryElement;
        public final QueryElementListNode m_next;
        
        public QueryElementListNode(QueryElement queryElement,QueryElementListNode next) {
            m_queryElement=queryElement;
            m_next=next;
        }
    }
}
