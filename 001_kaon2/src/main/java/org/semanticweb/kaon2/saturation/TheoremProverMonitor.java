package org.semanticweb.kaon2.saturation;

import java.util.Collection;

/**
 * The interface <code>TheoremProverMonitor</code> allows classes, which
 * implement this interface to keep track of the actions of a theorem
 * prover. These classes can, for example, collect various statistics,
 * output information to files/console, or simply compare the work of
 * two theorem provers when run on the same problem.
 */
public interface TheoremProverMonitor {

	/**
	 * This method is invoked whenever the saturation starts.
	 */
	public void theoremProvingStarted(TheoremProver theoremProver);
	
	/**
	 * This method is invoked whenever the saturation is finished.
	 */
	public void theoremProvingFinished(TheoremProver theoremProver);
	
	/**
	 * This method is invoked whenever a clause has been given to
	 * the saturation process for processing it, i.e. when the clause
	 * is drawn from the queue of unprocessed clauses.
	 */
	public void givenClauseChosen(TheoremProver theoremProver,SClause clause);

	/**
	 * This method is invoked whenever the given clause has been simplified
	 * (for example, normalized), which happens immediately after the
	 * given clause was drawn from the queue of unprocessed clauses.
	 */
	public void givenClauseSimplified(TheoremProver theoremProver,SClause clauseBefore,
			SClause clauseAfter,SimplificationRule simplificationRule);

	/**
	 * This method is invoked whenever the set of selected literals of a
	 * clause is computed, i.e. when the selection function is applied.
	 */
	public void selectedLiteralsChosen(TheoremProver theoremProver,SClause clause,
			SelectionFunction.SelectedLiterals selectedLiterals);

	/**
	 * This method is invoked whenever worked-off clauses have been found
	 * which are subsumed by the current clause.
	 */
	public void backwardSubsumedClauses(
			TheoremProver theoremProver,SClause clause,Collection<SClause> subsumedClauses);

	/**
	 * This method is invoked whenever a clause is worked-off (i.e. added to the 
	 * worked-off clauses).
	 */
	public void clauseWorkedOff(TheoremProver theoremProver,SClause clause);

	/**
	 * This method is invoked whenever the new conclusion has been derived 
	 * by an inference rule.
	 * This does not necessarily means that the conclusion will be added to 
	 * the queue of unprocessed clauses, since tautologies are not added.
	 */
	public void processConclusion(TheoremProver theoremProver,SClause clause,
			SClause conclusionClause,boolean isTautology,InferenceRule inferenceRule);
}
