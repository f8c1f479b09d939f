package org.semanticweb.kaon2.datalog;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.util.InterruptFlag;

/** Describes the extension of a particular predicate. */
public interface ExtensionalDatabase {

    /** Returns the goodness of a literal. */
    public int getLiteralGoodness(Literal literal) throws KAON2Exception;

    /** Get information about a predicate. */
    public PredicateInfo getPredicateInfo(Predicate predicate) throws KAON2Exception;

    /** Creates a tuple stream for computing the intersection of the extension of this extensional database
     *  with the extension of outer result restricted to the specified output variables.
     */
    public TupleStream createTupleStream(DatalogMonitor monitor,InterruptFlag interruptFlag,ProgramContext programContext,Literal[] literal,TupleStream outerResult,Variable[] outerResultVariables, Variable[] outputVariables,int arity) throws KAON2Exception;

    /** Creates a tuple stream corresponding to the extension of this extensional database. */
    public TupleStream createTupleStream(DatalogMonitor monitor,InterruptFlag interruptFlag,ProgramContext programContext,Literal[] literal,Variable[] outputVariables,int arity) throws KAON2Exception;

    /** Whether this extensional database can produce bad representative objects. */
    public boolean canContainBadRepresentativeObjects();
    
}
