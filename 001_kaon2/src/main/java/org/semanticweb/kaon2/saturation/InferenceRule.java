package org.semanticweb.kaon2.saturation;

import java.util.List;

/**
 * This interface describes the common methods for implementations of inference rules.
 */
public interface InferenceRule {

    /**
     * Computes the conclusions of applying this inference rule to <code>sClause</code>
     * and adds them to <code>conclusionsResult</code>.  <code>selection</code> is the result of applying the selection
     * function to <code>sClause</code>.  The
     * <code>theoremProver</code> is provided to access information which is global to a saturation run
     * (like the theory to be saturated).
     *
     * @param theoremProver the <code>TheoremProver</code> that encapsulates the current saturation
     * @param sClause the clause to apply the inference rule to
     * @param selection the result of applying the selection function to <code>sClause</code>
     * @param conclusionsResult the result of applying the inference rule to <code>sClause</code> is added to this list
     */
    public void doInferences(TheoremProver theoremProver, SClause sClause, SelectionFunction.SelectedLiterals selection, List<SClause> conclusionsResult);

}
