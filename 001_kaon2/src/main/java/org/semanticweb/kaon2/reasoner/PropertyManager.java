package org.semanticweb.kaon2.reasoner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.util.graph.ConnectedComponent;
import org.semanticweb.kaon2.util.graph.Graph;
import org.semanticweb.kaon2.util.graph.StronglyConnectedComponents;

/**
 * This class hold knowledge about all occurring properties.
 * 
 * After the initialization, one must call {@link PropertyManager#organizeRBox()} for this object to become consistent.
 */
public class PropertyManager {
    public static class FunctionSymbolObjectPropertyPair {
        /** ID of a function symbol */
        public int m_functionSymbolID;
        /** An object property */
        public ObjectProperty m_objectProperty;

        public FunctionSymbolObjectPropertyPair(int functionSymbolID,ObjectProperty objectProperty) {
            m_functionSymbolID=functionSymbolID;
            m_objectProperty=objectProperty;
        } // FunctionSymbolObjectPropertyPair

        public boolean equals(Object other) {
            if (this==other)
                return true;
            if (!(other instanceof FunctionSymbolObjectPropertyPair))
                return false;

            FunctionSymbolObjectPropertyPair otherPair=(FunctionSymbolObjectPropertyPair)other;

            return m_functionSymbolID==otherPair.m_functionSymbolID && m_objectProperty.equals(otherPair.m_objectProperty);
        } // equals

        public int hashCode() {
            return m_functionSymbolID*7+m_objectProperty.hashCode();
        } // hashCode
    }

    /** Prefix of all generated inverses of object properties. */
    protected static final String GENERATED_INVERSE_PREFIX="inv$";

    // ----------------------------------------------------------------------------------------
    // Fields that must be initialized first and no more changed afterwards.
    // ----------------------------------------------------------------------------------------

    /** Assigns to each object property its inverse -- or null if no inverse exists. */
    protected final Map<ObjectProperty,ObjectProperty> m_inverseProperties;
    /** The lattice of specific data properties on the hierarchy of the generic data properties. */
    protected final Graph<DataProperty> m_dataPropertiesGraph;
    /** The lattice of specific object properties on the hierarchy of the generic object properties. */
    protected final Graph<ObjectProperty> m_objectPropertiesGraph;
    /** A counter needed for numbering all the automatically generated inverses of objects properties */
    protected int m_lastInversePropertyID;

    // ----------------------------------------------------------------------------------------
    // Fields that should be initialized at any time. They can be recomputed and changed if the property hierarchy or the transitivity of
    // an axiom is changed.
    // ----------------------------------------------------------------------------------------

    /**
     * The set of all transitive properties.<br> IMPORTANT: (1) the inverse of each property declared as transitive should be contained in
     * the set (2) each transitive property should be a node of {@link PropertyManager#m_objectPropertiesGraph} as well as its inverse --
     * if exists.
     */
    protected final Set<ObjectProperty> m_transitiveProperties;
    /**
     * This object contains all the information about the sub-object-property relation. That is, x lies in edge n1->n2 (original direction
     * of arrows) if n1 is a super-property of x and n2 is a sub-property of x. Note that the relation is reflexively transitively closed.
     */
    protected Graph<ObjectProperty> m_closureObjectPropertiesGraph;
    /**
     * A set containing all the object properties that occur in an at-most restriction predicate.
     */
    protected final Set<ObjectProperty> m_objectPropertiesOccuringInAtMost;
    /**
     * A set containing all the data properties that occur in an at-most restriction predicate.
     */
    protected final Set<DataProperty> m_dataPropertiesOccuringInAtMost;
    /**
     * A set containing all the objectProperties that have been declared as being functional.
     */
    protected final Set<ObjectProperty> m_functionalObjectProperties;
    /**
     * A set containing all the DataProperties that have been declared as being functional.
     */
    protected final Set<DataProperty> m_functionalDataProperties;
    /** Each object property which is the <i>i</i>-th argument of some DesignatedATN0 predicate shall occur as a key in this map. */
    protected final Map<ObjectProperty,Set<Integer>> m_designatedObjectProperty;
    /** Each data property which is the <i>i</i>-th argument of some DesignatedED0 predicate shall occur as a key in this map. */
    protected final Map<DataProperty,Set<Integer>> m_designatedDataProperty;

    /** Default constructor initializes all but auxiliary fields to reasonable values. */
    public PropertyManager() {
        m_inverseProperties=new HashMap<ObjectProperty,ObjectProperty>();
        m_dataPropertiesGraph=new Graph<DataProperty>();
        m_objectPropertiesGraph=new Graph<ObjectProperty>();

        m_transitiveProperties=new HashSet<ObjectProperty>();
        m_closureObjectPropertiesGraph=new Graph<ObjectProperty>();
        m_objectPropertiesOccuringInAtMost=new HashSet<ObjectProperty>();
        m_dataPropertiesOccuringInAtMost=new HashSet<DataProperty>();
        m_functionalObjectProperties=new HashSet<ObjectProperty>();
        m_functionalDataProperties=new HashSet<DataProperty>();
        m_designatedObjectProperty=new HashMap<ObjectProperty,Set<Integer>>();
        m_designatedDataProperty=new HashMap<DataProperty,Set<Integer>>();
    } // PropertyManager

    /** Copy constructor clones all fields of <code>other</code>. Fields of type {@link Set} and {@link Map} are initialized as new objects
     * of type {@link HashSet} and {@link HashMap}. BE AWARE: here, I assume that the closure object property graph is NOT modified any longer and I
     * just copy the reference! */
    public PropertyManager(PropertyManager other) {
        m_inverseProperties=new HashMap<ObjectProperty,ObjectProperty>(other.m_inverseProperties);
        m_dataPropertiesGraph=new Graph<DataProperty>(other.m_dataPropertiesGraph);
        m_objectPropertiesGraph=new Graph<ObjectProperty>(other.m_objectPropertiesGraph);
        m_lastInversePropertyID=other.m_lastInversePropertyID;

        m_transitiveProperties=new HashSet<ObjectProperty>(other.m_transitiveProperties);
        m_closureObjectPropertiesGraph=other.m_closureObjectPropertiesGraph;
        m_objectPropertiesOccuringInAtMost=new HashSet<ObjectProperty>(other.m_objectPropertiesOccuringInAtMost);
        m_dataPropertiesOccuringInAtMost=new HashSet<DataProperty>(other.m_dataPropertiesOccuringInAtMost);
        m_functionalObjectProperties=new HashSet<ObjectProperty>(other.m_functionalObjectProperties);
        m_functionalDataProperties=new HashSet<DataProperty>(other.m_functionalDataProperties);
        m_designatedObjectProperty=new HashMap<ObjectProperty,Set<Integer>>(other.m_designatedObjectProperty);
        m_designatedDataProperty=new HashMap<DataProperty,Set<Integer>>(other.m_designatedDataProperty);
    } // PropertyManager(PropertyManager)

    /**
     * Transitive(R) Stores the information about the object property R being transitive property. IMPORTANT: the new transitive property R
     * is required to be a node in the object property lattice {@link PropertyManager#m_objectPropertiesGraph}.
     * NOTE: this will be done inside this method -- R need NOT to be exist as a node of {@link PropertyManager#m_objectPropertiesGraph}
     * before.
     * NOTE: the inverse of R is automatically added!
     * 
     * This information is stored iff. it has not been in there before.
     * @param property the object property whose transitivity is declared
     */
    public void setTransitive(ObjectProperty property) {
        m_objectPropertiesGraph.ensureNodeExists(property);
        m_transitiveProperties.add(property);
        ObjectProperty invProperty=getInverseObjectProperty(property);
        if (invProperty!=null)
            m_transitiveProperties.add(invProperty);
    } // setTransitive

    /**
     * This method checks whether some object property has been declared as transitive.
     * 
     * @return true iff. the object property is transitive
     */
    public boolean isTransitive(ObjectProperty property) {
        return m_transitiveProperties.contains(property);
    } // isTransitive

    /**
     * Adds an objectProperty to the set of objectProperties that have been declared as occurring in an at-most restriction predicate.
     * @param property the object property
     */
    public void setOccursInAtMost(ObjectProperty property) {
        m_objectPropertiesOccuringInAtMost.add(property);
    } // setOccursInAtMost

    /** Check whether the given object property is marked as occuring in at-most restriction predicate. */
    public boolean occursInAtMost(ObjectProperty property) {
        return m_objectPropertiesOccuringInAtMost.contains(property);
    } // occursInAtMost

    /** Add a data property to the set of properties declared as occuring in an at-most restriction predicate. */
    public void setOccursInAtMost(DataProperty property) {
        m_dataPropertiesOccuringInAtMost.add(property);
    } // setOccursInAtMost

    /** Check whether the given data property is marked as occurring in at-most restriction predicate. */
    public boolean occursInAtMost(DataProperty property) {
        return m_dataPropertiesOccuringInAtMost.contains(property);
    } // occursInAtMost

    /** Befor this method has been called, the property is assumed to be non-functional. */
    public void setPropertyFunctional(ObjectProperty property) {
        m_functionalObjectProperties.add(property);
    } // setPropertyFunctional

    /** Check whether the given object property is declared to be functional. */
    public boolean propertyFunctional(ObjectProperty property) {
        return m_functionalObjectProperties.contains(property);
    } // propertyFunctional

    /** Before this method has been called, the property is assumed to be non-functional. */
    public void setPropertyFunctional(DataProperty property) {
        m_functionalDataProperties.add(property);
    } // setPropertyFunctional

    /** Check whether the given data property is declared to be functional. */
    public boolean propertyFunctional(DataProperty property) {
        return m_functionalDataProperties.contains(property);
    } // propertyFunctional

    /** Indicate that the property <code>property </code> occurs as the <code>i</code>-th argument of a DesignatedATN0 predicate. */
    public void setDesignatedObjectProperty(int i,ObjectProperty property) {
        Set<Integer> indices=m_designatedObjectProperty.get(property);
        if (indices==null) {
            indices=new HashSet<Integer>();
            m_designatedObjectProperty.put(property,indices);
        }
        indices.add(i);
    } // setDesignatedObjectProperty

    /** Indicate that the property <code>property </code> occurs as the <code>i</code>-th argument of a DesignatedED0 predicate. */
    public void setDesignatedDataProperty(int i,DataProperty property) {
        Set<Integer> indices=m_designatedDataProperty.get(property);
        if (indices==null) {
            indices=new HashSet<Integer>();
            m_designatedDataProperty.put(property,indices);
        }
        indices.add(i);
    } // setDesignatedDataProperty

    /** Return the set of all pairs <code>DesignatedATN0</code> predicates to be generated. */
    public Set<FunctionSymbolObjectPropertyPair> getRequiredDefinitionPredicates() {
        Set<FunctionSymbolObjectPropertyPair> result=new HashSet<FunctionSymbolObjectPropertyPair>();

        Iterator<ObjectProperty> iterator=m_objectPropertiesOccuringInAtMost.iterator();
        while (iterator.hasNext()) {
            ObjectProperty objectProperty=iterator.next();

            Set<ObjectProperty> superProperties=m_closureObjectPropertiesGraph.getNodesPointedTo(objectProperty);
            Iterator<ObjectProperty> secondIterator=superProperties.iterator();
            while (secondIterator.hasNext()) {
                ObjectProperty first=secondIterator.next();
                if (first.equals(objectProperty))
                    continue;

                Set<ObjectProperty> superProperties2=m_closureObjectPropertiesGraph.getNodesPointedTo(objectProperty);
                Iterator<ObjectProperty> thirdIterator=superProperties2.iterator();
                while (thirdIterator.hasNext()) {
                    ObjectProperty second=thirdIterator.next();
                    if (second.equals(objectProperty))
                        continue;

                    processPropertyPair(result,first,second);

                    ObjectProperty invFirst=getInverseObjectProperty(first);
                    ObjectProperty invSecond=getInverseObjectProperty(second);

                    if (invFirst!=null)
                        processPropertyPair(result,invFirst,second);
                    if (invSecond!=null)
                        processPropertyPair(result,first,invSecond);
                    if (invFirst!=null && invSecond!=null)
                        processPropertyPair(result,invFirst,invSecond);
                }
            }
        }

        return result;
    } // getRequiredDefinitionPredicates

    /** Process a pair of object properties. */
    protected void processPropertyPair(Set<FunctionSymbolObjectPropertyPair> result,ObjectProperty first,ObjectProperty second) {
        if (first.equals(second))
            return;
        if (first.getURI().startsWith(GENERATED_INVERSE_PREFIX))
            return;
        if (second.getURI().startsWith(GENERATED_INVERSE_PREFIX))
            return;

        Set<Integer> indices=m_designatedObjectProperty.get(second);
        if (indices!=null) {
            Iterator<Integer> iterator=indices.iterator();
            while (iterator.hasNext()) {
                Integer index=iterator.next();
                FunctionSymbolObjectPropertyPair atom=new FunctionSymbolObjectPropertyPair(index.intValue(),first);
                result.add(atom);
            }
        }
    } // processPropertyPair

    // ----------------------------------------------------------------------------------------
    // Methods for manipulating the graph hierarchy.
    // Be aware that one must also manually change the axioms for making changes consistent!
    // Before using any method from this section, consult the relevant parts of the javadoc for details on the handling of private
    // attributes.
    // ----------------------------------------------------------------------------------------

    /**
     * Make the second object property the inverse of the first one. Use with care - the inverseProperties and the objects properties
     * lattice must be already initialized. IMPORTANT: none of the properties need to be prior existing nodes in the object properties
     * lattice inclusions.
     * @param property1 an object property
     * @param property2 the inverse of <code>property1</code>
     */
    public void setInverseProperties(ObjectProperty property1,ObjectProperty property2) {
        m_objectPropertiesGraph.ensureNodeExists(property1);
        m_objectPropertiesGraph.ensureNodeExists(property2);
        m_inverseProperties.put(property1,property2);
        m_inverseProperties.put(property2,property1);
    } // setInverseProperties

    /** Adds an arc between two object properties into the lattice. It expresses a subproperty relation. */
    public void addInclusion(ObjectProperty subProperty,ObjectProperty superProperty) {
        m_objectPropertiesGraph.ensureNodeExists(subProperty);
        m_objectPropertiesGraph.ensureNodeExists(superProperty);
        m_objectPropertiesGraph.addArc(subProperty,superProperty);
    } // addInclusion

    /** Adds an arc between two data properties into the lattice. It expresses the subproperty relation. */
    public void addInclusion(DataProperty subProperty,DataProperty superProperty) {
        m_dataPropertiesGraph.ensureNodeExists(subProperty);
        m_dataPropertiesGraph.ensureNodeExists(superProperty);
        m_dataPropertiesGraph.addArc(subProperty,superProperty);
    } // addInclusion

    /**
     * Checks whether there is a proper super-property of the given object property. Should be used only by method organizeRBox!
     * 
     * @param property an object property
     * @return true iff. there is a proper super-property of the given object property
     */
    public boolean hasSuperProperty(ObjectProperty property) {
        return !m_objectPropertiesGraph.getNodesPointedTo(property).isEmpty();
    } // hasSuperProperty

    /**
     * Checks whether there is a proper super-data-property of the given data property. Should be used only by method organizeRBox!
     * 
     * @param property a data property
     * @return true iff. there is a proper super-data-property of the given data property
     */
    public boolean hasSuperProperty(DataProperty property) {
        return !m_dataPropertiesGraph.getNodesPointedTo(property).isEmpty();
    } // hasSuperProperty

    /**
     * Returns the inverse of the given ObjectProperty. Method exists in two versions. This version does not generate new inverse property.
     * @param property an object property
     * @return the inverse of the given objectProperty, null if no inverse exists
     */
    public ObjectProperty getInverseObjectProperty(ObjectProperty property) {
        return m_inverseProperties.get(property);
    } // getInverseObjectProperty

    /**
     * Returns the inverse of the given ObjectProperty. Method exists in two versions. This version generates new inverse property here if
     * one has not been created yet.
     * @param property the property for which we need the inverse
     * @return the inverse of the given ObjectProperty.
     */
    public ObjectProperty ensureInverseExists(ObjectProperty property) {
        ObjectProperty result=m_inverseProperties.get(property);
        if (result==null) {
            // no inverse has been assigned or generated yet
            result=KAON2Manager.factory().objectProperty(GENERATED_INVERSE_PREFIX+m_lastInversePropertyID+"$");
            m_lastInversePropertyID++;
            setInverseProperties(property,result);
        }
        return result;
    } // ensureInverseExists

    /**
     * This method guarantees that the object properties hierarchy and the effectively processed sets of elements declared as transitive are
     * consistent. IMPORTANT: Individual inverse properties must be assigned prior to calling this method.
     */
    public void organizeRBox() {
        // If a property is declared transitive, all object properties that are equivalent to it must be transitive as well.
        // To handle this, a strongly connected component graph built out of the original one is considered.
        // If an SCComponent contains at least one transitive property, all nodes in the component are made transitive.
        // The SCComponents strategy also helps with computing the proper sub-properties

        StronglyConnectedComponents<ObjectProperty> scComponentsGraph=new StronglyConnectedComponents<ObjectProperty>(
                m_objectPropertiesGraph);
        // propagate transitivity within each component
        Iterator<ConnectedComponent<ObjectProperty>> iterator=scComponentsGraph.getNodes().iterator();
        while (iterator.hasNext()) {
            ConnectedComponent<ObjectProperty> component=iterator.next();
            if (!isIntersectionEmpty(component,m_transitiveProperties)) {
                // make all nodes transitive
                m_transitiveProperties.addAll(component);
            }
        } // for it

        // Now it remains to compute for each node all its super-properties.
        // For each node S a collection of predecessors is merged.
        m_closureObjectPropertiesGraph=new Graph<ObjectProperty>();
        iterator=scComponentsGraph.getNodes().iterator();
        while (iterator.hasNext()) {
            ConnectedComponent<ObjectProperty> component=iterator.next();
            Iterator<ObjectProperty> iter=component.iterator();
            while (iter.hasNext()) {
                ObjectProperty e=iter.next();
                m_closureObjectPropertiesGraph.ensureNodeExists(e);
                Set<ConnectedComponent<ObjectProperty>> graphNodes=scComponentsGraph.getNodesPointedTo(component);
                Iterator<ConnectedComponent<ObjectProperty>> it=graphNodes.iterator();
                while (it.hasNext()) {
                    ConnectedComponent<ObjectProperty> prec=it.next();
                    Iterator<ObjectProperty> it2=prec.iterator();
                    while (it2.hasNext()) {
                        ObjectProperty ep=it2.next();
                        m_closureObjectPropertiesGraph.ensureNodeExists(ep);
                        m_closureObjectPropertiesGraph.addArc(ep,e);
                    } // while it
                } // while it
            } // while iter
        } // while it

        // the graph will be reflexively transitively closed
        m_closureObjectPropertiesGraph.reflexivelyTransitivelyClose();
    } // organizeRBox

    /**
     * This method returns an element of the given set that is a key in the m_inverseProperties map.
     * @param set a set of objectProperties
     * @return an element of the given set that is a key in the m_inverseProperties map or null if no such element exists.
     */
    protected ObjectProperty getObjectPropertyHavingInverse(Set<ObjectProperty> set) {
        ObjectProperty property=null;
        Iterator<ObjectProperty> iterator=set.iterator();
        while (iterator.hasNext()) {
            ObjectProperty candidate=iterator.next();
            if (m_inverseProperties.containsKey(candidate)) {
                property=candidate;
                break;
            }
        }
        return property;
    } // getObjectPropertyHavingInverse

    /**
     * Determines whether there is no element belonging to both sets
     * @param set1 A set of elements
     * @param set2 A set of elements
     * @return true iff intersection of set1 & set2 is empty
     */
    protected <T> boolean isIntersectionEmpty(Set<T> set1,Set<T> set2) {
        Set<T> smallerSet;
        Set<T> largerSet;
        if (set1.size()<set2.size()) {
            smallerSet=set1;
            largerSet=set2;
        }
        else {
            smallerSet=set2;
            largerSet=set1;
        }
        Iterator<T> it=smallerSet.iterator();
        while (it.hasNext()) {
            T e=it.next();
            if (largerSet.contains(e))
                return false;
        }
        return true; // both sets do not share any element
    } // isIntersectionEmpty

    /**
     * Returns a set of elements that occur in both sets
     * @param set1 A set of elements
     * @param set2 A set of elements
     * @return a set obtained as intersection of the two sets
     */
    protected <T> Set<T> getIntersection(Set<T> set1,Set<T> set2) {
        Set<T> result=new HashSet<T>();
        Set<T> smallerSet;
        Set<T> largerSet;
        if (set1.size()<set2.size()) {
            smallerSet=set1;
            largerSet=set2;
        }
        else {
            smallerSet=set2;
            largerSet=set1;
        }
        Iterator<T> it=smallerSet.iterator();
        while (it.hasNext()) {
            T e=it.next();
            if (largerSet.contains(e))
                result.add(e);
        }
        return result;
    } // getIntersection

    // ----------------------------------------------------------------------------------------
    // High level of abstraction methods querying PropertyManager -- made for all predicates that can easily be implemented here
    // and could help to make code for other classes more readable and better structured (less repetetive).
    // ----------------------------------------------------------------------------------------

    /**
     * Returns true if the given object property is simple, i.e. it is not transitive and all its sub-properties are not transitive.
     * @param objProperty An object property
     * @return true if the object property is simple
     */
    public boolean isSimple(ObjectProperty objProperty) {
        Set<ObjectProperty> superProps=m_closureObjectPropertiesGraph.getNodesPointedTo(objProperty);
        return isIntersectionEmpty(m_transitiveProperties,superProps);
    } // isSimple

    /**
     * Return all object properties that are transitive and are sub-properties of the given parameter object property.
     * @param objProperty an object property
     * @return a set of object properties that are transitive and sub of the given parameter
     */
    public Set<ObjectProperty> getTransitiveSubObjectProperties(ObjectProperty objProperty) {
        Set<ObjectProperty> subObjectProperties=m_closureObjectPropertiesGraph.getNodesPointedTo(objProperty);
        // calculate the intersection with the transitive property set.
        return getIntersection(m_transitiveProperties,subObjectProperties);
    } // getTransitiveSubObjectProperties
} // class PropertyManager
