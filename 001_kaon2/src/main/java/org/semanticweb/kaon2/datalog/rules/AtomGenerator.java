/*
 * Builds, for one rule literal, a reusable tuple buffer for its predicate and fills it from the
 * current variable bindings. The constructor writes constant arguments into the buffer once and
 * records which input slot feeds each variable argument. transformBindings then copies those slots
 * on every call. For the equality predicate, create picks a subclass that also classifies the
 * filled atom as a tautology or as superfluous, given the inequalities already known.
 */
package org.semanticweb.kaon2.datalog.rules;

import java.util.List;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Constant;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.datalog.PredicateIndex;
import org.semanticweb.kaon2.datalog.equality.EqualityPredicateExtension;
import org.semanticweb.kaon2.datalog.equality.InequalityManager;

/**
 * This class converts literals to their integer representation and binds them to the input variables (if any).
 */
public class AtomGenerator{
    
    /**
     * Result of transformBindings; only the equality subclass returns anything other than
     * NORMAL_ATOM.
     */
    public static enum AtomType{
        NORMAL_ATOM,
        TAUTOLOGY,
        SUPERFLUOUS_ATOM
    }

    protected final int m_predicate;
    protected final Object[] m_tupleBuffer;
    /**
     * Pairs {input index, argument position}, one per variable argument, in argument order.
     */
    protected final int[][] m_copyFromInput;

    protected AtomGenerator(Literal literal,List<Variable> inputVariables,boolean hasMultiplicity,PredicateIndex predicateIndex)  throws KAON2Exception{
        Predicate predicate=literal.getPredicate();
        this.m_predicate=predicateIndex.getIndex(predicate);
        
        int arity=predicate.getArity();
        
        // Two extra slots are reserved when hasMultiplicity is set; this class neither fills nor
        // reads them.
        this.m_tupleBuffer=new Object[arity+(hasMultiplicity?2:0)];
        
        int numberOfVariables=0;
        for (int j=0;j<arity;j++)
            if (literal.getArgumentVariable(j)!=null)
                numberOfVariables++;
        
        this.m_copyFromInput=new int[numberOfVariables][];
            
        int variableCounter=0;
        for (int j=0;j<arity;j++){
            Term argument=literal.getArgument(j);
            if (argument instanceof Variable){
                Variable variable=(Variable)argument;
                int index=inputVariables.indexOf(variable);
                // Each variable must occur in inputVariables, otherwise the literal could not be
                // filled from a binding.
                if (index==-1) throw new KAON2Exception("Variable '"+variable.getVariableName()+"' is not bound.");
                // For p(X,c,Y) with inputs [Y,X], this records {1,0} and {0,2}, while position 1
                // keeps the value of c.
                this.m_copyFromInput[variableCounter++]=new int[]{ index,j };
            }else{
                Constant constant=(Constant)argument;
                this.m_tupleBuffer[j]=constant.getValue();
            }
        }
    }

    public final int getPredicate(){
        return this.m_predicate;
    }

    public final Object[] getTransformedTupleBuffer(){
        return this.m_tupleBuffer;
    }

    /**
     * Overwrites the shared buffer in place, so it must be consumed before the next call. With the
     * example above and source [a,b], the buffer becomes [b, value of c, a].
     */
    public AtomType transformBindings(Object[] sourceBuffer) throws KAON2Exception{
        for (int j=0;j<this.m_copyFromInput.length;j++){
            int[] copyFromInput=this.m_copyFromInput[j];
            this.m_tupleBuffer[copyFromInput[1]]=sourceBuffer[copyFromInput[0]];
        }
        return AtomType.NORMAL_ATOM;
    }
    
    public static AtomGenerator create(Literal literal,List<Variable> inputVariables,InequalityManager inequalityManager,boolean hasMultiplicity,PredicateIndex predicateIndex) throws KAON2Exception{
        // The equality subclass is chosen only when an InequalityManager is given and the
        // predicate equals EQUAL_REPLACEMENT; otherwise equality atoms are handled like any other.
        if (inequalityManager!=null && EqualityPredicateExtension.EQUAL_REPLACEMENT.equals(literal.getPredicate()))
            return new EqualityAtomGenerator(literal,inputVariables,inequalityManager,hasMultiplicity,predicateIndex);
        else
            return new AtomGenerator(literal,inputVariables,hasMultiplicity,predicateIndex);
    }

    protected static class EqualityAtomGenerator extends AtomGenerator{

        protected final InequalityManager m_inequalityManager;

        protected EqualityAtomGenerator(Literal literal,List<Variable> inputVariables,InequalityManager inequalityManager,boolean hasMultiplicity,PredicateIndex predicateIndex) throws KAON2Exception{
            super(literal,inputVariables,hasMultiplicity,predicateIndex);
            this.m_inequalityManager=inequalityManager;
        }

        public AtomType transformBindings(Object[] sourceBuffer) throws KAON2Exception{
            super.transformBindings(sourceBuffer);

            Object arg1=this.m_tupleBuffer[0];
            Object arg2=this.m_tupleBuffer[1];
            // Identical references, including two nulls, or equal values make the atom trivially
            // true. Otherwise the inequality manager decides whether the atom is superfluous.
            if (arg1==arg2 || (arg1!=null && arg1.equals(arg2)))
                return AtomType.TAUTOLOGY;
            else if (this.m_inequalityManager.objectsAreUnequal(arg1,arg2))
                return AtomType.SUPERFLUOUS_ATOM;
            else
                return AtomType.NORMAL_ATOM;   
        }
    }
}
