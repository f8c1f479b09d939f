package org.semanticweb.kaon2.util.http;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents the parameters of an HTTP header such as
 * <code>Content-Type</code>.
 */
public class HeaderParameters {
    /**
     * The tokens that are present before the first parameter.
     */
    protected final List<String> m_tokens;

    /**
     * The parameters in this class.
     */
    protected final Map<String, String> m_parameters;

    /**
     * Construct parameters with no tokens and no parameters.
     */
    public HeaderParameters() {
        // A list keeps the tokens in the order they appeared.
        m_tokens = new ArrayList<String>();
        m_parameters = new HashMap<String, String>();
    }

    /**
     * Construct parameters from a header value.
     *
     * @param value the header value
     * @throws java.io.IOException if the header value cannot be parsed
     */
    public HeaderParameters(String value) throws IOException {
        this();

        // An empty value gives no tokens and no parameters.
        StreamTokenizer tokenizer = new StreamTokenizer(new StringReader(value));
        // resetSyntax drops the default number, comment and quote handling, so '/' and digits are
        // not treated specially. Control characters, space and DEL separate tokens; everything
        // from '!' up is a word character. The separator and quote calls must come after
        // wordChars, since that range covers them.
        tokenizer.resetSyntax();
        tokenizer.whitespaceChars(0, ' ');
        tokenizer.whitespaceChars(127, 127);
        tokenizer.wordChars('!', 0xFFFF);
        // A quoted string comes back with type '"' and its text, without the quotes, in sval.
        tokenizer.quoteChar('\"');
        tokenizer.ordinaryChar('(');
        tokenizer.ordinaryChar(')');
        tokenizer.ordinaryChar('<');
        tokenizer.ordinaryChar('>');
        tokenizer.ordinaryChar('@');
        tokenizer.ordinaryChar(',');
        tokenizer.ordinaryChar(';');
        tokenizer.ordinaryChar(':');
        tokenizer.ordinaryChar('\\');
        tokenizer.ordinaryChar('/');
        tokenizer.ordinaryChar('[');
        tokenizer.ordinaryChar(']');
        tokenizer.ordinaryChar('?');
        tokenizer.ordinaryChar('=');
        tokenizer.ordinaryChar('{');
        tokenizer.ordinaryChar('}');

        tokenizer.nextToken();
        boolean inTokens = true;
        // Tokens before the first ';' are collected, and separators are kept as one-character
        // strings. For example, "text/html; charset=utf-8" gives the tokens "text", "/", "html"
        // and the parameter charset=utf-8.
        while (tokenizer.ttype != StreamTokenizer.TT_EOF && inTokens) {
            if (tokenizer.ttype == ';') {
                inTokens = false;
            } else if ((tokenizer.ttype != StreamTokenizer.TT_WORD) && (tokenizer.ttype != '\"')) {
                m_tokens.add(String.valueOf((char) tokenizer.ttype));
            } else {
                m_tokens.add(tokenizer.sval);
            }
            tokenizer.nextToken();
        }
        if (!inTokens) {
            while (tokenizer.ttype != StreamTokenizer.TT_EOF) {
                // Each parameter must be an unquoted name, then '=', then a word or quoted value.
                if (tokenizer.ttype != StreamTokenizer.TT_WORD)
                    throw new IOException("Invalid parameter.");
                String name = tokenizer.sval;
                tokenizer.nextToken();
                if (tokenizer.ttype != '=')
                    throw new IOException("Invalid parameter.");
                tokenizer.nextToken();
                if ((tokenizer.ttype != StreamTokenizer.TT_WORD) && (tokenizer.ttype != '\"'))
                    throw new IOException("Invalid parameter.");
                String param = tokenizer.sval;
                // A repeated name keeps the later value.
                m_parameters.put(name, param);
                // The ';' between parameters is optional, so "a=b c=d" is accepted, and so is a
                // trailing ';'.
                tokenizer.nextToken();
                // Parameters are separated by semicolons.
                if (tokenizer.ttype == ';')
                    tokenizer.nextToken();
            }
        }
    }

    /**
     * Return the value of the parameter of the given name or <code>null</code>
     * if there is no such parameter.
     *
     * @param name the name of the parameter to return
     * @return the value of the parameter of the given name or <code>null</code>
     *         if there is no such parameter
     */
    public String getParameter(String name) {
        return m_parameters.get(name);
    }

    /**
     * Return the number of tokens present before the first parameter.
     * For example, for the parameters <code>a; a=b; b=c</code> this method
     * will return the number 1.
     *
     * @return the number of tokens present before the first parameter
     */
    public int getNumberOfTokens() {
        return m_tokens.size();
    }

    /**
     * Return the token specified by the <code>index</code> parameter --
     * as a rule, the first tokens are returned first.
     *
     * @param index the index of the token to retrieve
     * @return the token specified by the <code>index</code> parameter
     */
    public String getToken(int index) {
        return m_tokens.get(index);
    }

}
