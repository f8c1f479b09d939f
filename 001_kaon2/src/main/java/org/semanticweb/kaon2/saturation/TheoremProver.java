package org.semanticweb.kaon2.saturation;

import java.util.ArrayList;
import java.util.List;

import org.semanticweb.kaon2.util.InterruptFlag;

/**
 * A given-clause theorem prover that saturates the unprocessed clauses using
 * the supplied simplification rules, inference rules and selection function,
 * optionally reporting its progress to a monitor.
 */
public class TheoremProver {

	// fields required for theorem prover
    protected final InterruptFlag m_interruptFlag;
    // generic
	protected final TermFactory m_termFactory;
	protected final InferenceRule[] m_inferenceRules;
	protected final SimplificationRule[] m_simplificationRules;
	protected final SelectionFunction m_selectionFunction;
	protected final UnprocessedClauses m_unprocessedClauses;
	protected final WorkedOffClauses m_workedOffClauses;
	protected final TheoremProverMonitor m_theoremProverMonitor;
	
	/**
	 * This creates a new TheoremProver.
	 * @param interruptFlag 
	 *            the flag checked after each given clause
	 * @param theoremProverMonitor
	 *            the monitor to inform, or <code>null</code> if none
	 */
	public TheoremProver(
			InterruptFlag interruptFlag,
			TermFactory termFactory,
			InferenceRule[] inferenceRules, 
			SimplificationRule[] simplificationRules,
			SelectionFunction selectionFunction, 
			UnprocessedClauses unprocessedClauses,
			WorkedOffClauses workedOffClauses, 
			TheoremProverMonitor theoremProverMonitor) {
		m_interruptFlag = interruptFlag;
		m_termFactory = termFactory;
		m_inferenceRules = inferenceRules;
		m_unprocessedClauses = unprocessedClauses;
		m_simplificationRules = simplificationRules;
		m_selectionFunction = selectionFunction;
		m_workedOffClauses = workedOffClauses;
		m_theoremProverMonitor = theoremProverMonitor;
	}
	
	public TermFactory getTermFactory() {
		return m_termFactory;
	}
	
	/**
	 * Returns the selection function employed.
	 */
	public SelectionFunction getSelectionFunction() {
		return m_selectionFunction;
	}
	
	/**
	 * Returns the queue of unprocessed clauses.
	 */
	public UnprocessedClauses getUnprocessedClauses() {
		return m_unprocessedClauses;
	}

	/**
	 * Returns the queue of worked off clauses.
	 */
	public WorkedOffClauses getWorkedOffClauses() {
		return m_workedOffClauses;
	}
	
	/**
	 * Checks whether the set of clauses stored in this theorem prover is unsatisfiable.
	 * @throws InterruptedException if the InterruptFlag is set
	 */
	public boolean isUnsatisfiable() throws InterruptedException {
		saturate();
		
		return m_workedOffClauses.containsEmptyClause();
	}

	/**
	 * Starts saturating clauses until an empty clause is infered or
	 * there are no more clauses to give.
	 * @throws InterruptedException if the InterruptFlag is set
	 */
	public void saturate() throws InterruptedException {
		// if there is no monitor, use a *faster version* with less if-then-else
        if (m_theoremProverMonitor==null)
        	saturateNotMonitored();
        else
        	saturateMonitored();
	}
	
	/**
	 * Starts satuarting clauses until an empty clause is infered or
	 * there are no more clauses to give.
	 * This option should be used if a monitor object is not defined.
	 * @throws InterruptedException if the InterruptFlag is set
	 */
	protected void saturateNotMonitored() throws InterruptedException {
		List conclusions = new ArrayList(100);
		ArrayList subsumedClauses = new ArrayList(100);
		SelectionFunction.SelectedLiterals selectedLiterals = new SelectionFunction.SelectedLiterals();
		
		SClause nextClause;
		while (!m_unprocessedClauses.isEmpty()) {
			nextClause = m_unprocessedClauses.pickGivenClause();
			// try to simplify the clause
			for (int i = 0; nextClause!=null && i < m_simplificationRules.length; i++)
				nextClause = m_simplificationRules[i].simplifyClause(this,nextClause);
			// if the clause survived the simplification test, process it further
			if (nextClause!=null) {
				m_selectionFunction.computeSelectedLiterals(nextClause,selectedLiterals);
				m_workedOffClauses.removeSubsumedClauses(
						nextClause,subsumedClauses,m_selectionFunction);
				m_workedOffClauses.addClause(nextClause,selectedLiterals);
				if (m_workedOffClauses.containsEmptyClause()) return;
				// perform the inferences over the nextClause
				for (int i = 0; i < m_inferenceRules.length; i++)
					m_inferenceRules[i].doInferences(
							this,nextClause,selectedLiterals,conclusions);
				// add the new retrieved clauses into the Unprocessed clauses queue
				SClause clauseConclusion;
				for (int j = 0; j < conclusions.size(); j++) {
					clauseConclusion = (SClause)conclusions.get(j);
					// put the clause into the queue only if is not a tautology
					if (!clauseConclusion.isTautology())
						m_unprocessedClauses.addClause(clauseConclusion);
				}
				conclusions.clear();
			}
			// check whether interruption has been requested
         m_interruptFlag.checkInterrupted();
		}
	}

	/**
	 * Starts satuarting clauses until an empty clause is infered or
	 * there are no more clauses to give.
	 * This options should be used if a monitor object is defined.
	 * @throws InterruptedException if the InterruptFlag is set
	 */
	protected void saturateMonitored() throws InterruptedException {
      // inform the monitor a saturation has started
		m_theoremProverMonitor.theoremProvingStarted(this);
		// process the clauses
		List conclusions = new ArrayList(100);
		List subsumedClauses = new ArrayList(100);
        SelectionFunction.SelectedLiterals selectedLiterals =
        	new SelectionFunction.SelectedLiterals();
		SClause nextClause,simplifiedClause;
		while (!m_unprocessedClauses.isEmpty()) {
			nextClause = m_unprocessedClauses.pickGivenClause();
         // inform the monitor a new given clause has been picked
			m_theoremProverMonitor.givenClauseChosen(this,nextClause);
			// try to simplify the clause
			simplifiedClause = nextClause;
			for (int i = 0; simplifiedClause!=null && i < m_simplificationRules.length; i++) {
				SimplificationRule simplificationRule = m_simplificationRules[i];
				nextClause = simplifiedClause;
				simplifiedClause = simplificationRule.simplifyClause(this,nextClause);
				// inform the monitor a clause *has been modified*
				if (simplifiedClause!=nextClause)
					m_theoremProverMonitor.givenClauseSimplified(
							this,nextClause,simplifiedClause,simplificationRule);
			}
			nextClause = simplifiedClause;
			// if the clause survived the simplification test, process it further
			if (nextClause!=null) {
			    m_selectionFunction.computeSelectedLiterals(nextClause,selectedLiterals);
			    // inform the monitor the slected literals of a given clause have been chosen
			    m_theoremProverMonitor.selectedLiteralsChosen(
					    this,nextClause,selectedLiterals);
			    m_workedOffClauses.removeSubsumedClauses(
					    nextClause,subsumedClauses,m_selectionFunction);
			    // inform the monitor there are backward subsumed clauses
			    if (!subsumedClauses.isEmpty())
				    m_theoremProverMonitor.backwardSubsumedClauses(
						    this,nextClause,subsumedClauses);
			    m_workedOffClauses.addClause(nextClause,selectedLiterals);
			    // inform the monitor a clause has been worked off
			    m_theoremProverMonitor.clauseWorkedOff(this,nextClause);
				if (m_workedOffClauses.containsEmptyClause()) break;
			    // perform the inferences over the nextClause
			    for (int i = 0; i < m_inferenceRules.length; i++) {
				    InferenceRule inferenceRule = m_inferenceRules[i];
					inferenceRule.doInferences(
							this,nextClause,selectedLiterals,conclusions);
					// add the new retrieved clauses into the Unprocessed clauses queue
					// note: tautological conclusions are still reported to the monitor
					for (int j = 0; j < conclusions.size(); j++) {
						SClause clauseConclusion = (SClause)conclusions.get(j);
						// put the clause into the queue only if is not a tautology
						boolean isTautology = clauseConclusion.isTautology();
						if (!isTautology)
							m_unprocessedClauses.addClause(clauseConclusion);
						// inform the monitor a *new conclusion* has been derived
						m_theoremProverMonitor.processConclusion(this,
								nextClause,clauseConclusion,isTautology,inferenceRule);
					}
					conclusions.clear();
			    }
			}
			// check whether interruption has been requested
         m_interruptFlag.checkInterrupted();
		}
      // inform the monitor a saturation has finished
		m_theoremProverMonitor.theoremProvingFinished(this);
	}
}
