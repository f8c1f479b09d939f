package org.semanticweb.kaon2.datalog.equality;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.datalog.Evaluator;
import org.semanticweb.kaon2.datalog.ExtensionalManager;
import org.semanticweb.kaon2.datalog.OperatorVisitor;
import org.semanticweb.kaon2.datalog.ProgramContext;
import org.semanticweb.kaon2.datalog.delta.DeltaPredicateExtension;
import org.semanticweb.kaon2.datalog.disjunction.DisjunctManager;
import org.semanticweb.kaon2.datalog.disjunction.GroundAtomComparator;
import org.semanticweb.kaon2.util.InterruptFlag;

/**
 * Merges the pending unit equalities into the equivalence classes and rewrites the tuples of all intensional
 * predicates to the representatives of their classes, until no new unit equality arises.
 */
public class EqualityRewritingEvaluator implements Evaluator {
	protected final InterruptFlag m_interruptFlag;
	protected final UnitEqualityManager m_unitEqualityManager;
	/** The objects that stopped being representatives in the last merge. */
	protected final List<Object> m_replacedObjects;
	protected final boolean[] m_changeFlag;
	protected final Evaluator[] m_rewritingEvaluators;
	/** Whether the last execution merged some equivalence classes. */
	protected boolean m_classesMerged;

	public EqualityRewritingEvaluator(InterruptFlag interruptFlag,ProgramContext programContext,UnitEqualityManager unitEqualityManager,DisjunctManager disjunctManager,GroundAtomComparator atomComparator,ExtensionalManager extensionalManager,Set intensionalPredicates) throws KAON2Exception {
		m_interruptFlag=interruptFlag;
		m_unitEqualityManager=unitEqualityManager;
		m_replacedObjects=new ArrayList<Object>();
		m_changeFlag=new boolean[1];
		List<Evaluator> rewritingEvaluators=new ArrayList<Evaluator>();
		Iterator iterator=intensionalPredicates.iterator();
		while (iterator.hasNext()) {
			Predicate predicate=(Predicate)iterator.next();
			DeltaPredicateExtension predicateExtension=(DeltaPredicateExtension)extensionalManager.getPredicateInfo(predicate);
			rewritingEvaluators.add(predicateExtension.createEqualityRewritingEvaluator(interruptFlag,programContext,unitEqualityManager,disjunctManager,atomComparator,m_replacedObjects,m_changeFlag));
		}
		m_rewritingEvaluators=new Evaluator[rewritingEvaluators.size()];
		rewritingEvaluators.toArray(m_rewritingEvaluators);
	}

	public void execute() throws KAON2Exception {
		m_classesMerged=false;
		while (true) {
			m_interruptFlag.checkInterruptedKAON2();
			m_unitEqualityManager.applyRewritings(m_replacedObjects);
			if (m_replacedObjects.isEmpty())
				break;
			m_classesMerged=true;
			for (int i=0;i<m_rewritingEvaluators.length;i++)
				m_rewritingEvaluators[i].execute();
		}
	}

	/** Returns whether the last execution merged some equivalence classes. */
	public boolean getClassesMerged() {
		return m_classesMerged;
	}

	public void accept(OperatorVisitor visitor) {
		visitor.visit(this);
	}
}
