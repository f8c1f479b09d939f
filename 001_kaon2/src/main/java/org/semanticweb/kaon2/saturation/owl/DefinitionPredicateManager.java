/*
 * Holds three lookup tables that map a pair of integer IDs to a definition predicate ID: one for
 * role/oneOf pairs and two for pairs of equality-encoding symbols. Lookups return -1 when a pair
 * has not been registered. A manager built with a parent starts as a copy of the parent's tables,
 * and clear() returns it to that copy. Later registrations on the child therefore never reach the
 * parent. The parent's registrations made after the copy are seen only after the next clear().
 */
package org.semanticweb.kaon2.saturation.owl;

import java.util.HashMap;
import java.util.Map;

public class DefinitionPredicateManager {
    /**
     * Null for a root manager; otherwise its tables are the baseline that clear() restores.
     */
    protected final DefinitionPredicateManager m_parent;
    protected final Map<Integer,Map<Integer,Integer>> m_generatorDefinitionPredicateIDs;
    protected final Map<Integer,Map<Integer,Integer>> m_equality1DefinitionPredicateIDs;
    protected final Map<Integer,Map<Integer,Integer>> m_equality2DefinitionPredicateIDs;

    public DefinitionPredicateManager() {
        this(null);
    }

    public DefinitionPredicateManager(DefinitionPredicateManager parent) {
        m_parent=parent;
        m_generatorDefinitionPredicateIDs=new HashMap<Integer,Map<Integer,Integer>>();
        m_equality1DefinitionPredicateIDs=new HashMap<Integer,Map<Integer,Integer>>();
        m_equality2DefinitionPredicateIDs=new HashMap<Integer,Map<Integer,Integer>>();
        // Seeds the new, empty tables with the parent's entries, if there is a parent.
        clear();
    }

    /**
     * Discards everything registered on this manager since the last reset, keeping only what the
     * parent held at the moment of this call.
     */
    public void clear() {
        m_generatorDefinitionPredicateIDs.clear();
        m_equality1DefinitionPredicateIDs.clear();
        m_equality2DefinitionPredicateIDs.clear();
        if (m_parent!=null) {
            copyMap(m_parent.m_generatorDefinitionPredicateIDs, m_generatorDefinitionPredicateIDs);
            copyMap(m_parent.m_equality1DefinitionPredicateIDs, m_equality1DefinitionPredicateIDs);
            copyMap(m_parent.m_equality2DefinitionPredicateIDs, m_equality2DefinitionPredicateIDs);
        }
    }

    protected void copyMap(Map<Integer,Map<Integer,Integer>> source,Map<Integer,Map<Integer,Integer>> target) {
        if (!source.isEmpty()) {
            for (Map.Entry<Integer,Map<Integer,Integer>> entry1 : source.entrySet()) {
                // Inner maps are copied rather than shared, so a child's setValue into an existing
                // key cannot change the parent's inner map.
                Map<Integer,Integer> innerMap=new HashMap<Integer,Integer>(entry1.getValue());
                target.put(entry1.getKey(),innerMap);
            }
        }
    }

    /**
     * Two-level lookup; -1 stands for absent, whether the outer or the inner key is missing.
     * Example: after setValue(3,7,42), lookup (3,7) gives 42 and (3,8) gives -1.
     */
    protected int lookupValue(int propertyPredicate,int subPropertyPredicate,Map<Integer,Map<Integer,Integer>> idMap) {
        Map<Integer,Integer> idMap2=idMap.get(propertyPredicate);
        if (idMap2!=null) {
            Integer result=idMap2.get(subPropertyPredicate);
            if (result!=null)
                return result;
        }
        return -1;
    }

    /**
     * Creates the inner map on first use for a key; registering the same pair again overwrites the
     * earlier ID.
     */
    protected void setValue(int propertyPredicate,int subPropertyPredicate,int definitionPredicate,Map<Integer,Map<Integer,Integer>> idMap) {
        Map<Integer,Integer> idMap2=idMap.get(propertyPredicate);
        if (idMap2==null) {
            idMap2=new HashMap<Integer,Integer>();
            idMap.put(propertyPredicate,idMap2);
        }
        idMap2.put(subPropertyPredicate,definitionPredicate);
    }

    public int getGeneratorDefinitionPredicateID(int roleID,int oneOfID) {
        return lookupValue(roleID,oneOfID,m_generatorDefinitionPredicateIDs);
    }

    public void registerDefinitionPredicate(int roleID,int oneOfID,int predicateID) {
        setValue(roleID,oneOfID,predicateID,m_generatorDefinitionPredicateIDs);
    }

    public int getEqualityType1DefinitionPredicate(int functionSymbolID1,int functionSymbolID2) {
        return lookupValue(functionSymbolID1,functionSymbolID2,m_equality1DefinitionPredicateIDs);
    }

    public void registerEqualityType1DefinitionPredicate(int functionSymbolID1,int functionSymbolID2,int predicateID) {
        setValue(functionSymbolID1,functionSymbolID2,predicateID,m_equality1DefinitionPredicateIDs);
    }

    public int getEqualityType2DefinitionPredicate(int functionSymbolID,int predicateID) {
        return lookupValue(functionSymbolID,predicateID,m_equality2DefinitionPredicateIDs);
    }

    public void registerEqualityType2DefinitionPredicate(int functionSymbolID,int predicateID,int definitionPredicateID) {
        setValue(functionSymbolID,predicateID,definitionPredicateID,m_equality2DefinitionPredicateIDs);
    }    
}
