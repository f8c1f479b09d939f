package org.semanticweb.kaon2.datalog.extension;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.datalog.DatalogMonitor;
import org.semanticweb.kaon2.datalog.PredicateInfo;
import org.semanticweb.kaon2.datalog.ProgramContext;

/**
 * Represents a "table" in the database.
 */
public interface PredicateExtension extends PredicateInfo {
    /**
     * @param boundPositions   boundPositions[i] == true, iff the i-th term in the literal is bound to a value
     * @param equalityIndices  arr[i] lists the positions in the literal that must hold equal values
     */
    public PredicateExtensionTupleStream selectTuples(DatalogMonitor monitor, ProgramContext programContext, boolean[] boundPositions, int[][] equalityIndices) throws KAON2Exception;
}
