package org.semanticweb.kaon2.api.reasoner;

import java.io.PrintWriter;
import java.util.List;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.owl.elements.Description;

/**
 * Represents a KAON2 reasoner for an ontology.
 *
 */
public interface Reasoner {
	/**
	 * Returns the ontology that this class reasons about.
	 *
	 * @return returns the ontology that this class reasons about.
	 */
	public Ontology getOntology();
	
	/**
	 * Disposes the reasoner.
	 */
	public void dispose();

	/**
	 * Interrupts the current operation of the reasoner.
	 *
	 * @throws KAON2Exception If processing error occured.
	 */
	public void interrupt() throws KAON2Exception;

	/**
	 * Sets a value to the specified reasoning parameter.
	 *
	 * @param parameterName The parameter's name.
	 * @param parameterValue The parameter's value.
	 * @throws KAON2Exception If processing error occured.
	 */
	public void setParameter(String parameterName,Object parameterValue) throws KAON2Exception;

	/**
	 * Returns a KAON2 reasoning parameter.
	 *
	 * @param parameterName The parameter's name.
	 * @return The parameter's value.
	 * @throws KAON2Exception If processing error occured.
	 */
	public Object getParameter(String parameterName) throws KAON2Exception;

	/**
	 * Sets the specified trace on or off.
	 *
	 * @param traceName The name of the trace.
	 * @param trace If true, switches the trace on, otherwise switches it off.
	 * @param writer Writer to which the trace shall be printed.
	 * @param namespaces Namespaces for translating ids into URIs.
	 * @throws KAON2Exception If processing error occured.
	 */
	public void setTrace(String traceName,boolean trace,PrintWriter writer,Namespaces namespaces) throws KAON2Exception;

	/**
	 * Returns true if the TBox and RBox of the associated ontology are satisfiable.
	 *
	 * @return true if the TBox and RBox of the associated ontology are satisfiable.
	 * @throws KAON2Exception If processing error occured.
	 * @throws InterruptedException If TBox or RBox satisfiability checking has been interrupted. 
	 */
	public boolean isTBoxRBoxSatisfiable() throws KAON2Exception,InterruptedException;

	/**
	 * Returns true if the two given descriptions are in a subsumption relationship with respect to 
	 * the associated ontology, false otherwise.
	 *
	 * @param subDescription A description supposed to be the sub description.
	 * @param superDescription A description supposed to be the super description.
	 * @return Returns true if the two given descriptions are in a subsumption relationship with respect to the associated ontology, false otherwise.
	 * @throws KAON2Exception If processing error occured.
	 * @throws InterruptedException If satisfiability checking of the descriptions has been interrupted. 
	 */
	public boolean subsumedBy(Description subDescription,Description superDescription) throws KAON2Exception,InterruptedException;

	/**
	 * Returns true if the two given descriptions are equivalent with respect to the associated ontology, false otherwise.
	 *
	 * @param description1 One of the description to be tested.
	 * @param description2 The other description to be tested.
	 * @return true if the two given descriptions are equivalent with respect to the associated ontology, false otherwise.
	 * @throws KAON2Exception If processing error occured.
	 * @throws InterruptedException If satisfiability checking of the descriptions has been interrupted. 
	 */
	public boolean equivalent(Description description1,Description description2) throws KAON2Exception,InterruptedException;

	/**
	 * Returns true if the given description is satisfiable with respect to the associated ontology.
	 *
	 * @param description The description to be tested.
	 * @throws KAON2Exception If processing error occured.
	 * @throws InterruptedException If satisfiability checking of the description has been interrupted. 
	 * @return true if the given description is satisfiable with respect to the associated ontology.
	 */
	public boolean isSatisfiable(Description description) throws KAON2Exception,InterruptedException;

	/**
	 * Returns true if the associated ontology is satisfiable.
	 *
	 * @return true if the associated ontology is satisfiable.
	 * @throws KAON2Exception If processing error occured.
	 * @throws InterruptedException If satisfiability checking has been interrupted. 
	 */
	public boolean isSatisfiable() throws KAON2Exception,InterruptedException;

	/**
	 * Returns the subsumption hierarchy of the associated ontology.
	 * 
	 * @return The subsumption hierarchy of the associated ontology.
	 * @throws KAON2Exception If processing error occured.
	 * @throws InterruptedException If precomputation of the subsumption hierarchy has been interrupted. 
	 */
	public SubsumptionHierarchy getSubsumptionHierarchy() throws KAON2Exception,InterruptedException;

	/**
	 * Returns the reduction to disjunctive Datalog of the associated ontology.
	 * 
	 * @param useDatatypes Specifies whether datatypes reasoning should be used.
	 * @param useNominals Specifies whether nominals should be used.
	 * @param useDLP Specifies whether DLP rules should be used.
	 * @param useOutputDatalog Specifies whether output Datalog should be used.
	 * @return The reduction to disjunctive Datalog of the associated ontology.
	 * @throws KAON2Exception If processing error occured.
	 * @throws InterruptedException If computation of the reduction to disjunctive Datalog has been interrupted. 
	 */
	public List<Rule> getReductionToDisjunctiveDatalog(boolean useDatatypes,boolean useNominals,boolean useDLP,boolean useOutputDatalog) throws KAON2Exception,InterruptedException;

	/**
	 * Returns the reduction to DLP of the associated ontology.
	 * 
	 * @param useDatatypes Specifies whether datatypes reasoning should be used.
	 * @param useNominals Specifies whether nominals should be used.
	 * @param useDLP Specifies whether DLP rules should be used.
	 * @param useOutputDatalog Specifies whether output Datalog should be used.
	 * @return The reduction to DLP of the associated ontology.
	 * @throws KAON2Exception If processing error occured.
	 * @throws InterruptedException If computation of the reduction has been interrupted. 
	 */
	public List<Rule> getReductionToDLP(boolean useDatatypes,boolean useNominals,boolean useDLP,boolean useOutputDatalog) throws KAON2Exception,InterruptedException;

	/**
	 * Creates a new pattern query.
	 * 
	 * @param pattern The pattern of the query.
	 * @param queryVariables Requested variables of the query.
	 * @param groundingFormulas Formulas that need to be grounded.
	 * @param optionalCPatternPredicates The CONSTRUCT-pattern of the query.
	 * @return A new query.
	 * @throws KAON2Exception If processing error occured.
	 */
	public Query createQuery(Formula pattern,Variable[] queryVariables,Formula[] groundingFormulas,Literal[] optionalCPatternPredicates) throws KAON2Exception;
	
	/**
	 * Creates a new pattern query.
	 * 
	 * @param pattern The pattern of the query.
	 * @param queryVariables Requested variables of the query.
	 * @param groundingFormulas Formulas that need to be grounded.
	 * @param optionalCPatternPredicates The CONSTRUCT-pattern of the query.
	 * @return A new query.
	 * @throws KAON2Exception If processing error occured.
	 */
	public Query createQuery(Formula pattern,List<Variable> queryVariables,List<? extends Formula> groundingFormulas,List<Literal> optionalCPatternPredicates) throws KAON2Exception;

	/**
	 * Creates a new conjunctive query.
	 * 
	 * @param conjunction A list of predicate applications.
	 * @param queryVariables A list of requested variables.
	 * @return A new conjunctive query.
	 * @throws KAON2Exception If processing error occured.
	 */
	public Query createQuery(Formula[] conjunction,Variable[] queryVariables) throws KAON2Exception;
	
	/**
	 * Creates a new conjunctive query.
	 * 
	 * @param conjunction A list of predicate applications.
	 * @param queryVariables A list of requested variables.
	 * @return A new conjunctive query.
	 * @throws KAON2Exception If processing error occured.
	 */
	public Query createQuery(List<? extends Formula> conjunction,List<Variable> queryVariables) throws KAON2Exception;

	/**
	 * Creates a new predicate query.
	 * 
	 * @param queryPredicate A predicate to be used for the query.
	 * @return A new predicate query.
	 * @throws KAON2Exception If processing error occured.
	 */
	public Query createQuery(Predicate queryPredicate) throws KAON2Exception;

	/**
	 * Creates a new SPARQL query.
	 * 
	 * @param namespaces Namespaces to be used for the query.
	 * @param sparql The query string.
	 * @return A new SPARQL query.
	 * @throws KAON2Exception If processing error occured.
	 */
	public Query createQuerySPARQL(Namespaces namespaces,String sparql) throws KAON2Exception;
}
