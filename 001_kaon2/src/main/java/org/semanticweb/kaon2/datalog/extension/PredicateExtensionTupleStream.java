package org.semanticweb.kaon2.datalog.extension;

import org.semanticweb.kaon2.datalog.TupleStream;

/**
 * A stream of the tuples of a predicate extension that match a selection. The values of the bound
 * positions are written into the buffer returned by <code>getBoundValuesBuffer()</code> before the
 * stream is started. Unlike other tuple streams, this stream may be stopped and started again, e.g.
 * once for each tuple of the outer loop of a join.
 */
public interface PredicateExtensionTupleStream extends TupleStream {

	/** Returns the predicate extension whose tuples this stream returns. */
	public PredicateExtension getPredicateExtension();

	/** Returns the buffer that receives the values of the bound positions before the stream is started. */
	public Object[] getBoundValuesBuffer();

	/** Returns the bound positions; <code>true</code> at position i means that the i-th argument is bound. */
	public boolean[] getBoundPositions();

	/** Returns the groups of unbound positions that must hold equal values. */
	public int[][] getUnboundEqualIndices();
}
