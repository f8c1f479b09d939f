/*
 * Answers a query formula through a reasoning engine and lets callers walk the answers as a
 * cursor. open builds a chain of tuple streams: the engine's query stream, wrapped either by a
 * sort stream or, when distinct is set, by a distinct stream, and then by an offset/limit
 * sub-stream. The option setters only record their value and drop the cached result stream, so the
 * next open rebuilds the chain. The query stream itself is rebuilt only when the engine's ontology
 * version counter has changed since it was last built. tupleBuffer, afterLast and next use the
 * stream that open built, and close stops it. executeStoreResults turns construct pattern literals
 * into axioms for each answer and adds them to an ontology.
 */
package org.semanticweb.kaon2.reasoner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.Entity;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.OntologyChangeEvent;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.owl.elements.AnnotationProperty;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.api.reasoner.Query;
import org.semanticweb.kaon2.api.reasoner.Reasoner;
import org.semanticweb.kaon2.apicore.TransactionID;
import org.semanticweb.kaon2.datalog.TupleStream;
import org.semanticweb.kaon2.datalog.rules.QueryStream;
import org.semanticweb.kaon2.datalog.storage.TupleTable;
import org.semanticweb.kaon2.datalog.stream.DistinctTupleStream;
import org.semanticweb.kaon2.datalog.stream.SortTupleStream;
import org.semanticweb.kaon2.datalog.stream.SubTupleStream;
import org.semanticweb.kaon2.util.Cast;

/**
 * This class implements the APIs Query interface.
 * 
 */
public class QueryStub implements Query {

    /////////////////////////////////////////////////////////////////////////
    //
    // Defaults

    /**
     * A comparator for entities (compared by URI) and <code>Comparable</code>s. This
     * comparator sorts the objects in ascending order.
     */
    static public class NaturalComparatorAscending implements Comparator<Object> {

        /**
         * One shared instance; the comparator holds no state of its own.
         */
        static public final Comparator<?> INSTANCE = new NaturalComparatorAscending();

        /**
         * Two entities are ordered by their URIs; any other pair takes the second branch, where o1
         * is cast to Comparable and compared with o2, so an entity paired with a non-entity goes
         * down that path too.
         */
        public int compare(Object o1, Object o2) {
            if( o1 instanceof Entity && o2 instanceof Entity ) {
                Entity e1 = (Entity) o1;
                Entity e2 = (Entity) o2;
                return e1.getURI().compareTo( e2.getURI() );
            }
            return ((Comparable) Cast.cast(o1)).compareTo(o2);
        }

    }

    /**
     * A comparator for entities (compared by URI) and <code>Comparable</code>s. This comparator
     * sorts the objects in descending order.
     */
    static public class NaturalComparatorDescending extends NaturalComparatorAscending {

        /**
         * This field hides the parent's INSTANCE, so each class name gives its own direction.
         */
        static public final Comparator<?> INSTANCE = new NaturalComparatorDescending();

        public int compare(Object o1, Object o2) {
            // Negates the ascending result, so "a" against "b" gives a positive value here instead
            // of a negative one.
            return -super.compare( o1, o2 );
        }

    }

    /////////////////////////////////////////////////////////////////////////
    //
    // Attributes

    protected final ReasoningEngine m_reasoningEngine;

    /**
     * The query definition fields are set once in the constructor and never reassigned.
     */
    protected final Formula m_queryFormula;
    protected final Variable[] m_distinguishedVariables;
    protected final Formula[] m_additionalFormulae;
    protected final Literal[] m_constructPattern;

    /**
     * Built on open and reused until the engine reports a different ontology version.
     */
    protected QueryStream m_queryStream;
    /**
     * Comes from the same result holder as m_queryStream and is cleared before each start.
     */
    protected NewConstantsExtensionalDatabase m_newConstantsExtensionalDatabase;
    /**
     * Head of the stream chain; null means the next open must rebuild the wrappers.
     */
    protected TupleStream m_resultStream;
    /**
     * The chain below any SubTupleStream wrapper, kept so getNumberOfTuples can count without
     * offset and limit and then apply them itself.
     */
    protected TupleStream m_unlimitedResultStream;
    /**
     * Ontology version the query stream was built against; the initial -1 never matches a version
     * that openNoTransaction accepts, so the first open always builds the stream.
     */
    protected int m_queryStreamVersionCouter;
    protected boolean m_distinct;
    /**
     * Tuple positions to sort on, paired by index with m_comparators; null means no sorting.
     */
    protected int[] m_sortedPositions;
    protected Comparator<?>[] m_comparators;
    /**
     * A negative limit means no limit; only limit >= 0 or offset > 0 add a sub-stream.
     */
    protected int m_limit;
    protected int m_offset;

    /////////////////////////////////////////////////////////////////////////
    //
    // Construction

    /**
     * Creates a new <code>Query</code>.
     * 
     * @param reasoningEngine
     *            The reasoning engine used to answer the query.
     * @param queryFormula
     *            The query's result formula.
     * @param distinguishedVariables
     *            The distinguished variables of the query.
     * @param additionalFormulae
     *            Additional formulae to be considered.
     * @param constructPattern
     *            If not <code>null</code> then the output of query answering is interpreted to contain axioms to be added to some target
     *            ontology. For this, the query answering results are mapped to the construct pattern: in order to construct a new axiom the
     *            <code>constructPattern</code> is copied, variables in the <code>constructPattern</code> are substituted for values from
     *            the query result and finally this instantiated copy of the <code>constructPattern</code> is added to the output ontology.
     *            Note that the <code>constructPattern</code> must not contain any other variables than the distinguished variables or
     *            constants.
     */
    public QueryStub(ReasoningEngine reasoningEngine, Formula queryFormula, Variable[] distinguishedVariables, Formula[] additionalFormulae,
            Literal[] constructPattern) {
        m_reasoningEngine = reasoningEngine;

        m_queryFormula = queryFormula;
        m_distinguishedVariables = distinguishedVariables;
        // Only this array is cloned, as a shallow copy, so later changes to the caller's array do
        // not reach the query; the other arrays are kept by reference, and a null
        // additionalFormulae fails here.
        m_additionalFormulae = additionalFormulae.clone();
        m_constructPattern = constructPattern;

        m_queryStreamVersionCouter = -1;
        m_limit = -1;
        m_offset = 0;
    }

    /////////////////////////////////////////////////////////////////////////
    //
    // Disposal

    /**
     * Disposes this <code>Query</code> by closing it.
     */
    public void dispose() {
        // close can throw, but dispose also runs from finalize, so the exception is dropped.
        try {
            close();
        } catch( KAON2Exception e ) {
            // ignore
        }
    }

    /**
     * A safety net: disposes this <code>Query</code> if this <code>Query</code> is not used anymore.
     */
    protected void finalize() {
        // Stops the result stream if the object is collected while the stream is still open.
        dispose();
    }

    /////////////////////////////////////////////////////////////////////////
    //
    // Reasoner

    public Reasoner getReasoner() {
        return m_reasoningEngine;
    }
    
    public void interrupt() {
        // The interrupt goes to the engine; openNoTransaction clears the engine's interrupt flag
        // each time a run starts.
        m_reasoningEngine.interrupt();
    }

    /////////////////////////////////////////////////////////////////////////
    //
    // Query formula

    public Formula getQueryFormula() {
        return m_queryFormula;
    }

    /**
     * Returns the distinguished variables of this <code>Query</code>. Each answer to this <code>Query</code> maps the variables
     * returned by this method to values.
     * 
     * @return The distinguished variables of this <code>Query</code>.
     */
    public Variable[] getDistinguishedVariables() {
        return m_distinguishedVariables;
    }

    public Literal[] getConstructPattern() {
        return m_constructPattern;
    }

    /////////////////////////////////////////////////////////////////////////
    //
    // Answering options

    public synchronized void setDistinct(boolean distinct) {
        m_distinct = distinct;
        // Dropping the result stream makes the next open wrap the query stream again with the new
        // setting.
        m_resultStream = null;
    }

    /**
     * Sorting takes precedence over the distinct flag when the chain is built.
     */
    public synchronized void sortResults(int [] sortedPositions, Comparator<?>[] comparators) {
        m_sortedPositions = sortedPositions;
        m_comparators = comparators;
        m_resultStream = null;
    }

    /**
     * Gives every position the ascending natural comparator; for example {2, 0} yields two
     * ascending comparators, one for column 2 and one for column 0, while null clears sorting.
     */
    public synchronized void sortResults(int [] sortedPositions) {
        Comparator<?>[] comparators;
        if( sortedPositions == null ) comparators = null;
        else {
            comparators = new Comparator[sortedPositions.length];
            for( int i = 0; i < comparators.length; ++i )
                comparators[i] = NaturalComparatorAscending.INSTANCE;
        }        
        sortResults( sortedPositions, comparators );
    }

    public synchronized void doNotSortResults() {
        // With null positions, openNoTransaction skips the sort stream.
        sortResults(null,null);
    }

    /**
     * For example, limit 10 wraps the chain in a SubTupleStream; -1 leaves it unwrapped unless an
     * offset is set.
     */
    public synchronized void setLimit(int limit) {
        m_limit = limit;
        m_resultStream = null;
    }

    /**
     * Only an offset above zero causes wrapping by itself.
     */
    public synchronized void setOffset(int offset) {
        m_offset = offset;
        m_resultStream = null;
    }
    
    public synchronized void executeStoreResults(Ontology ontology) throws KAON2Exception, InterruptedException {
        // Delegates to the static form with this query, while holding this query's lock.
        executeStoreResults(this, ontology);
    }
    
    /**
     * Static so it works with any Query through its interface. Literals without variables become
     * axioms at once; the others are kept with their argument-to-column maps and instantiated once
     * for every answer row. Axioms are collected as add events, and the set keeps out repeats
     * within one call.
     */
    public static void executeStoreResults(Query query, Ontology ontology) throws KAON2Exception, InterruptedException {
        // Query for solutions that match the construct pattern.
        Literal[] constructPattern = query.getConstructPattern();
        if (constructPattern == null)
            throw new KAON2Exception("The query does not contain a construct pattern.");
        List<Literal> variableCPLiterals = new ArrayList<Literal>(); // The construct pattern literals with one or several vars.
        List<int[]> argsIndexes = new ArrayList<int[]>(); // The mapping from the arguments of the construct pattern to the query result tuple.
        List<OntologyChangeEvent> newChanges = new ArrayList<OntologyChangeEvent>();
        Set<Axiom> newAxiomsSet = new HashSet<Axiom>();
        for (Literal constPatternLit : constructPattern) {
            // If the predicate is untyped, cast it to one of the subclasses.
            Predicate predicate = constPatternLit.getPredicate();
            // An untyped predicate is resolved by trying object property, then data property, then
            // annotation property against the ontology; the first type the ontology contains wins,
            // and if none matches an exception is thrown.
            if (predicate instanceof Query.UntypedPredicate) {
                final String URI = ((Query.UntypedPredicate) predicate).getURI();
                ObjectProperty op = KAON2Manager.factory().objectProperty(URI);
                // If it's an ObjectProperty
                if (ontology.containsEntity(op, true)) {
                    constPatternLit = KAON2Manager.factory().literal(constPatternLit.isPositive(), op, constPatternLit.getArguments());
                }
                // Otherwise we check, if it's a DataProperty.
                else {
                    DataProperty dp = KAON2Manager.factory().dataProperty(URI);
                    if (ontology.containsEntity(dp, true)) {
                        constPatternLit = KAON2Manager.factory().literal(constPatternLit.isPositive(), dp, constPatternLit.getArguments());
                    }
                    // Otherwise we check, if it's an AnnotationProperty.
                    else {
                        AnnotationProperty ap = KAON2Manager.factory().annotationProperty(URI);
                        if (ontology.containsEntity(ap, true)) {
                            // If it's an AnnotationProperty then we cast the literal accordingly.
                            constPatternLit = KAON2Manager.factory().literal(constPatternLit.isPositive(), ap, constPatternLit.getArguments());
                        } else
                            throw new KAON2Exception("Cannot determine the type of resource '" + URI + "'.");                          
                    }
                }
            } 
            // argIndex maps each argument to its result column, with -1 marking a constant; for
            // example, with distinguished variables [x, y], the literal p(y, c) gives {1, -1} and
            // one variable occurrence.
            int occurencesOfVars = 0;
            int[] argIndex = new int[constPatternLit.getArity()];
            for (int argI = 0; argI < argIndex.length; argI++) {
                Variable argVar = constPatternLit.getArgumentVariable(argI);
                if (argVar == null) // If it is not a variable then it's a constant.
                    argIndex[argI] = -1;
                else {
                    // A variable that is not distinguished fails here, before the query is opened,
                    // so no axiom is added.
                    argIndex[argI] = getVariableIndex(query.getDistinguishedVariables(), argVar);
                    if (argIndex[argI] == -1)
                        throw new KAON2Exception("Variable '" + argVar + "' is not contained in the distinguished variables of the query.");
                    occurencesOfVars++;
                }
            }
            // A literal with no variables yields one axiom even if the query has no answers,
            // because the query is never consulted for it.
            if (occurencesOfVars == 0) {
                Axiom newAxiom = getAxiomForConstructPattern(constPatternLit, argIndex, null);
                // If there is no variable in the construct pattern we already have our new axioms.
                if (newAxiomsSet.add(newAxiom))
                    newChanges.add(new OntologyChangeEvent(newAxiom, OntologyChangeEvent.ChangeType.ADD));
            } else {
                variableCPLiterals.add(constPatternLit);
                argsIndexes.add(argIndex);
            }
        }
        // The query is run only when some literal needs values from it.
        if (!variableCPLiterals.isEmpty()) {
            query.open();
            try {
                // The buffer is fetched once and read again after each next(), so the loop relies
                // on the stream refilling this same array.
                final Object[] tupleBuffer = query.tupleBuffer();     
                while (!query.afterLast()) {
                    // Every row instantiates every variable literal, so n rows and k literals give
                    // up to n*k axioms before the set removes repeats.
                    for (int lI = 0; lI < variableCPLiterals.size(); lI++) {
                        Literal clit = variableCPLiterals.get(lI);
                        int[] argsIndex = argsIndexes.get(lI);
                        Axiom newAxiom = getAxiomForConstructPattern(clit, argsIndex, tupleBuffer);
                        if (newAxiomsSet.add(newAxiom))
                            newChanges.add(new OntologyChangeEvent(newAxiom, OntologyChangeEvent.ChangeType.ADD));
                    }
                    query.next();
                }
            } finally {
                // Closing in finally stops the stream even when building an axiom throws.
                query.close();
			}
        }
        // Apply the new construct pattern axioms to the given ontology.
        if (!newChanges.isEmpty()) {
            // The set only removes repeats within this call, so an axiom the ontology already
            // holds could raise an error on add; the flag is turned off for the change and
            // restored in finally, even if applyChanges throws.
            final boolean wasDuplicateAxiomsThrowException = ontology.getDuplicateAxiomsThrowException();
        	ontology.setDuplicateAxiomsThrowException(false);
        	try {
                ontology.applyChanges(newChanges);
			} finally {
				ontology.setDuplicateAxiomsThrowException(wasDuplicateAxiomsThrowException);
			}
        }
    }

    /**
     * Linear search from the end, so a repeated variable maps to its last position; -1 when
     * absent.
     */
    protected static int getVariableIndex(Variable[] array, Variable variable) {
        for (int i = array.length - 1; i >= 0; i--)
            if (array[i].equals(variable)) return i;
        return -1;
    }

    /**
     * The axiom type follows the predicate type. A description gives class membership of argument
     * 0. An object property needs two individuals. Data and annotation properties need an
     * individual subject but take any value. Any other predicate is rejected.
     */
    protected static Axiom getAxiomForConstructPattern(Literal constPatternLit, int[] argIndex, Object[] tupleBuffer)
            throws KAON2Exception {
        if (constPatternLit.getPredicate() instanceof Description) {
            Object argObj = getArgument(constPatternLit, 0, argIndex, tupleBuffer);
            if (!(argObj instanceof Individual))
                throw new KAON2Exception("Argument '" + argObj + "' not supported in a class membership axiom");
            return KAON2Manager.factory().classMember((Description) constPatternLit.getPredicate(), (Individual) argObj);
        } else if (constPatternLit.getPredicate() instanceof ObjectProperty) {
            Object arg1Obj = getArgument(constPatternLit, 0, argIndex, tupleBuffer);
            Object arg2Obj = getArgument(constPatternLit, 1, argIndex, tupleBuffer);
            if (!(arg1Obj instanceof Individual))
                throw new KAON2Exception("Argument '" + arg1Obj + "' not supported in an object property membership axiom");
            if (!(arg2Obj instanceof Individual))
                throw new KAON2Exception("Argument '" + arg2Obj + "' not supported in an object property membership axiom");
            return KAON2Manager.factory().objectPropertyMember((ObjectProperty) constPatternLit.getPredicate(), (Individual) arg1Obj,
                    (Individual) arg2Obj);
        } else if (constPatternLit.getPredicate() instanceof DataProperty) {
            Object arg1Obj = getArgument(constPatternLit, 0, argIndex, tupleBuffer);
            Object arg2Obj = getArgument(constPatternLit, 1, argIndex, tupleBuffer);
            if (!(arg1Obj instanceof Individual))
                throw new KAON2Exception("Argument '" + arg1Obj + "' not supported in an data property membership axiom");
            return KAON2Manager.factory().dataPropertyMember((DataProperty) constPatternLit.getPredicate(), (Individual) arg1Obj, arg2Obj);
        } else if (constPatternLit.getPredicate() instanceof AnnotationProperty) {
            Object arg1Obj = getArgument(constPatternLit, 0, argIndex, tupleBuffer);
            Object arg2Obj = getArgument(constPatternLit, 1, argIndex, tupleBuffer);
            if (!(arg1Obj instanceof Individual))
                throw new KAON2Exception("Argument '" + arg1Obj + "' not supported in an annotation property membership axiom");
            return KAON2Manager.factory().annotation((AnnotationProperty) constPatternLit.getPredicate(), (Individual) arg1Obj, arg2Obj);
        } else {
            throw new KAON2Exception("Unsupported construct pattern '" + constPatternLit.toString() + "'.");
        }
    }

    /**
     * tupleBuffer is null only when every argument is a constant, so the -1 branch is the only one
     * reached then.
     */
    protected static Object getArgument(Literal constPatternLit, int argI, int[] argIndex, Object[] tupleBuffer) {
        final int argIndexValue = argIndex[argI];
        if (argIndexValue == -1) // It is a constant.
        	return constPatternLit.getArgumentConstant(argI).getValue();
        else
            return tupleBuffer[argIndexValue];        
    }

    /////////////////////////////////////////////////////////////////////////
    //
    // Answering queries

    public synchronized void open() throws InterruptedException, KAON2Exception {
        // Stops any stream still running from an earlier open before the chain is rebuilt or
        // restarted.
        close();
        
        // The transaction is ended in finally, so it does not stay open if building or starting
        // the stream fails.
        TransactionID transaction = m_reasoningEngine.m_ontology.startTransaction(true,true);
        try {        
          openNoTransaction();        
        }
        finally {
          m_reasoningEngine.m_ontology.endTransaction(transaction);
        }
    }
    
    public synchronized void openNoTransaction() throws InterruptedException, KAON2Exception {
        try {
            // Clearing first keeps an earlier interrupt from aborting this run.
            m_reasoningEngine.m_interruptFlag.clear();

            // Reading the version and rebuilding the query stream happen under the engine's lock,
            // so both see the same version.
            synchronized (m_reasoningEngine) {
                int version = m_reasoningEngine.getOntologyVersionCounter();
                if (version == -1) {
                    // reasoning engine is blocked because it has been disposed
                    m_queryStream = null;
                    m_resultStream = null;
                    throw new KAON2Exception("The reasoner of this query was disposed of.");
                }

                // The ontology changed since the last build, so the stream is recreated; nulling
                // the result stream makes the wrappers below wrap the new stream.
                if (m_queryStreamVersionCouter != version) {
                    // query stream is out-of-date
                    QueryAnswering.ResultHolder result = m_reasoningEngine.getQueryAnswering().createQueryStream(m_queryFormula, m_distinguishedVariables, m_additionalFormulae);
                    m_queryStream = result.m_queryStream;
                    m_newConstantsExtensionalDatabase = result.m_newConstantsExtensionalDatabase;
                    m_queryStreamVersionCouter = version;

                    m_resultStream = null;
                }
            }

            // When sort positions are set, the sort stream is used and the distinct flag is not
            // consulted.
            if (m_resultStream == null) {
                if (m_sortedPositions == null) {
                    if (m_distinct) m_resultStream = new DistinctTupleStream(m_queryStream);
                    else m_resultStream = m_queryStream;
                } else {
                    m_resultStream = new SortTupleStream(m_queryStream, new TupleTable.AggregatedTupleComparator(m_sortedPositions, m_comparators));
                }
                m_unlimitedResultStream = m_resultStream;
                // For example, offset 5 with limit -1 wraps the chain, while offset 0 with limit
                // -1 leaves it as is.
                if (m_offset > 0 || m_limit >= 0) {
                    m_resultStream = new SubTupleStream(m_resultStream, m_offset, m_limit);
                }
            }

            // Emptied before each start so nothing from a previous run carries over.
            m_newConstantsExtensionalDatabase.clear();
            m_resultStream.start();
        } catch (KAON2Exception e) {
            close();
            // The interrupt arrives wrapped in a KAON2Exception, so the cause is rethrown to match
            // this method's declared InterruptedException.
            if (e.getCause() instanceof InterruptedException) throw (InterruptedException) e.getCause();
            else throw e;
        }
    }

    public synchronized int getNumberOfTuples() throws KAON2Exception {
        // Counts on the unlimited stream, then applies offset and limit by hand: 25 tuples with
        // offset 10 and limit 10 gives max(0, 15) = 15, then min(15, 10) = 10, and with offset 30
        // the count drops to 0. A negative count skips this step and is returned as is.
        TupleStream stream = m_resultStream instanceof SubTupleStream ? m_unlimitedResultStream : m_resultStream;
        int number;
        if (stream instanceof QueryStream) number = ((QueryStream) stream).getNumberOfResultTuples();
        else if (stream instanceof DistinctTupleStream) number = ((DistinctTupleStream) stream).getNumberOfResultTuples();
        else number = ((SortTupleStream) stream).getNumberOfResultTuples();
        if (stream != m_resultStream && number >= 0) {
            if (m_offset > 0) number = Math.max(0, number - m_offset);
            if (m_limit >= 0) number = Math.min(number, m_limit);
        }
        return number;
    }

    public synchronized void close() throws KAON2Exception {
        // The result stream is null before the first open and after an option setter, and then
        // there is nothing to stop.
        if (m_resultStream != null) {
            m_resultStream.stop();
        }
    }

    public synchronized Object[] tupleBuffer() throws KAON2Exception {
        // Holds the current row; positions match the distinguished variables, which
        // executeStoreResults relies on when it reads columns.
        return m_resultStream.tupleBuffer();
    }

    public synchronized boolean afterLast() throws KAON2Exception {
        return m_resultStream.afterLast();
    }

    public synchronized void next() throws KAON2Exception, InterruptedException {
        try {
            // Handled like openNoTransaction: the stream is stopped, and an interrupt cause is
            // rethrown as InterruptedException.
            m_resultStream.next();
        } catch (KAON2Exception e) {
            close();
            if (e.getCause() instanceof InterruptedException) throw (InterruptedException) e.getCause();
            else throw e;
        }
    }
}
