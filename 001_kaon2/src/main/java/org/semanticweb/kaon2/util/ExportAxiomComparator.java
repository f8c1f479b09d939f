/*
 * Orders KAON2 axioms for export so that axioms with the same lead object sort next to each other.
 * The outer compare asks LeadObjectVisitor for each axiom's lead object and orders first by the
 * type rank of that object. It then applies a comparator for that type and finally AxiomComparator
 * over the whole axiom. Each nested comparator follows one pattern: an equality check, then a rank
 * from a visitor or an instanceof chain, then the rank difference when the kinds differ, and a
 * field-by-field comparison when they match. The rank visitors return shared boxed integers from
 * s_constants, and the static helpers compare sets and lists and pick smallest elements for all
 * the comparators.
 */
package org.semanticweb.kaon2.util;

import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.RandomAccess;
import java.util.Set;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.Entity;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.flogic.FMethodCall;
import org.semanticweb.kaon2.api.flogic.FMolecule;
import org.semanticweb.kaon2.api.logic.Conjunction;
import org.semanticweb.kaon2.api.logic.Constant;
import org.semanticweb.kaon2.api.logic.Disjunction;
import org.semanticweb.kaon2.api.logic.Equivalence;
import org.semanticweb.kaon2.api.logic.Exists;
import org.semanticweb.kaon2.api.logic.Forall;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.FunctionalTerm;
import org.semanticweb.kaon2.api.logic.Implication;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Negation;
import org.semanticweb.kaon2.api.logic.NonOWLPredicate;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.owl.axioms.Annotation;
import org.semanticweb.kaon2.api.owl.axioms.ClassMember;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyAttribute;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyDomain;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyMember;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyRange;
import org.semanticweb.kaon2.api.owl.axioms.Deprecation;
import org.semanticweb.kaon2.api.owl.axioms.DifferentIndividuals;
import org.semanticweb.kaon2.api.owl.axioms.DisjointClasses;
import org.semanticweb.kaon2.api.owl.axioms.EquivalentClasses;
import org.semanticweb.kaon2.api.owl.axioms.EquivalentDataProperties;
import org.semanticweb.kaon2.api.owl.axioms.EquivalentObjectProperties;
import org.semanticweb.kaon2.api.owl.axioms.InverseObjectProperties;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyAttribute;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyDomain;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyMember;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyRange;
import org.semanticweb.kaon2.api.owl.axioms.SameIndividual;
import org.semanticweb.kaon2.api.owl.axioms.SubClassOf;
import org.semanticweb.kaon2.api.owl.axioms.SubDataPropertyOf;
import org.semanticweb.kaon2.api.owl.axioms.SubObjectPropertyOf;
import org.semanticweb.kaon2.api.owl.elements.AnnotationProperty;
import org.semanticweb.kaon2.api.owl.elements.DataAll;
import org.semanticweb.kaon2.api.owl.elements.DataCardinality;
import org.semanticweb.kaon2.api.owl.elements.DataHasValue;
import org.semanticweb.kaon2.api.owl.elements.DataNot;
import org.semanticweb.kaon2.api.owl.elements.DataOneOf;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.DataRange;
import org.semanticweb.kaon2.api.owl.elements.DataSome;
import org.semanticweb.kaon2.api.owl.elements.Datatype;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.owl.elements.ObjectAll;
import org.semanticweb.kaon2.api.owl.elements.ObjectAnd;
import org.semanticweb.kaon2.api.owl.elements.ObjectCardinality;
import org.semanticweb.kaon2.api.owl.elements.ObjectHasValue;
import org.semanticweb.kaon2.api.owl.elements.ObjectNot;
import org.semanticweb.kaon2.api.owl.elements.ObjectOneOf;
import org.semanticweb.kaon2.api.owl.elements.ObjectOr;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.api.owl.elements.ObjectSome;
import org.semanticweb.kaon2.util.collections.ImmutableSingletonSet;
import org.semanticweb.kaon2.util.collections.ImmutableTwoElementSet;

/**
 * Compares objects of type Axiom
 * 
 */
public class ExportAxiomComparator implements Comparator<Axiom> {

    /**
     * Shared stateless instance. The constructor is protected, so code outside the class and its
     * subclasses uses this instance instead of creating its own.
     */
    public static final Comparator<Axiom> INSTANCE=new ExportAxiomComparator();
    protected ExportAxiomComparator() {

    }

    /**
     * Groups axioms by the kind of their lead object and then by that object itself, so all axioms
     * that start from the same class, property or individual end up adjacent. Example:
     * SubClassOf(C,D) leads with C (rank 0) and ClassMember(i,C) leads with i (rank 5), so the
     * subclass axiom sorts first, with the result 0-5=-5.
     */
    public int compare(Axiom obj1, Axiom obj2) {
        // check for equality
        if (obj1.equals(obj2)) return 0;

        // first, accept the visitor for getting the lead object from the first axiom
        Object leadObject1 = obj1.accept(LeadObjectVisitor.INSTANCE);
        // ... perform the same for the second axiom
        Object leadObject2 = obj2.accept(LeadObjectVisitor.INSTANCE);

        // get the "ranks" of the lead objects of the axioms: this is used in case their types do not match ...
        int anchorRank1 = getLeadObjectRank(leadObject1);
        int anchorRank2 = getLeadObjectRank(leadObject2);

        // if the lead objects are from different "ranks", then return their ranks comparison result ...
        if (anchorRank1!=anchorRank2)
            return anchorRank1-anchorRank2;

        // Both ranks are equal here, and each rank was chosen by an instanceof test on the
        // matching type, so each cast in a branch matches the type of both lead objects.
        int leadObjectCompareResult;
        switch(anchorRank1) {
            case 0: leadObjectCompareResult= DescriptionComparator.INSTANCE.compare((Description)leadObject1,(Description)leadObject2); break;
            case 1: leadObjectCompareResult= DataRangeComparator.INSTANCE.compare((DataRange)leadObject1,(DataRange)leadObject2); break;
            case 2: leadObjectCompareResult= EntityComparator.ANNOTATIONPROPERTY.compare((AnnotationProperty)leadObject1,(AnnotationProperty)leadObject2); break;
            case 3: leadObjectCompareResult= EntityComparator.DATAPROPERTY.compare((DataProperty)leadObject1,(DataProperty)leadObject2); break;
            case 4: leadObjectCompareResult= EntityComparator.OBJECTPROPERTY.compare((ObjectProperty)leadObject1,(ObjectProperty)leadObject2); break;
            case 5: leadObjectCompareResult= EntityComparator.INDIVIDUAL.compare((Individual)leadObject1,(Individual)leadObject2); break;
            // in case of a formula, the axiom comparator decides directly
            case 6: return AxiomComparator.INSTANCE.compare(obj1,obj2);
            // Reached only when both lead objects have rank -1, meaning neither matched a listed
            // type. A single -1 rank has already returned a negative difference, which puts that
            // axiom first.
            default: throw new IllegalStateException("Incorrect type of the lead object.");
        }

        // if the lead objects are non-equal, then return their comparison result
        if (leadObjectCompareResult!=0) return leadObjectCompareResult;

        // assuming both objects are of the same type, we use the standard compare method
        return AxiomComparator.INSTANCE.compare(obj1,obj2);
    }


    /**
     * Returns the rank of the "lead object" of an axiom. The lead object is the object that defines the
     * position of the axiom; e.g. in case of <code>SubClass(C,D)</code>, the lead object would be
     * <code>C</code>.
     *
     * @param object The lead object of an axiom
     * @return The rank of the lead object, or -1 if its type is unknown
     */
    protected int getLeadObjectRank(final Object object) {
        // The instanceof tests run in this order, so an object that matches several types gets the
        // first rank that fits. The resulting export order is descriptions, then data ranges,
        // annotation properties, data properties, object properties, individuals and finally
        // formulas. A null lead object matches no test and gets -1.
        if (object instanceof Description) return 0;
        if (object instanceof DataRange) return 1;
        if (object instanceof AnnotationProperty) return 2;
        if (object instanceof DataProperty) return 3;
        if (object instanceof ObjectProperty) return 4;
        if (object instanceof Individual) return 5;
        if (object instanceof Formula) return 6;
        return -1;
    }

    /**
     * Returns the element the comparator places lowest, or null for an empty set. One- and
     * two-element immutable sets are answered without an iterator. On a tie the two-element branch
     * keeps element1, while the general loop replaces the result with any later element that
     * compares equal, because its test is <=0.
     */
    protected static <E> E getSmallestElement(final Set<E> elements,final Comparator<E> comparator) {
        if (elements instanceof ImmutableSingletonSet) return ((ImmutableSingletonSet<E>)elements).element();
        if (elements instanceof ImmutableTwoElementSet) {
            ImmutableTwoElementSet<E> set=(ImmutableTwoElementSet<E>)elements;
            if (comparator.compare(set.element1(),set.element2())<=0) return set.element1();
            else return set.element2();
        }

        // Checked after the special cases so that iterator.next() is never called on an empty set,
        // where it would throw NoSuchElementException.
        if (elements.size()==0) return null;

        Iterator<E> iterator=elements.iterator();
        E result=iterator.next();
        while (iterator.hasNext()) {
            E next=iterator.next();
            if (comparator.compare(next,result)<=0) result=next;
        }

        return result;
    }

    /**
     * Compares two sets as if each were sorted in descending order and then compared position by
     * position. An empty set comes before a non-empty one, and when one descending sequence is a
     * prefix of the other, the shorter set comes first. Example with letters: {a,c} against {b,c}
     * compares c with c, then a with b, and returns a negative result.
     */
    protected static <E> int compareSets(final Set<E> set1,final Set<E> set2,Comparator<E> comparator) {
        if (set1.isEmpty()) return set2.isEmpty() ? 0 : -1;
        if (set2.isEmpty()) return set1.isEmpty() ? 0 : 1;

        // Two singletons reduce to one element comparison.
        if (set1 instanceof ImmutableSingletonSet && set2 instanceof ImmutableSingletonSet) {
            return comparator.compare(((ImmutableSingletonSet<E>)set1).element(),((ImmutableSingletonSet<E>)set2).element());
        }
        // A singleton against a two-element set is settled by one comparison with the larger
        // element of the pair, as computed in compareSetsInternal.
        if (set1 instanceof ImmutableSingletonSet && set2 instanceof ImmutableTwoElementSet) {
            return compareSetsInternal((ImmutableSingletonSet<E>)set1,(ImmutableTwoElementSet<E>)set2,comparator);
        }
        // The mirrored case swaps the arguments and negates the result, so compareSetsInternal
        // only has to handle the singleton-first order.
        if (set1 instanceof ImmutableTwoElementSet && set2 instanceof ImmutableSingletonSet) {
            return -compareSetsInternal((ImmutableSingletonSet<E>)set2,(ImmutableTwoElementSet<E>)set1,comparator);
        }

        // walk both sets from the largest element downwards and compare them pairwise
        E maximum1=null;
        // These flags say whether the matching maximum is a valid bound. While a flag is false,
        // getMaximalElement ignores the bound, so the first round takes the overall maximum of
        // each set.
        boolean maximum1Exists=false;
        E maximum2=null;
        boolean maximum2Exists=false;

        // Each round fetches, for each set, the largest element strictly below that set's previous
        // maximum. Elements the comparator treats as equal to an already visited maximum are
        // skipped. The work grows quadratically with set size, because every round rescans the
        // whole set.
        while (true) {
            boolean found1;
            boolean found2;
            // Running out of elements is signalled by NoSuchElementException from
            // getMaximalElement rather than by a return value, so each set's lookup gets its own
            // try block.
            try {
                maximum1=getMaximalElement(set1,maximum1,maximum1Exists,comparator);
                found1=true;
            }
            catch (NoSuchElementException e) {
                found1=false;
            }
            try {
                maximum2=getMaximalElement(set2,maximum2,maximum2Exists,comparator);
                found2=true;
            }
            catch (NoSuchElementException e) {
                found2=false;
            }

            // If both sets run out in the same round, every pair compared equal. If only one runs
            // out, its descending sequence is a prefix of the other's, and that set sorts first.
            if (!found1 && !found2) return 0;
            if (found1 && !found2) return 1;
            if (!found1 && found2) return -1;

            int compare=comparator.compare(maximum1,maximum2);
            if (compare!=0) return compare;

            // The bounds take effect only after the first pair has been compared, so the first
            // round searches each set without a bound.
            maximum1Exists=true;
            maximum2Exists=true;
        }
    }

    /**
     * Scans the whole set for the largest element below previousMaximumElement, or for the largest
     * element overall when previoursMaximumExists is false. Throws NoSuchElementException when no
     * element qualifies. Example: in {a,b,c} a previous maximum of c yields b, while a previous
     * maximum of a throws.
     */
    protected static <E> E getMaximalElement(final Set<E> set,final E previousMaximumElement,final boolean previoursMaximumExists,Comparator<E> comparator) throws NoSuchElementException {
        boolean found=false;
        E maximum=null;
        for (final E element : set) {
            // An element becomes the candidate when no candidate is held yet or it beats the
            // current one, and only when it lies strictly below the bound. On a tie with the
            // candidate, the element seen first stays.
            if ((!found || comparator.compare(element,maximum)>0) && (!previoursMaximumExists || comparator.compare(element,previousMaximumElement)<0)) {
                maximum=element;
                found=true;
            }
        }
        if (!found) throw new NoSuchElementException();

        return maximum;
    }

    /**
     * Decides singleton {x} against a pair {y,z} by comparing x with the larger of y and z. If x
     * is at or below that maximum the result is -1, otherwise 1, so the result is never 0. For a
     * pair whose elements the comparator tells apart, this matches the descending walk in
     * compareSets: a smaller x loses on the first element, an equal x runs out first, and a larger
     * x wins at once.
     */
    protected static <E> int compareSetsInternal(final ImmutableSingletonSet<E> set1,final ImmutableTwoElementSet<E> set2,Comparator<E> comparator) {
        final E maximum2;
        // On a tie between the two elements of the pair, element1 is taken as the maximum.
        if (comparator.compare(set2.element1(),set2.element2())>=0) maximum2=set2.element1(); else maximum2=set2.element2();
        if (comparator.compare(set1.element(),maximum2)<=0)
            return -1;
        else
            return 1;
    }

    /**
     * Compares the lists lexicographically: the first unequal position decides, and if one list is
     * a prefix of the other, the size difference puts the shorter list first. Example: [p,q]
     * against [p] compares p with p and returns 2-1=1.
     */
    protected static <E> int compareLists(final List<E> list1,final List<E> list2,Comparator<E> comparator) {
        // Index access is used only when both lists declare RandomAccess. Otherwise iterators walk
        // both lists together, which avoids repeated positional lookups on sequential lists.
        if (list1 instanceof RandomAccess && list2 instanceof RandomAccess) {
            final int maxCommonSize=Math.min(list1.size(),list2.size());
            for (int index=0; index<maxCommonSize; index++) {
                final int compare=comparator.compare(list1.get(index),list2.get(index));
                if (compare!=0) return compare;
            }
            return list1.size()-list2.size();
        } else {
            Iterator<E> iterator1=list1.iterator();
            Iterator<E> iterator2=list2.iterator();
            while (iterator1.hasNext() && iterator2.hasNext()) {
                final E element1=iterator1.next();
                final E element2=iterator2.next();
                final int compare=comparator.compare(element1,element2);
                if (compare!=0) return compare;
            }
            return list1.size()-list2.size();
        }
    }

    /**
     * Maps each axiom to the object that positions it in the export order. Formulas return
     * themselves, and axioms about one entity return that entity. Sub-property and subclass axioms
     * return their sub side, and axioms over a set return the smallest member under the matching
     * comparator, so EquivalentClasses{C,D} is placed with C when C sorts before D.
     */
    public static class LeadObjectVisitor extends KAON2VisitorAdapter
    {
        public static final KAON2Visitor INSTANCE=new LeadObjectVisitor();

        /**
         * Formula axioms lead with themselves. That gives them rank 6 in getLeadObjectRank, where
         * the outer compare hands them straight to AxiomComparator.
         */
        public Object visit(Literal literal) {
            return literal;
        }

        public Object visit(Rule rule) {
            return rule;
        }

        public Object visit(Conjunction conjunction) {
            return conjunction;
        }

        public Object visit(Disjunction disjunction) {
            return disjunction;
        }

        public Object visit(Negation negation) {
            return negation;
        }

        public Object visit(Forall forall) {
            return forall;
        }

        public Object visit(Exists exists) {
            return exists;
        }

        public Object visit(Implication implication) {
            return implication;
        }

        public Object visit(Equivalence equivalence) {
            return equivalence;
        }

        /**
         * Annotations are placed by the annotated entity. Their lead rank depends on which
         * lead-object type that entity matches in getLeadObjectRank.
         */
        public Object visit(Annotation annotation)
        {
            return annotation.getEntity();
        }

        /**
         * Deprecations are also placed by their entity, so they sort among the other axioms about
         * that entity.
         */
        public Object visit(Deprecation deprecation)
        {
            return deprecation.getEntity();
        }

        /**
         * Only the sub description leads. All SubClassOf axioms with the same subclass therefore
         * group together and are then told apart by their super description in AxiomComparator.
         */
        public Object visit(SubClassOf subClassOf)
        {
            return subClassOf.getSubDescription();
        }

        public Object visit(EquivalentClasses equivalentClasses)
        {
            // Picks the smallest description under DescriptionComparator. For an empty set
            // getSmallestElement returns null, which getLeadObjectRank ranks -1.
            return ExportAxiomComparator.getSmallestElement(equivalentClasses.getDescriptions(),DescriptionComparator.INSTANCE);
        }

        public Object visit(DisjointClasses disjointClasses)
        {
            return ExportAxiomComparator.getSmallestElement(disjointClasses.getDescriptions(),DescriptionComparator.INSTANCE);
        }

        /**
         * Every data-property axiom leads with its data property, so characteristics, domains,
         * ranges and sub-property axioms of one property sort together.
         */
        public Object visit(DataPropertyAttribute stargetValue)
        {
            return stargetValue.getDataProperty();
        }

        public Object visit(DataPropertyDomain stargetValue)
        {
            return stargetValue.getDataProperty();
        }

        public Object visit(DataPropertyRange stargetValue)
        {
            return stargetValue.getDataProperty();
        }

        public Object visit(SubDataPropertyOf subDataPropertyOf)
        {
            return subDataPropertyOf.getSubDataProperty();
        }

        public Object visit(EquivalentDataProperties equivalentDataProperties)
        {
            return ExportAxiomComparator.getSmallestElement(equivalentDataProperties.getDataProperties(),EntityComparator.DATAPROPERTY);
        }

        public Object visit(ObjectPropertyAttribute objectPropertyAttribute)
        {
            return objectPropertyAttribute.getObjectProperty();
        }

        public Object visit(InverseObjectProperties inverseObjectProperties)
        {
            // Only the first property of an inverse pair leads. The second property is compared
            // later, in the inverse-properties case of AxiomComparator.
            return inverseObjectProperties.getFirst();
        }

        public Object visit(ObjectPropertyDomain objectPropertyDomain)
        {
            return objectPropertyDomain.getObjectProperty();
        }

        public Object visit(ObjectPropertyRange objectPropertyRange)
        {
            return objectPropertyRange.getObjectProperty();
        }

        public Object visit(SubObjectPropertyOf subObjectPropertyOf)
        {
            return subObjectPropertyOf.getSubObjectProperty();
        }

        public Object visit(EquivalentObjectProperties equivalentObjectProperties)
        {
            return ExportAxiomComparator.getSmallestElement(equivalentObjectProperties.getObjectProperties(),EntityComparator.OBJECTPROPERTY);
        }

        /**
         * Assertions lead with their individual, which is the source individual for property
         * assertions, so all facts about one individual sort together.
         */
        public Object visit(ClassMember member) {
            return member.getIndividual();
        }

        public Object visit(DataPropertyMember member) {
            return member.getSourceIndividual();
        }

        public Object visit(ObjectPropertyMember member) {
            return member.getSourceIndividual();
        }

        public Object visit(SameIndividual sameIndividual)
        {
            // Sets of individuals lead with their smallest individual by URI, as decided by
            // EntityComparator.INDIVIDUAL.
            return ExportAxiomComparator.getSmallestElement(sameIndividual.getIndividuals(),EntityComparator.INDIVIDUAL);
        }

        public Object visit(DifferentIndividuals differentIndividuals)
        {
            return ExportAxiomComparator.getSmallestElement(differentIndividuals.getIndividuals(),EntityComparator.INDIVIDUAL);
        }
    }

    /**
     * Orders entities of one kind by URI after an equals check. The typed constants let callers
     * pick a comparator for a specific entity type without casting. Entities of mixed kinds go
     * through GenericEntityComparator instead.
     */
    public static class EntityComparator<E extends Entity> implements Comparator<E> {
        public static final Comparator<Individual> INDIVIDUAL=new EntityComparator<Individual>();
        public static final Comparator<OWLClass> OWLCLASS=new EntityComparator<OWLClass>();
        public static final Comparator<AnnotationProperty> ANNOTATIONPROPERTY=new EntityComparator<AnnotationProperty>();
        public static final Comparator<DataProperty> DATAPROPERTY=new EntityComparator<DataProperty>();
        public static final Comparator<ObjectProperty> OBJECTPROPERTY=new EntityComparator<ObjectProperty>();
        public static final Comparator<Datatype> DATATYPE=new EntityComparator<Datatype>();

        /**
         * Equal entities return 0 without reading their URIs. Otherwise the natural ordering of
         * the URIs decides.
         */
        public int compare(E obj1, E obj2) {
        	/* We can assume entity types match*/
            // check for equality
            if (obj1.equals(obj2)) return 0;
            // ... finally, compare the URIs
            return obj1.getURI().compareTo(obj2.getURI());
        }
    }

    /**
     * Orders entities of any kind, first by the kind rank from EntityRankVisitor, then by URI. The
     * ranks are annotation property 0, class 1, datatype 2, data property 3, object property 4,
     * individual 5 and non-OWL predicate 6. Example: a class against an individual gives 1-5=-4,
     * so classes come first.
     */
    public static class GenericEntityComparator implements Comparator<Entity> {
        public static final Comparator<Entity> INSTANCE=new GenericEntityComparator();

        public int compare(Entity obj1, Entity obj2) {

            // check for equality
            if (obj1.equals(obj2)) return 0;

            // first, determine the ranks of the two objects: this is used for comparisons when they do not align
            final int rank1=getEntityRank(obj1);
            final int rank2=getEntityRank(obj2);

            // if the objects are from different ranks, then return the ranks comparison result
            if (rank1!=rank2) return rank1-rank2;

            // ... finally, compare the URIs
            return obj1.getURI().compareTo(obj2.getURI());
        }

        protected int getEntityRank(Entity object) {
            // The visitor returns one of the boxed s_constants as an Object, and the cast unboxes
            // it to an int.
            return (Integer)object.accept(EntityRankVisitor.INSTANCE);
        }

    }

    /**
     * Returns a kind rank for each entity type. These values are compared only against each other
     * in GenericEntityComparator and are separate from the lead-object ranks of the outer compare.
     */
    public static class EntityRankVisitor extends KAON2VisitorAdapter
    {
        public static final KAON2Visitor INSTANCE=new EntityRankVisitor();

        public Object visit(AnnotationProperty object) {
            return s_constants[0];
        }

        public Object visit(OWLClass object) {
            return s_constants[1];
        }

        public Object visit(Datatype object) {
            return s_constants[2];
        }

        public Object visit(DataProperty object) {
            return s_constants[3];
        }

        public Object visit(ObjectProperty object) {
            return s_constants[4];
        }

        public Object visit(Individual object) {
            return s_constants[5];
        }

        public Object visit(NonOWLPredicate object) {
            return s_constants[6];
        }
    }

    /**
     * Orders plain values such as literal values, annotation values, constant values and axiom
     * IDs. It compares first by a rank for the runtime class, then by natural order for Comparable
     * values, and by hash code for anything else.
     */
    public static class ObjectComparator implements Comparator<Object> {
        public static final Comparator<Object> INSTANCE=new ObjectComparator();

        public int compare(Object obj1,Object obj2) {
            // Identity, not equals, is tested here, so two nulls give 0 before any rank is needed.
            // A single null has rank 0 and sorts before every non-null value.
            if (obj1==obj2) return 0; // check for equality

            final int rank1=getObjectRank(obj1);
            final int rank2=getObjectRank(obj2);

            if (rank1!=rank2) return rank1-rank2;

            // For ranks 1 to 5 both values are of the same listed class here, so compareTo
            // receives its own type. Example: Integer 3 against Integer 7 is negative, while
            // Integer 3 against String "a" has already returned 4-1=3.
            if (obj1 instanceof Comparable)
            	return ((Comparable<Object>)Cast.cast(obj1)).compareTo(obj2);
            // Non-Comparable values of the catch-all rank are ordered by hash code, so two
            // distinct values with equal hash codes compare as 0.
            return Integer.compare(obj1.hashCode(),obj2.hashCode());
        }

        /**
         * The order is null, String, Double, Float, Integer, Date and then everything else. Values
         * of different classes are ordered by this rank alone, whatever their content.
         */
        protected int getObjectRank(Object object) {
            if (object==null) return 0;
            if (object instanceof String) return 1;
            if (object instanceof Double) return 2;
            if (object instanceof Float) return 3;
            if (object instanceof Integer) return 4;
            if (object instanceof Date) return 5;
            return 6;
        }
    }

    /**
     * Orders data ranges with datatypes first, then negations, then enumerations of literal
     * values. Each kind is then compared by its content.
     */
    public static class DataRangeComparator  implements Comparator<DataRange> {

        public static final Comparator<DataRange> INSTANCE=new DataRangeComparator();

        public int compare(final DataRange dataRange1,final DataRange dataRange2) {
            if (dataRange1.equals(dataRange2)) return 0; // check for equality

            final int rank1=getDataRangeRank(dataRange1);
            final int rank2=getDataRangeRank(dataRange2);

            if (rank1!=rank2) return rank1-rank2;

            switch (rank1) {
                case 0: return EntityComparator.DATATYPE.compare((Datatype)dataRange1,(Datatype)dataRange2);
                // A negation is ordered by the data range it negates. This recurses through the
                // same comparator, once per level of nesting.
                case 1: return compare(((DataNot)dataRange1).getDataRange(),((DataNot)dataRange2).getDataRange());
                // Enumerations compare their literal value sets as descending sequences under
                // ObjectComparator. Example: {1,5} against {2,5} compares 5 with 5, then 1 with 2,
                // so the first set is smaller.
                case 2: return compareSets(((DataOneOf)dataRange1).getLiteralValues(),((DataOneOf)dataRange2).getLiteralValues(),ObjectComparator.INSTANCE);
                // Reached only when both ranges share a rank outside 0 to 2.
                default: throw new IllegalStateException("Internal error: unknown data range rank '"+rank1+"'.");
            }
        }

        protected int getDataRangeRank(final DataRange dataRange) {
            return (Integer)dataRange.accept(DataRangeRankVisitor.INSTANCE);
        }
    }

    /**
     * Assigns the three data range kinds the ranks that select the branches of
     * DataRangeComparator. A new kind needs both a rank here and a matching case there.
     */
    public static class DataRangeRankVisitor extends KAON2VisitorAdapter
    {
        public static final KAON2Visitor INSTANCE=new DataRangeRankVisitor();


        public Object visit(Datatype object) {
            return s_constants[0];
        }

        public Object visit(DataNot object)
        {
            return s_constants[1];
        }

        public Object visit(DataOneOf object)
        {
            return s_constants[2];
        }

    }

    /**
     * Orders class descriptions by a constructor rank from DescriptionRankVisitor, from named
     * class 0 to intersection 12. Within one rank it compares the constructor's parts in a fixed
     * order and recurses through INSTANCE for nested descriptions.
     */
    public static class DescriptionComparator implements Comparator<Description> {

        public static final Comparator<Description> INSTANCE=new DescriptionComparator();

        public int compare(final Description description1,final Description description2) {
            if (description1.equals(description2)) return 0; // check for equality

            final int rank1=getDescriptionRank(description1);
            final int rank2=getDescriptionRank(description2);

            if (rank1!=rank2) return rank1-rank2;

            // they are the same now ...

            int compare;

            switch (rank1) {
                case 0:
                    return EntityComparator.OWLCLASS.compare((OWLClass)description1,(OWLClass)description2);

                // Data restrictions compare their property lists position by position before their
                // data ranges. Example: a restriction over [p] sorts before one over [p,q],
                // because the shorter list is a prefix of the longer.
                case 1: {
                    final DataAll dataAll1=(DataAll)description1;
                    final DataAll dataAll2=(DataAll)description2;

                    compare= compareLists(dataAll1.getDataProperties(),dataAll2.getDataProperties(),EntityComparator.DATAPROPERTY);
                    if (compare!=0) return compare;

                    return DataRangeComparator.INSTANCE.compare(dataAll1.getDataRange(),dataAll2.getDataRange());
                }

                case 2: {
                    final DataSome dataSome1=(DataSome)description1;
                    final DataSome dataSome2=(DataSome)description2;

                    compare= compareLists(dataSome1.getDataProperties(),dataSome2.getDataProperties(),EntityComparator.DATAPROPERTY);
                    if (compare!=0) return compare;

                    return DataRangeComparator.INSTANCE.compare(dataSome1.getDataRange(),dataSome2.getDataRange());
                }

                // Cardinalities compare the property, then the minimum, then the maximum, each by
                // subtraction. Example: with the same property, minimum 1 against minimum 2 gives
                // -1 whatever the maxima are.
                case 3: {
                    DataCardinality dataCardinality1=(DataCardinality)description1;
                    DataCardinality dataCardinality2=(DataCardinality)description2;

                    compare= EntityComparator.DATAPROPERTY.compare(dataCardinality1.getDataProperty(),dataCardinality2.getDataProperty());
                    if (compare!=0) return compare;

                    compare= dataCardinality1.getMinimumCardinality()-dataCardinality2.getMinimumCardinality();
                    if (compare!=0) return compare;

                    return dataCardinality1.getMaximumCardinality()-dataCardinality2.getMaximumCardinality();
                }

                // Value restrictions compare the property first and then the literal value through
                // ObjectComparator, so values of different classes are ordered by class rank.
                case 4: {
                    final DataHasValue dataHasValue1=(DataHasValue)description1;
                    final DataHasValue dataHasValue2=(DataHasValue)description2;

                    compare= EntityComparator.DATAPROPERTY.compare(dataHasValue1.getDataProperty(),dataHasValue2.getDataProperty());
                    if (compare!=0) return compare;

                    return ObjectComparator.INSTANCE.compare(dataHasValue1.getLiteralValue(),dataHasValue2.getLiteralValue());
                }

                // Object restrictions compare the property before the filler description. The
                // filler comparison recurses through this comparator.
                case 5: {
                    final ObjectAll objectAll1=(ObjectAll)description1;
                    final ObjectAll objectAll2=(ObjectAll)description2;

                    compare= EntityComparator.OBJECTPROPERTY.compare(objectAll1.getObjectProperty(),objectAll2.getObjectProperty());
                    if (compare!=0) return compare;

                    return INSTANCE.compare(objectAll1.getDescription(),objectAll2.getDescription());
                }

                case 6: {
                    final ObjectSome objectSome1=(ObjectSome)description1;
                    final ObjectSome objectSome2=(ObjectSome)description2;

                    compare= EntityComparator.OBJECTPROPERTY.compare(objectSome1.getObjectProperty(),objectSome2.getObjectProperty());
                    if (compare!=0) return compare;

                    return INSTANCE.compare(objectSome1.getDescription(),objectSome2.getDescription());
                }

                // Object cardinalities compare the property, then the filler, then the minimum,
                // then the maximum, stopping at the first difference.
                case 7: {
                    final ObjectCardinality objectCardinality1=(ObjectCardinality)description1;
                    final ObjectCardinality objectCardinality2=(ObjectCardinality)description2;

                    compare= EntityComparator.OBJECTPROPERTY.compare(objectCardinality1.getObjectProperty(),objectCardinality2.getObjectProperty());
                    if (compare!=0) return compare;

                    compare= INSTANCE.compare(objectCardinality1.getDescription(),objectCardinality2.getDescription());
                    if (compare!=0) return compare;

                    compare= objectCardinality1.getMinimumCardinality()-objectCardinality2.getMinimumCardinality();
                    if (compare!=0) return compare;

                    return objectCardinality1.getMaximumCardinality()-objectCardinality2.getMaximumCardinality();
                }

                // Enumerations of individuals use compareSets, so the enumeration whose largest
                // individual URI is smaller comes first.
                case 8: {
                    final ObjectOneOf objectOneOf1=(ObjectOneOf)description1;
                    final ObjectOneOf objectOneOf2=(ObjectOneOf)description2;
                    return compareSets(objectOneOf1.getIndividuals(),objectOneOf2.getIndividuals(),EntityComparator.INDIVIDUAL);
                }

                case 9: {
                    final ObjectHasValue objectHasValue1=(ObjectHasValue)description1;
                    final ObjectHasValue objectHasValue2=(ObjectHasValue)description2;

                    compare= EntityComparator.OBJECTPROPERTY.compare(objectHasValue1.getObjectProperty(),objectHasValue2.getObjectProperty());
                    if (compare!=0) return compare;

                    return EntityComparator.INDIVIDUAL.compare(objectHasValue1.getIndividual(),objectHasValue2.getIndividual());
                }

                // A complement is ordered by the description it negates.
                case 10: {
                    final ObjectNot objectNot1=(ObjectNot)description1;
                    final ObjectNot objectNot2=(ObjectNot)description2;
                    return INSTANCE.compare(objectNot1.getDescription(),objectNot2.getDescription());
                }

                // Union and intersection compare their operand sets as descending sequences with
                // this same comparator, so nested descriptions are ordered recursively at every
                // level.
                case 11: {
                    final ObjectOr objectOr1=(ObjectOr)description1;
                    final ObjectOr objectOr2=(ObjectOr)description2;
                    return compareSets(objectOr1.getDescriptions(),objectOr2.getDescriptions(),INSTANCE);
                }

                case 12: {
                    final ObjectAnd objectAnd1=(ObjectAnd)description1;
                    final ObjectAnd objectAnd2=(ObjectAnd)description2;
                    return compareSets(objectAnd1.getDescriptions(),objectAnd2.getDescriptions(),INSTANCE);
                }

                default: throw new IllegalStateException("Unknown description rank '"+rank1+"'.");
            }
        }

        protected int getDescriptionRank(final Description reference) {
            return (Integer)reference.accept(DescriptionRankVisitor.INSTANCE);
        }
    }

    /**
     * Gives each description constructor the rank that selects its branch in
     * DescriptionComparator. A rank outside that switch makes comparisons between two such
     * descriptions throw IllegalStateException.
     */
    public static class DescriptionRankVisitor extends KAON2VisitorAdapter
    {
        public static final KAON2Visitor INSTANCE=new DescriptionRankVisitor();

        public Object visit(OWLClass object) {
            return s_constants[0];
        }

        public Object visit(DataAll object) {
            return s_constants[1];
        }

        public Object visit(DataSome object) {
            return s_constants[2];
        }

        public Object visit(DataCardinality object) {
            return s_constants[3];
        }

        public Object visit(DataHasValue object) {
            return s_constants[4];
        }

        public Object visit(ObjectAll object) {
            return s_constants[5];
        }

        public Object visit(ObjectSome object) {
            return s_constants[6];
        }

        public Object visit(ObjectCardinality object) {
            return s_constants[7];
        }

        public Object visit(ObjectOneOf object) {
            return s_constants[8];
        }

        public Object visit(ObjectHasValue object) {
            return s_constants[9];
        }

        public Object visit(ObjectNot object) {
            return s_constants[10];
        }

        public Object visit(ObjectOr object) {
            return s_constants[11];
        }

        public Object visit(ObjectAnd object) {
            return s_constants[12];
        }

    }

    /**
     * Orders whole axioms by kind, from Annotation at 0 to DifferentIndividuals at 20, with 21 for
     * every formula type. It then compares the fields of that kind and finally the axiom IDs. The
     * outer compare uses it both to break ties after equal lead objects and to order formula
     * axioms directly.
     */
    public static class AxiomComparator implements Comparator<Axiom> {
        public static final Comparator<Axiom> INSTANCE=new AxiomComparator();

        public int compare(final Axiom obj1,final Axiom obj2) {
            if (obj1.equals(obj2)) return 0; // check for equality

            final int rank1=getAxiomRank(obj1);
            final int rank2=getAxiomRank(obj2);

            if (rank1!=rank2) return rank1-rank2;

            // they are the same now ...

            int compare;

            // Each case either returns as soon as an earlier field differs, or stores the last
            // field's result in compare and breaks to the ID tie-break below.
            switch (rank1) {
                // Annotations compare the property, then the annotated entity across entity kinds,
                // then the value. Example: with the same property and entity, the values "a" and 2
                // give String rank 1 minus Integer rank 4, which is -3.
                case 0: {
                    final Annotation annotation1=(Annotation)obj1;
                    final Annotation annotation2=(Annotation)obj2;

                    compare= EntityComparator.ANNOTATIONPROPERTY.compare(annotation1.getAnnotationProperty(),annotation2.getAnnotationProperty());
                    if (compare!=0) return compare;

                    compare= GenericEntityComparator.INSTANCE.compare(annotation1.getEntity(),annotation2.getEntity());
                    if (compare!=0) return compare;

                    compare= ObjectComparator.INSTANCE.compare(annotation1.getAnnotationValue(),annotation2.getAnnotationValue());
                    break;
                }

                case 1: {
                    compare= GenericEntityComparator.INSTANCE.compare(((Deprecation)obj1).getEntity(),((Deprecation)obj2).getEntity());
                    break;
                }

                case 2: {
                    final SubClassOf subClassOf1=(SubClassOf)obj1;
                    final SubClassOf subClassOf2=(SubClassOf)obj2;

                    compare= DescriptionComparator.INSTANCE.compare(subClassOf1.getSubDescription(),subClassOf2.getSubDescription());
                    if (compare!=0) return compare;

                    compare= DescriptionComparator.INSTANCE.compare(subClassOf1.getSuperDescription(),subClassOf2.getSuperDescription());
                    break;
                }

                // Equivalence and disjointness compare their description sets as descending
                // sequences, so their member order does not affect the result.
                case 3: {
                    compare= compareSets(((EquivalentClasses)obj1).getDescriptions(),((EquivalentClasses)obj2).getDescriptions(),DescriptionComparator.INSTANCE);
                    break;
                }

                case 4: {
                    compare= compareSets(((DisjointClasses)obj1).getDescriptions(),((DisjointClasses)obj2).getDescriptions(),DescriptionComparator.INSTANCE);
                    break;
                }

                case 5: {
                    final DataPropertyAttribute dataPropertyAttribute1=(DataPropertyAttribute)obj1;
                    final DataPropertyAttribute dataPropertyAttribute2=(DataPropertyAttribute)obj2;

                    compare= EntityComparator.DATAPROPERTY.compare(dataPropertyAttribute1.getDataProperty(),dataPropertyAttribute2.getDataProperty());
                    if (compare!=0) return compare;

                    // Attributes are compared by subtracting the int values returned by
                    // getAttribute.
                    compare= dataPropertyAttribute1.getAttribute()-dataPropertyAttribute2.getAttribute();
                    break;
                }

                case 6: {
                    final DataPropertyDomain dataPropertyDomain1=(DataPropertyDomain)obj1;
                    final DataPropertyDomain dataPropertyDomain2=(DataPropertyDomain)obj2;

                    compare= EntityComparator.DATAPROPERTY.compare(dataPropertyDomain1.getDataProperty(),dataPropertyDomain2.getDataProperty());
                    if (compare!=0) return compare;

                    compare= DescriptionComparator.INSTANCE.compare(dataPropertyDomain1.getDomain(),dataPropertyDomain2.getDomain());
                    break;
                }

                case 7: {
                    final DataPropertyRange dataPropertyRange1=(DataPropertyRange)obj1;
                    final DataPropertyRange dataPropertyRange2=(DataPropertyRange)obj2;

                    compare= EntityComparator.DATAPROPERTY.compare(dataPropertyRange1.getDataProperty(),dataPropertyRange2.getDataProperty());
                    if (compare!=0) return compare;

                    compare= DataRangeComparator.INSTANCE.compare(dataPropertyRange1.getRange(),dataPropertyRange2.getRange());
                    break;
                }

                case 8: {
                    final SubDataPropertyOf subDataPropertyOf1=(SubDataPropertyOf)obj1;
                    final SubDataPropertyOf subDataPropertyOf2=(SubDataPropertyOf)obj2;

                    compare= EntityComparator.DATAPROPERTY.compare(subDataPropertyOf1.getSubDataProperty(),subDataPropertyOf2.getSubDataProperty());
                    if (compare!=0) return compare;

                    compare= EntityComparator.DATAPROPERTY.compare(subDataPropertyOf1.getSuperDataProperty(),subDataPropertyOf2.getSuperDataProperty());
                    break;
                }

                case 9: {
                    compare= compareSets(((EquivalentDataProperties)obj1).getDataProperties(),((EquivalentDataProperties)obj2).getDataProperties(),EntityComparator.DATAPROPERTY);
                    break;
                }

                case 10: {
                    final ObjectPropertyAttribute objectPropertyAttribute1=(ObjectPropertyAttribute)obj1;
                    final ObjectPropertyAttribute objectPropertyAttribute2=(ObjectPropertyAttribute)obj2;

                    compare= EntityComparator.OBJECTPROPERTY.compare(objectPropertyAttribute1.getObjectProperty(),objectPropertyAttribute2.getObjectProperty());
                    if (compare!=0) return compare;

                    compare= objectPropertyAttribute1.getAttribute()-objectPropertyAttribute2.getAttribute();
                    break;
                }

                case 11: {
                    final InverseObjectProperties inverseObjectProperties1=(InverseObjectProperties)obj1;
                    final InverseObjectProperties inverseObjectProperties2=(InverseObjectProperties)obj2;

                    compare= EntityComparator.OBJECTPROPERTY.compare(inverseObjectProperties1.getFirst(),inverseObjectProperties2.getFirst());
                    if (compare!=0) return compare;

                    compare= EntityComparator.OBJECTPROPERTY.compare(inverseObjectProperties1.getSecond(),inverseObjectProperties2.getSecond());
                    break;
                }

                case 12: {
                    final ObjectPropertyDomain objectPropertyDomain1=(ObjectPropertyDomain)obj1;
                    final ObjectPropertyDomain objectPropertyDomain2=(ObjectPropertyDomain)obj2;

                    compare= EntityComparator.OBJECTPROPERTY.compare(objectPropertyDomain1.getObjectProperty(),objectPropertyDomain2.getObjectProperty());
                    if (compare!=0) return compare;

                    compare= DescriptionComparator.INSTANCE.compare(objectPropertyDomain1.getDomain(),objectPropertyDomain2.getDomain());
                    break;
                }

                case 13: {
                    final ObjectPropertyRange objectPropertyRange1=(ObjectPropertyRange)obj1;
                    final ObjectPropertyRange objectPropertyRange2=(ObjectPropertyRange)obj2;

                    compare= EntityComparator.OBJECTPROPERTY.compare(objectPropertyRange1.getObjectProperty(),objectPropertyRange2.getObjectProperty());
                    if (compare!=0) return compare;

                    compare= DescriptionComparator.INSTANCE.compare(objectPropertyRange1.getRange(),objectPropertyRange2.getRange());
                    break;
                }

                case 14: {
                    final SubObjectPropertyOf subObjectPropertyOf1=(SubObjectPropertyOf)obj1;
                    final SubObjectPropertyOf subObjectPropertyOf2=(SubObjectPropertyOf)obj2;

                    compare= EntityComparator.OBJECTPROPERTY.compare(subObjectPropertyOf1.getSubObjectProperty(),subObjectPropertyOf2.getSubObjectProperty());
                    if (compare!=0) return compare;

                    compare= EntityComparator.OBJECTPROPERTY.compare(subObjectPropertyOf1.getSuperObjectProperty(),subObjectPropertyOf2.getSuperObjectProperty());
                    break;
                }

                case 15: {
                    compare= compareSets(((EquivalentObjectProperties)obj1).getObjectProperties(),((EquivalentObjectProperties)obj2).getObjectProperties(),EntityComparator.OBJECTPROPERTY);
                    break;
                }

                // Assertions compare the individual first, then the class or the property, then
                // the target individual or value.
                case 16: {
                    final ClassMember classMember1=(ClassMember)obj1;
                    final ClassMember classMember2=(ClassMember)obj2;

                    compare= EntityComparator.INDIVIDUAL.compare(classMember1.getIndividual(),classMember2.getIndividual());
                    if (compare!=0) return compare;

                    compare= DescriptionComparator.INSTANCE.compare(classMember1.getDescription(),classMember2.getDescription());
                    break;
                }

                case 17: {
                    final DataPropertyMember dataPropertyMember1=(DataPropertyMember)obj1;
                    final DataPropertyMember dataPropertyMember2=(DataPropertyMember)obj2;

                    compare= EntityComparator.INDIVIDUAL.compare(dataPropertyMember1.getSourceIndividual(),dataPropertyMember2.getSourceIndividual());
                    if (compare!=0) return compare;

                    compare= EntityComparator.DATAPROPERTY.compare(dataPropertyMember1.getDataProperty(),dataPropertyMember2.getDataProperty());
                    if (compare!=0) return compare;

                    // The target value of a data property assertion is compared through
                    // ObjectComparator, so values of different classes are ordered by class rank.
                    compare= ObjectComparator.INSTANCE.compare(dataPropertyMember1.getTargetValue(),dataPropertyMember2.getTargetValue());
                    break;
                }

                case 18: {
                    final ObjectPropertyMember objectPropertyMember1=(ObjectPropertyMember)obj1;
                    final ObjectPropertyMember objectPropertyMember2=(ObjectPropertyMember)obj2;

                    compare= EntityComparator.INDIVIDUAL.compare(objectPropertyMember1.getSourceIndividual(),objectPropertyMember2.getSourceIndividual());
                    if (compare!=0) return compare;

                    compare= EntityComparator.OBJECTPROPERTY.compare(objectPropertyMember1.getObjectProperty(),objectPropertyMember2.getObjectProperty());
                    if (compare!=0) return compare;

                    compare= EntityComparator.INDIVIDUAL.compare(objectPropertyMember1.getTargetIndividual(),objectPropertyMember2.getTargetIndividual());
                    break;
                }

                case 19: {
                    compare= compareSets(((SameIndividual)obj1).getIndividuals(),((SameIndividual)obj2).getIndividuals(),EntityComparator.INDIVIDUAL);
                    break;
                }

                case 20: {
                    compare= compareSets(((DifferentIndividuals)obj1).getIndividuals(),((DifferentIndividuals)obj2).getIndividuals(),EntityComparator.INDIVIDUAL);
                    break;
                }

                // All formula kinds share rank 21 and are told apart by FormulaComparator. This
                // case returns directly, and FormulaComparator applies its own ID tie-break.
                case 21: {
                    return FormulaComparator.INSTANCE.compare((Formula)obj1,(Formula)obj2);
                }

                default: throw new IllegalStateException("Unknown description rank '"+rank1+"'.");
            }

            // Only a tie on every field reaches the ID step.
            if (compare!=0) return compare;

            // axioms with equal contents are ordered by their IDs; a missing ID comes first
            if (obj1.getAxiomID()==null) {
                if (obj2.getAxiomID()==null)
                    return 0;
                else
                    return -1;
            } else {
                if (obj2.getAxiomID()==null)
                    return 1;
                else
                    return ObjectComparator.INSTANCE.compare(obj1.getAxiomID(),obj2.getAxiomID());
            }
        }

        /**
         * Unboxes the boxed rank returned by AxiomRankVisitor.
         */
        protected int getAxiomRank(final Axiom axiom) {
            return (Integer)axiom.accept(AxiomRankVisitor.INSTANCE);
        }
    }

    /**
     * Fixes the order of axiom kinds and sends every formula type to rank 21, the last entry of
     * s_constants.
     */
    public static class AxiomRankVisitor extends KAON2VisitorAdapter
    {
        public static final KAON2Visitor INSTANCE=new AxiomRankVisitor();


        public Object visit(Annotation object) {
            return s_constants[0];
        }

        public Object visit(Deprecation object) {
            return s_constants[1];
        }

        public Object visit(SubClassOf object) {
            return s_constants[2];
        }

        public Object visit(EquivalentClasses object) {
            return s_constants[3];
        }

        public Object visit(DisjointClasses object) {
            return s_constants[4];
        }

        public Object visit(DataPropertyAttribute object) {
            return s_constants[5];
        }

        public Object visit(DataPropertyDomain object) {
            return s_constants[6];
        }

        public Object visit(DataPropertyRange object) {
            return s_constants[7];
        }

        public Object visit(SubDataPropertyOf object) {
            return s_constants[8];
        }

        public Object visit(EquivalentDataProperties object) {
            return s_constants[9];
        }

        public Object visit(ObjectPropertyAttribute object) {
            return s_constants[10];
        }

        public Object visit(InverseObjectProperties object) {
            return s_constants[11];
        }

        public Object visit(ObjectPropertyDomain object) {
            return s_constants[12];
        }

        public Object visit(ObjectPropertyRange object) {
            return s_constants[13];
        }

        public Object visit(SubObjectPropertyOf object) {
            return s_constants[14];
        }

        public Object visit(EquivalentObjectProperties object) {
            return s_constants[15];
        }

        public Object visit(ClassMember object) {
            return s_constants[16];
        }

        public Object visit(DataPropertyMember object) {
            return s_constants[17];
        }

        public Object visit(ObjectPropertyMember object) {
            return s_constants[18];
        }

        public Object visit(SameIndividual object) {
            return s_constants[19];
        }

        public Object visit(DifferentIndividuals object) {
            return s_constants[20];
        }

        /**
         * The formula types below all return the same rank, so AxiomComparator does not separate
         * them and hands them to FormulaComparator.
         */
        public Object visit(Literal object) {
            return s_constants[21];
        }

        public Object visit(Rule object) {
            return s_constants[21];
        }

        public Object visit(Conjunction object) {
            return s_constants[21];
        }

        public Object visit(Disjunction object) {
            return s_constants[21];
        }

        public Object visit(Negation object) {
            return s_constants[21];
        }

        public Object visit(Forall object) {
            return s_constants[21];
        }

        public Object visit(Exists object) {
            return s_constants[21];
        }

        public Object visit(Implication object) {
            return s_constants[21];
        }

        public Object visit(Equivalence object) {
            return s_constants[21];
        }
    }

    /**
     * Orders logical formulas by kind rank, from literal 0 to FMolecule 9. It then compares their
     * structure, recursing into sub-formulas and terms, and finally compares axiom IDs with the
     * same null-first rule as AxiomComparator.
     */
    public static class FormulaComparator implements Comparator<Formula> {
        public static final Comparator<Formula> INSTANCE=new FormulaComparator();

        public int compare(final Formula obj1,final Formula obj2) {
            if (obj1.equals(obj2)) return 0; // check for equality

            final int rank1=getFormulaRank(obj1);
            final int rank2=getFormulaRank(obj2);

            if (rank1!=rank2) return rank1-rank2;

            // they are the same now ...

            int compare;

            switch (rank1) {
                case 0:
                    compare= compareLiterals((Literal)obj1,(Literal)obj2);
                    break;

                // Rules compare the head length, each head literal by position, and whether the
                // head is conjunctive, where non-conjunctive comes first as 0-1=-1. They then
                // compare the body length and each body literal. Lengths are proven equal before
                // each loop, so indexing rule2 with rule1's length stays in range.
                case 1: {
                    Rule rule1=(Rule)obj1;
                    Rule rule2=(Rule)obj2;

                    compare= rule1.getHeadLength()-rule2.getHeadLength();
                    if (compare!=0) return compare;

                    for (int index=0; index<rule1.getHeadLength(); index++) {
                        compare= compareLiterals(rule1.getHeadLiteral(index),rule2.getHeadLiteral(index));
                        if (compare!=0) return compare;
                    }

                    compare= (rule1.isHeadConjunctive() ? 1 : 0)-(rule2.isHeadConjunctive() ? 1 : 0);
                    if (compare!=0) return compare;

                    compare= rule1.getBodyLength()-rule2.getBodyLength();
                    if (compare!=0) return compare;

                    for (int index=0; index<rule1.getBodyLength(); index++) {
                        compare= compareLiterals(rule1.getBodyLiteral(index),rule2.getBodyLiteral(index));
                        if (compare!=0) return compare;
                    }

                    compare= rule1.getBodyLength()-rule2.getBodyLength();
                    break;
                }

                // Conjunctions and disjunctions compare their member sets as descending sequences
                // with this comparator, so member order does not matter.
                case 2: {
                    Conjunction conjunction1=(Conjunction)obj1;
                    Conjunction conjunction2=(Conjunction)obj2;

                    compare= compareSets(conjunction1.getConjuncts(),conjunction2.getConjuncts(),INSTANCE);
                    break;
                }

                case 3: {
                    Disjunction disjunction1=(Disjunction)obj1;
                    Disjunction disjunction2=(Disjunction)obj2;

                    compare= compareSets(disjunction1.getDisjuncts(),disjunction2.getDisjuncts(),INSTANCE);
                    break;
                }

                case 4: {
                    Negation negation1=(Negation)obj1;
                    Negation negation2=(Negation)obj2;

                    // A negation is ordered by the formula it negates.
                    compare= compare(negation1.getFormula(),negation2.getFormula());
                    break;
                }

                // Quantified formulas compare their bound-variable sets by variable name before
                // comparing their bodies.
                case 5: {
                    Forall forall1=(Forall)obj1;
                    Forall forall2=(Forall)obj2;

                    compare= compareSets(forall1.getBoundVariables(),forall2.getBoundVariables(),VariableComparator.INSTANCE);
                    if (compare!=0) return compare;

                    compare= compare(forall1.getFormula(),forall2.getFormula());
                    break;
                }

                case 6: {
                    Exists exists1=(Exists)obj1;
                    Exists exists2=(Exists)obj2;

                    compare= compareSets(exists1.getBoundVariables(),exists2.getBoundVariables(),VariableComparator.INSTANCE);
                    if (compare!=0) return compare;

                    compare= compare(exists1.getFormula(),exists2.getFormula());
                    break;
                }

                // Implications compare the antecedent before the consequent, and equivalences
                // compare their first formula before their second.
                case 7: {
                    Implication implication1=(Implication)obj1;
                    Implication implication2=(Implication)obj2;

                    compare= compare(implication1.getAntecedent(),implication2.getAntecedent());
                    if (compare!=0) return compare;

                    compare= compare(implication1.getConsequent(),implication2.getConsequent());
                    break;
                }

                case 8: {
                    Equivalence equivalence1=(Equivalence)obj1;
                    Equivalence equivalence2=(Equivalence)obj2;

                    compare= compare(equivalence1.getFormula1(),equivalence2.getFormula1());
                    if (compare!=0) return compare;

                    compare= compare(equivalence1.getFormula2(),equivalence2.getFormula2());
                    break;
                }

                // F-molecules compare the object term, then the optional instanceOf and subClassOf
                // terms with null first. They then compare the number of method calls and each
                // call in order.
                case 9: {
                    FMolecule molecule1=(FMolecule)obj1;
                    FMolecule molecule2=(FMolecule)obj2;

                    compare= compareTerms(molecule1.getObject(),molecule2.getObject());
                    if (compare!=0) return compare;

                    compare= compareTermsMayBeNull(molecule1.getInstanceOf(),molecule2.getInstanceOf());
                    if (compare!=0) return compare;

                    compare= compareTermsMayBeNull(molecule1.getSubClassOf(),molecule2.getSubClassOf());
                    if (compare!=0) return compare;

                    compare= molecule1.getNumberOfMethodCalls()-molecule2.getNumberOfMethodCalls();
                    if (compare!=0) return compare;

                    for (int index=0; index<molecule1.getNumberOfMethodCalls(); index++) {
                        compare= compareMethodCalls(molecule1.getMethodCall(index),molecule2.getMethodCall(index));
                        if (compare!=0) return compare;
                    }

                    // Every part has matched, so compare is set to 0 explicitly and the shared ID
                    // tie-break below runs.
                    compare=0;
                    break;
                }

                default: throw new IllegalStateException("Unknown formula rank '"+rank1+"'.");
            }

            if (compare!=0) return compare;

            // Formulas equal in content are ordered by axiom ID. A formula without an ID comes
            // first, and two formulas without IDs compare as 0.
            if (obj1.getAxiomID()==null) {
                if (obj2.getAxiomID()==null)
                    return 0;
                else
                    return -1;
            } else {
                if (obj2.getAxiomID()==null)
                    return 1;
                else
                    return ObjectComparator.INSTANCE.compare(obj1.getAxiomID(),obj2.getAxiomID());
            }
        }

        protected int getFormulaRank(final Formula reference) {
            return (Integer)reference.accept(FormulaRankVisitor.INSTANCE);
        }

        /**
         * Compares two method calls by the ordinal of their call type, the method name term, the
         * argument count and each argument. It then compares the result count and, for each
         * result, its term and its optional nested molecule. It returns 0 only when all of these
         * match.
         */
        protected int compareMethodCalls(FMethodCall methodCall1,FMethodCall methodCall2) {
            int compare;

            // The ordinal difference follows the declaration order of the enum returned by
            // getType.
            compare= methodCall1.getType().ordinal()-methodCall2.getType().ordinal();
            if (compare!=0) return compare;

            compare= compareTerms(methodCall1.getMethodName(),methodCall2.getMethodName());
            if (compare!=0) return compare;

            compare= methodCall1.getNumberOfArguments()-methodCall2.getNumberOfArguments();
            if (compare!=0) return compare;

            for (int index=0; index<methodCall1.getNumberOfArguments(); index++) {
                compare= compareTerms(methodCall1.getArgument(index),methodCall2.getArgument(index));
                if (compare!=0) return compare;
            }

            compare= methodCall1.getNumberOfResults()-methodCall2.getNumberOfResults();
            if (compare!=0) return compare;

            for (int index=0; index<methodCall1.getNumberOfResults(); index++) {
                compare= compareTerms(methodCall1.getResultTerm(index),methodCall2.getResultTerm(index));
                if (compare!=0) return compare;

                FMolecule fMolecule1=methodCall1.getResultFMolecule(index);
                FMolecule fMolecule2=methodCall2.getResultFMolecule(index);

                // A missing nested molecule sorts before a present one. When both are missing, the
                // loop moves on to the next result.
                if (fMolecule1==null)
                    if (fMolecule2!=null)
                        return -1;
                    else
                        continue;
                else if (fMolecule2==null)
                        return 1;

                // Nested molecules are compared through the full formula comparison, which
                // includes their axiom IDs.
                compare= compare(fMolecule1,fMolecule2);
                if (compare!=0) return compare;
            }

            return 0;
        }

        /**
         * Positive literals come before negative ones. Example: p(a) against not p(a) gives -1
         * from the sign test alone. After the sign, predicates are compared, then arguments by
         * position up to the arity of literal1.
         */
        protected int compareLiterals(final Literal literal1,final Literal literal2) {
            if (literal1.isPositive()!=literal2.isPositive())
                return literal1.isPositive() ? -1 : 1;

            int compare= comparePredicates(literal1.getPredicate(),literal2.getPredicate());
            if (compare!=0) return compare;

            int arity=literal1.getArity();

            for (int index=0; index<arity; index++) {
                compare=compareTerms(literal1.getArgument(index),literal2.getArgument(index));
                if (compare!=0) return compare;
            }

            return 0;
        }

        /**
         * Variables rank first, constants second, and any other term last.
         */
        protected int getTermRank(final Term term) {
            if (term instanceof Variable) return 0;
            if (term instanceof Constant) return 1;
            return 2;
        }

        /**
         * A null term sorts before a non-null one, and two null terms compare as 0.
         */
        protected int compareTermsMayBeNull(final Term term1,final Term term2) {
            if (term1==null)
                if (term2==null)
                    return 0;
                else
                    return -1;
            else if (term2==null)
                    return 1;

            return compareTerms(term1,term2);
        }

        /**
         * Variables are compared by name, constants by value through ObjectComparator, and
         * functional terms by function symbol, then arity, then arguments recursively. Example:
         * f(X) against f(X,Y) has equal symbols and returns 1-2=-1 before any argument is
         * compared.
         */
        protected int compareTerms(final Term term1,final Term term2) {
            int rank1=getTermRank(term1);
            int rank2=getTermRank(term2);

            if (rank1!=rank2) return rank1-rank2;

            int compare;

            switch (rank1) {
                case 0: compare=((Variable)term1).getVariableName().compareTo(((Variable)term2).getVariableName()); break;
                case 1: compare=ObjectComparator.INSTANCE.compare(((Constant)term1).getValue(),((Constant)term2).getValue()); break;
                // Any term that is neither a Variable nor a Constant is cast to FunctionalTerm.
                default: {
                    final FunctionalTerm functionalTerm1=(FunctionalTerm)term1;
                    final FunctionalTerm functionalTerm2=(FunctionalTerm)term2;
                    compare=ObjectComparator.INSTANCE.compare(functionalTerm1.getFunctionSymbol(),functionalTerm2.getFunctionSymbol());
                    if (compare==0) {
                        compare=functionalTerm1.getArity()-functionalTerm2.getArity();
                        // The loop condition stops at the first argument that differs and skips
                        // the loop entirely when the arities differ.
                        for (int index=0; compare==0 && index<functionalTerm1.getArity(); index++)
                            compare= compareTerms(functionalTerm1.getArgument(index),functionalTerm2.getArgument(index));
                    }
                }
            }

            return compare;
        }

        /**
         * Non-OWL predicates are compared by URI and then by arity. Entity predicates go through
         * GenericEntityComparator, and descriptions and data ranges through their own comparators.
         */
        protected int comparePredicates(final Predicate predicate1,final Predicate predicate2) {
            int rank1=getPreidcateRank(predicate1);
            int rank2=getPreidcateRank(predicate2);

            if (rank1!=rank2) return rank1-rank2;

            if (rank1==0) {
                int compare=((NonOWLPredicate)predicate1).getURI().compareTo(((NonOWLPredicate)predicate2).getURI());
                if (compare!=0) return compare;
                return predicate1.getArity()-predicate2.getArity();
            } else if (rank1==1)
                return GenericEntityComparator.INSTANCE.compare((Entity)predicate1,(Entity)predicate2);
            else if (rank1==2)
                return DescriptionComparator.INSTANCE.compare((Description)predicate1,(Description)predicate2);
            else
                return DataRangeComparator.INSTANCE.compare((DataRange)predicate1,(DataRange)predicate2);
        }

        /**
         * The tests run in this order, so a predicate that is both an Entity and a Description is
         * ranked 1 and compared as an entity. A predicate of none of these types throws
         * IllegalStateException.
         */
        protected int getPreidcateRank(final Predicate object) {
            if (object instanceof NonOWLPredicate) return 0;
            if (object instanceof Entity) return 1;
            if (object instanceof Description) return 2;
            if (object instanceof DataRange) return 3;
            throw new IllegalStateException("Internal error: unknown predicate type.");
        }
    }

    /**
     * Gives each formula kind the rank that selects its branch in FormulaComparator, including
     * FMolecule at 9, which AxiomRankVisitor does not list.
     */
    public static class FormulaRankVisitor extends KAON2VisitorAdapter
    {
        public static final KAON2Visitor INSTANCE=new FormulaRankVisitor();


        public Object visit(Literal object) {
            return s_constants[0];
        }

        public Object visit(Rule object) {
            return s_constants[1];
        }

        public Object visit(Conjunction object) {
            return s_constants[2];
        }

        public Object visit(Disjunction object) {
            return s_constants[3];
        }

        public Object visit(Negation object) {
            return s_constants[4];
        }

        public Object visit(Forall object) {
            return s_constants[5];
        }

        public Object visit(Exists object) {
            return s_constants[6];
        }

        public Object visit(Implication object) {
            return s_constants[7];
        }

        public Object visit(Equivalence object) {
            return s_constants[8];
        }

        public Object visit(FMolecule object) {
            return s_constants[9];
        }

    }

    /**
     * Orders variables by name alone. Example: X against Y compares the names "X" and "Y" by
     * string order.
     */
    public static class VariableComparator implements Comparator<Variable> {
        public static final Comparator<Variable> INSTANCE=new VariableComparator();

        public int compare(final Variable object1,final Variable object2) {
            return object1.getVariableName().compareTo(object2.getVariableName());
        }
    }


    // shared boxed rank values returned by the rank visitors
    protected static final Integer s_constants[];
    static {
        // Entry i holds the boxed value i. Every rank visitor returns one of these entries, so the
        // highest rank in use, 21 in AxiomRankVisitor, must stay below the array length of 22.
        s_constants=new Integer[22];
        for (int index=0; index<s_constants.length; index++)
            s_constants[index]=index;
    }

}
