/*
 * Builds immutable sets with the smallest representation that fits: ImmutableSingletonSet for one
 * element, ImmutableTwoElementSet for two unequal elements, and ImmutableHashSet otherwise,
 * including the empty case. Instances of these three classes are returned unchanged through
 * Cast.cast. Two equal elements collapse into a singleton, so [a, a] yields a one-element set.
 */
package org.semanticweb.kaon2.util.collections;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.semanticweb.kaon2.util.Cast;

/**
 * This class contains convenience methods for generating immutable sets.
 * Collections of one or two elements are represented by dedicated set implementations.
 */
public class ImmutableSets {

    public static <T> Set<T> getImmutableSet(final Collection<? extends T> collection) {
        if (collection instanceof ImmutableHashSet)
            return Cast.cast(collection);
        else if (collection instanceof ImmutableSingletonSet)
            return Cast.cast(collection);
        else if (collection instanceof ImmutableTwoElementSet)
            return Cast.cast(collection);
        else if (collection.size() == 1)
            return ImmutableSets.getImmutableSet(collection.iterator().next());
        else if (collection.size() == 2) {
            Iterator<? extends T> it = collection.iterator();
            // Java evaluates arguments left to right, so p1 is the first element the iterator
            // yields and p2 the second.
            return ImmutableSets.getImmutableSet(it.next(),it.next());
        } else
            return new ImmutableHashSet<T>(collection);
    }
    
    public static <T> Set<T> getImmutableSet(T element) {
        return new ImmutableSingletonSet<T>(element);
    }
    
    public static <T> Set<T> getImmutableSet(T p1, T p2) {
        // Equal means either both are null or p1.equals(p2). The first test needs p1 == null
        // before comparing by identity, because p1.equals would throw on null.
        if ((p1 == null && p2 == p1) || (p1 != null && p1.equals(p2)))
            // two equal elements form a singleton set
            return ImmutableSets.getImmutableSet(p1);
        else
            return new ImmutableTwoElementSet<T>(p1,p2);
    }

    /**
     * Lengths 0 and 3 or more fall through to ImmutableHashSet, and a null array throws at
     * elements.length.
     */
    public static <T> Set<T> getImmutableSet(T[] elements) {
        if (elements.length == 1)
            return ImmutableSets.getImmutableSet(elements[0]);
        if (elements.length == 2)
            return ImmutableSets.getImmutableSet(elements[0],elements[1]);
        else
            return new ImmutableHashSet<T>(elements);
    }
}
