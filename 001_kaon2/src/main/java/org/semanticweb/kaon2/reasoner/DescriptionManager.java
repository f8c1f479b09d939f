/*
 * Works out, for each class description met during clausification, two clause-size counts (Horn+
 * for positive and Horn- for negative occurrences) and whether the description stays within Horn
 * limits, and hands out fresh replacement classes that stand for descriptions. The two counting
 * visitors call back into getHornPlus and getHornMinus, so every count is cached per description
 * in a DescriptionInfo and computed at most once per manager. Asking for an alpha or a polarity
 * class may allocate a new class and queue work; callers then drain the two queues through the
 * paired has/get methods. A branch built from a parent reuses the parent's entries, queues and
 * name counter but keeps its own copies of them.
 */
package org.semanticweb.kaon2.reasoner;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.owl.elements.DataAll;
import org.semanticweb.kaon2.api.owl.elements.DataCardinality;
import org.semanticweb.kaon2.api.owl.elements.DataHasValue;
import org.semanticweb.kaon2.api.owl.elements.DataSome;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.owl.elements.ObjectAll;
import org.semanticweb.kaon2.api.owl.elements.ObjectAnd;
import org.semanticweb.kaon2.api.owl.elements.ObjectCardinality;
import org.semanticweb.kaon2.api.owl.elements.ObjectHasValue;
import org.semanticweb.kaon2.api.owl.elements.ObjectNot;
import org.semanticweb.kaon2.api.owl.elements.ObjectOneOf;
import org.semanticweb.kaon2.api.owl.elements.ObjectOr;
import org.semanticweb.kaon2.api.owl.elements.ObjectSome;
import org.semanticweb.kaon2.util.KAON2VisitorAdapter;

/**
 * Keeps track of complex descriptions during the clausification process: Horn<sup>+</sup> values, whether a description is Horn, and what new universals are necessary.
 */
public class DescriptionManager {

    /**
     * Null for a root manager; for a branch, getDescriptionInfo falls back to it when the local
     * map has no entry.
     */
    protected final DescriptionManager m_parent;

    /**
     * Cache from description to its counts and replacement classes; in a branch it also holds
     * copies of parent entries, so later writes change only the copy.
     */
    protected final Map<Description,DescriptionInfo> m_descriptions;

    /**
     * Prefix to which the running counter is appended by newDefinitionClass to name each
     * replacement class.
     */
    protected final String m_replacementPredicateURI;

    /**
     * Inner-class visitors: they call getHornPlus and getHornMinus on this manager, so their
     * results go through the same cache.
     */
    protected final KAON2Visitor m_computeHornPlusVisitor;
    protected final KAON2Visitor m_computeHornMinusVisitor;
    protected final KAON2Visitor m_isHornPlusVisitor;
    protected final KAON2Visitor m_isHornMinusVisitor;

    /**
     * Next number to append to the prefix; the root starts at 0.
     */
    protected int m_lastReplacementPredicateID;

    /**
     * Entries are always taken from the front; this queue gets new items at the front, so the
     * latest alpha comes out first.
     */
    protected final List<DescriptionInfo> m_descriptionsWithNewDefinitions;
    /**
     * Holds inclusion axioms written as disjunctions, added at the end and so handed out in the
     * order they were made.
     */
    protected final List<Description> m_newUniversalDefinitions;

    /**
     * Creates new DescriptionManager, setting the URI substring for the ODEFINE predicates.
     * @param replacementPredicateURI a URI substring
     */
    public DescriptionManager(final String replacementPredicateURI) {
        super();
        m_parent=null;
        m_descriptions=new HashMap<Description,DescriptionInfo>();
        m_replacementPredicateURI=replacementPredicateURI;
        m_computeHornPlusVisitor=new ComputeHornPlusVisitor();
        m_computeHornMinusVisitor=new ComputeHornMinusVisitor();
        m_isHornPlusVisitor=new IsHornPlusVisitor();
        m_isHornMinusVisitor=new IsHornMinusVisitor();
        m_descriptionsWithNewDefinitions=new LinkedList<DescriptionInfo>();
        m_newUniversalDefinitions=new LinkedList<Description>(); 
    }

    /**
     * Creates new DescriptionManager as a branch of another DescriptionManager. The constructed DescriptionManager inherits all 
     * of the information known by the parent DescriptionManager, but is free to add new information. The new information added
     * to the branch will not be propagated to the parent DescriptionManager.
     * @param parent the parent {@link DescriptionManager}
     */
    public DescriptionManager(final DescriptionManager parent) {
        super();
        m_parent=parent;
        m_descriptions=new HashMap<Description,DescriptionInfo>();
        m_replacementPredicateURI=m_parent.m_replacementPredicateURI;
        m_computeHornPlusVisitor=new ComputeHornPlusVisitor();
        m_computeHornMinusVisitor=new ComputeHornMinusVisitor();
        m_isHornPlusVisitor=new IsHornPlusVisitor();
        m_isHornMinusVisitor=new IsHornMinusVisitor();
        // New lists, so draining the branch's queues leaves the parent's queues as they were.
        m_descriptionsWithNewDefinitions=new LinkedList(m_parent.m_descriptionsWithNewDefinitions);
        m_newUniversalDefinitions=new LinkedList(m_parent.m_newUniversalDefinitions);
        // The branch continues numbering from where the parent stood: if the parent had issued
        // prefix0 to prefix2, the branch's first class is prefix3.
        m_lastReplacementPredicateID=m_parent.m_lastReplacementPredicateID;
    }

    /**
     * Returns <code>true</code> if the specified description is Horn; otherwise, it returns <code>false</code>.
     * @param description the description to check whether it is Horn
     * @return <code>true</code> if the specified description is Horn.
     */
    public boolean isHorn(final Description description) {
        // The Horn+ check walks the whole description, not only its top node, so a nested non-Horn
        // part makes the result false.
        return ((Boolean)description.accept(m_isHornPlusVisitor)).booleanValue();
    }

    /**
     * Returns the Horn<sup>+</sup> value for the specified description.
     * @param description a {@link Description}
     * @return the Horn<sup>+</sup> value for the specified description
     */
    public int getHornPlus(final Description description) {
        DescriptionInfo descriptionInfo=getDescriptionInfo(description);
        // -1 is the "not computed yet" mark set by DescriptionInfo; the visitor may recurse into
        // getHornPlus or getHornMinus for subdescriptions, filling their cache entries on the way.
        if (descriptionInfo.m_hornPlus==-1)
            descriptionInfo.m_hornPlus=((Integer)description.accept(m_computeHornPlusVisitor)).intValue();
        return descriptionInfo.m_hornPlus;
    }

    /**
     * Returns the Horn<sup>-</sup> value for the specified description.
     * @param description a {@link Description}
     * @return the Horn<sup>-</sup> value for the specified description
     */
    public int getHornMinus(final Description description) {
        DescriptionInfo descriptionInfo=getDescriptionInfo(description);
        // Same lazy scheme as getHornPlus, using the Horn- visitor.
        if (descriptionInfo.m_hornMinus==-1)
            descriptionInfo.m_hornMinus=((Integer)description.accept(m_computeHornMinusVisitor)).intValue();
        return descriptionInfo.m_hornMinus;
    }

    /**
     * Returns a description to be used in positive occurrences of the specified description.
     * @param description a {@link Description}
     * @return a {@link Description} to be used in positive occurrences of the specified description
     */
    public Description getAlphaForPositivePolarity(final Description description) {
        return getAlphaEnsureExists(getDescriptionInfo(description));
    }

    /**
     * Creates the alpha only once per entry. A description with Horn+ above 0 gets the fresh class
     * itself; one with Horn+ of 0 (owl:Thing or owl:Nothing, for example) gets the complement of
     * the fresh class. Either way the entry is queued for getNextDesriptionWithNewDefinition.
     */
    protected Description getAlphaEnsureExists(final DescriptionInfo descriptionInfo) {
        if (descriptionInfo.m_alpha==null) {
            OWLClass odefine=newDefinitionClass();
            if (getHornPlus(descriptionInfo.m_description)>0)
                descriptionInfo.m_alpha=odefine;
            else
                descriptionInfo.m_alpha=odefine.getComplementNNF();
            // Queued only when the alpha is first made, so a description does not enter this queue
            // twice through the same entry.
            m_descriptionsWithNewDefinitions.add(0,descriptionInfo);
        }
        return descriptionInfo.m_alpha;
    }

    protected DescriptionInfo getDescriptionInfo(final Description description) {
        // Lookup order is local map, then parent, then a new entry; whatever is returned is stored
        // locally, so later updates to it stay in this manager.
        DescriptionInfo descriptionInfo=m_descriptions.get(description);
        if (descriptionInfo!=null)
            return descriptionInfo;
        if (m_parent!=null) {
            DescriptionInfo parentDescriptionInfo=m_parent.getDescriptionInfo(description);
            if (parentDescriptionInfo!=null) {
                // A copy rather than the parent's object, so filling in counts or classes here
                // does not change the parent's entry.
                DescriptionInfo newDescriptionInfo=new DescriptionInfo(parentDescriptionInfo);
                m_descriptions.put(description,newDescriptionInfo);
                return newDescriptionInfo;
            }
        }
        descriptionInfo=new DescriptionInfo(description);
        m_descriptions.put(description,descriptionInfo);
        return descriptionInfo;
    }

    /**
     * Returns an ODEFINE class symbol for the specified description to be used in positive occurrences of the description.
     * @param description a {@link Description}
     * @return an ODEFINE class symbol for the specified description to be used in positive occurrences of the description.
     */
    public OWLClass getClassForPositivePolarity(final Description description) {
        DescriptionInfo descriptionInfo=getDescriptionInfo(description);
        // Made once per entry; later calls return the same class.
        if (descriptionInfo.m_classForPositivePolarity==null) {
            // With Horn+ above 0 the alpha is the bare fresh class, so the cast holds and positive
            // occurrences share one class with the alpha.
            if (getHornPlus(description)>0)
                descriptionInfo.m_classForPositivePolarity=(OWLClass)getAlphaEnsureExists(descriptionInfo);
            else {
                // Otherwise a separate class C is made and the disjunction not C or D is queued,
                // which says C is included in the description D.
                descriptionInfo.m_classForPositivePolarity=newDefinitionClass();
                Description newDefinition=KAON2Manager.factory().objectOr(KAON2Manager.factory().objectNot(descriptionInfo.m_classForPositivePolarity),description);
                m_newUniversalDefinitions.add(newDefinition);
            }
        }
        return descriptionInfo.m_classForPositivePolarity;
    }

    /**
     * Returns an ODEFINE class symbol for the specified description to be used in negative occurrences of the description.
     * @param description a {@link Description}
     * @return an ODEFINE class symbol for the specified description to be used in negative occurrences of the description.
     */
    public OWLClass getClassForNegativePolarity(final Description description) {
        DescriptionInfo descriptionInfo=getDescriptionInfo(description);
        // Made once per entry; the queued disjunction C or not D says the description D is
        // included in the new class C.
        if (descriptionInfo.m_classForNegativePolarity==null) {
            descriptionInfo.m_classForNegativePolarity=newDefinitionClass();
            Description newDefinition=KAON2Manager.factory().objectOr(descriptionInfo.m_classForNegativePolarity,KAON2Manager.factory().objectNot(description));
            m_newUniversalDefinitions.add(newDefinition);
        }
        return descriptionInfo.m_classForNegativePolarity;
    }

    /**
     * Returns <code>true</code> if there is at least one description for which the new definition has not yet been defined. Return <code>false</code> otherwise.
     * @return <code>true</code> if there is at least one description for which the new definition has not yet been defined; <code>false</code> otherwise.
     */
    public boolean hasDescriptionWithNewDefinition() {
        // Pair with getNextDesriptionWithNewDefinition, which removes from the queue and fails on
        // an empty list.
        return !m_descriptionsWithNewDefinitions.isEmpty();
    }

    /**
     * Returns the description for which the new definition has not yet been defined.
     * @return the description for which the new definition has not yet been defined.
     */
    public Description getNextDesriptionWithNewDefinition() {
        // Removes the front entry, the alpha made most recently; a LinkedList throws
        // IndexOutOfBoundsException when the list is empty.
        return m_descriptionsWithNewDefinitions.remove(0).m_description;
    }

    /**
     * Returns <code>true</code> if there is at least one new universal definition. Returns <code>false</code> otherwise.
     * @return <code>true</code> if there is at least one new universal definition
     */
    public boolean hasNewUniversalDefinitions() {
        // Pair with getNewUniversalDefinitions, which removes one item per call.
        return !m_newUniversalDefinitions.isEmpty();
    }

    /**
     * Returns the next new universal definition.
     * @return the next new universal definition
     */
    public Description getNewUniversalDefinitions() {
        // Returns one queued disjunction and removes it from the list, oldest first; an empty list
        // throws IndexOutOfBoundsException.
        return m_newUniversalDefinitions.remove(0);
    }

    /**
     * Caps a count at 1 so a subdescription adds at most one literal to its parent's count: 3
     * gives 1, while 0 and 1 stay as they are.
     */
    protected static int limitLiteralNumber(final int n) {
        return (n>1 ? 1 : n);
    }

    protected OWLClass newDefinitionClass() {
        // Post-increment, so the counter's current value is used and then moves on; a root
        // manager's first class is the prefix followed by 0, the next by 1.
        return KAON2Manager.factory().owlClass(m_replacementPredicateURI+(m_lastReplacementPredicateID++));
    }

    /**
     * Per-description record of both counts and the three replacement descriptions; all are filled
     * lazily by the manager's methods.
     */
    protected static class DescriptionInfo {

        public Description m_description;
        public int m_hornPlus;
        public int m_hornMinus;
        /**
         * Either a replacement class or its complement, chosen by getAlphaEnsureExists from the
         * Horn+ count.
         */
        public Description m_alpha;            // used instead of the class in the context of a positive polarity for replacing descriptions that are not Horn^+.
        public OWLClass m_classForPositivePolarity;
        public OWLClass m_classForNegativePolarity;

        /**
         * Both counts start at -1 so the getters know to compute them; the replacement fields
         * start null and are made on first request.
         */
        public DescriptionInfo(final Description description) {
            super();
            m_description=description;
            m_hornPlus=-1;
            m_hornMinus=-1;
        }

        /**
         * Copies each field; the description and the classes are the same objects as in the source
         * entry, and only the record holding them is new.
         */
        public DescriptionInfo(final DescriptionInfo another) {
            m_description=another.m_description;
            m_hornPlus=another.m_hornPlus;
            m_hornMinus=another.m_hornMinus;
            m_alpha=another.m_alpha;
            m_classForPositivePolarity=another.m_classForPositivePolarity;
            m_classForNegativePolarity=another.m_classForNegativePolarity;
        }

    }

    /**
     * Gives the Horn+ count of the top node, reaching into fillers through getHornPlus and
     * getHornMinus so their values are cached too.
     */
    protected class ComputeHornPlusVisitor extends KAON2VisitorAdapter {

        public Object visit(final OWLClass description) {
            // owl:Thing and owl:Nothing count 0; every other named class counts 1.
            return ("http://www.w3.org/2002/07/owl#Thing".equals(description.getURI()) || "http://www.w3.org/2002/07/owl#Nothing".equals(description.getURI()) ? Integer.valueOf(0) : Integer.valueOf(1));
        }
        public Object visit(DataAll description) {
            return Integer.valueOf(1);
        }
        public Object visit(DataSome description) {
            return Integer.valueOf(1);
        }
        /**
         * Adds 1 for a lower bound and max(max+1)/2 for a finite upper bound; min 1 and max 2 give
         * 1 plus 3, so 4.
         */
        public Object visit(DataCardinality description) {
            int result=0;
            if (description.getMinimumCardinality()>0)
                ++result;
            if (description.getMaximumCardinality()<Integer.MAX_VALUE)
                result+=(description.getMaximumCardinality()*(description.getMaximumCardinality()+1)/2);
            return result;
        }
        public Object visit(DataHasValue description) {
            return Integer.valueOf(1);
        }

        public Object visit(ObjectAll description) {
            // A universal counts as its filler's Horn+, capped at 1.
            return Integer.valueOf(limitLiteralNumber(getHornPlus(description.getDescription())));
        }
        public Object visit(ObjectSome description) {
            return Integer.valueOf(1);
        }
        public Object visit(ObjectCardinality description) {
            int result=0;
            if (description.getMinimumCardinality()>0)
                ++result;
            // For a finite max m, adds m(m+1)/2 plus (m+1) times the capped Horn- of the filler: m
            // 2 with filler Horn- 1 gives 3 plus 3, so 6, plus 1 more if min is above 0.
            if (description.getMaximumCardinality()<Integer.MAX_VALUE)
                result+=(description.getMaximumCardinality()*(description.getMaximumCardinality()+1)/2+(description.getMaximumCardinality()+1)*limitLiteralNumber(getHornMinus(description.getDescription())));
            return result;
        }
        public Object visit(ObjectOneOf description) {
            return Integer.valueOf(1);
        }
        public Object visit(ObjectHasValue description) {
            return Integer.valueOf(1);
        }

        public Object visit(ObjectNot description) {
            // Negation swaps the counts: the Horn+ of not D is the Horn- of D.
            return Integer.valueOf(getHornMinus(description.getDescription()));
        }
        public Object visit(ObjectOr description) {
            int result=0;
            // Disjunct counts are added, each capped at 1, so a union of two named classes gives 2
            // and isHorn fails for it.
            for (Description disjunct : description.getDescriptions())
                result+=limitLiteralNumber(getHornPlus(disjunct));
            return result;
        }
        public Object visit(ObjectAnd description) {
            int result=0;
            for (Description conjunct : description.getDescriptions())
                result=Math.max(result,limitLiteralNumber(getHornPlus(conjunct)));
            return result;
        }
    }

    /**
     * Gives the Horn- count; the cases that read a filler or a negated description call back into
     * the cached getters.
     */
    protected class ComputeHornMinusVisitor extends KAON2VisitorAdapter {

        public Object visit(final OWLClass description) {
            return Integer.valueOf(0);
        }
        public Object visit(DataAll description) {
            return Integer.valueOf(1);
        }
        public Object visit(DataSome description) {
            return Integer.valueOf(1);
        }
        public Object visit(DataCardinality description) {
            int result=0;
            if (description.getMinimumCardinality()>0)
                result=Math.max(result,(description.getMinimumCardinality()-1)*description.getMinimumCardinality()/2);
            if (description.getMaximumCardinality()<Integer.MAX_VALUE)
                result=Math.max(result,1);
            return result;
        }
        public Object visit(DataHasValue description) {
            return Integer.valueOf(0);
        }

        public Object visit(ObjectAll description) {
            return Integer.valueOf(1);
        }
        public Object visit(ObjectSome description) {
            return Integer.valueOf(limitLiteralNumber(getHornMinus(description.getDescription())));
        }
        public Object visit(ObjectCardinality description) {
            int result=0;
            if (description.getMinimumCardinality()>0)
                result=Math.max(result,(description.getMinimumCardinality()-1)*description.getMinimumCardinality()/2+description.getMinimumCardinality()*limitLiteralNumber(getHornMinus(description.getDescription())));
            if (description.getMaximumCardinality()<Integer.MAX_VALUE)
                result+=1;
            return result;
        }
        public Object visit(ObjectOneOf description) {
            return Integer.valueOf(0);
        }
        public Object visit(ObjectHasValue description) {
            return Integer.valueOf(0);
        }

        public Object visit(ObjectNot description) {
            // The Horn- of not D is the Horn+ of D, the dual of the Horn+ visitor's negation case.
            return Integer.valueOf(getHornPlus(description.getDescription()));
        }
        public Object visit(ObjectOr description) {
            int result=0;
            // For Horn- the roles of union and intersection are swapped: disjuncts take the
            // largest capped value, conjuncts are summed.
            for (Description disjunct : description.getDescriptions())
                result=Math.max(result,limitLiteralNumber(getHornMinus(disjunct)));
            return result;
        }
        public Object visit(ObjectAnd description) {
            int result=0;
            for (Description conjunct : description.getDescriptions())
                result+=limitLiteralNumber(getHornMinus(conjunct));
            return result;
        }
    }

    /**
     * True only if this node's Horn+ is at most 1 and every subdescription passes the matching
     * check; the cached counts are reused at each level.
     */
    protected class IsHornPlusVisitor extends KAON2VisitorAdapter {
        public Object visit(final OWLClass description) {
            return Boolean.valueOf(getHornPlus(description)<=1);
        }
        public Object visit(DataAll description) {
            return Boolean.valueOf(getHornPlus(description)<=1);
        }
        public Object visit(DataSome description) {
            return Boolean.valueOf(getHornPlus(description)<=1);
        }
        public Object visit(DataCardinality description) {
            return Boolean.valueOf(getHornPlus(description)<=1);
        }
        public Object visit(DataHasValue description) {
            return Boolean.valueOf(getHornPlus(description)<=1);
        }
        public Object visit(ObjectAll description) {
            // Quantifiers need both the node's own bound and a Horn+ filler.
            return Boolean.valueOf(getHornPlus(description)<=1 && ((Boolean)description.getDescription().accept(this)).booleanValue());
        }
        public Object visit(ObjectSome description) {
            return Boolean.valueOf(getHornPlus(description)<=1 && ((Boolean)description.getDescription().accept(this)).booleanValue());
        }
        public Object visit(ObjectCardinality description) {
            if (getHornPlus(description)>1)
                return Boolean.valueOf(false);
            // A lower bound requires the filler to be Horn+; a finite upper bound requires it to
            // be Horn- as well, matching the counts the cardinality cases use.
            if (description.getMinimumCardinality()>0 && !((Boolean)description.getDescription().accept(this)).booleanValue())
                return Boolean.valueOf(false);
            if (description.getMaximumCardinality()<Integer.MAX_VALUE && !((Boolean)description.getDescription().accept(m_isHornMinusVisitor)).booleanValue())
                return Boolean.valueOf(false);
            return Boolean.valueOf(true);
        }
        public Object visit(ObjectOneOf description) {
            return Boolean.valueOf(getHornPlus(description)<=1);
        }
        public Object visit(ObjectHasValue description) {
            return Boolean.valueOf(getHornPlus(description)<=1);
        }
        public Object visit(ObjectNot description) {
            // The negated description is checked with the Horn- visitor, since negation swaps the
            // two counts.
            return Boolean.valueOf(getHornPlus(description)<=1 && ((Boolean)description.getDescription().accept(m_isHornMinusVisitor)).booleanValue());
        }
        public Object visit(ObjectOr description) {
            // The node's own count is checked before the children, so a wide union is rejected
            // without visiting its parts.
            if (getHornPlus(description)>1)
                return Boolean.valueOf(false);
            for (Description disjunct : description.getDescriptions())
                if (!((Boolean)disjunct.accept(this)).booleanValue())
                    return Boolean.valueOf(false);
            return Boolean.valueOf(true);
        }
        public Object visit(ObjectAnd description) {
            if (getHornPlus(description)>1)
                return Boolean.valueOf(false);
            for (Description conjunct : description.getDescriptions())
                if (!((Boolean)conjunct.accept(this)).booleanValue())
                    return Boolean.valueOf(false);
            return Boolean.valueOf(true);
        }
    }

    /**
     * Dual of the Horn+ check: each node's Horn- must be at most 1, and each subdescription must
     * pass this check or, under negation and upper bounds, the Horn+ check.
     */
    protected class IsHornMinusVisitor extends KAON2VisitorAdapter {
        public Object visit(final OWLClass description) {
            return Boolean.valueOf(getHornMinus(description)<=1);
        }
        public Object visit(DataAll description) {
            return Boolean.valueOf(getHornMinus(description)<=1);
        }
        public Object visit(DataSome description) {
            return Boolean.valueOf(getHornMinus(description)<=1);
        }
        public Object visit(DataCardinality description) {
            return Boolean.valueOf(getHornMinus(description)<=1);
        }
        public Object visit(DataHasValue description) {
            return Boolean.valueOf(getHornMinus(description)<=1);
        }
        public Object visit(ObjectAll description) {
            return Boolean.valueOf(getHornMinus(description)<=1 && ((Boolean)description.getDescription().accept(this)).booleanValue());
        }
        public Object visit(ObjectSome description) {
            return Boolean.valueOf(getHornMinus(description)<=1 && ((Boolean)description.getDescription().accept(this)).booleanValue());
        }
        public Object visit(ObjectCardinality description) {
            if (getHornMinus(description)>1)
                return Boolean.valueOf(false);
            if (description.getMinimumCardinality()>0 && !((Boolean)description.getDescription().accept(this)).booleanValue())
                return Boolean.valueOf(false);
            // A finite upper bound here requires the filler to be Horn+, the reverse of the Horn+
            // visitor's cardinality case.
            if (description.getMaximumCardinality()<Integer.MAX_VALUE && !((Boolean)description.getDescription().accept(m_isHornPlusVisitor)).booleanValue())
                return Boolean.valueOf(false);
            return Boolean.valueOf(true);
        }
        public Object visit(ObjectOneOf description) {
            return Boolean.valueOf(getHornMinus(description)<=1);
        }
        public Object visit(ObjectHasValue description) {
            return Boolean.valueOf(getHornMinus(description)<=1);
        }
        public Object visit(ObjectNot description) {
            // The negated description must pass the Horn+ check, since the Horn- of not D is the
            // Horn+ of D.
            return Boolean.valueOf(getHornMinus(description)<=1 && ((Boolean)description.getDescription().accept(m_isHornPlusVisitor)).booleanValue());
        }
        public Object visit(ObjectOr description) {
            if (getHornMinus(description)>1)
                return Boolean.valueOf(false);
            for (Description disjunct : description.getDescriptions())
                if (!((Boolean)disjunct.accept(this)).booleanValue())
                    return Boolean.valueOf(false);
            return Boolean.valueOf(true);
        }
        public Object visit(ObjectAnd description) {
            if (getHornMinus(description)>1)
                return Boolean.valueOf(false);
            for (Description conjunct : description.getDescriptions())
                if (!((Boolean)conjunct.accept(this)).booleanValue())
                    return Boolean.valueOf(false);
            return Boolean.valueOf(true);
        }
    }

}
