/*
 * Compiles a list of datalog rules into an ordered array of evaluators and runs them over
 * extensional data plus stores built here for derived predicates. The constructor builds an
 * execution plan and rejects unstratified programs. It creates one extension per intensional
 * predicate in a main store, with shared views in an old and a new delta store. It also registers
 * empty extensions for body predicates that neither the rules nor the extensional manager define.
 * Recursive rule blocks each become one RecursiveBlockEvaluator, and other rules are compiled one
 * by one. execute clears all stores and then runs the evaluators in plan order.
 */
package org.semanticweb.kaon2.datalog.rules;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.datalog.DatalogMonitor;
import org.semanticweb.kaon2.datalog.Evaluator;
import org.semanticweb.kaon2.datalog.ExtensionalManager;
import org.semanticweb.kaon2.datalog.OperatorVisitor;
import org.semanticweb.kaon2.datalog.PredicateIndex;
import org.semanticweb.kaon2.datalog.ProgramContext;
import org.semanticweb.kaon2.datalog.delta.DeltaExtensionalDatabase;
import org.semanticweb.kaon2.datalog.delta.DeltaPredicateExtension;
import org.semanticweb.kaon2.datalog.disjunction.DisjunctManager;
import org.semanticweb.kaon2.datalog.disjunction.GroundAtomComparator;
import org.semanticweb.kaon2.datalog.disjunction.GroundDisjunction;
import org.semanticweb.kaon2.datalog.disjunction.SubsumptionHelper;
import org.semanticweb.kaon2.datalog.equality.EqualityPredicateExtension;
import org.semanticweb.kaon2.datalog.equality.EqualityRewritingEvaluator;
import org.semanticweb.kaon2.datalog.extension.WritablePredicateExtension;
import org.semanticweb.kaon2.util.InterruptFlag;

/**
 * Evaluator for a whole program; the order of m_evaluators follows the order of the plan's rule
 * blocks.
 */
public class ProgramEvaluator implements Evaluator {
	protected final DatalogMonitor m_datalogMonitor;

	protected final ProgramContext m_programContext;
	protected final ExtensionalManager m_extensionalManager;

	protected final PredicateIndex m_predicateIndex;

	/**
	 * True only when the cloned manager reports an EqualityPredicateExtension for the equality
	 * replacement predicate; it decides whether the unit equality manager is used and cleared.
	 */
	protected final boolean m_usesUnitEqualityManager;
	protected final DeltaExtensionalDatabase m_intensionalPredicatesDB;
	protected final DeltaExtensionalDatabase m_deltaOldIntensionalPredicatesDB;
	protected final DeltaExtensionalDatabase m_deltaNewIntensionalPredicatesDB;
	/**
	 * Holds empty extensions for body predicates that are neither intensional nor known to the
	 * extensional manager.
	 */
	protected final DeltaExtensionalDatabase m_missingPredicatesDB;
	protected final Evaluator[] m_evaluators;

	public ProgramEvaluator(DatalogMonitor datalogMonitor, InterruptFlag interruptFlag, ExtensionalManager extensionalManager, GroundAtomComparator atomComparator, Predicate topPredicate, List<Rule> program) throws KAON2Exception {
		m_datalogMonitor=datalogMonitor;
		m_programContext=new ProgramContext();

		m_intensionalPredicatesDB=new DeltaExtensionalDatabase();
		m_deltaOldIntensionalPredicatesDB=new DeltaExtensionalDatabase();
		m_deltaNewIntensionalPredicatesDB=new DeltaExtensionalDatabase();
		ExecutionPlan executionPlan=createExecutionPlan(topPredicate,program);
		// The monitor may hand back a different plan, and the checks below use the returned one.
		if (m_datalogMonitor!=null) executionPlan=m_datalogMonitor.notifyExecutionPlan(executionPlan);
		if (!executionPlan.isStratified()) throw new KAON2Exception("The program is not stratified.");

		m_predicateIndex=executionPlan.getPredicateIndex();
		
		// Both arrays are indexed by the predicate index; slots of non-intensional predicates stay
		// null.
		WritablePredicateExtension[] intensionalDeltaDBs=new WritablePredicateExtension[m_predicateIndex.size()];
		WritablePredicateExtension[] intensionalDBs=new WritablePredicateExtension[m_predicateIndex.size()];
		Set intensionalPredicates=executionPlan.getIntensionalPredicates();
		Iterator iterator=intensionalPredicates.iterator();
		while (iterator.hasNext()) {
			Predicate intensionalPredicate=(Predicate)iterator.next();
			boolean requiresDisjunctions=executionPlan.getIntensionalPredicateRequiresDisjunctions(intensionalPredicate);
			DeltaPredicateExtension predicateExtension;
			// The equality replacement predicate gets an extension backed by the unit equality
			// manager, so it must be added to the store explicitly.
			if (EqualityPredicateExtension.EQUAL_REPLACEMENT.equals(intensionalPredicate)) {
				predicateExtension=new EqualityPredicateExtension(m_intensionalPredicatesDB,requiresDisjunctions,extensionalManager.getUnitEqualityManager());
				m_intensionalPredicatesDB.addPredicateExtension(predicateExtension);
			}
			else {
				predicateExtension=m_intensionalPredicatesDB.createPredicateExtension(intensionalPredicate,requiresDisjunctions);
			}
			int predicateIndex=m_predicateIndex.getIndex(intensionalPredicate);
			intensionalDBs[predicateIndex]=predicateExtension;
			// The delta-new view goes into intensionalDeltaDBs for recursive blocks, while the
			// delta-old view lives only in its own database.
			intensionalDeltaDBs[predicateIndex]=predicateExtension.createSharedExtension(m_deltaNewIntensionalPredicatesDB);
			predicateExtension.createSharedExtension(m_deltaOldIntensionalPredicatesDB);
		}
		
		m_missingPredicatesDB=new DeltaExtensionalDatabase();
		// add returns false for a predicate already seen, so each body predicate is looked up
		// once, however many rules use it.
		Set checkedForExistence=new HashSet();
		for (int i=0;i<program.size();i++) {
			Rule rule=program.get(i);
			for (int j=rule.getBodyLength()-1;j>=0;j--) {
				Predicate bodyPredicate=rule.getBodyLiteral(j).getPredicate();
				if (checkedForExistence.add(bodyPredicate)) {
					if (!intensionalPredicates.contains(bodyPredicate)) {
						Object info=extensionalManager.getPredicateInfo(bodyPredicate);
						// A null info means the manager has no data for this predicate, so an
						// empty extension stands in for it.
						if (info==null) {
							m_missingPredicatesDB.createPredicateExtension(bodyPredicate,false);
						}
					}
				}
			}
		}

		// The two stores are registered on this clone, which getExtensionalManager returns.
		m_extensionalManager=(ExtensionalManager)extensionalManager.clone();
		m_extensionalManager.registerExtensionalDatabase("$missingPredicates",m_missingPredicatesDB);
		
		m_extensionalManager.registerExtensionalDatabase("$intensionalPredicates",m_intensionalPredicatesDB);

		SubsumptionHelper subsumptionHelper=new SubsumptionHelper(m_extensionalManager,m_predicateIndex);
		GroundDisjunction groundDisjunction=new GroundDisjunction();
		DisjunctManager disjunctManager=new DisjunctManager(m_predicateIndex);
		
		EqualityRewritingEvaluator equalityRewritingEvaluator;
		// The intensional store is registered just above, so an EqualityPredicateExtension created
		// in the loop can be found here.
		if (m_extensionalManager.getPredicateInfo(EqualityPredicateExtension.EQUAL_REPLACEMENT) instanceof EqualityPredicateExtension) {
			m_usesUnitEqualityManager=true;
			equalityRewritingEvaluator=new EqualityRewritingEvaluator(interruptFlag,m_programContext,m_extensionalManager.getUnitEqualityManager(),disjunctManager,atomComparator,m_extensionalManager,intensionalPredicates);
		}
		else {
			m_usesUnitEqualityManager=false;
			equalityRewritingEvaluator=null;
		}
		
		List evaluators=new ArrayList();
		
		// Compiled non-recursive rules receive the full intensional extensions, unlike recursive
		// blocks, which receive the delta views.
		RuleCompiler ruleCompiler=new RuleCompiler(m_datalogMonitor,interruptFlag,m_programContext,subsumptionHelper,intensionalDBs,groundDisjunction,disjunctManager,m_extensionalManager,atomComparator,m_usesUnitEqualityManager ? m_extensionalManager.getUnitEqualityManager() : null,m_extensionalManager.getInequalityManager());

		Iterator ruleBlocksiterator=executionPlan.getRuleBlocks().iterator();
		while (ruleBlocksiterator.hasNext()) {
			ExecutionPlan.RuleBlock ruleBlock=(ExecutionPlan.RuleBlock)ruleBlocksiterator.next();
			// A recursive block is evaluated as one unit with all its rules, using the main,
			// delta-old and delta-new stores.
			if (ruleBlock.isRecursive()) {
				evaluators.add(new RecursiveBlockEvaluator(
						m_datalogMonitor,
						interruptFlag,
						m_programContext,
						subsumptionHelper,
						intensionalDeltaDBs,
						groundDisjunction,
						disjunctManager,
						m_extensionalManager,
						equalityRewritingEvaluator,
						m_extensionalManager.getInequalityManager(),
						atomComparator,
						m_intensionalPredicatesDB,
						m_deltaOldIntensionalPredicatesDB,
						m_deltaNewIntensionalPredicatesDB,
						executionPlan,
						ruleBlock.getRules()
				));
			}
			else {
				Iterator rulesIterator=ruleBlock.getRules().iterator();
				while (rulesIterator.hasNext()) {
					Rule rule=(Rule)rulesIterator.next();
					evaluators.add(ruleCompiler.compile(rule));
					
					// For example, a rule whose head changes the equality replacement predicate
					// gets the rewriting evaluator placed right after it, so later evaluators see
					// rewritten facts.
					if (executionPlan.getPredicatesChangedByRule(rule).contains(EqualityPredicateExtension.EQUAL_REPLACEMENT)) {
						evaluators.add(equalityRewritingEvaluator);
					}
				}
			}
		}
		
		m_evaluators=new Evaluator[evaluators.size()];
		evaluators.toArray(m_evaluators);
		
		if (m_datalogMonitor!=null) m_datalogMonitor.noitifyProgramCompiled(this);
	}
	
	/**
	 * Subclasses may override this to supply a different plan; the constructor calls it before any
	 * field other than the stores and context is set.
	 */
	protected ExecutionPlan createExecutionPlan(Predicate topPredicate,List<Rule> program) throws KAON2Exception {
		return new ExecutionPlan(program,topPredicate);
	}
	
	/**
	 * Clearing first makes each run start from empty derived stores, so repeated calls give
	 * results independent of earlier runs.
	 */
	public void execute() throws KAON2Exception {
		clear();
		initializeBindings();
		
		if (m_datalogMonitor!=null) {
			m_datalogMonitor.programEvaluatorStarted(this);
			m_datalogMonitor.executionStarted(this);
		}
		try {
			for (int i=0;i<m_evaluators.length;i++)
				m_evaluators[i].execute();
			// executionEnding is reported only when every evaluator finished, while
			// programEvaluatorEnding and the context reset in finally also run after an exception.
			if (m_datalogMonitor!=null) m_datalogMonitor.executionEnding(this);
		}
		finally {
			if (m_datalogMonitor!=null) m_datalogMonitor.programEvaluatorEnding(this);
			m_programContext.clear();
		}
	}
	
	public ExtensionalManager getExtensionalManager() {
		return m_extensionalManager;
	}
	
	public DeltaExtensionalDatabase getIntensionalPredicatesDB() {
		return m_intensionalPredicatesDB;
	}
	
	public DeltaExtensionalDatabase getDeltaOldIntensionalPredicatesDB() {
		return m_deltaOldIntensionalPredicatesDB;
	}
	
	public DeltaExtensionalDatabase getDeltaNewIntensionalPredicatesDB() {
		return m_deltaNewIntensionalPredicatesDB;
	}
	
	public PredicateIndex getPredicateIndex() {
		return m_predicateIndex;
	}
	
	/**
	 * Resets the shared context, all four stores and per-block state of recursive evaluators;
	 * compiled single-rule evaluators are not cleared individually.
	 */
	public void clear() {
		m_programContext.clear();
		
		m_intensionalPredicatesDB.clear();
		m_deltaOldIntensionalPredicatesDB.clear();
		m_deltaNewIntensionalPredicatesDB.clear();
		m_missingPredicatesDB.clear();

		for (int i=0;i<m_evaluators.length;i++) {
			if (m_evaluators[i] instanceof RecursiveBlockEvaluator)
				((RecursiveBlockEvaluator)m_evaluators[i]).clear();
		}
		
		// The unit equality manager belongs to the extensional manager, so it is cleared only when
		// this evaluator actually uses it.
		if (m_usesUnitEqualityManager)
			m_extensionalManager.getUnitEqualityManager().clear();
	}
	
	/**
	 * Hook for subclasses, called after clear and before monitor notification; it does nothing
	 * here.
	 */
	protected void initializeBindings() throws KAON2Exception {
	}
	
	public void accept(OperatorVisitor visitor) {
		visitor.visit(this);
	}

	/**
	 * Returns the internal array itself, so changes to it change the execution order.
	 */
	public Evaluator[] getEvaluators() {
		return m_evaluators;
	}

	public boolean usesUnitEqualityManager() {
		return m_usesUnitEqualityManager;
	}
}
