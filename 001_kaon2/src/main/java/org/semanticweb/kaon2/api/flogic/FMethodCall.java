/*
 * Declares an F-logic method call: a name term, indexed argument terms, a call type, and results
 * read as terms or F-molecules, either by index or through no-argument forms.
 */
package org.semanticweb.kaon2.api.flogic;

import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.logic.Term;

public interface FMethodCall {

    public Term getMethodName();
        
    public int getNumberOfArguments();
    public Term getArgument(int index);

    public FMethodCallType getType();
    
    public int getNumberOfResults();

    public Term getResultTerm();
    public FMolecule getResultFMolecule();
    public Term getResultTerm(int index);
    public FMolecule getResultFMolecule(int index); 

    /**
     * Visitor hook; unlike Predicate.accept, this returns nothing.
     */
    public void accept(KAON2Visitor visitor);

    public void toString(StringBuffer buffer,Namespaces ns);    
}
