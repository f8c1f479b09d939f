/*
 * Writes each clause reported during clausification as a TPTP input_clause with axiom role,
 * numbering the clauses cl0, cl1 and so on from zero in each run. startClausification must come
 * first, since it stores the term factory that printTerm uses for variables and symbol names, and
 * endClausification clears that factory again. Axiom start and end events print nothing, so the
 * output is the header comment followed by the clauses.
 */
package org.semanticweb.kaon2.util.trace;

import java.io.PrintWriter;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.reasoner.ClausificationListener;
import org.semanticweb.kaon2.saturation.SClause;
import org.semanticweb.kaon2.saturation.SLiteral;
import org.semanticweb.kaon2.saturation.STerm;
import org.semanticweb.kaon2.saturation.SVariable;
import org.semanticweb.kaon2.saturation.TermFactory;

/**
 * A printer, which prints out the result of clausification in TPTP format.
 */
public class PrintClausificationTPTP implements ClausificationListener {
    
    protected final PrintWriter m_out;
    protected final Namespaces m_namespaces;

    protected TermFactory m_termFactory;

    protected int m_id;

    public PrintClausificationTPTP(PrintWriter out,Namespaces namespaces) {
        m_out=out;
        m_namespaces=namespaces;
    }

    /**
     * The counter is read and then incremented, so a run's first clause is cl0; literals go on
     * separate indented lines joined by commas.
     */
    protected void printClause(SClause clause) {
        m_out.print("input_clause(cl");
        m_out.print(String.valueOf(m_id++));
        m_out.println(",axiom,[");
        for (int index=0;index<clause.getNumberOfLiterals();index++) {
            if (index!=0)
                m_out.println(",");
            m_out.print("    ");
            printLiteral(clause.getLiteral(index));
        }
        m_out.println("]).");
        m_out.println();
    }
    protected void printLiteral(SLiteral literal) {
        if (literal.isPositive())
            m_out.print("++");
        else
            m_out.print("--");
        // When the literal reports an equality-encoded predicate, only its first term is written;
        // otherwise both terms are written as arguments of equal(...).
        if (literal.isEqualityEncodedPredicate())
            printTerm(literal.getFirstTerm());
        else {
            m_out.print("equal(");
            printTerm(literal.getFirstTerm());
            m_out.print(",");
            printTerm(literal.getSecondTerm());
            m_out.print(")");
        }
    }
    protected void printTerm(STerm term) {
        if (term instanceof SVariable) {
            m_out.print(term.toString(m_termFactory));
        } else {
            // A non-variable term prints its adapted symbol name and then its subterms recursively
            // inside parentheses; a term of arity 0 gets no parentheses.
            String symbol=adaptName(m_termFactory.getSymbolForID(term.getPrecedenceIndex()).toString());
            m_out.print(symbol);
            if (term.getArity()>0) {
                m_out.print("(");
                for (int index=0;index<term.getArity();index++) {
                    if (index!=0)
                        m_out.print(",");
                    printTerm(term.getSubTerm(index));
                }
                m_out.print(")");
            }
        }
    }
    /**
     * After the local name is lowercased and '$' is replaced by '_', a leading underscore gets an
     * 'i' prefix, e.g. a local name "$Foo" becomes "_foo" and then "i_foo", so the result does not
     * start with an underscore or an upper-case letter.
     */
    protected String adaptName(String name) {
        String result=Namespaces.guessLocalName(name).replace('$','_').toLowerCase();
        if (result.startsWith("_"))
            result="i"+result;
        return result;
    }
    
    public void startClausification(TermFactory termFactory) {
        m_termFactory=termFactory;
        m_id=0;
        m_out.println("% This is the translation of DL axioms.");
        m_out.println();
    }
    public void startClausifyingAxiom(Axiom axiom) {
    }
    public void processClause(SClause clause) {
        printClause(clause);
    }
    public void endClausifyingAxiom(Axiom axiom) {
    }
    public void endClausification() {
        m_termFactory=null;
    }
    
}
