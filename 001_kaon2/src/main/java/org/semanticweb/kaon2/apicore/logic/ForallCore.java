/*
 * Represents a universally quantified formula: a set of bound variables, a body and an optional
 * axiom ID. Free variables are those of the body minus the bound ones. The text form is written by
 * toString and read by create(StreamTokenizer,...), and the other create methods and readResolve
 * pass each instance through s_objectFactory.intern, using interningHashCode and interningEquals
 * as the identity.
 */
package org.semanticweb.kaon2.apicore.logic;

import java.io.StreamTokenizer;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.logic.Forall;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.apicore.Internable;
import org.semanticweb.kaon2.apicore.owl.elements.DescriptionCore;
import org.semanticweb.kaon2.util.collections.ImmutableSets;

public class ForallCore extends FormulaCore implements Forall {

	private static final long serialVersionUID = 7438813773697523394L;

	protected final Set<Variable> m_boundVariables;
	protected final Formula m_formula;
	
	protected ForallCore(Object axiomID,Set<Variable> boundVariables,Formula formula) {
		super(axiomID);
		m_boundVariables=boundVariables;
		m_formula=formula;
	}	
	
	/**
	 * Takes the body's free-variable set and removes the bound variables from it. For example, a
	 * body with free {X, Y} and bound {X} gives {Y}.
	 */
	public Set<Variable> getFreeVariables() {
		Set<Variable> freeVariables=m_formula.getFreeVariables();
		freeVariables.removeAll(m_boundVariables);
		return freeVariables;
	}

    /**
     * Depends only on the body; the bound variables are not consulted.
     */
    public boolean isGround() {
        return m_formula.isGround();
    }

	public Set<Variable> getBoundVariables() {
		return m_boundVariables;
	}

	public Formula getFormula() {
		return m_formula;
	}

	/**
	 * Output has the shape "[forall [X Y] body]". The first flag puts a space only between
	 * variables, so with no bound variables it writes "[forall [] body]".
	 */
	public void toString(StringBuffer buffer,Namespaces namespaces) {
		buffer.append("[forall [");
		boolean first=true;
		for (Variable variable : m_boundVariables) {
			if (first) first=false;
			else buffer.append(' ');
			variable.toString(buffer,namespaces);
		}
		buffer.append("] ");
		m_formula.toString(buffer,namespaces);
		buffer.append("]");
	}
	
	public Object accept(KAON2Visitor visitor) {
        return visitor.visit(this);
    }

    protected static final InternableFactory<ForallCore> s_objectFactory=
            new InternableFactory<ForallCore>();

    /**
     * Adds the bound-variable set hash, the body hash and the axiom ID hash (0 for null), which
     * matches the three checks in interningEquals.
     */
    protected int interningHashCode() {
        return m_boundVariables.hashCode()+m_formula.hashCode()+(m_axiomID==null?0:m_axiomID.hashCode());
    }

    protected boolean interningEquals(Internable object) {
        ForallCore forall=(ForallCore)object;
        return (m_axiomID==forall.m_axiomID || (m_axiomID!=null && m_axiomID.equals(forall.m_axiomID))) &&
               m_boundVariables.equals(forall.m_boundVariables) && m_formula.equals(forall.m_formula);
    }

    protected Object readResolve() {
        return s_objectFactory.intern(this);
    }

    public static ForallCore create(Object axiomID,Collection<Variable> boundVariables,Formula formula) {
        return s_objectFactory.intern(new ForallCore(axiomID,
                ImmutableSets.<Variable>getImmutableSet(boundVariables),formula));
    }

    public static ForallCore create(Object axiomID,Variable[] boundVariables,Formula formula) {
        return s_objectFactory.intern(new ForallCore(axiomID,
                ImmutableSets.<Variable>getImmutableSet(boundVariables),formula));
    }

    /**
     * Reads the shape that toString writes. After the keyword a '[' must follow, then word tokens,
     * each made into a variable, until ']'. That bracket is skipped before the body is parsed. A
     * repeated name appears once in the LinkedHashSet, and the outer ']' is left to
     * FormulaCore.create.
     */
    public static ForallCore create(StreamTokenizer tokenizer,Namespaces namespaces) throws KAON2Exception {
        DescriptionCore.nextToken(tokenizer);
        Set<Variable> boundVariables=new LinkedHashSet<Variable>();
        DescriptionCore.checkTokenType(tokenizer,'[');
        DescriptionCore.nextToken(tokenizer);
        while (tokenizer.ttype!=']') {
            DescriptionCore.checkTokenType(tokenizer,StreamTokenizer.TT_WORD);
            boundVariables.add(VariableCore.create(tokenizer.sval));
            DescriptionCore.nextToken(tokenizer);
        }
        DescriptionCore.nextToken(tokenizer);
        return ForallCore.create(null,boundVariables,FormulaCore.create(tokenizer,namespaces));
    }
}
