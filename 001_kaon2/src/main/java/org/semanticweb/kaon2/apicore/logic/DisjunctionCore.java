/*
 * Represents a disjunction of formulas as a set with an optional axiom ID, and provides
 * free-variable and groundness queries, a bracketed text form, visitor dispatch and parsing of
 * that form. Every static create method builds a new object, passes it to s_objectFactory.intern
 * and returns that call's result. interningHashCode and interningEquals set the identity used, and
 * readResolve sends deserialized copies through the same factory.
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
import org.semanticweb.kaon2.api.logic.Disjunction;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.apicore.Internable;
import org.semanticweb.kaon2.apicore.owl.elements.DescriptionCore;
import org.semanticweb.kaon2.util.collections.ImmutableSets;

public class DisjunctionCore extends FormulaCore implements Disjunction {

	private static final long serialVersionUID = 7782121273625366039L;

	protected final Set<Formula> m_disjuncts;
	
	protected DisjunctionCore(Object axiomID,Set<Formula> disjuncts) {
		super(axiomID);
		m_disjuncts=disjuncts;
	}	
	
	/**
	 * Gathers the free variables of each disjunct into a new set, which the caller may change. An
	 * empty disjunction gives an empty set.
	 */
	public Set<Variable> getFreeVariables() {
		Set<Variable> freeVariables=new HashSet<Variable>();
		for (Formula formula : m_disjuncts)
			freeVariables.addAll(formula.getFreeVariables());
		return freeVariables;
	}

    /**
     * True only when every disjunct is ground. With no disjuncts the result is true.
     */
    public boolean isGround() {
        for (Formula formula : m_disjuncts)
            if (!formula.isGround()) return false;
        return true;
    }

    public Set<Formula> getDisjuncts() {
		return m_disjuncts;
	}

	/**
	 * Output has the shape "[disjunction A B]", with each disjunct preceded by one space.
	 */
	public void toString(StringBuffer buffer,Namespaces namespaces) {
		buffer.append("[disjunction");
		for (Formula formula : m_disjuncts) {
			buffer.append(' ');
			formula.toString(buffer,namespaces);
		}
		buffer.append("]");
	}
	
	public Object accept(KAON2Visitor visitor) {
        return visitor.visit(this);
    }

    protected static final InternableFactory<DisjunctionCore> s_objectFactory=
            new InternableFactory<DisjunctionCore>();

    /**
     * Sums the disjunct set's hash and the axiom ID's hash, with null counting as 0. Instances
     * that interningEquals accepts therefore hash alike.
     */
    protected int interningHashCode() {
        return m_disjuncts.hashCode()+(m_axiomID==null?0:m_axiomID.hashCode());
    }

    /**
     * Axiom IDs match when both are null or when they are equal, and the disjunct sets must also
     * be equal. The cast requires a DisjunctionCore argument.
     */
    protected boolean interningEquals(Internable object) {
        DisjunctionCore disjunction=(DisjunctionCore)object;
        return (m_axiomID==disjunction.m_axiomID || (m_axiomID!=null && m_axiomID.equals(disjunction.m_axiomID))) &&
               m_disjuncts.equals(disjunction.m_disjuncts);
    }

    protected Object readResolve() {
        return s_objectFactory.intern(this);
    }

    public static DisjunctionCore create(Object axiomID,Collection<? extends Formula> disjuncts) {
        return s_objectFactory.intern(new DisjunctionCore(axiomID,
                ImmutableSets.<Formula>getImmutableSet(disjuncts)));
    }

    public static DisjunctionCore create(Object axiomID,Formula... disjuncts) {
        return s_objectFactory.intern(new DisjunctionCore(axiomID,
                ImmutableSets.<Formula>getImmutableSet(disjuncts)));
    }

    public static DisjunctionCore create(Object axiomID,Formula disjunct1,Formula disjunct2) {
        return s_objectFactory.intern(new DisjunctionCore(axiomID,
                ImmutableSets.<Formula>getImmutableSet(disjunct1,disjunct2)));
    }

    /**
     * Called with the current token on the keyword. It skips the keyword and parses bracketed
     * disjuncts until ']', which is left for FormulaCore.create to check and skip. Input order is
     * kept, repeated disjuncts collapse into one, and the axiom ID is null.
     */
    public static DisjunctionCore create(StreamTokenizer tokenizer,Namespaces namespaces) throws KAON2Exception {
        DescriptionCore.nextToken(tokenizer);
        Set<Formula> disjuncts=new LinkedHashSet<Formula>();
        while (tokenizer.ttype!=']')
            disjuncts.add(FormulaCore.create(tokenizer,namespaces));
        return DisjunctionCore.create(null,disjuncts);
    }
}
