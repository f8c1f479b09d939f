package org.semanticweb.kaon2.api.logic;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface Rule extends Formula {

    /** 
     * Get the head formulae of this rules. The order in which head
     * formulae occur in the arrays is arbitrary.
     *
     * @return the head formulae
     */
    public Formula[] getHeadFormulae();

    /** 
     * Get the length of the rule head
     *
     * @return the length
     */
    public int getHeadLength();

    /**
     * Get the head formula of this rule at the given index. The order of head
     * formulae is the same as in the array returned
     * by <code>getHeadFormulae</code>.
     * 
     * @param i head formula index
     * @return the head formula
     */
    public Formula getHeadFormula(int i);

    /**
     * Get the head literal of this rule at the given index. The order of head
     * formulae is the same as in the array returned
     * by <code>getHeadFormulae</code>.
     * 
     * @param i head formula index
     * @return the head literal
     */
    public Literal getHeadLiteral(int i);

    public boolean isHeadConjunctive();
    
    /** 
     * Get the body formulae of this rules. The order in which body
     * formulae occur in the arrays is arbitrary.
     *
     * @return the body formulae
     */
    public Formula[] getBodyFormulae();

    /** 
     * Get the length of the rule body
     *
     * @return the length
     */
    public int getBodyLength();

    /**
     * Get the body formula of this rule at the given index. The order of body
     * formulae is the same as in the array returned
     * by <code>getBodyFormulae</code>.
     * 
     * @param i body formula index
     * @return the body formula
     */
    public Formula getBodyFormula(int i);

    /**
     * Get the body literal of this rule at the given index. The order of body
     * formulae is the same as in the array returned
     * by <code>getBodyFormulae</code>.
     * 
     * @param i body formula index
     * @return the body literal
     */
    public Literal getBodyLiteral(int i);

    /**
     * Finds the free variables in this rule that are "bound" by head or body literals. 
     * Such a variable may occur in the head only once, unless it appears all other head literals.
     * 
     * @return the set of all free variables bound by literals
     */
    public Set<Variable> getBoundVariables();

    /**
     * Replaces body and/or head of this rule and returns the resulting rule.
     * Use it with care!
     * 
     * @param head the new head, contents copied, can be empty
     * @param body the new body, contents copied, can be empty
     * @return a new rule
     */
    public Rule replaceHeadOrBody(Formula[] head, Formula[] body);
    
    /**
     * Replaces body and/or head of this rule and returns the resulting rule.
     * Use it with care!
     * 
     * @param head the new head, contents copied, can be empty
     * @param body the new body, contents copied, can be empty
     * @return a new rule
     */
    public Rule replaceHeadOrBody(List<? extends Formula> head, List<? extends Formula> body);
    
    /**
     * Returns an equivalent normalized rule of this rule
     * 
     * @return normalized rule
     */
    public Rule normalize();
    
    /**
     * Returns an equivalent DL-safe normalized rule of this rule
     * 
     * @return a DL-safe rule
     */
    public Rule getDLSafeVersion();
    
    /**
     * This enum is used to specify a type of subsumption as indicated by the result from <code>subsumes</code>.
     * 
     * @see #subsumes
     */
    public enum SubsumptionType {NO_SUBSUMPTION, NON_PROPERLY_SUBSUMES, PROPERLY_SUBSUMES};

    /**
     * Class to hold result of subsumption.
     */
    public static class SubsumptionResult {
    	public final SubsumptionType m_subsumptionType;
    	public final Map<Variable, Term> m_substitution;
    	public final boolean m_isVariableRenaming;
    	
    	public SubsumptionResult(SubsumptionType subsumptionType, Map<Variable, Term> substitution, boolean isVariableRenaming) {
    		m_subsumptionType=subsumptionType;
    		m_substitution=substitution;
    		m_isVariableRenaming=isVariableRenaming;
    	}
    }
    
    /**
     * Checks if this rule subsumes the given rule.
     * 
     * @param rule another rule
     * @return subsumptionResult
     */
    public SubsumptionResult subsumes(Rule rule);
    
    /**
     * Checks whether this rule is a tautology, i.e., it is of the form A(x) :- A(x) where A is any atom and x is a list of variables.
     * 
     * @return true if this is a tautology
     */
    public boolean isTautology();
}
