/*
 * Models an F-logic molecule: an object term with optional ":" (instance-of) and "::" (subclass)
 * terms, plus a sequence of method calls, carrying an axiom ID from FormulaCore. Free variables
 * and groundness are found by walking the object, the optional terms and, in each call, the name,
 * arguments and results, descending into nested molecule results. Instances come from the static
 * create methods through the shared factory's intern. The tokenizer create reads the "[f-molecule
 * ...]" form written by toString and hands each call to FMethodCallCore.
 */
package org.semanticweb.kaon2.apicore.flogic;

import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.flogic.FMethodCall;
import org.semanticweb.kaon2.api.flogic.FMolecule;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.apicore.Internable;
import org.semanticweb.kaon2.apicore.logic.FormulaCore;
import org.semanticweb.kaon2.apicore.logic.FunctionalTermCore;
import org.semanticweb.kaon2.apicore.owl.elements.DescriptionCore;

/**
 * Represents an F-logic molecule.
 */
public class FMoleculeCore extends FormulaCore implements FMolecule {
    private static final long serialVersionUID = 2349244051094960782L;

    public static final FMethodCall[] NO_METHOD_CALLS=new FMethodCall[] {};

    /**
     * Must not be null: hashing, equality, printing and the variable walk all dereference it
     * without a check, unlike the two optional terms below.
     */
    protected final Term m_object;
    /**
     * Null when the molecule has no ":" part; every method here checks for that.
     */
    protected final Term m_instanceOf;
    protected final Term m_subClassOf;
    protected final FMethodCall[] m_methodCalls;

    public FMoleculeCore(Object axiomID,Term object,Term instanceOf,Term subClassOf,FMethodCall[] methodCalls) {
        super(axiomID);
        m_object=object;
        m_instanceOf=instanceOf;
        m_subClassOf=subClassOf;
        m_methodCalls=methodCalls;
    }

    public Term getObject() {
        return m_object;
    }

    public Term getInstanceOf() {
        return m_instanceOf;
    }

    public Term getSubClassOf() {
        return m_subClassOf;
    }

    public int getNumberOfMethodCalls() {
        return m_methodCalls.length;
    }

    public FMethodCall getMethodCall(int index) {
        return m_methodCalls[index];
    }

    /**
     * Builds a new set on each call, so variables shared between parts appear once. For each
     * result a nested molecule is asked first, because getResultTerm would give only its object
     * and miss the variables inside its calls.
     */
    public Set<Variable> getFreeVariables() {
        Set<Variable> result=new HashSet<Variable>();
        result.addAll(m_object.getFreeVariables());
        if (m_instanceOf!=null)
            result.addAll(m_instanceOf.getFreeVariables());
        if (m_subClassOf!=null)
            result.addAll(m_subClassOf.getFreeVariables());
        for (FMethodCall methodCall : m_methodCalls) {
            result.addAll(methodCall.getMethodName().getFreeVariables());
            for (int idx=0;idx<methodCall.getNumberOfArguments();idx++)
                result.addAll(methodCall.getArgument(idx).getFreeVariables());
            for (int idx=0;idx<methodCall.getNumberOfResults();idx++)
                if (methodCall.getResultFMolecule(idx)!=null)
                    result.addAll(methodCall.getResultFMolecule(idx).getFreeVariables());
                else
                    result.addAll(methodCall.getResultTerm(idx).getFreeVariables());
        }
        return result;
    }

    /**
     * Visits the same parts in the same order as getFreeVariables and returns false at the first
     * non-ground one.
     */
    public boolean isGround() {
        if (!m_object.isGround())
            return false;
        if (m_instanceOf!=null && !m_instanceOf.isGround())
            return false;
        if (m_subClassOf!=null && !m_subClassOf.isGround())
            return false;
        for (FMethodCall methodCall : m_methodCalls) {
            if (!methodCall.getMethodName().isGround())
                return false;
            for (int idx=0;idx<methodCall.getNumberOfArguments();idx++)
                if (!methodCall.getArgument(idx).isGround())
                    return false;
            for (int idx=0;idx<methodCall.getNumberOfResults();idx++)
                if (methodCall.getResultFMolecule(idx)!=null) {
                    if (!methodCall.getResultFMolecule(idx).isGround())
                        return false;
                } else {
                    if (!methodCall.getResultTerm(idx).isGround())
                        return false;
                }
        }
        return true;
    }

    public Object accept(KAON2Visitor visitor) {
        return visitor.visit(this);
    }

    /**
     * Output looks like "[f-molecule o : C :: D [m a -> v]]", leaving out the optional parts when
     * they are null; the parser expects the same order.
     */
    public void toString(StringBuffer buffer,Namespaces namespaces) {
        buffer.append("[f-molecule ");
        m_object.toString(buffer,namespaces);
        if (m_instanceOf!=null) {
            buffer.append(" : ");
            m_instanceOf.toString(buffer,namespaces);
        }
        if (m_subClassOf!=null) {
            buffer.append(" :: ");
            m_subClassOf.toString(buffer,namespaces);
        }
        for (int idx=0;idx<m_methodCalls.length;idx++) {
            buffer.append(' ');
            m_methodCalls[idx].toString(buffer,namespaces);
        }
        buffer.append(']');
    }

    /**
     * The axiom ID takes part in both hash and equality, so molecules with identical content but
     * different IDs stay distinct; null parts add nothing.
     */
    protected int interningHashCode() {
        int result=m_object.hashCode();
        if (m_axiomID!=null) result+=m_axiomID.hashCode();
        if (m_instanceOf!=null) result+=m_instanceOf.hashCode();
        if (m_subClassOf!=null) result+=m_subClassOf.hashCode();
        for (FMethodCall methodCall : m_methodCalls)
            result+=methodCall.hashCode();
        return result;
    }
    
    protected boolean interningEquals(Internable internable) {
        FMoleculeCore access=(FMoleculeCore)internable;

        if (!m_object.equals(access.m_object))
            return false;
        // Passes when both references are the same, including both null; otherwise a null on this
        // side or unequal values count as a mismatch. The same test repeats for the two optional
        // terms.
        if (m_axiomID!=access.m_axiomID && (m_axiomID==null || !m_axiomID.equals(access.m_axiomID)))
            return false;
        if (m_instanceOf!=access.m_instanceOf && (m_instanceOf==null || !m_instanceOf.equals(access.m_instanceOf)))
            return false;
        if (m_subClassOf!=access.m_subClassOf && (m_subClassOf==null || !m_subClassOf.equals(access.m_subClassOf)))
            return false;
        // Call order matters here, although the hash sums the calls regardless of order.
        if (m_methodCalls.length!=access.m_methodCalls.length)
            return false;
        for (int idx=0;idx<m_methodCalls.length;idx++)
            if (!m_methodCalls[idx].equals(access.m_methodCalls[idx]))
                return false;

        return true;
    }

    protected Object readResolve() {
        return s_objectFactory.intern(this);
    }

    protected static final InternableFactory<FMoleculeCore> s_objectFactory=new InternableFactory<FMoleculeCore>();

    public static FMoleculeCore create(Object axiomID,Term object,Term instanceOf,Term subClassOf,FMethodCall... methodCalls) {
        return s_objectFactory.intern(new FMoleculeCore(axiomID,object,instanceOf,subClassOf,methodCalls));
    }

    public static FMoleculeCore create(Object axiomID,Term object,Term instanceOf,Term subClassOf,List<FMethodCall> methodCalls) {
        FMethodCall[] methodCallsND=new FMethodCall[methodCalls.size()];
        methodCalls.toArray(methodCallsND);
        return FMoleculeCore.create(axiomID,object,instanceOf,subClassOf,methodCallsND);
    }

    /**
     * Parsed molecules always get a null axiom ID. The first step moves past the token before the
     * object term, and ":" must come before "::" when both appear.
     */
    public static FMoleculeCore create(StreamTokenizer st,Namespaces namespaces) throws KAON2Exception {
        DescriptionCore.nextToken(st);
        Term object=FunctionalTermCore.create(st,namespaces);
        Term instanceOf=null;
        if (":".equals(st.sval)) {
            DescriptionCore.nextToken(st);
            instanceOf=FunctionalTermCore.create(st,namespaces);
        }
        Term subClassOf=null;
        if ("::".equals(st.sval)) {
            DescriptionCore.nextToken(st);
            subClassOf=FunctionalTermCore.create(st,namespaces);
        }
        List<FMethodCall> methodCalls=new ArrayList<FMethodCall>();
        // Reads method calls until the closing bracket, then returns with the tokenizer still on
        // that bracket.
        while (st.ttype!=']')
            methodCalls.add(FMethodCallCore.create(st,namespaces));
        return FMoleculeCore.create(null,object,instanceOf,subClassOf,methodCalls);
    }
}
