/*
 * Declares an F-logic molecule as a formula: an object term, instance-of and subclass-of terms,
 * and indexed method calls.
 */
package org.semanticweb.kaon2.api.flogic;

import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.Term;

public interface FMolecule extends Formula {
    public Term getObject();    
    public Term getInstanceOf();    
    public Term getSubClassOf();
    
    public int getNumberOfMethodCalls();
    public FMethodCall getMethodCall(int index);    
}
