package org.semanticweb.kaon2.datalog.magic;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.datalog.ExtensionalManager;

/**
 * The sideways information passing.
 */
public interface SIPS {
    /**
     * Returns a SIPS for a given rule.
     * 
     * @param extensionalManager The extensional fact base manager.
     * @param rule A rule for a SIPS.
     * @param headPredicateIndex Head predicate index or -1 for rules without a head.
     * @param headPredicateBindings The adornment of the head predicate of the rule.
     * @return A SIPS for a given rule.
     * @throws KAON2Exception If the SIPS cannot be computed.
     */
    public SIPS.RuleSIPS getSIPSForRule(ExtensionalManager extensionalManager,Rule rule,int headPredicateIndex,boolean[] headPredicateBindings) throws KAON2Exception;

    /**
     * The SIPS for one rule.
     */
    public class RuleSIPS {
        /**
         * The rule.
         */
        public final Rule m_rule;
        
        /**
         * The invoked literal information, or <code>null</code> if there is none.
         */
        public final LiteralInfo m_invokedLiteral;
        
        /**
         * The body literals.
         */
        public final LiteralInfo[] m_bodyLiterals;
        
        /**
         * The head literals.
         */
        public final LiteralInfo[] m_headLiterals;

        /**
         * Constructs a RuleSIPS.
         * 
         * @param rule The rule.
         * @param invokedLiteral The invoked literal information, or <code>null</code> if there is none.
         * @param bodyLiterals The body literals.
         * @param headLiterals The head literals.
         */
        public RuleSIPS(Rule rule,LiteralInfo invokedLiteral,LiteralInfo[] bodyLiterals,LiteralInfo[] headLiterals) {
            m_rule=rule;
            m_invokedLiteral=invokedLiteral;
            m_bodyLiterals=bodyLiterals;
            m_headLiterals=headLiterals;
        }
    }
    
    /**
     * Information about one literal in a rule.
     */
    public class LiteralInfo {
        /**
         * The literal.
         */
        public final Literal m_targetLiteral;

        /**
         * The adornment for the literal.
         */
        public final boolean[] m_targetLiteralBindings;
        
        /**
         * The indices of body literals where the bindings for this literal came from.
         */
        public final int[] m_receivesBindingsFrom;

        /**
         * Constructs the literal information.
         * 
         * @param targetLiteral The literal.
         * @param targetLiteralBindings The adornment for the literal.
         * @param receivesBindingsFrom Indices of body literals from which the bindings flow into this one. 
         */
        public LiteralInfo(Literal targetLiteral,boolean[] targetLiteralBindings,int[] receivesBindingsFrom) {
            m_targetLiteral=targetLiteral;
            m_targetLiteralBindings=targetLiteralBindings;
            m_receivesBindingsFrom=receivesBindingsFrom;
        }
    }
}
