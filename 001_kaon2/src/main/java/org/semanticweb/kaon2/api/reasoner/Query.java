package org.semanticweb.kaon2.api.reasoner;

import java.io.Serializable;
import java.util.Comparator;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Variable;

/**
 * Represents a KAON2 query.
 *
 */
public interface Query {
	/**
	 * Disposes the query.
	 */
	public abstract void dispose();
	
	/**
	 * Returns the reasoner used for the query.
	 * 
	 * @return The reasoner used for the query.
	 */
	public abstract Reasoner getReasoner();
	
	/**
	 * Returns the query formula.
	 * 
	 * @return The query formula.
	 */
	public abstract Formula getQueryFormula();
	
	/**
	 * Returns the distinguished variables of the query.
	 * 
	 * @return The distinguished variables of the query.
	 */
	public abstract Variable[] getDistinguishedVariables();
	
	/**
	 * Returns the CONSTRUCT-pattern of the query.
	 * 
	 * @return The CONSTRUCT-pattern of the query.
	 */
	public abstract Literal[] getConstructPattern();

	/**
	 * Interrupts the current query evaluation.
	 * 
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract void interrupt() throws KAON2Exception;

	/**
	 * Enables or disables the DISTINCT behavior of the query.
	 * 
	 * @param distinct Specifies whether DISTINCT behavior is enabled (true) or disabled (false).
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract void setDistinct(boolean distinct) throws KAON2Exception;

	/**
	 * Sorts the results of a query evaluation by the columns specified in the given array, using the given comparators.
	 * Columns are specified by their position in the result list.
	 * 
	 * @param columnsToSortBy Columns to sort by.
	 * @param comparators Comparators to be used for sorting.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract void sortResults(int[] columnsToSortBy,Comparator<?>[] comparators) throws KAON2Exception;

	/**
	 * Sorts the results of a query evaluation by the columns specified in the given array.
	 * Columns are specified by their position in the result list.
	 * 
	 * @param columnsToSortBy Columns to sort by.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract void sortResults(int[] columnsToSortBy) throws KAON2Exception;

	/**
	 * Disables sorting for this query.
	 * 
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract void doNotSortResults() throws KAON2Exception;

	/**
	 * Specifies a LIMIT for the results of the query.
	 * 
	 * @param limit The value to be used for LIMIT.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract void setLimit(int limit) throws KAON2Exception;

	/**
	 * Specifies an OFFSET for the results of the query.
	 * 
	 * @param offset The value to be used for OFFSET.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract void setOffset(int offset) throws KAON2Exception;

	/**
	 * Executes the query and stores all the results in the specified ontology.
	 * 
	 * @param ontology The ontology where the results should be inserted.
	 * @throws KAON2Exception If processing error occured.
	 * @throws InterruptedException If evaluation of the query has been interrupted. 
	 */
	public abstract void executeStoreResults(Ontology ontology) throws KAON2Exception,InterruptedException;

	/**
	 * Executes this <code>Query</code>.
	 * 
	 * @throws KAON2Exception If processing error occured.
	 * @throws InterruptedException If evaluation of the query has been interrupted. 
	 */
	public abstract void open() throws KAON2Exception,InterruptedException;

	/**
	 * Returns the number of tuples that has been computed.
	 * 
	 * @return The number of tuples that has been computed.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract int getNumberOfTuples() throws KAON2Exception;

	/**
	 * Closes this <code>Query</code>.
	 * 
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract void close() throws KAON2Exception;

	/**
	 * Returns the current value of the tuple buffer.
	 * 
	 * @return The current value of the tuple buffer.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract Object[] tupleBuffer() throws KAON2Exception;
	
	/**
	 * Returns true if this <code>Query</code> has no more tuples.
	 * 
	 * @return true if this <code>Query</code> has no more tuples.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract boolean afterLast() throws KAON2Exception;

	/**
	 * Moves to the next tuple.
	 * 
	 * @throws KAON2Exception If processing error occured.
	 * @throws InterruptedException If evaluation of the query has been interrupted. 
	 */
	public abstract void next() throws KAON2Exception,InterruptedException;

	/**
	 * Represents an untyped predicate. 
	 */
	class UntypedPredicate implements Predicate,Serializable {
		private static final long serialVersionUID=-5294573161670880162L;

		/**
		 * URI of the predicate.
		 */
		protected final String m_uri;
	
		/**
		 * arity of the predicate.
		 */
		protected final int m_arity;
		
		/**
		 * Constructs a new untyped predicate.
		 *
		 * @param uri URI of the predicate.
		 * @param arity The arity of the predicate.
		 */
		public UntypedPredicate(String uri,int arity) {
			m_uri=uri;
			m_arity=arity;
		}
	
		public String getURI() {
			return m_uri;
		}
		
		@Override
		public int getArity() {
			return m_arity;
		}
		
		@Override
		public void toString(StringBuffer buffer,Namespaces namespaces) {
		}

		@Override
		public Object accept(KAON2Visitor visitor) {
			return null;
		}
	};

}
