/*
 * Turns the tokens of a CommonTokenizer into RDF terms and SPARQL expression trees by recursive
 * descent. Each parse method starts at the current token. On success it leaves the tokenizer on
 * the first token after what it read, so methods can be chained. Advancing happens only through
 * nextToken, which also publishes the token's position so that any ParsingException created
 * afterwards carries it. Expressions are read through one method per precedence level, from
 * parseConditionalOrExpression down to parsePrimaryExpression, each calling the next tighter level
 * for its operands. m_tokenizer must be set before any parse method runs, and m_prefixes before a
 * prefixed name is read; m_baseIRI may stay null.
 */
package tech.pelnevan.jrdfox.formats.internal;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.exceptions.ParsingException;
import tech.pelnevan.jrdfox.logic.expression.AggregateCall;
import tech.pelnevan.jrdfox.logic.expression.BlankNode;
import tech.pelnevan.jrdfox.logic.expression.ExistenceExpression;
import tech.pelnevan.jrdfox.logic.expression.Expression;
import tech.pelnevan.jrdfox.logic.expression.FunctionCall;
import tech.pelnevan.jrdfox.logic.expression.IRI;
import tech.pelnevan.jrdfox.logic.expression.Literal;
import tech.pelnevan.jrdfox.logic.expression.Term;
import tech.pelnevan.jrdfox.logic.expression.Variable;
import tech.pelnevan.jrdfox.logic.sparql.pattern.QueryPattern;

/**
 * The base of the parsers: it reads terms, IRIs (with prefixes and the base), variables, prefix declarations, and
 * SPARQL expressions from the tokens of {@link #m_tokenizer}.
 */
public abstract class AbstractParser {

    /**
     * Upper-case names, because parseBuiltInCall upper-cases the symbol before looking it up, so
     * 'count' and 'Count' also reach parseAggregate.
     */
    protected static final List<String> AGGREGATE_NAMES=Arrays.asList("COUNT","SUM","MIN","MAX","AVG","SAMPLE","GROUP_CONCAT");
    /**
     * Operators accepted between two additive expressions; parseRelationalExpression takes at most
     * one, so in '1 < 2 < 3' the second '<' is left for the caller.
     */
    protected static final List<String> RELATIONAL_OPERATORS=Arrays.asList("=","!=","<",">","<=",">=");

    /**
     * Source of tokens; its current token is the parse position shared by every method here.
     */
    protected CommonTokenizer m_tokenizer;
    /**
     * Used by parseIRI to expand PNAME_LN and PNAME_NS tokens; an undeclared prefix is reported as
     * a ParsingException.
     */
    protected Prefixes m_prefixes;
    protected URI m_baseIRI;

    /**
     * Called when a prefix declaration has been read.
     */
    protected abstract void prefixMappingParsed(String prefix,String iri) throws ParsingException;

    /**
     * Reads the group pattern of EXISTS or NOT EXISTS.
     */
    protected abstract QueryPattern parseExistenceExpressionArgument() throws ParsingException,IOException;

    /**
     * Moves to the next token; a lexical error becomes a {@link ParsingException}.
     */
    protected void nextToken() throws ParsingException,IOException {
        m_tokenizer.nextToken();
        // The position is published before the error check, so the ParsingException thrown just
        // below, and any thrown by callers before the next token, reports this token's line and
        // column.
        ParsingException.setCurrentPosition(m_tokenizer.getLine(),m_tokenizer.getColumn());
        if (m_tokenizer.getTokenType()==CommonTokenizer.TokenType.ERROR)
            throw new ParsingException(m_tokenizer.getToken());
    }

    /**
     * Checks whether the current token starts a resource (that is, a term other than a variable).
     */
    protected boolean isResource() {
        switch (m_tokenizer.getTokenType()) {
        case QUOTED_IRI:
        case PNAME_LN:
        case PNAME_NS:
        case BLANK_NODE_LABEL:
        case STRING:
        case INTEGER:
        case DECIMAL:
        case DOUBLE:
            return true;
        case SYMBOL:
            // Only 'a', 'true' and 'false' count as resource symbols; keywords and function names
            // do not.
            return isResourceSymbol();
        default:
            return false;
        }
    }

    protected boolean isResourceSymbol() {
        String token=m_tokenizer.getToken();
        // 'a' must be lower case, while the boolean words match in any case, e.g. 'TRUE'.
        return token.equals("a") || token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false");
    }

    /**
     * Reads a variable, an IRI, a blank node, or a literal.
     */
    protected Term parseTerm() throws ParsingException,IOException {
        switch (m_tokenizer.getTokenType()) {
        case VARIABLE:
            return parseVariable();
        case QUOTED_IRI:
        case PNAME_LN:
        case PNAME_NS:
            // parseIRI cannot return null here, because the token type is one it accepts.
            return IRI.create(parseIRI());
        case BLANK_NODE_LABEL:
            {
                BlankNode blankNode=BlankNode.create(m_tokenizer.getToken());
                nextToken();
                return blankNode;
            }
        case STRING:
            return parseStringLiteral();
        case INTEGER:
        case DECIMAL:
        case DOUBLE:
            // The number itself is unsigned; a sign arrives as a separate NON_SYMBOL token,
            // handled in the case below.
            return parseNumericLiteral("");
        case SYMBOL:
            if (m_tokenizer.getToken().equals("a")) {
                nextToken();
                return IRI.RDF_TYPE;
            }
            else if (isResourceSymbol()) {
                // The lexical form is lower-cased, so 'TRUE' gives the boolean literal with
                // lexical form 'true'.
                Literal literal=Literal.create(m_tokenizer.getToken().toLowerCase(),Literal.XSD_BOOLEAN);
                nextToken();
                return literal;
            }
            break;
        case NON_SYMBOL:
            // A sign token followed by a number forms one literal, e.g. '-' then '5' give the
            // integer literal '-5'; if no number follows, parseNumericLiteral throws.
            if (m_tokenizer.nonSymbolTokenEquals('+') || m_tokenizer.nonSymbolTokenEquals('-')) {
                String sign=m_tokenizer.getToken();
                nextToken();
                return parseNumericLiteral(sign);
            }
            break;
        default:
            break;
        }
        // Reached for other symbols, for non-symbols other than a sign, and for tokens such as
        // LANGTAG or EOF.
        throw new ParsingException("A term was expected, but '"+m_tokenizer.getToken()+"' was found.");
    }

    protected Literal parseNumericLiteral(String sign) throws ParsingException,IOException {
        String datatypeIRI;
        switch (m_tokenizer.getTokenType()) {
        case INTEGER:
            datatypeIRI=Literal.XSD_INTEGER;
            break;
        case DECIMAL:
            datatypeIRI=Literal.XSD_DECIMAL;
            break;
        case DOUBLE:
            datatypeIRI=Literal.XSD_DOUBLE;
            break;
        default:
            throw new ParsingException("A number was expected.");
        }
        // The datatype follows the tokenizer's classification, e.g. the DOUBLE token '1.5e3' gives
        // an xsd:double literal; the sign is prepended to the lexical form unchanged.
        Literal literal=Literal.create(sign+m_tokenizer.getToken(),datatypeIRI);
        nextToken();
        return literal;
    }

    protected Literal parseStringLiteral() throws ParsingException,IOException {
        String lexicalForm=m_tokenizer.getToken();
        nextToken();
        // A language tag and a datatype are alternatives: after a tag, a following '^^' is left
        // for the caller.
        if (m_tokenizer.getTokenType()==CommonTokenizer.TokenType.LANGTAG) {
            String languageTag=m_tokenizer.getToken();
            nextToken();
            return Literal.createLanguageTagged(lexicalForm,languageTag);
        }
        else if (m_tokenizer.nonSymbolTokenEquals("^^")) {
            nextToken();
            // parseIRI returns null without advancing when the token after '^^' is not an IRI, and
            // that case is reported here.
            String datatypeIRI=parseIRI();
            if (datatypeIRI==null)
                throw new ParsingException("A datatype IRI was expected after '^^'.");
            return Literal.create(lexicalForm,datatypeIRI);
        }
        else
            return Literal.create(lexicalForm,Literal.XSD_STRING);
    }

    /**
     * Reads an IRI written as &lt;IRI&gt;, as a prefixed name, or as 'a' (for rdf:type). If the current token is none of
     * these, returns <code>null</code> and stays at the token.
     */
    protected String parseIRI() throws ParsingException,IOException {
        String iri;
        switch (m_tokenizer.getTokenType()) {
        case QUOTED_IRI:
            iri=m_tokenizer.getToken();
            // URI.resolve returns an absolute IRI unchanged; text that is not valid URI syntax
            // makes it throw IllegalArgumentException rather than ParsingException.
            if (m_baseIRI!=null)
                iri=m_baseIRI.resolve(iri).toString();
            break;
        case PNAME_LN:
        case PNAME_NS:
            // The prefix is the text up to and including the first ':', e.g. 'ex:a' looks up 'ex:'
            // and appends 'a' to its IRI.
            iri=m_prefixes.expandPrefixedName(m_tokenizer.getToken());
            if (iri==null)
                throw new ParsingException("The prefix of '"+m_tokenizer.getToken()+"' has not been declared.");
            break;
        case SYMBOL:
            if (!m_tokenizer.getToken().equals("a"))
                return null;
            iri=IRI.RDF_TYPE.getIRI();
            break;
        default:
            return null;
        }
        // The tokenizer advances only after a match, so a null result leaves it on the same token.
        nextToken();
        return iri;
    }

    protected Variable parseVariable() throws ParsingException,IOException {
        if (!m_tokenizer.isVariable())
            throw new ParsingException("A variable was expected, but '"+m_tokenizer.getToken()+"' was found.");
        Variable variable=Variable.create(m_tokenizer.getToken());
        nextToken();
        return variable;
    }

    /**
     * Reads 'PREFIX p: &lt;IRI&gt;' (the current token is 'PREFIX').
     */
    protected void parsePrefixMapping() throws ParsingException,IOException {
        // Skips the 'PREFIX' keyword, which the caller has already recognised.
        nextToken();
        if (!m_tokenizer.is_PNAME_NS())
            throw new ParsingException("A prefix name of the form 'p:' was expected.");
        String prefix=m_tokenizer.getToken();
        nextToken();
        if (!m_tokenizer.isQuotedIRI())
            throw new ParsingException("A prefix IRI of the form <IRI> was expected.");
        // The IRI is handed over as written; recording the mapping in m_prefixes, if wanted, is up
        // to prefixMappingParsed.
        prefixMappingParsed(prefix,m_tokenizer.getToken());
        nextToken();
    }

    protected Expression parseConditionalOrExpression() throws ParsingException,IOException {
        // The loop builds a left-nested tree: 'A || B || C' becomes ||(||(A,B),C).
        Expression result=parseConditionalAndExpression();
        while (m_tokenizer.nonSymbolTokenEquals("||")) {
            nextToken();
            result=FunctionCall.create("||",Arrays.asList(result,parseConditionalAndExpression()));
        }
        return result;
    }

    protected Expression parseConditionalAndExpression() throws ParsingException,IOException {
        Expression result=parseRelationalExpression();
        while (m_tokenizer.nonSymbolTokenEquals("&&")) {
            nextToken();
            result=FunctionCall.create("&&",Arrays.asList(result,parseRelationalExpression()));
        }
        return result;
    }

    protected Expression parseRelationalExpression() throws ParsingException,IOException {
        Expression left=parseAdditiveExpression();
        // Operators must be NON_SYMBOL tokens, so a string literal with the text '=' is not an
        // operator; '<=' is one token because the tokenizer matches two-character operators first.
        if (m_tokenizer.getTokenType()==CommonTokenizer.TokenType.NON_SYMBOL && RELATIONAL_OPERATORS.contains(m_tokenizer.getToken())) {
            String operator=m_tokenizer.getToken();
            nextToken();
            return FunctionCall.create(operator,Arrays.asList(left,parseAdditiveExpression()));
        }
        // A bare 'not' here can only start NOT IN; lowerCaseTokenEqualsNoType matches SYMBOL
        // tokens in any case.
        boolean negated=m_tokenizer.lowerCaseTokenEqualsNoType("not");
        if (negated)
            nextToken();
        if (m_tokenizer.lowerCaseTokenEqualsNoType("in")) {
            nextToken();
            List<Expression> arguments=new ArrayList<>();
            // The tested value becomes the first argument, e.g. '?x NOT IN (1, 2)' gives NOT
            // IN(?x, 1, 2).
            arguments.add(left);
            // DISTINCT is not allowed in an IN list.
            parseArgumentList(arguments,false);
            return FunctionCall.create(negated ? "NOT IN" : "IN",arguments);
        }
        else if (negated)
            throw new ParsingException("'IN' expected after 'NOT'.");
        return left;
    }

    protected Expression parseAdditiveExpression() throws ParsingException,IOException {
        Expression result=parseMultiplicativeExpression();
        // Left-associative: '1 - 2 - 3' gives -(-(1,2),3), that is (1-2)-3.
        while (m_tokenizer.nonSymbolTokenEquals('+') || m_tokenizer.nonSymbolTokenEquals('-')) {
            String operator=m_tokenizer.getToken();
            nextToken();
            result=FunctionCall.create(operator,Arrays.asList(result,parseMultiplicativeExpression()));
        }
        return result;
    }

    protected Expression parseMultiplicativeExpression() throws ParsingException,IOException {
        Expression result=parseUnaryExpression();
        while (m_tokenizer.nonSymbolTokenEquals('*') || m_tokenizer.nonSymbolTokenEquals('/')) {
            String operator=m_tokenizer.getToken();
            nextToken();
            result=FunctionCall.create(operator,Arrays.asList(result,parseUnaryExpression()));
        }
        return result;
    }

    /**
     * Reads a primary expression with the prefix operators '!', '+' and '-' (these give one-argument calls).
     */
    protected Expression parseUnaryExpression() throws ParsingException,IOException {
        // This runs before parsePrimaryExpression, so inside expressions '-5' becomes the call
        // -(5), not the signed literal that parseTerm builds. The recursion handles stacked
        // operators, e.g. '!!?x' gives !(!(?x)).
        if (m_tokenizer.nonSymbolTokenEqualsOneOf('!','+','-')) {
            String operator=m_tokenizer.getToken();
            nextToken();
            return FunctionCall.create(operator,Collections.singletonList(parseUnaryExpression()));
        }
        return parsePrimaryExpression();
    }

    protected Expression parsePrimaryExpression() throws ParsingException,IOException {
        // Brackets reset precedence: the inner text is read from the lowest level.
        if (m_tokenizer.nonSymbolTokenEquals('(')) {
            nextToken();
            Expression expression=parseConditionalOrExpression();
            if (!m_tokenizer.nonSymbolTokenEquals(')'))
                throw new ParsingException("')' expected at the end of a bracketed expression.");
            nextToken();
            return expression;
        }
        switch (m_tokenizer.getTokenType()) {
        case VARIABLE:
            return parseVariable();
        case QUOTED_IRI:
        case PNAME_LN:
        case PNAME_NS:
            {
                // An IRI directly followed by '(' is a call of the function it names, e.g.
                // 'ex:f(?x)' gives a FunctionCall named by the expanded IRI; only here is DISTINCT
                // accepted in the list.
                String iri=parseIRI();
                if (!m_tokenizer.nonSymbolTokenEquals('('))
                    return IRI.create(iri);
                List<Expression> arguments=new ArrayList<>();
                parseArgumentList(arguments,true);
                return FunctionCall.create(iri,arguments);
            }
        case SYMBOL:
            // 'true' and 'false' become boolean literals; every other symbol, including 'a', is
            // read as a built-in function name.
            if (isResourceSymbol() && !m_tokenizer.getToken().equals("a"))
                return parseTerm();
            return parseBuiltInCall();
        default:
            // Covers blank nodes, strings and numbers; '+' or '-' never gets here because
            // parseUnaryExpression consumes it first.
            if (isResource())
                return parseTerm();
            throw new ParsingException("An expression was expected, but '"+m_tokenizer.getToken()+"' was found.");
        }
    }

    /**
     * Reads a call of a built-in function, of an aggregate, or EXISTS/NOT EXISTS (the current token is a symbol).
     */
    protected Expression parseBuiltInCall() throws ParsingException,IOException {
        // Upper-cased once, so names compare and are stored case-insensitively, e.g. 'str(?x)'
        // gives a call named STR.
        String name=m_tokenizer.getToken().toUpperCase();
        if (name.equals("EXISTS") || name.equals("NOT")) {
            nextToken();
            if (name.equals("NOT")) {
                if (!m_tokenizer.lowerCaseTokenEqualsNoType("exists"))
                    throw new ParsingException("'EXISTS' expected after 'NOT'.");
                nextToken();
            }
            // The flag is true for EXISTS and false for NOT EXISTS; the group pattern is read from
            // the current token.
            return ExistenceExpression.create(name.equals("EXISTS"),parseExistenceExpressionArgument());
        }
        nextToken();
        // The '(' is checked but not consumed, because both parseAggregate and parseArgumentList
        // start at it.
        if (!m_tokenizer.nonSymbolTokenEquals('('))
            throw new ParsingException("'(' expected after the function '"+name+"'.");
        if (AGGREGATE_NAMES.contains(name))
            return parseAggregate(name);
        List<Expression> arguments=new ArrayList<>();
        parseArgumentList(arguments,false);
        return FunctionCall.create(name,arguments);
    }

    /**
     * Reads '(' [DISTINCT] [expression (',' expression)*] ')' and adds the expressions to the list.
     */
    protected void parseArgumentList(List<Expression> arguments,boolean distinctAllowed) throws ParsingException,IOException {
        if (!m_tokenizer.nonSymbolTokenEquals('('))
            throw new ParsingException("'(' expected at the start of an argument list.");
        nextToken();
        // DISTINCT is skipped, and nothing in the argument list records it.
        if (distinctAllowed && m_tokenizer.lowerCaseTokenEqualsNoType("distinct"))
            nextToken();
        // An immediate ')' gives an empty list, e.g. 'NOW()'.
        if (!m_tokenizer.nonSymbolTokenEquals(')')) {
            arguments.add(parseConditionalOrExpression());
            while (m_tokenizer.nonSymbolTokenEquals(',')) {
                nextToken();
                arguments.add(parseConditionalOrExpression());
            }
        }
        // A trailing comma fails before this point, because the expression read after ',' rejects
        // ')'.
        if (!m_tokenizer.nonSymbolTokenEquals(')'))
            throw new ParsingException("')' expected at the end of an argument list.");
        nextToken();
    }

    protected Expression parseAggregate(String name) throws ParsingException,IOException {
        // Consumes the '(' that parseBuiltInCall left in place.
        nextToken();
        boolean distinct=m_tokenizer.lowerCaseTokenEqualsNoType("distinct");
        if (distinct)
            nextToken();
        List<Expression> arguments=new ArrayList<>();
        // '*' is accepted only for COUNT: 'COUNT(*)' and 'COUNT(DISTINCT *)' both leave the
        // argument list empty.
        if (name.equals("COUNT") && m_tokenizer.nonSymbolTokenEquals('*'))
            nextToken();
        else
            arguments.add(parseConditionalOrExpression());
        // Stays null unless GROUP_CONCAT has a SEPARATOR clause, e.g. GROUP_CONCAT(?x ;
        // SEPARATOR=', ') sets it to ', '.
        String separator=null;
        if (name.equals("GROUP_CONCAT") && m_tokenizer.nonSymbolTokenEquals(';')) {
            nextToken();
            if (!m_tokenizer.lowerCaseTokenEqualsNoType("separator"))
                throw new ParsingException("'SEPARATOR' expected.");
            nextToken();
            if (!m_tokenizer.nonSymbolTokenEquals('='))
                throw new ParsingException("'=' expected after 'SEPARATOR'.");
            nextToken();
            if (m_tokenizer.getTokenType()!=CommonTokenizer.TokenType.STRING)
                throw new ParsingException("A string expected after 'SEPARATOR='.");
            separator=m_tokenizer.getToken();
            nextToken();
        }
        if (!m_tokenizer.nonSymbolTokenEquals(')'))
            throw new ParsingException("')' expected at the end of the aggregate '"+name+"'.");
        nextToken();
        return AggregateCall.create(name,distinct,arguments,separator);
    }

    /**
     * Reads a constraint: a bracketed expression, a built-in call, or a function call.
     */
    protected Expression parseConstraintExpression() throws ParsingException,IOException {
        // A bracketed constraint is read as a primary expression, which parses its contents with
        // full precedence.
        if (m_tokenizer.nonSymbolTokenEquals('('))
            return parsePrimaryExpression();
        // Resource symbols ('a', 'true', 'false') are excluded here, so they fall through to the
        // error below.
        if (m_tokenizer.getTokenType()==CommonTokenizer.TokenType.SYMBOL && !isResourceSymbol())
            return parseBuiltInCall();
        if (m_tokenizer.isQuotedIRI() || m_tokenizer.is_PNAME_LN() || m_tokenizer.is_PNAME_NS()) {
            Expression expression=parsePrimaryExpression();
            // A bare IRI parses without error but is rejected here, and the tokens already
            // consumed are not given back.
            if (expression instanceof FunctionCall)
                return expression;
        }
        throw new ParsingException("A constraint (a bracketed expression or a function call) was expected.");
    }

}
