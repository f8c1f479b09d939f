package org.semanticweb.kaon2.datalog.delta;

import java.util.List;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.datalog.Evaluator;
import org.semanticweb.kaon2.datalog.ExtensionalDatabase;
import org.semanticweb.kaon2.datalog.ProgramContext;
import org.semanticweb.kaon2.datalog.disjunction.DisjunctManager;
import org.semanticweb.kaon2.datalog.disjunction.GroundAtomComparator;
import org.semanticweb.kaon2.datalog.equality.UnitEqualityManager;
import org.semanticweb.kaon2.datalog.extension.WritablePredicateExtension;
import org.semanticweb.kaon2.util.InterruptFlag;

/**
 * This class represents the extension (set of tuples) of a Predicate in an DeltaExtensionalDatabase.
 * 
 * For every Predicate in the Program a PredicateExtension is kept.
 * This allows for efficient access to the tuples in the ExtensionalDatabase.
 * 
 * A DeltaPredicateExtension is the same as a PredicateExtension has the capability to work together
 * with a DeltaPredicateExtension from other DeltaExtensionalDatabases in order to implement derivations.
 * 
 */
public abstract class DeltaPredicateExtension implements WritablePredicateExtension {
    protected final Predicate m_predicate;
    protected final DeltaExtensionalDatabase m_extensionalDatabase;
    public DeltaPredicateExtension(Predicate predicate, DeltaExtensionalDatabase extensionalDatabase) {
        m_predicate=predicate;
        m_extensionalDatabase=extensionalDatabase;
    }
    // WritablePredicateExtension implementation
    /* (non-Javadoc)
     * @see org.semanticweb.kaon2.datalog.extension.PredicateExtension#getPredicate()
     */
    public Predicate getPredicate() {
        return m_predicate;
    }
    /* (non-Javadoc)
     * @see org.semanticweb.kaon2.datalog.extension.PredicateExtension#getExtensionalDatabase()
     */
    public ExtensionalDatabase getExtensionalDatabase() {
        return m_extensionalDatabase;
    }
    /* (non-Javadoc)
     * @see org.semanticweb.kaon2.datalog.extension.PredicateExtension#getActualArity()
     */
    public int getActualArity() {
        return m_predicate.getArity()+(getContainsDisjunctions()?2:0);
    }
    /* (non-Javadoc)
     * @see org.semanticweb.kaon2.datalog.extension.PredicateExtension#isBuiltIn()
     */
    public boolean isBuiltIn() {
        return false;
    }
    /* (non-Javadoc)
     * @see org.semanticweb.kaon2.datalog.extension.PredicateExtension#getBindingGoodness(org.semanticweb.kaon2.api.logic.Literal, boolean[])
     */
    public int getBindingGoodness(Literal query,boolean[] boundPositions) {
        int goodness=0;
        for (int a=0;a<boundPositions.length;a++)
            if (boundPositions[a])
                goodness++;
        return goodness;
    }


	public abstract DeltaPredicateExtension createSharedExtension(DeltaExtensionalDatabase deltaDatabase);
	/**
	 * Gets the size of this DeltaPredicateExtension.
	 *
	 * @return the size of this DeltaPredicateExtension
	 */
	public abstract int getSize();

	/**
	 * True if this DeltaPredicateExtension is empty, and false otherwise.
	 *
	 * @return if this DeltaPredicateExtension is empty
	 */
	public abstract boolean isEmpty();

	public abstract void clear();

	/**
	 * Let this DeltaPredicateExtension point at the end of the given DeltaPredicateExtension's tuple range.
	 *
	 * @param deltaDeltaPredicateExtension a DeltaPredicateExtension
	 */
	public abstract void makeEndMatchTo(DeltaPredicateExtension deltaDeltaPredicateExtension);

	public abstract void addAddjoiningExtension(DeltaPredicateExtension extension);

	public abstract void makeEmptyAndPointAfter(DeltaPredicateExtension extension);

	public abstract void makeEqualTo(DeltaPredicateExtension extension);

	public abstract void makeEqualToDifference(DeltaPredicateExtension a, DeltaPredicateExtension b);

	public abstract void makeEmptyAtStart();

	public abstract Evaluator createEqualityRewritingEvaluator(InterruptFlag interruptFlag, ProgramContext context, UnitEqualityManager unitEqualityManager, DisjunctManager disjunctManager, GroundAtomComparator groundAtomComparator, List<Object> equalityRewritingObjectBuffer, boolean[] selectBoundPositionsBuffer)throws KAON2Exception;
}
