/*
 * Stores the tuples of a one-argument predicate in memory and answers lookups on them. Tuples
 * enter a one-column TupleTable through a set index, which also reports whether a tuple was
 * already present. selectTuples returns either a stream that looks up a bound value through that
 * index or a wrapper around a full scan of the table. Each kind of stream has a monitored subclass
 * that tells a DatalogMonitor about start, advance and stop.
 */
package org.semanticweb.kaon2.datalog.memory;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.datalog.DatalogMonitor;
import org.semanticweb.kaon2.datalog.ExtensionalDatabase;
import org.semanticweb.kaon2.datalog.ProgramContext;
import org.semanticweb.kaon2.datalog.TupleStream;
import org.semanticweb.kaon2.datalog.extension.PredicateExtension;
import org.semanticweb.kaon2.datalog.extension.PredicateExtensionTupleStream;
import org.semanticweb.kaon2.datalog.storage.TupleTable;
import org.semanticweb.kaon2.datalog.storage.TupleTableSetIndex;
import org.semanticweb.kaon2.datalog.stream.AllValuesSelectStream;

public class UnaryPredicateExtension extends MemoryPredicateExtension{
    
    /**
     * One-slot out-parameter shared by every addTuple call; the set index writes its flag into
     * element 0, and addTuple reads it back at once because the next call overwrites it.
     */
    private final boolean[] m_tupleAlreadyExists=new boolean[1];

    protected final TupleTable m_tupleTable;
    protected final TupleTableSetIndex m_tupleTableSetIndex;

    public UnaryPredicateExtension(Predicate predicate,ExtensionalDatabase database,boolean debug){
        super(predicate,database,debug);
        // The index is built over this table, so the two are created together; the table's arity
        // of 1 also sizes each lookup stream's request array.
        this.m_tupleTable=new TupleTable(1);
        this.m_tupleTableSetIndex=new TupleTableSetIndex(this.m_tupleTable);
    }

    /**
     * Accepts boundPositions as null, {false} or {true}; null and {false} both give a full scan,
     * {true} an index lookup. Any non-empty equalPositions is rejected, since one column has no
     * second position to compare with.
     */
    public PredicateExtensionTupleStream selectTuples(DatalogMonitor monitor,ProgramContext context,boolean[] boundPositions,int[][] equalPositions) throws KAON2Exception {
        if (equalPositions!=null && equalPositions.length!=0)
            throw new KAON2Exception("Equal indices are not possible on unary predicates.");
        if (boundPositions!=null && boundPositions.length!=1)
            throw new KAON2Exception("Invalid number of bound values.");
        
        if (boundPositions!=null && boundPositions[0]){
            if (monitor==null) return new UnaryTupleSelection();
            else return new UnaryTupleSelectionMonitored(monitor);
        }else{
            if (monitor==null) return new PredicateExtensionTupleStreamWrapper(this.m_tupleTable.getTupleStream());
            else return new PredicateExtensionTupleStreamWrapperMonitored(monitor,this.m_tupleTable.getTupleStream());
        }
    }

    public boolean addTuple(Object[] tuple){
        // The set index updates the table as well as itself, so tuples must be added through it
        // and not through the table directly.
        this.m_tupleTableSetIndex.addTuple(tuple,this.m_tupleAlreadyExists);
        return this.m_tupleAlreadyExists[0];
    }

    public boolean removeTuple(Object[] tuple){
        // The index signals a tuple it did not hold with -1, so any other result counts as a
        // removal.
        return this.m_tupleTableSetIndex.removeTuple(tuple)!=-1;
    }

    /**
     * Requests are ignored: selectTuples only ever reads through the set index or a full table
     * scan.
     */
    public void createIndex(int[] tupleIndices){
    }

    /**
     * Shared arrays returned by every stream rather than fresh copies; changing one would change
     * what all streams of this class report.
     */
    protected static final boolean[] ONE_BOUND=new boolean[]{ true };
    protected static final boolean[] NOTHING_BOUND=new boolean[]{ false };
    protected static final Object[] EMPTY_BUFFER=new Object[1];
    
    /**
     * Lookup stream for a bound argument. The superclass gets the set index and a request array of
     * the table's arity, and getBoundValuesBuffer exposes that same array.
     */
    protected class UnaryTupleSelection extends AllValuesSelectStream implements PredicateExtensionTupleStream{

        public UnaryTupleSelection(){
            super(UnaryPredicateExtension.this.m_tupleTableSetIndex,new Object[UnaryPredicateExtension.this.m_tupleTable.getTupleArity()]);
        }

        public PredicateExtension getPredicateExtension(){
            return UnaryPredicateExtension.this;
        }

        public boolean[] getBoundPositions(){
            return ONE_BOUND;
        }
        
        public int[][] getUnboundEqualIndices(){
            return null;
        }
        
        public Object[] getBoundValuesBuffer(){
            return this.m_requestTuple;
        }        
    }

    /**
     * The monitor is told after start and next have run, and in stop before the stream stops, so
     * each notification sees an active stream.
     */
    protected class UnaryTupleSelectionMonitored extends UnaryTupleSelection{

        protected DatalogMonitor m_datalogMonitor;

        public UnaryTupleSelectionMonitored(DatalogMonitor datalogMonitor){
            super();
            this.m_datalogMonitor=datalogMonitor;
        }

        public void start(){
            super.start();
            this.m_datalogMonitor.tupleStreamStarted(this);
        }

        public void stop(){
            this.m_datalogMonitor.tupleStreamStopping(this);
            super.stop();
        }

        public void next(){
            super.next();
            this.m_datalogMonitor.tupleStreamAdvanced(this);
        }
    }

    /**
     * Adapts the table's plain TupleStream to PredicateExtensionTupleStream; the stream methods
     * forward unchanged, and the added methods report that no position is bound.
     */
    protected class PredicateExtensionTupleStreamWrapper implements PredicateExtensionTupleStream{

        protected final TupleStream m_tupleStream;
        
        public PredicateExtensionTupleStreamWrapper(TupleStream tupleStream){
            this.m_tupleStream=tupleStream;
        }

        public PredicateExtension getPredicateExtension(){
            return UnaryPredicateExtension.this;
        }

        public boolean[] getBoundPositions(){
            return NOTHING_BOUND;
        }
        
        public int[][] getUnboundEqualIndices(){
            return null;
        }
        
        public Object[] getBoundValuesBuffer(){
            return EMPTY_BUFFER;
        }
        
        public int getArity(){
            return this.m_tupleStream.getArity();
        }
    
        public void start() throws KAON2Exception{
            this.m_tupleStream.start();
        }
    
        public void stop() throws KAON2Exception{
            this.m_tupleStream.stop();
        }
        
        public Object[] tupleBuffer() throws KAON2Exception{
            return this.m_tupleStream.tupleBuffer();
        }
        
        public boolean afterLast() throws KAON2Exception{
            return this.m_tupleStream.afterLast();
        }
        
        public void next() throws KAON2Exception{
            this.m_tupleStream.next();
        }
       
        public int getNumberOfConsumedTuples() throws KAON2Exception{
            return this.m_tupleStream.getNumberOfConsumedTuples();
        }
        
    }

    /**
     * Same notification order as UnaryTupleSelectionMonitored: after start and next, before stop.
     */
    protected class PredicateExtensionTupleStreamWrapperMonitored extends PredicateExtensionTupleStreamWrapper{
       
        protected DatalogMonitor m_datalogMonitor;

        public PredicateExtensionTupleStreamWrapperMonitored(DatalogMonitor datalogMonitor,TupleStream tupleStream){
            super(tupleStream);
            this.m_datalogMonitor=datalogMonitor;
        }

        public void start() throws KAON2Exception{
            super.start();
            this.m_datalogMonitor.tupleStreamStarted(this);
        }

        public void stop() throws KAON2Exception{
            this.m_datalogMonitor.tupleStreamStopping(this);
            super.stop();
        }

        public void next() throws KAON2Exception{
            super.next();
            this.m_datalogMonitor.tupleStreamAdvanced(this);
        }
    }

}
