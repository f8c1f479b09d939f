package org.semanticweb.kaon2.saturation;

import java.util.Collections;
import java.util.List;

/**
 * This class provides the representation of a first-order clause in the saturation implementation.  A clause is
 * a disjunction of literals; the clause is assumed to be closed by a universal quantifier.  Each literal is a
 * statement of the form <code>t_1=t_2</code> or <code>t_1!=t_2</code>; predicates are encoded as terms whose
 * second side is the special term <code>TERM_TOP</code>.  The empty clause is unsatisfiable.
 */
public abstract class SClause {

    public enum SubsumptionType { UNKNOWN, NONE, NON_PROPER, PROPER}

    /**
     * This is a singleton empty list of premises.  It is used to avoid creating lots of empty lists.  Note,
     * however, that the returned list is immutable!
     */
    public static List<SClause> NO_PREMISES = Collections.emptyList();

    /**
     * This is a singleton empty list of premises (as an array).
     */
    public static SClause[] NO_PREMISES_ARRAY = new SClause[0];

    /**
     * The array of premises used during the derivation of this clause.
     */
    protected final SClause[] m_premises;

    /**
     * The index in <code>m_premises</code> of the first premise belonging to this clause.
     */
    protected final int m_firstPremiseIndex;

    /**
     * The number of premises starting at <code>m_firstPremiseIndex</code> belonging to this clause.
     */
    protected final int m_numberOfPremises;

    /**
     * An array of literals that appear in this clause; this array can be reused amongst several clauses.
     */
    protected final SLiteral[] m_literals;

    /**
     * The index in <code>m_literals</code> at which the literals belonging to this clause start.
     */
    protected final int m_firstLiteralIndex;

    /**
     * The number of literals in this clause (as stored in <code>m_literals</code> starting at
     * <code>m_firstLiteralIndex</code>).
     */
    protected final int m_numberOfLiterals;

    /**
     * A pointer to the previous clause stored in the persistence layer.
     */
    protected SClause m_previousPersistentClause;

    /**
     * A pointer to the next clause stored in the persistence layer.
     */
    protected SClause m_nextPersistentClause;

    /**
     * Specifies whether this clause is marked as irrelevant.
     */
    protected final boolean m_irrelevant;


    /**
     * Constructs a new <code>SClause</code> instance.
     *
     * @param premises the array of premises used to derive this clause
     * @param firstPremise the index in <code>premises</code> of the first premise belonging to this clause
     * @param numberOfPremises the number of premises starting at <code>firstPremise</code> belonging to this clause
     * @param literals the array of literals of this clause; the array can be reused amongst several clauses
     * @param firstLiteral the index in <code>literals</code> at which the literals belonging to this clause start
     * @param numberOfLiterals the number of literals in this clause (as stored in <code>literals</code>
     *                         starting at <code>firstLiteral</code>)
     * @param irrelevant specifies whether the clause is marked as irrelevant or not
     */
    public SClause(SClause[] premises, int firstPremise, int numberOfPremises, SLiteral[] literals, int firstLiteral, int numberOfLiterals, boolean irrelevant) {
        m_premises = premises;
        m_firstPremiseIndex = firstPremise;
        m_numberOfPremises = numberOfPremises;
        m_literals = literals;
        m_firstLiteralIndex = firstLiteral;
        m_numberOfLiterals = numberOfLiterals;
        m_irrelevant = irrelevant;
    }

    /**
     * Returns whether this clause is marked as irrelevant.
     *
     * @return whether this clause is irrelevant or not
     */
    public boolean isIrrelevant() {
        return m_irrelevant;
    }


    /**
     * Returns the pointer to the previous clause stored in the persistence layer.
     *
     * @return the pointer to the previous clause stored in the persistence layer
     */
    public final SClause getPreviousPersistentClause() {
        return m_previousPersistentClause;
    }

    /**
     * Sets the pointer to the previous clause stored in the persistence layer.
     *
     * @param previousPersistentClause the pointer to the previous clause stored in the persistence layer
     */
    public final void setPreviousPersistentClause(SClause previousPersistentClause) {
        m_previousPersistentClause = previousPersistentClause;
    }

    /**
     * Returns the pointer to the next clause stored in the persistence layer.
     *
     * @return the pointer to the next clause stored in the persistence layer
     */
    public final SClause getNextPersistentClause() {
        return m_nextPersistentClause;
    }

    /**
     * Sets the pointer to the next clause stored in the persistence layer.
     *
     * @param nextPersistentClause the pointer to the next clause stored in the persistence layer
     */
    public final void setNextPersistentClause(SClause nextPersistentClause) {
        m_nextPersistentClause = nextPersistentClause;
    }

    /**
     * Returns the number of this clause's premises.
     *
     * @return the number of this clause's premises
     */
    public final int getNumberOfPremises() {
        return m_numberOfPremises;
    }

    /**
     * Returns the premise with index <code>i</code> of this clause.
     *
     * @param i the index of the premise
     * @return the premise with index <code>i</code> of this clause
     */
    public final SClause getPremise(int i) {
        return m_premises[i + m_firstPremiseIndex];
    }

    /**
     * Returns the number of literals in this clause.
     *
     * @return the number of literals in this clause
     */
    public final int getNumberOfLiterals() {
        return m_numberOfLiterals;
    }

    /**
     * Returns the <code>i</code>-th literal of this clause.
     *
     * @param i the literal position to be retrieved
     * @return the <code>i</code>-th literal
     */
    public final SLiteral getLiteral(int i) {
        return m_literals[m_firstLiteralIndex + i];
    }

    /**
     * Sets the <code>i</code>-th literal of this clause.
     *
     * @param i the literal position to be set
     * @param literal the literal to be set
     */
    public final void setLiteral(int i, SLiteral literal) {
        m_literals[m_firstLiteralIndex + i] = literal;
    }


    // ---------- String representation routines ----------

    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        this.toString(buffer);
        return buffer.toString();
    }

    public final void toString(StringBuffer buffer) {
        int numberOfLiterals = this.getNumberOfLiterals();
        if (numberOfLiterals == 0)
            buffer.append("[ ]");
        else {
            for (int i = 0; i < numberOfLiterals; i++) {
                if (i != 0)
                    buffer.append(" v ");
                this.getLiteral(i).toString(buffer);
            }
        }
    }


    public final void toString(StringBuffer buffer, TermFactory termFactory) {
        int numberOfLiterals = this.getNumberOfLiterals();
        if (numberOfLiterals == 0)
            buffer.append("[ ]");
        else {
            for (int i = 0; i < numberOfLiterals; i++) {
                if (i != 0)
                    buffer.append(" v ");
                this.getLiteral(i).toString(buffer, termFactory);
            }
        }
    }


    public final String toString(TermFactory termFactory) {
        StringBuffer buffer = new StringBuffer();
        this.toString(buffer, termFactory);
        return buffer.toString();
    }



    // ---------- Subsumption tests ----------

    /**
     * Computes whether the clause starting at literal <code>i1</code> in this clause subsumes the clause starting
     * at literal <code>i2</code> in <code>other</code> by some substitution.  If this clause subsumes the other clause,
     * then there exists a substitution <code>s</code> such that for all <code>i</code> literals
     * <code>s(this_{i1+1})</code> to <code>s(this_{|this|})</code> is a subset of <code>other_{i2+1}</code> to
     * <code>other_{other_{|other|}}</code>.
     *
     * @param termFactory the factory to be used to create new terms
     * @param i1 the first literal of this clause to be considered
     * @param other the other clause
     * @param i2 the first literal of the other clause to be considered
     * @param substitution the substitution applied to the literals of this clause
     * @return the subsumption type of this clause with respect to other clause; UNKNOWN is returned if it is unknown
     *         whether the current clauses subsumes <code>other</code>
     */
    public SubsumptionType subsumesBySubstitution(TermFactory termFactory, int i1, SClause other, int i2, Substitution substitution) {
        int numberOfLiterals1 = this.getNumberOfLiterals();
        int numberOfLiterals2 = other.getNumberOfLiterals();
        if (numberOfLiterals1 > numberOfLiterals2) {
            // if this clause is longer than the other clause, it cannot subsume it
            return SubsumptionType.NONE;
        }
        else {
            // check 'shorter clauses only' subsumption
            int i2max = numberOfLiterals2 - 1;
            for (int i1Current = i1; i1Current < numberOfLiterals1; i1Current++) {
                SLiteral literalUnderSubstitution = substitution.apply(termFactory, this.getLiteral(i1Current));

                // use binary search to find the literal in other under the same substitution
                int i2min = i2; // the clause is sorted
                int i2diff = i2max - i2min + 1;
                if (numberOfLiterals1 - i1Current > i2diff) {
                    // the remaining literals of this clause cannot fit into the rest of the other clause
                    return SubsumptionType.UNKNOWN;
                }

                boolean foundLiteral = false;
                while (i2min <= i2max) {
                    int i2middle = (i2min + i2max) / 2;
                    SLiteral comparedLiteral = other.getLiteral(i2middle);
                    int comparison = OrientedSLiteralComparator.LPO_INSTANCE.compare(literalUnderSubstitution, comparedLiteral);
                    if (comparison == 0) {
                        if (comparedLiteral.equalsAndMarkersHigher(literalUnderSubstitution)) {
                            // the search for the next literal continues after the found one
                            i2 = i2middle + 1;
                            i2max = numberOfLiterals2 - 1;
                            foundLiteral = true;
                            break;
                        }
                        else {
                            // equal in the ordering, but not equal with higher markers
                            return SubsumptionType.UNKNOWN;
                        }
                    }
                    else if (comparison > 0)
                        i2max = i2middle - 1;
                    else
                        i2min = i2middle + 1;
                }
                if (!foundLiteral) {
                    return SubsumptionType.UNKNOWN;
                }
            }
            // at this point the other clause contains all literals of this clause under the substitution
            if (numberOfLiterals1 == numberOfLiterals2) {
                return SubsumptionType.NON_PROPER;
            }
            else {
                return SubsumptionType.PROPER;
            }
        }
    }


    /**
     * Computes whether this clause subsumes the other clause by some substitution.  If this clause subsumes the other clause,
     * then there exists a substitution <code>s</code> such that for all <code>i</code> literals
     * <code>s(this_i)</code> is a subset of <code>other</code>.
     *
     * @param termFactory the factory to be used to create new terms
     * @param other the other clause
     * @param substitutionResult the substitution which is used for the subsumption
     * @return the subsumption type of this clause with respect to other clause; UNKNOWN is returned if it is unknown
     *         whether the current clauses subsumes <code>other</code>
     */
    public SubsumptionType subsumesComputeSubstitution(TermFactory termFactory, SClause other, Substitution substitutionResult) {
        int numberOfLiterals1 = this.getNumberOfLiterals();
        int numberOfLiterals2 = other.getNumberOfLiterals();
        if (numberOfLiterals1 == 0) {
            substitutionResult.clear();
            if (numberOfLiterals2 > 0) {
                return SubsumptionType.PROPER;
            }
            else {
                return SubsumptionType.NONE;
            }
        }
        else if (numberOfLiterals1 > numberOfLiterals2) {
            return SubsumptionType.NONE;
        }
        else {
            // try to apply substitution which makes this.getLiteral(0) equal to some literal in other
            SLiteral referenceLiteral = this.getLiteral(0);
            STerm referenceLeftTerm = referenceLiteral.getFirstTerm();

            for (int i2Candidate = 0; i2Candidate < numberOfLiterals2; i2Candidate++) {
                if (numberOfLiterals2 - i2Candidate < numberOfLiterals1) {
                    return SubsumptionType.UNKNOWN;
                }
                SLiteral candidateLiteral = other.getLiteral(i2Candidate);
                if (referenceLiteral.isPositive() == candidateLiteral.isPositive()) {
                    STerm rightTerm = candidateLiteral.getFirstTerm();
                    if (referenceLeftTerm.getMaximumPrecedenceIndex() - rightTerm.getMaximumPrecedenceIndex() > 0) {
                        // referenceLeftTerm is too large for rightTerm to be an instance of it
                        return SubsumptionType.UNKNOWN;
                    }

                    substitutionResult.clear();
                    if (this.isInstanceOf(rightTerm, referenceLeftTerm, substitutionResult)) {
                        SubsumptionType result = this.subsumesBySubstitution(termFactory, 0, other, i2Candidate, substitutionResult);
                        if (result == SubsumptionType.PROPER || result == SubsumptionType.NON_PROPER) {
                            return result;
                        }
                    }
                }
            }
            return SubsumptionType.UNKNOWN;
        }
    }


    /**
     * Returns whether <code>treeInstance</code> is an instance of <code>tree</code> under the current substitution,
     * extending the substitution for unbound variables.
     */
    protected final boolean isInstanceOf(STerm treeInstance, STerm tree, Substitution substitution) {
        while (!(tree instanceof SVariable)) {
            if (treeInstance.getPrecedenceIndex() == tree.getPrecedenceIndex()) {
                if (!tree.isSubstitutionPosition() || treeInstance.isSubstitutionPosition()) {
                    switch (treeInstance.getArity()) {
                        case 0:
                            return true;
                        case 1:
                            tree = tree.getSubTerm(0);
                            treeInstance = treeInstance.getSubTerm(0);
                            break;
                        case 2:
                            return isInstanceOf(treeInstance.getSubTerm(0), tree.getSubTerm(0), substitution) &&
                                    isInstanceOf(treeInstance.getSubTerm(1), tree.getSubTerm(1), substitution);
                        default:
                            throw new IllegalArgumentException("Terms of arbitrary are not supported.");
                    }
                }
                else {
                    // No instances of nonsubstitution positions allowed
                    return false;
                }
            }
            else {
                // Precedence mismatch
                return false;
            }
        }
        // tree is a variable
        if (treeInstance.isSubstitutionPosition()) {
            SVariable treeVariable = (SVariable) tree;
            STerm mappedTerm = substitution.get(treeVariable);
            if (mappedTerm == null) {
                substitution.put(treeVariable, treeInstance);
                return true;
            }
            else {
                return mappedTerm.equals(treeInstance);
            }
        }
        else {
            // No instances of non-substitution positions allowed
            return false;
        }
    }


    /**
     * Tests whether this clause is a tautology.
     *
     * @return <code>true</code> if this clause is a tautology;
     *         <code>false</code> otherwise
     */
    public final boolean isTautology() {
        int clauseLength = this.getNumberOfLiterals();
        for (int i = 0; i < clauseLength; i++) {
            SLiteral literal = this.getLiteral(i);
            if (literal.isTautology()) {
                return true;
            }
            else if (!literal.isPositive()) {
                STerm leftTerm = literal.getFirstTerm();
                STerm rightTerm = literal.getSecondTerm();
                for (int j = i + 1; j < clauseLength; j++) {
                    // scan the following literals with the same left term
                    literal = this.getLiteral(j);
                    if (leftTerm.equalsModuloMarkers(literal.getFirstTerm())) {
                        // a positive literal with the same terms complements the negative one
                        if (literal.isPositive() && rightTerm.equalsModuloMarkers(literal.getSecondTerm())) {
                            return true;
                        }
                    }
                    else {
                        break;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Compares the literals of two clauses position by position.  This method does not perform reordering.
     */
    public boolean literalsEqual(SClause other) {
        if (getNumberOfLiterals() != other.getNumberOfLiterals()) {
            return false;
        }
        for (int i = getNumberOfLiterals() - 1; i >= 0; i--) {
            if (!getLiteral(i).equals(other.getLiteral(i))) {
                return false;
            }
        }
        return true;
    }
}
