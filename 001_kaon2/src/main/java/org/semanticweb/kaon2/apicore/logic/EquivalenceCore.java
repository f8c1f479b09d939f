/*
 * Represents an equivalence between two formulas with an optional axiom ID, and provides
 * free-variable and groundness queries, a bracketed text form, visitor dispatch and parsing. The
 * create methods hand each new object to s_objectFactory.intern and return that call's result,
 * with interningHashCode and interningEquals as the identity. readResolve sends deserialized
 * copies through the same factory.
 */
package org.semanticweb.kaon2.apicore.logic;

import java.io.StreamTokenizer;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.logic.Equivalence;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.apicore.Internable;
import org.semanticweb.kaon2.apicore.owl.elements.DescriptionCore;

public class EquivalenceCore extends FormulaCore implements Equivalence {

	private static final long serialVersionUID = -1807037452586772565L;

	protected final Formula m_formula1, m_formula2;
	
	protected EquivalenceCore(Object axiomID,Formula formula1, Formula formula2) {
		super(axiomID);
		m_formula1= formula1;
		m_formula2= formula2;
	}	
	
	/**
	 * The result is the set returned by formula1, with formula2's free variables added to it.
	 */
	public Set<Variable> getFreeVariables() {
		Set<Variable> freeVariables=m_formula1.getFreeVariables();
		freeVariables.addAll(m_formula2.getFreeVariables());
		return freeVariables;
	}

    /**
     * Ground only when both sides are ground.
     */
    public boolean isGround() {
        return m_formula1.isGround() && m_formula2.isGround();
    }

    public Formula getFormula1() {
		return m_formula1;
	}

	public Formula getFormula2() {
		return m_formula2;
	}

	public void toString(StringBuffer buffer,Namespaces namespaces) {
		buffer.append("[equivalence ");
		m_formula1.toString(buffer,namespaces);
		buffer.append(' ');
		m_formula2.toString(buffer,namespaces);
		buffer.append("]");
	}
	
	public Object accept(KAON2Visitor visitor) {
        return visitor.visit(this);
    }

    protected static final InternableFactory<EquivalenceCore> s_objectFactory=
            new InternableFactory<EquivalenceCore>();

    /**
     * The sum does not depend on which side is which. interningEquals still compares formula1 with
     * formula1 and formula2 with formula2, so an equivalence with its sides swapped is not the
     * same instance.
     */
    protected int interningHashCode() {
        return m_formula1.hashCode()+m_formula2.hashCode()+(m_axiomID==null?0:m_axiomID.hashCode());
    }

    protected boolean interningEquals(Internable object) {
        EquivalenceCore equivalence=(EquivalenceCore)object;
        return (m_axiomID==equivalence.m_axiomID || (m_axiomID!=null && m_axiomID.equals(equivalence.m_axiomID))) &&
               m_formula1.equals(equivalence.m_formula1) && m_formula2.equals(equivalence.m_formula2);
    }

    protected Object readResolve() {
        return s_objectFactory.intern(this);
    }

    public static EquivalenceCore create(Object axiomID,Formula formula1,Formula formula2) {
        return s_objectFactory.intern(new EquivalenceCore(axiomID,formula1,formula2));
    }

    /**
     * Skips the keyword, then reads exactly two bracketed formulas. Java evaluates arguments left
     * to right, so the first formula parsed becomes formula1. The closing ']' is left to the
     * caller.
     */
    public static EquivalenceCore create(StreamTokenizer tokenizer,Namespaces namespaces) throws KAON2Exception {
        DescriptionCore.nextToken(tokenizer);
        return EquivalenceCore.create(null,FormulaCore.create(tokenizer,namespaces),
                FormulaCore.create(tokenizer,namespaces));
    }
}
