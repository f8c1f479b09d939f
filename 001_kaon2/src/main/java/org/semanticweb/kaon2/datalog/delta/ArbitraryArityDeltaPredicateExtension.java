/*
 * Stores the tuples of one predicate, possibly with extra disjunction columns, in a tuple table
 * that other delta extensions of the same predicate can share. Each extension exposes only the row
 * window [m_tupleStartIndex, m_tupleEndIndex] as its contents, so the window-moving methods can
 * express deltas between extensions as index ranges instead of copying tuples. Select streams read
 * through the hierarchical index whose indexed positions have the longest bound prefix, or scan
 * the table. They then skip rows outside the window, rows marked destroyed in column 0, and rows
 * that fail the remaining filters. The equality rewriting evaluators rewrite rows through a unit
 * equality manager, mark each replaced row destroyed and add the rewritten rows to the table, then
 * index the new rows and widen the window to cover them.
 */
package org.semanticweb.kaon2.datalog.delta;

import java.util.List;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.datalog.DatalogMonitor;
import org.semanticweb.kaon2.datalog.Evaluator;
import org.semanticweb.kaon2.datalog.OperatorVisitor;
import org.semanticweb.kaon2.datalog.ProgramContext;
import org.semanticweb.kaon2.datalog.TupleStream;
import org.semanticweb.kaon2.datalog.disjunction.DisjunctManager;
import org.semanticweb.kaon2.datalog.disjunction.DisjunctTable;
import org.semanticweb.kaon2.datalog.disjunction.GroundAtom;
import org.semanticweb.kaon2.datalog.disjunction.GroundAtomComparator;
import org.semanticweb.kaon2.datalog.disjunction.GroundDisjunction;
import org.semanticweb.kaon2.datalog.equality.EqualityPredicateExtension;
import org.semanticweb.kaon2.datalog.equality.UnitEqualityManager;
import org.semanticweb.kaon2.datalog.extension.PredicateExtension;
import org.semanticweb.kaon2.datalog.extension.PredicateExtensionTupleStream;
import org.semanticweb.kaon2.datalog.storage.HierarchicalTupleIndex;
import org.semanticweb.kaon2.datalog.storage.TupleTable;
import org.semanticweb.kaon2.datalog.storage.TupleTableSetIndex;
import org.semanticweb.kaon2.util.InterruptFlag;

/** Delta predicate extension that can store instances of a predicate of arbitrary arity. */
public class ArbitraryArityDeltaPredicateExtension extends DeltaPredicateExtension {
    /** Special object that marks that tuple is destroyed. */
    protected static final Object TUPLE_DESTROYED = new Object();

    /** Indicates whether tuples of this extension may contain disjunctions. */
    protected final boolean m_containsDisjunctions;
    /**
     * One-element out-parameter for TupleTableSetIndex.addTuple, which sets element 0 to whether
     * the tuple was already stored; all calls on this instance reuse it, so it must be read right
     * after each addTuple.
     */
    private final boolean[] m_tupleAlreadyExists;
    /** Stores all tuples in the extension for fast test for tuple membership. */
    protected final TupleTableSetIndex m_tupleTableSetIndex;
    /** Indices that are created to speed up access to this predicate extension. */
    protected final HierarchicalTupleIndex[] m_tupleIndexes;
    /** The start index of the range of considered tuples. */
    protected int m_tupleStartIndex;
    /** The end index of the range of considered tuples. */
    protected int m_tupleEndIndex;

    /**
     * Starts with the empty window [0,-1]; the table's row width is getActualArity(), while the
     * indices cover only the predicate's own arguments.
     */
    public ArbitraryArityDeltaPredicateExtension(Predicate predicate, DeltaExtensionalDatabase extensionalDatabase, boolean checkForDisjunctsInRuleBody) {
        super(predicate, extensionalDatabase);
        m_containsDisjunctions = checkForDisjunctsInRuleBody;
        m_tupleAlreadyExists = new boolean[1];
        TupleTable tupleTable = new TupleTable(getActualArity());
        m_tupleTableSetIndex = new TupleTableSetIndex(tupleTable);
        // Must run after m_tupleTableSetIndex is assigned, because createIndices builds the
        // indices over that set index's table.
        m_tupleIndexes = createIndices(m_predicate.getArity());
        m_tupleStartIndex = 0;
        m_tupleEndIndex = -1;
    }

    /** Creates an extension that shares the tuples and indices of the given extension and registers it in the database. */
    protected ArbitraryArityDeltaPredicateExtension(ArbitraryArityDeltaPredicateExtension extension, DeltaExtensionalDatabase extensionalDatabase) {
        // The shared extension gets its own out-parameter array and an empty window, but adds
        // tuples to the same table and indices as the given extension.
        super(extension.getPredicate(),extensionalDatabase);
        m_containsDisjunctions = extension.m_containsDisjunctions;
        m_tupleAlreadyExists = new boolean[1];
        m_tupleTableSetIndex = extension.m_tupleTableSetIndex;
        m_tupleIndexes = extension.m_tupleIndexes;
        m_tupleStartIndex = 0;
        m_tupleEndIndex = -1;
        // Registers the new extension under its predicate in the database's extension map, so
        // lookups by predicate in that database reach it.
        m_extensionalDatabase.m_predicateExtensions.put(m_predicate,this);
    }

    public DeltaPredicateExtension createSharedExtension(DeltaExtensionalDatabase extensionalDatabase) {
        return new ArbitraryArityDeltaPredicateExtension(this,extensionalDatabase);
    }

    public boolean getContainsDisjunctions() {
        return m_containsDisjunctions;
    }

    /**
     * With no monitor, the plain stream is used so that no notification calls run per tuple.
     */
    public PredicateExtensionTupleStream selectTuples(DatalogMonitor monitor,ProgramContext programContext,boolean[] boundPositions,int[][] unboundEqualIndices) throws KAON2Exception {
        if (monitor==null)
            return new DeltaSelectTupleStream(boundPositions,unboundEqualIndices);
        return new DeltaSelectTupleStreamMonitored(monitor,boundPositions,unboundEqualIndices);
    }

    public boolean addTuple(Object[] tuple) {
        // The set index returns the row index of the tuple, whether it was newly appended or
        // already present.
        int tupleIndex=m_tupleTableSetIndex.addTuple(tuple,m_tupleAlreadyExists);
        if (m_tupleAlreadyExists[0]==false) {
            // Only a newly stored tuple widens the window and is added to the hierarchical
            // indices, so a duplicate is never indexed twice.
            m_tupleEndIndex=Math.max(tupleIndex,m_tupleEndIndex);
            for (int i=m_tupleIndexes.length-1;i>=0;i--)
                m_tupleIndexes[i].addTuple(tuple,tupleIndex);
        }
        // The result is true when the tuple was already present and false when it was newly added.
        return m_tupleAlreadyExists[0];
    }

    public int getSize() {
        // Window length; for example start 3 and end 7 give 5, and the empty window [0,-1] gives
        // 0.
        return m_tupleEndIndex-m_tupleStartIndex+1;
    }

    public boolean isEmpty() {
        return (m_tupleStartIndex>m_tupleEndIndex);
    }

    public void clear() {
        // Clearing empties the shared table and indices, so every extension sharing them loses its
        // tuples too, not just this window.
        m_tupleTableSetIndex.clear();
        for (int i=m_tupleIndexes.length-1;i>=0;i--)
            m_tupleIndexes[i].clear();
        m_tupleStartIndex=0;
        m_tupleEndIndex=-1;
    }

    public void makeEndMatchTo(DeltaPredicateExtension other) {
        // Moves only the end of this window, keeping its start, so the window grows or shrinks to
        // end where the other extension ends.
        m_tupleEndIndex=((ArbitraryArityDeltaPredicateExtension)other).m_tupleEndIndex;
    }
    
    /**
     * Same effect as makeEndMatchTo: the window is extended to the other extension's end, which
     * assumes the other's rows directly follow this window.
     */
    public void addAddjoiningExtension(DeltaPredicateExtension other) {
        m_tupleEndIndex=((ArbitraryArityDeltaPredicateExtension)other).m_tupleEndIndex;
    }

    public void makeEmptyAndPointAfter(DeltaPredicateExtension other) {
        // Leaves an empty window whose start is the row right after the other extension's end, so
        // later addTuple calls that raise the end make this window hold exactly the new rows.
        m_tupleEndIndex=((ArbitraryArityDeltaPredicateExtension)other).m_tupleEndIndex;
        // For example, if the other's end is 9, this window becomes [10,9], which isEmpty reports
        // as empty and getSize as 0.
        m_tupleStartIndex=m_tupleEndIndex+1;
    }

    public void makeEqualTo(DeltaPredicateExtension other) {
        ArbitraryArityDeltaPredicateExtension extension=(ArbitraryArityDeltaPredicateExtension)other;
        // All window methods cast their argument to this class, so passing another kind of delta
        // extension throws ClassCastException.
        m_tupleStartIndex=extension.m_tupleStartIndex;
        m_tupleEndIndex=extension.m_tupleEndIndex;
    }

    public void makeEqualToDifference(DeltaPredicateExtension result,DeltaPredicateExtension other) {
        ArbitraryArityDeltaPredicateExtension extension=(ArbitraryArityDeltaPredicateExtension)result;
        // The window becomes the rows of result added after other's end; for example other ending
        // at 9 and result ending at 14 give [10,14], five rows.
        m_tupleStartIndex=((ArbitraryArityDeltaPredicateExtension)other).m_tupleEndIndex+1;
        m_tupleEndIndex=extension.m_tupleEndIndex;
    }

    /**
     * Resets only the window; unlike clear, the shared table and indices keep their tuples.
     */
    public void makeEmptyAtStart() {
        m_tupleStartIndex=0;
        m_tupleEndIndex=-1;
    }

    public Evaluator createEqualityRewritingEvaluator(InterruptFlag interruptFlag,ProgramContext programContext,UnitEqualityManager unitEqualityManager,DisjunctManager disjunctManager,GroundAtomComparator atomComparator,List<Object> objectsToRewrite,boolean[] changeFlag) throws KAON2Exception {
        // Disjunction support is checked first, so an equality extension that contains
        // disjunctions still gets the disjunction evaluator.
        if (m_containsDisjunctions) 
            return new EqualityDisjunctionRewritingEvaluator(interruptFlag,programContext,unitEqualityManager,disjunctManager,atomComparator,objectsToRewrite,changeFlag);
        else if (EqualityPredicateExtension.EQUAL_REPLACEMENT.equals(m_predicate))
            return new EqualityTupleRewritingForEqualityEvaluator(interruptFlag,programContext,unitEqualityManager,objectsToRewrite,changeFlag);
        return new EqualityTupleRewritingEvaluator(interruptFlag,programContext,unitEqualityManager,objectsToRewrite,changeFlag);
    }

    /** Create the indices for the predicate.
     *
     *  @param predicateArity the arity of the predicate
     * @return the indices
     */
    protected HierarchicalTupleIndex[] createIndices(int predicateArity) {
        // Each index is chosen by the select stream only when the leading positions of its
        // position list are bound, so the order inside each array matters.
        TupleTable tupleTable=m_tupleTableSetIndex.getTupleTable();
        switch (predicateArity) {
            case 1:
                return new HierarchicalTupleIndex[] {
                    new HierarchicalTupleIndex(tupleTable,new int[] {0})
                };
            case 2:
                // For arity 2, bound {0} or {0,1} uses {0,1} and bound {1} uses {1}.
                return new HierarchicalTupleIndex[] {
                    new HierarchicalTupleIndex(tupleTable,new int[] {0,1}),
                    new HierarchicalTupleIndex(tupleTable,new int[] {1})
                  };
            case 3:
                // For arity 3, bound {0,2} gives prefix length 1 on {0,1,2} and 2 on {0,2}, so
                // {0,2} is selected; bound {1} alone matches no prefix and falls back to a table
                // scan.
                return new HierarchicalTupleIndex[] {
                    new HierarchicalTupleIndex(tupleTable,new int[] {0,1,2}),
                    new HierarchicalTupleIndex(tupleTable,new int[] {0,2}),
                    new HierarchicalTupleIndex(tupleTable,new int[] {2,1})
                  };
            // Covers arity 0, which yields an empty array, and arities above 3, which get one
            // single-position index per argument.
            default:
                HierarchicalTupleIndex[] result=new HierarchicalTupleIndex[predicateArity];
                for (int i=0;i<result.length;i++)
                    result[i]=new HierarchicalTupleIndex(tupleTable,new int[] {i});
                return result;
        }
    }

    /** Tuple stream that enumerates tuples from the predicate extension. */
    protected class DeltaSelectTupleStream implements PredicateExtensionTupleStream {
        protected final Object[] m_tupleBuffer;
        protected final boolean[] m_boundPositions;
        protected final Object[] m_boundValues;
        protected final Object[] m_selectionValues;
        protected final int[] m_selectionPositions;
        protected final int[] m_filterIndices;
        protected final int[][] m_unboundEqualIndices;
        protected final TupleStream m_sourceTupleStream;
        protected final Runnable m_ensureFiltered;
        protected int m_numberOfConsumedTuples;
        protected boolean m_afterLast;
        protected int m_currentTupleIndex;

        /** Create a new tuple stream for the predicate extension.
         *
         * @param boundPositions array of size k that contains boolean values; true means that the i-th argument is fixed and false means that it is not bound
         * @param unboundEqualIndices lists of indices whose values have to be equal in order for the tuple to be accepted by the tuple stream
         * @throws KAON2Exception
         */
        public DeltaSelectTupleStream(boolean[] boundPositions,int[][] unboundEqualIndices) throws KAON2Exception {
            // A null array means no argument is bound.
            if (boundPositions==null)
                boundPositions=new boolean[m_predicate.getArity()];
            // The clone lets callers reuse and change their array after construction without
            // affecting this stream.
            m_boundPositions=boundPositions.clone();
            m_boundValues=new Object[m_boundPositions.length];
            m_unboundEqualIndices=unboundEqualIndices;

            // Counts the bound positions so the constructor can tell whether the chosen index
            // covers all of them or some need filtering.
            int numberOfBoundPositions=0;
            for (int i=m_boundPositions.length-1;i>=0;i--)
                if (m_boundPositions[i]) numberOfBoundPositions++;
            // With nothing bound, a whole-table scan is used and the only possible filtering comes
            // from m_unboundEqualIndices.
            if (numberOfBoundPositions==0) {
                m_sourceTupleStream=m_tupleTableSetIndex.getTupleTable().getTupleStream();
                m_selectionValues=null;
                m_selectionPositions=null;
                m_filterIndices=null;
            }
            else {
                HierarchicalTupleIndex selectedIndex=null;
                int maximalIndexSize=0;
                // Scans the indices from last to first with a strict comparison, so on a tie the
                // later index in the array wins; for arity 3 with bound {0}, {0,2} and {0,1,2}
                // both give 1 and {0,2} is kept.
                for (int i=m_tupleIndexes.length-1;i>=0;i--) {
                    HierarchicalTupleIndex currentIndex=m_tupleIndexes[i];
                    int indexSize=getNumberOfSelectedValues(currentIndex);
                    if (indexSize>maximalIndexSize) {
                        selectedIndex=currentIndex;
                        maximalIndexSize=indexSize;
                    }
                }
                // No index has a bound leading position, so the table is scanned and every bound
                // position becomes a filter index.
                if (selectedIndex==null) {
                    m_sourceTupleStream=m_tupleTableSetIndex.getTupleTable().getTupleStream();
                    m_selectionValues=null;
                    m_selectionPositions=null;
                }
                else {
                    m_selectionValues=new Object[maximalIndexSize];
                    m_selectionPositions=selectedIndex.getIndexedPositions();
                    // The index stream is given m_selectionValues, which start() fills from the
                    // bound values before the stream starts, so each run uses the values bound at
                    // that time.
                    m_sourceTupleStream=selectedIndex.selectMatchingTuples(m_selectionValues);
                }

                // Bound positions outside the index prefix are checked per tuple; for example
                // bound {0,1} on index {0,2} leaves position 1 as the single filter index.
                if (maximalIndexSize!=numberOfBoundPositions) {
                    m_filterIndices=new int[numberOfBoundPositions-maximalIndexSize];
                    int index=0;
                    for (int i=0;i<m_boundPositions.length;i++)
                        if (m_boundPositions[i] && (selectedIndex==null || !selectedIndex.isSelectedPosition(i,maximalIndexSize))) 
                            m_filterIndices[index++]=i;
                }
                else
                    m_filterIndices=null;
            }

            // The stream exposes the source's buffer directly, so each tuple is read in place
            // without copying.
            m_tupleBuffer=m_sourceTupleStream.tupleBuffer();

            boolean needsFiltering=(m_filterIndices!=null || (m_unboundEqualIndices!=null && m_unboundEqualIndices.length!=0));
            // The positioning strategy is chosen once here so that per-tuple steps need no type
            // tests: index streams also need a window check, while table streams are range-limited
            // in start().
            if (m_sourceTupleStream instanceof HierarchicalTupleIndex.SelectTupleStream)
                if (needsFiltering)
                    m_ensureFiltered=new EnsureHierarchicalIndexInRangeAndFiltered();
                else
                    m_ensureFiltered=new EnsureHierarchicalIndexInRangeNoFilter();
            else 
                if (needsFiltering)
                    m_ensureFiltered=new EnsureTableFiltered();
                else
                    m_ensureFiltered=new EnsureTableNoFilter();
        }

        public PredicateExtension getPredicateExtension() {
            return ArbitraryArityDeltaPredicateExtension.this;
        }

        public boolean[] getBoundPositions() {
            return m_boundPositions;
        }

        public int[][] getUnboundEqualIndices() {
            return m_unboundEqualIndices;
        }

        public Object[] getBoundValuesBuffer() {
            return m_boundValues;
        }

        public int getArity() {
            return m_sourceTupleStream.getArity();
        }

        public int getCurrentTupleIndex() {
            return m_currentTupleIndex;
        }

        public void start() throws KAON2Exception {
            // A table scan is limited to the window here; an index stream has no range, so only
            // its selection values are filled and the window is checked per tuple.
            if (m_sourceTupleStream instanceof TupleTable.TableTupleStream)
                ((TupleTable.TableTupleStream)m_sourceTupleStream).setRange(m_tupleStartIndex,m_tupleEndIndex);
            else
                for (int i=0;i<m_selectionValues.length;i++)
                    m_selectionValues[i]=m_boundValues[m_selectionPositions[i]];
            // Callers must fill getBoundValuesBuffer() before calling start, because the bound
            // values are read only at this point.
            m_sourceTupleStream.start();
            m_afterLast=false;
            // Moves onto the first acceptable tuple or sets m_afterLast, so afterLast() is valid
            // right after start.
            m_ensureFiltered.run();
        }

        public void stop() throws KAON2Exception {
            m_afterLast=true;
            m_sourceTupleStream.stop();
        }

        public Object[] tupleBuffer() throws KAON2Exception {
            return m_tupleBuffer;
        }

        public boolean afterLast() throws KAON2Exception {
            return m_afterLast;
        }

        public void next() throws KAON2Exception {
            // Counts calls to next, not the rows skipped inside the positioning step.
            m_numberOfConsumedTuples++;
            m_sourceTupleStream.next();
            m_ensureFiltered.run();
        }

        public int getNumberOfConsumedTuples() throws KAON2Exception {
            return m_numberOfConsumedTuples;
        }

        protected final int getNumberOfSelectedValues(HierarchicalTupleIndex tupleIndex) {
            int result=0;
            int[] indexedPositions=tupleIndex.getIndexedPositions();
            // Counts only the leading indexed positions that are bound and stops at the first
            // unbound one; index {0,2} with bound {0,1} gives 1.
            for (int i=0;i<indexedPositions.length;i++)
                if (m_boundPositions[indexedPositions[i]]) result++;
                else break;
            return result;
        }

        protected final Object[] getSelectionValues(HierarchicalTupleIndex tupleIndex,int resultSize,Object[] boundValues) {
            // Copies the bound values of the first resultSize indexed positions into a new array,
            // in index order.
            Object[] result=new Object[resultSize];
            int[] indexedPositions=tupleIndex.getIndexedPositions();
            for (int i=0;i<result.length;i++)
                result[i]=boundValues[indexedPositions[i]];
            return result;
        }

        /**
         * Check if tuple satisfies filter conditions.
         *
         * @param tuple the tuple
         * @return true if tuple satisfies filter conditions
         */
        protected final boolean matchesFilterConditions(Object[] tuple) {
            // Filter positions are bound positions not served by the selected index, compared with
            // objectEquals so null values match only null.
            if (m_filterIndices!=null)
                for (int i=m_filterIndices.length-1;i>=0;i--) {
                    int index=m_filterIndices[i];
                    if (objectEquals(tuple[index],m_boundValues[index])==false) return false;
                }
            // Every group requires all its positions to hold equal values; group {0,2} accepts a
            // tuple only if tuple[0] equals tuple[2].
            if (m_unboundEqualIndices!=null)
                for (int i=m_unboundEqualIndices.length-1;i>=0;i--) {
                    int[] equalIndices=m_unboundEqualIndices[i];
                    Object memberValue=tuple[equalIndices[0]];
                    // Each member is compared with the group's first member, so a group of one
                    // position is always satisfied.
                    for (int j=equalIndices.length-1;j>=1;j--)
                        if (objectEquals(memberValue,tuple[equalIndices[j]])==false) return false;
                }
            return true;
        }

        /**
         * Checks that hierarchical index stream is in the start-end range.
         */
        protected class EnsureHierarchicalIndexInRangeNoFilter implements Runnable {
            /**
             * Index stream saved with its concrete type so that the current row index and the
             * stream's own next can be used.
             */
            protected final HierarchicalTupleIndex.SelectTupleStream m_indexStream;

            public EnsureHierarchicalIndexInRangeNoFilter() {
                m_indexStream=(HierarchicalTupleIndex.SelectTupleStream)m_sourceTupleStream;
            }

            public void run() {
                // The window bounds are copied once per call; the index spans the whole shared
                // table, so rows of other windows must be skipped here.
                int startIndex=m_tupleStartIndex;
                int endIndex=m_tupleEndIndex;
                while (m_indexStream.afterLast()==false) {
                    m_currentTupleIndex=m_indexStream.getCurrentTupleIndex();
                    // Column 0 holds TUPLE_DESTROYED for rows replaced by rewriting; such rows
                    // stay in the table and indices and must be skipped.
                    if (startIndex<=m_currentTupleIndex && m_currentTupleIndex<=endIndex && m_tupleBuffer[0]!=TUPLE_DESTROYED) 
                        return;
                    m_indexStream.next();
                }
                // Reaching the end of the source without an acceptable row ends this stream.
                m_afterLast=true;
            }
        }

        /**
         * Checks that tuple is in the range and filters the tuple stream.
         */
        protected class EnsureHierarchicalIndexInRangeAndFiltered implements Runnable {
            protected final HierarchicalTupleIndex.SelectTupleStream m_indexStream;

            public EnsureHierarchicalIndexInRangeAndFiltered() {
                m_indexStream=(HierarchicalTupleIndex.SelectTupleStream)m_sourceTupleStream;
            }

            public void run() {
                int startIndex=m_tupleStartIndex;
                int endIndex=m_tupleEndIndex;
                while (m_indexStream.afterLast()==false) {
                    m_currentTupleIndex=m_indexStream.getCurrentTupleIndex();
                    if (startIndex<=m_currentTupleIndex && m_currentTupleIndex<=endIndex && m_tupleBuffer[0]!=TUPLE_DESTROYED && matchesFilterConditions(m_tupleBuffer)) 
                        return;
                    m_indexStream.next();
                }
                m_afterLast=true;
            }
        }

        /**
         * Skips destroyed tuples of the table stream.
         */
        protected class EnsureTableNoFilter implements Runnable {
            protected final TupleTable.TableTupleStream m_tableStream;

            public EnsureTableNoFilter() {
                m_tableStream=(TupleTable.TableTupleStream)m_sourceTupleStream;
            }

            public void run() {
                // The table stream was limited to the window in start(), so only destroyed rows
                // need skipping.
                while (m_tableStream.afterLast()==false) {
                    m_currentTupleIndex=m_tableStream.getCurrentTupleIndex();
                    if (m_tupleBuffer[0]!=TUPLE_DESTROYED) 
                        return;
                    m_tableStream.next();
                }
                m_afterLast=true;
            }
        }

        /**
         * Skips destroyed tuples and tuples not matching the filter conditions in the table stream.
         */
        protected class EnsureTableFiltered implements Runnable {
            protected final TupleTable.TableTupleStream m_tableStream;

            public EnsureTableFiltered() {
                m_tableStream=(TupleTable.TableTupleStream)m_sourceTupleStream;
            }

            public void run() {
                while (m_tableStream.afterLast()==false) {
                    m_currentTupleIndex=m_tableStream.getCurrentTupleIndex();
                    // Evaluates the destroyed check first, so filters never compare against the
                    // destroyed marker.
                    if (m_tupleBuffer[0]!=TUPLE_DESTROYED && matchesFilterConditions(m_tupleBuffer))
                        return;
                    m_tableStream.next();
                }
                m_afterLast=true;
            }
        }
    }

    protected class DeltaSelectTupleStreamMonitored extends DeltaSelectTupleStream {
        protected final DatalogMonitor m_datalogMonitor;

        public DeltaSelectTupleStreamMonitored(DatalogMonitor datalogMonitor,boolean[] boundPositions,int[][] unboundEqualIndices) throws KAON2Exception {
            super(boundPositions,unboundEqualIndices);
            m_datalogMonitor=datalogMonitor;
        }

        /**
         * The monitor is told after the stream has been positioned on its first tuple.
         */
        public void start() throws KAON2Exception {
            super.start();
            m_datalogMonitor.tupleStreamStarted(this);
        }

        public void stop() throws KAON2Exception {
            // The monitor is notified before stopping, while the stream still has its current
            // state.
            m_datalogMonitor.tupleStreamStopping(this);
            super.stop();
        }

        public void next() throws KAON2Exception {
            super.next();
            m_datalogMonitor.tupleStreamAdvanced(this);
        }
    }

    /**
     * Evaluator that rewrites the tuples according to the separate unit theories and this extension contains disjunctions.
     */
    protected class EqualityDisjunctionRewritingEvaluator implements Evaluator {
        protected final InterruptFlag m_interruptFlag;
        protected final UnitEqualityManager m_unitEqualityManager;
        protected final boolean[] m_changeFlag;
        protected final Object[] m_tupleBuffer;
        protected final TupleTable m_tupleTable;
        /**
         * Scans the whole current window with no bound positions, visiting every stored row,
         * simple or disjunctive.
         */
        protected final DeltaSelectTupleStream m_deltaStream;
        protected final DisjunctManager m_disjunctManager;
        protected final GroundAtomComparator m_atomOrdering;
        protected final int m_predicateIndex;
        protected final int m_equalityPredicateIndex;
        protected final GroundDisjunction m_disjunction;

        public EqualityDisjunctionRewritingEvaluator(InterruptFlag interruptFlag,ProgramContext programContext,UnitEqualityManager unitEqualityManager,DisjunctManager disjunctManager,GroundAtomComparator atomComparator,List<Object> objectsToRewrite,boolean[] changeFlag) throws KAON2Exception {
            m_interruptFlag=interruptFlag;
            m_unitEqualityManager=unitEqualityManager;
            m_changeFlag=changeFlag;
            m_tupleBuffer=new Object[getActualArity()];
            m_tupleTable=m_tupleTableSetIndex.getTupleTable();
            m_disjunctManager=disjunctManager;
            m_atomOrdering=atomComparator;
            m_predicateIndex=m_disjunctManager.getPredicateIndex().getIndex(m_predicate);
            m_equalityPredicateIndex=m_disjunctManager.getPredicateIndex().getIndex(EqualityPredicateExtension.EQUAL_REPLACEMENT);
            m_disjunction=new GroundDisjunction();
            // Created without a monitor, so the cast to DeltaSelectTupleStream always holds.
            m_deltaStream=(DeltaSelectTupleStream)selectTuples(null,programContext,new boolean[m_predicate.getArity()],null);
        }

        public void execute() throws KAON2Exception {
            // -1 means nothing new was appended; max with the -2 result of a unit equality also
            // leaves -1.
            int newIndex=-1;
            m_deltaStream.start();
            try {
                Object[] tupleBuffer=m_deltaStream.tupleBuffer();
                while (m_deltaStream.afterLast()==false) {
                    // Rows appended while iterating lie past the window end fixed when the stream
                    // started, so the loop does not revisit them.
                    newIndex=Math.max(newIndex,rewriteTuple(tupleBuffer));
                    m_deltaStream.next();
                }
            }
            finally {
                // Runs even if rewriting throws, so rows already appended are still indexed and
                // inside the window before the stream stops.
                if (newIndex!=-1)
                    extendExtensionTo(newIndex);
                m_deltaStream.stop();
            }
        }

        public void accept(OperatorVisitor visitor) {
        }

        protected int rewriteTuple(Object[] tuple) {
            int length=tuple.length;
            if (tuple[length-2]==null) { // simple tuple
                // The last two columns hold the disjunction data, so only the predicate arguments
                // are rewritten; a true result means the tuple changed.
                if (m_unitEqualityManager.rewriteTuple(tuple,length-2)) {
                    // The old row is destroyed in the table, while the stream's buffer keeps the
                    // rewritten values used below.
                    m_tupleTable.setObjectInTuple(m_deltaStream.getCurrentTupleIndex(),0,TUPLE_DESTROYED);
                    if (m_predicateIndex==m_equalityPredicateIndex) {
                        Object first=tuple[0];
                        Object second=tuple[1];
                        // For the equality predicate a rewritten a=a tuple is trivially true, so
                        // it is dropped and nothing is appended.
                        if (first==second || (first!=null && first.equals(second))) return -1;
                    }
                    int tupleIndex=m_tupleTableSetIndex.addTuple(tuple,m_tupleAlreadyExists);
                    if (m_tupleAlreadyExists[0]==false) {
                        m_changeFlag[0]=true;
                        return tupleIndex;
                    }
                }
            }
            else {
                m_disjunction.clear();
                int arity=m_predicate.getArity();
                // The row's own atom becomes the first disjunct, then the other disjuncts are
                // loaded from the disjunct table and position stored in the two extra columns.
                m_disjunction.addGroundAtom(m_predicateIndex,tuple,arity);
                m_disjunction.loadDisjuncts((DisjunctTable)tuple[arity],(Integer)tuple[arity+1]);
                // Nothing happens to the row unless rewriting changed some disjunct.
                if (m_disjunction.rewrite(m_unitEqualityManager)) {
                    m_tupleTable.setObjectInTuple(m_deltaStream.getCurrentTupleIndex(),0,TUPLE_DESTROYED);
                    for (int i=m_disjunction.size()-1;i>=0;i--) {
                        GroundAtom atom=m_disjunction.get(i);
                        if (atom.getPredicate()==m_equalityPredicateIndex) { // a disjunct of the form a=a makes the whole disjunction true
                            Object first=atom.getObject(0);
                            Object second=atom.getObject(1);
                            if (first==second || (first!=null && first.equals(second))) return -1;
                        }
                    }
                    // Sorting with the atom ordering puts equal atoms next to each other so
                    // eliminateDuplicates can remove them, and gives one stored form per
                    // disjunction.
                    m_disjunction.sort(m_atomOrdering);
                    m_disjunction.eliminateDuplicates();
                    // A disjunction of this extension's equality predicate that shrinks to one
                    // atom is a plain equality; it goes to the unit equality manager rather than
                    // back into the table.
                    if (m_predicateIndex==m_equalityPredicateIndex && m_disjunction.size()==1) { // equality
                        GroundAtom atom=m_disjunction.get(0);
                        m_unitEqualityManager.addEquality(atom.getObject(0),atom.getObject(1));
                        m_changeFlag[0]=true;
                        // -2 signals that no row was appended, yet the change flag is still
                        // raised.
                        return -2;
                    }
                    else {
                        // The disjunct manager turns the disjunction into a row in this
                        // extension's stored format before it is added and checked for duplicates.
                        Object[] newTuple=m_disjunction.save(m_disjunctManager);
                        int tupleIndex=m_tupleTableSetIndex.addTuple(newTuple,m_tupleAlreadyExists);
                        if (m_tupleAlreadyExists[0]==false) {
                            m_changeFlag[0]=true;
                            return tupleIndex;
                        }
                    }
                }
            }
            return -1;
        }

        protected void extendExtensionTo(int newTupleEndIndex) {
            TupleTable tupleTable=m_tupleTableSetIndex.getTupleTable();
            // Reads each newly appended row into the evaluator's own buffer, so the stream's
            // buffer is not overwritten; for example end 9 and new end 12 read rows 10, 11 and 12.
            for (int index=m_tupleEndIndex+1;index<=newTupleEndIndex;index++) {
                tupleTable.getTuple(index,m_tupleBuffer);
                if (m_tupleBuffer[0]!=TUPLE_DESTROYED) // destroyed tuples are not indexed
                    for (int i=m_tupleIndexes.length-1;i>=0;i--)
                        m_tupleIndexes[i].addTuple(m_tupleBuffer,index);
            }
            // The window end moves even past destroyed rows; the select streams skip those rows.
            m_tupleEndIndex=newTupleEndIndex;
        }
    }

    /**
     * Evaluator that rewrites the tuples according to the separate unit theories and this extension contains non-disjunctive tuples.
     */
    protected class EqualityTupleRewritingEvaluator implements Evaluator {
        protected final InterruptFlag m_interruptFlag;
        protected final UnitEqualityManager m_unitEqualityManager;
        protected final List<Object> m_objectsToRewrite;
        protected final boolean[] m_changeFlag;
        protected final Object[] m_tupleBuffer;
        protected final DeltaSelectTupleStream[] m_deltaStreams;

        public EqualityTupleRewritingEvaluator(InterruptFlag interruptFlag,ProgramContext programContext,UnitEqualityManager unitEqualityManager,List<Object> objectsToRewrite,boolean[] changeFlag) throws KAON2Exception {
            m_interruptFlag=interruptFlag;
            m_unitEqualityManager=unitEqualityManager;
            m_objectsToRewrite=objectsToRewrite;
            m_changeFlag=changeFlag;
            m_tupleBuffer=new Object[getActualArity()];
            m_deltaStreams=new DeltaSelectTupleStream[m_predicate.getArity()];
            // One array is reused for every stream, which works because each stream clones it;
            // after the loop each stream i binds only position i.
            boolean[] boundPositions=new boolean[m_deltaStreams.length];
            for (int i=0;i<m_deltaStreams.length;i++) {
                boundPositions[i]=true;
                m_deltaStreams[i]=(DeltaSelectTupleStream)selectTuples(null,programContext,boundPositions,null);
                boundPositions[i]=false;
            }
        }

        public void execute() throws KAON2Exception {
            for (int i=0;i<m_objectsToRewrite.size();i++) {
                Object objectToRewrite=m_objectsToRewrite.get(i);
                rewriteObject(objectToRewrite);
            }
        }

        protected void rewriteObject(Object objectToRewrite) throws KAON2Exception {
            TupleTable tupleTable=m_tupleTableSetIndex.getTupleTable();
            for (int i=0;i<m_deltaStreams.length;i++) {
                // Checked before each position and after each tuple, so an interrupt stops the
                // work between tuples.
                m_interruptFlag.checkInterruptedKAON2();
                DeltaSelectTupleStream deltaStream=m_deltaStreams[i];
                // Binds the object at position i, so this stream yields only rows holding the
                // object there; start() below reads the value.
                deltaStream.getBoundValuesBuffer()[i]=objectToRewrite;
                int newTupleIndex=-1;
                deltaStream.start();
                try {
                    Object[] tuple=deltaStream.tupleBuffer();
                    while (deltaStream.afterLast()==false) {
                        int rewrittenTupleIndex=rewriteTuple(tuple);
                        newTupleIndex=Math.max(newTupleIndex,rewrittenTupleIndex);
                        // Every visited row is destroyed after its rewritten form has been added,
                        // so the next positions do not visit it again.
                        tupleTable.setObjectInTuple(deltaStream.getCurrentTupleIndex(),0,TUPLE_DESTROYED);
                        deltaStream.next();
                        m_interruptFlag.checkInterruptedKAON2();
                    }
                }
                finally {
                    // New rows are indexed and added to the window only after the loop, so the
                    // index being traversed is not extended during the scan.
                    if (newTupleIndex!=-1) {
                        m_changeFlag[0]=true;
                        extendExtensionTo(newTupleIndex);
                    }
                    deltaStream.stop();
                }
            }
        }

        protected void extendExtensionTo(int newTupleEndIndex) {
            TupleTable tupleTable=m_tupleTableSetIndex.getTupleTable();
            for (int index=m_tupleEndIndex+1;index<=newTupleEndIndex;index++) {
                tupleTable.getTuple(index,m_tupleBuffer);
                if (m_tupleBuffer[0]!=TUPLE_DESTROYED) // destroyed tuples are not indexed
                    for (int i=m_tupleIndexes.length-1;i>=0;i--)
                        m_tupleIndexes[i].addTuple(m_tupleBuffer,index);
            }
            m_tupleEndIndex=newTupleEndIndex;
        }

        public void accept(OperatorVisitor visitor) {
        }

        protected int rewriteTuple(Object[] tupleBuffer) {
            // Non-disjunctive rows have no extra columns, so the whole buffer is rewritten; -1 is
            // returned when nothing changed or the result already existed.
            if (m_unitEqualityManager.rewriteTuple(tupleBuffer,tupleBuffer.length)) {
                int tupleIndex=m_tupleTableSetIndex.addTuple(tupleBuffer,m_tupleAlreadyExists);
                if (m_tupleAlreadyExists[0]==false)
                    return tupleIndex;
            }
            return -1;
        }
    }

    /**
     * Evaluator that rewrites the tuples of the equality predicate according to the separate unit theories, dropping tuples of the form a=a.
     */
    protected class EqualityTupleRewritingForEqualityEvaluator extends EqualityTupleRewritingEvaluator {
        public EqualityTupleRewritingForEqualityEvaluator(InterruptFlag interruptFlag,ProgramContext programContext,UnitEqualityManager unitEqualityManager,List<Object> objectsToRewrite,boolean[] changeFlag) throws KAON2Exception {
            super(interruptFlag,programContext,unitEqualityManager,objectsToRewrite,changeFlag);
        }

        protected int rewriteTuple(Object[] tupleBuffer) {
            if (m_unitEqualityManager.rewriteTuple(tupleBuffer,tupleBuffer.length)) {
                Object first=tupleBuffer[0];
                Object second=tupleBuffer[1];
                // After rewriting, an a=a equality is dropped instead of stored; its source row is
                // still destroyed by the caller.
                if (first==second || (first!=null && first.equals(second))) return -1;
                int tupleIndex=m_tupleTableSetIndex.addTuple(tupleBuffer,m_tupleAlreadyExists);
                if (m_tupleAlreadyExists[0]==false)
                    return tupleIndex;
            }
            return -1;
        }
    }

    /**
     * Null-safe equality: identical references, including two nulls, match, and otherwise equals
     * decides, so a null never equals a non-null value.
     */
    protected static boolean objectEquals(Object first,Object second) {
        return (first==second) || (first!=null && first.equals(second));
    }

}
