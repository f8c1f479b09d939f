/*
 * Runs the SPARQL parser end to end. Each test feeds text to a fresh parser and then casts and
 * walks the resulting statement tree. It checks selections, triple and path patterns, filters,
 * literals, solution modifiers and update templates. The two helpers keep that walking short: one
 * builds the parser and the other unwraps a group into its ordered conjuncts. The remaining tests
 * check that wrong-kind, malformed or undeclared-prefix input raises ParsingException with a
 * usable position or message.
 */
package tech.pelnevan.jrdfox.formats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.List;

import org.junit.Test;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.exceptions.ParsingException;
import tech.pelnevan.jrdfox.logic.expression.FunctionCall;
import tech.pelnevan.jrdfox.logic.expression.IRI;
import tech.pelnevan.jrdfox.logic.expression.Literal;
import tech.pelnevan.jrdfox.logic.expression.Variable;
import tech.pelnevan.jrdfox.logic.sparql.path.SequencePath;
import tech.pelnevan.jrdfox.logic.sparql.pattern.ConjunctionPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.FilterPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.PathPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.QueryPattern;
import tech.pelnevan.jrdfox.logic.sparql.pattern.TriplePattern;
import tech.pelnevan.jrdfox.logic.sparql.statement.ConstructQuery;
import tech.pelnevan.jrdfox.logic.sparql.statement.DeleteInsertUpdate;
import tech.pelnevan.jrdfox.logic.sparql.statement.QueryBody;
import tech.pelnevan.jrdfox.logic.sparql.statement.SelectQuery;
import tech.pelnevan.jrdfox.logic.sparql.statement.Statement;

public class SPARQLParserTest {
    /**
     * Namespace used both in PREFIX declarations and in expected IRIs, so the expectations follow
     * it if it changes.
     */
    protected static final String EX="http://example.org/#";

    protected static SPARQLParser parser(String text) throws Exception {
        // Each parser starts from an empty Prefixes, so every prefix in the text must be declared
        // there; the undeclared ex: case depends on this.
        return new SPARQLParser(new Prefixes(),new StringReader(text));
    }

    protected static List<QueryPattern> conjuncts(QueryPattern pattern) {
        // The cast fails unless the parser wraps a group's contents in a ConjunctionPattern, which
        // the tests expect even for a single element, as the WHERE of size one in the update test
        // shows.
        return ((ConjunctionPattern)pattern).getConjuncts();
    }

    @Test
    public void parseSingleQuery() throws Exception {
        SelectQuery query=(SelectQuery)parser(
            "PREFIX ex: <"+EX+">\n"+
            "SELECT DISTINCT ?x ?age WHERE { ?x a ex:Person ; ex:age ?age . FILTER(?age >= 18 && ?age < 65) }\n"+
            "ORDER BY DESC(?age) LIMIT 10 OFFSET 2").parseSingleQuery();
        assertTrue(query.isDistinct());
        assertEquals(2,query.getSelectionPairs().size());
        assertEquals("age",query.getSelectionPairs().get(1).getVariable().getName());
        QueryBody body=query.getQueryBody();
        // Conjuncts come out in source order: the two triples from the ';' shorthand at indexes 0
        // and 1, then the FILTER at index 2.
        List<QueryPattern> where=conjuncts(body.getWherePattern());
        TriplePattern type=(TriplePattern)where.get(0);
        assertEquals(Variable.create("x"),type.getSubject());
        // The bare keyword 'a' in predicate position is expected to become rdf:type.
        assertEquals(IRI.RDF_TYPE,type.getPredicate());
        assertEquals(IRI.create(EX+"Person"),type.getObject());
        assertEquals(IRI.create(EX+"age"),((TriplePattern)where.get(1)).getPredicate());
        FunctionCall filter=(FunctionCall)((FilterPattern)where.get(2)).getCondition();
        assertEquals("&&",filter.getFunctionName());
        // && binds looser than >= and <, so the top call is && and its first argument is the >=
        // comparison, whose second argument is 18 typed as xsd:integer.
        FunctionCall comparison=(FunctionCall)filter.getArguments().get(0);
        assertEquals(">=",comparison.getFunctionName());
        assertEquals(Literal.create("18",Literal.XSD_INTEGER),comparison.getArguments().get(1));
        assertEquals(QueryBody.SortOrder.DESCENDING,body.getOrderBy().get(0).getSortOrder());
        assertEquals(10,body.getLimit());
        assertEquals(2,body.getOffset());
    }

    @Test
    public void baseResolvesRelativeIRIsInPrefixesAndPatterns() throws Exception {
        SelectQuery query=(SelectQuery)parser("BASE <http://example.org/> PREFIX ex: <ns#> SELECT ?x WHERE { ?x ex:p <b> }").parseSingleQuery();
        TriplePattern triple=(TriplePattern)conjuncts(query.getQueryBody().getWherePattern()).get(0);
        assertEquals(IRI.create("http://example.org/ns#p"),triple.getPredicate());
        assertEquals(IRI.create("http://example.org/b"),triple.getObject());
    }

    @Test
    public void parseSingleUpdate() throws Exception {
        DeleteInsertUpdate insertData=(DeleteInsertUpdate)parser(
            "PREFIX : <"+EX+"> INSERT DATA { :a :name \"Ann\"@en ; :age 30 }").parseSingleUpdate();
        // INSERT DATA gives a DeleteInsertUpdate with an empty delete pattern; the ';' after
        // "Ann"@en yields two inserted triples sharing the subject :a.
        assertTrue(insertData.getDeletePattern().getConjuncts().isEmpty());
        List<QueryPattern> inserted=insertData.getInsertPattern().getConjuncts();
        assertEquals(2,inserted.size());
        assertEquals(Literal.createLanguageTagged("Ann","en"),((TriplePattern)inserted.get(0)).getObject());

        DeleteInsertUpdate deleteInsert=(DeleteInsertUpdate)parser(
            "PREFIX : <"+EX+"> DELETE { ?s :p ?o } INSERT { ?s :q ?o } WHERE { ?s :p ?o }").parseSingleUpdate();
        assertEquals(IRI.create(EX+"p"),((TriplePattern)deleteInsert.getDeletePattern().getConjuncts().get(0)).getPredicate());
        assertEquals(IRI.create(EX+"q"),((TriplePattern)deleteInsert.getInsertPattern().getConjuncts().get(0)).getPredicate());
        assertEquals(1,conjuncts(deleteInsert.getQueryBody().getWherePattern()).size());
    }

    @Test
    public void parseSeveralStatements() throws Exception {
        SPARQLParser parser=parser(
            "PREFIX : <"+EX+">\n"+
            "SELECT * WHERE { ?s :p ?o } ;\n"+
            "CONSTRUCT { ?s :q ?o } WHERE { ?s :p/:r ?o } ;\n"+
            "INSERT DATA { :a :p :b }");
        // Statements separated by ';' are read one per call; hasMoreStatements stays true while
        // another follows and turns false after the last.
        Statement first=parser.parseNextStatement();
        assertTrue(((SelectQuery)first).isSelectAll());
        assertTrue(parser.hasMoreStatements());
        ConstructQuery second=(ConstructQuery)parser.parseNextStatement();
        PathPattern path=(PathPattern)conjuncts(second.getQueryBody().getWherePattern()).get(0);
        // The path :p/:r yields a PathPattern holding a two-step SequencePath rather than a plain
        // triple.
        assertEquals(2,((SequencePath)path.getPath()).getPaths().size());
        assertTrue(parser.hasMoreStatements());
        assertTrue(parser.parseNextStatement() instanceof DeleteInsertUpdate);
        assertFalse(parser.hasMoreStatements());
    }

    @Test
    public void malformedStatementGivesPosition() throws Exception {
        try {
            // The group has a fourth term after the triple. On the second line, counting columns
            // from 1, ?z starts at column 26, which is where the error must point.
            parser("SELECT ?x\nWHERE { ?x <http://p> ?y ?z }").parseSingleQuery();
            fail();
        }
        catch (ParsingException e) {
            assertEquals(2,e.getLine());
            assertEquals(26,e.getColumn());
            assertTrue(e.getMessage().contains("line 2, column 26"));
        }
        // a lexical error: the string is not closed
        try {
            // The lexical error points at the quote that opens the unclosed string, at column 21,
            // not at the end of the input.
            parser("ASK { ?x <http://p> 'abc }").parseSingleQuery();
            fail();
        }
        catch (ParsingException e) {
            assertEquals(1,e.getLine());
            assertEquals(21,e.getColumn());
        }
    }

    @Test
    public void tokensThatLookAlike() throws Exception {
        // '<' as an operator and as an IRI, 'a' and 'a:' as a prefix, '^^', escapes, a keyword inside a string
        SelectQuery query=(SelectQuery)parser(
            "PREFIX a: <"+EX+">\n"+
            "SELECT ?x WHERE { ?x a a:C ; a:p \"where\\t\\\"\"^^a:t ; a:q -1.5e2 . FILTER(?x<3) }").parseSingleQuery();
        List<QueryPattern> where=conjuncts(query.getQueryBody().getWherePattern());
        assertEquals(IRI.RDF_TYPE,((TriplePattern)where.get(0)).getPredicate());
        assertEquals(IRI.create(EX+"C"),((TriplePattern)where.get(0)).getObject());
        assertEquals(Literal.create("where\t\"",EX+"t"),((TriplePattern)where.get(1)).getObject());
        // The exponent makes the number xsd:double, and the lexical form "-1.5e2" is kept
        // unchanged, sign included.
        assertEquals(Literal.create("-1.5e2",Literal.XSD_DOUBLE),((TriplePattern)where.get(2)).getObject());
        assertEquals("<",((FunctionCall)((FilterPattern)where.get(3)).getCondition()).getFunctionName());
    }

    @Test
    public void wrongKindsAndUndeclaredPrefixes() throws Exception {
        try {
            // parseSingleQuery rejects an update and names the expected kind in the message.
            parser("INSERT DATA { <http://a> <http://b> <http://c> }").parseSingleQuery();
            fail();
        }
        catch (ParsingException e) {
            assertTrue(e.getMessage().contains("query"));
        }
        try {
            // ex: is never declared, so parsing fails and the message quotes the offending
            // prefixed name.
            parser("SELECT ?x WHERE { ?x ex:p ?y }").parseSingleQuery();
            fail();
        }
        catch (ParsingException e) {
            assertTrue(e.getMessage().contains("ex:p"));
        }
        // ASK comes back as a SelectQuery that is not select-all and has no selection pairs; with
        // no VALUES clause, the values pattern is null.
        SelectQuery ask=(SelectQuery)parser("ASK { ?x <http://p> ?y }").parseSingleQuery();
        assertFalse(ask.isSelectAll());
        assertTrue(ask.getSelectionPairs().isEmpty());
        assertNull(ask.getQueryBody().getValuesPattern());
    }

}
