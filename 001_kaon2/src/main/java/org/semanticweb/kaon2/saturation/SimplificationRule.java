package org.semanticweb.kaon2.saturation;

/**
 * This is the interface that should be implemented by all simplification rules.
 */
public interface SimplificationRule {

    /**
     * Simplifies the clause <code>clause</code> using this simplification rule.  The result should be
     * the simplified clause; in the case that <code>clause</code> cannot be simplified, the result should be
     * <code>clause</code>.  In the case that <code>clause</code> is redundant, the result should be <code>null</code>.
     * The <code>theoremProver</code> is provided to access information which is global to a saturation run (like the
     * theory to be saturated).
     *
     * @param theoremProver the <code>TheoremProver</code> that encapsulates the current saturation
     * @param clause the clause to be simplified
     * @return the simplified clause; in the case that <code>clause</code> cannot be simplified, the result should be
     *         <code>clause</code>; in the case that <code>clause</code> is redundant, the result should be
     *         <code>null</code>.
     */
    public SClause simplifyClause(TheoremProver theoremProver, SClause clause);
}
