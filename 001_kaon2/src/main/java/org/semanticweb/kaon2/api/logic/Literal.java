package org.semanticweb.kaon2.api.logic;

import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;

public interface Literal extends Formula {     
    public boolean isPositive();
    public Predicate getPredicate(); 
    public Term[] getArguments();
    
    public int getArity();
    public boolean isArgumentBoundToVariable(int i);
    public boolean isArgumentBoundToConstant(int i);
    public boolean isArgumentBoundToFunctionalTerm(int i);
    public Term getArgument(int i);
    public Variable getArgumentVariable(int i);
    public Constant getArgumentConstant(int i);
    public FunctionalTerm getArgumentFunctionalTerm(int i);
    public boolean containsVariable(Variable variable);
    
    /**
     * Write this atom in a string buffer.
     *
     * @param buffer a string buffer
     * @param ns the namespace where resources occurring in this atom reside
     */
    public void toString(StringBuffer buffer,Namespaces ns);
    
    public Object accept(KAON2Visitor visitor);    
}
