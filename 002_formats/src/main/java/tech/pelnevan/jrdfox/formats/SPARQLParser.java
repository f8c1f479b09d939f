/*
 * Parses SPARQL query and update text into statement objects: SELECT, ASK, CONSTRUCT,
 * DELETE/INSERT (including the DATA and WHERE shorthands), CLEAR, DROP, CREATE, ADD, MOVE, COPY,
 * LOAD and UNLOAD. The constructor primes a one-token lookahead in the inherited tokenizer. Every
 * parse method starts on the first token of its construct, returns with the tokenizer on the first
 * token after it, and throws ParsingException as soon as an expected keyword or symbol is missing.
 * Control runs from the public parse methods through parseNextStatementInternal, which reads
 * PREFIX and BASE declarations and then dispatches on the leading keyword to the query, update,
 * pattern, path and expression routines. Triple blocks, blank-node property lists and collections
 * are expanded into flat lists of triple and path patterns, using fresh blank nodes numbered by a
 * counter that restarts at each statement.
 */
package tech.pelnevan.jrdfox.formats;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.client.UpdateType;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;
import tech.pelnevan.jrdfox.exceptions.ParsingException;
import tech.pelnevan.jrdfox.formats.internal.AbstractParser;
import tech.pelnevan.jrdfox.formats.internal.CommonTokenizer;
import tech.pelnevan.jrdfox.formats.internal.InputSource;
import tech.pelnevan.jrdfox.formats.internal.UTF16InputSource;
import tech.pelnevan.jrdfox.formats.internal.UTF8InputSource;
import tech.pelnevan.jrdfox.logic.datalog.TupleTableName;
import tech.pelnevan.jrdfox.logic.expression.BlankNode;
import tech.pelnevan.jrdfox.logic.expression.Expression;
import tech.pelnevan.jrdfox.logic.expression.IRI;
import tech.pelnevan.jrdfox.logic.expression.Literal;
import tech.pelnevan.jrdfox.logic.expression.Resource;
import tech.pelnevan.jrdfox.logic.expression.Term;
import tech.pelnevan.jrdfox.logic.expression.Variable;
import tech.pelnevan.jrdfox.logic.sparql.path.AlternativePath;
import tech.pelnevan.jrdfox.logic.sparql.path.CountingPath;
import tech.pelnevan.jrdfox.logic.sparql.path.InversePath;
import tech.pelnevan.jrdfox.logic.sparql.path.NegativePath;
import tech.pelnevan.jrdfox.logic.sparql.path.Path;
import tech.pelnevan.jrdfox.logic.sparql.path.ResourcePath;
import tech.pelnevan.jrdfox.logic.sparql.path.SequencePath;
import tech.pelnevan.jrdfox.logic.sparql.pattern.BindPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.ConjunctionPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.DisjunctionPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.FilterPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.GraphPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.GroupGraphPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.MinusPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.OptionalPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.PathPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.QueryPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.SubselectPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.TriplePattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.TupleTablePattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.ValuesPattern;
import tech.pelnevan.jrdfox.logic.sparql.statement.ConstructQuery;
import tech.pelnevan.jrdfox.logic.sparql.statement.DeleteInsertUpdate;
import tech.pelnevan.jrdfox.logic.sparql.statement.GraphUpdate;
import tech.pelnevan.jrdfox.logic.sparql.statement.LoadUpdate;
import tech.pelnevan.jrdfox.logic.sparql.statement.Query;
import tech.pelnevan.jrdfox.logic.sparql.statement.QueryBody;
import tech.pelnevan.jrdfox.logic.sparql.statement.SelectQuery;
import tech.pelnevan.jrdfox.logic.sparql.statement.Statement;
import tech.pelnevan.jrdfox.logic.sparql.statement.Update;

/**
 * A parser for SPARQL queries and updates.
 * 
 */
@SuppressWarnings({ "unused", "javadoc", "java:S4174", "java:S4276" })
public class SPARQLParser extends AbstractParser {

    // The source handed to the tokenizer in the constructor; the parsing methods shown here read
    // only through the tokenizer.
    protected final InputSource m_inputSource;
    // Counter for the labels anonymous0, anonymous1, ... given to blank nodes introduced by
    // '[...]' and '(...)' syntax. It is reset to 0 at the start of each statement, so labels
    // repeat across the statements of one input.
    protected int m_nextAnonymousBNodeID;

    // Invoked for each PREFIX declaration. When a BASE has been parsed earlier, a relative IRI is
    // first resolved against it with java.net.URI, so the recorded mapping is absolute. It is an
    // error when declarePrefix reports either an invalid prefix name or the replacement of an
    // existing mapping. The map is the one supplied to the constructor, and nothing here clears it
    // between statements.
    @Override
    protected void prefixMappingParsed(String prefix,String iri) throws ParsingException {
        if (m_baseIRI!=null)
            iri=m_baseIRI.resolve(iri).toString();
        Prefixes.DeclareResult result=m_prefixes.declarePrefix(prefix,iri);
        if (result==Prefixes.DeclareResult.INVALID_PREFIX_NAME)
            throw new ParsingException("Could not declare prefix '"+prefix+"' as IRI '<"+iri+">'.");
        if (result==Prefixes.DeclareResult.REPLACED_EXISTING)
            throw new ParsingException("Prefix '"+prefix+"' has already been declared.");
    }

    // Handles BASE. The current token is the BASE keyword, so it is skipped first. Only a quoted
    // <IRI> is accepted, and it replaces any earlier base for the rest of parsing.
    // java.net.URI.create signals a syntactically invalid IRI with IllegalArgumentException rather
    // than ParsingException.
    protected void parseBase() throws ParsingException,IOException {
        nextToken();
        if (m_tokenizer.isQuotedIRI()) {
            m_baseIRI=URI.create(m_tokenizer.getToken());
            nextToken();
        }
        else
            throw new ParsingException("Base IRI of the form <IRI> expected.");
    }

    // Returns a blank node labelled from the counter and then advances the counter; the first call
    // after a reset yields anonymous0.
    protected Term nextAnonymousBNode() {
        return BlankNode.create(String.format("anonymous%d",m_nextAnonymousBNodeID++));
    }

    // With groundFacts set, variables are rejected and any other term, including a blank node,
    // passes. Without it, every term passes.
    protected boolean isValidFactPatternTerm(Term term,boolean groundFacts) {
        return !groundFacts || !(term instanceof Variable);
    }

    // Checks a parsed template or data block and returns false at the first violation. A GRAPH
    // conjunct must wrap a plain conjunction of triple patterns. Its graph term, like every triple
    // subject, predicate and object and every tuple-table argument, must pass
    // isValidFactPatternTerm. Tuple-table conjuncts are refused unless allowTupleTable is set.
    protected boolean isValidFactPattern(ConjunctionPattern conjunctionPattern,boolean allowTupleTable,boolean groundFacts) {
        for (QueryPattern conjunct : conjunctionPattern.getConjuncts()) {
            if (conjunct instanceof GraphPattern) {
                GraphPattern graphPattern=(GraphPattern)conjunct;
                // A GRAPH block whose body is a subselect or another non-conjunction fails here,
                // as does a variable graph name when ground facts are required.
                if (!(graphPattern.getArgument() instanceof ConjunctionPattern) || !isValidFactPatternTerm(graphPattern.getGraph(),groundFacts))
                    return false;
                for (QueryPattern graphConjunct : ((ConjunctionPattern)graphPattern.getArgument()).getConjuncts()) {
                    if (!(graphConjunct instanceof TriplePattern))
                        return false;
                    TriplePattern triplePattern=(TriplePattern)graphConjunct;
                    if (!isValidFactPatternTerm(triplePattern.getSubject(),groundFacts) ||
                        !isValidFactPatternTerm(triplePattern.getPredicate(),groundFacts) ||
                        !isValidFactPatternTerm(triplePattern.getObject(),groundFacts))
                        return false;
                }
            }
            else if (conjunct instanceof TriplePattern) {
                TriplePattern triplePattern=(TriplePattern)conjunct;
                if (!isValidFactPatternTerm(triplePattern.getSubject(),groundFacts) ||
                    !isValidFactPatternTerm(triplePattern.getPredicate(),groundFacts) ||
                    !isValidFactPatternTerm(triplePattern.getObject(),groundFacts))
                    return false;
            }
            else if (conjunct instanceof TupleTablePattern) {
                // CONSTRUCT templates pass false here; DELETE/INSERT templates and DATA blocks
                // pass true.
                if (!allowTupleTable)
                    return false;
                TupleTablePattern tupleTablePattern=(TupleTablePattern)conjunct;
                for (Term argument : tupleTablePattern.getArguments())
                    if (!isValidFactPatternTerm(argument,groundFacts))
                        return false;
            }
        }
        return true;
    }

    // Overrides the inherited hook for the argument of an existence expression. The argument is
    // parsed as a full group graph pattern, so a '{ SELECT ... }' subselect is accepted there as
    // well.
    @Override
    protected GroupGraphPattern parseExistenceExpressionArgument() throws ParsingException,IOException {
        return parseGroupGraphPattern();
    }

    // Recognises a postfix '?', '*' or '+' after a primary path. On a match it stores the count
    // type in the holder and consumes the token. On any other token it returns false and leaves
    // both the holder and the tokenizer unchanged.
    protected boolean parsePathModifier(Ref<CountingPath.PathCountType> pathModifier) throws ParsingException,IOException {
        if (m_tokenizer.nonSymbolTokenEquals('?')) {
            pathModifier.m_element=CountingPath.PathCountType.ZERO_OR_ONE;
            nextToken();
            return true;
        }
        if (m_tokenizer.nonSymbolTokenEquals('*')) {
            pathModifier.m_element=CountingPath.PathCountType.ZERO_OR_ANY;
            nextToken();
            return true;
        }
        if (m_tokenizer.nonSymbolTokenEquals('+')) {
            pathModifier.m_element=CountingPath.PathCountType.ONE_OR_ANY;
            nextToken();
            return true;
        }
        return false;
    }

    // Parses one member of a negated property set. An optional '^' marks that member as inverse,
    // and then a token for which isResource holds must follow; it is read with parseTerm.
    protected NegativePath.NegatedPath parseOneInPropertySet() throws ParsingException,IOException {
        boolean inverse;
        if (m_tokenizer.nonSymbolTokenEquals('^')) {
            nextToken();
            inverse=true;
        }
        else
            inverse=false;
        if (isResource()) {
            Resource resource=(Resource)parseTerm();
            return new NegativePath.NegatedPath(resource,inverse);
        }
        else
            throw new ParsingException("Invalid negated property path.");
    }

    // Precondition: the current token is '!'. Accepts '!:p', '!^:p' and '!(:p|^:q)'. '!()' yields
    // an empty member list, which is passed on to NegativePath.create as it is.
    protected Path parseNegativePath() throws ParsingException,IOException {
        assert m_tokenizer.nonSymbolTokenEquals('!');
        nextToken();
        List<NegativePath.NegatedPath> alternatives=new ArrayList<>();
        if (m_tokenizer.nonSymbolTokenEquals('(')) {
            nextToken();
            if (!m_tokenizer.nonSymbolTokenEquals(')')) {
                alternatives.add(parseOneInPropertySet());
                while (m_tokenizer.nonSymbolTokenEquals('|')) {
                    nextToken();
                    alternatives.add(parseOneInPropertySet());
                }
            }
            // Also reached when a member is followed by something other than '|' or ')', as in
            // '!(:p :q)'.
            if (!m_tokenizer.nonSymbolTokenEquals(')'))
                throw new ParsingException("Unbalanced parentheses in a negated property path.");
            nextToken();
        }
        else
            alternatives.add(parseOneInPropertySet());
        return NegativePath.create(alternatives);
    }

    // Lowest level of the path grammar: a parenthesised path, a negated property set, or a single
    // resource. A parenthesised path re-enters parsePath at the top, so any precedence can be
    // nested inside it.
    protected Path parsePrimaryPath() throws ParsingException,IOException {
        if (m_tokenizer.nonSymbolTokenEquals('(')) {
            nextToken();
            Path result=parsePath();
            if (!m_tokenizer.nonSymbolTokenEquals(')'))
                throw new ParsingException("Unbalanced parentheses in a property path.");
            nextToken();
            return result;
        }
        else if (m_tokenizer.nonSymbolTokenEquals('!')) {
            return parseNegativePath();
        }
        else if (isResource()) {
            Resource resource=(Resource)parseTerm();
            return ResourcePath.create(resource);
        }
        else
            throw new ParsingException("Invalid property path.");
    }

    // A primary path optionally followed by one modifier, so ':p*' becomes CountingPath(:p,
    // ZERO_OR_ANY). Only one modifier is read; in ':p*+' the '+' is left for the caller.
    protected Path parseElementaryPath() throws ParsingException,IOException {
        Path basePath=parsePrimaryPath();
        Ref<CountingPath.PathCountType> pathModifier=new Ref<>();
        if (parsePathModifier(pathModifier))
            return CountingPath.create(basePath,pathModifier.m_element);
        else
            return basePath;
    }

    // '^' binds looser than the modifier: '^:p*' gives InversePath(CountingPath(:p)), the inverse
    // of the whole repeated path.
    protected Path parseElementaryOrInversePath() throws ParsingException,IOException {
        if (m_tokenizer.nonSymbolTokenEquals('^')) {
            nextToken();
            Path basePath=parseElementaryPath();
            return InversePath.create(basePath);
        }
        else
            return parseElementaryPath();
    }

    // '/' binds tighter than '|'. A lone element is returned unwrapped; otherwise all elements
    // between slashes form one SequencePath. For example, ':a/^:b/:c' gives a three-element
    // sequence whose middle element is inverted.
    protected Path parseSequencePath() throws ParsingException,IOException {
        Path firstBasePath=parseElementaryOrInversePath();
        if (m_tokenizer.nonSymbolTokenEquals('/')) {
            List<Path> basePaths=new ArrayList<>();
            basePaths.add(firstBasePath);
            while (m_tokenizer.nonSymbolTokenEquals('/')) {
                nextToken();
                basePaths.add(parseElementaryOrInversePath());
            }
            return SequencePath.create(basePaths);
        }
        else
            return firstBasePath;
    }

    // Top of the precedence chain: alternatives of sequences. ':a/:b|:c' gives
    // AlternativePath[SequencePath[:a,:b], :c]. With no '|', the single sequence is returned
    // unwrapped.
    protected Path parseAlternativePath() throws ParsingException,IOException {
        Path firstAlternative=parseSequencePath();
        if (m_tokenizer.nonSymbolTokenEquals('|')) {
            List<Path> alternatives=new ArrayList<>();
            alternatives.add(firstAlternative);
            while (m_tokenizer.nonSymbolTokenEquals('|')) {
                nextToken();
                alternatives.add(parseSequencePath());
            }
            return AlternativePath.create(alternatives);
        }
        else
            return firstAlternative;
    }

    // Entry point for a full property path. It is used for parenthesised paths and for predicates
    // that start with '^', '!' or '('.
    protected Path parsePath() throws ParsingException,IOException {
        return parseAlternativePath();
    }

    // Parses the predicate position of a triple block. It stores either a term in m_first or a
    // path in m_second, and returns false when the current token can start neither, which ends a
    // property list. A variable is always a plain term. A resource is consumed with parseTerm
    // first and turned into a path only if a path operator follows. The code below then repeats
    // the precedence of parseElementaryPath, parseSequencePath and parseAlternativePath by hand,
    // because the first element has already been consumed.
    protected boolean parseTermOrPath(Pair<Term,Path> termOrPath) throws ParsingException,IOException {
        // These three tokens can only open a path, so the whole predicate is handed to parsePath.
        if (m_tokenizer.nonSymbolTokenEquals('^') || m_tokenizer.nonSymbolTokenEquals('!') || m_tokenizer.nonSymbolTokenEquals('(')) {
            termOrPath.m_second=parsePath();
            return true;
        }
        else if (m_tokenizer.isVariable()) {
            termOrPath.m_first=parseVariable();
            return true;
        }
        else if (isResource()) {
            termOrPath.m_first=parseTerm();
            // Example: ':p+/:q|:r' gives ResourcePath(:p), then CountingPath(:p, ONE_OR_ANY), then
            // SequencePath[that, :q], then AlternativePath[that sequence, :r]. A plain ':p' stays
            // a term and becomes a triple pattern rather than a path pattern.
            if (m_tokenizer.nonSymbolTokenEqualsOneOf('?','*','+','/','|')) {
                termOrPath.m_second=ResourcePath.create((Resource)termOrPath.m_first);
                // Clearing m_first leaves exactly one of the two fields set. parsePropertyList
                // tests which one is set to choose between a triple pattern and a path pattern.
                termOrPath.m_first=null;

                Ref<CountingPath.PathCountType> pathModifier=new Ref<>();
                if (parsePathModifier(pathModifier))
                    termOrPath.m_second=CountingPath.create(termOrPath.m_second,pathModifier.m_element);

                if (m_tokenizer.nonSymbolTokenEquals('/')) {
                    List<Path> basePaths=new ArrayList<>();
                    basePaths.add(termOrPath.m_second);
                    while (m_tokenizer.nonSymbolTokenEquals('/')) {
                        nextToken();
                        basePaths.add(parseElementaryOrInversePath());
                    }
                    termOrPath.m_second=SequencePath.create(basePaths);
                }

                if (m_tokenizer.nonSymbolTokenEquals('|')) {
                    List<Path> alternatives=new ArrayList<>();
                    alternatives.add(termOrPath.m_second);
                    while (m_tokenizer.nonSymbolTokenEquals('|')) {
                        nextToken();
                        alternatives.add(parseSequencePath());
                    }
                    termOrPath.m_second=AlternativePath.create(alternatives);
                }
            }
            return true;
        }
        else
            return false;
    }

    // Precondition: the current token is VALUES. There are two forms. '(?x ?y) { (1 2) (UNDEF 3)
    // }' has one parenthesised tuple per row. The single-variable '?x { 1 2 }' has one bare value
    // per row. UNDEF is stored as Literal.UNDEF; every other value goes through parseTerm and is
    // cast to Resource.
    protected ValuesPattern parseValuesPattern() throws ParsingException,IOException {
        assert m_tokenizer.lowerCaseTokenEqualsNoType("values");
        nextToken();
        List<Variable> variables=new ArrayList<>();
        List<List<Resource>> tuples=new ArrayList<>();
        if (m_tokenizer.nonSymbolTokenEquals('(')) {
            nextToken();
            // Reads variables until ')'. An empty list '()' is allowed, and then every row must
            // also be '()' because of the size check below.
            while (!m_tokenizer.nonSymbolTokenEquals(')'))
                variables.add(parseVariable());
            if (!m_tokenizer.nonSymbolTokenEquals(')'))
                throw new ParsingException("')' expected at the end of the variable list of a 'VALUES' pattern.");
            nextToken();
            if (!m_tokenizer.nonSymbolTokenEquals('{'))
                throw new ParsingException("'{' expected in the 'VALUES' pattern.");
            nextToken();
            while (m_tokenizer.isGood() && !m_tokenizer.nonSymbolTokenEquals('}')) {
                if (!m_tokenizer.nonSymbolTokenEquals('('))
                    throw new ParsingException("'(' must be used to start a 'VALUES' tuple.");
                nextToken();
                List<Resource> terms=new ArrayList<>();
                tuples.add(terms);
                while (m_tokenizer.isGood() && !m_tokenizer.nonSymbolTokenEquals(')')) {
                    if (m_tokenizer.lowerCaseTokenEqualsNoType("undef")) {
                        nextToken();
                        terms.add(Literal.UNDEF);
                    }
                    else
                        terms.add((Resource)parseTerm());
                }
                if (!m_tokenizer.nonSymbolTokenEquals(')'))
                    throw new ParsingException("')' must be used to end a 'VALUES' tuple.");
                nextToken();
                // Checked for each row after its ')'. With (?x ?y), the row (1) fails here.
                if (variables.size()!=terms.size())
                    throw new ParsingException("The number of values in a tuple differs from the number of variables.");
            }
        }
        else {
            variables.add(parseVariable());
            if (!m_tokenizer.nonSymbolTokenEquals('{'))
                throw new ParsingException("'{' expected in the 'VALUES' pattern.");
            nextToken();
            // Each bare value is its own one-element row, so '?x { 1 2 }' yields the two rows [1]
            // and [2].
            while (m_tokenizer.isGood() && !m_tokenizer.nonSymbolTokenEquals('}')) {
                List<Resource> terms=new ArrayList<>();
                tuples.add(terms);
                if (m_tokenizer.lowerCaseTokenEqualsNoType("undef")) {
                    nextToken();
                    terms.add(Literal.UNDEF);
                }
                else
                    terms.add((Resource)parseTerm());
            }
        }
        // Also reached when input ends inside the block, since both row loops stop once the
        // tokenizer is no longer good.
        if (!m_tokenizer.nonSymbolTokenEquals('}'))
            throw new ParsingException("'}' expected at the end of a 'VALUES' pattern.");
        nextToken();
        return ValuesPattern.create(variables,tuples);
    }

    // Expands an RDF collection '( ... )' into rdf:first/rdf:rest triples appended to patterns. It
    // returns the head node, or rdf:nil for '()'. Each element is parsed before its list node is
    // allocated, so nested '[...]' or '(...)' members receive lower blank-node numbers. With a
    // fresh counter, '(?a ?b)' gives anonymous0 rdf:first ?a, anonymous0 rdf:rest anonymous1,
    // anonymous1 rdf:first ?b and anonymous1 rdf:rest rdf:nil.
    protected Term parseCollection(List<QueryPattern> patterns,boolean[] ok) throws ParsingException,IOException {
        nextToken();
        Term firstNode=null,currentNode=null;
        while (m_tokenizer.isGood() && !m_tokenizer.nonSymbolTokenEquals(')')) {
            Term complexTerm=parseComplexTerm(patterns,ok);
            Term nextNode=nextAnonymousBNode();
            if (currentNode==null)
                firstNode=nextNode;
            else
                patterns.add(TriplePattern.create(currentNode,IRI.RDF_REST,nextNode));
            patterns.add(TriplePattern.create(nextNode,IRI.RDF_FIRST,complexTerm));
            currentNode=nextNode;
        }
        // Also reached when input ends before the list is closed.
        if (!m_tokenizer.nonSymbolTokenEquals(')'))
            throw new ParsingException("A list should be terminated using the ')' character.");
        nextToken();
        if (firstNode==null)
            return IRI.RDF_NIL;
        else {
            patterns.add(TriplePattern.create(currentNode,IRI.RDF_REST,IRI.RDF_NIL));
            // A non-empty collection produces triples, so it counts as a complete triple block on
            // its own, as in '(?a) .' with no property list. '()' leaves the flag untouched.
            ok[0]=true;
            return firstNode;
        }
    }

    // Parses '[ property list ]'. A fresh blank node becomes the subject of the inner properties,
    // their patterns go into the same list, and the node is returned for use as a subject or
    // object. '[]' with no properties is accepted here and yields just the node.
    protected Term parseNestedObject(List<QueryPattern> patterns,boolean[] ok) throws ParsingException,IOException {
        nextToken();
        Term node=nextAnonymousBNode();
        parsePropertyList(node,patterns,ok);
        if (!m_tokenizer.nonSymbolTokenEquals(']'))
            throw new ParsingException("']' expected.");
        nextToken();
        return node;
    }

    // Dispatches on the first token: '[' to a blank-node property list, '(' to a collection, and
    // anything else to parseTerm. The pattern list and the ok flag are passed through, so nested
    // structures add to the caller's list.
    protected Term parseComplexTerm(List<QueryPattern> patterns,boolean[] ok) throws ParsingException,IOException {
        if (m_tokenizer.nonSymbolTokenEquals('['))
            return parseNestedObject(patterns,ok);
        else if (m_tokenizer.nonSymbolTokenEquals('('))
            return parseCollection(patterns,ok);
        else
            return parseTerm();
    }

    // Parses 'pred obj, obj ; pred obj ...' for one subject. Each object becomes a TriplePattern
    // when the predicate is a term and a PathPattern when it is a path. Runs of ';' are skipped.
    // After them, parseTermOrPath may find no predicate, so a trailing ';' before '.' or '}' ends
    // the list quietly.
    protected void parsePropertyList(Term subject,List<QueryPattern> patterns,boolean[] ok) throws ParsingException,IOException {
        Pair<Term,Path> property=new Pair<>();
        while (parseTermOrPath(property)) {
            assert property.m_first!=null || property.m_second!=null;
            Term object=parseComplexTerm(patterns,ok);
            if (property.m_first!=null)
                patterns.add(TriplePattern.create(subject,property.m_first,object));
            else
                patterns.add(PathPattern.create(subject,property.m_second,object));
            // Records that at least one predicate–object pair was produced, which
            // parseTripleOrPathPatterns requires.
            ok[0]=true;
            while (m_tokenizer.nonSymbolTokenEquals(',')) {
                nextToken();
                object=parseComplexTerm(patterns,ok);
                if (property.m_first!=null)
                    patterns.add(TriplePattern.create(subject,property.m_first,object));
                else
                    patterns.add(PathPattern.create(subject,property.m_second,object));
            }
            // Any token other than ';' ends this subject's property list and is left for the
            // enclosing group.
            if (!m_tokenizer.nonSymbolTokenEquals(';'))
                return;
            while (m_tokenizer.nonSymbolTokenEquals(';')) {
                nextToken();
            }
            // Both fields are cleared because parseTermOrPath sets only one of them. A stale
            // m_first would otherwise make a following path predicate be emitted as a triple
            // pattern.
            property.m_first=null;
            property.m_second=null;
        }
    }

    // Parses one triple block and appends its patterns to the given list. A quoted or prefixed IRI
    // subject goes through parseIRI and IRI.create. Any other subject goes through
    // parseComplexTerm, so '[...]' and '(...)' subjects add their own patterns first. A block that
    // produced no pattern, such as a bare '?s' or an empty '[]', is rejected.
    protected void parseTripleOrPathPatterns(List<QueryPattern> patterns) throws ParsingException,IOException {
        boolean[] ok=new boolean[1];
        Term subject;
        if (m_tokenizer.isQuotedIRI() || m_tokenizer.is_PNAME_LN() || m_tokenizer.is_PNAME_NS())
            subject=IRI.create(parseIRI());
        else
            subject=parseComplexTerm(patterns,ok);
        parsePropertyList(subject,patterns,ok);
        if (!ok[0])
            throw new ParsingException("A property of a triple should follow a subject.");
    }

    // Consumes UNION if present. It serves as the loop condition that chains '{...} UNION {...}
    // UNION {...}'.
    protected boolean isUnion() throws ParsingException,IOException {
        if (m_tokenizer.lowerCaseTokenEqualsNoType("union")) {
            nextToken();
            return true;
        }
        else
            return false;
    }

    // Requires '{'. A group whose first token is SELECT is a subquery parsed by
    // parseSelectQuery(true,false), so its dataset clauses use the USING keyword. The subquery
    // must close with '}' right after its body. Any other group is a conjunction.
    protected GroupGraphPattern parseGroupGraphPattern() throws ParsingException,IOException {
        if (!m_tokenizer.nonSymbolTokenEquals('{'))
            throw new ParsingException("'{' expected.");
        nextToken();
        if (m_tokenizer.lowerCaseTokenEqualsNoType("select")) {
            SelectQuery selectQuery=parseSelectQuery(true,false);
            if (!m_tokenizer.nonSymbolTokenEquals('}'))
                throw new ParsingException("'}' expected after a nested SELECT query.");
            nextToken();
            return SubselectPattern.create(selectQuery);
        }
        else
            return parseConjunctionPatternPastOpenBrace();
    }

    // Parses group elements until '}'. ParseState enforces the separators. Two '.' tokens in a row
    // are refused, and a triple block directly after another triple block needs a '.' between
    // them. FILTER, BIND, OPTIONAL, MINUS, GRAPH, TT, VALUES and nested groups reset the state and
    // need no dot on either side. A leading '.' is accepted because the state starts as
    // AFTER_GENERAL.
    protected ConjunctionPattern parseConjunctionPatternPastOpenBrace() throws ParsingException,IOException {
        List<QueryPattern> conjuncts=new ArrayList<>();
        ParseState parserState=ParseState.AFTER_GENERAL;
        while (m_tokenizer.isGood() && !m_tokenizer.nonSymbolTokenEquals('}')) {
            if (m_tokenizer.nonSymbolTokenEquals('.')) {
                if (parserState==ParseState.AFTER_DOT)
                    throw new ParsingException("Two consecutive '.' were encountered.");
                nextToken();
                parserState=ParseState.AFTER_DOT;
            }
            else if (m_tokenizer.nonSymbolTokenEquals('{')) {
                // '{A} UNION {B} UNION {C}' becomes one DisjunctionPattern with three members. A
                // group with no UNION is added directly, without wrapping.
                List<QueryPattern> disjuncts=new ArrayList<>();
                do {
                    disjuncts.add(parseGroupGraphPattern());
                } while (isUnion());
                if (disjuncts.size()==1)
                    conjuncts.add(disjuncts.get(0));
                else
                    conjuncts.add(DisjunctionPattern.create(disjuncts));
                parserState=ParseState.AFTER_GENERAL;
            }
            else if (m_tokenizer.lowerCaseTokenEqualsNoType("bind")) {
                nextToken();
                if (!m_tokenizer.nonSymbolTokenEquals('('))
                    throw new ParsingException("Expected '(' after 'BIND'.");
                nextToken();
                // BIND's '(' has already been consumed and AS must follow the expression, so the
                // inner expression is read with parseConditionalOrExpression.
                Expression expression=parseConditionalOrExpression();
                if (!m_tokenizer.lowerCaseTokenEqualsNoType("as"))
                    throw new ParsingException("Expected 'AS' after a bind expression.");
                nextToken();
                Variable variable=parseVariable();
                if (!m_tokenizer.nonSymbolTokenEquals(')'))
                    throw new ParsingException("Expected ')' at the end of 'BIND'.");
                nextToken();
                conjuncts.add(BindPattern.create(expression,variable));
                parserState=ParseState.AFTER_GENERAL;
            }
            else if (m_tokenizer.lowerCaseTokenEqualsNoType("filter")) {
                nextToken();
                conjuncts.add(FilterPattern.create(parseConstraintExpression()));
                parserState=ParseState.AFTER_GENERAL;
            }
            else if (m_tokenizer.lowerCaseTokenEqualsNoType("graph")) {
                nextToken();
                Term graph;
                // The graph name may be a variable or any token that isIRI accepts; every other
                // token is refused.
                if (m_tokenizer.getTokenType()==CommonTokenizer.TokenType.VARIABLE)
                    graph=parseVariable();
                else if (isIRI())
                    graph=IRI.create(parseIRI());
                else
                    throw new ParsingException("IRI or variable expected after 'GRAPH'.");
                conjuncts.add(GraphPattern.create(graph,parseGroupGraphPattern()));
                parserState=ParseState.AFTER_GENERAL;
            }
            else if (m_tokenizer.lowerCaseTokenEqualsNoType("minus")) {
                nextToken();
                conjuncts.add(MinusPattern.create(parseGroupGraphPattern()));
                parserState=ParseState.AFTER_GENERAL;
            }
            else if (m_tokenizer.lowerCaseTokenEqualsNoType("optional")) {
                nextToken();
                conjuncts.add(OptionalPattern.create(parseGroupGraphPattern()));
                parserState=ParseState.AFTER_GENERAL;
            }
            else if (m_tokenizer.lowerCaseTokenEqualsNoType("tt")) {
                nextToken();
                if (!isIRI())
                    throw new ParsingException("IRI expected after 'TT'.");
                TupleTableName tupleTableName=TupleTableName.create(parseIRI());
                if (!m_tokenizer.nonSymbolTokenEquals('{'))
                    throw new ParsingException("'{' expected.");
                nextToken();
                List<Term> arguments=new ArrayList<>();
                while (m_tokenizer.isGood() && !m_tokenizer.nonSymbolTokenEquals('}'))
                    arguments.add(parseTerm());
                if (!m_tokenizer.nonSymbolTokenEquals('}'))
                    throw new ParsingException("'}' expected.");
                nextToken();
                conjuncts.add(TupleTablePattern.create(tupleTableName,arguments));
                parserState=ParseState.AFTER_GENERAL;
            }
            else if (m_tokenizer.lowerCaseTokenEqualsNoType("values")) {
                conjuncts.add(parseValuesPattern());
                parserState=ParseState.AFTER_GENERAL;
            }
            else {
                // Any other token starts a triple block.
                if (parserState==ParseState.AFTER_TRIPLE_PATTERN)
                    throw new ParsingException("A triple pattern must be terminated by '.' before another triple pattern can be started.");
                parseTripleOrPathPatterns(conjuncts);
                parserState=ParseState.AFTER_TRIPLE_PATTERN;
            }
        }
        // Reached when input ends before the closing brace.
        if (!m_tokenizer.nonSymbolTokenEquals('}'))
            throw new ParsingException("'}' expected at the end of a basic graph pattern.");
        nextToken();
        return ConjunctionPattern.create(conjuncts);
    }

    // True for a quoted IRI, a prefixed name, or a SYMBOL token whose text is 'a'. Callers then
    // read the accepted token with parseIRI.
    protected boolean isIRI() {
        switch (m_tokenizer.getTokenType()) {
        case QUOTED_IRI:
        case PNAME_LN:
        case PNAME_NS:
            return true;
        case SYMBOL:
            return m_tokenizer.getToken().equals("a");
        default:
            return false;
        }
    }

    // Like parseGroupGraphPattern but without the subselect case. It is used for CONSTRUCT, DELETE
    // and INSERT templates and for DATA blocks, which all need a ConjunctionPattern.
    protected ConjunctionPattern parseConjunctionPattern() throws ParsingException,IOException {
        if (!m_tokenizer.nonSymbolTokenEquals('{'))
            throw new ParsingException("'{' expected.");
        nextToken();
        return parseConjunctionPatternPastOpenBrace();
    }

    // Only inspects the token; the caller consumes ASC or DESC itself.
    protected boolean parseAscDesc(Ref<QueryBody.SortOrder> order) {
        if (m_tokenizer.lowerCaseTokenEqualsNoType("asc")) {
            order.m_element=QueryBody.SortOrder.ASCENDING;
            return true;
        }
        else if (m_tokenizer.lowerCaseTokenEqualsNoType("desc")) {
            order.m_element=QueryBody.SortOrder.DESCENDING;
            return true;
        }
        return false;
    }

    // Stores in isOffset[0] whether the keyword is OFFSET (true) or LIMIT (false). Like
    // parseAscDesc, it does not consume the keyword.
    protected boolean parseOffsetLimit(boolean[] isOffset) {
        if (m_tokenizer.lowerCaseTokenEqualsNoType("offset")) {
            isOffset[0]=true;
            return true;
        }
        else if (m_tokenizer.lowerCaseTokenEqualsNoType("limit")) {
            isOffset[0]=false;
            return true;
        }
        return false;
    }

    // Expects the number right after OFFSET or LIMIT. Long.parseUnsignedLong throws
    // NumberFormatException for a minus sign or for digits beyond 64 bits. That exception and a
    // non-integer token both end in the same ParsingException naming the modifier.
    protected void parseOffsetLimitValue(boolean isOffset,QueryBody queryBody) throws ParsingException,IOException {
        if (m_tokenizer.isInteger()) {
            try {
                long value=Long.parseUnsignedLong(m_tokenizer.getToken());
                nextToken();
                if (isOffset)
                    queryBody.setOffset(value);
                else
                    queryBody.setLimit(value);
                return;
            }
            catch (NumberFormatException e) {
                // handled below
            }
        }
        throw new ParsingException(String.format("The value %s must be a non-negative integer.",isOffset ? "OFFSET" : "LIMIT"));
    }

    // Parses everything after the projection or template: dataset clauses, an optional WHERE
    // keyword, the group pattern, then GROUP BY, HAVING, ORDER BY, OFFSET/LIMIT and VALUES. Each
    // of these is optional and accepted only in that order. The body is created mutable so that
    // each clause can be added to it as it is read.
    @SuppressWarnings("unlikely-arg-type")
	protected QueryBody parseQueryBody(DatasetType datasetType,boolean whereRequired) throws ParsingException,IOException {
        QueryBody queryBody=QueryBody.createMutable();

        switch (datasetType) {
        case NONE:
            // do nothing
            break;
        case FROM:
        case USING:
            // Only the keyword chosen by datasetType is recognised, so with FROM a USING clause is
            // not read as a dataset clause, and the reverse. NAMED adds the IRI to the named
            // graphs; otherwise the IRI adds to the default graphs.
            while (m_tokenizer.lowerCaseTokenEqualsNoType(datasetType==DatasetType.FROM ? "from" : "using")) {
                nextToken();
                if (m_tokenizer.lowerCaseTokenEqualsNoType("named")) {
                    nextToken();
                    String iri=parseIRI();
                    if (iri==null)
                        throw new ParsingException("Expected an IRI in a dataset specification.");
                    queryBody.getDatasetNamedGraphs().add(TupleTableName.create(iri));
                }
                else {
                    String iri=parseIRI();
                    if (iri==null)
                        throw new ParsingException("Expected an IRI in a dataset specification.");
                    queryBody.getDatasetDefaultGraphs().add(TupleTableName.create(iri));
                }
            }
            break;
        }

        // The WHERE keyword is optional unless whereRequired is set, which CONSTRUCT WHERE and the
        // DELETE/INSERT forms do. The group pattern itself is always required.
        if (m_tokenizer.lowerCaseTokenEqualsNoType("where"))
            nextToken();
        else if (whereRequired)
            throw new ParsingException("'WHERE' expected.");
        queryBody.setWherePattern(parseGroupGraphPattern());

        if (m_tokenizer.lowerCaseTokenEqualsNoType("group")) {
            nextToken();
            if (!m_tokenizer.lowerCaseTokenEqualsNoType("by"))
                throw new ParsingException("'BY' expected after 'GROUP'.");
            nextToken();
            while (true) {
                // Grouping conditions take these forms. '(expr AS ?v)' binds the expression to ?v.
                // '(?v)' and a bare '?v' group on ?v and keep it bound. '(expr)' and any other
                // bare constraint expression group with a null variable.
                if (m_tokenizer.nonSymbolTokenEquals('(')) {
                    nextToken();
                    Expression expression=parseConditionalOrExpression();
                    if (m_tokenizer.lowerCaseTokenEqualsNoType("as")) {
                        nextToken();
                        Variable variable=parseVariable();
                        queryBody.getGroupBy().add(new QueryBody.GroupCondition(expression,variable));
                    }
                    else if (expression instanceof Variable)
                        queryBody.getGroupBy().add(new QueryBody.GroupCondition(expression,(Variable)expression));
                    else
                        queryBody.getGroupBy().add(new QueryBody.GroupCondition(expression,null));
                    if (!m_tokenizer.nonSymbolTokenEquals(')'))
                        throw new ParsingException("')' expected in 'GROUP BY' expression.");
                    nextToken();
                }
                else if (m_tokenizer.isVariable()) {
                    Variable variable=parseVariable();
                    queryBody.getGroupBy().add(new QueryBody.GroupCondition(variable,variable));
                }
                else {
                    Expression expression=parseConstraintExpression();
                    queryBody.getGroupBy().add(new QueryBody.GroupCondition(expression,null));
                }
                // Conditions are read until the end of input, '}', or a keyword that begins a
                // later clause. At least one condition is always parsed after BY.
                if (!m_tokenizer.isGood() || m_tokenizer.nonSymbolTokenEquals('}') ||
                    m_tokenizer.lowerCaseTokenEqualsNoType("having") ||
                    m_tokenizer.lowerCaseTokenEqualsNoType("order") ||
                    m_tokenizer.lowerCaseTokenEqualsNoType("offset") ||
                    m_tokenizer.lowerCaseTokenEqualsNoType("limit") ||
                    m_tokenizer.lowerCaseTokenEqualsNoType("values"))
                    break;
            }
        }

        if (m_tokenizer.lowerCaseTokenEqualsNoType("having")) {
            nextToken();
            while (true) {
                queryBody.getHaving().add(parseConstraintExpression());
                // Uses the same stop set as GROUP BY without HAVING, so HAVING may only precede
                // ORDER, OFFSET, LIMIT and VALUES.
                if (!m_tokenizer.isGood() || m_tokenizer.nonSymbolTokenEquals('}') ||
                    m_tokenizer.lowerCaseTokenEqualsNoType("order") ||
                    m_tokenizer.lowerCaseTokenEqualsNoType("offset") ||
                    m_tokenizer.lowerCaseTokenEqualsNoType("limit") ||
                    m_tokenizer.lowerCaseTokenEqualsNoType("values"))
                    break;
            }
        }

        if (m_tokenizer.lowerCaseTokenEqualsNoType("order")) {
            nextToken();
            if (!m_tokenizer.lowerCaseTokenEqualsNoType("by"))
                throw new ParsingException("'BY' expected after 'ORDER'.");
            nextToken();
            while (true) {
                Expression expression;
                Ref<QueryBody.SortOrder> order=new Ref<>();
                // 'ASC(expr)' and 'DESC(expr)' need parentheses. A bare variable or other
                // constraint expression defaults to ASCENDING. For example, 'ORDER BY ?x DESC(?y)'
                // gives [(ASCENDING, ?x), (DESCENDING, ?y)].
                if (parseAscDesc(order)) {
                    nextToken();
                    if (!m_tokenizer.nonSymbolTokenEquals('('))
                        throw new ParsingException("'(' expected after 'ASC' or 'DESC'.");
                    nextToken();
                    expression=parseConditionalOrExpression();
                    if (!m_tokenizer.nonSymbolTokenEquals(')'))
                        throw new ParsingException("')' expected after the 'ASC' or 'DESC' expression.");
                    nextToken();
                }
                else if (m_tokenizer.isVariable()) {
                    order.m_element=QueryBody.SortOrder.ASCENDING;
                    expression=parseVariable();
                }
                else {
                    order.m_element=QueryBody.SortOrder.ASCENDING;
                    expression=parseConstraintExpression();
                }
                queryBody.getOrderBy().add(new QueryBody.OrderCondition(order.m_element,expression));
                if (!m_tokenizer.isGood() || m_tokenizer.nonSymbolTokenEquals('}') ||
                    m_tokenizer.lowerCaseTokenEqualsNoType("offset") ||
                    m_tokenizer.lowerCaseTokenEqualsNoType("limit") ||
                    m_tokenizer.lowerCaseTokenEqualsNoType("values"))
                    break;
            }
        }

        // OFFSET and LIMIT may come in either order, at most once each. 'LIMIT 10 OFFSET 5' sets
        // both. 'LIMIT 1 LIMIT 2' fails because the two flags are equal (both false).
        boolean[] isOffset=new boolean[1];
        if (parseOffsetLimit(isOffset)) {
            nextToken();
            parseOffsetLimitValue(isOffset[0],queryBody);
            boolean[] isOffset2=new boolean[1];
            if (parseOffsetLimit(isOffset2)) {
                if (isOffset[0]==isOffset2[0])
                    throw new ParsingException(String.format("At most one %s modifier is allowed.",isOffset[0] ? "OFFSET" : "LIMIT"));
                nextToken();
                parseOffsetLimitValue(isOffset2[0],queryBody);
            }
        }

        // A trailing VALUES block is stored on the body rather than added to the WHERE pattern.
        if (m_tokenizer.lowerCaseTokenEqualsNoType("values"))
            queryBody.setValuesPattern(parseValuesPattern());

        return queryBody;
    }

    // Parses SELECT (isSelectOrConstruct true) or ASK (false); the first nextToken skips that
    // keyword. datasetCanBeFrom selects FROM for top-level queries and USING for subselects. ASK
    // has no projection and is built as a distinct query with selectAll false and an empty
    // selection list.
    protected SelectQuery parseSelectQuery(boolean isSelectOrConstruct,boolean datasetCanBeFrom) throws ParsingException,IOException {
        nextToken();

        List<SelectQuery.SelectionPair> selectionPairs=new ArrayList<>();
        boolean distinct,selectAll;
        if (isSelectOrConstruct) {
            if (m_tokenizer.lowerCaseTokenEqualsNoType("distinct")) {
                nextToken();
                distinct=true;
            }
            else {
                // REDUCED is accepted and handled like a plain select that is not distinct.
                if (m_tokenizer.lowerCaseTokenEqualsNoType("reduced"))
                    nextToken();
                distinct=false;
            }
            if (m_tokenizer.nonSymbolTokenEquals('*')) {
                selectAll=true;
                nextToken();
            }
            else {
                selectAll=false;
                // The projection list runs until FROM, WHERE, '{' or the end of input. '(expr AS
                // ?v)' becomes a pair of the expression and the variable; a bare '?v' is paired
                // with itself.
                while (m_tokenizer.isGood() && !m_tokenizer.lowerCaseTokenEqualsNoType("from") &&
                       !m_tokenizer.lowerCaseTokenEqualsNoType("where") && !m_tokenizer.nonSymbolTokenEquals('{')) {
                    if (m_tokenizer.nonSymbolTokenEquals('(')) {
                        nextToken();
                        Expression expression=parseConditionalOrExpression();
                        if (!m_tokenizer.lowerCaseTokenEqualsNoType("as"))
                            throw new ParsingException("'AS' expected in the (<function> AS <var>) expression.");
                        nextToken();
                        Variable variable=parseVariable();
                        if (!m_tokenizer.nonSymbolTokenEquals(')'))
                            throw new ParsingException("')' expected in the (<function> AS <var>) expression.");
                        nextToken();
                        selectionPairs.add(new SelectQuery.SelectionPair(expression,variable));
                    }
                    else {
                        Variable variable=parseVariable();
                        selectionPairs.add(new SelectQuery.SelectionPair(variable,variable));
                    }
                }
            }
        }
        else {
            distinct=true;
            selectAll=false;
        }
        // WHERE is optional for SELECT and ASK because whereRequired is false.
        return SelectQuery.create(distinct,selectAll,selectionPairs,parseQueryBody(datasetCanBeFrom ? DatasetType.FROM : DatasetType.USING,false));
    }

    // Handles two forms: 'CONSTRUCT { template } body' and 'CONSTRUCT WHERE { pattern }', in which
    // the pattern is also the template. Templates may contain variables but no TT tuple-table
    // patterns.
    protected ConstructQuery parseConstructQuery() throws ParsingException,IOException {
        nextToken();

        ConjunctionPattern template=null;
        boolean constructWhere;
        if (m_tokenizer.nonSymbolTokenEquals('{')) {
            constructWhere=false;
            template=parseConjunctionPattern();
            if (!isValidFactPattern(template,false,false))
                throw new ParsingException("The template of a 'CONSTRUCT' query can contain only triple and quad patterns.");
        }
        else
            constructWhere=true;

        // In the short form WHERE is required, because there the keyword directly follows
        // CONSTRUCT.
        QueryBody queryBody=parseQueryBody(DatasetType.FROM,constructWhere);

        if (constructWhere) {
            // A subselect inside the WHERE braces gives a SubselectPattern rather than a
            // ConjunctionPattern, so it cannot serve as the template.
            if (queryBody.getWherePattern() instanceof ConjunctionPattern)
                template=(ConjunctionPattern)queryBody.getWherePattern();
            else
                throw new ParsingException("Only triple and quad patterns are allowed to occur in a 'CONSTRUCT WHERE' query.");
            if (!isValidFactPattern(template,false,false))
                throw new ParsingException("Only triple and quad patterns are allowed to occur in a 'CONSTRUCT WHERE' query.");
        }

        return ConstructQuery.create(template,queryBody);
    }

    // Handles statements dispatched on DELETE, INSERT or WITH. An optional 'WITH <iri>' is read
    // first, and its name is passed to every result. The shape is then chosen: DELETE/INSERT DATA
    // { ground facts }, DELETE WHERE { pattern }, DELETE { tpl } [INSERT { tpl }] WHERE ..., or
    // INSERT { tpl } WHERE ....
    protected DeleteInsertUpdate parseDeleteInsertUpdate() throws ParsingException,IOException {
        TupleTableName withTTName=null;
        if (m_tokenizer.lowerCaseTokenEqualsNoType("with")) {
            nextToken();
            String with=parseIRI();
            if (with==null)
                throw new ParsingException("An IRI is expected after 'WITH'.");
            withTTName=TupleTableName.create(with);
        }

        // Decided before the keyword is consumed; false leads to the insert branches below.
        boolean isDelete=m_tokenizer.lowerCaseTokenEqualsNoType("delete");

        nextToken();
        // check for abbreviated delete/insert
        if (m_tokenizer.lowerCaseTokenEqualsNoType("data")) {
            // delete/insert data

            nextToken();
            ConjunctionPattern deletePattern,insertPattern;
            // A DATA block must be ground: variables are refused but tuple-table patterns are
            // allowed. The result has an empty WHERE conjunction and an empty template on the
            // other side. For example, 'INSERT DATA { :a :b :c }' gives delete {}, insert {:a :b
            // :c}, where {}.
            ConjunctionPattern pattern=parseConjunctionPattern();
            if (!isValidFactPattern(pattern,true,true))
                throw new ParsingException(String.format("Only triple, quad, and tuple table patterns without variables are allowed to occur in a '%s' query.",isDelete ? "DELETE" : "INSERT"));
            QueryBody queryBody;
            queryBody=QueryBody.createMutable();
            queryBody.setWherePattern(ConjunctionPattern.create(Collections.emptyList()));
            if (isDelete) {
                // data to be deleted
                deletePattern=pattern;
                insertPattern=ConjunctionPattern.create(Collections.emptyList());
            }
            else {
                // data to be inserted
                deletePattern=ConjunctionPattern.create(Collections.emptyList());
                insertPattern=pattern;
            }
            return DeleteInsertUpdate.create(withTTName,deletePattern,insertPattern,queryBody);
        }

        {
            boolean doInsert=false;
            // read the delete pattern first if present
            ConjunctionPattern deletePattern;
            if (isDelete) {
                if (m_tokenizer.nonSymbolTokenEquals('{')) {
                    deletePattern=parseConjunctionPattern();
                    if (!isValidFactPattern(deletePattern,true,false))
                        throw new ParsingException("Only triple, quad, and tuple table patterns are allowed to occur in a 'DELETE' template.");
                    // INSERT directly after the DELETE template makes a combined update; the WHERE
                    // part is read later by parseQueryBody.
                    if (m_tokenizer.lowerCaseTokenEqualsNoType("insert")) {
                        nextToken();
                        doInsert=true;
                    }
                }
                else if (m_tokenizer.lowerCaseTokenEqualsNoType("where")) {
                    nextToken();
                    ConjunctionPattern wherePattern=parseConjunctionPattern();
                    if (!isValidFactPattern(wherePattern,true,false))
                        throw new ParsingException("Only triple, quad, and tuple table patterns are allowed to occur in a 'DELETE WHERE' query.");
                    QueryBody queryBody;
                    queryBody=QueryBody.createMutable();
                    queryBody.setWherePattern(wherePattern);
                    return DeleteInsertUpdate.create(withTTName,wherePattern,ConjunctionPattern.create(Collections.emptyList()),queryBody);
                }
                else
                    throw new ParsingException("Invalid text after 'DELETE'.");
            }
            else {
                // INSERT alone gets an empty delete template.
                deletePattern=ConjunctionPattern.create(Collections.emptyList());
                doInsert=true;
            }
            ConjunctionPattern insertPattern;
            if (doInsert) {
                if (!m_tokenizer.nonSymbolTokenEquals('{'))
                    throw new ParsingException("Invalid text after 'INSERT'.");
                insertPattern=parseConjunctionPattern();
                if (!isValidFactPattern(insertPattern,true,false))
                    throw new ParsingException("Only triple, quad, and tuple table patterns are allowed to occur in an 'INSERT' template.");
            }
            else
                insertPattern=ConjunctionPattern.create(Collections.emptyList());
            // The body is parsed last, with USING clauses and a mandatory WHERE, after both
            // templates.
            return DeleteInsertUpdate.create(withTTName,deletePattern,insertPattern,parseQueryBody(DatasetType.USING,true));
        }
    }

    // Reads the graph operand of CLEAR, DROP, CREATE, ADD, MOVE and COPY into the two holders.
    // 'GRAPH <iri>' is accepted by every variant. DEFAULT needs GIVEN_DEFAULT or
    // GIVEN_DEFAULT_NAMED_ALL, NAMED and ALL need GIVEN_DEFAULT_NAMED_ALL, and a bare IRI without
    // GRAPH is accepted only for GIVEN_DEFAULT. For DEFAULT, NAMED and ALL, graphName stays null.
    // So 'CREATE DEFAULT' is refused while 'ADD <a> TO DEFAULT' is accepted.
    protected void parseGraphSpectification(GraphSpecificationVariant graphSpecificationVariant,Ref<GraphUpdate.GraphSpecification> graphSpecification,Ref<TupleTableName> graphName) throws ParsingException,IOException {
        if (m_tokenizer.lowerCaseTokenEqualsNoType("graph")) {
            nextToken();
            String iri=parseIRI();
            if (iri==null)
                throw new ParsingException("Graph IRI was expected.");
            graphSpecification.m_element=GraphUpdate.GraphSpecification.GIVEN;
            graphName.m_element=TupleTableName.create(iri);
        }
        else if (graphSpecificationVariant!=GraphSpecificationVariant.GIVEN && m_tokenizer.lowerCaseTokenEqualsNoType("default")) {
            nextToken();
            graphSpecification.m_element=GraphUpdate.GraphSpecification.DEFAULT;
        }
        else if (graphSpecificationVariant==GraphSpecificationVariant.GIVEN_DEFAULT_NAMED_ALL && m_tokenizer.lowerCaseTokenEqualsNoType("named")) {
            nextToken();
            graphSpecification.m_element=GraphUpdate.GraphSpecification.NAMED;
        }
        else if (graphSpecificationVariant==GraphSpecificationVariant.GIVEN_DEFAULT_NAMED_ALL && m_tokenizer.lowerCaseTokenEqualsNoType("all")) {
            nextToken();
            graphSpecification.m_element=GraphUpdate.GraphSpecification.ALL;
        }
        else if (graphSpecificationVariant==GraphSpecificationVariant.GIVEN_DEFAULT) {
            String iri=parseIRI();
            if (iri==null)
                throw new ParsingException("Graph IRI was expected.");
            graphSpecification.m_element=GraphUpdate.GraphSpecification.GIVEN;
            graphName.m_element=TupleTableName.create(iri);
        }
        else
            throw new ParsingException("Invalid graph specification.");
    }

    // Consumes SILENT if present and reports whether it was there.
    protected boolean parseSilent() throws ParsingException,IOException {
        if (m_tokenizer.lowerCaseTokenEqualsNoType("silent")) {
            nextToken();
            return true;
        }
        else
            return false;
    }

    // Shared by CLEAR, DROP and CREATE. It skips the keyword and reads SILENT and one graph
    // operand, which becomes the target; the source side is ABSENT with a null name.
    protected GraphUpdate parseGraphUpdate1(GraphUpdate.GraphUpdateType graphUpdateType,GraphSpecificationVariant graphSpecificationVariant) throws ParsingException,IOException {
        nextToken();
        boolean silent=parseSilent();
        Ref<GraphUpdate.GraphSpecification> singleGraphSpecification=new Ref<>();
        Ref<TupleTableName> singleTupleTableName=new Ref<>();
        parseGraphSpectification(graphSpecificationVariant,singleGraphSpecification,singleTupleTableName);
        return GraphUpdate.create(graphUpdateType,silent,GraphUpdate.GraphSpecification.ABSENT,null,singleGraphSpecification.m_element,singleTupleTableName.m_element);
    }

    // Shared by ADD, MOVE and COPY. It skips the keyword, reads SILENT, then reads source and
    // target operands separated by TO. Both use the GIVEN_DEFAULT variant, so NAMED and ALL are
    // refused on either side.
    protected GraphUpdate parseGraphUpdate2(GraphUpdate.GraphUpdateType graphUpdateType) throws ParsingException,IOException {
        nextToken();
        boolean silent=parseSilent();
        Ref<GraphUpdate.GraphSpecification> fromGraphSpecification=new Ref<>();
        Ref<TupleTableName> fromTupleTableName=new Ref<>();
        Ref<GraphUpdate.GraphSpecification> toGraphSpecification=new Ref<>();
        Ref<TupleTableName> toTupleTableName=new Ref<>();
        parseGraphSpectification(GraphSpecificationVariant.GIVEN_DEFAULT,fromGraphSpecification,fromTupleTableName);
        if (!m_tokenizer.lowerCaseTokenEqualsNoType("to"))
            throw new ParsingException("'TO' expected.");
        nextToken();
        parseGraphSpectification(GraphSpecificationVariant.GIVEN_DEFAULT,toGraphSpecification,toTupleTableName);
        return GraphUpdate.create(graphUpdateType,silent,fromGraphSpecification.m_element,fromTupleTableName.m_element,toGraphSpecification.m_element,toTupleTableName.m_element);
    }

    // Parses one statement starting at the current token, after resetting the blank-node counter.
    // Any number of PREFIX and BASE declarations, in any order, may come before the keyword that
    // selects the statement kind. An unrecognised keyword is reported with its text.
    protected Statement parseNextStatementInternal() throws ParsingException,IOException {
        m_nextAnonymousBNodeID=0;

        // read prefixes and base
        while (true) {
            if (m_tokenizer.lowerCaseTokenEqualsNoType("prefix"))
                parsePrefixMapping();
            else if (m_tokenizer.lowerCaseTokenEqualsNoType("base"))
                parseBase();
            else
                break;
        }

        // read query or update proper
        if (m_tokenizer.lowerCaseTokenEqualsNoType("select"))
            return parseSelectQuery(true,true);
        else if (m_tokenizer.lowerCaseTokenEqualsNoType("ask"))
            return parseSelectQuery(false,true);
        else if (m_tokenizer.lowerCaseTokenEqualsNoType("construct"))
            return parseConstructQuery();
        else if (m_tokenizer.lowerCaseTokenEqualsNoType("delete") || m_tokenizer.lowerCaseTokenEqualsNoType("insert") || m_tokenizer.lowerCaseTokenEqualsNoType("with"))
            return parseDeleteInsertUpdate();
        else if (m_tokenizer.lowerCaseTokenEqualsNoType("clear"))
            return parseGraphUpdate1(GraphUpdate.GraphUpdateType.CLEAR,GraphSpecificationVariant.GIVEN_DEFAULT_NAMED_ALL);
        else if (m_tokenizer.lowerCaseTokenEqualsNoType("drop"))
            return parseGraphUpdate1(GraphUpdate.GraphUpdateType.DROP,GraphSpecificationVariant.GIVEN_DEFAULT_NAMED_ALL);
        else if (m_tokenizer.lowerCaseTokenEqualsNoType("create"))
            return parseGraphUpdate1(GraphUpdate.GraphUpdateType.CREATE,GraphSpecificationVariant.GIVEN);
        else if (m_tokenizer.lowerCaseTokenEqualsNoType("add"))
            return parseGraphUpdate2(GraphUpdate.GraphUpdateType.ADD);
        else if (m_tokenizer.lowerCaseTokenEqualsNoType("move"))
            return parseGraphUpdate2(GraphUpdate.GraphUpdateType.MOVE);
        else if (m_tokenizer.lowerCaseTokenEqualsNoType("copy"))
            return parseGraphUpdate2(GraphUpdate.GraphUpdateType.COPY);
        else if (m_tokenizer.lowerCaseTokenEqualsNoType("load") || m_tokenizer.lowerCaseTokenEqualsNoType("unload")) {
            // LOAD adds and UNLOAD deletes; the test must run before nextToken consumes the
            // keyword. The source IRI is mandatory. 'INTO GRAPH <iri>' is optional, and without it
            // the target name is null.
            UpdateType updateType=m_tokenizer.lowerCaseTokenEqualsNoType("load") ? UpdateType.ADDITION : UpdateType.DELETION;
            nextToken();
            boolean silent=parseSilent();
            String sourceIRI=parseIRI();
            if (sourceIRI==null)
                throw new ParsingException("An IRI designating the source to be loaded was expected.");
            String targetIRI=null;
            if (m_tokenizer.lowerCaseTokenEqualsNoType("into")) {
                nextToken();
                if (!m_tokenizer.lowerCaseTokenEqualsNoType("graph"))
                    throw new ParsingException("'GRAPH' was expected.");
                nextToken();
                targetIRI=parseIRI();
                if (targetIRI==null)
                    throw new ParsingException("An IRI designating the target graph was expected.");
            }
            return LoadUpdate.create(silent,updateType,sourceIRI,targetIRI==null ? null : TupleTableName.create(targetIRI));
        }
        else
            throw new ParsingException("Unknown token '"+m_tokenizer.getToken()+"'.");
    }

    /**
     * Constructs a new parser that reads SPARQL text from the specified input source.
     * 
     * @param prefixes
     *            The prefixes map where prefix–IRI mappings discovered by the parser are recorded (but the base is
     *            <b>not</b> automatically recorded).
     * @param inputSource
     *            The source from which the text is read.
     * @exception IOException
     *                if the input cannot be read.
     * @exception ParsingException
     *                if the first token of the input cannot be parsed.
     */
    public SPARQLParser(Prefixes prefixes,InputSource inputSource) throws IOException,ParsingException {
        // Creating the tokenizer and reading the first token sets up the one-token lookahead that
        // every parse method relies on. A ParsingException from that first token escapes the
        // constructor.
        m_prefixes=prefixes;
        m_inputSource=inputSource;
        m_tokenizer=new CommonTokenizer(m_inputSource);
        nextToken();
    }

    // Byte streams are decoded through UTF8InputSource.
    public SPARQLParser(Prefixes prefixes,InputStream inputStream) throws IOException,ParsingException {
        this(prefixes,new UTF8InputSource(inputStream));
    }

    // Character readers go through UTF16InputSource.
    public SPARQLParser(Prefixes prefixes,Reader reader) throws IOException,ParsingException {
        this(prefixes,new UTF16InputSource(reader));
    }

    // Parses exactly one statement and requires the input to end right after it. An optional
    // trailing ';' is allowed, because parseNextStatement consumes it first.
    public Statement parseSingleStatement() throws JRDFoxException,IOException {
        Statement statement=parseNextStatement();
        if (!m_tokenizer.isEOF())
            throw new JRDFoxException("Unexpected characters after the end of query or update.");
        return statement;
    }

    // For inputs holding several statements. One ';' after a statement is consumed; without it,
    // the next token stays in place for the next call.
    public Statement parseNextStatement() throws IOException,ParsingException {
        Statement statement=parseNextStatementInternal();
        if (m_tokenizer.nonSymbolTokenEquals(';'))
            nextToken();
        return statement;
    }

    // True while the tokenizer has not reached the end of input. After the last statement and its
    // optional ';', this becomes false.
    public boolean hasMoreStatements() {
        return !m_tokenizer.isEOF();
    }

    // Requires the single statement to be a Query; updates are refused with a ParsingException.
    public Query parseSingleQuery() throws JRDFoxException,IOException {
        Statement statement=parseSingleStatement();
        if (statement instanceof Query)
            return (Query)statement;
        else
            throw new ParsingException("A query (rather than an update) was expected.");
    }

    // Accepts any statement that is not a Query and returns it cast to Update.
    public Update parseSingleUpdate() throws JRDFoxException,IOException {
        Statement statement=parseSingleStatement();
        if (statement instanceof Query)
            throw new ParsingException("An update (rather than a query) was expected.");
        else
            return (Update)statement;
    }

    // Mutable two-slot holder used as an out parameter by parseTermOrPath. Its fields start null,
    // and parsePropertyList resets them between predicates.
    protected static class Pair<T1,T2> {

        T1 m_first=null;
        T2 m_second=null;

    }

    // Single-slot out-parameter holder. Helpers such as parsePathModifier, parseAscDesc and
    // parseGraphSpectification use it to return an extra result alongside their boolean or void
    // result.
    protected static class Ref<T> {

        T m_element=null;

    }

    // Separator state for parseConjunctionPatternPastOpenBrace. The three states mean: after a
    // non-triple element, after a '.', or after a triple block that still needs its '.' before
    // another triple block.
    protected static enum ParseState {
        AFTER_GENERAL,
        AFTER_DOT,
        AFTER_TRIPLE_PATTERN
        ;
    }

    // Which dataset keyword parseQueryBody accepts: none, FROM for top-level queries, or USING for
    // updates and subselects.
    protected static enum DatasetType {
        NONE,
        FROM,
        USING
        ;
    }

    // Which graph operands parseGraphSpectification allows. GIVEN allows only 'GRAPH <iri>'
    // (CREATE). GIVEN_DEFAULT adds DEFAULT and a bare IRI (ADD, MOVE, COPY).
    // GIVEN_DEFAULT_NAMED_ALL adds DEFAULT, NAMED and ALL but not a bare IRI (CLEAR, DROP).
    protected static enum GraphSpecificationVariant {
        GIVEN,
        GIVEN_DEFAULT,
        GIVEN_DEFAULT_NAMED_ALL
        ;
    }

}
