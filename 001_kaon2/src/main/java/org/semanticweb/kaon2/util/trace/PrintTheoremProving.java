/*
 * Implements the theorem-prover monitor callbacks by writing a plain-text trace of a saturation
 * run to a PrintWriter. theoremProvingStarted resets the step counter, and each givenClauseChosen
 * increments it and prints it right-aligned in five columns. The simplification, selection and
 * conclusion callbacks indent by the same width, so their lines sit under the given clause.
 * Clauses are rendered by the static toString overloads, which descend from clause to literal to
 * term and use the Namespaces object to abbreviate symbol IRIs. These overloads can also be called
 * without a monitor instance.
 */
package org.semanticweb.kaon2.util.trace;

import java.io.PrintWriter;
import java.util.Collection;

import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.saturation.InferenceRule;
import org.semanticweb.kaon2.saturation.SClause;
import org.semanticweb.kaon2.saturation.SLiteral;
import org.semanticweb.kaon2.saturation.STerm;
import org.semanticweb.kaon2.saturation.SVariable;
import org.semanticweb.kaon2.saturation.SelectionFunction;
import org.semanticweb.kaon2.saturation.SimplificationRule;
import org.semanticweb.kaon2.saturation.TermFactory;
import org.semanticweb.kaon2.saturation.TheoremProver;
import org.semanticweb.kaon2.saturation.TheoremProverMonitor;
import org.semanticweb.kaon2.saturation.owl.Type7SClause;
import org.semanticweb.kaon2.saturation.owl.Type7aSClause;

/**
 * Prints the process of theorem proving to a <code>PrintWriter</code>.
 *
 */
public class PrintTheoremProving implements TheoremProverMonitor {

    /**
     * The print writer to print to.
     *
     */
    protected final PrintWriter m_out;

    /**
     * Object that manages the namespaces in the ontology.  This is used to produce
     * human-readable output of computed inferences. 
     *
     */
    protected final Namespaces m_namespaces;

    /**
     * The number of steps that we have already completed.
     *
     */
    protected int m_stepNumber;

    /**
     * Constructs a trace of the given output stream and namespace.
     *
     * @param out The <code>PrintWriter</code> to write the output to.
     * @param namespaces The <code>Namespaces</code> to be used to output IRIs.
     */
    public PrintTheoremProving(PrintWriter out,final Namespaces namespaces) {
        m_out=out;
        m_namespaces=namespaces;
    }

    public void theoremProvingStarted(TheoremProver sender) {
        m_out.println("==== THEOREM PROVING STARTED ====");
        // Resetting here lets one instance trace several successive runs, each numbered from 1.
        m_stepNumber=0;
    }

    public void theoremProvingFinished(TheoremProver sender) {
        m_out.println("==== THEOREM PROVING FINISHED ====");
        // The verdict rests only on whether the worked-off set holds the empty clause, which
        // toString prints as "[ ]".
        m_out.println("Clause set is "+(sender.getWorkedOffClauses().containsEmptyClause()?"unsatisfiable":"satisfiable"));
        
    }

    public void givenClauseChosen(TheoremProver sender,SClause givenClause) {
        m_out.println();
        m_out.println();
        m_stepNumber++;
        // Right-aligns the number in five columns; a number with more digits is printed whole, and
        // the later lines of the step widen to match because they pass its length to spaces.
        atWidth(String.valueOf(m_stepNumber),5);
        // The label is 14 characters wide, the same as "  Simplified: " and the "  ------------"
        // prefix of the selection underline, so rendered clauses start in one column.
        m_out.print(". Given:      ");
        println(givenClause,sender.getTermFactory());
    }

    public void givenClauseSimplified(TheoremProver sender,SClause givenClause,SClause simplifiedGivenClause,SimplificationRule simplificationRule) {
        // Pads a blank of the step number's length to five columns, giving the same indent as the
        // number printed by givenClauseChosen; e.g. step 123456 gives six spaces rather than five.
        atWidth(spaces(String.valueOf(m_stepNumber).length()),5);

        // A null simplified clause means the given clause was found redundant.
        if (simplifiedGivenClause==null) 
            m_out.println("  Redundant.");
        else {
            m_out.print("  Simplified: ");
            println(simplifiedGivenClause,sender.getTermFactory());
        }
    }

    /**
     * Draws an underline beneath the clause printed by givenClauseChosen: each literal gets a run
     * of '*' or '-' exactly as long as its rendering, so the stars mark the highlighted literals.
     */
    public void selectedLiteralsChosen(TheoremProver sender,SClause givenClause,SelectionFunction.SelectedLiterals selectedLiterals) {
        atWidth(spaces(String.valueOf(m_stepNumber).length()),5);
        m_out.print("  ------------");
        StringBuffer strbuf=new StringBuffer();
        for (int literalIndex=0;literalIndex<givenClause.getNumberOfLiterals();literalIndex++) {
            // The buffer is reused for each literal, so it is emptied first to measure only this
            // literal's text.
            strbuf.delete(0,strbuf.length());

            if (literalIndex!=0)
                m_out.print("---");

            SLiteral literal=givenClause.getLiteral(literalIndex);
            toString(strbuf,m_namespaces,literal,sender.getTermFactory());
            int ch;
            
            // For these two clause types the marks come from the literal's first term, not from
            // the selection function.
            if ((givenClause instanceof Type7SClause) || (givenClause instanceof Type7aSClause)) {
                // literals whose first term has arity 2 are marked
                if (literal.getFirstTerm().getArity()==2)
                    ch='*';
                else
                    ch='-';
            }
            else {
                // standard case
                if ((selectedLiterals.isEmpty() && (literalIndex==0)) || selectedLiterals.isSelectedLiteralIndex(literalIndex))
                    ch='*';
                else
                    ch='-';
            }

            for (int i=strbuf.length();i>0;i--)
                m_out.print((char)ch);
        }
        m_out.println("----");
    }

    public void backwardSubsumedClauses(TheoremProver sender,SClause clause,Collection<SClause> subsumedClauses) {
        String spaces=spaces(String.valueOf(m_stepNumber).length());
        m_out.print(spaces);
        m_out.println("    ---- Backward subsumes ----");
        // Each subsumed clause is listed between the header and footer lines, indented six columns
        // past the step-number blank.
        for (SClause subsumedClause: subsumedClauses) {
            m_out.print(spaces);
            m_out.print("      ");
            println(subsumedClause,sender.getTermFactory());
        }
        m_out.print(spaces);
        m_out.println("    ---- END Backward subsumes ----");
    }

    public void clauseWorkedOff(TheoremProver sender,SClause clause) {
    }

    public void processConclusion(TheoremProver sender,SClause givenClause,SClause newClause,boolean taut,InferenceRule inferenceRule) {
        atWidth(spaces(String.valueOf(m_stepNumber).length()),5);
        m_out.print("  ");
        // Each label is 12 characters, so after the two leading spaces the new clause starts in
        // the same column as the given clause.
        if (taut)
            m_out.print(" Tautology: ");
        else if (newClause.isIrrelevant())
            m_out.print("Irrelevant: ");
        else
            m_out.print("            ");
        println(newClause,sender.getTermFactory());
    }

    // HELPER METHODS

    protected void println(SClause clause,TermFactory termFactory) {
        print(clause,termFactory);
        m_out.println();
    }

    protected void print(SClause clause,TermFactory termFactory) {
        print(m_out,m_namespaces,clause,termFactory);        
    }

    public static void print(PrintWriter out,Namespaces namespaces,SClause clause,TermFactory termFactory) {
        // Rendering into a buffer first lets the writer receive the whole clause in one print
        // call.
        StringBuffer strbuf=new StringBuffer();
        toString(strbuf,namespaces,clause,termFactory);
        out.print(strbuf.toString());
    }

    public static void toString(StringBuffer strbuf,Namespaces namespaces,SClause clause,TermFactory termFactory) {
        // A clause with no literals is the empty clause.
        if (clause.getNumberOfLiterals()==0)
            strbuf.append("[ ]");
        else {
            for (int literalIndex=0;literalIndex<clause.getNumberOfLiterals();literalIndex++) {
                if (literalIndex!=0)
                    strbuf.append(" v ");
                SLiteral literal=clause.getLiteral(literalIndex);
                toString(strbuf,namespaces,literal,termFactory);
            }
        }
    }

    public static void toString(StringBuffer strbuf,Namespaces namespaces,SLiteral literal,TermFactory termFactory) {
        // An equality-encoded predicate is shown by its first term alone, prefixed with '!' when
        // negative; any other literal is shown as an equation "s == t" or a disequation "s != t".
        if (literal.isEqualityEncodedPredicate()) {
            if (!literal.isPositive())
                strbuf.append('!');
            toString(strbuf,namespaces,literal.getFirstTerm(),termFactory,false);
        }
        else {
            toString(strbuf,namespaces,literal.getFirstTerm(),termFactory,false);
            if (literal.isPositive())
                strbuf.append(" == ");
            else
                strbuf.append(" != ");
            toString(strbuf,namespaces,literal.getSecondTerm(),termFactory,false);
        }
    }

    public static void toString(StringBuffer strbuf,Namespaces namespaces,STerm term,TermFactory termFactory,boolean suppressBrackets) {
        // Variables are named by ID: 0 is X, 1 is Y, and any other ID is Y followed by the number,
        // e.g. 5 prints as Y5.
        if (term instanceof SVariable) {
            int variableID=((SVariable)term).getVariableID();
            if (variableID==0)
                strbuf.append('X');
            else if (variableID==1)
                strbuf.append('Y');
            else {
                strbuf.append('Y');
                strbuf.append(variableID);
            }
        }
        else {
            // A term at a substitution position is bracketed, and its arguments are rendered with
            // suppressBrackets set; e.g. if f and g are both substitution positions, f(g(a))
            // prints as [f(g(a))], not [f([g(a)])].
            if (!suppressBrackets && term.isSubstitutionPosition())
                strbuf.append('[');
            // The symbol is looked up by the term's precedence index, and its IRI is abbreviated
            // through the namespaces.
            strbuf.append(namespaces.abbreviateAsNamespace(termFactory.getSymbolForID(term.getPrecedenceIndex()).toString()));
            if (term.getArity()>0) {
                strbuf.append('(');
                for (int i=0;i<term.getArity();i++) {
                    if (i!=0)
                        strbuf.append(',');
                    toString(strbuf,namespaces,term.getSubTerm(i),termFactory,term.isSubstitutionPosition());
                }
                strbuf.append(')');
            }
            if (!suppressBrackets && term.isSubstitutionPosition())
                strbuf.append(']');
        }
    }

    protected void atWidth(String string,int numberOfColumns) {
        // A string already at or beyond the width gets no padding and is printed whole.
        int needspaces=numberOfColumns-string.length();
        while (needspaces>0) {
            m_out.print(' ');
            needspaces--;
        }
        m_out.print(string);
    }

    protected String spaces(int numberOfSpaces) {
        // Builds a string of the given number of blanks; a count of zero or less yields an empty
        // string.
        String spaces="";
        for (int i=0;i<numberOfSpaces;i++)
            spaces+=" ";
        return spaces;
    }
    
}
