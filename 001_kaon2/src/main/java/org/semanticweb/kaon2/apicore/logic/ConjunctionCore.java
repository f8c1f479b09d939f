/*
 * Represents a conjunction of formulas as a set with an optional axiom ID, and provides
 * free-variable and groundness queries, a bracketed text form, visitor dispatch and parsing of
 * that form. Every static create method builds a new object, passes it to s_objectFactory.intern
 * and returns that call's result. interningHashCode and interningEquals decide which instances
 * count as the same, and readResolve sends deserialized copies through the same factory.
 */
package org.semanticweb.kaon2.apicore.logic;

import java.io.StreamTokenizer;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.logic.Conjunction;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.apicore.Internable;
import org.semanticweb.kaon2.apicore.owl.elements.DescriptionCore;
import org.semanticweb.kaon2.util.collections.ImmutableSets;

public class ConjunctionCore extends FormulaCore implements Conjunction {

	private static final long serialVersionUID = 7936822451579777241L;

	protected final Set<Formula> m_conjuncts;
	
	protected ConjunctionCore(Object axiomID,Set<Formula> conjuncts) {
		super(axiomID);
		m_conjuncts=conjuncts;
	}	
	
	/**
	 * Builds a new set from the free variables of each conjunct, so the caller may change it. An
	 * empty conjunction gives an empty set.
	 */
	public Set<Variable> getFreeVariables() {
		Set<Variable> freeVariables=new HashSet<Variable>();
		for (Formula formula : m_conjuncts)
			freeVariables.addAll(formula.getFreeVariables());
		return freeVariables;
	}

    /**
     * True only when every conjunct is ground. With no conjuncts the loop never runs, so the
     * result is true.
     */
    public boolean isGround() {
        for (Formula formula : m_conjuncts)
            if (!formula.isGround()) return false;
        return true;
    }

	public Set<Formula> getConjuncts() {
		return m_conjuncts;
	}

	/**
	 * Output has the shape "[conjunction A B]", with each conjunct written by its own toString and
	 * preceded by one space.
	 */
	public void toString(StringBuffer buffer,Namespaces namespaces) {
		buffer.append("[conjunction");
		for (Formula formula : m_conjuncts) {
			buffer.append(' ');
			formula.toString(buffer,namespaces);
		}
		buffer.append("]");
	}
	
	public Object accept(KAON2Visitor visitor) {
        return visitor.visit(this);
    }

    protected static final InternableFactory<ConjunctionCore> s_objectFactory=
            new InternableFactory<ConjunctionCore>();

    /**
     * Adds the conjunct set's hash to the axiom ID's hash, counting a null ID as 0. Instances that
     * interningEquals accepts therefore always get the same value.
     */
    protected int interningHashCode() {
        return m_conjuncts.hashCode()+(m_axiomID==null?0:m_axiomID.hashCode());
    }

    /**
     * Axiom IDs match when both are null or when they are equal. The cast requires the argument to
     * be a ConjunctionCore.
     */
    protected boolean interningEquals(Internable object) {
        ConjunctionCore conjunction=(ConjunctionCore)object;
        return (m_axiomID==conjunction.m_axiomID || (m_axiomID!=null && m_axiomID.equals(conjunction.m_axiomID))) &&
               m_conjuncts.equals(conjunction.m_conjuncts);
    }

    protected Object readResolve() {
        return s_objectFactory.intern(this);
    }

    public static ConjunctionCore create(Object axiomID,Collection<? extends Formula> conjuncts) {
        return s_objectFactory.intern(new ConjunctionCore(axiomID,
                ImmutableSets.<Formula>getImmutableSet(conjuncts)));
    }

    public static ConjunctionCore create(Object axiomID,Formula... conjuncts) {
        return s_objectFactory.intern(new ConjunctionCore(axiomID,
                ImmutableSets.<Formula>getImmutableSet(conjuncts)));
    }

    public static ConjunctionCore create(Object axiomID,Formula conjunct1,Formula conjunct2) {
        return s_objectFactory.intern(new ConjunctionCore(axiomID,
                ImmutableSets.<Formula>getImmutableSet(conjunct1,conjunct2)));
    }
    
    /**
     * Called with the current token on the keyword. It skips the keyword, then parses bracketed
     * conjuncts until ']' and leaves that bracket for FormulaCore.create to check and skip. The
     * LinkedHashSet keeps input order and drops repeated conjuncts, and a parsed conjunction gets
     * a null axiom ID.
     */
    public static ConjunctionCore create(StreamTokenizer tokenizer,Namespaces namespaces) throws KAON2Exception {
        DescriptionCore.nextToken(tokenizer);
        Set<Formula> conjuncts=new LinkedHashSet<Formula>();
        while (tokenizer.ttype!=']')
            conjuncts.add(FormulaCore.create(tokenizer,namespaces));
        return ConjunctionCore.create(null,conjuncts);
    }
}
