/*
 * Prints, as a ReasonerMonitor, the query rules, preprocessed rules and magic rules it receives,
 * each list between start and end banners. It also provides static helpers that render a list of
 * rules, a single rule, a literal or a term, and PrintQueryAnswering uses the single-rule and
 * padding helpers. A rule list is printed from a sorted copy in three sections: non-disjunctive
 * rules, disjunctive rules, then a per-predicate count of head and body occurrences. Predicate
 * names are shortened through the namespaces wherever they are printed.
 */
package org.semanticweb.kaon2.util.trace;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.logic.Constant;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.apicore.logic.NonOWLPredicateCore;
import org.semanticweb.kaon2.datalog.equality.EqualityPredicateExtension;
import org.semanticweb.kaon2.reasoner.ReasonerMonitor;
import org.semanticweb.kaon2.reasoner.ReasoningEngine;
import org.semanticweb.kaon2.util.ExportAxiomComparator;

public class PrintReasoning implements ReasonerMonitor {

    protected final PrintWriter m_out;
    protected final Namespaces m_namespaces;

    public PrintReasoning( PrintWriter out, Namespaces namespaces ) {
        m_out = out;
        m_namespaces = namespaces;
    }

    @Override
    public void queryRules( ReasoningEngine reasoningEngine, List<Rule> rules ) {
        m_out.println( "==== START QUERY RULES ====" );
        print( m_out, m_namespaces, rules );
        m_out.println( "==== END QUERY RULES ====" );
    }

    @Override
    public void preprocessedQueryRules( ReasoningEngine reasoningEngine,
            List<Rule> rules ) {
        m_out.println( "==== START PREPROCESSED RULES ====" );
        print( m_out, m_namespaces, rules );
        m_out.println( "==== END PREPROCESSED RULES ====" );
    }

    @Override
    public void magicQueryRules( ReasoningEngine reasoningEngine, List<Rule> rules ) {
        m_out.println( "==== START MAGIC RULES ====" );
        print( m_out, m_namespaces, rules );
        m_out.println( "==== END MAGIC RULES ====" );
    }

    public static void print( final PrintWriter out,
            final Namespaces namespaces, List<Rule> rules ) {
        // Sorts a copy, so the caller's list keeps its order.
        rules = new ArrayList<Rule>( rules );
        Collections.sort( rules, ExportAxiomComparator.INSTANCE );

        // Orders predicates by abbreviated name; a TreeMap treats a comparison of 0 as the same
        // key, so two predicates with equal abbreviated names share one counter.
        Map<Predicate,OccurrenceCounter> statistics = new TreeMap<Predicate,OccurrenceCounter>(
                new Comparator<Predicate>() {
                    @Override
                    public int compare( Predicate p1, Predicate p2 ) {
                        return namespaces.abbreviateAsNamespace( p1.toString() )
                                .compareTo(
                                        namespaces.abbreviateAsNamespace( p2
                                                .toString() ) );
                    }
                } );

        int nonDisjunctive = 0;
        for( Rule rule : rules ) {
            // A rule with an empty head also counts as non-disjunctive and is listed in that
            // section.
            if( rule.getHeadLength() <= 1 )
                ++nonDisjunctive;

            // Every occurrence is counted, so for p(X) :- q(X), q(Y) the statistics show p with H:
            // 1 and q with B: 2.
            for( int i = 0; i < rule.getHeadLength(); ++i ) {
                Predicate predicate = rule.getHeadLiteral( i ).getPredicate();
                OccurrenceCounter counter = statistics.get( predicate );
                if( counter == null ) {
                    counter = new OccurrenceCounter();
                    statistics.put( predicate, counter );
                }
                ++counter.m_headCount;
            }
            for( int i = 0; i < rule.getBodyLength(); ++i ) {
                Predicate predicate = rule.getBodyLiteral( i ).getPredicate();
                OccurrenceCounter counter = statistics.get( predicate );
                if( counter == null ) {
                    counter = new OccurrenceCounter();
                    statistics.put( predicate, counter );
                }
                ++counter.m_bodyCount;
            }
        }

        // The disjunctive count is not printed; it is the total minus the non-disjunctive count.
        out.println( "  Total " + rules.size() + " rules, " + nonDisjunctive
                + " are non-disjunctive" );
        out.println( "-------------------------------------------" );
        out.println( "  Non-disjunctive Rules" );
        out.println( "-------------------------------------------" );
        for( Rule rule : rules ) {
            if( rule.getHeadLength() <= 1 ) {
                print( out, namespaces, rule );
                out.println();
            }
        }

        out.println( "-------------------------------------------" );
        out.println( "  Disjunctive Rules" );
        out.println( "-------------------------------------------" );
        for( Rule rule : rules ) {
            if( rule.getHeadLength() > 1 ) {
                print( out, namespaces, rule );
                out.println();
            }
        }

        out.println( "-------------------------------------------" );
        out.println( "  Predicate statistics" );
        out.println( "-------------------------------------------" );
        for( Map.Entry<Predicate,OccurrenceCounter> entry : statistics
                .entrySet() ) {
            String predicateName = namespaces.abbreviateAsNamespace( entry
                    .getKey().toString() );
            out.print( "  " );
            out.print( padd( predicateName, 40 ) );
            out.print( "    H: " );
            out
                    .print( padd( String.valueOf( entry.getValue().m_headCount ),
                            4 ) );
            out.print( "    B: " );
            out
                    .println( padd( String.valueOf( entry.getValue().m_bodyCount ),
                            4 ) );
        }
    }

    /**
     * Appends spaces until the string reaches the given length and never shortens it; padd("ab",
     * 4) gives "ab  ".
     */
    protected static String padd( String string, int length ) {
        StringBuffer stringBuffer = new StringBuffer( string );
        while( stringBuffer.length() < length )
            stringBuffer.append( ' ' );
        return stringBuffer.toString();
    }

    /**
     * Head literals are joined by " v ", and " :- " with comma-separated body literals follows
     * only when the body is non-empty, giving for example "p(X) v q(X) :- r(X)". No newline is
     * printed, so callers end the line themselves.
     */
    public static void print( final PrintWriter out,
            final Namespaces namespaces, Rule rule ) {
        for( int i = 0; i < rule.getHeadLength(); ++i ) {
            if( i != 0 )
                out.print( " v " );
            print( out, namespaces, rule.getHeadLiteral( i ) );
        }
        if( rule.getBodyLength() > 0 ) {
            out.print( " :- " );

            for( int i = 0; i < rule.getBodyLength(); ++i ) {
                if( i != 0 )
                    out.print( ", " );
                print( out, namespaces, rule.getBodyLiteral( i ) );
            }
        }
    }

    protected static void print( PrintWriter out, Namespaces namespaces,
            Literal literal ) {
        Predicate predicate = literal.getPredicate();
        // Equality is printed in infix form as "a == b" or "a != b", and the replacement equality
        // predicate as "$==" or "$!=", so the two can be told apart in the trace.
        if( ( NonOWLPredicateCore.EQUAL ).equals( predicate ) ) {
            print( out, literal.getArgument( 0 ) );
            if( literal.isPositive() )
                out.print( " == " );
            else
                out.print( " != " );
            print( out, literal.getArgument( 1 ) );
        }
        else if( ( EqualityPredicateExtension.EQUAL_REPLACEMENT )
                .equals( predicate ) ) {
            print( out, literal.getArgument( 0 ) );
            if( literal.isPositive() )
                out.print( " $== " );
            else
                out.print( " $!= " );
            print( out, literal.getArgument( 1 ) );
        }
        else {
            // Other predicates print as an abbreviated name prefixed with '!' when negative; a
            // literal of arity 0 has no parentheses, and arguments are separated by commas without
            // spaces.
            String name = namespaces.abbreviateAsNamespace( predicate
                    .toString() );
            if( !literal.isPositive() )
                out.print( '!' );
            out.print( name );
            if( literal.getArity() != 0 ) {
                out.print( '(' );
                for( int i = 0; i < literal.getArity(); ++i ) {
                    if( i != 0 )
                        out.print( ',' );
                    print( out, literal.getArgument( i ) );
                }
                out.print( ')' );
            }
        }
    }

    /**
     * Prints a variable by its name; every other term is treated as a Constant, whose value is
     * printed in double quotes, or as <null> when the value is null.
     */
    protected static void print( PrintWriter out, Term term ) {
        if( term instanceof Variable )
            out.print( ( (Variable)term ).getVariableName() );
        else {
            Object value = ( (Constant)term ).getValue();
            if( value == null )
                out.print( "<null>" );
            else {
                out.print( '"' );
                out.print( value.toString() );
                out.print( '"' );
            }
        }
    }

    /**
     * Counts how often one predicate appears in rule heads and in rule bodies across the printed
     * list.
     */
    protected static class OccurrenceCounter {
        public int m_headCount;
        public int m_bodyCount;
    }
}
