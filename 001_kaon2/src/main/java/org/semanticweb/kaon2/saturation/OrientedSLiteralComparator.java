package org.semanticweb.kaon2.saturation;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This is a literal comparator that compares two orientation predicates literals
 * using a lexicographic path ordering.
 */
public class OrientedSLiteralComparator implements Comparator<SLiteral> {

    /**
     * The single global instance of this comparator.
     */
    public static final Comparator<SLiteral> LPO_INSTANCE = new OrientedSLiteralComparator();

    /**
     * The single global instance of the inverse of this comparator.
     */
    public static final Comparator<SLiteral> DECREASING_LPO_INSTANCE = new Comparator<SLiteral>() {
        public final int compare(SLiteral l1, SLiteral l2) {
            return -LPO_INSTANCE.compare(l1, l2);
        }
    };

    /**
     * Constructs an instance of this class.  This constructor is protected in order to avoid instances
     * of this class, as there should be only a single global instance of it.
     */
    protected OrientedSLiteralComparator() {
    }


    // ---------- Methods inherited from Comparator ----------

    /**
     * Compares the two literals.
     *
     *   @param l1 the first literal being compared
     *   @param l2 the second literal being compared
     *   @return 1 if <code>l1</code> is larger than <code>l2</code>;
     *           -1 if <code>l1</code> is not larger than <code>l2</code>; or
     *           0 if <code>l1</code> and <code>l2</code> are equal in the ordering
     */
    public final int compare(SLiteral l1, SLiteral l2) {
        TotalLexicographicPathOrdering.Result comparisionResult = TotalLexicographicPathOrdering.INSTANCE.compare(l1.getFirstTerm(), l2.getFirstTerm());
        if (comparisionResult == TotalLexicographicPathOrdering.Result.STRICTLY_LARGER) {
            return 1;
        }
        else if (comparisionResult == TotalLexicographicPathOrdering.Result.NONE) {
            return -1;
        }
        else {
            if (l1.isPositive()) {
                if (!l2.isPositive()) {
                    // negative literals are greater than positive ones
                    return -1;
                }
            }
            else {
                if (l2.isPositive()) {
                    return 1;
                }
            }
            comparisionResult = TotalLexicographicPathOrdering.INSTANCE.compare(l1.getSecondTerm(), l2.getSecondTerm());
            if (comparisionResult == TotalLexicographicPathOrdering.Result.STRICTLY_LARGER) {
                return 1;
            }
            else if (comparisionResult == TotalLexicographicPathOrdering.Result.NONE) {
                return -1;
            }
            else {
                return 0;
            }
        }
    }


    /**
     * Sorts an array of literals in decreasing order of this comparator.
     *
     * @param literals the array of literals to be sorted
     */
    public static void sortLiterals(SLiteral[] literals) {
        Arrays.sort(literals, DECREASING_LPO_INSTANCE);
    }

    public static void sortLiterals(List<SLiteral> literals) {
        Collections.sort(literals, DECREASING_LPO_INSTANCE);
    }
}
