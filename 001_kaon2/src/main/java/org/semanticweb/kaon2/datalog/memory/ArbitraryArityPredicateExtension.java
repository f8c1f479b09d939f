/*
 * Stores the tuples of one predicate in memory, in a set-indexed tuple table plus any number of
 * hierarchical indexes over chosen positions, and answers selections over them. addTuple and
 * removeTuple first change the table, which yields the tuple's row index, and then pass that row
 * to every index so the structures stay in step. createIndex fills a new index from the rows
 * already stored. selectTuples builds a stream that picks a full scan, an exact lookup or the
 * index whose leading positions are bound, and then drops the tuples that source cannot exclude.
 */
package org.semanticweb.kaon2.datalog.memory;

import java.util.ArrayList;
import java.util.List;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.datalog.DatalogMonitor;
import org.semanticweb.kaon2.datalog.ExtensionalDatabase;
import org.semanticweb.kaon2.datalog.ProgramContext;
import org.semanticweb.kaon2.datalog.TupleStream;
import org.semanticweb.kaon2.datalog.extension.PredicateExtension;
import org.semanticweb.kaon2.datalog.extension.PredicateExtensionTupleStream;
import org.semanticweb.kaon2.datalog.storage.HierarchicalTupleIndex;
import org.semanticweb.kaon2.datalog.storage.TupleTable;
import org.semanticweb.kaon2.datalog.storage.TupleTableSetIndex;
import org.semanticweb.kaon2.datalog.stream.AllValuesSelectStream;

/**
 * A memory predicate extension for arbitrary-arity predicates.
 * This predicate extension maintains one tuple table
 * (<code>m_tupleTableSetIndex</code>) and several indexes (<code>m_tupleIndexes</code>).
 * For indexes, <code>m_tupleIndexes</code> keeps them in the order of their creation;
 * they are iterated over in reverse order.
 */
public class ArbitraryArityPredicateExtension extends MemoryPredicateExtension {
    /**
     * One-element out-parameter that TupleTableSetIndex.addTuple sets to tell whether the tuple
     * was already present; the same array is shared by every addTuple call on this extension.
     */
    protected final boolean m_tupleAlreadyExists[] = new boolean[1];
    protected final TupleTableSetIndex m_tupleTableSetIndex;
    protected final List<HierarchicalTupleIndex> m_tupleIndexes;

    public ArbitraryArityPredicateExtension(Predicate predicate,ExtensionalDatabase extensionalDatabase,boolean containsDisjunctions) {
        super(predicate,extensionalDatabase,containsDisjunctions);
        // Rows hold getActualArity() values, so with disjunctions each row has two positions
        // beyond the predicate's arity.
        TupleTable tupleTable=new TupleTable(getActualArity());
        m_tupleTableSetIndex=new TupleTableSetIndex(tupleTable);
        m_tupleIndexes=new ArrayList<HierarchicalTupleIndex>();
    }

    public ArbitraryArityPredicateExtension(Predicate predicate,ExtensionalDatabase extensionalDatabase,boolean containsDisjunctions,int desiredNumberOfTuples) {
        super(predicate,extensionalDatabase,containsDisjunctions);
        TupleTable tupleTable=new TupleTable(getActualArity());
        // Same as the other constructor, except that desiredNumberOfTuples is handed to the set
        // index.
        m_tupleTableSetIndex=new TupleTableSetIndex(tupleTable,desiredNumberOfTuples);
        m_tupleIndexes=new ArrayList<HierarchicalTupleIndex>();
    }

    /**
     * Returns a monitored stream only when a monitor is given. Both kinds fix their access path
     * when they are built, from the indexes that exist at that moment, so an index created later
     * is not used by a stream built earlier.
     */
    public PredicateExtensionTupleStream selectTuples(DatalogMonitor datalogMonitor,ProgramContext programContext,boolean boundPositions[],int unboundEqualIndices[][]) throws KAON2Exception {
        if (datalogMonitor==null) return new MemorySelectTupleStream(boundPositions,unboundEqualIndices);
        else return new MemorySelectTupleStreamMonitored(datalogMonitor,boundPositions,unboundEqualIndices);
    }

    /**
     * Returns true when the tuple was already stored and false when it was newly added. Indexes
     * receive only new tuples, under the row index the table assigned, so a duplicate never
     * creates a second index entry.
     */
    public boolean addTuple(Object tupleBuffer[]) {
        int index=m_tupleTableSetIndex.addTuple(tupleBuffer,m_tupleAlreadyExists);
        if (!m_tupleAlreadyExists[0]) {
            for (int i=m_tupleIndexes.size()-1;i>=0;--i)
                m_tupleIndexes.get(i).addTuple(tupleBuffer,index);
            return false;
        }
        else return true;
    }

    /**
     * Returns true only if the tuple was found; otherwise the table reports -1 and the indexes are
     * left untouched. The indexes are given the row index the tuple occupied so they can drop that
     * entry.
     */
    public boolean removeTuple(Object tupleBuffer[]) {
        int index=m_tupleTableSetIndex.removeTuple(tupleBuffer);
        if (index!=-1) {
            for (int i=m_tupleIndexes.size()-1;i>=0;--i)
                m_tupleIndexes.get(i).removeTuple(tupleBuffer,index);
            return true;
        }
        else return false;
    }

    /**
     * The new index is registered first and then filled; the loop adds each stored row, so the
     * index starts out consistent with the table.
     */
    public void createIndex(int indexedPositions[]) {
        HierarchicalTupleIndex tupleIndex=new HierarchicalTupleIndex(m_tupleTableSetIndex.getTupleTable(),indexedPositions);
        m_tupleIndexes.add(tupleIndex);

        TupleTable.TableTupleStream tableTupleStream=m_tupleTableSetIndex.getTupleTable().getTupleStream();
        // The stream fills one buffer for each row, so the buffer is fetched once before the scan
        // and read after each step.
        Object tupleBuffer[]=tableTupleStream.tupleBuffer();
        for (tableTupleStream.start();!tableTupleStream.afterLast();tableTupleStream.next())
            tupleIndex.addTuple(tupleBuffer,tableTupleStream.getCurrentTupleIndex());
        tableTupleStream.stop();
    }

    /**
     * A step run after start and after each next; it positions the source stream on an acceptable
     * tuple and sets m_afterLast.
     */
    protected interface Worker {
        public void run() throws KAON2Exception;
    }

    /**
     * Stream over the tuples that match the bound values placed in getBoundValuesBuffer() and the
     * equality groups given as unbound equal indices. The caller must fill the bound values buffer
     * before start(), because start copies the selected values from it.
     */
    protected class MemorySelectTupleStream implements PredicateExtensionTupleStream {
        protected final boolean m_boundPositions[];
        /**
         * Filled by the caller; read at start to feed the chosen index and during iteration to
         * check the filter positions.
         */
        protected final Object m_boundValues[];
        /**
         * Values for the chosen index's leading positions, copied from m_boundValues at start;
         * null when no index is used.
         */
        protected final Object m_selectionValues[];
        protected final int m_selectionPositions[];
        /**
         * Bound positions the source cannot check, so they are compared tuple by tuple; null when
         * none remain.
         */
        protected final int m_filterIndices[];
        protected final int m_unboundEqualIndices[][];

        protected final TupleStream m_sourceTupleStream;
        protected final Worker m_ensureFiltered;

        protected int m_numberOfConsumedTuples;
        protected boolean m_afterLast;

        public MemorySelectTupleStream(boolean boundPositions[],int unboundEqualIndices[][]) throws KAON2Exception {
            // A null array means that no position is bound.
            if (boundPositions==null) boundPositions=new boolean[m_predicate.getArity()];
            m_boundPositions=boundPositions;
            m_boundValues=new Object[m_boundPositions.length];
            m_unboundEqualIndices=unboundEqualIndices;

            int numberOfBoundPositions=0;
            for (int i=boundPositions.length-1;i>=0;--i) if (boundPositions[i]) ++numberOfBoundPositions;

            // No bound position: scan the whole table.
            if (numberOfBoundPositions==0) {
                m_sourceTupleStream=m_tupleTableSetIndex.getTupleTable().getTupleStream();
                m_selectionValues=null;
                m_selectionPositions=null;
                m_filterIndices=null;
            }
            else if (numberOfBoundPositions==getActualArity()) {
                m_sourceTupleStream=new AllValuesSelectStream(m_tupleTableSetIndex,m_boundValues);
                m_selectionValues=null;
                m_selectionPositions=null;
                m_filterIndices=null;
            }
            else {
                // Picks the index whose indexed positions begin with the longest run of bound
                // positions. The loop goes from newest to oldest and switches only on a strictly
                // larger count, so on a tie the most recently created index wins. An index whose
                // first position is unbound scores 0 and is never chosen.
                HierarchicalTupleIndex bestIndex=null;
                int numberOfSelectedValues=0;
                for (int i=m_tupleIndexes.size()-1;i>=0;--i) {
                    HierarchicalTupleIndex index=m_tupleIndexes.get(i);
                    int currentNumberOfSelectedValues=getNumberOfSelectedValues(index,boundPositions);
                    if (currentNumberOfSelectedValues>numberOfSelectedValues) {
                        bestIndex=index;
                        numberOfSelectedValues=currentNumberOfSelectedValues;
                    }
                }

                // No index has a bound first position, so fall back to a full scan and filter on
                // every bound position.
                if (bestIndex==null) {
                    m_sourceTupleStream=m_tupleTableSetIndex.getTupleTable().getTupleStream();
                    m_selectionValues=null;
                    m_selectionPositions=null;
                }
                else {
                    m_selectionValues=new Object[numberOfSelectedValues];
                    m_selectionPositions=bestIndex.getIndexedPositions();
                    // The index stream is given the m_selectionValues array, which start() fills
                    // before starting it.
                    m_sourceTupleStream=bestIndex.selectMatchingTuples(m_selectionValues);
                }

                // Bound positions not covered by the index prefix become filter checks. Example:
                // arity 3, positions 0 and 2 bound, best index on [0,1]: the prefix length is 1,
                // so tuples come from the index by position 0, and position 2 goes into
                // m_filterIndices.
                if (numberOfSelectedValues!=numberOfBoundPositions) {
                    m_filterIndices=new int[numberOfBoundPositions-numberOfSelectedValues];
                    int currentFilterIndex=0;
                    for (int i=0;i<boundPositions.length;i++)
                        if (boundPositions[i]==true)
                            if (bestIndex==null || !bestIndex.isSelectedPosition(i,numberOfSelectedValues))
                                m_filterIndices[currentFilterIndex++]=i;
                }
                else m_filterIndices=null;
            }

            // With no filter positions and no equality groups every source tuple is accepted, so
            // the cheaper worker only mirrors the source's end state.
            if (m_filterIndices==null && (m_unboundEqualIndices==null || m_unboundEqualIndices.length==0)) m_ensureFiltered=new EnsureNoFilter();
            else m_ensureFiltered=new EnsureFiltered();
        }

        public PredicateExtension getPredicateExtension() {
            return ArbitraryArityPredicateExtension.this;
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

        /**
         * Order matters: the selection values must be copied before the source starts, and the
         * worker runs afterwards so that the first tuple exposed already passes the filters.
         */
        public void start() throws KAON2Exception {
            if (m_selectionValues!=null)
                for (int i=0;i<m_selectionValues.length;i++)
                    m_selectionValues[i]=m_boundValues[m_selectionPositions[i]];
            m_sourceTupleStream.start();
            m_afterLast=false;
            m_ensureFiltered.run();
        }

        public void stop() throws KAON2Exception {
            m_afterLast=true;
            m_sourceTupleStream.stop();
        }

        /**
         * Tuples are read straight from the source stream's buffer; filtering only decides which
         * of them are exposed.
         */
        public Object[] tupleBuffer() throws KAON2Exception {
            return m_sourceTupleStream.tupleBuffer();
        }

        public boolean afterLast() throws KAON2Exception {
            return m_afterLast;
        }

        /**
         * Counts the tuples handed to the caller; tuples the filter worker skips are not counted.
         */
        public void next() throws KAON2Exception {
            m_numberOfConsumedTuples++;
            m_sourceTupleStream.next();
            m_ensureFiltered.run();
        }

        public int getNumberOfConsumedTuples() throws KAON2Exception {
            return m_numberOfConsumedTuples;
        }

        /**
         * Counts how many of the index's positions, from the first on, are bound, stopping at the
         * first unbound one. Example: indexed positions [2,0,1] with positions 0 and 2 bound give
         * 2; with only position 0 bound they give 0.
         */
        protected final int getNumberOfSelectedValues(HierarchicalTupleIndex index,boolean boundPositions[]) {
            int numberOfSelectedValues=0;
            int indexedPositions[]=index.getIndexedPositions();
            for (int i=0;i<indexedPositions.length;i++)
                if (boundPositions[indexedPositions[i]]) ++numberOfSelectedValues;
                else break;
            return numberOfSelectedValues;
        }

        /**
         * Copies the tuple's values at the index's first numberOfSelectedValues positions into a
         * new array.
         */
        protected final Object[] getSelectionValues(HierarchicalTupleIndex index,int numberOfSelectedValues,Object tupleBuffer[]) {
            Object conditionValues[]=new Object[numberOfSelectedValues];
            int indexedPositions[]=index.getIndexedPositions();
            for (int j=0;j<conditionValues.length;j++)
                conditionValues[j]=tupleBuffer[indexedPositions[j]];

            return conditionValues;
        }

        /**
         * Checks the filter positions against the bound values, then requires every position in
         * each equality group to equal the group's first position. Example: a group {1,3} accepts
         * a tuple only when its values at positions 1 and 3 are equal.
         */
        protected final boolean matchesFilterConditions(Object tupleBuffer[]) {
            if (m_filterIndices!=null)
                for (int i=m_filterIndices.length-1;i>=0;--i) {
                    int currentIndex=m_filterIndices[i];
                    if (!objectEquals(tupleBuffer[currentIndex],m_boundValues[currentIndex])) return false;
                }
            if (m_unboundEqualIndices!=null) {
                for (int i=m_unboundEqualIndices.length-1;i>=0;--i) {
                    int currentIndex[]=m_unboundEqualIndices[i];
                    Object value=tupleBuffer[currentIndex[0]];
                    for (int j=currentIndex.length-1;j>=1;--j) {
                        if (!objectEquals(value,tupleBuffer[currentIndex[j]])) return false;
                    }
                }
            }
            return true;
        }
    
        protected class EnsureNoFilter implements Worker {
            public void run() throws KAON2Exception {
                m_afterLast=m_sourceTupleStream.afterLast();
            }
        }

        /**
         * Advances the source past tuples that fail matchesFilterConditions until one matches or
         * the source ends.
         */
        protected class EnsureFiltered implements Worker {
            public void run() throws KAON2Exception {
                for (;;) {
                    if (m_sourceTupleStream.afterLast()) {
                        m_afterLast=true;
                        return;
                    }
                    if (matchesFilterConditions(m_sourceTupleStream.tupleBuffer()))
                        return;
                    else m_sourceTupleStream.next();
                }
            }
        }
    }

    /**
     * The monitor sees the stream after it has started or advanced, and before it stops.
     */
    protected class MemorySelectTupleStreamMonitored extends MemorySelectTupleStream {
        protected final DatalogMonitor m_datalogMonitor;

        public MemorySelectTupleStreamMonitored(DatalogMonitor datalogMonitor,boolean boundPositions[],int unboundEqualIndices[][]) throws KAON2Exception {
            super(boundPositions,unboundEqualIndices);
            m_datalogMonitor=datalogMonitor;
        }

        public void start() throws KAON2Exception {
            super.start();

            m_datalogMonitor.tupleStreamStarted(this);
        }

        public void stop() throws KAON2Exception {
            m_datalogMonitor.tupleStreamStopping(this);
            super.stop();
        }

        public void next() throws KAON2Exception {
            super.next();
            
            m_datalogMonitor.tupleStreamAdvanced(this);
        }
    }

    /**
     * Null-safe equality: two nulls are equal, while a null and a non-null are not.
     */
    protected static boolean objectEquals(Object obj1,Object obj2) {
        return (obj1==obj2 || (obj1!=null && obj1.equals(obj2)));
    }
}
