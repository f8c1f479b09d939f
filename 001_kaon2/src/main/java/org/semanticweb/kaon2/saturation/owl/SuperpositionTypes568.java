/*
 * Generates superposition conclusions for clauses of the Type56SClause and Type8SClause kinds
 * against the prover's worked-off clauses, plus a pairing of binary literals with stored ground
 * binary literals of the opposite sign for Type8 clauses. For each chosen literal, the code
 * queries term indexes with the literal's terms, and every match is sent through a callback object
 * into computeSuperpositionResult. That method builds the rewritten literal, merges it with the
 * premises' remaining literals in the comparator's order, and chooses the kind of clause to
 * create, sometimes first replacing a deep atom with a definition predicate. Merge arrays, the
 * literal lists and both callbacks are instance fields reused by every inference, so one instance
 * must not run two inferences at the same time.
 */
package org.semanticweb.kaon2.saturation.owl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.semanticweb.kaon2.saturation.InferenceRule;
import org.semanticweb.kaon2.saturation.OrientedSLiteralComparator;
import org.semanticweb.kaon2.saturation.SClause;
import org.semanticweb.kaon2.saturation.SLiteral;
import org.semanticweb.kaon2.saturation.STerm;
import org.semanticweb.kaon2.saturation.SVariable;
import org.semanticweb.kaon2.saturation.SelectionFunction;
import org.semanticweb.kaon2.saturation.Sort;
import org.semanticweb.kaon2.saturation.Substitution;
import org.semanticweb.kaon2.saturation.TermFactory;
import org.semanticweb.kaon2.saturation.TheoremProver;
import org.semanticweb.kaon2.saturation.indexes.FlatTermIndex;
import org.semanticweb.kaon2.saturation.indexes.UnaryTermIndex;

/**
 * Superposition inference rule for clauses of types 5, 6 and 8.
 */
public class SuperpositionTypes568 implements InferenceRule {
    
    /**
     * One-literal clause with no premises that serves as the third input of the three-way merge,
     * so the new literal is placed in order among the premises' other literals; the constructor
     * fills slot 2 with a single instance that every inference reuses.
     */
    protected static class SingletonClause extends Type56SClause {
        public SingletonClause() {
            super(NO_PREMISES_ARRAY, 0, 0, new SLiteral [1], 0, 1, false);
        }
        public void setLiteral(SLiteral literal) {
            // Overwrites the only slot; the previous inference's literal is lost.
            m_literals[0] = literal;
        }
    }

    /**
     * Gathers every premise literal seen during a merge so that isConclusionIrrelevant can judge
     * the merged literals; it is cleared at the start of each computeSuperpositionResult call.
     */
    protected final IrrelevantClauseRemoval m_irrelevantClauseRemoval = new IrrelevantClauseRemoval();

    /**
     * Parallel arrays for the three-way merge: slot 0 is the from clause, slot 1 the into clause,
     * slot 2 the singleton holding the new literal.
     */
    protected final SClause[] m_clauseMergeBuffer = new SClause[3];
    protected final SLiteral[] m_literalMergeBuffer = new SLiteral[3];
    protected final Substitution[] m_substitutionMergeBuffer;
    protected final int[] m_indexMergeBuffer;
    /**
     * Per-clause index of the literal to skip; slot 2 stays -1, which a read position starting at
     * 0 never equals, so the singleton's literal is never skipped.
     */
    protected final int[] m_activeLiteralIndices;
    
    /**
     * Receives the output of both merge methods and is then passed to the irrelevance check,
     * isDecompositionNeeded, decompose and clause creation; each merge clears it first.
     */
    protected final List<SLiteral> m_newLiterals;
    /**
     * Scratch list that generateDefinitionClause fills with the two literals of a new definition
     * clause.
     */
    protected final List<SLiteral> m_decompositionLiterals;
    /**
     * Always holds exactly two slots (from premise, into premise), prefilled with null so set(0)
     * and set(1) work.
     */
    protected final List<SClause> m_premises;

    /**
     * Callback used when the chosen literal is the from side: the fields fix that side, and each
     * index match supplies an into clause, the literal index and both substitutions.
     */
    protected class DoSuperpositionIntoResults implements UnaryTermIndex.Results<SClause> {
        protected TheoremProver m_theoremProver;
        protected SClause m_fromClause;
        protected int m_fromLiteralIndex;
        protected int m_intoChildIndex;
        protected List<SClause> m_result;
        
        public void acceptResult(SClause intoClause, int intoLiteralIndex, STerm fromSubTerm, Substitution fromClauseSubstitution, STerm intoSubTerm, Substitution intoClauseSubstitution) {
            // The index reports the query side's substitution first; here the query is the from
            // term, so the arguments line up without swapping.
            computeSuperpositionResult(m_theoremProver, m_fromClause, m_fromLiteralIndex, fromClauseSubstitution, intoClause, intoLiteralIndex, intoClauseSubstitution, m_intoChildIndex, m_result);
        }
    }
    /**
     * Callback for the reverse case: the chosen literal is the into side and each index match
     * supplies a from clause; the query side (the into term) comes first in the parameter order,
     * so the names are swapped relative to DoSuperpositionIntoResults.
     */
    protected class DoSuperpositionFromResults implements UnaryTermIndex.Results<SClause> {
        protected TheoremProver m_theoremProver;
        protected SClause m_intoClause;
        protected int m_intoLiteralIndex;
        protected int m_intoChildIndex;
        protected List<SClause> m_result;
        
        public void acceptResult(SClause fromClause, int fromLiteralIndex, STerm intoSubTerm, Substitution intoClauseSubstitution, STerm fromSubTerm, Substitution fromClauseSubstitution) {
            computeSuperpositionResult(m_theoremProver, fromClause, fromLiteralIndex, fromClauseSubstitution, m_intoClause, m_intoLiteralIndex, intoClauseSubstitution, m_intoChildIndex, m_result);
        }
    }
    
    protected final DoSuperpositionIntoResults m_doSuperpositionIntoResults;
    protected final DoSuperpositionFromResults m_doSuperpositionFromResults;
    
    public SuperpositionTypes568() {
        // Slot 2 of the clause buffer is fixed for the lifetime of the rule; slots 0 and 1 are set
        // per inference.
        m_clauseMergeBuffer[2] = new SingletonClause();
        m_substitutionMergeBuffer = new Substitution[3];
        m_indexMergeBuffer = new int[3];
        m_activeLiteralIndices = new int [] { 0, 0, -1 };

        m_newLiterals = new ArrayList<SLiteral>();
        m_decompositionLiterals = new ArrayList<SLiteral>();
        m_premises = new ArrayList<SClause>();
        // Two placeholders so computeSuperpositionResult and decompose can use set(0) and set(1)
        // without ever changing the list's size.
        m_premises.add(null);
        m_premises.add(null);

        m_doSuperpositionIntoResults = new DoSuperpositionIntoResults();
        m_doSuperpositionFromResults = new DoSuperpositionFromResults();
    }
    
    /* (non-Javadoc)
     * @see org.semanticweb.kaon2.saturation.InferenceRule#doInferences(org.semanticweb.kaon2.saturation.TheoremProver, org.semanticweb.kaon2.saturation.SClause, org.semanticweb.kaon2.saturation.SelectionFunction.SelectedLiterals, java.util.List)
     */
    public void doInferences(TheoremProver theoremProver, SClause clause, SelectionFunction.SelectedLiterals selectedLiterals, List<SClause> result) {
        // Clauses of any other kind produce no inferences here.
        if (clause instanceof Type56SClause || clause instanceof Type8SClause) {
            if (selectedLiterals.isEmpty()) {
                // With no selected literals, only the literal at index 0 takes part.
                doInferencesOnLiteral(theoremProver, clause, 0, result);
            } else {
                for (int i = 0; i < selectedLiterals.getNumberOfSelectedLiterals(); i++) {
                    doInferencesOnLiteral(theoremProver, clause, selectedLiterals.getSelectedLiteralIndex(i), result);
                }
            }
            
        }
    }

    
    protected void doInferencesOnLiteral(TheoremProver theoremProver, SClause clause, int literalIndex, List<SClause> result) {
        SLiteral literal=clause.getLiteral(literalIndex);
        
        // Only a positive literal can rewrite other clauses, but any literal, of either sign, can
        // be rewritten.
        if (literal.isPositive())
            doSuperpositionFrom(theoremProver, clause, literalIndex, result);
        doSuperpositionInto(theoremProver, clause, literalIndex, result);

        // The ground binary pairing runs only for Type8 clauses whose literal's first term has two
        // arguments, because doInferencesWithBinaryLiterals reads both children.
        if ( clause instanceof Type8SClause && literal.getFirstTerm().getArity()==2 ) {
            doInferencesWithBinaryLiterals(theoremProver, clause, literalIndex, result);
        }
    }


    // superposition from the given positive literal into worked-off clauses, at the outermost position and at both child positions
    protected void doSuperpositionFrom(TheoremProver theoremProver, SClause fromClause, int fromLiteralIndex, List<SClause> result) {
        // The cast requires the prover's worked-off set to be an OWLWorkedOffClauses; any other
        // type throws ClassCastException.
        OWLWorkedOffClauses workedOffClauses=(OWLWorkedOffClauses)theoremProver.getWorkedOffClauses(); 

        m_doSuperpositionIntoResults.m_theoremProver=theoremProver;
        m_doSuperpositionIntoResults.m_fromClause=fromClause;
        m_doSuperpositionIntoResults.m_fromLiteralIndex=fromLiteralIndex;
        // -1 tells computeSuperpositionResult to replace the into literal's whole first term
        // rather than a child.
        m_doSuperpositionIntoResults.m_intoChildIndex=-1;
        m_doSuperpositionIntoResults.m_result=result;

        STerm firstTerm = fromClause.getLiteral(fromLiteralIndex).getFirstTerm();
        // The from literal's first term is the side that is unified; matches are reported
        // synchronously to the callback, which appends to result.
        workedOffClauses.getSuperpositionIntoOutermostUnaryTermIndex().retrieveForUnification(firstTerm, m_doSuperpositionIntoResults);
        
        // The same query is repeated against the indexes of first and second child positions, with
        // the child index set before each lookup so the callback rebuilds the right argument.
        m_doSuperpositionIntoResults.m_intoChildIndex=0;
        workedOffClauses.getSuperpositionIntoFirstUnaryChildTermIndex().retrieveForUnification(firstTerm, m_doSuperpositionIntoResults);

        m_doSuperpositionIntoResults.m_intoChildIndex=1;
        workedOffClauses.getSuperpositionIntoSecondUnaryChildTermIndex().retrieveForUnification(firstTerm, m_doSuperpositionIntoResults);

        // References to the clauses and the result list are dropped after the lookups; the two int
        // fields keep stale values but are overwritten before every later use.
        m_doSuperpositionIntoResults.m_theoremProver=null;
        m_doSuperpositionIntoResults.m_fromClause=null;
        m_doSuperpositionIntoResults.m_result=null;
    }

    
    // superposition from worked-off clauses into the atom of the given literal and into its arguments
    protected void doSuperpositionInto(TheoremProver theoremProver, SClause intoClause, int intoLiteralIndex, List<SClause> result) {
        // Every lookup below goes to the single from-side index; only the queried term and the
        // child index change.
        OWLWorkedOffClauses workedOffClauses= (OWLWorkedOffClauses)theoremProver.getWorkedOffClauses();

        m_doSuperpositionFromResults.m_theoremProver=theoremProver;
        m_doSuperpositionFromResults.m_intoClause=intoClause;
        m_doSuperpositionFromResults.m_intoLiteralIndex=intoLiteralIndex;
        m_doSuperpositionFromResults.m_result=result;

        STerm firstTerm = intoClause.getLiteral(intoLiteralIndex).getFirstTerm(); 
        
        // A term flagged by isSubstitutionPosition is not queried at all; the same test guards
        // each child separately.
        if (!firstTerm.isSubstitutionPosition()) {
            m_doSuperpositionFromResults.m_intoChildIndex=-1;
            workedOffClauses.getSuperpositionFromUnaryTermIndex().retrieveForUnification(firstTerm, m_doSuperpositionFromResults);
        }

        // A constant (arity 0) is queried only at the outermost position, a unary term also at
        // child 0, and a binary term at children 0 and 1.
        if (firstTerm.getArity()>=1) {
        	STerm subTerm=firstTerm.getSubTerm(0);

            if (!subTerm.isSubstitutionPosition()) {
                m_doSuperpositionFromResults.m_intoChildIndex=0;
                workedOffClauses.getSuperpositionFromUnaryTermIndex().retrieveForUnification(subTerm, m_doSuperpositionFromResults);
            }
        }
        
        if (firstTerm.getArity()>=2) {
        	STerm subTerm=firstTerm.getSubTerm(1);

            if (!subTerm.isSubstitutionPosition()) {
                m_doSuperpositionFromResults.m_intoChildIndex=1;
                workedOffClauses.getSuperpositionFromUnaryTermIndex().retrieveForUnification(subTerm, m_doSuperpositionFromResults);
            }
        }

        // Clears the references held by the callback so it keeps no clause between calls.
        m_doSuperpositionFromResults.m_theoremProver=null;
        m_doSuperpositionFromResults.m_intoClause=null;
        m_doSuperpositionFromResults.m_result=null;
    }


    // pairs a binary literal p(t1,t2) with ground binary literals p(t1,t2) of the opposite sign
    protected void doInferencesWithBinaryLiterals(TheoremProver theoremProver, SClause clause, int literalIndex, List<SClause> result) {
    	// Matches are found by symbol precedence indices alone (predicate, first and second
    	// argument), so the stored literals are compared by their top symbols and no unifier is
    	// computed.
    	OWLWorkedOffClauses workedOffClauses=(OWLWorkedOffClauses)theoremProver.getWorkedOffClauses(); 

    	SLiteral literal=clause.getLiteral(literalIndex);
    	STerm firstTerm=literal.getFirstTerm();
    	STerm term1=firstTerm.getSubTerm(0);
    	STerm term2=firstTerm.getSubTerm(1);

    	// A positive literal is paired with stored negative ones, and a negative literal with
    	// stored positive ones.
    	if (literal.isPositive()) {
    		// find negative binary ground literals p(t1,t2)
            FlatTermIndex.Retrieval retrieval=workedOffClauses.getNegativeBinaryGroundLiteralIndex().retrieve(firstTerm.getPrecedenceIndex(), term1.getPrecedenceIndex(), term2.getPrecedenceIndex());

            while (!retrieval.afterEnd()) {
            	SClause negativeBinaryClause=(SClause)retrieval.getObject();

            	// The chosen clause is the from side and the stored negative clause the into side;
            	// empty substitutions and child index -1 request an outermost replacement, and if
            	// the two second terms are equal modulo markers the false disequation is dropped,
            	// so the conclusion is just the merged remaining literals.
            	computeSuperpositionResult(theoremProver, clause, literalIndex, Substitution.EMPTY_SUBSTITUTION, negativeBinaryClause, retrieval.getLiteralIndex(), Substitution.EMPTY_SUBSTITUTION, -1, result);

            	retrieval.next();
            }
    	}
    	else {
    		// find positive binary ground literals p(t1,t2)
            FlatTermIndex.Retrieval retrieval=workedOffClauses.getPositiveBinaryGroundLiteralIndex().retrieve(firstTerm.getPrecedenceIndex(), term1.getPrecedenceIndex(), term2.getPrecedenceIndex());

            while (!retrieval.afterEnd()) {
            	SClause positiveBinaryClause=(SClause)retrieval.getObject();

            	// Roles are swapped here: the stored positive ground clause is the from side, and
            	// the chosen negative literal is rewritten.
            	computeSuperpositionResult(theoremProver, positiveBinaryClause, retrieval.getLiteralIndex(), Substitution.EMPTY_SUBSTITUTION, clause, literalIndex, Substitution.EMPTY_SUBSTITUTION, -1, result);

            	retrieval.next();
            }
    	}
    }


    
    /**
     * Builds one conclusion from a from literal (an equation whose first term was unified) and a
     * position in an into literal, then appends zero, one or two clauses to result; nothing is
     * added when the ordering check fails or the new literal is a tautology.
     */
    public void computeSuperpositionResult(TheoremProver theoremProver,
    		SClause fromClause, int fromLiteralIndex, Substitution fromClauseSubstitution,
            SClause intoClause, int intoLiteralIndex, Substitution intoClauseSubstitution,
            int intoChildIndex,
            List<SClause> result) {
    	OWLSClauseManager clauseManager=((OWLWorkedOffClauses)theoremProver.getWorkedOffClauses()).getOWLClauseManager();
    	TermFactory termFactory=theoremProver.getTermFactory();

    	// Substitutions are applied to the active literals first so that the ordering check and
    	// the rewriting use the instantiated terms.
    	SLiteral fromLiteral=fromClauseSubstitution.apply(termFactory, fromClause.getLiteral(fromLiteralIndex));
    	SLiteral intoLiteral=intoClauseSubstitution.apply(termFactory, intoClause.getLiteral(intoLiteralIndex));

    	// The irrelevance record is reset for each conclusion and starts with the two active
    	// literals; the merges add the remaining premise literals.
    	m_irrelevantClauseRemoval.clear();
    	m_irrelevantClauseRemoval.addPremiseLiteral(fromLiteral);
    	m_irrelevantClauseRemoval.addPremiseLiteral(intoLiteral);

    	// a positive literal is superposed into only if it is greater than the literal superposed from
    	if (!intoLiteral.isPositive() || OrientedSLiteralComparator.LPO_INSTANCE.compare(fromLiteral, intoLiteral)<0) {
    		SLiteral resultLiteral;
    		// Outermost case: the into literal's first term is replaced by the from literal's
    		// second term, keeping the into sign; for example, from f(a)=b into f(a)=c yields b=c.
    		if (intoChildIndex==-1) {
    			// superposition into outermost atom
    			resultLiteral=termFactory.getLiteral(intoLiteral.isPositive(), fromLiteral.getSecondTerm(), intoLiteral.getSecondTerm());
    		} else {
    			// superposition into a child
    			STerm t2; 
    			// Child case: child intoChildIndex of the into literal's first term is replaced by
    			// the from literal's second term; for example, into p(g(a),d)=s at child 0 with
    			// from g(a)=e gives p(e,d)=s.
    			STerm t1=intoLiteral.getFirstTerm();
    			STerm t3=fromLiteral.getSecondTerm();

    			// Only unary and binary first terms are rebuilt; any other arity, or a binary
    			// child index other than 0 or 1, throws IllegalArgumentException.
    			if (t1.getArity()==1)
    				t2=termFactory.getFunctionalTerm(false, t1.getPrecedenceIndex(), t3);
    			else if (t1.getArity()==2) {
    				if (intoChildIndex==0)
    					t2=termFactory.getFunctionalTerm(false, t1.getPrecedenceIndex(), t3, t1.getSubTerm(1));
    				else if (intoChildIndex==1)
    					t2=termFactory.getFunctionalTerm(false, t1.getPrecedenceIndex(), t1.getSubTerm(0), t3);
    				else
    					throw new IllegalArgumentException("Superposition into child can be performed only on positions 0 and 1.");
    			} else 
    				throw new IllegalArgumentException("Superposition into child can be performed only on unary and binary literlas.");

    			resultLiteral=termFactory.getLiteral(intoLiteral.isPositive(),t2, intoLiteral.getSecondTerm());
    		}

    		// A tautological new literal makes the whole conclusion redundant, so no clause is
    		// produced.
    		if (!resultLiteral.isTautology()) {

    			// A negative literal whose sides are equal modulo markers can never be true, so
    			// only the two premises' remaining literals are merged and the new literal is left
    			// out.
    			if (!resultLiteral.isPositive() && resultLiteral.getFirstTerm().equalsModuloMarkers(resultLiteral.getSecondTerm()))
    				// the result literal is a false disequation, so it is left out
    				mergeSortedClauses(termFactory, m_irrelevantClauseRemoval, fromClause, fromClauseSubstitution, 0, fromLiteralIndex, intoClause, intoClauseSubstitution, 0, intoLiteralIndex);
    			else {
    				// Otherwise all three sources are merged, so the new literal lands in its
    				// ordered position; read positions restart at 0 and the two active literals
    				// are skipped.
    				m_clauseMergeBuffer[0]=fromClause;
    				m_clauseMergeBuffer[1]=intoClause;
    				((SingletonClause)m_clauseMergeBuffer[2]).setLiteral(resultLiteral);
    				m_substitutionMergeBuffer[0]=fromClauseSubstitution;
    				m_substitutionMergeBuffer[1]=intoClauseSubstitution;
    				m_substitutionMergeBuffer[2]=Substitution.EMPTY_SUBSTITUTION;
    				m_indexMergeBuffer[2]=m_indexMergeBuffer[1]=m_indexMergeBuffer[0]=0;
    				m_activeLiteralIndices[0]=fromLiteralIndex;
    				m_activeLiteralIndices[1]=intoLiteralIndex;
    				mergeSortedClauses(termFactory, m_irrelevantClauseRemoval, m_clauseMergeBuffer, m_substitutionMergeBuffer, m_indexMergeBuffer, m_activeLiteralIndices, m_literalMergeBuffer, 3);
    			}

    			// The conclusion's kind depends on the premises: any Type8 premise makes it Type8.
    			boolean involvesType8 = fromClause instanceof Type8SClause || intoClause instanceof Type8SClause;
    			// Judged on m_newLiterals after the merge, using every premise literal recorded
    			// during it.
    			boolean irrelevant=m_irrelevantClauseRemoval.isConclusionIrrelevant(m_newLiterals);

    			// The premise slots are overwritten for every conclusion, so the clause manager
    			// receives the current pair.
    			m_premises.set(0, fromClause);
    			m_premises.set(1, intoClause);
    			// When the into clause is Type3, the result either needs decomposition or its kind
    			// depends on the new literal's shape; all other into clauses yield Type8 or Type56
    			// directly.
    			if (intoClause instanceof Type3SClause) {
    				if (isDecompositionNeeded(m_newLiterals, resultLiteral, involvesType8))
    					decompose(theoremProver, m_newLiterals, fromClause, intoClause, involvesType8, result);
    				else if (involvesType8)
                        result.add(clauseManager.createType8SClause(m_premises, m_newLiterals, irrelevant));
    				else {
    					// The new literal's first term is read as a binary atom: a constant first
    					// argument (arity 0) gives Type3, a functional one Type4; for example,
    					// r(x,f(x)) leads to Type3 and r(f(x),x) to Type4.
    					if (resultLiteral.getFirstTerm().getSubTerm(0).getArity()==0) 
    						result.add(clauseManager.createType3SClause(m_premises, m_newLiterals, irrelevant));
    					else
    						result.add(clauseManager.createType4SClause(m_premises, m_newLiterals, irrelevant));
    				}
    			} else if (involvesType8)
                    result.add(clauseManager.createType8SClause(m_premises, m_newLiterals, irrelevant));
    			else
                    result.add(clauseManager.createType56SClause(m_premises, m_newLiterals, irrelevant));
    		}
    	}
    }
    

    protected boolean isDecompositionNeeded(List<SLiteral> literals, SLiteral resultLiteral, boolean involvesType8) {
        // The new literal's first term must have at least two arguments, since both children are
        // read.
        STerm firstTerm=resultLiteral.getFirstTerm();
        // When neither argument of the atom is functional, no decomposition is needed.
        if (firstTerm.getSubTerm(0).getArity()>0 || firstTerm.getSubTerm(1).getArity()>0) {
            // With a Type8 premise, any functional argument is enough to require decomposition.
            if (involvesType8)
                return true;
            else {
                int size=literals.size();
                // Otherwise any other literal that is not an equality-encoded predicate, or is one
                // whose atom's first argument is functional, forces decomposition; the scan order
                // does not affect the answer.
                for (int i=size-1;i>=0;--i) {
                    SLiteral literal=literals.get(i); 
                    // The comparison with resultLiteral is by reference, so only that exact object
                    // is excluded.
                    if (literal!=resultLiteral && (!literal.isEqualityEncodedPredicate() || literal.getFirstTerm().getSubTerm(0).getArity()!=0))
                        return true;
                }
            }
        }
        return false;
    }


    /**
     * Merges the sorted literals of the given clauses into m_newLiterals, skipping the active literals
     * and combining equal literals into their common retract.
     */
    protected void mergeSortedClauses(TermFactory termFactory, IrrelevantClauseRemoval irrelevantClauseRemoval, SClause[] clauses, Substitution[] substitutions, int[] indices, int activeLiteralIndices[], SLiteral[] buffer, int numberOfClauses) {
        // Each round takes the current head literal of every unexhausted clause and appends the
        // greatest one under LPO, so the output stays in the inputs' shared order; the loop ends
        // when every clause is exhausted.
        m_newLiterals.clear();
        int firstMinIndex;
        while (true) {
            SLiteral minLiteral=null;
            firstMinIndex=-1;
            for (int i=0;i<numberOfClauses;i++) {
                SClause clause=clauses[i];
                // A clause's active literal is stepped over once its read position reaches it; if
                // that was its last literal the clause is exhausted.
                if (indices[i]==activeLiteralIndices[i]) indices[i]++;
                if (indices[i]<clause.getNumberOfLiterals()) {
                    // Heads are instantiated on every round and recorded for the irrelevance
                    // check.
                    buffer[i]=substitutions[i].apply(termFactory, clause.getLiteral(indices[i]));
                    irrelevantClauseRemoval.addPremiseLiteral(buffer[i]);
                    if (minLiteral==null) {
                        minLiteral=buffer[i];
                        firstMinIndex=i;
                    }
                    else {
                        switch (OrientedSLiteralComparator.LPO_INSTANCE.compare(minLiteral, buffer[i])) {
                        // A result of -1 means the current candidate is smaller, so this head
                        // replaces it; the variable named minLiteral therefore holds the greatest
                        // literal so far.
                        case -1:
                            minLiteral=buffer[i];
                            firstMinIndex=i;
                            break;
                        case 1:
                            break;
                        // On a tie the candidate becomes the common retract and firstMinIndex
                        // becomes -1, meaning several clauses may have to advance.
                        case 0:
                            // equal literals are merged into their common retract
                            minLiteral=termFactory.getCommonRetract(minLiteral, buffer[i]);
                            firstMinIndex=-1;
                            break;
                        }
                    }
                }
            }
            if (minLiteral!=null) {
                m_newLiterals.add(minLiteral);
                // A single winner advances only its own clause; after a tie, every clause whose
                // head equals the appended literal modulo markers advances, so a literal shared by
                // two premises is written once.
                if (firstMinIndex!=-1) indices[firstMinIndex]++;
                else {
                    for (int i=0;i<numberOfClauses;i++) {
                        SClause clause=clauses[i];
                        if (indices[i]<clause.getNumberOfLiterals() && buffer[i].equalsModuloMarkers(minLiteral))
                            indices[i]++;
                    }
                }
            }
            else break;
        }
    }

    // merges two sorted clauses into m_newLiterals, skipping their active literals
    protected void mergeSortedClauses(TermFactory termFactory, IrrelevantClauseRemoval irrelevantClauseRemoval, SClause clause1, Substitution substitution1, int index1, int activeLiteralIndices1, SClause clause2, Substitution substitution2, int index2, int activeLiteralIndices2) {
        // Two-way merge used when the new literal is left out; each iteration skips an active
        // literal or compares the two heads, and a comparison result of 1 puts clause1's literal
        // first.
        m_newLiterals.clear();
        // Trace: clause1 [L0, L1] with active 0 and clause2 [M0] with active 0 first skip L0, then
        // skip M0, which ends this loop; the tail loop then copies L1 alone.
        while (index1<clause1.getNumberOfLiterals() && index2<clause2.getNumberOfLiterals()) {
            if (index1==activeLiteralIndices1)
                index1++;
            else
                if (index2==activeLiteralIndices2)
                    index2++;
                else {
                    SLiteral literal1=substitution1.apply(termFactory, clause1.getLiteral(index1));
                    SLiteral literal2=substitution2.apply(termFactory, clause2.getLiteral(index2));
                    irrelevantClauseRemoval.addPremiseLiteral(literal1);
                    irrelevantClauseRemoval.addPremiseLiteral(literal2);
                    int comparison = OrientedSLiteralComparator.LPO_INSTANCE.compare(literal1, literal2);
                    switch (comparison) {
                    case 1:
                        m_newLiterals.add(literal1);
                        index1++;
                        break;
                    case -1:
                        m_newLiterals.add(literal2);
                        index2++;
                        break;
                    // Equal heads become one common retract and both clauses advance, so
                    // duplicated literals are not repeated.
                    case 0:
                        // equal literals are merged into their common retract
                        m_newLiterals.add(termFactory.getCommonRetract(literal1, literal2));
                        index1++;
                        index2++;
                        break;
                    }
                }
        }
        // After one clause is exhausted, the other's remaining literals are copied in order, still
        // skipping its active literal.
        while (index1<clause1.getNumberOfLiterals()) {
            if (index1!=activeLiteralIndices1) {
                SLiteral literal1=substitution1.apply(termFactory, clause1.getLiteral(index1));
                irrelevantClauseRemoval.addPremiseLiteral(literal1);
                m_newLiterals.add(literal1);
            }
            index1++;
        }
        while (index2<clause2.getNumberOfLiterals()) {
            if (index2!=activeLiteralIndices2) {
                SLiteral literal2=substitution2.apply(termFactory, clause2.getLiteral(index2));
                irrelevantClauseRemoval.addPremiseLiteral(literal2);
                m_newLiterals.add(literal2);
            }
            index2++;
        }
    }


    protected void decompose(TheoremProver theoremProver, List<SLiteral> literals, SClause premiseClause1, SClause premiseClause2, boolean involvesType8, List<SClause> result) {
        // The premise slots are set again so both created clauses record the same two premises.
        m_premises.set(0, premiseClause1);
        m_premises.set(1, premiseClause2);

        OWLSClauseManager clauseManager=((OWLWorkedOffClauses)theoremProver.getWorkedOffClauses()).getOWLClauseManager();

        // find ``deep'' atom to introduce the definition predicate for
        STerm atomToDecompose=null;
        // Picks the first positive literal with a binary atom that has a functional argument;
        // callers reach this method only after isDecompositionNeeded returned true, and the code
        // relies on such a literal being present.
        int atomToDecomposeIndex=-1;
        int size=literals.size();
        for (int i=0;i<size;++i) {
            SLiteral literal=literals.get(i);
            if (literal.isPositive()) {
                STerm firstTerm=literal.getFirstTerm();
                if (firstTerm.getArity()==2 && 
                    (firstTerm.getSubTerm(0).getArity()>0 || firstTerm.getSubTerm(1).getArity()>0)) {
                    atomToDecompose=firstTerm;
                    atomToDecomposeIndex=i;
                    break;
                }
            }
        }
        
        int role;
        int definitionRole; // role under which the definition predicate is registered
        int fillerPredicate;
        STerm fillerVariable; 
        int position; // which argument to take for the definition predicate
        
        // Atom of the form r(f(x),x): the filler symbol is the first argument's, the variable is
        // the second argument, and the definition is registered under the inverse role.
        if (atomToDecompose.getSubTerm(1) instanceof SVariable) {
            role=atomToDecompose.getPrecedenceIndex();
            fillerPredicate=atomToDecompose.getSubTerm(0).getPrecedenceIndex();
            fillerVariable=atomToDecompose.getSubTerm(1); 
            definitionRole=getInverseRoleID(theoremProver, role);
            position=2; // the filler is at position 2 ...
        } else {
            // Atom of the form r(x,f(x)): the filler symbol and the variable are read from the
            // second argument, and the definition is registered under the role itself.
            role=atomToDecompose.getPrecedenceIndex();
            fillerPredicate=atomToDecompose.getSubTerm(1).getPrecedenceIndex();
            fillerVariable=atomToDecompose.getSubTerm(1).getSubTerm(0);
            definitionRole=role;
            position=1; // the filler is at position 1 ...
        }
        
        TermFactory termFactory=theoremProver.getTermFactory();
        DefinitionPredicateManager definitionPredicateManager=((OWLWorkedOffClauses)theoremProver.getWorkedOffClauses()).getDefinitionPredicateManager();
        // An existing definition predicate for the same registration role and filler is reused; -1
        // means none exists yet.
        int definitionPredicate = definitionPredicateManager.getGeneratorDefinitionPredicateID(definitionRole, fillerPredicate);
        if (definitionPredicate==-1) {
            // A new predicate symbol of arity 1 is obtained by name, its defining clause is added
            // to result, and the pair is registered so later decompositions reuse it.
            String definitionPredicateName = getDefinitionPredicateName(termFactory, definitionRole, fillerPredicate);
            definitionPredicate=termFactory.getSymbolID(Sort.SORT_PREDICATE, 0, definitionPredicateName, 1);
            // The defining clause is built with the original role, not the registration role;
            // position picks which argument carries the filler.
            SClause definitionClause = generateDefinitionClause(termFactory, clauseManager, definitionPredicate,role, fillerPredicate, position, m_decompositionLiterals, m_premises);
            result.add(definitionClause);
            definitionPredicateManager.registerDefinitionPredicate(definitionRole, fillerPredicate, definitionPredicate);
        }
        
        
        // replace the dirty atom with the definition one
        SLiteral newLiteral=termFactory.getLiteral(true, termFactory.getFunctionalTerm(false, definitionPredicate, fillerVariable));
        // literals is m_newLiterals, edited in place; the deep atom becomes the definition
        // predicate applied to the filler variable.
        literals.set(atomToDecomposeIndex, newLiteral);
        // Resorting is needed because the replacement literal can belong at another position, and
        // the clause is expected in the comparator's order.
        OrientedSLiteralComparator.sortLiterals(literals);
        
        // add the decomposed clause
        if (involvesType8)
            result.add(clauseManager.createType8SClause(m_premises, literals, false));
        else
            result.add(clauseManager.createType56SClause(m_premises, literals, false));
    }

    
    protected int getInverseRoleID(TheoremProver theoremProver, int role) {
        // Looks through the index of type 1 and 2 clauses stored for the role and returns the
        // predicate of the first term of literal 1 of the first Type1SClause found.
        Iterator roleDefinitions=((OWLWorkedOffClauses)theoremProver.getWorkedOffClauses()).getType12ClausesIndex().getObjects(role);
        while (roleDefinitions.hasNext()) {
            SClause clause=(SClause)roleDefinitions.next();
            if (clause instanceof Type1SClause) {
                return clause.getLiteral(1).getFirstTerm().getPrecedenceIndex();
            }
        }
        TermFactory termFactory=theoremProver.getTermFactory();
        // Without such a clause, the ID comes from a binary predicate symbol whose name is built
        // from the role's symbol.
        String inverseRoleName="$Inv<"+termFactory.getSymbolForID(role)+">$";
        return termFactory.getSymbolID(Sort.SORT_PREDICATE, 0, inverseRoleName, 2);
    }
    
    /** 
     * @return a definition clause with the literals role(x,filler(x)) and not definitionPredicate(x) when position=1,
     * or role(filler(x),x) and not definitionPredicate(x) otherwise
     */
    public static SClause generateDefinitionClause(TermFactory termFactory, OWLSClauseManager clauseManager, int definitionPredicate, int roleID, int fillerTypeID, int position, List<SLiteral> buffer, List<SClause> premisesBuffer) {
        // Slot 0 is reserved with null so the role literal can be placed first after the negative
        // definition literal is added at index 1.
        buffer.clear();
        buffer.add(null);
        SVariable variable=termFactory.getVariable(0);
        // The filler term applies the filler symbol to variable 0, the only variable of the
        // definition clause.
        STerm filler=termFactory.getFunctionalTerm(true, fillerTypeID, variable);
        buffer.add(termFactory.getLiteral(false, termFactory.getFunctionalTerm(false, definitionPredicate, variable)));
        // For example, role r, filler C and position 1 give [r(x,C(x)), not Def(x)] as a Type3
        // clause; any other position gives [r(C(x),x), not Def(x)] as a Type4 clause.
        if (position==1) {
            buffer.set(0, termFactory.getLiteral(true, termFactory.getFunctionalTerm(false, roleID, variable, filler)));
            return clauseManager.createType3SClause(premisesBuffer, buffer, false);
        }
        else {
            buffer.set(0, termFactory.getLiteral(true, termFactory.getFunctionalTerm(false, roleID, filler, variable)));
            return clauseManager.createType4SClause(premisesBuffer, buffer, false);
        }
    }

    public static String getDefinitionPredicateName(TermFactory termFactory, int role, int fillerType) {
        // The name depends only on the two symbols' toString values, so the same role and filler
        // give the same name; for example, role symbol r and filler symbol C give $Def<r,C>$.
        Object roleSymbol = termFactory.getSymbolForID(role);
        Object fillerSymbol = termFactory.getSymbolForID(fillerType);
        return "$Def<"+roleSymbol.toString()+","+fillerSymbol.toString()+">$";
    }
    

}
