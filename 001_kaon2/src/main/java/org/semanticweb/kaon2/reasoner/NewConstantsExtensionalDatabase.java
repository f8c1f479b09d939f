/*
 * Serves as a Datalog extensional database that computes its facts on demand rather than storing
 * them: successor facts linking each named object to the new constant a function symbol builds
 * from it, the set of named objects, and a Herbrand universe made of those objects plus every such
 * constant. The constructor scans rule bodies for successor predicates and registers one extension
 * for each, plus the NamedObjects and HU extensions. All three kinds of tuple stream read one
 * shared unary table of named objects. That table is filled lazily from the extra objects and the
 * Herbrand-universe predicate of each ontology source. clear() forces a refill on next use.
 */
package org.semanticweb.kaon2.reasoner;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.NonOWLPredicate;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.apicore.OntologySourceExtensionalDatabase;
import org.semanticweb.kaon2.datalog.DatalogMonitor;
import org.semanticweb.kaon2.datalog.ExtensionalDatabase;
import org.semanticweb.kaon2.datalog.ProgramContext;
import org.semanticweb.kaon2.datalog.TupleStream;
import org.semanticweb.kaon2.datalog.equality.BadRepresentativeObject;
import org.semanticweb.kaon2.datalog.extension.PredicateExtension;
import org.semanticweb.kaon2.datalog.extension.PredicateExtensionExtensionalDatabase;
import org.semanticweb.kaon2.datalog.extension.PredicateExtensionTupleStream;
import org.semanticweb.kaon2.datalog.storage.TupleTable;
import org.semanticweb.kaon2.datalog.storage.TupleTableSetIndex;
import org.semanticweb.kaon2.util.InterruptFlag;

/**
 * Extensional database providing the successor predicates for function symbols, the NamedObjects
 * predicate and the HU predicate, all computed over the named objects and new constants built from them.
 */
public class NewConstantsExtensionalDatabase extends PredicateExtensionExtensionalDatabase {

    /**
     * Maps each served predicate to its extension; the constructor fills it and it is not changed
     * afterwards in the shown code.
     */
    protected final Map<Predicate,PredicateExtension> m_predicateExtensions;

    /**
     * Sources whose Herbrand-universe predicate supplies the named objects when the shared table
     * is filled.
     */
    protected final OntologySourceExtensionalDatabase[] m_extensionalDatabases;
    /**
     * Objects added to the named-object table ahead of the sources' objects; may be null.
     */
    protected final Object[] m_extraObjects;
    /**
     * One-slot buffer reused for each extra object in turn, so no array is allocated per object.
     */
    protected final Object[] m_extraObjectsTupleBuffer;

    /**
     * Unary table holding every named object; every tuple stream in this class scans it, and all
     * writes go through the index below.
     */
    protected final TupleTable m_allNamedObjectsTable;
    protected final TupleTableSetIndex m_allNamedObjectsTableIndex;
    /**
     * True once the table reflects the current sources; cleared by clear() so the next scan
     * reloads.
     */
    protected boolean m_allNamedObjectsLoaded;

    /**
     * Registration order matters: successor extensions go into the map before the HU extension is
     * built, because the HU constructor looks them up there.
     */
    public NewConstantsExtensionalDatabase(Collection<Rule> rules,OntologySourceExtensionalDatabase[] extensionalDatabases,Object[] extraObjects) {
        m_predicateExtensions=new HashMap<Predicate,PredicateExtension>();

        m_extensionalDatabases=extensionalDatabases;
        m_extraObjects=extraObjects;
        m_extraObjectsTupleBuffer=new Object[1];

        // Find all function symbols occurring in the rules.
        Set<NonOWLPredicate> functionSymbolPredicates=new HashSet<NonOWLPredicate>();
        // Only body literals are inspected, so a successor predicate that appears only in rule
        // heads gets no extension.
        for (Rule rule : rules)
            for (int i=0;i<rule.getBodyLength();i++) {
                Literal bodyLiteral=rule.getBodyLiteral(i);
                if ( ( bodyLiteral.getPredicate() instanceof NonOWLPredicate ) ) {
                    NonOWLPredicate predicate=(NonOWLPredicate)bodyLiteral.getPredicate();
                    // Matched by the internal successor-predicate URI prefix; other non-OWL
                    // predicates are ignored.
                    if (predicate.getURI().startsWith("http://kaon2.semanticweb.org/internal#S_"))
                        functionSymbolPredicates.add(predicate);
                }
            }
        // Create a predicate extension for each function symbol.
        for (NonOWLPredicate functionSymbolPredicate : functionSymbolPredicates) {
            SuccessorPredicateExtension successorPredicateExtension=new SuccessorPredicateExtension(functionSymbolPredicate);
            m_predicateExtensions.put(functionSymbolPredicate,successorPredicateExtension);
        }
        // Add extension for the NamedObjects predicate.
        NamedObjectsPredicateExtension allNamedObjectsPredicateExtension=new NamedObjectsPredicateExtension();
        m_predicateExtensions.put(KAON2Manager.factory().namedObjects(),allNamedObjectsPredicateExtension);
        // Add extension for the HU predicate.
        HUPredicateExtension huPredicateExtension=new HUPredicateExtension(functionSymbolPredicates);
        // By this point every successor extension is registered, which the HU constructor below
        // relies on when it casts the looked-up extensions.
        m_predicateExtensions.put(KAON2Manager.factory().hu(),huPredicateExtension);

        // Arity 1: each tuple holds a single named object.
        m_allNamedObjectsTable=new TupleTable(1);
        m_allNamedObjectsTableIndex=new TupleTableSetIndex(m_allNamedObjectsTable);
    }

    /**
     * Returns true because the new constants produced by the streams implement
     * BadRepresentativeObject.
     */
    public boolean canContainBadRepresentativeObjects() {
        return true;
    }

    /**
     * Resetting the flag alone would not be enough, since loading only adds tuples; the index is
     * emptied as well.
     */
    public void clear() {
        m_allNamedObjectsLoaded=false;
        m_allNamedObjectsTableIndex.clear();
    }

    public PredicateExtension getPredicateExtension(Predicate predicate) {
        return m_predicateExtensions.get(predicate);
    }

    public Collection<PredicateExtension> getPredicateExtensions() {
        return m_predicateExtensions.values();
    }

    /**
     * Fills the shared table at most once per clear(): extra objects first, then, for each source
     * in array order, every X for which that source's Herbrand-universe predicate holds. Later
     * calls return at once while the flag stays set.
     */
    protected void ensureAllNamedObjectsLoaded(ProgramContext programContext) throws KAON2Exception {
        if (!m_allNamedObjectsLoaded) {
            // Emptied first so a reload after clear() starts from nothing.
            m_allNamedObjectsTableIndex.clear();
            if (m_extraObjects!=null)
                for (Object extraObject : m_extraObjects) {
                    m_extraObjectsTupleBuffer[0]=extraObject;
                    m_allNamedObjectsTableIndex.addTuple(m_extraObjectsTupleBuffer,null);
                }
            // The single-variable query X is built once and reused for every source.
            Variable x=KAON2Manager.factory().variable("X");
            Variable[] xVector=new Variable[] { x };
            Term[] xVectorTerms=new Term[] { x };
            for (OntologySourceExtensionalDatabase extensionalDatabase : m_extensionalDatabases) {
                Predicate herbrandUniversePredicate=extensionalDatabase.getHerbrandUniversePredicate();
                Literal literal=KAON2Manager.factory().literal(true,herbrandUniversePredicate,xVectorTerms);
                // Asks each source for the bindings of X in its Herbrand-universe literal, without
                // a monitor or interruption.
                TupleStream tupleStream=extensionalDatabase.createTupleStream(null,InterruptFlag.NO_INTERRUPT,programContext,new Literal[] { literal },xVector,0);
                // The stream's tuple buffer is read after start and copied in on each step before
                // next() overwrites it.
                tupleStream.start();
                try {
                    Object tupleBuffer[]=tupleStream.tupleBuffer();
                    while (!tupleStream.afterLast()) {
                        m_allNamedObjectsTableIndex.addTuple(tupleBuffer,null);
                        tupleStream.next();
                    }
                }
                finally {
                    // Stopped in finally so the source stream is closed even if adding a tuple
                    // throws.
                    tupleStream.stop();
                }
            }
            // Set only after all sources are read; if a source throws, the next call starts the
            // load again from an empty table.
            m_allNamedObjectsLoaded=true;
        }
    }

    protected static final boolean[] NOTHING_BOUND_UNARY=new boolean[] { false };

    /**
     * Value standing for a function symbol applied to an individual; two are equal exactly when
     * both the symbol number and the individual are equal.
     */
    public static final class NewConstant implements Serializable,Comparable<NewConstant>,BadRepresentativeObject {
        private static final long serialVersionUID=-1949916332387306766L;

        /**
         * Number parsed from the successor predicate's URI by SuccessorPredicateExtension.
         */
        protected final int m_functionSymbol;
        protected final Individual m_individual;

        public NewConstant(int functionSymbol,Individual individual) {
            m_functionSymbol=functionSymbol;
            m_individual=individual;
        }

        /**
         * Orders by symbol number first and then by the individual's URI, so constants built by
         * symbol 2 all sort before those built by symbol 5.
         */
        public int compareTo(NewConstant object) {
            int functionSymbolComparison=m_functionSymbol-object.m_functionSymbol;
            if (functionSymbolComparison!=0)
                return functionSymbolComparison;
            else
                return m_individual.getURI().compareTo(object.m_individual.getURI());
        }

        /**
         * Sum of the symbol number and the individual's hash, in line with equals, which compares
         * the same two fields.
         */
        public int hashCode() {
            return m_functionSymbol+m_individual.hashCode();
        }

        public boolean equals(Object object) {
            if (this==object)
                return true;
            else if (!(object instanceof NewConstant))
                return false;
            else {
                NewConstant newConstant=(NewConstant)object;
                return m_functionSymbol==newConstant.m_functionSymbol &&
                       m_individual.equals(newConstant.m_individual);
            }
        }

        /**
         * For symbol 3 applied to an individual with URI u, this prints u_f3.
         */
        public String toString() {
            return m_individual.getURI()+"_f"+m_functionSymbol;
        }
    }

    /**
     * Serves the unary NamedObjects predicate: bound calls check a single value, unbound calls
     * enumerate the shared table.
     */
    protected class NamedObjectsPredicateExtension implements PredicateExtension {
        public NamedObjectsPredicateExtension() {
        }
        public Predicate getPredicate() {
            return KAON2Manager.factory().namedObjects();
        }
        public ExtensionalDatabase getExtensionalDatabase() {
            return NewConstantsExtensionalDatabase.this;
        }
        public boolean getContainsDisjunctions() {
            return false;
        }
        public int getActualArity() {
            return 1;
        }
        public boolean isBuiltIn() {
            return true;
        }
        /**
         * An unbound argument scores -5, below the 0 of a bound one; the unbound case is the one
         * that scans the whole named-object table.
         */
        public int getBindingGoodness(Literal literal,boolean[] boundPositions) {
            if (!boundPositions[0])
                return -5;
            else
                return 0;
        }
        /**
         * Rejects any request that carries unbound equal positions; otherwise picks the monitored
         * stream only when a monitor is given.
         */
        public PredicateExtensionTupleStream selectTuples(DatalogMonitor datalogMonitor,ProgramContext programContext,boolean[] boundPositions,int[][] unboundEqualIndices) throws KAON2Exception {
            if (unboundEqualIndices!=null && unboundEqualIndices.length>0)
                throw new KAON2Exception("HU cannot have unbound equal positions.");
            if (datalogMonitor==null)
                return new NamedObjectsTupleStream(programContext,boundPositions);
            else
                return new NamedObjectsTupleStreamMonitored(datalogMonitor,programContext,boundPositions);
        }
        /**
         * Works in two modes chosen at start(): a single-answer check when the argument is bound,
         * and a scan of the shared table when it is not.
         */
        protected class NamedObjectsTupleStream implements PredicateExtensionTupleStream {
            protected final ProgramContext m_programContext;
            protected final boolean[] m_boundPositions;
            protected final Object[] m_boundValues;
            protected final Object[] m_tupleBuffer;
            protected final TupleStream m_allNamedObjects;
            /**
             * Selects whether afterLast() and next() delegate to the table stream or use
             * m_afterLast.
             */
            protected boolean m_scanningEntireExtension;
            protected boolean m_afterLast;
            protected int m_numberOfConsumedTuples;
            /**
             * A null binding array is replaced by a fresh one, so every position counts as unbound
             * and start() scans.
             */
            public NamedObjectsTupleStream(ProgramContext programContext,boolean[] boundPositions) {
                m_programContext=programContext;
                if (boundPositions==null)
                    m_boundPositions=new boolean[1];
                else
                    m_boundPositions=boundPositions;
                m_boundValues=new Object[1];
                m_tupleBuffer=new Object[1];
                m_allNamedObjects=m_allNamedObjectsTable.getTupleStream();
            }
            public PredicateExtension getPredicateExtension() {
                return NamedObjectsPredicateExtension.this;
            }
            public boolean[] getBoundPositions() {
                return m_boundPositions;
            }
            public int[][] getUnboundEqualIndices() {
                return null;
            }
            public Object[] getBoundValuesBuffer() {
                return m_boundValues;
            }
            public int getArity() {
                return 1;
            }
            /**
             * Callers must write the bound value into the bound-values buffer before calling this.
             */
            public void start() throws KAON2Exception {
                m_numberOfConsumedTuples=0;
                if (m_boundPositions[0]) {
                    Object boundValue=m_boundValues[0];
                    // A new constant is never a named object, so the stream is empty; any other
                    // bound value is returned as the single tuple without consulting the table.
                    if (boundValue instanceof NewConstant) {
                        m_tupleBuffer[0]=null;
                        m_afterLast=true;
                    }
                    else {
                        m_afterLast=false;
                        m_tupleBuffer[0]=boundValue;
                    }
                    m_scanningEntireExtension=false;
                }
                else {
                    // The table is filled before the scan begins, so the first unbound scan after
                    // clear() triggers the load.
                    ensureAllNamedObjectsLoaded(m_programContext);
                    m_allNamedObjects.start();
                    m_tupleBuffer[0]=m_allNamedObjects.tupleBuffer()[0];
                    m_scanningEntireExtension=true;
                }
            }
            public void stop() throws KAON2Exception {
                m_afterLast=true;
                m_scanningEntireExtension=false;
                m_allNamedObjects.stop();
            }
            public Object[] tupleBuffer() {
                return m_tupleBuffer;
            }
            /**
             * In scan mode, end of stream is the end of the table stream; in bound mode it is the
             * flag set by start() and next().
             */
            public boolean afterLast() throws KAON2Exception {
                if (m_scanningEntireExtension)
                    return m_allNamedObjects.afterLast();
                else
                    return m_afterLast;
            }
            /**
             * In bound mode there is at most one answer, so a single next() ends the stream.
             */
            public void next() throws KAON2Exception {
                if (m_scanningEntireExtension) {
                    m_allNamedObjects.next();
                    m_tupleBuffer[0]=m_allNamedObjects.tupleBuffer()[0];
                }
                else
                    m_afterLast=true;
                // Counts every next() call, including one that moves past the last tuple.
                m_numberOfConsumedTuples++;
            }
            public int getNumberOfConsumedTuples() throws KAON2Exception {
                return m_numberOfConsumedTuples;
            }
        }
        /**
         * Reports to the monitor after start() and next() take effect, and before stop() does, so
         * the monitor always sees the stream positioned.
         */
        protected class NamedObjectsTupleStreamMonitored extends NamedObjectsTupleStream {
            protected DatalogMonitor m_datalogMonitor;
            public NamedObjectsTupleStreamMonitored(DatalogMonitor datalogMonitor,ProgramContext programContext,boolean[] boundPositions) {
                super(programContext,boundPositions);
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
    }

    protected class HUPredicateExtension implements PredicateExtension {
        /**
         * Symbol numbers to apply to each named object in turn; slot 0 holds -1, meaning the
         * object itself.
         */
        protected final int[] m_functionSymbols;
        /**
         * Array length is one more than the number of successor predicates: with symbols 3 and 7
         * it holds -1, then 3 and 7 in the set's iteration order.
         */
        public HUPredicateExtension(Set<NonOWLPredicate> functionSymbolPredicates) {
            m_functionSymbols=new int[functionSymbolPredicates.size()+1];
            m_functionSymbols[0]=-1;
            int i=1;
            for (NonOWLPredicate functionSymbolPredicate : functionSymbolPredicates) {
                SuccessorPredicateExtension successorPredicateExtension=(SuccessorPredicateExtension)getPredicateExtension(functionSymbolPredicate);
                m_functionSymbols[i++]=successorPredicateExtension.getFunctionSymbol();
            }
        }
        public Predicate getPredicate() {
            return KAON2Manager.factory().hu();
        }
        public ExtensionalDatabase getExtensionalDatabase() {
            return NewConstantsExtensionalDatabase.this;
        }
        public boolean getContainsDisjunctions() {
            return false;
        }
        public int getActualArity() {
            return 1;
        }
        public boolean isBuiltIn() {
            return true;
        }
        public int getBindingGoodness(Literal literal,boolean[] boundPositions) {
            if (!boundPositions[0])
                return -5;
            else
                return 0;
        }
        public PredicateExtensionTupleStream selectTuples(DatalogMonitor datalogMonitor,ProgramContext programContext,boolean[] boundPositions,int[][] unboundEqualIndices) throws KAON2Exception {
            if (unboundEqualIndices!=null && unboundEqualIndices.length>0)
                throw new KAON2Exception("HU cannot have unbound equal positions.");
            if (datalogMonitor==null)
                return new HUTupleStream(programContext,boundPositions);
            else
                return new HUTupleStreamMonitored(datalogMonitor,programContext,boundPositions);
        }
        /**
         * An unbound scan yields each named object followed by each constant built from it: with
         * objects a, b and symbols 3, 7 it yields a, a_f3, a_f7, b, b_f3, b_f7.
         */
        protected class HUTupleStream implements PredicateExtensionTupleStream {
            protected final ProgramContext m_programContext;
            protected final boolean[] m_boundPositions;
            protected final Object[] m_boundValues;
            protected final Object[] m_tupleBuffer;
            /**
             * Opened in start() and set back to null in stop(), so a stream that only ran in bound
             * mode has nothing to close, and a restart gets a fresh table stream.
             */
            protected TupleStream m_allNamedObjects;
            protected boolean m_scanningEntireExtension;
            protected boolean m_afterLast;
            protected int m_numberOfConsumedTuples;
            protected int m_currentFunctionSymbol;
            public HUTupleStream(ProgramContext programContext,boolean[] boundPositions) {
                m_programContext=programContext;
                if (boundPositions==null)
                    m_boundPositions=new boolean[1];
                else
                    m_boundPositions=boundPositions;
                m_boundValues=new Object[1];
                m_tupleBuffer=new Object[1];
            }
            public PredicateExtension getPredicateExtension() {
                return HUPredicateExtension.this;
            }
            public boolean[] getBoundPositions() {
                return m_boundPositions;
            }
            public int[][] getUnboundEqualIndices() {
                return null;
            }
            public Object[] getBoundValuesBuffer() {
                return m_boundValues;
            }
            public int getArity() {
                return 1;
            }
            /**
             * A bound argument is returned as the single tuple whatever it is, without checking
             * that it belongs to the universe.
             */
            public void start() throws KAON2Exception {
                m_numberOfConsumedTuples=0;
                if (m_boundPositions[0]) {
                    m_tupleBuffer[0]=m_boundValues[0];
                    m_scanningEntireExtension=false;
                    m_afterLast=false;
                }
                else {
                    ensureAllNamedObjectsLoaded(m_programContext);
                    // The table stream is created only after loading, and the symbol index starts
                    // at slot 0 so the plain object comes first.
                    m_allNamedObjects=m_allNamedObjectsTable.getTupleStream();
                    m_allNamedObjects.start();
                    m_currentFunctionSymbol=0;
                    loadTuple();
                    m_scanningEntireExtension=true;
                }
            }
            /**
             * The finally block clears the reference even when stopping the table stream throws.
             */
            public void stop() throws KAON2Exception {
                m_afterLast=true;
                m_scanningEntireExtension=false;
                if (m_allNamedObjects!=null)
                    try {
                        m_allNamedObjects.stop();
                    }
                    finally {
                        m_allNamedObjects=null;
                    }
            }
            public Object[] tupleBuffer() {
                return m_tupleBuffer;
            }
            public boolean afterLast() throws KAON2Exception {
                if (m_scanningEntireExtension)
                    return m_allNamedObjects.afterLast();
                else
                    return m_afterLast;
            }
            /**
             * Steps through the symbol slots of the current object; only after the last slot does
             * it move the table stream on and go back to slot 0.
             */
            public void next() throws KAON2Exception {
                if (m_scanningEntireExtension) {
                    ++m_currentFunctionSymbol;
                    if (m_currentFunctionSymbol>=m_functionSymbols.length) {
                        m_allNamedObjects.next();
                        m_currentFunctionSymbol=0;
                    }
                    loadTuple();
                }
                else
                    m_afterLast=true;
                m_numberOfConsumedTuples++;
            }
            public int getNumberOfConsumedTuples() throws KAON2Exception {
                return m_numberOfConsumedTuples;
            }
            /**
             * Fills the buffer with null once the table stream is exhausted; otherwise builds the
             * value for the current object and symbol slot.
             */
            protected void loadTuple() throws KAON2Exception {
                if (m_allNamedObjects.afterLast())
                    m_tupleBuffer[0]=null;
                else {
                    Object namedObject=m_allNamedObjects.tupleBuffer()[0];
                    int functionSymbol=m_functionSymbols[m_currentFunctionSymbol];
                    // The -1 in slot 0 yields the named object itself; every other slot wraps it
                    // in a new constant.
                    if (functionSymbol==-1)
                        m_tupleBuffer[0]=namedObject;
                    else
                        m_tupleBuffer[0]=new NewConstant(functionSymbol,(Individual)namedObject);
                }
            }
        }
        protected class HUTupleStreamMonitored extends HUTupleStream {
            protected DatalogMonitor m_datalogMonitor;
            public HUTupleStreamMonitored(DatalogMonitor datalogMonitor,ProgramContext programContext,boolean[] boundPositions) {
                super(programContext,boundPositions);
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
    }

    /**
     * Serves one binary successor predicate whose facts pair each named object x with the constant
     * that its function symbol builds from x.
     */
    protected class SuccessorPredicateExtension implements PredicateExtension {
        protected final NonOWLPredicate m_predicate;
        protected final int m_functionSymbol;
        public SuccessorPredicateExtension(NonOWLPredicate predicate) {
            m_predicate=predicate;
            // The symbol number is the integer after the predicate's URI prefix, with one more
            // character skipped; a non-numeric remainder makes parseInt throw
            // NumberFormatException.
            m_functionSymbol=Integer.parseInt(m_predicate.getURI().substring("http://kaon2.semanticweb.org/internal#S_".length()+1));
        }
        public int getFunctionSymbol() {
            return m_functionSymbol;
        }
        public Predicate getPredicate() {
            return m_predicate;
        }
        public ExtensionalDatabase getExtensionalDatabase() {
            return NewConstantsExtensionalDatabase.this;
        }
        public boolean getContainsDisjunctions() {
            return false;
        }
        public int getActualArity() {
            return 2;
        }
        public boolean isBuiltIn() {
            return false;
        }
        /**
         * Scores -10 only when both positions are unbound, the case that enumerates every named
         * object; any binding scores 0.
         */
        public int getBindingGoodness(Literal literal,boolean[] boundPositions) {
            if (!boundPositions[0] && !boundPositions[1])
                return -10;
            else
                return 0;
        }
        /**
         * Unbound equal indices are passed through and not rejected here; start() yields nothing
         * when they are present and both positions are unbound.
         */
        public PredicateExtensionTupleStream selectTuples(DatalogMonitor datalogMonitor,ProgramContext programContext,boolean[] boundPositions,int[][] unboundEqualIndices) {
            if (datalogMonitor==null)
                return new SuccessorPredicateTupleStream(programContext,boundPositions,unboundEqualIndices);
            else
                return new SuccessorPredicateTupleStreamMonitored(datalogMonitor,programContext,boundPositions,unboundEqualIndices);
        }
        /**
         * Answers at most one tuple when either position is bound, by building or taking apart a
         * new constant; only the fully unbound case scans the shared table.
         */
        protected class SuccessorPredicateTupleStream implements PredicateExtensionTupleStream {
            protected final ProgramContext m_programContext;
            protected final boolean[] m_boundPositions;
            protected final int[][] m_unboundEqualIndices;
            protected final Object[] m_boundValues;
            protected final Object[] m_tupleBuffer;
            protected final TupleStream m_allNamedObjects;
            protected boolean m_scanningEntireExtension;
            protected boolean m_afterLast;
            protected int m_numberOfConsumedTuples;
            public SuccessorPredicateTupleStream(ProgramContext programContext,boolean[] boundPositions,int[][] unboundEqualIndices) {
                m_programContext=programContext;
                if (boundPositions==null)
                    m_boundPositions=new boolean[2];
                else
                    m_boundPositions=boundPositions;
                m_unboundEqualIndices=unboundEqualIndices;
                m_boundValues=new Object[2];
                m_tupleBuffer=new Object[2];
                m_allNamedObjects=m_allNamedObjectsTable.getTupleStream();
            }
            public PredicateExtension getPredicateExtension() {
                return SuccessorPredicateExtension.this;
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
                return 2;
            }
            /**
             * The bound values must be written into the bound-values buffer before this call.
             */
            public void start() throws KAON2Exception {
                m_numberOfConsumedTuples=0;
                // Empty by default: each branch below that finds no answer simply leaves the
                // stream at its end.
                m_afterLast=true;
                m_scanningEntireExtension=false;
                Object boundValue0=m_boundValues[0];
                Object boundValue1=m_boundValues[1];
                // Second position only bound: a single tuple exists when the value is a new
                // constant of this symbol. For symbol 3 and bound a_f3 the tuple is (a, a_f3); a
                // constant of another symbol or a plain object gives nothing.
                if (!m_boundPositions[0]) {
                    if (m_boundPositions[1]) {
                        if (boundValue1 instanceof NewConstant) {
                            NewConstant newConstant=(NewConstant)boundValue1;
                            if (newConstant.m_functionSymbol==m_functionSymbol) {
                                m_afterLast=false;
                                m_tupleBuffer[0]=newConstant.m_individual;
                                m_tupleBuffer[1]=newConstant;
                            }
                        }
                    }
                    else
                        if (m_unboundEqualIndices==null || m_unboundEqualIndices.length==0) {
                            // Both columns not bound (scan the entire extension).
                            m_scanningEntireExtension=true;
                            ensureAllNamedObjectsLoaded(m_programContext);
                            m_allNamedObjects.start();
                            loadTuple();
                        }
                }
                else if (!(boundValue0 instanceof NewConstant))
                    if (!m_boundPositions[1]) {
                        // First position bound to a non-constant and second unbound: builds the
                        // successor, so a bound a with symbol 3 gives (a, a_f3). A constant bound
                        // in the first position yields nothing.
                        m_afterLast=false;
                        m_tupleBuffer[0]=boundValue0;
                        m_tupleBuffer[1]=new NewConstant(m_functionSymbol,(Individual)boundValue0);
                    }
                else if (boundValue1 instanceof NewConstant) {
                    // Both positions bound: the pair matches only when the second value is a
                    // constant of this symbol built from exactly the first value.
                    NewConstant newConstant=(NewConstant)boundValue1;
                    if (newConstant.m_functionSymbol==m_functionSymbol &&
                        boundValue0.equals(newConstant.m_individual)) {
                        m_afterLast=false;
                        m_tupleBuffer[0]=boundValue0;
                        m_tupleBuffer[1]=newConstant;
                    }
                }
            }
            public void stop() throws KAON2Exception {
                m_afterLast=true;
                m_scanningEntireExtension=false;
                m_allNamedObjects.stop();
            }
            public Object[] tupleBuffer() {
                return m_tupleBuffer;
            }
            public boolean afterLast() throws KAON2Exception {
                if (m_scanningEntireExtension)
                    return m_allNamedObjects.afterLast();
                else
                    return m_afterLast;
            }
            public void next() throws KAON2Exception {
                if (m_scanningEntireExtension) {
                    m_allNamedObjects.next();
                    loadTuple();
                }
                else
                    m_afterLast=true;
                m_numberOfConsumedTuples++;
            }
            public int getNumberOfConsumedTuples() throws KAON2Exception {
                return m_numberOfConsumedTuples;
            }
            /**
             * Pairs the current named object with its constant, or writes null into both columns
             * when the table stream is exhausted.
             */
            protected void loadTuple() throws KAON2Exception {
                if (m_allNamedObjects.afterLast()) {
                    m_tupleBuffer[0]=null;
                    m_tupleBuffer[1]=null;
                }
                else {
                    Object namedObject=m_allNamedObjects.tupleBuffer()[0];
                    m_tupleBuffer[0]=namedObject;
                    m_tupleBuffer[1]=new NewConstant(m_functionSymbol,(Individual)namedObject);
                }
            }
        }
        /**
         * Notifies the monitor after start() and next() and before stop(), as the other monitored
         * streams do.
         */
        protected class SuccessorPredicateTupleStreamMonitored extends SuccessorPredicateTupleStream {
            protected DatalogMonitor m_datalogMonitor;
            public SuccessorPredicateTupleStreamMonitored(DatalogMonitor datalogMonitor,ProgramContext programContext,boolean[] boundPositions,int[][] unboundEqualIndices) {
                super(programContext,boundPositions,unboundEqualIndices);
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
    }
}
