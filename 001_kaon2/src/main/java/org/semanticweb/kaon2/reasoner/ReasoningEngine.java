/*
 * Answers reasoning questions about an ontology and all its imports by turning axioms into
 * clauses, saturating them with a resolution theorem prover, and reducing them to datalog rules
 * for query answering. A saturated clause set for the TBox and RBox is built lazily by
 * ensureTBoxRBoxSaturated. It is extended incrementally with non-ABox axioms that the ontology
 * listener queues, and discarded by clearState on removals, imports changes, predicate ordering
 * changes or failed saturation. Class tests add clauses about a fixed individual to a temporary
 * prover layered on that set, then empty it again. Public entry points synchronize on the engine
 * and wrap protected NoTransaction variants in an ontology transaction, and the listener locks the
 * same engine.
 */
package org.semanticweb.kaon2.reasoner;

import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.Cursor;
import org.semanticweb.kaon2.api.Entity;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.OntologyChangeEvent;
import org.semanticweb.kaon2.api.OntologyListener;
import org.semanticweb.kaon2.api.Request;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.NonOWLPredicate;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.owl.axioms.ClassMember;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyMember;
import org.semanticweb.kaon2.api.owl.axioms.DifferentIndividuals;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyAttribute;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyMember;
import org.semanticweb.kaon2.api.owl.axioms.SameIndividual;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.api.reasoner.Query;
import org.semanticweb.kaon2.api.reasoner.Reasoner;
import org.semanticweb.kaon2.api.reasoner.SubsumptionHierarchy;
import org.semanticweb.kaon2.apicore.OntologyCore;
import org.semanticweb.kaon2.apicore.TransactionID;
import org.semanticweb.kaon2.datalog.DatalogMonitor;
import org.semanticweb.kaon2.datalog.EmptyClauseException;
import org.semanticweb.kaon2.gui.querymonitor.QueryTracePane;
import org.semanticweb.kaon2.reasoner.sparql.ParseException;
import org.semanticweb.kaon2.reasoner.sparql.SPARQLParser;
import org.semanticweb.kaon2.reasoner.sparql.TokenMgrError;
import org.semanticweb.kaon2.saturation.EmptySelectionFunction;
import org.semanticweb.kaon2.saturation.SClause;
import org.semanticweb.kaon2.saturation.SLiteral;
import org.semanticweb.kaon2.saturation.SelectionFunction;
import org.semanticweb.kaon2.saturation.SimpleUnprocessedClauses;
import org.semanticweb.kaon2.saturation.TermFactory;
import org.semanticweb.kaon2.saturation.TheoremProver;
import org.semanticweb.kaon2.saturation.TheoremProverMonitor;
import org.semanticweb.kaon2.saturation.UnprocessedClauses;
import org.semanticweb.kaon2.saturation.WorkedOffClauses;
import org.semanticweb.kaon2.saturation.owl.GreedySelectionFunction;
import org.semanticweb.kaon2.saturation.owl.LargerPrecedenceSelectionFunction;
import org.semanticweb.kaon2.saturation.owl.OWLSClauseManager;
import org.semanticweb.kaon2.saturation.owl.OWLWorkedOffClauses;
import org.semanticweb.kaon2.util.InterruptFlag;
import org.semanticweb.kaon2.util.trace.PrintClausification;
import org.semanticweb.kaon2.util.trace.PrintClausificationSPASS;
import org.semanticweb.kaon2.util.trace.PrintClausificationTPTP;
import org.semanticweb.kaon2.util.trace.PrintQueryAnswering;
import org.semanticweb.kaon2.util.trace.PrintQueryAnsweringSQL;
import org.semanticweb.kaon2.util.trace.PrintReasoning;
import org.semanticweb.kaon2.util.trace.PrintReasoningDLV;
import org.semanticweb.kaon2.util.trace.PrintReasoningOntobroker;
import org.semanticweb.kaon2.util.trace.PrintTheoremProving;

/** 
 * 
 * The reasoning engine is kaon2's reasoner. 
 *
 */
public class ReasoningEngine implements Reasoner {

	/**
	 * Shared empty arrays passed where a rule body or an additional-rules argument has no entries,
	 * so no new empty array is allocated per call.
	 */
	protected static final Literal[] NO_LITERALS=new Literal[] {};
	protected static final Formula[] NO_FORMULAE=new Formula[] {};
	
	/**
	 * Shared with every clausifier and theorem prover this engine builds; interrupt() is not
	 * synchronized, so it can set the flag while a synchronized reasoning call runs, and each
	 * reasoning entry point clears it first, so an interrupt raised between calls does not abort
	 * the next one.
	 */
	protected final InterruptFlag m_interruptFlag;
	protected final OntologyCore m_ontology;
	
	/**
	 * Non-ABox axioms added since the last saturation; the listener fills it only while a
	 * saturated clause set exists, and ensureTBoxRBoxSaturated drains it by clausifying just these
	 * axioms into the existing set.
	 */
	protected final Set<Axiom> m_deltaTBoxRBoxAxioms;
	protected final OntologyListener m_ontologyListener;
	/**
	 * Built once in the constructor and opened again on every isSatisfiable() call.
	 */
	protected final Query m_isSatisfiableQuery;
	
	/**
	 * Reasoning settings changed through setParameter; they are read whenever a theorem prover or
	 * clausifier is created, so a change affects only provers and clausifiers created after it.
	 * m_decomposeEqualities starts false as the Java default.
	 */
	protected boolean m_decomposeEqualities;
	protected boolean m_useContextualLiteralCutting;
	protected boolean m_useMagicSets;
	protected SelectionFunction m_selectionFunction;
	protected AxiomClausifier.PredicateOrdering m_predicateOrdering;
	
	/**
	 * Cached reasoning state: each field from here to m_temporaryTaskTheoremProver is set to null
	 * by clearState and rebuilt lazily by the next request that needs it.
	 */
	protected TermFactory m_termFactory;
	protected DescriptionManager m_descriptionManager;
	protected PropertyManager m_propertyManager;
	/**
	 * Saturated clauses of the TBox and RBox of the ontology and its imports; null means no
	 * saturation exists, which sends ensureTBoxRBoxSaturated down its full-rebuild branch.
	 */
	protected OWLWorkedOffClauses m_workedOffTBoxRBoxClauses;
	/**
	 * Maps each complex class description found in class assertions to the class generated for it
	 * during the last full saturation.
	 */
	protected Map<Description,OWLClass> m_definitionsOfComplexABoxPredicates;
	protected ClausificationState m_clausificationState;
	/**
	 * Prover over a clause set built from m_workedOffTBoxRBoxClauses, used for one-off
	 * satisfiability and subsumption tests; set to null whenever the saturated set changes, so the
	 * next test builds it again against the new clauses.
	 */
	protected TheoremProver m_temporaryTaskTheoremProver;
	protected QueryAnswering m_queryAnswering;
	protected SubsumptionHierarchy m_subsumptionHierarchy;
	
	/**
	 * Incremented on every accepted parameter change, every ontology update and every imports
	 * change, and set to -1 by dispose; read through getOntologyVersionCounter.
	 */
	protected int m_ontologyVersionCounter;
	/**
	 * Optional monitors; null means no tracing. Both setTrace and setParameter write these fields,
	 * and the latest call wins.
	 */
	protected DatalogMonitor m_datalogMonitor;
	protected ReasonerMonitor m_reasonerMonitor;
	protected TheoremProverMonitor m_theoremProverMonitor;
	protected ClausificationListener m_clausificationListener;
	
	/**
	 * Registers the listener before anything is cached, so every later change is seen; the
	 * argument must be an OntologyCore or the cast throws ClassCastException.
	 */
	public ReasoningEngine(Ontology ontology) {
		m_interruptFlag=new InterruptFlag();
		m_ontology=(OntologyCore)ontology;
		m_deltaTBoxRBoxAxioms=new HashSet<Axiom>();
		m_ontologyListener=new ReasonerOntologyListener();
		m_ontology.addOntologyListener(m_ontologyListener);
		m_useContextualLiteralCutting=true;
		m_useMagicSets=true;
		m_selectionFunction=LargerPrecedenceSelectionFunction.INSTANCE;
		m_predicateOrdering=AxiomClausifier.PredicateOrdering.MORE_FREQUENT_ARE_SMALLER;
		// Created last because createQuery hands this engine to the new query.
		m_isSatisfiableQuery=createIsSatisfiableQuery();
	}
	
	/**
	 * Builds the query that isSatisfiable() opens: a zero-arity internal literal as the query
	 * formula, no distinguished variables, no template, and one extra rule with an empty body
	 * asserting a fixed individual into an internal class. No answers are read from it; only
	 * whether opening throws EmptyClauseException matters.
	 */
	protected Query createIsSatisfiableQuery() {
		try {
			NonOWLPredicate dummyPredicate=KAON2Manager.factory().nonOWLPredicate("$internal$propositional$symbol",0);
			Literal dummyLiteral=KAON2Manager.factory().literal(true,dummyPredicate);
			OWLClass nonEmptyClass=KAON2Manager.factory().owlClass("$internal$class");
			Individual dummyIndividual=KAON2Manager.factory().individual("$i$");
			Rule rule=KAON2Manager.factory().rule(KAON2Manager.factory().literal(true,nonEmptyClass,dummyIndividual),new Literal[] {});
			return createQuery(dummyLiteral,new Variable[0],new Formula[] { rule },null);
		}
		catch (KAON2Exception e) {
			// The KAON2Exception caught here is not chained into the new exception.
			throw new IllegalStateException("Internal error in creating query for testing satisfiability.");
		}
	}
		
	/**
	 * When the engine is garbage collected, this detaches the listener and drops cached state.
	 */
	protected void finalize() {
		dispose();
	}

	public Ontology getOntology() {
		return m_ontology;
	}
	
	public void interrupt() {
		m_interruptFlag.interrupt();
	}
	
	protected int getOntologyVersionCounter() {
		return m_ontologyVersionCounter;
	}
	
	/**
	 * Each accepted setting bumps m_ontologyVersionCounter at the end; an unknown name or a
	 * wrongly typed value throws before the bump and leaves the setting unchanged. Boolean
	 * settings need a real Boolean instance, so the string "true" is rejected.
	 */
	public synchronized void setParameter(String name, Object value) {
		if ("decomposeEqualities".equals(name)) {
			if (!(value instanceof Boolean))
				throw new IllegalArgumentException("The value of the 'decomposeEqualities' parameter should be a java.lang.Boolean instance.");
			m_decomposeEqualities=((Boolean)value).booleanValue();
		}
		else if ("useContextualLiteralCutting".equals(name)) {
			if (!(value instanceof Boolean))
				throw new IllegalArgumentException("The value of the 'useContextualLiteralCutting' parameter should be a java.lang.Boolean instance.");
			m_useContextualLiteralCutting=((Boolean)value).booleanValue();
		}
		else if ("useMagicSets".equals(name)) {
			if (!(value instanceof Boolean))
				throw new IllegalArgumentException("The value of the 'useMagicSets' parameter should be a java.lang.Boolean instance.");
			m_useMagicSets=((Boolean)value).booleanValue();
		}
		else if ("selectionFunction".equals(name)) {
			// Values are compared with equals, so only the three exact strings are accepted; null
			// or any other object throws.
			if ("empty".equals(value))
				m_selectionFunction=EmptySelectionFunction.INSTANCE;
			else if ("greedy".equals(value))
				m_selectionFunction=GreedySelectionFunction.INSTANCE;
			else if ("largerPrecedence".equals(value))
				m_selectionFunction=LargerPrecedenceSelectionFunction.INSTANCE;
			else
				throw new IllegalArgumentException("The value of the 'selectionFunction' parameter should be 'empty', or 'greedy'.");
		}
		else if ("predicateOrdering".equals(name)) {
			// The three accepted strings map one-to-one to the enum constants that getParameter
			// reports back.
			if ("moreFrequentAreLarger".equals(value))
				m_predicateOrdering=AxiomClausifier.PredicateOrdering.MORE_FREQUENT_ARE_LARGER;
			else if ("moreFrequentAreSmaller".equals(value))
			    m_predicateOrdering=AxiomClausifier.PredicateOrdering.MORE_FREQUENT_ARE_SMALLER;
			else if ("none".equals(value))
			    m_predicateOrdering=AxiomClausifier.PredicateOrdering.NONE;
			else
				throw new IllegalArgumentException("The value of the 'predicateOrder' parameter should be 'none', 'ascendingFrequency', or 'descendingFrequency'.");
			// to prevent potential errors, we need to clear the state - the previous results might be incorrect because the new parameter has been used
			clearState();
		}
		else if ("datalogMonitor".equals(name)) {
			if (!(value instanceof DatalogMonitor))
				throw new IllegalArgumentException("The value of the 'datalogMonitor' parameter should be a DatalogMonitor instance.");
			m_datalogMonitor=(DatalogMonitor)value;
		}
		else if ("reasonerMonitor".equals(name)) {
			if (!(value instanceof ReasonerMonitor))
				throw new IllegalArgumentException("The value of the 'reasonerMonitor' parameter should be a ReasonerMonitor instance.");
			m_reasonerMonitor=(ReasonerMonitor)value;
		}
		else if ("theoremProverMonitor".equals(name)) {
			if (!(value instanceof TheoremProverMonitor))
				throw new IllegalArgumentException("The value of the 'theoremProverMonitor' parameter should be a TheoremProverMonitor instance.");
			m_theoremProverMonitor=(TheoremProverMonitor)value;
		}
		else if ("clausificationListener".equals(name)) {
			if (!(value instanceof ClausificationListener))
				throw new IllegalArgumentException("The value of the 'clausificationListener' parameter should be a TheoremProverMonitor instance.");
			m_clausificationListener=(ClausificationListener)value;
		}
		else
			throw new IllegalArgumentException("Parameter with name '"+name+"' not supported.");
		m_ontologyVersionCounter++;
	}
	
	/**
	 * Unknown names return null instead of throwing, unlike setParameter; booleans come back as
	 * the shared Boolean constants.
	 */
	public synchronized Object getParameter(String name) {
		if ("decomposeEqualities".equals(name))
			return (m_decomposeEqualities?Boolean.TRUE:Boolean.FALSE);
		else if ("useContextualLiteralCutting".equals(name))
			return (m_useContextualLiteralCutting?Boolean.TRUE:Boolean.FALSE);
		else if ("useMagicSets".equals(name))
			return (m_useMagicSets?Boolean.TRUE:Boolean.FALSE);
		else if ("selectionFunction".equals(name)) {
			// Any selection function other than the empty and larger-precedence ones is reported
			// as "greedy".
			if (m_selectionFunction instanceof EmptySelectionFunction)
				return "empty";
			else if (m_selectionFunction instanceof LargerPrecedenceSelectionFunction)
				return "largerPrecedence";
			else
				return "greedy";
		}
		else if ("predicateOrdering".equals(name)) {
		    // NONE, and any constant not listed, falls through the switch to "none".
		    switch (m_predicateOrdering) {
		        case MORE_FREQUENT_ARE_LARGER: return "moreFrequentAreLarger";
		        case MORE_FREQUENT_ARE_SMALLER: return "moreFrequentAreSmaller";
		    }
		    return "none";
		}
		else if ("datalogMonitor".equals(name))
			return m_datalogMonitor;
		else if ("reasonerMonitor".equals(name))
			return m_reasonerMonitor;
		else if ("theoremProverMonitor".equals(name))
			return m_theoremProverMonitor;
		else if ("clausificationListener".equals(name))
			return m_clausificationListener;
		else
			return null;
	}
	
	/**
	 * Each target overwrites the one monitor field of its group, so enabling "reasonerDLV"
	 * replaces an earlier "reasoner" tracer. Disabling any target of a group clears whichever
	 * tracer of that group is active. The writer is not used by the GUI target, and unlike
	 * setParameter this does not bump the version counter.
	 */
	public synchronized void setTrace(String target, boolean enable, PrintWriter writer, Namespaces namespaces) {
		if ("queryAnswering".equals(target)) {
			if (enable)
				m_datalogMonitor=new PrintQueryAnswering(writer,namespaces);
			else
				m_datalogMonitor=null;
		}
		else if ("queryAnsweringGUI".equals(target)) {
			if (enable)
				m_datalogMonitor=new QueryTracePane.DatalogDebugger(namespaces,null);
			else
				m_datalogMonitor=null;
		}
		else if ("queryAnsweringSQL".equals(target)) {
			if (enable)
				m_datalogMonitor=new PrintQueryAnsweringSQL(writer);
			else
				m_datalogMonitor=null;
		}
		else if ("reasoner".equals(target)) {
			if (enable)
				m_reasonerMonitor=new PrintReasoning(writer,namespaces);
			else
				m_reasonerMonitor=null;
		}
		else if ("reasonerDLV".equals(target)) {
			if (enable)
				m_reasonerMonitor=new PrintReasoningDLV(writer,namespaces);
			else
				m_reasonerMonitor=null;
		}
		else if ("reasonerOntobroker".equals(target)) {
			if (enable)
				m_reasonerMonitor=new PrintReasoningOntobroker(writer,namespaces);
			else
				m_reasonerMonitor=null;
		}
		else if ("theoremProver".equals(target)) {
			if (enable)
				m_theoremProverMonitor=new PrintTheoremProving(writer,namespaces);
			else
				m_theoremProverMonitor=null;
		}
		else if ("clausification".equals(target)) {
			if (enable)
				m_clausificationListener=new PrintClausification(writer,namespaces);
			else
				m_clausificationListener=null;
		}
		else if ("clausificationSPASS".equals(target)) {
			if (enable)
				m_clausificationListener=new PrintClausificationSPASS(writer,namespaces);
			else
				m_clausificationListener=null;
		}
		else if ("clausificationTPTP".equals(target)) {
			if (enable)
				m_clausificationListener=new PrintClausificationTPTP(writer,namespaces);
			else
				m_clausificationListener=null;
		}
		else
			throw new IllegalArgumentException("Invalid trace target '"+target+"'.");
	}

	/**
	 * Detaches from the ontology and drops all cached state; it is reached from finalize and from
	 * the listener when the ontology closes, so it can run more than once.
	 */
	public synchronized void dispose() {
		m_ontology.removeOntologyListener(m_ontologyListener);
		clearState();
		m_ontologyVersionCounter=-1;
	}
	
	/**
	 * The transaction is ended in finally even when saturation throws; every public reasoning
	 * method here follows this same pattern.
	 */
	public synchronized boolean isTBoxRBoxSatisfiable() throws KAON2Exception,InterruptedException {
		TransactionID txn=m_ontology.startTransaction(true,true);
		try {
			return isTBoxRBoxSatisfiableNoTransaction();
		}
		finally {
			m_ontology.endTransaction(txn);
		}
	}

	/**
	 * Saturates or incrementally extends the cached TBox/RBox clauses, then reports satisfiable
	 * unless the empty clause was derived.
	 */
	protected boolean isTBoxRBoxSatisfiableNoTransaction() throws KAON2Exception,InterruptedException {
		m_interruptFlag.clear();
		ensureTBoxRBoxSaturated();
		return !m_workedOffTBoxRBoxClauses.containsEmptyClause();
	}

	public synchronized boolean subsumedBy(Description subDescription, Description superDescription) throws KAON2Exception, InterruptedException {
		TransactionID txn=m_ontology.startTransaction(true,true);
		try {
			return subsumedByNoTransaction(subDescription,superDescription);
		}
		finally {
			m_ontology.endTransaction(txn);
		}
	}
	
	/**
	 * Decides subsumption by refutation: it asserts a fixed individual into subDescription and
	 * into the objectNot of superDescription, and a contradiction means no such individual can
	 * exist. Example: with A subclass of B in the TBox, testing A against B adds A(i) and
	 * not-B(i), which together with the TBox clause resolve to the empty clause, so the result is
	 * true.
	 */
	protected boolean subsumedByNoTransaction(Description subDescription, Description superDescription) throws KAON2Exception, InterruptedException {
		m_interruptFlag.clear();
		if (!isTBoxRBoxSatisfiableNoTransaction())
			// unsatisfiable ontology => everything subsumes everything else
			return true;

		// Every test uses this same individual name; the finally block below removes the test
		// clauses so tests do not see each other's.
		Individual dummyIndividual=KAON2Manager.factory().individual("$i$");
		List<Axiom> axioms=new ArrayList<Axiom>();
		axioms.add(KAON2Manager.factory().classMember(subDescription,dummyIndividual));
		axioms.add(KAON2Manager.factory().classMember(KAON2Manager.factory().objectNot(superDescription),dummyIndividual));

		TheoremProver theoremProver=getTemporaryTaskTheoremProver();
		try {
			// The clausifier writes into the temporary prover's clause manager and unprocessed
			// queue, receives new DescriptionManager and ClausificationState objects constructed
			// from the cached ones rather than the cached objects themselves, and uses no
			// predicate ordering.
			AxiomClausifier clausifier=new AxiomClausifier(
				m_interruptFlag,
				getTermFactory(),
				((OWLWorkedOffClauses)theoremProver.getWorkedOffClauses()).getOWLClauseManager(),
				new DescriptionManager(m_descriptionManager),
				m_propertyManager,
				new ClausificationState(m_clausificationState),
				new PutToUnprocessedClauses(theoremProver.getUnprocessedClauses()),
				AxiomClausifier.PredicateOrdering.NONE
			);
			clausifier.clausify(axioms,true);
			// Inside try, so the finally below empties both clause sets of the temporary prover
			// even when the test throws or is interrupted.
			return theoremProver.isUnsatisfiable();
		}
		finally {
			theoremProver.getUnprocessedClauses().clear();
			theoremProver.getWorkedOffClauses().clear();
		}
	}
	
	public synchronized boolean equivalent(Description first, Description second) throws KAON2Exception, InterruptedException {
		TransactionID txn=m_ontology.startTransaction(true,true);
		try {
			return equivalentNoTransaction(first,second);
		}
		finally {
			m_ontology.endTransaction(txn);
		}
	}
	
	/**
	 * Equivalence is mutual subsumption; a false first direction returns at once. The second
	 * direction goes through the public subsumedBy, which opens its own transaction.
	 */
	protected boolean equivalentNoTransaction(Description first, Description second) throws KAON2Exception, InterruptedException {
		m_interruptFlag.clear();
		// first check subsumption
		if (!subsumedByNoTransaction(first,second)) return false;
		// now check the opposite direction of subsumption
		return subsumedBy(second,first);		
	}
	
	public synchronized boolean isSatisfiable(Description description) throws KAON2Exception, InterruptedException {
		TransactionID txn=m_ontology.startTransaction(true,true);
		try {
			return isSatisfiableNoTransaction(description);
		}
		finally {
			m_ontology.endTransaction(txn);
		}
	}
	
	/**
	 * Satisfiable when asserting a fixed individual into the description leads the prover to no
	 * contradiction with the saturated TBox/RBox clauses; the result is the negation of the
	 * refutation outcome.
	 */
	protected boolean isSatisfiableNoTransaction(Description description) throws KAON2Exception, InterruptedException {
		m_interruptFlag.clear();
		// This calls the public isTBoxRBoxSatisfiable, which opens its own transaction.
		if (!isTBoxRBoxSatisfiable())
			// unsatisfiable ontology => everything is unsatisfiable
			return false;

		Individual dummyIndividual=KAON2Manager.factory().individual("$i$");
		// A single class assertion is enough here, whereas subsumedByNoTransaction adds a second
		// one for the complement.
		Collection<Axiom> axioms=Collections.singleton((Axiom)KAON2Manager.factory().classMember(description,dummyIndividual));
		
		TheoremProver theoremProver=getTemporaryTaskTheoremProver();
		try {
			AxiomClausifier clausifier=new AxiomClausifier(
				m_interruptFlag,
				getTermFactory(),
				((OWLWorkedOffClauses)theoremProver.getWorkedOffClauses()).getOWLClauseManager(),
				new DescriptionManager(m_descriptionManager),
				m_propertyManager,
				new ClausificationState(m_clausificationState),
				new PutToUnprocessedClauses(theoremProver.getUnprocessedClauses()),
				AxiomClausifier.PredicateOrdering.NONE
			);
			clausifier.clausify(axioms,true);
			return !theoremProver.isUnsatisfiable();
		}
		finally {
			theoremProver.getUnprocessedClauses().clear();
			theoremProver.getWorkedOffClauses().clear();
		}
	}
	
	/**
	 * Tests the whole ontology, assertions included, through query answering instead of the
	 * theorem prover: opening the prebuilt query either succeeds, giving true, or throws
	 * EmptyClauseException, giving false. Other exceptions propagate, and the query is closed in
	 * every case so it can be opened again.
	 */
	public synchronized boolean isSatisfiable() throws KAON2Exception, InterruptedException {
		try {
            m_isSatisfiableQuery.open();
            return true;
        }
        catch (EmptyClauseException e) {
            return false;
        }
        finally {
            m_isSatisfiableQuery.close();
        }
	}
	
	/**
	 * Built lazily inside a transaction and cached until clearState or an added non-ABox axiom
	 * nulls it.
	 */
	public synchronized SubsumptionHierarchy getSubsumptionHierarchy() throws KAON2Exception,InterruptedException {
		if (m_subsumptionHierarchy==null) {
			TransactionID txn=m_ontology.startTransaction(true,true);
			try {
				m_subsumptionHierarchy=new SubsumptionHierarchyStub(this);
			}
			finally {
				m_ontology.endTransaction(txn);
			}
		}
		return m_subsumptionHierarchy;
	}

	/**
	 * Builds rules with its own description manager, property manager, clause manager and state,
	 * using none of the cached saturation except the term factory. Steps: load non-ABox axioms,
	 * gather extra rules, clausify, saturate only when function symbols occur, translate to
	 * datalog, optionally add ABox clauses, optionally unfold, append the extra rules, and
	 * optionally add facts for generated predicates.
	 */
	protected ReductionResultsHolder getReductionToDisjunctiveDatalogNoTransaction(boolean includeABox, boolean unfold, boolean unfoldAllPredicates, boolean loadRules, Collection<Rule> queryRules) throws KAON2Exception,InterruptedException {
		m_interruptFlag.clear();
		
		DescriptionManager descriptionManager=new DescriptionManager("Q");
		Set<Axiom> axioms=new HashSet<Axiom>();
		Map<Description,OWLClass> definitions=new HashMap<Description,OWLClass>();
		// Loads non-ABox axioms and the complex descriptions of class assertions; the classes
		// generated for those descriptions are recorded in definitions, which later keeps them out
		// of unfolding and is returned to the caller.
		loadAxiomsFromAllOntologies(axioms,m_ontology,descriptionManager,true,true,false,definitions);
		PropertyManager propertyManager=new PropertyManager();
		
		// get the rules that are in the ontology, or that come from the query
		final List<SClause> clauses=new ArrayList<SClause>();
		List<Rule> additionalRules=new ArrayList<Rule>();
		appendTransitivityRulesFromAllOntologies(m_ontology,additionalRules);
		// Ontology rules and query rules have complex descriptions replaced through the same
		// description manager the clausifier uses.
		if (loadRules)
			loadRulesFromAllOntologies(m_ontology,descriptionManager,additionalRules);
		if (queryRules!=null) {
			for (Rule queryRule : queryRules)
				additionalRules.add(replaceNonAtomicConcepts(queryRule,descriptionManager));
		}
		
		// perform clausification
		ClausificationState clausificationState=new ClausificationState();
		OWLSClauseManager clauseManager=new OWLSClauseManager();
		// The listener collects every clause into the list; the list is read after this
		// clausification and again after the ABox pass below, which clears and refills it.
		AxiomClausifier clausifier=new AxiomClausifier(
			m_interruptFlag,
			getTermFactory(),
			clauseManager,
			descriptionManager,
			propertyManager,
			clausificationState,
			new ClausificationListenerStub() {
				protected void consumeClause(SClause clause) {
					clauses.add(clause);
				}
			},
			m_predicateOrdering
		);
		clausifier.clausify(axioms,true);
		
		final ReductionToDatalog datalog;
		
		// if the ontology has function symbols, we first need to perform decomposition
		if (clausificationState.hasFunctionSymbols()) {
			// The clauses are saturated together with the decomposition definition clauses in a
			// separate worked-off set; a derived empty clause raises EmptyClauseException, and
			// only the saturated set is translated.
			OWLWorkedOffClauses decompositionWOC=new OWLWorkedOffClauses(getTermFactory(),clauseManager);
			clausifier.generateDecompositionDefinitionClauses(decompositionWOC.getDefinitionPredicateManager());
			// saturate the decomposed clauses
			UnprocessedClauses uc=new SimpleUnprocessedClauses();
			for (SClause clause : clauses)
				uc.addClause(clause);
			TheoremProver theoremProver=getTheoremProver(uc,decompositionWOC);
			theoremProver.saturate();
			if (decompositionWOC.containsEmptyClause())
				throw new EmptyClauseException();
			// now translate the saturation of the decomposed ontology to datalog
			datalog=new ReductionToDatalog(m_interruptFlag,getTermFactory(),clausificationState.hasAtMostRestrictions());
			datalog.addClauses(decompositionWOC);
		}
		else {
			// Without function symbols the clauses go straight into the translation with no
			// saturation.
			datalog=new ReductionToDatalog(m_interruptFlag,getTermFactory(),clausificationState.hasAtMostRestrictions());
			for (SClause clause : clauses)
				datalog.addClause(clause);
		}

		// add the assertions to the datalog program, if the flag was set
		if (includeABox) {
			// Reuses the axiom set and clause list: only ABox axioms are loaded this time, since
			// descriptions were processed above, and their clauses come from the same clausifier
			// and enter the translation unsaturated.
			axioms.clear();
			clauses.clear();
			loadAxiomsFromAllOntologies(axioms,m_ontology,descriptionManager,false,false,true,definitions);
			clausifier.clausify(axioms,true);
			for (SClause clause : clauses)
				datalog.addClause(clause);
		}
		
		List<Rule> rules=datalog.getRules();
		
		// unfold the DatalogRules if the flag was set
		if (unfold) {
			// Unfolding replaces the contents of the rule list in place with the unfolded rules.
			RuleUnfolding unfolding=new RuleUnfolding();
			// we cannot perform unfolding on concepts whose names have been generated by the clausifier
			if (!unfoldAllPredicates)
				unfolding.addNotEligiblePredicates(definitions.values());
			for (Rule rule : rules)
				unfolding.addRule(rule);
			rules.clear();
			rules.addAll(unfolding.unfoldRules(true));
		}
		
		// finally, add the additional rules to the program
		// if the ontology had at-most number restrictions, the new rules are normalized and made DL-safe
		if (clausificationState.hasAtMostRestrictions()) {
			// Rules for which normalize returns null are dropped; every other one is added in its
			// DL-safe form rather than as written.
			for (Rule rule : additionalRules) {
				rule=rule.normalize();
				if (rule!=null)
					rules.add(rule.getDLSafeVersion());
			}
		}
		else
			rules.addAll(additionalRules);
		
		// need to load the extension of new predicates in the translation if the flag was set
		if (includeABox)
			loadExtensionsOfNewPredicatesInTranslation(rules);
		
		// The definitions map is returned alongside the rules.
		return new ReductionResultsHolder(rules,definitions);
	}

	/**
	 * The public form passes no query rules and returns only the rules, not the definitions map.
	 */
	public synchronized List<Rule> getReductionToDisjunctiveDatalog(boolean includeABox, boolean unfold, boolean unfoldAllPredicates, boolean loadRules) throws KAON2Exception,InterruptedException {
		TransactionID txn=m_ontology.startTransaction(true,true);
		try {
			return getReductionToDisjunctiveDatalogNoTransaction(includeABox,unfold,unfoldAllPredicates,loadRules,null).m_rules;
		}
		finally {
			m_ontology.endTransaction(txn);
		}
	}

	public synchronized List<Rule> getReductionToDLP(boolean includeABox, boolean unfold, boolean unfoldAllPredicates, boolean loadRules) throws KAON2Exception,InterruptedException {
		TransactionID txn=m_ontology.startTransaction(true,true);
		try {
			return getReductionToDLPNoTransaction(includeABox,unfold,unfoldAllPredicates,loadRules);
		}
		finally {
			m_ontology.endTransaction(txn);
		}
	}
	
	/**
	 * Translates clauses straight to datalog without saturation, accepting a clause only if its
	 * terms are shallow enough. With includeABox the assertions are loaded together with the TBox,
	 * so their clauses pass the same check.
	 */
	protected List<Rule> getReductionToDLPNoTransaction(boolean includeABox, boolean unfold, boolean unfoldAllPredicates, boolean loadRules) throws KAON2Exception,InterruptedException {
		m_interruptFlag.clear();
		
		DescriptionManager descriptionManager=new DescriptionManager("Q");
		Set<Axiom> axioms=new HashSet<Axiom>();
		Map<Description,OWLClass> definitions=new HashMap<Description,OWLClass>();
		loadAxiomsFromAllOntologies(axioms,m_ontology,descriptionManager,true,true,includeABox,definitions);
		// get rules from the ontology
		List<Rule> rules=new ArrayList<Rule>();
		if (loadRules)
			loadRulesFromAllOntologies(m_ontology,descriptionManager,rules);
		PropertyManager propertyManager=new PropertyManager();
		
		// A one-element array because the anonymous listener can only capture effectively final
		// locals yet must record a failure.
		final boolean[] isInDLP={true};
		final ReductionToDatalog reductionToDatalog=new ReductionToDatalog(m_interruptFlag,getTermFactory(),false);

		// perform clausification
		ClausificationState clausificationState=new ClausificationState();
		OWLSClauseManager clauseManager=new OWLSClauseManager();
		AxiomClausifier clausifier=new AxiomClausifier(
			m_interruptFlag,
			getTermFactory(),
			clauseManager,
			descriptionManager,
			propertyManager,
			clausificationState,
			new ClausificationListenerStub() {
				public void consumeClause(SClause clause) {
					boolean notDLP=false;
					// An equality-encoded literal may have a first term of depth at most 1, and
					// any other literal needs depth 0 in both terms; for example, a non-equality
					// literal whose second term has depth 1 marks the whole clause as outside DLP.
					for (int i=0;i<clause.getNumberOfLiterals() && !notDLP;i++) {
						SLiteral literal=clause.getLiteral(i);
						if (literal.isEqualityEncodedPredicate()) {
							if (literal.getFirstTerm().getDepth()>1)
								notDLP=true;
						}
						else if (literal.getFirstTerm().getDepth()>0 || literal.getSecondTerm().getDepth()>0)
							notDLP=true;
					}
					// A failing clause is not translated, but clausification continues; the
					// exception is thrown only after all axioms have been processed.
					if (notDLP)
						isInDLP[0]=false;
					else
						reductionToDatalog.addClause(clause);
				}
			},
			m_predicateOrdering
		);
		clausifier.clausify(axioms,false);
		
		if (!isInDLP[0])
			throw new KAON2Exception("The ontology is not in the DLP fragment.");
		rules=reductionToDatalog.getRules();
		
		// add the transitivity rules
		appendTransitivityRulesFromAllOntologies(m_ontology,rules);
		
		// unfold the DatalogRules if the flag was set
		if (unfold) {
			RuleUnfolding unfolding=new RuleUnfolding();
			// we cannot perform unfolding on concepts whose names have been generated by the clausifier
			if (!unfoldAllPredicates)
				unfolding.addNotEligiblePredicates(definitions.values());
			for (Rule rule : rules)
				unfolding.addRule(rule);
			rules.clear();
			rules.addAll(unfolding.unfoldRules(true));
		}
		
		// need to load the extension of new predicates in the translation if the flag was set
		if (includeABox)
			loadExtensionsOfNewPredicatesInTranslation(rules);
		
		return rules;
	}
	
	/**
	 * Gives the generated S_ predicates and the hu predicate ground facts: it scans every rule
	 * literal, then enumerates all named objects of the ontology and emits facts for each
	 * individual. Example: two individuals, one S_ predicate and hu present yield per individual
	 * one hu fact, one hu fact for the new constant and one predicate fact, six facts in all.
	 */
	protected void loadExtensionsOfNewPredicatesInTranslation(List<Rule> rules) throws KAON2Exception,InterruptedException {
		boolean containsHu=false;
		Set<NonOWLPredicate> atomicConcepts=new HashSet<NonOWLPredicate>();
		for (Rule rule : rules) {
			for (int i=0;i<rule.getHeadLength();i++)
				if (loadExtensionsOfNewPredicatesInTranslationProcessLiteral(rule.getHeadLiteral(i),atomicConcepts))
					containsHu=true;
			for (int i=0;i<rule.getBodyLength();i++)
				if (loadExtensionsOfNewPredicatesInTranslationProcessLiteral(rule.getBodyLiteral(i),atomicConcepts))
					containsHu=true;
		}
		// Both arrays are filled by iterating the same unmodified set, so position i of iteration
		// and of conceptPredicates refers to the same predicate.
		NonOWLPredicate[] conceptPredicates=new NonOWLPredicate[atomicConcepts.size()];
		atomicConcepts.toArray(conceptPredicates);
		int[] iteration=new int[atomicConcepts.size()];
		int index=0;
		for (NonOWLPredicate predicate : atomicConcepts) {
			String uri=predicate.getURI();
			// The text after the prefix and one further character is parsed as an int; a name not
			// of that form throws NumberFormatException.
			String substr=uri.substring("http://kaon2.semanticweb.org/internal#S_".length()+1);
			iteration[index++]=Integer.parseInt(substr);
		}
		// When neither hu nor generated predicates occur, no query runs and the rules stay
		// unchanged.
		if (containsHu || !atomicConcepts.isEmpty()) {
			QueryStub query=(QueryStub)createQuery(KAON2Manager.factory().namedObjects());
			try {
				// Opened without a transaction; the public callers already hold one.
				query.openNoTransaction();
				// The same array is read on each pass of the loop after next(); entries whose
				// first value is not an Individual produce no facts.
				Object[] tuple=query.tupleBuffer();
				while (!query.afterLast()) {
					if (tuple[0] instanceof Individual) {
						Individual individual=(Individual)tuple[0];
						if (containsHu)
							rules.add(KAON2Manager.factory().rule(
			                       KAON2Manager.factory().literal(true,KAON2Manager.factory().hu(),individual),NO_LITERALS));
						for (int i=0;i<iteration.length;i++) {
							int it=iteration[i];
							// Each generated constant pairs the number parsed from the predicate
							// name with the individual.
							NewConstantsExtensionalDatabase.NewConstant newConstant=new NewConstantsExtensionalDatabase.NewConstant(it,individual);
							if (containsHu)
								rules.add(KAON2Manager.factory().rule(
									KAON2Manager.factory().literal(true,KAON2Manager.factory().hu(),KAON2Manager.factory().constant(newConstant)),NO_LITERALS));
							rules.add(KAON2Manager.factory().rule(
								KAON2Manager.factory().literal(true,conceptPredicates[i],individual,KAON2Manager.factory().constant(newConstant)),NO_LITERALS));
						}
					}	
					query.next();
				}
			}
			finally {
				// Disposed in finally, so the query is released even when building a rule throws.
				query.dispose();
			}
		}
	}
	
	/**
	 * Returns true only for the hu predicate; generated S_ predicates are collected into the set
	 * and return false, as does every other predicate.
	 */
	protected boolean loadExtensionsOfNewPredicatesInTranslationProcessLiteral(Literal literal,Set<NonOWLPredicate> atomicConcepts) {
		Predicate p=literal.getPredicate();
		if (KAON2Manager.factory().hu().equals(p))
			return true;
		else if (p instanceof NonOWLPredicate && ((NonOWLPredicate)p).getURI().startsWith("http://kaon2.semanticweb.org/internal#S_")) {
			atomicConcepts.add((NonOWLPredicate)p);
			return false;
		}
		return false;
	}
    
	/**
	 * The root ontology is processed first, then each ontology returned by
	 * getAllImportedOntologies.
	 */
	protected void appendTransitivityRulesFromAllOntologies(Ontology ontology, List<Rule> rules) throws KAON2Exception {
		appendTransitivityRulesFromOntology(ontology,rules);
		for (Ontology importedOntology : ontology.getAllImportedOntologies())
			appendTransitivityRulesFromOntology(importedOntology,rules);
	}

	protected void appendTransitivityRulesFromOntology(Ontology ontology, List<Rule> rules) throws KAON2Exception {
		// attribute 4 selects the transitive properties
		Cursor<ObjectPropertyAttribute> transitiveAttributes=ontology.createAxiomRequest(ObjectPropertyAttribute.class)
			.addCondition("attribute",4)
		.openCursor();
		try {
			while (transitiveAttributes.hasNext()) {
				ObjectProperty transitiveProperty=transitiveAttributes.next().getObjectProperty();
				// Example: for transitive property R the added rule is R(X,Z) :- R(X,Y), R(Y,Z);
				// new variable objects are made for each property, always with the same names.
				Variable x=KAON2Manager.factory().variable("X");
				Variable y=KAON2Manager.factory().variable("Y");
				Variable z=KAON2Manager.factory().variable("Z");
				rules.add(KAON2Manager.factory().rule(
					KAON2Manager.factory().literal(true,transitiveProperty,x,z),
					new Formula[] { 
						KAON2Manager.factory().literal(true,transitiveProperty,x,y),
						KAON2Manager.factory().literal(true,transitiveProperty,y,z) 
					}
				));
			}
		}
		finally {
			transitiveAttributes.close();
		}
	}
	
	/**
	 * The additional rules array is cloned before it reaches the query; a null array throws
	 * NullPointerException here, whereas the list overload accepts null.
	 */
	public synchronized Query createQuery(Formula queryFormula, Variable[] distinguishedVariables, Formula[] additionalRules, Literal[] template) throws KAON2Exception {
		return new QueryStub(this,queryFormula,distinguishedVariables,additionalRules.clone(),template);
	}
	
	/**
	 * Null additionalRules or template stay null after conversion, while a null
	 * distinguishedVariables list throws NullPointerException.
	 */
	public synchronized Query createQuery(Formula queryFormula, List<Variable> distinguishedVariables, List<? extends Formula> additionalRules, List<Literal> template) throws KAON2Exception {
		Variable[] distinguishedVariablesArray=new Variable[distinguishedVariables.size()];
		distinguishedVariables.toArray(distinguishedVariablesArray);
		Formula[] additionalRulesArray;
		if (additionalRules==null)
			additionalRulesArray=null;
		else {
			additionalRulesArray=new Formula[additionalRules.size()];
			additionalRules.toArray(additionalRulesArray);
		}
		Literal[] templateArray;
		if (template==null)
			templateArray=null;
		else {
			templateArray=new Literal[template.size()];
			template.toArray(templateArray);
		}
		return new QueryStub(this,queryFormula,distinguishedVariablesArray,additionalRulesArray,templateArray);
	}
	
	/**
	 * Conjoins the formulae into one query with no extra rules and no template; the list overload
	 * below does the same after converting the variables.
	 */
	public synchronized Query createQuery(Formula[] queryFormulae, Variable[] distinguishedVariables) throws KAON2Exception {
		return createQuery(
			KAON2Manager.factory().conjunction(queryFormulae),
			distinguishedVariables,
			NO_FORMULAE,
			null
		);
	}
	
	public synchronized Query createQuery(List<? extends Formula> queryFormulae, List<Variable> distinguishedVariables) throws KAON2Exception {
		Variable[] distinguishedVariablesArray=new Variable[distinguishedVariables.size()];
		distinguishedVariables.toArray(distinguishedVariablesArray);
		return createQuery(
			KAON2Manager.factory().conjunction(queryFormulae),
			distinguishedVariablesArray,
			NO_FORMULAE,
			null
		);
	}
	
	/**
	 * Retrieves every tuple of a predicate: for arity 2 the query is p(X0,X1) with both variables
	 * distinguished in that order, and arity 0 gives a literal without arguments and no
	 * distinguished variables.
	 */
	public synchronized Query createQuery(Predicate atomicQueryPredicate) throws KAON2Exception {
		Term[] arguments=new Term[atomicQueryPredicate.getArity()];
		Variable[] distinguishedVariables=new Variable[atomicQueryPredicate.getArity()];
		for (int i=atomicQueryPredicate.getArity()-1;i>=0;i--) {
			Variable variable=KAON2Manager.factory().variable("X"+i);
			arguments[i]=variable;
			distinguishedVariables[i]=variable;
		}
		return createQuery(
			KAON2Manager.factory().literal(true,atomicQueryPredicate,arguments),
			distinguishedVariables,
			NO_FORMULAE,
			null
		);
	}
	
	/**
	 * Parses the string against this ontology inside a transaction ended in finally, then applies
	 * the distinct flag, sort order, limit and offset from the parse result to the created query.
	 */
	public synchronized Query createQuerySPARQL(Namespaces namespaces,String queryString) throws KAON2Exception {
		TransactionID txn=m_ontology.startTransaction(true,true);
		Query query;
		try {
			try {
				SPARQLParser.QueryHolder queryHolder=new SPARQLParser(new StringReader(queryString)).Query(m_ontology,namespaces);
				// A FROM clause naming another ontology URI is rejected; a query without FROM is
				// accepted.
				if (queryHolder.m_from!=null && !m_ontology.getOntologyURI().equals(queryHolder.m_from))
					throw new KAON2Exception("Cannot query ontology with URI '"+queryHolder.m_from+"'.");
				List<Literal> template=null;
				// Only CONSTRUCT queries get a template; for every other query type it stays null.
				if (queryHolder.m_queryType==SPARQLParser.QueryType.CONSTRUCT)
					template=queryHolder.m_constructPattern;		
				query=createQuery(
					KAON2Manager.factory().conjunction(queryHolder.m_queryLiterals),
					queryHolder.m_distinguishedVariables,
					queryHolder.m_additionalRules,
					template
				);
				query.setDistinct(queryHolder.m_distinct);
				if (!queryHolder.m_sortVariables.isEmpty()) {
					// Example: distinguished variables [?a, ?b], sort variables [?b, ?a] with
					// directions [true, false] give sortIndexes [1, 0] with an ascending then a
					// descending comparator.
					int[] sortIndexes=new int[queryHolder.m_sortVariables.size()];
					Comparator<?>[] comparators=new Comparator<?>[sortIndexes.length];
					for (int i=0;i<queryHolder.m_sortVariables.size();i++) {
						Variable variable=queryHolder.m_sortVariables.get(i);
						// only distinguished variables can be used for sorting
						sortIndexes[i]=queryHolder.m_distinguishedVariables.indexOf(variable);
						if (sortIndexes[i]==-1)
							throw new KAON2Exception("Variable '"+variable.getVariableName()+"' is not among distinguished ones, so it cannot be used for sorting.");
						if (queryHolder.m_sortDirection.get(i).booleanValue())
							comparators[i]=QueryStub.NaturalComparatorAscending.INSTANCE;
						else
							comparators[i]=QueryStub.NaturalComparatorDescending.INSTANCE;
					}
					query.sortResults(sortIndexes,comparators);
				}
				// A limit of 0 is applied, because only negative values mean no limit; the offset
				// is applied only when positive.
				if (queryHolder.m_limit>=0)
					query.setLimit(queryHolder.m_limit);
				if (queryHolder.m_offset>0)
					query.setOffset(queryHolder.m_offset);
				return query;
			}
			catch (ParseException e) {
				// A KAON2Exception cause is rethrown unchanged, a NumberFormatException cause
				// becomes "Invalid number.", and anything else, like the token errors below, is
				// wrapped as a general parsing error.
				if (e.getCause() instanceof KAON2Exception)
					throw (KAON2Exception)e.getCause();
				else if (e.getCause() instanceof NumberFormatException)
					throw new KAON2Exception("Invalid number.",e.getCause());
				else
					throw new KAON2Exception("Error in parsing query.",e);
			}
			catch (TokenMgrError e) {
				throw new KAON2Exception("Error in parsing query.",e);
			}
		}
		finally {
			m_ontology.endTransaction(txn);
		}
	}

	/**
	 * Created lazily and cached until clearState or an added non-ABox axiom nulls it.
	 */
	protected QueryAnswering getQueryAnswering() throws KAON2Exception,InterruptedException {
		if (m_queryAnswering==null)
			m_queryAnswering=new QueryAnswering(this);
		return m_queryAnswering;
	}
	
	/**
	 * The first call, or any call after clearState, builds the whole saturation; later calls only
	 * clausify the queued delta axioms into the existing set and saturate further, and either path
	 * drops the temporary prover. A KAON2Exception or interruption clears all cached state before
	 * rethrowing, so a partly saturated set is never reused and the next call rebuilds it in full.
	 */
	protected void ensureTBoxRBoxSaturated() throws KAON2Exception,InterruptedException {
		try {
			if (m_workedOffTBoxRBoxClauses==null) {
				m_temporaryTaskTheoremProver=null;
				m_descriptionManager=new DescriptionManager("Q");
				m_propertyManager=new PropertyManager();
				m_definitionsOfComplexABoxPredicates=new HashMap<Description,OWLClass>();
				Set<Axiom> axioms=new HashSet<Axiom>();
				// Loads only non-ABox axioms and the complex descriptions of class assertions;
				// assertions themselves are not part of this saturation.
				loadAxiomsFromAllOntologies(axioms,m_ontology,m_descriptionManager,true,true,false,m_definitionsOfComplexABoxPredicates);
				m_clausificationState=new ClausificationState();
				SimpleUnprocessedClauses unprocessedClauses=new SimpleUnprocessedClauses();
				m_workedOffTBoxRBoxClauses=new OWLWorkedOffClauses(getTermFactory());
				AxiomClausifier clausifier=new AxiomClausifier(
						m_interruptFlag,
						getTermFactory(),
						m_workedOffTBoxRBoxClauses.getOWLClauseManager(),
						m_descriptionManager,
						m_propertyManager,
						m_clausificationState,
						new PutToUnprocessedClauses(unprocessedClauses),
						m_predicateOrdering
				);
				clausifier.clausify(axioms,true);
				// Decomposition definition clauses are generated after clausification and
				// saturated together with the clausified axioms.
				clausifier.generateDecompositionDefinitionClauses(m_workedOffTBoxRBoxClauses.getDefinitionPredicateManager());
				getTheoremProver(unprocessedClauses,m_workedOffTBoxRBoxClauses).saturate();
			}
			else {
				if (!m_deltaTBoxRBoxAxioms.isEmpty()) {
					m_temporaryTaskTheoremProver=null;
					SimpleUnprocessedClauses unprocessedClauses=new SimpleUnprocessedClauses();
					AxiomClausifier clausifier=new AxiomClausifier(
						m_interruptFlag,
						getTermFactory(),
						m_workedOffTBoxRBoxClauses.getOWLClauseManager(),
						m_descriptionManager,
						m_propertyManager,
						m_clausificationState,
						new PutToUnprocessedClauses(unprocessedClauses),
						m_predicateOrdering
					);
					clausifier.clausify(m_deltaTBoxRBoxAxioms,true);
					// Cleared right after clausification, so the same axioms are not clausified a
					// second time on the next call.
					m_deltaTBoxRBoxAxioms.clear();
					clausifier.generateDecompositionDefinitionClauses(m_workedOffTBoxRBoxClauses.getDefinitionPredicateManager());
					getTheoremProver(unprocessedClauses,m_workedOffTBoxRBoxClauses).saturate();
				}
			}
		}
		catch (KAON2Exception e) {
			clearState();
			throw e;
		}
		catch (InterruptedException e) {
			clearState();
			throw e;
		}
	}
	
	/**
	 * Drops every cached structure so the next request rebuilds it; settings, monitors and the
	 * version counter are not touched.
	 */
	protected void clearState() {
		m_termFactory=null;
		m_workedOffTBoxRBoxClauses=null;
		m_definitionsOfComplexABoxPredicates=null;
		m_descriptionManager=null;
		m_propertyManager=null;
		m_clausificationState=null;
		m_queryAnswering=null;
		m_subsumptionHierarchy=null;
		m_temporaryTaskTheoremProver=null;
	}
	
	/**
	 * Created lazily; since clearState nulls it, a rebuild after clearState uses a new factory.
	 */
	protected TermFactory getTermFactory() {
		if (m_termFactory==null) m_termFactory=new TermFactory(4);
		return m_termFactory;
	}
		
	/**
	 * Loads from the ontology and then from every import into one collection, with one description
	 * manager and one definitions map for all of them.
	 */
	protected void loadAxiomsFromAllOntologies(Collection<Axiom> axioms,OntologyCore ontology,DescriptionManager descriptionManager,boolean processNotABoxAxioms,boolean processABoxDescriptions,boolean processABoxAxioms,Map<Description,OWLClass> definitionsOfComplexABoxPredicates) throws KAON2Exception,InterruptedException {
		loadAxiomsFromOntology(axioms,ontology,descriptionManager,processNotABoxAxioms,processABoxDescriptions,processABoxAxioms,definitionsOfComplexABoxPredicates);
		for (Ontology importedOntology : ontology.getAllImportedOntologies())
			loadAxiomsFromOntology(axioms,(OntologyCore)importedOntology,descriptionManager,processNotABoxAxioms,processABoxDescriptions,processABoxAxioms,definitionsOfComplexABoxPredicates);
	}
	
	/**
	 * Three flags choose what is loaded: processNotABoxAxioms for TBox/RBox axioms,
	 * processABoxAxioms for assertions, and processABoxDescriptions for the complex descriptions
	 * of class assertions. Example: ensureTBoxRBoxSaturated passes true, true, false, so only
	 * non-ABox axioms are collected and complex descriptions only get classes.
	 */
	protected void loadAxiomsFromOntology(Collection<Axiom> axioms,OntologyCore ontology,DescriptionManager descriptionManager,boolean processNotABoxAxioms,boolean processABoxDescriptions,boolean processABoxAxioms,Map<Description,OWLClass> definitionsOfComplexABoxPredicates) throws KAON2Exception,InterruptedException {
		if (processABoxDescriptions || processABoxAxioms)
			// first, we need to process object descriptions that occur in class assertions
			for (Description description : ontology.getComplexABoxDescriptionsNoTransaction())
				processABoxDescription(description,descriptionManager,definitionsOfComplexABoxPredicates);
		
		if (processNotABoxAxioms || processABoxAxioms) {
			// retrieve all axioms
			Request<Axiom> request=ontology.createAxiomRequest();
			// When assertions are wanted, every axiom is requested and loadAxiom drops the
			// non-ABox ones if processNotABoxAxioms is false.
			if (!processABoxAxioms)
				request.addCondition("skipABoxAxioms",Boolean.TRUE);
			Cursor<Axiom> cursor=request.openCursor();
			try {
				while (cursor.hasNext()) {
					Axiom axiom=cursor.next();
					loadAxiom(axioms,axiom,descriptionManager,processNotABoxAxioms,processABoxDescriptions,processABoxAxioms,definitionsOfComplexABoxPredicates);
					// Checked after each axiom, so a long load can be interrupted between axioms.
					m_interruptFlag.checkInterrupted();
				}
			}
			finally {
				cursor.close();
			}
		}
	}
	
	/**
	 * An assertion is kept only when processABoxAxioms is set, and a non-ABox axiom only when
	 * processNotABoxAxioms is set. A class assertion is rewritten to use a class: an assertion of
	 * A and B about a becomes an assertion of the class generated for that description, with the
	 * pair recorded in the map; other assertions are added unchanged.
	 */
	protected void loadAxiom(Collection<Axiom> axioms,Axiom axiom,DescriptionManager descriptionManager,boolean processNotABoxAxioms,boolean processABoxDescriptions,boolean processABoxAxioms,Map<Description,OWLClass> definitionsOfComplexABoxPredicates) throws KAON2Exception {
		if (isABoxAxiom(axiom)) {
			if (processABoxAxioms) {
				if (axiom instanceof ClassMember) {
					ClassMember classMember=(ClassMember)axiom;
					OWLClass concept=processABoxDescription(classMember.getDescription(),descriptionManager,definitionsOfComplexABoxPredicates);
					axioms.add(KAON2Manager.factory().classMember(concept,classMember.getIndividual()));
				}
				else
					axioms.add(axiom);
			}
		}
		else if (processNotABoxAxioms)
			axioms.add(axiom);
	}
	
	/**
	 * Atomic classes are returned as they are and not recorded; a complex description gets the
	 * class the manager gives for positive polarity, and the pair is put into the map, replacing
	 * any earlier entry for an equal description.
	 */
	protected OWLClass processABoxDescription(Description description,DescriptionManager descriptionManager,Map<Description,OWLClass> definitionsOfComplexABoxPredicates) {
		OWLClass concept;
		if (description instanceof OWLClass)
			concept=(OWLClass)description;
		else {
			concept=descriptionManager.getClassForPositivePolarity(description);
			definitionsOfComplexABoxPredicates.put(description,concept);
		}
		return concept;
	}
	
	/**
	 * Class, object property and data property assertions plus same and different individual
	 * axioms count as ABox; every other axiom counts as TBox or RBox.
	 */
	protected boolean isABoxAxiom(Axiom axiom) {
		return 
			axiom instanceof ClassMember ||
			axiom instanceof ObjectPropertyMember ||
			axiom instanceof DataPropertyMember ||
			axiom instanceof SameIndividual ||
			axiom instanceof DifferentIndividuals;
	}
	
	protected void loadRulesFromAllOntologies(Ontology ontology, DescriptionManager descriptionManager, Collection<Rule> rules) throws KAON2Exception,InterruptedException {
		loadRulesFromOntology(ontology,descriptionManager,rules);
		for (Ontology importedOntology : ontology.getAllImportedOntologies())
			loadRulesFromOntology(importedOntology,descriptionManager,rules);
	}
	
	/**
	 * Each rule has complex descriptions replaced and is normalized before it is added.
	 */
	protected void loadRulesFromOntology(Ontology ontology, DescriptionManager descriptionManager, Collection<Rule> rules) throws KAON2Exception,InterruptedException {
		Cursor<Rule> cursor=ontology.createAxiomRequest(Rule.class).openCursor();
		try {
			while (cursor.hasNext()) {
				Rule rule=replaceNonAtomicConcepts(cursor.next(),descriptionManager);
				rules.add(rule.normalize());
				m_interruptFlag.checkInterrupted();
			}
		}
		finally {
			cursor.close();
		}
	}
	
	/**
	 * Complex descriptions in the head are replaced by the class the manager gives for positive
	 * polarity, those in the body by the class for negative polarity. The formula arrays are
	 * fetched only on the first replacement, so an unchanged head or body is passed to
	 * replaceHeadOrBody as null; a rule with a complex head and an atomic body passes a null body.
	 */
	protected Rule replaceNonAtomicConcepts(Rule rule,DescriptionManager descriptionManager) {
		Formula[] head=null;
		for (int i=0;i<rule.getHeadLength();i++) {
			Literal literal=rule.getHeadLiteral(i);
			if (literal==null) continue;
			Predicate p=literal.getPredicate();
			if (p instanceof Description && !(p instanceof OWLClass)) {
				if (head==null) head=rule.getHeadFormulae();
				OWLClass newClass=descriptionManager.getClassForPositivePolarity((Description)p);
				head[i]=
					KAON2Manager.factory().literal(
						literal.isPositive(),
						newClass,
						literal.getArguments()
					);
			}
		}
		Formula[] body=null;
		for (int i=0;i<rule.getBodyLength();i++) {
			Literal literal=rule.getBodyLiteral(i);
			if (literal==null) continue;
			Predicate p=literal.getPredicate();
			if (p instanceof Description && !(p instanceof OWLClass)) {
				if (body==null) body=rule.getBodyFormulae();
				OWLClass newClass=descriptionManager.getClassForNegativePolarity((Description)p);
				body[i]=
					KAON2Manager.factory().literal(
						literal.isPositive(),
						newClass,
						literal.getArguments()
					);
			}
		}
		return rule.replaceHeadOrBody(head,body);
	}
	
	/**
	 * Each call builds a new prover over the given clause sets with the current inference and
	 * simplification rules, selection function and monitor, so a setting change shows up in the
	 * next prover created.
	 */
	protected TheoremProver getTheoremProver(UnprocessedClauses unprocessedClauses, WorkedOffClauses workedOffClauses) {
		return new TheoremProver(
			m_interruptFlag,
			getTermFactory(),
			OWLWorkedOffClauses.getOWLInferenceRules(m_decomposeEqualities),
			OWLWorkedOffClauses.getOWLSimplificationRules(m_useContextualLiteralCutting),
			m_selectionFunction,
			unprocessedClauses,
			workedOffClauses,
			m_theoremProverMonitor
		);
	}

	/**
	 * One prover is reused across tests until the saturated set changes;
	 * m_workedOffTBoxRBoxClauses must already be saturated, which callers ensure by checking
	 * TBox/RBox satisfiability first.
	 */
	protected TheoremProver getTemporaryTaskTheoremProver() {
		if (m_temporaryTaskTheoremProver==null)
			m_temporaryTaskTheoremProver=getTheoremProver(
				new SimpleUnprocessedClauses(),
				new OWLWorkedOffClauses(m_workedOffTBoxRBoxClauses)
			);
		return m_temporaryTaskTheoremProver;
	}

	/**
	 * Adds each clause to a prover's unprocessed queue before the stub forwards it to any tracing
	 * listener.
	 */
	protected class PutToUnprocessedClauses extends ClausificationListenerStub {
		protected final UnprocessedClauses m_unprocessedClauses;
		
		public PutToUnprocessedClauses(UnprocessedClauses unprocessedClauses) {
			m_unprocessedClauses=unprocessedClauses;
		}
		
		protected void consumeClause(SClause clause) {
			m_unprocessedClauses.addClause(clause);
		}
	}
	
	/**
	 * Adds each clause to a datalog translation before the stub forwards it to any tracing
	 * listener.
	 */
	protected class PutToReductionToDatalog extends ClausificationListenerStub {
		protected final ReductionToDatalog m_reductionToDatalog;
		
		public PutToReductionToDatalog(ReductionToDatalog reductionToDatalog) {
			m_reductionToDatalog=reductionToDatalog;
		}
		
		protected void consumeClause(SClause clause) {
			m_reductionToDatalog.addClause(clause);
		}
	}

	/**
	 * Keeps the cached state in line with ontology edits, taking the engine lock for each event.
	 */
	protected class ReasonerOntologyListener implements OntologyListener {
		
		public void ontologyUpdated(Ontology ontology, Ontology changedOntology, List<OntologyChangeEvent> changeSet, Set<Entity> newSymbols, Set<Entity> changedSymbols) {
			synchronized (ReasoningEngine.this) {
				// Bumped once per change set, even when every change in it is an atomic assertion.
				m_ontologyVersionCounter++;
				for (OntologyChangeEvent changeEvent : changeSet) {
					Axiom change=changeEvent.getAxiom();
					// Atomic assertions leave every cached structure in place.
					if (isAtomicABoxAxiom(change))
						continue;
					// Adding a non-ABox axiom while a saturation exists queues it for incremental
					// saturation; before any saturation exists, only query answering and the
					// hierarchy are dropped, as the next full load reads the axiom anyway.
					if (changeEvent.getChangeType().equals(OntologyChangeEvent.ChangeType.ADD)) {
						m_queryAnswering=null;
						m_subsumptionHierarchy=null;
						if (m_workedOffTBoxRBoxClauses!=null)
							m_deltaTBoxRBoxAxioms.add(change);
					}
					else {
						// Any change other than an addition discards all cached state, and the
						// remaining events of the change set are not examined.
						clearState();
						return;
					}										
				}
			}
		}
		
		/**
		 * Property assertions, same and different individual axioms and class assertions with an
		 * OWLClass count as atomic; a class assertion with a complex description does not, because
		 * its description needs a generated class.
		 */
		protected boolean isAtomicABoxAxiom(Axiom axiom) {
			return 
				(isABoxAxiom(axiom) && !(axiom instanceof ClassMember)) ||
				(axiom instanceof ClassMember && ((ClassMember)axiom).getDescription() instanceof OWLClass);
		}
		
		public void ontologyPropertyUpdated(Ontology ontology, Ontology changedOntology, OntologyChangeEvent.ChangeType changeType, String propertyURI, String propertyValue) {
			synchronized (ReasoningEngine.this) {
				// Only imports changes clear state, since they change which ontologies the loaders
				// read; other property updates are ignored and do not bump the counter.
				if ("http://www.w3.org/2002/07/owl#imports".equals(propertyURI)) {
					clearState();
					m_ontologyVersionCounter++;
				}
			}
		}
		
		public void ontologyChangedDrastically(Ontology ontology) {
			synchronized (ReasoningEngine.this) {
				// could not detect the change => play safe
				clearState();
				m_ontologyVersionCounter++;
			}
		}
	
		/**
		 * Closing the ontology disposes the engine; dispose takes the engine lock itself.
		 */
		public void ontologyClosed(Ontology ont) {
			dispose();
		}
				
	}
	
	/**
	 * Carries the rules of a reduction together with the definitions map used while building them.
	 */
	protected static class ReductionResultsHolder {
		public List<Rule> m_rules;
		public Map<Description,OWLClass> m_definitionsOfComplexABoxPredicates;
		
		public ReductionResultsHolder(List<Rule> rules,Map<Description,OWLClass> definitionsOfComplexABoxPredicates) {
			m_rules=rules;
			m_definitionsOfComplexABoxPredicates=definitionsOfComplexABoxPredicates;
		}
	}
	
	/**
	 * Base for the clause sinks used here: every callback is passed on to the configured
	 * clausification listener when one is set, and processClause additionally hands the clause to
	 * consumeClause.
	 */
	protected abstract class ClausificationListenerStub implements ClausificationListener {

		public void startClausification(TermFactory termFactory) {
			if (m_clausificationListener!=null)
				m_clausificationListener.startClausification(termFactory);
		}

		public void startClausifyingAxiom(Axiom axiom) {
			if (m_clausificationListener!=null)
				m_clausificationListener.startClausifyingAxiom(axiom);
		}

		public void processClause(SClause clause) {
			// The clause is consumed before tracing, so it is already stored when the trace
			// listener sees it.
			consumeClause(clause);
			if (m_clausificationListener!=null)
				m_clausificationListener.processClause(clause);
		}
		
		protected abstract void consumeClause(SClause clause);

		public void endClausifyingAxiom(Axiom axiom) {
			if (m_clausificationListener!=null)
				m_clausificationListener.endClausifyingAxiom(axiom);
		}

		public void endClausification() {
			if (m_clausificationListener!=null)
				m_clausificationListener.endClausification();
		}
				
	}	

}
