/*
 * Lexes text, read code point by code point from an InputSource, into a single current token;
 * callers inspect it through the getters and replace it by calling nextToken. Characters pass
 * through a lookahead buffer: peek looks ahead without consuming, and read consumes while tracking
 * the line and column of the next character. nextToken copies that position when a token starts.
 * nextToken skips whitespace and '#' comments, then picks a reader from the first one or two
 * characters. Each reader leaves either a typed token or an ERROR token whose text is a message,
 * instead of throwing for lexical problems.
 */
package tech.pelnevan.jrdfox.formats.internal;

import java.io.IOException;

/**
 * Splits SPARQL (and Turtle-like) text into tokens. The text of a token is kept in its useful form: the contents of a
 * quoted IRI or a string without the quotes and with escapes resolved, the name of a variable without '?' or '$', the label
 * of a blank node without '_:', a language tag without '@'. A lexical error gives a token of type
 * {@link TokenType#ERROR} whose text is the error message.
 */
public class CommonTokenizer {

    /**
     * Single characters that form a NON_SYMBOL token on their own; a character outside this set,
     * such as a lone '&', gives an ERROR token.
     */
    protected static final String NON_SYMBOL_CHARACTERS="{}()[].,;|/^!?*+-=<>";
    /**
     * These are tried before the single characters, so '<=' is one token rather than '<' followed
     * by '='.
     */
    protected static final String[] TWO_CHARACTER_NON_SYMBOLS={ "^^","&&","||","!=","<=",">=" };
    /**
     * Characters that may follow a backslash in a local name; readLocalName drops the backslash,
     * e.g. ex:a\,b gives 'ex:a,b'.
     */
    protected static final String LOCAL_NAME_ESCAPES="_~.-!$&'()*+,;=/?#@%";

    protected final InputSource m_inputSource;
    /**
     * Holds code points already taken from the input but not yet consumed, from m_bufferStart
     * (inclusive) to m_bufferEnd (exclusive).
     */
    protected int[] m_buffer;
    protected int m_bufferStart;
    protected int m_bufferEnd;
    /**
     * Line and column, counted from 1, of the next unconsumed character; read advances them.
     */
    protected int m_line;
    protected int m_column;
    protected TokenType m_tokenType;
    protected String m_token;
    /**
     * Copies of m_line and m_column taken after whitespace is skipped, giving the position of the
     * current token's first character.
     */
    protected int m_tokenLine;
    protected int m_tokenColumn;

    public CommonTokenizer(InputSource inputSource) {
        m_inputSource=inputSource;
        m_buffer=new int[256];
        m_line=1;
        m_column=1;
        // Before the first nextToken, isGood is false and getToken returns this message.
        m_tokenType=TokenType.ERROR;
        m_token="No token has been read.";
    }

    public TokenType getTokenType() {
        return m_tokenType;
    }

    public String getToken() {
        return m_token;
    }

    /**
     * Returns the line of the first character of the current token (starting from 1).
     */
    public int getLine() {
        return m_tokenLine;
    }

    /**
     * Returns the column of the first character of the current token (starting from 1).
     */
    public int getColumn() {
        return m_tokenColumn;
    }

    public boolean isGood() {
        return m_tokenType!=TokenType.EOF && m_tokenType!=TokenType.ERROR;
    }

    public boolean isEOF() {
        return m_tokenType==TokenType.EOF;
    }

    public boolean isQuotedIRI() {
        return m_tokenType==TokenType.QUOTED_IRI;
    }

    public boolean is_PNAME_LN() {
        return m_tokenType==TokenType.PNAME_LN;
    }

    public boolean is_PNAME_NS() {
        return m_tokenType==TokenType.PNAME_NS;
    }

    public boolean isVariable() {
        return m_tokenType==TokenType.VARIABLE;
    }

    public boolean isInteger() {
        return m_tokenType==TokenType.INTEGER;
    }

    public boolean nonSymbolTokenEquals(char c) {
        // Requires length 1, so the token '<=' does not match '<'.
        return m_tokenType==TokenType.NON_SYMBOL && m_token.length()==1 && m_token.charAt(0)==c;
    }

    public boolean nonSymbolTokenEquals(String text) {
        return m_tokenType==TokenType.NON_SYMBOL && m_token.equals(text);
    }

    public boolean nonSymbolTokenEqualsOneOf(char... characters) {
        for (char c : characters)
            if (nonSymbolTokenEquals(c))
                return true;
        return false;
    }

    /**
     * Checks whether the current token is the given keyword (given in lower case), ignoring the case of the token.
     * Only bare words are keywords: a string or an IRI with the same text is not.
     */
    public boolean lowerCaseTokenEqualsNoType(String keyword) {
        return m_tokenType==TokenType.SYMBOL && m_token.equalsIgnoreCase(keyword);
    }

    public void nextToken() throws IOException {
        skipWhitespaceAndComments();
        // The position is taken after skipping, so it belongs to the token and not to the
        // whitespace or comments before it.
        m_tokenLine=m_line;
        m_tokenColumn=m_column;
        // The order of tests matters. '<' starts an IRI only when isQuotedIRIAhead finds a closing
        // '>'; otherwise it falls through to '<' or '<='. '?' or '$' without a following name
        // character becomes a NON_SYMBOL.
        int c=peek(0);
        if (c==-1) {
            m_tokenType=TokenType.EOF;
            m_token="";
        }
        else if (c=='<' && isQuotedIRIAhead())
            readQuotedIRI();
        else if ((c=='?' || c=='$') && isVariableNameChar(peek(1))) {
            // Drops the '?' or '$', so '?x' and '$x' both give the VARIABLE text 'x'.
            read();
            StringBuilder name=new StringBuilder();
            while (isVariableNameChar(peek(0)))
                name.appendCodePoint(read());
            setToken(TokenType.VARIABLE,name.toString());
        }
        else if (c=='"' || c=='\'')
            readString();
        else if (c=='@')
            readLanguageTag();
        else if (c=='_' && peek(1)==':')
            readBlankNodeLabel();
        else if (isDigit(c) || (c=='.' && isDigit(peek(1))))
            readNumber();
        else if (c==':' || Character.isLetter(c) || c=='_')
            readNameOrSymbol();
        else {
            for (String nonSymbol : TWO_CHARACTER_NON_SYMBOLS)
                if (c==nonSymbol.charAt(0) && peek(1)==nonSymbol.charAt(1)) {
                    read();
                    read();
                    setToken(TokenType.NON_SYMBOL,nonSymbol);
                    return;
                }
            if (NON_SYMBOL_CHARACTERS.indexOf(c)>=0) {
                read();
                // The cast is exact because every character in NON_SYMBOL_CHARACTERS is ASCII.
                setToken(TokenType.NON_SYMBOL,String.valueOf((char)c));
            }
            else
                setError("Unexpected character '"+new String(Character.toChars(c))+"'.");
        }
    }

    protected void setToken(TokenType tokenType,String token) {
        m_tokenType=tokenType;
        m_token=token;
    }

    protected void setError(String message) {
        m_tokenType=TokenType.ERROR;
        m_token=message;
    }

    protected int peek(int offset) throws IOException {
        // Fills the buffer until it holds offset+1 code points or the input ends. At the end -1 is
        // returned and nothing is stored, so repeated peeks past the end keep returning -1.
        while (m_bufferEnd-m_bufferStart<=offset) {
            if (m_bufferEnd==m_buffer.length) {
                int length=m_bufferEnd-m_bufferStart;
                // Compacts in place when the live part fits in half the array, otherwise doubles
                // it. For example, with 256 slots, start 200 and end 256, the 56 live entries move
                // to the front; with start 0 all 256 are live and a 512-slot array is made.
                // System.arraycopy copes with the overlapping in-place copy.
                int[] newBuffer=length*2>m_buffer.length ? new int[m_buffer.length*2] : m_buffer;
                System.arraycopy(m_buffer,m_bufferStart,newBuffer,0,length);
                m_buffer=newBuffer;
                m_bufferStart=0;
                m_bufferEnd=length;
            }
            int c=m_inputSource.read();
            if (c==-1)
                return -1;
            m_buffer[m_bufferEnd++]=c;
        }
        return m_buffer[m_bufferStart+offset];
    }

    protected int read() throws IOException {
        int c=peek(0);
        // At end of input nothing is consumed and the position stays the same.
        if (c!=-1) {
            m_bufferStart++;
            // Columns count code points, and a '\r' counts as one column like any other character.
            if (c=='\n') {
                m_line++;
                m_column=1;
            }
            else
                m_column++;
        }
        return c;
    }

    protected void skipWhitespaceAndComments() throws IOException {
        while (true) {
            int c=peek(0);
            if (c==' ' || c=='\t' || c=='\r' || c=='\n')
                read();
            else if (c=='#') {
                // Consumes the comment up to and including the '\n'; the first read takes the '#'.
                while (c!=-1 && c!='\n')
                    c=read();
            }
            else
                return;
        }
    }

    protected static boolean isDigit(int c) {
        return c>='0' && c<='9';
    }

    protected static boolean isVariableNameChar(int c) {
        // Letters and digits in Unicode's sense, '_', and the one extra code point listed; -1 (end
        // of input) is rejected.
        return c!=-1 && (Character.isLetterOrDigit(c) || c=='_' || c==0xB7);
    }

    protected static boolean isNameChar(int c) {
        // Adds '-', which may continue a name but not start it, since readBlankNodeLabel checks
        // the first character with isVariableNameChar.
        return isVariableNameChar(c) || c=='-';
    }

    protected boolean isQuotedIRIAhead() throws IOException {
        // Looks ahead without consuming until it finds '>' (an IRI) or a character an IRI cannot
        // contain; e.g. in '?x < 3' the space after '<' makes it the less-than operator.
        for (int offset=1;;offset++) {
            int c=peek(offset);
            if (c=='>')
                return true;
            if (c==-1 || c<=0x20 || "<\"{}|^`".indexOf(c)>=0)
                return false;
        }
    }

    protected void readQuotedIRI() throws IOException {
        read();
        StringBuilder iri=new StringBuilder();
        int c;
        // The loop ends because isQuotedIRIAhead has seen a closing '>'. On a bad escape the ERROR
        // set by readCodePointEscape is kept and the rest of the IRI stays unread.
        while ((c=read())!='>') {
            if (c=='\\') {
                if (!readCodePointEscape(iri,read()))
                    return;
            }
            else
                iri.appendCodePoint(c);
        }
        setToken(TokenType.QUOTED_IRI,iri.toString());
    }

    /**
     * Reads the hexadecimal digits of \\uXXXX or \\UXXXXXXXX (the character after '\\' is given); false if this is not such an escape.
     */
    protected boolean readCodePointEscape(StringBuilder buffer,int escapeChar) throws IOException {
        // Only u (4 digits) and U (8 digits) are code point escapes; any other character,
        // including -1 at end of input, is an error.
        int digits=escapeChar=='u' ? 4 : (escapeChar=='U' ? 8 : 0);
        if (digits==0) {
            setError("Invalid escape sequence.");
            return false;
        }
        int codePoint=0;
        for (int index=0;index<digits;index++) {
            int digit=Character.digit(read(),16);
            if (digit<0) {
                setError("Invalid hexadecimal digit in an escape sequence.");
                return false;
            }
            // Accumulates in base 16, e.g. '0041' gives 0x41. Eight digits can exceed 0x10FFFF,
            // e.g. '00110000', and 'FFFFFFFF' overflows int to a negative value; both are rejected
            // below.
            codePoint=codePoint*16+digit;
        }
        if (!Character.isValidCodePoint(codePoint)) {
            setError("Invalid code point in an escape sequence.");
            return false;
        }
        buffer.appendCodePoint(codePoint);
        return true;
    }

    protected void readString() throws IOException {
        int quote=read();
        // Three equal quotes open a long string, which may contain line breaks and lone quotes;
        // two quotes followed by anything else form an empty short string.
        boolean isLong=(peek(0)==quote && peek(1)==quote);
        if (isLong) {
            read();
            read();
        }
        StringBuilder text=new StringBuilder();
        while (true) {
            int c=read();
            if (c==-1) {
                setError("Unterminated string.");
                return;
            }
            else if (c==quote) {
                if (!isLong)
                    break;
                // A quote closes a long string only as the last of three with no fourth after it.
                // So four quotes after 'ab' give the text ab followed by one quote.
                if (peek(0)==quote && peek(1)==quote && peek(2)!=quote) {
                    read();
                    read();
                    break;
                }
                text.appendCodePoint(c);
            }
            else if (!isLong && (c=='\n' || c=='\r')) {
                setError("Line break in a string.");
                return;
            }
            else if (c=='\\') {
                // Single-character escapes are mapped here; u and U go to readCodePointEscape, and
                // anything else, including end of input, ends in an ERROR token.
                int escape=read();
                switch (escape) {
                case 't':
                    text.append('\t');
                    break;
                case 'b':
                    text.append('\b');
                    break;
                case 'n':
                    text.append('\n');
                    break;
                case 'r':
                    text.append('\r');
                    break;
                case 'f':
                    text.append('\f');
                    break;
                case '"':
                case '\'':
                case '\\':
                    text.append((char)escape);
                    break;
                default:
                    if (!readCodePointEscape(text,escape))
                        return;
                }
            }
            else
                text.appendCodePoint(c);
        }
        setToken(TokenType.STRING,text.toString());
    }

    protected void readLanguageTag() throws IOException {
        read();
        StringBuilder tag=new StringBuilder();
        // Character.isLetter also accepts non-ASCII letters, so the <128 test keeps tags ASCII,
        // e.g. '@en-GB' gives 'en-GB'.
        while (Character.isLetter(peek(0)) && peek(0)<128)
            tag.appendCodePoint(read());
        if (tag.length()==0) {
            setError("Invalid language tag.");
            return;
        }
        // A '-' is taken only when a letter or digit follows, so in '@en-' the '-' is left for the
        // next token.
        while (peek(0)=='-' && Character.isLetterOrDigit(peek(1)) && peek(1)<128) {
            tag.appendCodePoint(read());
            while (Character.isLetterOrDigit(peek(0)) && peek(0)<128)
                tag.appendCodePoint(read());
        }
        setToken(TokenType.LANGTAG,tag.toString());
    }

    protected void readBlankNodeLabel() throws IOException {
        read();
        read();
        StringBuilder label=new StringBuilder();
        // The first character may not be '-' or '.'.
        if (!isVariableNameChar(peek(0))) {
            setError("Invalid blank node label.");
            return;
        }
        // A '.' is kept only when a name character follows, so in '_:b1.' the final '.' stays for
        // the next token.
        while (isNameChar(peek(0)) || (peek(0)=='.' && isNameChar(peek(1))))
            label.appendCodePoint(read());
        setToken(TokenType.BLANK_NODE_LABEL,label.toString());
    }

    protected void readNumber() throws IOException {
        StringBuilder number=new StringBuilder();
        TokenType tokenType=TokenType.INTEGER;
        while (isDigit(peek(0)))
            number.appendCodePoint(read());
        // '1.' stays the INTEGER '1' with '.' left over, while '.5' and '1.5' are DECIMAL.
        if (peek(0)=='.' && isDigit(peek(1))) {
            tokenType=TokenType.DECIMAL;
            number.appendCodePoint(read());
            while (isDigit(peek(0)))
                number.appendCodePoint(read());
        }
        int c=peek(0);
        // An exponent needs a digit, optionally after a sign: '2e+3' is a DOUBLE, while in '2e'
        // the 'e' is not read and starts the next token.
        if ((c=='e' || c=='E') && (isDigit(peek(1)) || ((peek(1)=='+' || peek(1)=='-') && isDigit(peek(2))))) {
            tokenType=TokenType.DOUBLE;
            // These two reads take the 'e' and then the sign or first digit.
            number.appendCodePoint(read());
            number.appendCodePoint(read());
            while (isDigit(peek(0)))
                number.appendCodePoint(read());
        }
        setToken(tokenType,number.toString());
    }

    protected void readNameOrSymbol() throws IOException {
        // a prefix name runs up to ':', cannot start with '_' or a digit, and cannot end with '.'
        int length=0;
        // Measured with peek only, so nothing is consumed until the kind of token is known.
        while (isNameChar(peek(length)) || (peek(length)=='.' && isNameChar(peek(length+1))))
            length++;
        // E.g. 'ex:a' measures length 2 with ':' at offset 2 and becomes a prefixed name; ':'
        // alone measures length 0 and is the empty prefix.
        if (peek(length)==':' && (length==0 || (Character.isLetter(peek(0)) && peek(0)!='_'))) {
            StringBuilder name=new StringBuilder();
            for (int index=0;index<=length;index++)
                name.appendCodePoint(read());
            if (!readLocalName(name))
                return;
            // For example, 'ex:' gives PNAME_NS and 'ex:a' gives PNAME_LN.
            setToken(name.charAt(name.length()-1)==':' ? TokenType.PNAME_NS : TokenType.PNAME_LN,name.toString());
        }
        else {
            StringBuilder symbol=new StringBuilder();
            // A symbol stops at the first character isVariableNameChar rejects, so 'foo-bar' gives
            // the symbol 'foo' followed by the NON_SYMBOL '-'.
            while (isVariableNameChar(peek(0)))
                symbol.appendCodePoint(read());
            setToken(TokenType.SYMBOL,symbol.toString());
        }
    }

    protected boolean readLocalName(StringBuilder name) throws IOException {
        // start marks where the local part begins, so a local name cannot start with '.'.
        int start=name.length();
        while (true) {
            int c=peek(0);
            if (isNameChar(c) || c==':')
                name.appendCodePoint(read());
            else if (c=='.' && name.length()>start && isLocalNameContinuation(peek(1)))
                name.appendCodePoint(read());
            else if (c=='%') {
                // Percent escapes are kept as written, e.g. '%20' stays three characters; a '%'
                // without two hex digits gives an ERROR.
                if (Character.digit(peek(1),16)<0 || Character.digit(peek(2),16)<0) {
                    setError("Invalid percent-encoding in a prefixed name.");
                    return false;
                }
                name.appendCodePoint(read());
                name.appendCodePoint(read());
                name.appendCodePoint(read());
            }
            else if (c=='\\' && peek(1)!=-1 && LOCAL_NAME_ESCAPES.indexOf(peek(1))>=0) {
                // The backslash is dropped and only the escaped character is kept.
                read();
                name.appendCodePoint(read());
            }
            else
                return true;
        }
    }

    protected static boolean isLocalNameContinuation(int c) {
        // Includes '.', so a run of dots is taken as long as each one is followed by another
        // possible name character.
        return isNameChar(c) || c==':' || c=='%' || c=='\\' || c=='.';
    }

    /**
     * SYMBOL is a bare word such as a keyword, 'a', 'true' or a function name; NON_SYMBOL is
     * punctuation or an operator of one or two characters.
     */
    public static enum TokenType {
        EOF,
        ERROR,
        VARIABLE,
        QUOTED_IRI,
        PNAME_NS,
        PNAME_LN,
        BLANK_NODE_LABEL,
        STRING,
        LANGTAG,
        INTEGER,
        DECIMAL,
        DOUBLE,
        SYMBOL,
        NON_SYMBOL
        ;
    }

}
