package org.semanticweb.kaon2.reasoner;

import java.util.HashMap;
import java.util.Map;

import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;

/**
 * Holds information that needs to persist during the clausification process.
 */
public class ClausificationState {

    protected final Map<ObjectProperty,Integer> m_functionSymbolNamesForFunctionalObjectProperties;
    protected int m_lastSkolemFunctionSymbolName;
    protected boolean m_hasFunctionSymbols;
    protected boolean m_hasAtMostRestrictions;

    /**
     * Creates new ClausificationState. 
     */
    public ClausificationState() {
        super();
        m_functionSymbolNamesForFunctionalObjectProperties=new HashMap<ObjectProperty,Integer>();
        m_lastSkolemFunctionSymbolName=0;
        m_hasFunctionSymbols=false;
        m_hasAtMostRestrictions=false;
    }

    /**
     * Creates a copy of the specified ClausificationState.
     * @param anotherClausificationState a {@link ClausificationState}
     */
    public ClausificationState(ClausificationState anotherClausificationState) {
        super();
        m_functionSymbolNamesForFunctionalObjectProperties=new HashMap<ObjectProperty,Integer>(anotherClausificationState.m_functionSymbolNamesForFunctionalObjectProperties);
        m_lastSkolemFunctionSymbolName=anotherClausificationState.m_lastSkolemFunctionSymbolName;
        m_hasFunctionSymbols=anotherClausificationState.m_hasFunctionSymbols;
        m_hasAtMostRestrictions=anotherClausificationState.m_hasAtMostRestrictions;
    }

    /**
     * Returns <code>true</code> if at least one function symbol has been allocated so far; otherwise, it returns <code>false</code>.
     * 
     * @return <code>true</code> if at least one function symbol has been allocated; otherwise, it returns <code>false</code>
     */
    public boolean hasFunctionSymbols() {
        return m_hasFunctionSymbols;
    }

    /**
     * Returns the next function symbol name to be used by a skolem function.
     * @return a function symbol name
     */
    public int getNextSkolemFunctionSymbolName() {
        m_hasFunctionSymbols=true;
        return m_lastSkolemFunctionSymbolName++;
    }

    /**
     * Returns a fucntion symbol name to be used for the specified functional object property. If such 
     * function symbol has not been generated so far for the specified object property, a new function 
     * symbol is generated and returned. Otherwise, the function symbol previously generated will be returned.
     * @param functionalProperty a {@link ObjectProperty}
     * @return a function symbol name
     */
    public int getFunctionSymbolNameForFunctionalProperty(final ObjectProperty functionalProperty) {
        Integer functionSymbolName=m_functionSymbolNamesForFunctionalObjectProperties.get(functionalProperty);
        if (functionSymbolName==null) {
            functionSymbolName=getNextSkolemFunctionSymbolName();
            m_functionSymbolNamesForFunctionalObjectProperties.put(functionalProperty,functionSymbolName);
        }
        return functionSymbolName;
    }

    /**
     * Returns <code>true</code> if an <i>atMost</i> restriction has been encountered.
     * 
     * @return <code>true</code> if an <i>atMost</i> restriction has been encountered; 
     * otherwise, it returns <code>false</code>.
     */
    public boolean hasAtMostRestrictions() {
        return m_hasAtMostRestrictions;
    }

    /**
     * Notifies the clausification state that an <i>atMost</i> restriction has been encountered.
     */
    public void atMostRestrictionsFound() {
        m_hasAtMostRestrictions=true;
    }
}
