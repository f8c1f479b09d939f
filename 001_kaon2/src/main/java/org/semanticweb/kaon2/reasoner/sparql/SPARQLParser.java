/*
 * Turns SPARQL text into a QueryHolder of KAON2 query parts. Query seeds a Prefixes table from the
 * given Namespaces and parses one statement with the nested FormatsParser. It then fills
 * m_queryHolder: translateQueryBody translates the WHERE group and records its variables in
 * m_whereVariables, and only after that do the SELECT or CONSTRUCT translations run, because they
 * check their variables against that set. Groups, triples, terms and FILTER expressions are
 * translated recursively, and each UNION adds rules to m_additionalRules. The fields hold the
 * state of one call; Query resets them and every translation method reads or extends them during
 * that call.
 */
package org.semanticweb.kaon2.reasoner.sparql;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.StringWithLanguage;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.NonOWLPredicate;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.owl.elements.AnnotationProperty;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.api.reasoner.Query;
import org.semanticweb.kaon2.extensionapi.datatype.DatatypeManager;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;
import tech.pelnevan.jrdfox.exceptions.ParsingException;
import tech.pelnevan.jrdfox.logic.expression.AggregateCall;
import tech.pelnevan.jrdfox.logic.expression.BlankNode;
import tech.pelnevan.jrdfox.logic.expression.Expression;
import tech.pelnevan.jrdfox.logic.expression.FunctionCall;
import tech.pelnevan.jrdfox.logic.expression.IRI;
import tech.pelnevan.jrdfox.logic.sparql.pattern.BindPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.ConjunctionPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.DisjunctionPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.FilterPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.GraphPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.MinusPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.OptionalPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.PathPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.QueryPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.TriplePattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.TupleTablePattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.ValuesPattern;
import tech.pelnevan.jrdfox.logic.sparql.statement.ConstructQuery;
import tech.pelnevan.jrdfox.logic.sparql.statement.QueryBody;
import tech.pelnevan.jrdfox.logic.sparql.statement.SelectQuery;
import tech.pelnevan.jrdfox.logic.sparql.statement.Statement;

/**
 * Parses a SPARQL query and translates it into the parts of a KAON2 query. The text is parsed by the SPARQL parser
 * of the formats module, whose prefixes are seeded from the given {@link Namespaces}; the parsed query is then
 * translated: basic graph patterns become the query literals (<code>rdf:type</code> gives class literals, other
 * triples give literals of the property the ontology declares), each UNION becomes a fresh predicate defined by one
 * additional rule per branch, and each FILTER becomes <code>kaon2:ifTrue</code> literals. Constructs that a KAON2
 * query cannot express are rejected with a {@link KAON2Exception} naming them.
 */
public class SPARQLParser {
	/**
	 * The name of a union predicate is this prefix followed by the number of additional rules made
	 * so far. For example, the first UNION of a query gets suffix 0, and if it has two branches
	 * the next UNION gets suffix 2.
	 */
	protected static final String UNION_PREDICATE_PREFIX="http://kaon2.semanticweb.org/internal#sparqlUnion";
	/**
	 * Maps SPARQL binary operator names to KAON2 expression operators, and only equality is
	 * spelled differently (= becomes ==). appendExpression uses an entry only when the call has
	 * exactly two arguments.
	 */
	protected static final Map<String,String> s_infixOperators=new HashMap<String,String>();
	/**
	 * Maps SPARQL built-in function names to the KAON2 function names written by appendExpression.
	 * A FILTER calling a name that is not here, and is not an infix or unary operator, is
	 * rejected.
	 */
	protected static final Map<String,String> s_functions=new HashMap<String,String>();
	static {
		s_infixOperators.put("||","||");
		s_infixOperators.put("&&","&&");
		s_infixOperators.put("=","==");
		s_infixOperators.put("!=","!=");
		s_infixOperators.put("<","<");
		s_infixOperators.put("<=","<=");
		s_infixOperators.put(">",">");
		s_infixOperators.put(">=",">=");
		s_infixOperators.put("+","+");
		s_infixOperators.put("-","-");
		s_infixOperators.put("*","*");
		s_infixOperators.put("/","/");
		s_functions.put("REGEX","regex");
		s_functions.put("CONTAINS","contains");
		s_functions.put("STRSTARTS","startsWith");
		s_functions.put("STRENDS","endsWith");
		s_functions.put("CONCAT","concat");
		s_functions.put("STRLEN","strlen");
		s_functions.put("UCASE","uppercase");
		s_functions.put("LCASE","lowercase");
		s_functions.put("ABS","abs");
		s_functions.put("FLOOR","floor");
		s_functions.put("CEIL","ceiling");
		s_functions.put("ROUND","round");
	}

	/**
	 * The kinds of queries.
	 */
	public static enum QueryType {
		/**
		 * translateSelection chooses ASK when a parsed SelectQuery has no selection pairs.
		 */
		SELECT,CONSTRUCT,ASK
	}

	/**
	 * The parts of a KAON2 query obtained from a SPARQL query.
	 */
	public static class QueryHolder {
		public QueryType m_queryType;
		/** the IRI given by FROM, or <code>null</code> */
		public String m_from;
		public boolean m_distinct;
		/**
		 * Body literals of the WHERE clause; within each group, FILTER literals come after all the
		 * other literals.
		 */
		public List<Literal> m_queryLiterals;
		/**
		 * Answer columns in order: the SELECT list, all WHERE variables in first-occurrence order
		 * for SELECT *, the template variables for CONSTRUCT, and an empty list for ASK.
		 */
		public List<Variable> m_distinguishedVariables;
		/**
		 * Rules that define the UNION predicates, one rule per branch; the query literals refer to
		 * their heads.
		 */
		public List<Rule> m_additionalRules;
		/** the template of a CONSTRUCT query, <code>null</code> otherwise */
		public List<Literal> m_constructPattern;
		/**
		 * ORDER BY variables in their given order, index for index with m_sortDirection.
		 */
		public List<Variable> m_sortVariables;
		/** for each sort variable, <code>true</code> for ascending order */
		public List<Boolean> m_sortDirection;
		/** -1 if there is no LIMIT */
		public int m_limit;
		/**
		 * Rows to skip, 0 when there is no OFFSET.
		 */
		public int m_offset;
	}

	/**
	 * Read once by Query through the formats parser.
	 */
	protected final Reader m_reader;
	protected Ontology m_ontology;
	protected QueryHolder m_queryHolder;
	/**
	 * Variables bound by the patterns being translated, in first-occurrence order. translateUnion
	 * swaps in a fresh set for each branch and restores this one afterwards.
	 */
	protected Set<Variable> m_whereVariables;

	public SPARQLParser(Reader reader) {
		m_reader=reader;
	}

	/**
	 * Parses the query and translates it for the given ontology.
	 *
	 * @param ontology the ontology that is queried (used to type the properties)
	 * @param namespaces the prefixes the query may use without declaring them (<code>null</code> means {@link Namespaces#INSTANCE})
	 * @return the parts of the KAON2 query
	 * @throws ParseException if the text is not a SPARQL query
	 * @throws KAON2Exception if the query uses what a KAON2 query cannot express
	 */
	public QueryHolder Query(Ontology ontology,Namespaces namespaces) throws ParseException,KAON2Exception {
		if (namespaces==null)
			namespaces=Namespaces.INSTANCE;
		Prefixes prefixes=new Prefixes();
		// Each KAON2 prefix is declared with a trailing colon, so a prefix f is entered as f:.
		for (Iterator<String> iterator=namespaces.prefixes();iterator.hasNext();) {
			String prefix=iterator.next();
			prefixes.declarePrefix(prefix+":",namespaces.getNamespaceForPrefix(prefix));
		}
		// The default namespace becomes the empty prefix, written as a bare colon in the query.
		if (namespaces.getDefaultNamespace()!=null)
			prefixes.declarePrefix(":",namespaces.getDefaultNamespace());
		Statement statement;
		try {
			// FormatsParser adds any PREFIX declared in the query to this same table, where it may
			// override the entries above.
			statement=new FormatsParser(prefixes,m_reader).parseSingleStatement();
		}
		catch (JRDFoxException e) {
			// A syntax error keeps the parser's message, which carries the position, and keeps the
			// parser's exception as the cause.
			ParseException parseException=new ParseException(e.getMessage());
			parseException.initCause(e);
			throw parseException;
		}
		catch (IOException e) {
			ParseException parseException=new ParseException("Cannot read the query: "+e.getMessage());
			parseException.initCause(e);
			throw parseException;
		}
		// Any statement that is not a query, such as INSERT DATA, is rejected here.
		if (!(statement instanceof tech.pelnevan.jrdfox.logic.sparql.statement.Query))
			throw new KAON2Exception("Updates are not supported in SPARQL queries.");
		// All per-call state is reset before translating, so nothing from an earlier call carries
		// over.
		m_ontology=ontology;
		m_queryHolder=new QueryHolder();
		m_queryHolder.m_additionalRules=new ArrayList<Rule>();
		m_queryHolder.m_sortVariables=new ArrayList<Variable>();
		m_queryHolder.m_sortDirection=new ArrayList<Boolean>();
		// An ordered set, so SELECT * lists the variables in the order they first appear.
		m_whereVariables=new LinkedHashSet<Variable>();
		QueryBody queryBody;
		// Both branches translate the body first, because the template and selection checks need
		// m_whereVariables filled.
		if (statement instanceof ConstructQuery) {
			queryBody=((ConstructQuery)statement).getQueryBody();
			translateQueryBody(queryBody);
			translateConstructTemplate(((ConstructQuery)statement).getTemplate());
		}
		else {
			SelectQuery selectQuery=(SelectQuery)statement;
			queryBody=selectQuery.getQueryBody();
			translateQueryBody(queryBody);
			translateSelection(selectQuery);
		}
		// Each ORDER BY condition must be a plain variable. For example, ORDER BY DESC(?a) adds ?a
		// with direction false.
		for (QueryBody.OrderCondition orderCondition : queryBody.getOrderBy()) {
			if (!(orderCondition.getExpression() instanceof tech.pelnevan.jrdfox.logic.expression.Variable))
				throw new KAON2Exception("ORDER BY is supported only on variables.");
			m_queryHolder.m_sortVariables.add(translateVariable((tech.pelnevan.jrdfox.logic.expression.Variable)orderCondition.getExpression()));
			m_queryHolder.m_sortDirection.add(Boolean.valueOf(orderCondition.getSortOrder()==QueryBody.SortOrder.ASCENDING));
		}
		// An ASK without LIMIT is limited to one row, since one tuple decides the answer. Other
		// queries default to -1, meaning no limit.
		m_queryHolder.m_limit=toInt(queryBody.getLimit(),m_queryHolder.m_queryType==QueryType.ASK ? 1 : -1);
		m_queryHolder.m_offset=toInt(queryBody.getOffset(),0);
		return m_queryHolder;
	}

	/**
	 * Converts an unsigned LIMIT or OFFSET into an int; values over the int range become its maximum.
	 */
	protected static int toInt(long value,int absentValue) {
		// ABSENT is tested first, so the marker never reaches the range checks. A negative long,
		// which is how an unsigned value above Long.MAX_VALUE reads, clamps to Integer.MAX_VALUE,
		// and so does any value above the int range. For example, LIMIT 5000000000 gives
		// 2147483647.
		if (value==QueryBody.ABSENT)
			return absentValue;
		else if (value<0 || value>Integer.MAX_VALUE)
			return Integer.MAX_VALUE;
		else
			return (int)value;
	}

	protected void translateQueryBody(QueryBody queryBody) throws KAON2Exception {
		// FROM NAMED, more than one FROM, GROUP BY, HAVING and a trailing VALUES are rejected
		// before any pattern is translated.
		if (!queryBody.getDatasetNamedGraphs().isEmpty())
			throw new KAON2Exception("FROM NAMED is not supported in SPARQL queries.");
		if (queryBody.getDatasetDefaultGraphs().size()>1)
			throw new KAON2Exception("Only one FROM is supported in SPARQL queries.");
		// A single FROM is only recorded in m_from; the graph itself is not read here.
		if (queryBody.getDatasetDefaultGraphs().size()==1)
			m_queryHolder.m_from=queryBody.getDatasetDefaultGraphs().get(0).getName();
		if (!queryBody.getGroupBy().isEmpty())
			throw new KAON2Exception("GROUP BY is not supported in SPARQL queries.");
		if (!queryBody.getHaving().isEmpty())
			throw new KAON2Exception("HAVING is not supported in SPARQL queries.");
		if (queryBody.getValuesPattern()!=null)
			throw new KAON2Exception("VALUES is not supported in SPARQL queries.");
		m_queryHolder.m_queryLiterals=new ArrayList<Literal>();
		translateGroup(queryBody.getWherePattern(),m_queryHolder.m_queryLiterals);
	}

	protected void translateSelection(SelectQuery selectQuery) throws KAON2Exception {
		m_queryHolder.m_distinct=selectQuery.isDistinct();
		m_queryHolder.m_distinguishedVariables=new ArrayList<Variable>();
		// SELECT * takes every WHERE variable, including the UNION variables that translateUnion
		// adds to the outer set.
		if (selectQuery.isSelectAll()) {
			m_queryHolder.m_queryType=QueryType.SELECT;
			m_queryHolder.m_distinguishedVariables.addAll(m_whereVariables);
		}
		else if (selectQuery.getSelectionPairs().isEmpty()) {
			// ASK: the answer is true if there is a (0-ary) tuple; one is enough, and the tuples cannot be made distinct
			m_queryHolder.m_queryType=QueryType.ASK;
			m_queryHolder.m_distinct=false;
		}
		else {
			m_queryHolder.m_queryType=QueryType.SELECT;
			for (SelectQuery.SelectionPair selectionPair : selectQuery.getSelectionPairs()) {
				if (selectionPair.getExpression() instanceof AggregateCall)
					throw new KAON2Exception("Aggregates are not supported in SPARQL queries.");
				// This is an identity comparison. A plain ?x pairs the variable with itself, while
				// (expr AS ?v) has a separate expression object and is rejected.
				if (selectionPair.getExpression()!=selectionPair.getVariable())
					throw new KAON2Exception("Expressions in SELECT are not supported in SPARQL queries.");
				Variable variable=translateVariable(selectionPair.getVariable());
				// A selected variable must be bound in WHERE; otherwise the query is rejected.
				if (!m_whereVariables.contains(variable))
					throw new KAON2Exception("Variable '"+variable.getVariableName()+"' does not occur in the WHERE clause.");
				m_queryHolder.m_distinguishedVariables.add(variable);
			}
		}
	}

	protected void translateConstructTemplate(ConjunctionPattern template) throws KAON2Exception {
		m_queryHolder.m_queryType=QueryType.CONSTRUCT;
		m_queryHolder.m_constructPattern=new ArrayList<Literal>();
		Set<Variable> templateVariables=new LinkedHashSet<Variable>();
		// Any template conjunct that is not a triple is reported as GRAPH.
		for (QueryPattern pattern : template.getConjuncts()) {
			if (!(pattern instanceof TriplePattern))
				throw new KAON2Exception("GRAPH is not supported in SPARQL queries.");
			TriplePattern triple=(TriplePattern)pattern;
			String predicateIRI=getPredicateIRI(triple);
			Term subject=translateTemplateTerm(triple.getSubject(),templateVariables);
			// An rdf:type triple becomes a class literal on its subject. Any other triple becomes
			// a binary UntypedPredicate named by its IRI, without the ontology lookup that
			// getProperty does for WHERE triples.
			if (IRI.RDF_TYPE.getIRI().equals(predicateIRI))
				m_queryHolder.m_constructPattern.add(KAON2Manager.factory().literal(true,KAON2Manager.factory().owlClass(getClassIRI(triple)),subject));
			else
				m_queryHolder.m_constructPattern.add(KAON2Manager.factory().literal(true,new Query.UntypedPredicate(predicateIRI,2),subject,translateTemplateTerm(triple.getObject(),templateVariables)));
		}
		// CONSTRUCT answers are never made distinct. Their columns are the template variables in
		// first-occurrence order.
		m_queryHolder.m_distinct=false;
		m_queryHolder.m_distinguishedVariables=new ArrayList<Variable>(templateVariables);
	}

	protected Term translateTemplateTerm(tech.pelnevan.jrdfox.logic.expression.Term term,Set<Variable> templateVariables) throws KAON2Exception {
		if (term instanceof BlankNode)
			throw new KAON2Exception("Blank nodes are not supported in CONSTRUCT templates.");
		// Passing null keeps template variables out of m_whereVariables, so the check below sees
		// only the WHERE bindings.
		Term result=translateTerm(term,null);
		if (result instanceof Variable) {
			if (!m_whereVariables.contains(result))
				throw new KAON2Exception("Variable '"+((Variable)result).getVariableName()+"' of the CONSTRUCT template does not occur in the WHERE clause.");
			templateVariables.add((Variable)result);
		}
		return result;
	}

	/**
	 * Translates a group pattern into literals added to the given body; FILTERs are added after the other literals of their group.
	 */
	protected void translateGroup(QueryPattern pattern,List<Literal> body) throws KAON2Exception {
		// Only group patterns are accepted here; anything else in this position is reported as a
		// sub-query.
		if (!(pattern instanceof ConjunctionPattern))
			throw new KAON2Exception("Sub-queries are not supported in SPARQL queries.");
		List<FilterPattern> filters=new ArrayList<FilterPattern>();
		for (QueryPattern conjunct : ((ConjunctionPattern)pattern).getConjuncts()) {
			// Nested groups are flattened into the same body. A UNION contributes one literal of
			// its fresh predicate.
			if (conjunct instanceof TriplePattern)
				body.add(translateTriple((TriplePattern)conjunct));
			else if (conjunct instanceof ConjunctionPattern)
				translateGroup(conjunct,body);
			else if (conjunct instanceof DisjunctionPattern)
				body.add(translateUnion((DisjunctionPattern)conjunct));
			else if (conjunct instanceof FilterPattern)
				filters.add((FilterPattern)conjunct);
			else
				throw new KAON2Exception(getConstructName(conjunct)+" is not supported in SPARQL queries.");
		}
		// Filters are added after the loop, so their literals follow every other literal of the
		// group wherever the FILTER appeared. For example, { FILTER(?a > 30) ?x f:age ?a } puts
		// the age literal first.
		for (FilterPattern filter : filters)
			translateFilter(filter.getCondition(),body);
	}

	/**
	 * Names the construct in the rejection message built by translateGroup; unmatched kinds are
	 * called a sub-query.
	 */
	protected static String getConstructName(QueryPattern pattern) {
		if (pattern instanceof OptionalPattern)
			return "OPTIONAL";
		else if (pattern instanceof MinusPattern)
			return "MINUS";
		else if (pattern instanceof GraphPattern)
			return "GRAPH";
		else if (pattern instanceof BindPattern)
			return "BIND";
		else if (pattern instanceof ValuesPattern)
			return "VALUES";
		else if (pattern instanceof PathPattern)
			return "A property path";
		else if (pattern instanceof TupleTablePattern)
			return "TT";
		else
			return "A sub-query";
	}

	/**
	 * Defines a fresh predicate over the variables of the branches by one rule per branch, and returns its literal.
	 */
	protected Literal translateUnion(DisjunctionPattern union) throws KAON2Exception {
		List<List<Literal>> branchBodies=new ArrayList<List<Literal>>();
		List<Set<Variable>> branchVariables=new ArrayList<Set<Variable>>();
		// The outer variable set is saved and each branch gets its own, so the variables bound by
		// each branch can be compared afterwards.
		Set<Variable> outerVariables=m_whereVariables;
		Set<Variable> unionVariables=new LinkedHashSet<Variable>();
		try {
			for (QueryPattern disjunct : union.getDisjuncts()) {
				m_whereVariables=new LinkedHashSet<Variable>();
				List<Literal> branchBody=new ArrayList<Literal>();
				translateGroup(disjunct,branchBody);
				branchBodies.add(branchBody);
				branchVariables.add(m_whereVariables);
				unionVariables.addAll(m_whereVariables);
			}
		}
		finally {
			// Runs even when a branch fails to translate, so the outer set is always restored.
			m_whereVariables=outerVariables;
		}
		// Every branch must bind every variable of the union. For example, { ?x a f:Student }
		// UNION { ?x f:hasChild ?y } has union variables ?x and ?y; the first branch lacks ?y, so
		// the query is rejected.
		for (Set<Variable> variables : branchVariables)
			for (Variable variable : unionVariables)
				if (!variables.contains(variable))
					throw new KAON2Exception("Each branch of a UNION must bind the same variables, but '"+variable.getVariableName()+"' is missing in one.");
		// The union's variables count as bound in the enclosing group, so SELECT and the template
		// checks accept them.
		m_whereVariables.addAll(unionVariables);
		// The arguments follow first occurrence across the branches, and all the rules share this
		// one head literal.
		Variable[] arguments=unionVariables.toArray(new Variable[unionVariables.size()]);
		// The name is taken before this union's rules are added. Rules of unions nested in the
		// branches were already added, so they got smaller suffixes.
		NonOWLPredicate unionPredicate=KAON2Manager.factory().nonOWLPredicate(UNION_PREDICATE_PREFIX+m_queryHolder.m_additionalRules.size(),arguments.length);
		Literal unionLiteral=KAON2Manager.factory().literal(true,unionPredicate,arguments);
		// One rule per branch with the shared head, so the union literal holds whenever the body
		// of any branch holds.
		for (List<Literal> branchBody : branchBodies)
			m_queryHolder.m_additionalRules.add(KAON2Manager.factory().rule(unionLiteral,branchBody));
		return unionLiteral;
	}

	protected Literal translateTriple(TriplePattern triple) throws KAON2Exception {
		// The predicate is checked first, so a variable predicate is rejected before any subject
		// variable is recorded.
		String predicateIRI=getPredicateIRI(triple);
		Term subject=translateTerm(triple.getSubject(),m_whereVariables);
		// For rdf:type only the subject is translated and recorded, since getClassIRI requires the
		// object to be an IRI.
		if (IRI.RDF_TYPE.getIRI().equals(predicateIRI))
			return KAON2Manager.factory().literal(true,KAON2Manager.factory().owlClass(getClassIRI(triple)),subject);
		Term object=translateTerm(triple.getObject(),m_whereVariables);
		return KAON2Manager.factory().literal(true,getProperty(predicateIRI,triple.getObject()),subject,object);
	}

	protected static String getPredicateIRI(TriplePattern triple) throws KAON2Exception {
		if (triple.getPredicate() instanceof IRI)
			return ((IRI)triple.getPredicate()).getIRI();
		else if (triple.getPredicate() instanceof tech.pelnevan.jrdfox.logic.expression.Variable || triple.getPredicate() instanceof BlankNode)
			throw new KAON2Exception("Variable predicates are not supported in SPARQL queries.");
		else
			throw new KAON2Exception("Predicate '"+triple.getPredicate()+"' is not an IRI.");
	}

	protected static String getClassIRI(TriplePattern triple) throws KAON2Exception {
		if (triple.getObject() instanceof IRI)
			return ((IRI)triple.getObject()).getIRI();
		else if (triple.getObject() instanceof tech.pelnevan.jrdfox.logic.expression.Variable || triple.getObject() instanceof BlankNode)
			throw new KAON2Exception("Variable classes in rdf:type are not supported in SPARQL queries.");
		else
			throw new KAON2Exception("Class '"+triple.getObject()+"' is not an IRI.");
	}

	/**
	 * Returns the object, data or annotation property the ontology declares with the given IRI; an undeclared IRI is taken
	 * as a data property if the object is a literal.
	 */
	protected Predicate getProperty(String iri,tech.pelnevan.jrdfox.logic.expression.Term object) throws KAON2Exception {
		// The declared kinds are tried in the order object, data, annotation, so an IRI declared
		// as more than one kind resolves to the first. An undeclared IRI falls back to a data
		// property when the object is an RDF literal; with an IRI, variable or blank-node object
		// it is rejected.
		ObjectProperty objectProperty=KAON2Manager.factory().objectProperty(iri);
		if (m_ontology.containsEntity(objectProperty,true))
			return objectProperty;
		DataProperty dataProperty=KAON2Manager.factory().dataProperty(iri);
		if (m_ontology.containsEntity(dataProperty,true))
			return dataProperty;
		AnnotationProperty annotationProperty=KAON2Manager.factory().annotationProperty(iri);
		if (m_ontology.containsEntity(annotationProperty,true))
			return annotationProperty;
		if (object instanceof tech.pelnevan.jrdfox.logic.expression.Literal)
			return dataProperty;
		throw new KAON2Exception("Cannot determine the type of resource '"+iri+"'.");
	}

	/**
	 * Translates a term; variables (and blank nodes, which become variables) are added to the given set if it is not <code>null</code>.
	 */
	protected Term translateTerm(tech.pelnevan.jrdfox.logic.expression.Term term,Set<Variable> variables) throws KAON2Exception {
		// A variable is recorded only when a set is given. A blank node becomes a variable named
		// _: plus its ID and is never recorded, so SELECT * does not list it.
		if (term instanceof tech.pelnevan.jrdfox.logic.expression.Variable) {
			Variable variable=translateVariable((tech.pelnevan.jrdfox.logic.expression.Variable)term);
			if (variables!=null)
				variables.add(variable);
			return variable;
		}
		else if (term instanceof BlankNode)
			return KAON2Manager.factory().variable("_:"+((BlankNode)term).getID());
		else if (term instanceof IRI)
			return KAON2Manager.factory().individual(((IRI)term).getIRI());
		else {
			// Any term that is not a variable, blank node or IRI is taken as an RDF literal.
			tech.pelnevan.jrdfox.logic.expression.Literal literal=(tech.pelnevan.jrdfox.logic.expression.Literal)term;
			// A language-tagged string keeps its tag. Any other literal is parsed from its lexical
			// form according to its datatype IRI.
			if (literal.getLanguageTag()!=null)
				return KAON2Manager.factory().constant(new StringWithLanguage(literal.getLexicalForm(),literal.getLanguageTag()));
			return KAON2Manager.factory().constant(DatatypeManager.parseObject(literal.getLexicalForm(),literal.getDatatypeIRI()));
		}
	}

	protected static Variable translateVariable(tech.pelnevan.jrdfox.logic.expression.Variable variable) {
		// Only the name is kept, so the same ?x in different patterns maps to variables with equal
		// names.
		return KAON2Manager.factory().variable(variable.getName());
	}

	/**
	 * Translates a FILTER condition into <code>kaon2:ifTrue</code> literals: one for each conjunct of a top-level &amp;&amp;.
	 */
	protected void translateFilter(Expression condition,List<Literal> body) throws KAON2Exception {
		// A top-level && is split recursively into separate literals, so FILTER(?a > 1 && ?a < 9)
		// gives two ifTrue literals. An && nested under another operator stays inside one
		// expression.
		if (condition instanceof FunctionCall && ((FunctionCall)condition).getFunctionName().equals("&&")) {
			for (Expression argument : ((FunctionCall)condition).getArguments())
				translateFilter(argument,body);
			return;
		}
		List<Term> arguments=new ArrayList<Term>();
		// Slot 0 is reserved for the expression text, which is complete only after
		// appendExpression has numbered the terms.
		arguments.add(null);
		StringBuffer expression=new StringBuffer();
		appendExpression(condition,expression,arguments);
		arguments.set(0,KAON2Manager.factory().constant(expression.toString()));
		// The ifTrue arity is the argument count. For example, FILTER(?a > 30) gives the text ($1
		// > $2), the arguments [text, ?a, 30] and arity 3.
		body.add(KAON2Manager.factory().literal(true,KAON2Manager.factory().ifTrue(arguments.size()),arguments));
	}

	/**
	 * Writes the expression in KAON2's expression language; each term becomes an argument <code>$i</code>.
	 */
	protected void appendExpression(Expression expression,StringBuffer buffer,List<Term> arguments) throws KAON2Exception {
		// Each occurrence of a term gets a new argument, so a repeated ?a appears as both $1 and
		// $3. Passing the null set keeps filter terms out of m_whereVariables.
		if (expression instanceof tech.pelnevan.jrdfox.logic.expression.Term) {
			arguments.add(translateTerm((tech.pelnevan.jrdfox.logic.expression.Term)expression,null));
			buffer.append('$').append(arguments.size()-1);
		}
		else if (expression instanceof FunctionCall) {
			FunctionCall call=(FunctionCall)expression;
			List<Expression> callArguments=call.getArguments();
			String infixOperator=s_infixOperators.get(call.getFunctionName());
			// Each binary operation is wrapped in parentheses, so the text keeps the grouping of
			// the parse tree.
			if (infixOperator!=null && callArguments.size()==2) {
				buffer.append('(');
				appendExpression(callArguments.get(0),buffer,arguments);
				buffer.append(' ').append(infixOperator).append(' ');
				appendExpression(callArguments.get(1),buffer,arguments);
				buffer.append(')');
			}
			else if (callArguments.size()==1 && (call.getFunctionName().equals("!") || call.getFunctionName().equals("-") || call.getFunctionName().equals("+"))) {
				buffer.append(call.getFunctionName()).append('(');
				appendExpression(callArguments.get(0),buffer,arguments);
				buffer.append(')');
			}
			else {
				// A named function is written with comma-separated arguments. For example,
				// REGEX(?x,"#AN","i") becomes regex($1,$2,$3).
				String function=s_functions.get(call.getFunctionName());
				if (function==null)
					throw new KAON2Exception("Function '"+call.getFunctionName()+"' is not supported in FILTER.");
				buffer.append(function).append('(');
				for (int index=0;index<callArguments.size();index++) {
					if (index>0)
						buffer.append(',');
					appendExpression(callArguments.get(index),buffer,arguments);
				}
				buffer.append(')');
			}
		}
		else if (expression instanceof AggregateCall)
			throw new KAON2Exception("Aggregates are not supported in SPARQL queries.");
		else
			throw new KAON2Exception("EXISTS and NOT EXISTS are not supported in SPARQL queries.");
	}

	/**
	 * The parser of the formats module, with the prefixes of the caller: a query may declare a prefix again with another IRI.
	 */
	protected static class FormatsParser extends tech.pelnevan.jrdfox.formats.SPARQLParser {

		/**
		 * Shares the caller's Prefixes table, so the prefixes seeded by Query are visible while
		 * parsing.
		 */
		public FormatsParser(Prefixes prefixes,Reader reader) throws IOException,ParsingException {
			super(prefixes,reader);
		}

		/**
		 * Handles each PREFIX in the query. The prefix is declared in the shared table, replacing
		 * a prefix of the same name taken from Namespaces; only an invalid prefix name is an
		 * error. A relative IRI is first resolved against the BASE, if one was given.
		 */
		@Override
		protected void prefixMappingParsed(String prefix,String iri) throws ParsingException {
			if (m_baseIRI!=null)
				iri=m_baseIRI.resolve(iri).toString();
			if (m_prefixes.declarePrefix(prefix,iri)==Prefixes.DeclareResult.INVALID_PREFIX_NAME)
				throw new ParsingException("Could not declare prefix '"+prefix+"' as IRI '<"+iri+">'.");
		}
	}
}
