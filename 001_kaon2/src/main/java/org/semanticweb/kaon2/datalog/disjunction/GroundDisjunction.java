package org.semanticweb.kaon2.datalog.disjunction;

import java.util.Arrays;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.datalog.EmptyClauseException;
import org.semanticweb.kaon2.datalog.ExtensionalManager;
import org.semanticweb.kaon2.datalog.PredicateIndex;
import org.semanticweb.kaon2.datalog.PredicateInfo;
import org.semanticweb.kaon2.datalog.ProgramContext;
import org.semanticweb.kaon2.datalog.equality.UnitEqualityManager;
import org.semanticweb.kaon2.datalog.extension.ErasablePredicateExtension;
import org.semanticweb.kaon2.datalog.extension.PredicateExtensionTupleStream;
import org.semanticweb.kaon2.datalog.extension.WritablePredicateExtension;
import org.semanticweb.kaon2.datalog.storage.TupleTable;

/**  
 * Represents a ground disjunction.  
 */ 
public final class GroundDisjunction {

    /**
     * The ground atoms in this ground disjunction.  
     */  
    protected GroundAtom[] m_groundAtoms;
    /**
     * The number of ground atoms in this ground disjunction.  
     */
    protected int m_size;

    /**
     * The preallocated number of ground atoms. 
     */
    protected int m_preallocatedSize;

    /**
     * An array of objects containing the tuple objects. 
     */
    protected Object[] m_tupleObjects;

    /**
     * The size of the array m_tupleObjects. 
     */
    protected int m_tupleObjectsSize;


    /**
     * Constructs an empty ground disjunction. 
     */     
    public GroundDisjunction() {
        m_groundAtoms=new GroundAtom[10];
        m_size=0;
        m_tupleObjects=new Object[10];
        m_tupleObjectsSize=0;
    }

    /**
     * Loads the ground atoms in this ground disjunction from 
     * a <code>DisjunctTable</code>. 
     *
     * @param disjunctTable the <code>DisjunctTable</code> storing the 
     *                      ground atoms from this ground disjunction
     * @param tupleIndex    the index of a tuple in <code>disjunctTable</code> 
     *                      storing the first literal in this ground disjunction
     */ 
    public void loadDisjuncts(DisjunctTable disjunctTable,Integer tupleIndex) {
        while (disjunctTable!=null) {
            int tupleLength=disjunctTable.getPredicate().getArity();
            Object[] tuple=disjunctTable.getAccessBufferWithTuple(tupleIndex);
            this.addGroundAtom(disjunctTable.getPredicateIndex(),tuple,tupleLength);
            disjunctTable=(DisjunctTable)tuple[tupleLength];
            tupleIndex=(Integer)tuple[tupleLength+1];
        }
    }

    /**
     * Adds this ground disjunction into <code>predicateExtension</code>.
     *
     * @param extensionalManager the extensional manager for accessing the predicate extension
     * @param manager the disjunct manager for retrieving disjunct tables
     * @return <code>true</code> if this ground disjunction was not present in the predicate
     *         extension and was thus added to the extension and <code>false</code> if 
     *         this ground disjunction was already present in the predicate extension
     * @throws KAON2Exception if the predicate extension does not contain disjunctions and this
     *                        ground disjunction contains more than one literal (i.e., this ground 
     *                        disjunction will be therefore be represented by a rule with more than
     *                        one literal in its body)
     */ 
    @SuppressWarnings("ThrowableInstanceNeverThrown")
    public boolean save(ExtensionalManager extensionalManager,DisjunctManager manager) throws KAON2Exception {
        if (this.isEmpty())
            throw new EmptyClauseException();

        // Get the predicate and the tuple extension.  
        GroundAtom groundAtom=m_groundAtoms[0];
        int predicate=groundAtom.getPredicate();
        Predicate realPredicate=manager.getPredicateIndex().getPredicate(predicate);
        PredicateInfo predicateInfo=extensionalManager.getPredicateInfo(realPredicate);
        if (!(predicateInfo instanceof WritablePredicateExtension))
            throw new KAON2Exception("The extension for predicate '"+realPredicate.toString()+"' is not writable.");
        WritablePredicateExtension predicateExtension=(WritablePredicateExtension)predicateInfo;

        // Check that if this ground disjunction contains more 
        // than one literal, then the extension should store disjunctions. 
        if (!predicateExtension.getContainsDisjunctions() && m_size>1)
            throw new KAON2Exception("The extension for predicate '"+realPredicate.toString()+"' does not contain disjunctions.");

        return predicateExtension.addTuple(this.save(manager));
    }

    /**
     * Adds this ground disjunction into <code>predicateExtensions</code>.
     *
     * @param predicateExtensions array containing the predicate extensions 
     *                            for the corresponding predicates
     * @param manager the disjunct manager for retrieving disjunct tables
     * @return <code>true</code> if this ground disjunction was not present in the predicate
     *         extension and was thus added to the extension and <code>false</code> if 
     *         this ground disjunction was already present in the predicate extension
     * @throws KAON2Exception if the predicate extension does not contain disjunctions and this
     *                        ground disjunction contains more than one literal (i.e., this ground 
     *                        disjunction will be therefore be represented by a rule with more than
     *                        one literal in its body)
     */ 
    @SuppressWarnings("ThrowableInstanceNeverThrown")
    public boolean save(WritablePredicateExtension[] predicateExtensions,DisjunctManager manager) throws KAON2Exception {
        if (this.isEmpty())
            throw new EmptyClauseException();

        // Get the predicate and the tuple extension.  
        GroundAtom groundAtom=m_groundAtoms[0];
        int predicate=groundAtom.getPredicate();
        WritablePredicateExtension predicateExtension=predicateExtensions[predicate];

        // Check that if this ground disjunction contains more 
        // than one literal, then the extension should store disjunctions. 
        if (!predicateExtension.getContainsDisjunctions() && m_size>1)
            throw new KAON2Exception("The extension for predicate '"+manager.getPredicateIndex().getPredicate(predicate).toString()+"' does not contain disjunctions.");

        return predicateExtension.addTuple(this.save(manager));
    }

    /**
     * Adds all ground atoms in this ground disjunction to a (global)
     * <code>TupleTable</code> and returns an array representing the tuple
     * for the first literal in this ground disjunction. 
     * 
     * @param  manager the disjunct manager for retrieving disjunct tables
     * @return an array containing the tuple for the first literal in this ground disjunction
     */ 
    public Object[] save(DisjunctManager manager) {
        if (this.isEmpty())
            return null;

        int i=m_size-1;
        GroundAtom groundAtom=m_groundAtoms[i];
        int predicate=groundAtom.getPredicate();
        Object[] tuple=this.getDisjunctTuple(manager,groundAtom,null,null);
        DisjunctTable disjunctTable;
        --i;
        while (i>=0) {
            disjunctTable=manager.getDisjunctTable(predicate);
            int tupleIndex=disjunctTable.addTuple(tuple,null);
            groundAtom=m_groundAtoms[i];
            tuple=this.getDisjunctTuple(manager,groundAtom,disjunctTable,tupleIndex);
            predicate=groundAtom.getPredicate();
            --i;
        }

        return tuple;
    }

    /**
     * Returns an array with tuple for the specified ground atom and 
     * the specified disjunct table/tuple index references. 
     * 
     * @param  manager the disjunct manager for retrieving disjunct tables
     * @param  groundAtom a ground atom
     * @param  disjunctTable a reference to a remainder disjunct table (if any)
     * @param  tupleIndex a reference to a tuple index in <code>disjunctTable</code> 
     *                    whose first literal is the remainder of <code>groundAtom</code>
     * @return an array containing the tuple for the specified ground atom and 
     *         the specified disjunct table/tuple index references
     */
    protected Object[] getDisjunctTuple(DisjunctManager manager,GroundAtom groundAtom,DisjunctTable disjunctTable,Integer tupleIndex) {
        int predicateLength=groundAtom.getArity();
        DisjunctTable predicateDisjunctTable=manager.getDisjunctTable(groundAtom.getPredicate());
        Object[] tuple=predicateDisjunctTable.getAccessBuffer();
        groundAtom.getTuple(tuple);
        tuple[predicateLength]=disjunctTable;
        tuple[predicateLength+1]=tupleIndex;
        return tuple;
    }

    /**
     * Removes this ground disjunction from <code>predicateExtension</code>.
     *
     * @param extensionalManager the extensional manager for accessing the predicate extension
     * @param manager the disjunct manager for retrieving disjunct tables
     * @return <code>true</code> if this ground disjunction was present in the predicate
     *         extension and was thus removed from the extension and <code>false</code> if 
     *         this ground disjunction was not present in the predicate extension
     * @throws KAON2Exception if the extension is not erasable
     */ 
    @SuppressWarnings("ThrowableInstanceNeverThrown")
    public boolean remove(ExtensionalManager extensionalManager,DisjunctManager manager) throws KAON2Exception {
        Object[] tuple=getLeadTuple(manager);
        if (tuple==null)
            return false;

        // Get the predicate and the tuple extension.  
        GroundAtom groundAtom=m_groundAtoms[0];
        int predicate=groundAtom.getPredicate();
        Predicate realPredicate=manager.getPredicateIndex().getPredicate(predicate);
        PredicateInfo predicateInfo=extensionalManager.getPredicateInfo(realPredicate);
        if (!(predicateInfo instanceof ErasablePredicateExtension))
            throw new KAON2Exception("The extension for predicate '"+realPredicate.toString()+"' is not erasable.");
        ErasablePredicateExtension predicateExtension=(ErasablePredicateExtension)predicateInfo;

        return predicateExtension.removeTuple(tuple);
    }

    /**
     * Returns (a reference to) the buffer tuple for the first 
     * literal in this ground disjunction.
     * 
     * @param manager the disjunct manager for retrieving disjunct tables
     * @return the buffer tuple for the first literal in this ground disjunction
     */
    protected Object[] getLeadTuple(DisjunctManager manager) {
        if (this.isEmpty())
            return null;
        int i=m_size-1; 
        DisjunctTable disjunctTable=null;
        Integer tupleIndex=null;
        while (i>=1) {
            GroundAtom groundAtom=m_groundAtoms[i];
            Object[] tuple=this.getDisjunctTuple(manager,groundAtom,disjunctTable,tupleIndex);
            disjunctTable=manager.getDisjunctTable(groundAtom.getPredicate());
            tupleIndex=disjunctTable.getTupleIndex(tuple);
            if (tupleIndex==-1)
                return null;
            --i;
        }
        GroundAtom groundAtom=m_groundAtoms[i];
        return this.getDisjunctTuple(manager,groundAtom,disjunctTable,tupleIndex);
    }

    /**
     * Inserts a ground atom into this ground disjunction if 
     * the ground disjunction is sorted using <code>order</code> 
     * (potentially generates a copy). 
     * 
     * @param order the ground atom order
     * @param predicate the position of the predicate symbol
     *                  of the ground atom to insert
     * @param tuple the buffer tuple of the ground atom to insert 
     */
    public void insertIntoSortedDisjunction(GroundAtomComparator order,int predicate,Object[] tuple) {
        int tupleObjectsSize=m_tupleObjectsSize;
        GroundAtom groundAtomCall=addGroundAtomSkeleton(predicate,tuple,tuple.length);
        int j=0;
        while (j<m_size) {
            int result=order.compare(groundAtomCall,m_groundAtoms[j]);
            if (result==0) {
                // Remove groundAtom.
                m_tupleObjectsSize=tupleObjectsSize;
                return;
            } else if (result<0) {
                // Insert groundAtom.
                System.arraycopy(m_groundAtoms,j,m_groundAtoms,j+1,m_size-j);
                m_groundAtoms[j]=groundAtomCall;
                ++m_size;
                return;
            }
            ++j;
        }
        // If we arrive here groundAtom is last in the sort order.
        ++m_size;
    }

    /**
     * Determines whether this ground disjunction is subsumed 
     * by <code>subsumptionHelper</code> and <code>manager</code>. 
     * 
     * @param subsumptionHelper an object for performing lookups in predicate extensions 
     * @param context an object providing access to the current program context
     * @param manager the disjunct manager for retrieving disjunct tables
     * @return <code>true</code> if this ground disjunction is subsumed 
     *         by <code>subsumptionHelper</code> and <code>manager</code> and
     *         <code>false</code> otherwise
     * @throws KAON2Exception if the subsumption test could not be performed
     */
    public boolean isSubsumedBy(SubsumptionHelper subsumptionHelper,ProgramContext context,DisjunctManager manager) throws KAON2Exception {
        // Iterate over all ground atoms in this ground disjunction and 
        // lookup the same ground atom in the extension of the corresponding predicate. 
        int i=0;
        while (i<m_size) {
            GroundAtom groundAtom=m_groundAtoms[i];
            int predicate=groundAtom.getPredicate();
            PredicateExtensionTupleStream tupleStream=subsumptionHelper.getTupleStream(context,predicate);
            // If there is no tuple stream, then this ground atom 
            // cannot be looked up in the predicate extension. 
            if (tupleStream!=null) {
                Object[] buffer=tupleStream.getBoundValuesBuffer();
                groundAtom.getTuple(buffer);
                tupleStream.start();
                try {
                    if (!tupleStream.afterLast()) {
                        // Inspect the tuples matching groundAtom.  
                        Object[] tuple=tupleStream.tupleBuffer();
                        int tupleLength=tuple.length;
                        // If the predicate of groundAtom is not a disjunctive predicate, 
                        // then the extension should be entirely relational. If so, 
                        // groundAtom is subsumed. 
                        if (tupleLength==groundAtom.getArity())
                            return true;
                        while (!tupleStream.afterLast()) {
                            // If there is no disjunct pointer, then the first literal is contained. 
                            if (tuple[tupleLength-2]==null) 
                                return true;
                            else if (containsLiterals(i+1,(DisjunctTable)tuple[tupleLength-2],(Integer)tuple[tupleLength-1])) 
                                return true;
                            tupleStream.next();
                        }
                    }
                } finally {
                    tupleStream.stop();
                }
            }
            ++i;
        }
        return false;
    }

    /**
     * Returns <code>true</code> if the literals starting with the literal 
     * at index <code>i</code> in this ground disjunction are in the disjunction 
     * starting at <code>disjunctTable/tupleIndex</code>. Returns <code>false</code> 
     * otherwise.  
     * 
     * @param i the index where checking should start in this ground disjunction
     * @param disjunctTable a reference to a disjunct table
     * @param tupleIndex the index of a tuple in <code>disjunctTable</code> whose 
     *                   first literal is the first literal to check for containment
     * @return <code>true</code> if the literals starting with the literal 
     *         at index <code>i</code> in this ground disjuncton are in the disjunction 
     *         starting <code>disjunctTable</code>. Returns <code>false</code> 
     *         otherwise.
     */
    protected boolean containsLiterals(int i,DisjunctTable disjunctTable,int tupleIndex) {
        while (disjunctTable!=null) {
            if (i>=m_size)
                return false;
            GroundAtom groundAtom=m_groundAtoms[i];
            int diff=groundAtom.getPredicate()-disjunctTable.getPredicateIndex();
            if (diff>0)
                return false;
            else if (diff<0)
                ++i;
            else {
                if (this.equals(groundAtom,disjunctTable,tupleIndex)) {
                    int tupleLength=groundAtom.getArity();
                    Object nextDisjunctTableObject=disjunctTable.getTupleTable().getObjectInTuple(tupleIndex,tupleLength);
                    DisjunctTable nextDisjunctTable=(DisjunctTable)nextDisjunctTableObject;
                    if (nextDisjunctTable!=null)
                        tupleIndex=(Integer)disjunctTable.getTupleTable().getObjectInTuple(tupleIndex,tupleLength+1);
                    disjunctTable=nextDisjunctTable;
                } else
                    ++i;
            }
        }
        return true;
    }

    /**
     * Returns <code>true</code> if <code>groundAtom</code> and 
     * <code>disjunctTable/index</code> represent the same literal. 
     * 
     * @param groundAtom a ground atom
     * @param disjunctTable a reference to a disjunct table
     * @param tupleIndex an index to a tuple in <code>disjunctTable</code>
     * @return <code>true</code> if <code>groundAtom</code> and 
     *         <code>disjunctTable/index</code> represent the same literal. 
     */
    protected boolean equals(GroundAtom groundAtom,DisjunctTable disjunctTable,int tupleIndex) {
        TupleTable tupleTable=disjunctTable.getTupleTable();
        int startIndex=tupleTable.getTupleStartOffset(tupleIndex);
        for (int i=groundAtom.getArity()-1;i>=0;--i) 
            if (!equals(groundAtom.getObject(i),tupleTable.getObjectInTupleRelative(startIndex,i))) 
                return false; 
        return true;
    }

    /**
     * Merges the sorted ground disjunctions starting at 
     * <code>disjunctTables/tupleIndexes</code> into this 
     * ground disjunction. 
     * 
     * @param order the sort order of the ground atoms in the disjuncts
     * @param disjunctTables an array of disjunct tables
     * @param tupleIndexes the tuple indexes of first literals of 
     *                     the ground disjuncts in <code>disjunctTables</code>
     */
    public void mergeSortedDisjunctions(GroundAtomComparator order,DisjunctTable[] disjunctTables,Integer[] tupleIndexes) {
        int last=disjunctTables.length;
        int nextindex=-1;
        DisjunctTable nextdisjunctTable=null;
        int nextTupleIndex=-1;
        
        while (true) {
            for (int i=0;i<last;i++) {
                DisjunctTable currentDisjunctTable=disjunctTables[i];
                if (currentDisjunctTable==null)
                    continue;
                int currentTupleIndex=tupleIndexes[i];
                int result=(nextindex!=-1 ? order.compare(currentDisjunctTable,currentTupleIndex,nextdisjunctTable,nextTupleIndex) : -1);
                if (result<0) {
                    nextindex=i;
                    nextdisjunctTable=currentDisjunctTable;
                    nextTupleIndex=currentTupleIndex;
                } else if (result==0) {
                    advanceDisjunction(disjunctTables,tupleIndexes,i);
                }
            }
            if (nextindex==-1)
                return;
            else {
                int tupleLength=nextdisjunctTable.getPredicate().getArity();
                Object[] tuple=nextdisjunctTable.getAccessBufferWithTuple(nextTupleIndex);
                this.addGroundAtom(nextdisjunctTable.getPredicateIndex(),tuple,tupleLength);
                advanceDisjunction(disjunctTables,tupleIndexes,nextindex);
                nextindex=-1;
            }
        }
    }
    
    /**
     * Advances the disjuncts at position <code>i</code> in <code>disjunctTables/tupleIndexes</code>. 
     * 
     * @param disjunctTables an array of disjunct tables
     * @param tupleIndexes the tuple indexes of first literals of 
     *                     the ground disjuncts in <code>disjunctTables</code>
     * @param i the position to advance in <code>disjunctTables/tupleIndexes</code>
     */
    protected void advanceDisjunction(DisjunctTable[] disjunctTables,Integer[] tupleIndexes,int i) {
        DisjunctTable disjunctTable=disjunctTables[i];
        TupleTable tupleTable=disjunctTable.getTupleTable();
        int tupleLength=disjunctTable.getPredicate().getArity();
        int startIndex=tupleTable.getTupleStartOffset(tupleIndexes[i]);
        disjunctTables[i]=(DisjunctTable)tupleTable.getObjectInTupleRelative(startIndex,tupleLength);
        tupleIndexes[i]=(Integer)tupleTable.getObjectInTupleRelative(startIndex,tupleLength+1);
    }

    /**
     * Rewrites this ground disjunction using the equalities store in
     * <code>equalityManager</code>. Returns a value of type boolean 
     * indicating whether this ground disjunction has been changed. 
     * 
     * @param equalityManager the equality manager
     * @return a value of type boolean indicating whether this ground 
     *         disjunction has been changed
     */
    public boolean rewrite(UnitEqualityManager equalityManager) {
        return equalityManager.rewriteTuple(m_tupleObjects,m_tupleObjectsSize);
    }

    /**
     * Eliminates the duplicate ground atoms in this ground disjunction
     * (assumes that the ground atoms are sorted). 
     */
    public void eliminateDuplicates() {
        int i=m_size-1;
        while (i>0) {
            GroundAtom atom=m_groundAtoms[i-1];
            if (atom.equals(m_groundAtoms[i])) {
                System.arraycopy(m_groundAtoms,i,m_groundAtoms,i-1,m_size-i);
                m_groundAtoms[m_size-1]=atom;
                --m_size;
            }
            --i;
        }
    }

    /**
     * Returns the ith ground atom in this ground disjunction.  
     *
     * @param i the index of a ground atom in this ground 
     *          disjunction (index is zero-based) 
     * @return the ith ground atom in this ground disjunction 
     */
    public GroundAtom get(int i) {
        return m_groundAtoms[i];
    }

    /**
     * Returns the number of ground atoms in this ground disjunction. 
     * 
     * @return the number of ground atoms in this ground disjunction
     */
    public int size() {
        return m_size;
    }

    /**
     * Returns true if this ground disjunction is empty
     * (i.e. contains no ground atoms).  
     *
     * @return <code>true</code> if this ground disjunction is empty
     */
    public boolean isEmpty() {
        return m_size==0;
    }

    /**
     * Removes all of the ground atoms in this ground disjunction.  
     * The ground disjunction will be empty after the call returns. 
     */
    public void clear(){
        m_size=0;
        m_tupleObjectsSize=0;
    }

    /**
     * Sorts the ground atoms in this ground disjunction
     * according to the specified ordering. 
     * 
     * @param order an ordering for ground atoms
     */ 
    public void sort(GroundAtomComparator order) {
        Arrays.sort(m_groundAtoms,0,m_size,order);
    }

    /**
     * Adds a given ground atom into this ground disjunction. It
     * inspects the predicate position and the tuple array of 
     * <code>groundAtom</code>. 
     *
     * @param predicate the predicate position of the ground atom to add 
     * @param tuple the buffer tuple of the ground atom to add  
     * @param tupleLength the number of elements in tuple
     */
    public void addGroundAtom(int predicate,Object[] tuple,int tupleLength) {
        addGroundAtomSkeleton(predicate,tuple,tupleLength);
        ++m_size;
    }

    protected GroundAtom addGroundAtomSkeleton(int predicate,Object[] tuple,int tupleLength) {
        GroundAtom groundAtom;
        // A preallocated GroundAtom can be reused since m_size is 
        // less than the number of GroundAtoms allocated so far. 
        if (m_size<m_preallocatedSize)
            groundAtom=m_groundAtoms[m_size];
        else {
            // Check if the array of ground atoms requires resizing.
            if (m_groundAtoms.length==m_preallocatedSize) {
                GroundAtom[] biggerGroundAtoms=new GroundAtom[3*m_preallocatedSize/2+1];
                System.arraycopy(m_groundAtoms,0,biggerGroundAtoms,0,m_preallocatedSize);
                m_groundAtoms=biggerGroundAtoms;
            }
            // There is no pre-allocated literal: 
            //                                   1) Preallocate a new literal
            //                                   2) Update size
            groundAtom=new GroundAtom(this);
            m_groundAtoms[m_preallocatedSize++]=groundAtom;
        }
        // Add predicate and arguments.
        groundAtom.m_predicate=predicate;
        if (m_tupleObjectsSize+tupleLength>m_tupleObjects.length) {
            Object[] biggerTupleObjects=new Object[3*(m_tupleObjectsSize+tupleLength)/2+1];
            System.arraycopy(m_tupleObjects,0,biggerTupleObjects,0,m_tupleObjectsSize);
            m_tupleObjects=biggerTupleObjects;
        }
        System.arraycopy(tuple,0,m_tupleObjects,m_tupleObjectsSize,tupleLength);
        groundAtom.m_startIndex=m_tupleObjectsSize;
        m_tupleObjectsSize+=tupleLength;
        groundAtom.m_endIndex=m_tupleObjectsSize;
        return groundAtom;
    }

    /**
     * Returns a hash code for this ground disjunction. 
     *
     * @return a hash code for this ground disjunction
     */
    @Override
	public int hashCode() {
        int hashCode=0;
        for (int i=0;i<m_size;++i)
            hashCode+=m_groundAtoms[i].hashCode();
        return hashCode;
    }

    /**
     * Compares this ground disjunction to another object.
     * Two ground disjunctions are equal if they contains 
     * the same ground atoms. It assumes that the side 
     * that invoked this method is sorted. 
     *
     * @param object the object to compare this ground disjunction to
     * @return <code>true</code> if the given object is
     *         an equal ground disjunction and <code>false</code> otherwise
     */
	@Override
	public boolean equals(Object object) {
		if (this==object)
			return true;
		if (!(object instanceof GroundDisjunction))
			return false;
		GroundDisjunction otherGroundDisjunction=(GroundDisjunction)object;
		if (m_size!=otherGroundDisjunction.m_size)
			return false;
		for (int i=0;i<m_size;++i)
			if (!m_groundAtoms[i].equals(otherGroundDisjunction.m_groundAtoms[i]))
				return false;
		return true;
	}

    /**
     * Appends this ground disjunction into <code>stringBuffer</code>.  
     *
     * @param stringBuffer the string buffer to append the ground disjunction
     * @param namespaces the namespaces
     * @param predicateIndex the predicate index
     */
    public void toString(StringBuffer stringBuffer,Namespaces namespaces,PredicateIndex predicateIndex) {
        if (this.isEmpty())
            stringBuffer.append("[ ]");
        else {
            for (int i=0;i<m_size;++i) {
                if (i!=0)
                    stringBuffer.append(" | ");
                m_groundAtoms[i].toString(stringBuffer,namespaces,predicateIndex);
            }
        }    
    }
    
    /**
     * Returns a string representation of this ground disjunction.  
     *
     * @param namespaces the namespaces
     * @param predicateIndex the predicate index
     * @return a string representation of this ground disjunction.
     */
    public String toString(Namespaces namespaces,PredicateIndex predicateIndex) {
        StringBuffer stringBuffer=new StringBuffer();
        this.toString(stringBuffer,namespaces,predicateIndex);
        return stringBuffer.toString();
    }

    /**
     * Compares <code>object1</code> and <code>object2</code> by calling the 
     * <code>equals</code> method of <code>object1</code>. 
     *
     * @param object1 the first object to compare
     * @param object2 the second object to compare
     * @return <code>true</code> if the <code>equals</code> of 
     *         <code>object1</code> returns <code>true</code>
     */
    private static boolean equals(Object object1,Object object2) {
         return object1==object2 || (object1!=null && object1.equals(object2));
    }

}
