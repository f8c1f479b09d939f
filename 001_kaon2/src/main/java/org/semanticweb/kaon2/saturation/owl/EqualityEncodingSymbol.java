/*
 * Value object naming an equality-encoding symbol by its encoding type and two function symbol
 * IDs, and building the pair of terms it stands for around a given term. Equality and hashing use
 * the type and the IDs, never the display names.
 */
package org.semanticweb.kaon2.saturation.owl;

import org.semanticweb.kaon2.saturation.STerm;
import org.semanticweb.kaon2.saturation.TermFactory;

public class EqualityEncodingSymbol {
    protected final int m_encodingType;
    protected final Object m_functionSymbolName1;
    protected final Object m_functionSymbolName2;
    protected final int m_functionSymbol1ID;
    protected final int m_functionSymbol2ID;

    public EqualityEncodingSymbol(int encodingType,Object functionSymbolName1,Object functionSymbolName2,int functionSymbol1ID,int functionSymbol2ID) {
        m_encodingType=encodingType;
        m_functionSymbolName1=functionSymbolName1;
        m_functionSymbolName2=functionSymbolName2;
        m_functionSymbol1ID=functionSymbol1ID;
        m_functionSymbol2ID=functionSymbol2ID;
    }

    public int getFunctionSymbol1ID() {
        return m_functionSymbol1ID;
    }

    public int getFunctionSymbol2ID() {
        return m_functionSymbol2ID;
    }

    public int getEncodingType() {
        return m_encodingType;
    }

    /**
     * Type 1 yields f1(t); any other type nests both symbols, giving f1(f2(t)), where f1 and f2
     * stand for the two function symbol IDs.
     */
    public STerm getTerm1(TermFactory termFactory,STerm term) {
        if (m_encodingType==1)
            return termFactory.getFunctionalTerm(true,m_functionSymbol1ID,term);
        else
            return termFactory.getFunctionalTerm(true,m_functionSymbol1ID,termFactory.getFunctionalTerm(true,m_functionSymbol2ID,term));
    }

    /**
     * Type 1 yields f2(t); for other types the second side is t itself, so type 2 pairs f1(f2(t))
     * with t.
     */
    public STerm getTerm2(TermFactory termFactory,STerm term) {
        if (m_encodingType==1)
            return termFactory.getFunctionalTerm(true,m_functionSymbol2ID,term);
        else
            return term;
    }

    public String toString() {
        return "$Eq"+m_encodingType+"<"+m_functionSymbolName1.toString()+","+m_functionSymbolName2.toString()+">$";
    }


    /**
     * Names are ignored, so two symbols with equal type and IDs but different name objects are
     * equal.
     */
    public boolean equals(Object that) {
        if (this==that)
            return true;
        if (!(that instanceof EqualityEncodingSymbol))
            return false;
        EqualityEncodingSymbol thatSymbol=(EqualityEncodingSymbol)that;
        return m_encodingType==thatSymbol.m_encodingType && m_functionSymbol1ID==thatSymbol.m_functionSymbol1ID && m_functionSymbol2ID==thatSymbol.m_functionSymbol2ID;
    }

    public int hashCode() {
        // A plain sum, so (1,2,3) and (1,3,2) share a hash code; equals still tells them apart.
        return m_encodingType+m_functionSymbol1ID+m_functionSymbol2ID;
    }
}
