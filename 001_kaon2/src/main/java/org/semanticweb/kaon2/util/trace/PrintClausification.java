/*
 * Prints each axiom and the clauses generated from it while a clausification run proceeds, counts
 * normal axioms, transitivity axioms and clauses, and at the end prints the totals and a
 * per-symbol index of clauses. startClausification must be called first: it stores the term
 * factory that clause printing and symbol lookup need, and it resets the counters and both maps.
 * processClause fills the maps, and endClausification reads them. Only clauses of the two listed
 * clause types are indexed, one type under the positive map keyed from its first literal's first
 * term, the other under the negative map keyed by its role ID.
 */
package org.semanticweb.kaon2.util.trace;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.reasoner.ClausificationListener;
import org.semanticweb.kaon2.saturation.SClause;
import org.semanticweb.kaon2.saturation.TermFactory;
import org.semanticweb.kaon2.saturation.owl.Type3SClause;
import org.semanticweb.kaon2.saturation.owl.Type7SClause;

/**
 * A simple printer, which prints out the result of clausification.
 */
public class PrintClausification implements ClausificationListener {
    
    protected final PrintWriter m_out;
    protected final Namespaces m_namespaces;

    protected TermFactory m_termFactory;

    protected int m_numberOfNormalAxioms;
    protected int m_numberOfTransitivityAxioms;
    protected int m_numberOfClauses;

    /**
     * Keys are the symbols the term factory returns for an ID, not the IDs, so entries in both
     * maps line up whenever two IDs resolve to the same symbol.
     */
    protected final Map<Object,List<SClause> > m_clausesByBinaryPositiveLiteral;
    protected final Map<Object,List<SClause> > m_clausesByBinaryNegativeLiteral;
    
    public PrintClausification(PrintWriter out,Namespaces namespaces) {
        m_out=out;
        m_namespaces=namespaces;
        m_clausesByBinaryPositiveLiteral=new HashMap<Object,List<SClause> >();
        m_clausesByBinaryNegativeLiteral=new HashMap<Object,List<SClause> >();
    }
    public void startClausification(TermFactory termFactory) {
        m_termFactory=termFactory;
        m_out.println("==== CLAUSIFICATION PROCESS STARTED ====");
        m_out.println();
        m_numberOfNormalAxioms=0;
        m_numberOfTransitivityAxioms=0;
        m_numberOfClauses=0;
        // Clearing here lets one instance serve repeated runs without earlier clauses leaking into
        // the next summary.
        m_clausesByBinaryPositiveLiteral.clear();
        m_clausesByBinaryNegativeLiteral.clear();
    }
    public void startClausifyingAxiom(Axiom axiom) {
        StringBuffer buffer=new StringBuffer();
        axiom.toString(buffer,m_namespaces);
        m_out.println();
        m_out.println(buffer.toString());
        m_numberOfNormalAxioms++;
    }
    public void startClausifyingTransitivityAxiom(Axiom axiom) {
        StringBuffer buffer=new StringBuffer();
        axiom.toString(buffer,m_namespaces);
        m_out.println("  Transitivity axiom: "+buffer.toString());
        m_numberOfTransitivityAxioms++;
    }
    public void processClause(SClause clause) {
        m_out.print("    ");
        PrintTheoremProving.print(m_out,m_namespaces,clause,m_termFactory);
        m_out.println();
        m_numberOfClauses++;
        // Clauses of any other type are printed and counted but not indexed.
        if (clause instanceof Type3SClause)
            registerClause(clause.getLiteral(0).getFirstTerm().getPrecedenceIndex(),clause,m_clausesByBinaryPositiveLiteral);
        else if (clause instanceof Type7SClause)
            registerClause(((Type7SClause)clause).getRoleID(),clause,m_clausesByBinaryNegativeLiteral);
    }
    /**
     * The per-key LinkedList is created on first use and appended to, so clauses keep their
     * arrival order and repeated clauses are kept.
     */
    protected void registerClause(int id,SClause clause,Map<Object,List<SClause> > map) {
        Object object=m_termFactory.getSymbolForID(id);
        List<SClause> clauses=map.get(object);
        if (clauses==null) {
            clauses=new LinkedList<SClause>();
            map.put(object,clauses);
        }
        clauses.add(clause);
    }
    public void endClausifyingAxiom(Axiom axiom) {
        m_out.println();
    }
    public void endClausifyingTransitivityAxiom(Axiom axiom) {
        m_out.println();
    }
    public void endClausification() {
        m_out.println();
        m_out.println("==== CLAUSIFICATION PROCESS ENDED ====");
        m_out.println("  NORMAL AXIOMS PROCESSED:       "+m_numberOfNormalAxioms);
        m_out.println("  TRANSITIVITY AXIOMS PROCESSED: "+m_numberOfTransitivityAxioms);
        m_out.println("  NUMBER OF GENERATED CLAUSES:   "+m_numberOfClauses);
        m_out.println("======================================");
        // Only symbols with at least one clause in the positive map are listed, and their order
        // follows HashMap iteration, so it is unspecified; negative clauses are printed under a
        // symbol only when it also has positive ones.
        for (Map.Entry<Object,List<SClause> > entry : m_clausesByBinaryPositiveLiteral.entrySet()) {
            Object id=entry.getKey();
            List<SClause> positive=entry.getValue();
            // The key's string form is shortened through the namespaces before it is printed as a
            // heading.
            String name=m_namespaces.abbreviateAsNamespace(id.toString());
            m_out.println(name);
            for (SClause clause : positive) {
                m_out.print("    + ");
                PrintTheoremProving.print(m_out,m_namespaces,clause,m_termFactory);
                m_out.println();
            }
            List<SClause> negative=m_clausesByBinaryNegativeLiteral.get(id);
            if (negative!=null)
                for (SClause clause : negative) {
                    m_out.print("    - ");
                    PrintTheoremProving.print(m_out,m_namespaces,clause,m_termFactory);
                    m_out.println();
                }
        }
        m_out.println("======================================");
    }
    
}
