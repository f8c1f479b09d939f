/*
 * Writes a reasoner's preprocessed rules and ground facts to a PrintWriter in OntoBroker rule
 * syntax, as a reasoning trace. Only preprocessedQueryRules produces output. It prints the query
 * rule, then every rule through the print overloads. It then dumps the facts of the main ontology
 * and each imported ontology, followed by the facts of a new-constants database built over those
 * same sources. Every predicate and constant name is namespace-abbreviated and passed through
 * nameToOntobroker, while variables are uppercased, so the two kinds of term stay distinct in the
 * output.
 */
package org.semanticweb.kaon2.util.trace;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.logic.Constant;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.apicore.OntologyCore;
import org.semanticweb.kaon2.apicore.OntologySourceExtensionalDatabase;
import org.semanticweb.kaon2.datalog.ExtensionalDatabase;
import org.semanticweb.kaon2.datalog.ProgramContext;
import org.semanticweb.kaon2.datalog.TupleStream;
import org.semanticweb.kaon2.datalog.extension.PredicateExtension;
import org.semanticweb.kaon2.reasoner.NewConstantsExtensionalDatabase;
import org.semanticweb.kaon2.reasoner.ReasonerMonitor;
import org.semanticweb.kaon2.reasoner.ReasoningEngine;
import org.semanticweb.kaon2.util.InterruptFlag;

// KAON2 tracing in OntoBroker syntax
public class PrintReasoningOntobroker implements ReasonerMonitor {
	protected final PrintWriter m_out;
	protected final Namespaces m_namespaces;

	public PrintReasoningOntobroker(PrintWriter out, Namespaces namespaces) {
		m_out = out;
		m_namespaces = namespaces;
	}

	/**
	 * Does nothing, as does magicQueryRules, so only the preprocessed rule set is traced.
	 */
	public void queryRules(ReasoningEngine engine, List<Rule> rules) {
	}
	
	public void preprocessedQueryRules(ReasoningEngine engine, List<Rule> rules) {
		// find THE_QUERY, print it
		try {
			for( Rule rule : rules ) {
				// A rule counts as the query when it has exactly one head literal whose predicate
				// string is "int$the$Query". It is echoed as a commented-out constraint, and if
				// several rules match, each is printed.
				if( rule.getHeadLength() == 1 ) {
					Literal literal = rule.getHeadLiteral( 0 );
					if( literal.getPredicate().toString().equals("int$the$Query") ) {
						m_out.println("// ---- THE QUERY ----");
						m_out.println();
						m_out.print( "// <- " );
						print( m_namespaces, literal );
						m_out.println(" & - __invalid_constraint.");
						m_out.println();
					}
				}
			}
			
			// dump preprocessed rules
			m_out.println("// ---- PREPROCESSED RULES ----");
			m_out.println();
			print(m_namespaces, rules);
			m_out.println();
			
			// dump ABoxes of all involved ontologies
			m_out.println("// ---- ABox ----");
			m_out.println();
			// Collects each ontology's database in dump order, main ontology first, so the
			// new-constants database below is built over exactly the sources whose facts were
			// printed.
			List<OntologySourceExtensionalDatabase> databases = new ArrayList<OntologySourceExtensionalDatabase>();
			dumpABox((OntologyCore)engine.getOntology(), databases);
			for( Ontology o : engine.getOntology().getAllImportedOntologies() )
				dumpABox((OntologyCore)o, databases);
			OntologySourceExtensionalDatabase array[] = new OntologySourceExtensionalDatabase[databases.size()];
			databases.toArray(array);

			// dump new constants of new constants EDB
			m_out.println("// ---- New Constants ----");
			m_out.println();
			// Built from the preprocessed rules and the collected databases, and each of its
			// predicate extensions is dumped in the same fact format as the ABox.
			NewConstantsExtensionalDatabase newConstantsDatabase = new NewConstantsExtensionalDatabase( rules, array, null );
			for( PredicateExtension edb : newConstantsDatabase.getPredicateExtensions() )
				dumpExtension(newConstantsDatabase, edb.getPredicate());
		
		} catch( KAON2Exception e ) {
			// The failure is written into the trace itself and the method returns normally, so any
			// sections after the failing step are simply absent.
			e.printStackTrace( m_out );
		}
	}
	
	public void magicQueryRules(ReasoningEngine engine, List<Rule> rules) {
	}

	public void print( Namespaces namespaces, List<Rule> l ) {
		for( Rule r : l ) {
			print( namespaces, r );
			m_out.println('.');
		}
	}
	
	/**
	 * Produces "FORALL X,Y  h1 v h2 <- b1, b2" without the final period. A rule with no head
	 * prints as "__invalid_constraint", and an empty body omits the arrow. The variable order
	 * follows HashSet iteration, so it can differ between runs.
	 */
	public void print( Namespaces namespaces, Rule r ) {
		Set<Variable> variables = new HashSet<Variable>();
		loadVariables(r, variables);
		if( !variables.isEmpty() ) {
			m_out.print( "FORALL " );
			boolean first = true;
			for( Variable var : variables ) {
				if( first ) first = false;
				else m_out.print(',');
				print( var );
			}
			m_out.print( "  " );
		}
		if( r.getHeadLength() == 0 ) {
			m_out.print("__invalid_constraint");
		} else {
			for( int i = 0; i < r.getHeadLength(); ++i ) {
				if( i != 0 ) m_out.print( " v " );
				print( namespaces, r.getHeadLiteral(i) );
			}
		}
		if( r.getBodyLength() > 0 ) {
			m_out.print( " <- " );
			for( int i = 0; i < r.getBodyLength(); ++i ) {
				if( i != 0 ) m_out.print(", ");
				print( namespaces, r.getBodyLiteral(i) );
			}
		}
	}
	
	/**
	 * Gathers the distinct variables of head and body arguments into the caller's set, skipping
	 * any argument for which getArgumentVariable returns null.
	 */
	protected void loadVariables(Rule rule, Set<Variable> variables ) {
		for( int i = 0; i < rule.getHeadLength(); ++i ) {
			Literal literal = rule.getHeadLiteral(i);
			for( int j = 0; j < literal.getArity(); ++j ) {
				Variable variable = literal.getArgumentVariable(j);
				if( variable != null )
					variables.add(variable);
			}
		}
		for( int i = 0; i < rule.getBodyLength(); ++i ) {
			Literal literal = rule.getBodyLiteral(i);
			for( int j = 0; j < literal.getArity(); ++j ) {
				Variable variable = literal.getArgumentVariable(j);
				if( variable != null )
					variables.add(variable);
			}
		}
	}
	
	protected void print( Namespaces namespaces, Literal lit ) {
		String predicateName = namespaces.abbreviateAsNamespace( lit.getPredicate().toString() );
		predicateName = nameToOntobroker( predicateName );
		// A negative literal is prefixed with "- ", and a zero-arity predicate is printed below
		// without parentheses.
		if( !lit.isPositive() ) m_out.print( "- " );
		m_out.print( predicateName );
		if( lit.getArity() != 0 ) {
			m_out.print('(');
			for( int i = 0; i < lit.getArity(); ++i ) {
				if( i != 0 ) m_out.print(',');
				print(lit.getArgument(i));
			}
			m_out.print(')');
		}
	}
	
	protected void print(Term t) {
		if( t instanceof Variable ) { 
			Variable var = (Variable)t;
			// For example, a variable named "x$1" prints as "X_1".
			m_out.print( var.getVariableName().toUpperCase().replace("$", "_") );
		} else {
			// Any term that is not a Variable is cast to Constant, and a null value prints as the
			// text "null".
			Object obj = ((Constant)t).getValue();
			String str = (obj==null) ? "null" : obj.toString();
			str = nameToOntobroker( m_namespaces.abbreviateAsNamespace(str) );
			m_out.print( str );
		}
	}
	
	/**
	 * Lowercases the name and replaces all characters other than a-z, 0-9 and '_' with '_'
	 */
	protected String nameToOntobroker( String name ) {
		StringBuffer sb = new StringBuffer( name );
		// Each character is lowercased and anything outside a-z, 0-9 and '_' becomes '_'; for
		// example "ex:Person-1" becomes "ex_person_1". Distinct names can map to the same output,
		// since "a-b" and "a.b" both give "a_b".
		for( int i = sb.length()-1; i >= 0; --i ) {
			char c = Character.toLowerCase(sb.charAt(i));
			if( !('0' <= c && c <= '9') && !(c == '_') && !('a' <= c && c <= 'z') )
				c = '_';
			sb.setCharAt(i, c);
		}
		return sb.toString();
	}

	protected void dumpABox(OntologyCore o, List<OntologySourceExtensionalDatabase> dbs) throws KAON2Exception { 
        m_out.println();
        m_out.print( "// Ontology " ); m_out.println(o.getOntologyURI());
        m_out.println();
		OntologySourceExtensionalDatabase edb = o.getExtensionalDatabase();
		// Five extension predicates are dumped per ontology, and the database is added to dbs only
		// after all of them succeed.
		dumpExtension(edb, edb.getDescriptionExtensionPredicate());
		dumpExtension(edb, edb.getObjectPropertyExtensionPredicate());
		dumpExtension(edb, edb.getDataPropertyExtensionPredicate());
		dumpExtension(edb, edb.getSameIndividualExtensionPredicate());
		dumpExtension(edb, edb.getDifferentIndividualsExtensionPredicate());
		dbs.add(edb);
        m_out.println();
	}
	
	protected void dumpExtension(ExtensionalDatabase edb, Predicate p) throws KAON2Exception {
		String obName = m_namespaces.abbreviateAsNamespace( p.toString() );
		obName = nameToOntobroker( obName );
		
		// Builds the all-variable literal p(X0,...,Xn-1) so the stream returns every stored tuple
		// of p, bound in argument order.
		Variable[] variables = new Variable[p.getArity()];
		Term[] terms = new Term[p.getArity()];
		for( int i = 0; i < p.getArity(); ++i ) {
			Variable var = KAON2Manager.factory().variable("X"+i);
			variables[i] = var;
			terms[i] = var;
		}
		Literal literal = KAON2Manager.factory().literal( true, p, terms );
		ProgramContext programContext = new ProgramContext();
		TupleStream stream = edb.createTupleStream( null, InterruptFlag.NO_INTERRUPT, programContext, new Literal[]{literal}, variables, 0 );
		stream.start();
		try {
			// The buffer is fetched once but read again after every next(), so this loop relies on
			// the stream refilling the same array in place.
			Object[] tuple = stream.tupleBuffer();
			while( !stream.afterLast() ) {
				m_out.print(obName);
				if( p.getArity() > 0 ) {
					m_out.print('(');
					for( int i = 0; i < p.getArity(); ++i ) {
						if( i != 0 ) m_out.print(',');
						Object obj = tuple[i];
						String str = (obj==null) ? "null" : obj.toString();
						str = nameToOntobroker( m_namespaces.abbreviateAsNamespace(str) );
						m_out.print( str );
					}
					m_out.print(')');
				}
				m_out.println('.');
				stream.next();
			}
		} finally {
			// The nested finally makes sure the program context is cleared even if stopping the
			// stream throws.
			try {
				stream.stop();
			} finally {
				programContext.clear();
			}
		}
	}
}
