/*
 * Models one F-logic method call: a method-name term, argument terms, one of six call types, and
 * results that are each either a plain term or a nested molecule. Every static factory builds a
 * candidate and hands it to the shared factory's intern, and readResolve sends deserialized copies
 * through the same factory; interningHashCode and interningEquals supply the value comparison. The
 * tokenizer-based create reads the bracketed form that toString writes. It finds the end of the
 * arguments by the operator set and calls into FMoleculeCore for results marked with a dash.
 */
package org.semanticweb.kaon2.apicore.flogic;

import java.io.Serializable;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.flogic.FMethodCall;
import org.semanticweb.kaon2.api.flogic.FMethodCallType;
import org.semanticweb.kaon2.api.flogic.FMolecule;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.apicore.Internable;
import org.semanticweb.kaon2.apicore.logic.FunctionalTermCore;
import org.semanticweb.kaon2.apicore.owl.elements.DescriptionCore;

/**
 * Represents a method call in F-logic molecule.
 */
public class FMethodCallCore extends Internable implements Serializable,FMethodCall {
    private static final long serialVersionUID=4668291342248922470L;

    /**
     * Shared empty argument array that the factory uses for calls written without arguments.
     */
    public static final Term[] NO_TERMS=new Term[] {};

    /**
     * The six operator spellings; only the parser reads it, to stop collecting arguments once the
     * current token is one of them.
     */
    protected final static Set<String> s_methodCallTypes;
    protected final Term m_methodName;
    protected final Term[] m_arguments;
    protected final FMethodCallType m_type;
    /**
     * Elements are Term or FMolecule; the accessors and toString cast anything that is not a Term
     * to FMolecule, so any other type fails there with ClassCastException.
     */
    protected final Object[] m_results;

    static {
        s_methodCallTypes=new HashSet<String>();
        s_methodCallTypes.add("->");
        s_methodCallTypes.add("->>");
        s_methodCallTypes.add("*->");
        s_methodCallTypes.add("*->>");
        s_methodCallTypes.add("=>");
        s_methodCallTypes.add("=>>");
    }

    /**
     * Keeps the given arrays without copying them.
     */
    public FMethodCallCore(Term methodName,Term[] arguments,FMethodCallType type,Object[] results) {
        m_methodName=methodName;
        m_arguments=arguments;
        m_type=type;
        m_results=results;
    }

    public Term getMethodName() {
        return m_methodName;
    }

    public int getNumberOfArguments() {
        return m_arguments.length;
    }

    public Term getArgument(int index) {
        return m_arguments[index];
    }

    public FMethodCallType getType() {
        return m_type;
    }

    public int getNumberOfResults() {
        return m_results.length;
    }

    public Term getResultTerm() {
        return getResultTerm(0);
    }

    public FMolecule getResultFMolecule() {
        return getResultFMolecule(0);
    }

    /**
     * A molecule result yields its object term, so a result written "- [f-molecule x : C]" gives
     * x; variables inside that molecule's own calls are not reached this way.
     */
    public Term getResultTerm(int index) {
        Object result=m_results[index];
        if (result instanceof Term)
            return (Term)result;
        else
            return ((FMolecule)result).getObject();
    }

    /**
     * Returns null for plain term results, so callers such as FMoleculeCore can test this first
     * and fall back to getResultTerm.
     */
    public FMolecule getResultFMolecule(int index) {
        Object result=m_results[index];
        if (result instanceof FMolecule)
            return (FMolecule)result;
        else
            return null;
    }

    public void accept(KAON2Visitor visitor) {
        visitor.visit(this);
    }

    public String toString() {
        StringBuffer buffer=new StringBuffer();
        toString(buffer,Namespaces.INSTANCE);
        return buffer.toString();
    }

    /**
     * Writes "[name arg1 arg2 op res1 res2]", putting "- " before each molecule result; the parser
     * in create(StreamTokenizer, Namespaces) reads this layout back.
     */
    public void toString(StringBuffer buffer,Namespaces namespaces) {
        buffer.append('[');
        m_methodName.toString(buffer,namespaces);
        for (int idx=0;idx<m_arguments.length;idx++) {
            buffer.append(' ');
            m_arguments[idx].toString(buffer,namespaces);
        }
        switch (m_type) {
        case NONINHERITABLE_SCALAR:
            buffer.append(" ->");
            break;
        case NONINHERITABLE_SET_VALUED:
            buffer.append(" ->>");
            break;
        case INHERITABLE_SCALAR:
            buffer.append(" *->");
            break;
        case INHERITABLE_SET_VALUED:
            buffer.append(" *->>");
            break;
        case SIGNATURE_SCALAR:
            buffer.append(" =>");
            break;
        case SIGNATURE_SET_VALUED:
            buffer.append(" =>>");
            break;
        }
        for (int idx=0;idx<m_results.length;idx++) {
            buffer.append(' ');
            Object result=m_results[idx];
            if (result instanceof Term)
                ((Term)result).toString(buffer,namespaces);
            else {
                buffer.append("- ");
                ((FMolecule)result).toString(buffer,namespaces);
            }
        }
        buffer.append(']');
    }

    
    /**
     * Sums the part hashes, so the value ignores order: arguments (a, b) and (b, a) hash alike,
     * but interningEquals tells them apart because it compares position by position. Equal calls
     * always give the same sum, as the comparison needs.
     */
    protected int interningHashCode() {
        int result=m_methodName.hashCode()+m_type.hashCode();
        for (int idx=0;idx<m_arguments.length;idx++)
            result+=m_arguments[idx].hashCode();
        for (int idx=0;idx<m_results.length;idx++)
            result+=m_results[idx].hashCode();
        return result;
    }

    
    protected boolean interningEquals(Internable internable) {
        FMethodCallCore access=(FMethodCallCore)internable;

        // Returns false at the first difference; each array length is checked before its element
        // loop, so indexing never overruns the other instance.
        if (!m_methodName.equals(access.m_methodName))
            return false;
        if (m_arguments.length!=access.m_arguments.length)
            return false;
        for (int idx=0;idx<m_arguments.length;idx++)
            if (!m_arguments[idx].equals(access.m_arguments[idx]))
                return false;
        if (!m_type.equals(access.m_type)) 
            return false;
        if (m_results.length!=access.m_results.length)
            return false;
        for (int idx=0;idx<m_results.length;idx++)
            if (!m_results[idx].equals(access.m_results[idx]))
                return false;

        return true;
    }

    /**
     * Java serialization substitutes the returned object for the one just read, so a deserialized
     * call becomes whatever intern gives back for it.
     */
    protected Object readResolve() {
        return s_objectFactory.intern(this);
    }

    protected static final InternableFactory<FMethodCallCore> s_objectFactory=new InternableFactory<FMethodCallCore>();


    public static FMethodCallCore create(Term methodName,Term[] arguments,FMethodCallType type,Object[] results) {
        return s_objectFactory.intern(new FMethodCallCore(methodName,arguments,type,results));
    }

    public static FMethodCallCore create(Term methodName,List<? extends Term> arguments,FMethodCallType type,List<? extends Object> results) {
        // The lists are copied into fresh arrays, so later changes to the caller's lists do not
        // reach the stored call.
        Term[] argumentsND=new Term[arguments.size()];
        arguments.toArray(argumentsND);
        return create(methodName,argumentsND,type,results.toArray());
    }

    public static FMethodCallCore create(Term methodName,Term[] arguments,FMethodCallType type,Object result) {
        return s_objectFactory.intern(new FMethodCallCore(methodName,arguments,type,new Object[] { result }));
    }

    public static FMethodCallCore create(Term methodName,List<? extends Term> arguments,FMethodCallType type,Object result) {
        Term[] argumentsND=new Term[arguments.size()];
        arguments.toArray(argumentsND);
        return s_objectFactory.intern(new FMethodCallCore(methodName,argumentsND,type,new Object[] { result }));
    }

    public static FMethodCallCore create(Term methodName,FMethodCallType type,Object result) {
        return s_objectFactory.intern(new FMethodCallCore(methodName,NO_TERMS,type,new Object[] { result }));
    }

    public static FMethodCallCore create(StreamTokenizer st,Namespaces namespaces) throws KAON2Exception {
        // Steps past the token just before the method name, then reads the name.
        DescriptionCore.nextToken(st);
        Term methodName=FunctionalTermCore.create(st,namespaces);
        List<Term> arguments=new ArrayList<Term>();
        // Every token before the first operator is parsed as an argument; the loop relies on each
        // term parse moving the tokenizer forward.
        while (!s_methodCallTypes.contains(st.sval))
            arguments.add(FunctionalTermCore.create(st,namespaces));
        // Maps the operator to a type using the same pairs that toString writes, so the two stay
        // in step with each other and with s_methodCallTypes.
        FMethodCallType type; 
        if ("->".equals(st.sval)) 
            type=FMethodCallType.NONINHERITABLE_SCALAR;
        else if ("->>".equals(st.sval)) 
            type=FMethodCallType.NONINHERITABLE_SET_VALUED;
        else if ("*->".equals(st.sval)) 
            type=FMethodCallType.INHERITABLE_SCALAR;
        else if ("*->>".equals(st.sval)) 
            type=FMethodCallType.INHERITABLE_SET_VALUED;
        else if ("=>".equals(st.sval)) 
            type=FMethodCallType.SIGNATURE_SCALAR;
        else if ("=>>".equals(st.sval)) 
            type=FMethodCallType.SIGNATURE_SET_VALUED;
        else
            throw new KAON2Exception("Unknown method call '"+st.sval+"'.");
        // Steps past the operator so that the result loop starts on the first result.
        DescriptionCore.nextToken(st);
        List<Object> results=new ArrayList<Object>();
        Object result;
        while (st.ttype!=']') {
            // A lone "-" marks a nested molecule result, matching the prefix written by toString;
            // the dash is consumed before FMoleculeCore parses the molecule.
            if ("-".equals(st.sval)) {
                DescriptionCore.nextToken(st);
                result=FMoleculeCore.create(st,namespaces);
            }
            else
                result=FunctionalTermCore.create(st,namespaces);
            results.add(result);
        }
        // Consumes this call's closing bracket, so the molecule parser's loop next sees either
        // another call or its own closing bracket.
        DescriptionCore.nextToken(st);
        return create(methodName,arguments,type,results);
    }
}
