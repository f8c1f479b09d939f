package org.semanticweb.kaon2.datalog.rules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.datalog.DatalogMonitor;
import org.semanticweb.kaon2.datalog.Evaluator;
import org.semanticweb.kaon2.datalog.ExtensionalDatabase;
import org.semanticweb.kaon2.datalog.ExtensionalManager;
import org.semanticweb.kaon2.datalog.OperatorVisitor;
import org.semanticweb.kaon2.datalog.ProgramContext;
import org.semanticweb.kaon2.datalog.delta.DeltaExtensionalDatabase;
import org.semanticweb.kaon2.datalog.delta.DeltaPredicateExtension;
import org.semanticweb.kaon2.datalog.disjunction.DisjunctManager;
import org.semanticweb.kaon2.datalog.disjunction.GroundAtomComparator;
import org.semanticweb.kaon2.datalog.disjunction.GroundDisjunction;
import org.semanticweb.kaon2.datalog.disjunction.SubsumptionHelper;
import org.semanticweb.kaon2.datalog.equality.EqualityPredicateExtension;
import org.semanticweb.kaon2.datalog.equality.EqualityRewritingEvaluator;
import org.semanticweb.kaon2.datalog.equality.InequalityManager;
import org.semanticweb.kaon2.datalog.extension.WritablePredicateExtension;
import org.semanticweb.kaon2.util.InterruptFlag;

/**
 * Computes the fixpoint of a block of mutually recursive rules by semi-naive evaluation.
 * <p>
 * For each block predicate, the extension R in the intensional database holds all tuples derived so far, the
 * extension r<sup>old</sup> holds the tuples of R before the last round, Delta<sup>old</sup> holds the tuples derived in the last
 * round (R minus r<sup>old</sup>) and Delta<sup>new</sup> receives the tuples derived in the current round. All of them are
 * ranges of the same tuple table. Each rule is evaluated in one variant for each body literal over a block predicate:
 * that literal reads Delta<sup>old</sup>, the block literals before it read r<sup>old</sup> and the ones after it read R.
 * Unit equalities are not stored as tuples, so when the block derives equalities, a round that merged equivalence
 * classes is followed by a round that takes all tuples as new.
 */
public class RecursiveBlockEvaluator implements Evaluator {
	protected final DatalogMonitor m_datalogMonitor;
	protected final InterruptFlag m_interruptFlag;
	protected final EqualityRewritingEvaluator m_equalityRewritingEvaluator;
	protected final boolean m_changesEquality;
	/** The extensions R of the block predicates. */
	protected final DeltaPredicateExtension[] m_intensionalExtensions;
	/** The extensions r<sup>old</sup> of the block predicates. */
	protected final DeltaPredicateExtension[] m_oldExtensions;
	/** The extensions Delta<sup>old</sup> of the block predicates. */
	protected final DeltaPredicateExtension[] m_deltaOldExtensions;
	/** The extensions Delta<sup>new</sup> of the block predicates. */
	protected final DeltaPredicateExtension[] m_deltaNewExtensions;
	protected final RuleInBlockEvaluator[] m_ruleEvaluators;

	public RecursiveBlockEvaluator(DatalogMonitor datalogMonitor,InterruptFlag interruptFlag,ProgramContext programContext,SubsumptionHelper subsumptionHelper,WritablePredicateExtension[] intensionalDeltaDBs,GroundDisjunction groundDisjunction,DisjunctManager disjunctManager,ExtensionalManager extensionalManager,EqualityRewritingEvaluator equalityRewritingEvaluator,InequalityManager inequalityManager,GroundAtomComparator atomComparator,DeltaExtensionalDatabase intensionalDB,DeltaExtensionalDatabase deltaOldDB,DeltaExtensionalDatabase deltaNewDB,ExecutionPlan executionPlan,Set<Rule> rules) throws KAON2Exception {
		m_datalogMonitor=datalogMonitor;
		m_interruptFlag=interruptFlag;
		m_equalityRewritingEvaluator=equalityRewritingEvaluator;

		Set<Predicate> blockPredicates=new LinkedHashSet<Predicate>();
		for (Rule rule : rules)
			blockPredicates.addAll(executionPlan.getPredicatesChangedByRule(rule));
		m_changesEquality=blockPredicates.contains(EqualityPredicateExtension.EQUAL_REPLACEMENT);

		DeltaExtensionalDatabase oldDB=new DeltaExtensionalDatabase();
		m_intensionalExtensions=new DeltaPredicateExtension[blockPredicates.size()];
		m_oldExtensions=new DeltaPredicateExtension[blockPredicates.size()];
		m_deltaOldExtensions=new DeltaPredicateExtension[blockPredicates.size()];
		m_deltaNewExtensions=new DeltaPredicateExtension[blockPredicates.size()];
		int index=0;
		for (Predicate predicate : blockPredicates) {
			m_intensionalExtensions[index]=intensionalDB.getDeltaPredicateExtension(predicate);
			m_oldExtensions[index]=m_intensionalExtensions[index].createSharedExtension(oldDB);
			m_deltaOldExtensions[index]=deltaOldDB.getDeltaPredicateExtension(predicate);
			m_deltaNewExtensions[index]=deltaNewDB.getDeltaPredicateExtension(predicate);
			index++;
		}

		RuleCompiler ruleCompiler=new RuleCompiler(datalogMonitor,interruptFlag,programContext,subsumptionHelper,intensionalDeltaDBs,groundDisjunction,disjunctManager,extensionalManager,atomComparator,equalityRewritingEvaluator!=null ? extensionalManager.getUnitEqualityManager() : null,inequalityManager);
		List<RuleInBlockEvaluator> ruleEvaluators=new ArrayList<RuleInBlockEvaluator>();
		Iterator<Rule> iterator=rules.iterator();
		while (iterator.hasNext()) {
			Rule rule=iterator.next();
			// the classes of the unit equality manager are closed under symmetry and transitivity
			if (equalityRewritingEvaluator!=null && isImpliedByEquivalenceClasses(rule))
				continue;
			List<Evaluator> variants=new ArrayList<Evaluator>();
			for (int deltaLiteral=0;deltaLiteral<rule.getBodyLength();deltaLiteral++) {
				Literal literal=rule.getBodyLiteral(deltaLiteral);
				if (literal.isPositive() && blockPredicates.contains(literal.getPredicate())) {
					ExtensionalDatabase[] literalDatabases=new ExtensionalDatabase[rule.getBodyLength()];
					for (int i=0;i<rule.getBodyLength();i++) {
						Literal bodyLiteral=rule.getBodyLiteral(i);
						if (bodyLiteral.isPositive() && blockPredicates.contains(bodyLiteral.getPredicate())) {
							if (i<deltaLiteral)
								literalDatabases[i]=oldDB;
							else if (i==deltaLiteral)
								literalDatabases[i]=deltaOldDB;
							else
								literalDatabases[i]=intensionalDB;
						}
					}
					variants.add(ruleCompiler.compile(rule,intensionalDeltaDBs,literalDatabases,deltaLiteral));
				}
			}
			if (variants.isEmpty())
				variants.add(ruleCompiler.compile(rule,intensionalDeltaDBs,new ExtensionalDatabase[rule.getBodyLength()],-1));
			Evaluator[] variantsArray=new Evaluator[variants.size()];
			variants.toArray(variantsArray);
			ruleEvaluators.add(new RuleInBlockEvaluator(datalogMonitor,variantsArray));
		}
		m_ruleEvaluators=new RuleInBlockEvaluator[ruleEvaluators.size()];
		ruleEvaluators.toArray(m_ruleEvaluators);
	}

	public void execute() throws KAON2Exception {
		if (m_datalogMonitor!=null) m_datalogMonitor.executionStarted(this);
		// in the first round everything derived so far is new
		for (int i=0;i<m_intensionalExtensions.length;i++) {
			m_oldExtensions[i].makeEmptyAtStart();
			m_deltaOldExtensions[i].makeEqualToDifference(m_intensionalExtensions[i],m_oldExtensions[i]);
		}
		boolean classesMerged;
		do {
			m_interruptFlag.checkInterruptedKAON2();
			for (int i=0;i<m_intensionalExtensions.length;i++)
				m_deltaNewExtensions[i].makeEmptyAndPointAfter(m_intensionalExtensions[i]);
			for (int i=0;i<m_ruleEvaluators.length;i++)
				m_ruleEvaluators[i].execute();
			for (int i=0;i<m_intensionalExtensions.length;i++) {
				m_oldExtensions[i].makeEqualTo(m_intensionalExtensions[i]);
				m_intensionalExtensions[i].addAddjoiningExtension(m_deltaNewExtensions[i]);
			}
			// the rewriting appends the rewritten tuples to R, so it runs after R has been extended by the new tuples
			classesMerged=false;
			if (m_changesEquality && m_equalityRewritingEvaluator!=null) {
				m_equalityRewritingEvaluator.execute();
				classesMerged=m_equalityRewritingEvaluator.getClassesMerged();
			}
			// merged classes change what the tuples stand for, so then the next round takes all tuples as new
			if (classesMerged)
				for (int i=0;i<m_intensionalExtensions.length;i++)
					m_oldExtensions[i].makeEmptyAtStart();
			for (int i=0;i<m_intensionalExtensions.length;i++)
				m_deltaOldExtensions[i].makeEqualToDifference(m_intensionalExtensions[i],m_oldExtensions[i]);
			if (m_datalogMonitor!=null) m_datalogMonitor.iterationCompleted(this);
		} while (classesMerged || !deltaOldIsEmpty());
		if (m_datalogMonitor!=null) m_datalogMonitor.executionEnding(this);
	}

	/**
	 * Returns whether the rule derives an equality between terms that its positive equality body literals already make equal.
	 */
	protected static boolean isImpliedByEquivalenceClasses(Rule rule) {
		if (rule.getHeadLength()!=1 || !EqualityPredicateExtension.EQUAL_REPLACEMENT.equals(rule.getHeadLiteral(0).getPredicate()))
			return false;
		Map<Term,Term> representatives=new HashMap<Term,Term>();
		for (int i=0;i<rule.getBodyLength();i++) {
			Literal literal=rule.getBodyLiteral(i);
			if (literal.isPositive() && EqualityPredicateExtension.EQUAL_REPLACEMENT.equals(literal.getPredicate()))
				representatives.put(getRepresentative(representatives,literal.getArgument(0)),getRepresentative(representatives,literal.getArgument(1)));
		}
		Literal head=rule.getHeadLiteral(0);
		return getRepresentative(representatives,head.getArgument(0)).equals(getRepresentative(representatives,head.getArgument(1)));
	}

	protected static Term getRepresentative(Map<Term,Term> representatives,Term term) {
		Term representative=representatives.get(term);
		while (representative!=null && !representative.equals(term)) {
			term=representative;
			representative=representatives.get(term);
		}
		return term;
	}

	protected boolean deltaOldIsEmpty() {
		for (int i=0;i<m_deltaOldExtensions.length;i++)
			if (!m_deltaOldExtensions[i].isEmpty())
				return false;
		return true;
	}

	public void clear() {
		for (int i=0;i<m_oldExtensions.length;i++)
			m_oldExtensions[i].makeEmptyAtStart();
	}

	public void accept(OperatorVisitor visitor) {
		visitor.visit(this);
	}

	public RuleInBlockEvaluator[] getRuleEvaluators() {
		return m_ruleEvaluators;
	}

	/**
	 * Evaluates the variants of one rule of the block.
	 */
	public static class RuleInBlockEvaluator implements Evaluator {
		protected final DatalogMonitor m_datalogMonitor;
		protected final Evaluator[] m_ruleEvaluators;

		public RuleInBlockEvaluator(DatalogMonitor datalogMonitor,Evaluator[] ruleEvaluators) {
			m_datalogMonitor=datalogMonitor;
			m_ruleEvaluators=ruleEvaluators;
		}

		public void execute() throws KAON2Exception {
			if (m_datalogMonitor!=null) m_datalogMonitor.executionStarted(this);
			for (int i=0;i<m_ruleEvaluators.length;i++)
				m_ruleEvaluators[i].execute();
			if (m_datalogMonitor!=null) m_datalogMonitor.executionEnding(this);
		}

		public void accept(OperatorVisitor visitor) {
			visitor.visit(this);
		}

		public Evaluator[] getRuleEvaluators() {
			return m_ruleEvaluators;
		}
	}
}
