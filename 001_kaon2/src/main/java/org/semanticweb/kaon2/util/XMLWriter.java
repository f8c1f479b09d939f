package org.semanticweb.kaon2.util;

import java.io.PrintWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.Stack;

import org.semanticweb.kaon2.api.Namespaces;

/**
 * A helper class for XML writing with pretty-printing and support for namespaces. Unless printing something immediately after starting or closing an element,
 * the writer should normally start a new line and indent the element by calling println() followed by indent() first.
 */
public class XMLWriter {
    protected PrintWriter m_output;
    protected String m_encoding;
    protected Namespaces m_namespacesForAttributeValues;
    protected Namespaces m_namespacesForElements;
    protected int m_indentation;
    protected URI m_baseURI;

    protected Stack<String> m_openTagNames;
    protected Stack<Integer> m_openTagIndentation;
    protected Stack<Boolean> m_closeTagIndentation;

    protected static enum StreamPosition {
        IN_TAG_BODY, IN_TAG_BODY_START_LINE, IN_TAG_ATTRIBUTES, IN_TAG_ATTRIBUTES_AFTER_WS
    };

    protected StreamPosition m_currentStreamPosition;

    public XMLWriter(Writer writer, String encoding, Namespaces namespacesForAttributeValues, Namespaces namespacesForElements) {
        // PrintWriter reports write failures only through checkError(), never by throwing.
        m_output = new PrintWriter(writer);
        m_encoding = encoding;
        m_namespacesForAttributeValues = namespacesForAttributeValues;
        m_namespacesForElements = namespacesForElements;
        m_baseURI = null;
        m_openTagNames = new Stack<String>();
        m_openTagIndentation = new Stack<Integer>();
        m_closeTagIndentation = new Stack<Boolean>();
        // Starts at a line beginning, so the XML and document declarations are allowed. The first
        // indented tag also gets no leading blank line.
        m_currentStreamPosition = StreamPosition.IN_TAG_BODY_START_LINE;
    }

    /**
     * @return the namespaces used for attribute values
     */
    public Namespaces getNamespacesForAttributeValues() {
        return m_namespacesForAttributeValues;
    }

    /**
     * @return the namespaces used for XML elements
     */
    public Namespaces getNamespacesForElements() {
        return m_namespacesForElements;
    }

    /**
     * Sets the base URI used when writing attributes.
     * 
     * @param baseURI the base URI
     */
    public void setBaseURI(String baseURI) {
        if (baseURI == null) m_baseURI = null;
        else {
            try {
                // On a syntax error the previous base URI stays in effect.
                m_baseURI = new URI(baseURI);
            } catch (URISyntaxException e) {
            }
        }
    }

    /**
     * Tests if the given name (which may be abbreviated) can be used as element name.
     * 
     * @param name the element name to be tested
     * @return true if the given name can be used as an element name.
     */
    public boolean canUseAsElementName(String name) {
        // The check applies to the abbreviated form, i.e. the name as it would actually be
        // written.
        name = m_namespacesForElements.abbreviateAsNamespace(name);

        if (name.length() == 0) return false;

        char ch = name.charAt(0);
        // XML names must start with a letter, '_' or ':'. Digits, '.' and '-' are allowed only
        // after the first character.
        if (!Character.isLetter(ch) && ch != '_' && ch != ':') return false;

        for (int i = 1; i < name.length(); i++) {
            ch = name.charAt(i);
            if (!Character.isLetterOrDigit(ch) && ch != '.' && ch != '-' && ch != '_' && ch != ':') return false;
        }

        return true;
    }

    /**
     * Prints the XML declaration.
     */
    public void printXMLDeclaration() {
        // printXMLDeclaration ends with a line break and leaves the state unchanged, so a document
        // declaration may follow directly.
        if (m_currentStreamPosition != StreamPosition.IN_TAG_BODY_START_LINE) throw new IllegalStateException("Cannot print XML declaration at this position.");

        m_output.print("<?xml version=\"1.0\" encoding=\"");
        m_output.print(m_encoding);
        m_output.println("\"?>");
    }

    /**
     * Prints the document declaration with the given name of the root element.
     * 
     * @param documentName the name of the root element
     */
    public void printDocumentDeclaration(String documentName) {
        if (m_currentStreamPosition != StreamPosition.IN_TAG_BODY_START_LINE) throw new IllegalStateException("Cannot print document declaration at this position.");

        m_output.print("<!DOCTYPE ");
        m_output.print(documentName);

        boolean firstEntity = true;
        for (Iterator<String> iterator = m_namespacesForAttributeValues.prefixes(); iterator.hasNext();) {
            String prefix = iterator.next();
            String namespace = m_namespacesForAttributeValues.getNamespaceForPrefix(prefix);

            // handle base URI
            boolean usePrefix = true;
            if (m_baseURI != null) {
                try {
                    URI uri = new URI(namespace);
                    // relativize returns the URI unchanged when it is not under the base. A
                    // changed result means the namespace lies under the base, so no entity is
                    // declared for it.
                    if (!m_baseURI.relativize(uri).equals(uri)) usePrefix = false;
                } catch (URISyntaxException e) {
                }
            }

            if (usePrefix) {
                if (firstEntity) {
                    firstEntity = false;
                    // The internal subset bracket is opened only when the first entity is written,
                    // so a DOCTYPE without entities has no empty "[]".
                    m_output.println(" [");
                }

                m_output.print("    <!ENTITY ");
                m_output.print(prefix);
                m_output.print(" '");
                m_output.print(namespace);
                m_output.println("'>");
            }
        }

        if (!firstEntity) m_output.print("]");
        m_output.println(">");
    }

    /**
     * Prints declarations of all namespaces that are used for XML elements, both the default namespace and abbreviated namespaces.
     */
    public void printNamespaceDeclarations() {
        // Each declaration goes on its own indented line inside the open tag. The default
        // namespace is written first.
        if (m_currentStreamPosition != StreamPosition.IN_TAG_ATTRIBUTES && m_currentStreamPosition != StreamPosition.IN_TAG_ATTRIBUTES_AFTER_WS) throw new IllegalStateException("Cannot print namespaces unless in tag attributes.");

        if (m_namespacesForElements.getDefaultNamespace() != null) {
            m_output.println();
            indent();
            printAttributeRaw("xmlns", m_namespacesForElements.getDefaultNamespace());
        }

        for (Iterator<String> iterator = m_namespacesForElements.prefixes(); iterator.hasNext();) {
            String prefix = iterator.next();
            String namespace = m_namespacesForElements.getNamespaceForPrefix(prefix);

            m_output.println();
            indent();
            printAttributeRaw("xmlns:" + prefix, namespace);
        }
    }

    /**
     * Prints an xml:base attribute if a base URI has been set, otherwise this does nothing.
     */
    public void printXMLBase() {
        if (m_baseURI != null) printAttributeRaw("xml:base", m_baseURI.toString());
    }

    /**
     * Relativizes a URI against the base URI.
     * 
     * @param uri the URI to be relativized
     * @return the relativized URI, or <code>uri</code> if no base URI has been set
     */
    public String relativize(String uri) {
        if (m_baseURI != null) {
            try {
                // Returns the input unchanged if it cannot be parsed or does not lie under the
                // base.
                return m_baseURI.relativize(new URI(uri)).toString();
            } catch (URISyntaxException e) {
                return uri;
            }
        }
        else return uri;
    }

    /**
     * Starts a new element. An element started with this method should normally be closed with closeLastTag() in the same line that it was started.
     * 
     * @param qualifiedName the element name
     */
    public void openTagInline(String qualifiedName) {
        int index = Namespaces.guessNamespaceEnd(qualifiedName);

        // The character at index belongs to the namespace part, and the local name is the rest. A
        // negative index means no namespace.
        if (index < 0) openTagInline(null, qualifiedName);
        else openTagInline(qualifiedName.substring(0, index + 1), qualifiedName.substring(index + 1));
    }

    /**
     * Starts a new element. An element started with this method should normally be closed with closeLastTag() in the same line that it was started.
     * 
     * @param namespace the namespace of the element
     * @param localName the local name of the element
     */
    public void openTagInline(String namespace, String localName) {
        ensureTagBody();

        m_output.print('<');
        String tagName = m_namespacesForElements.abbreviateAsNamespace(namespace, localName);
        m_output.print(tagName);

        m_openTagNames.push(tagName);
        // -1 marks an inline tag. It did not change the indentation, so closeLastTag leaves the
        // indentation as it is.
        m_openTagIndentation.push(-1);
        m_closeTagIndentation.push(false);

        m_currentStreamPosition = StreamPosition.IN_TAG_ATTRIBUTES;
    }

    /**
     * Starts a new element. An element started with this method should be closed with closeLastTag().
     * 
     * @param qualifiedName the element name
     * @param closeIndented if true then the closing tag for the element will be preceded by a new line and indentation,
     *          otherwise it will be in the same line as the last inner tag, it if exists, or in the same line as the opening tag 
     */
    public void openTagIndent(String qualifiedName, boolean closeIndented) {
        int index = Namespaces.guessNamespaceEnd(qualifiedName);

        // The split follows the same rule as openTagInline.
        if (index < 0) openTagIndent(null, qualifiedName, closeIndented);
        else openTagIndent(qualifiedName.substring(0, index + 1), qualifiedName.substring(index + 1), closeIndented);
    }

    /**
     * Starts a new element. An element started with this method should be closed with closeLastTag().
     * 
     * @param namespace the namespace of the element
     * @param localName the local name of the element
     * @param closeIndented if true then the closing tag for the element will be preceded by a new line and indentation,
     *          otherwise it will be in the same line as the last inner tag, it if exists, or in the same line as the opening tag 
     */
    public void openTagIndent(String namespace, String localName, boolean closeIndented) {
        ensureTagBodyNewLine();
        indent();

        m_output.print('<');
        String tagName = m_namespacesForElements.abbreviateAsNamespace(namespace, localName);
        m_output.print(tagName);

        m_openTagNames.push(tagName);
        // Pushes the level before increaseIndent, so closing restores the parent's level. For
        // example, opened at 4, children indent at 8, and the close returns to 4.
        m_openTagIndentation.push(m_indentation);
        m_closeTagIndentation.push(closeIndented);

        increaseIndent();

        m_currentStreamPosition = StreamPosition.IN_TAG_ATTRIBUTES;
    }

    /**
     * Closes the last tag that was opened.
     */
    public void closeLastTag() {
        // Throws EmptyStackException if no tag is open. The three stacks are always pushed and
        // popped together.
        String tagName = m_openTagNames.pop();
        int indentation = m_openTagIndentation.pop();
        if (indentation != -1) m_indentation = indentation;
        boolean closeIndented = m_closeTagIndentation.pop();

        // Still in attributes means nothing was written into the body, so the element self-closes.
        // Any child or data would have called ensureTagBody first.
        if (m_currentStreamPosition == StreamPosition.IN_TAG_ATTRIBUTES || m_currentStreamPosition == StreamPosition.IN_TAG_ATTRIBUTES_AFTER_WS) {
            m_output.print("/>");
        }
        else {
            if (closeIndented) {
                // Puts the closing tag on its own line at the restored indentation, aligned with
                // the opening tag.
                ensureTagBodyNewLine();
                indent();
            }
            m_output.print("</");
            m_output.print(tagName);
            m_output.print('>');
        }

        m_currentStreamPosition = StreamPosition.IN_TAG_BODY;
    }

    /**
     * Prints an attribute specified with a namespace and a local name. The value is printed literally after XML escaping.
     * 
     * @param namespace the namespace of the attribute
     * @param localName the local name of the attribute
     * @param value the value of the attribute
     */
    public void printAttributeRaw(String namespace, String localName, String value) {
        if (m_currentStreamPosition != StreamPosition.IN_TAG_ATTRIBUTES && m_currentStreamPosition != StreamPosition.IN_TAG_ATTRIBUTES_AFTER_WS) throw new IllegalStateException("Attributes cannot be written at this position.");

        // A separating space is needed unless indent() has just written whitespace inside the tag.
        if (m_currentStreamPosition != StreamPosition.IN_TAG_ATTRIBUTES_AFTER_WS) m_output.print(' ');
        // Attribute names are never given the default namespace: per XML Namespaces, an unprefixed
        // attribute has no namespace.
        m_output.print(m_namespacesForElements.abbreviateAsNamespaceNoDefault(namespace, localName));
        m_output.print('=');

        char quote = getQuoteType(value);
        m_output.print(quote);
        printXMLEncodedValue(value, quote);
        m_output.print(quote);

        m_currentStreamPosition = StreamPosition.IN_TAG_ATTRIBUTES;
    }

    /**
     * Prints an attribute specified with a qualified name. The value is printed literally after XML escaping.
     * 
     * @param qualifiedName the qualified name of the attribute
     * @param value the value of the attribute
     */
    public void printAttributeRaw(String qualifiedName, String value) {
        int index = Namespaces.guessNamespaceEnd(qualifiedName);

        // The split follows the same rule as openTagInline.
        if (index < 0) printAttributeRaw(null, qualifiedName, value);
        else printAttributeRaw(qualifiedName.substring(0, index + 1), qualifiedName.substring(index + 1), value);
        
        m_currentStreamPosition = StreamPosition.IN_TAG_ATTRIBUTES;
    }

    /**
     * Prints an attribute whose value is a URI, specified with a namespace and a local name. The value is printed after being relativized in reference to the
     * base URI.
     * 
     * @param namespace the namespace of the attribute
     * @param localName the local name of the attribute
     * @param value the URI value of the attribute
     */
    public void printAttributeURI(String namespace, String localName, String value) {
        if (m_currentStreamPosition != StreamPosition.IN_TAG_ATTRIBUTES && m_currentStreamPosition != StreamPosition.IN_TAG_ATTRIBUTES_AFTER_WS) throw new IllegalStateException("Attributes cannot be written at this position.");

        if (m_currentStreamPosition != StreamPosition.IN_TAG_ATTRIBUTES_AFTER_WS) m_output.print(' ');
        m_output.print(m_namespacesForElements.abbreviateAsNamespaceNoDefault(namespace, localName));
        m_output.print('=');

        // Relativizes before the prefix lookup, so a value under the base URI is written relative
        // and not through an entity.
        value = relativize(value);
        String prefix = m_namespacesForAttributeValues.getAbbreviationPrefix(value);
        if (prefix == null) {
            char quote = getQuoteType(value);
            m_output.print(quote);
            printXMLEncodedValue(value, quote);
            m_output.print(quote);
        }
        else {
            // The value becomes an entity reference "&prefix;local". This only resolves if
            // printDocumentDeclaration declared an entity for that prefix.
            String escapedValue = prefix + ";" + Namespaces.guessLocalName(value);

            char quote = getQuoteType(escapedValue);
            m_output.print(quote);
            // The '&' is written outside printXMLEncodedValue so that it is not turned into
            // "&amp;".
            m_output.print('&');
            printXMLEncodedValue(escapedValue, quote);
            m_output.print(quote);
        }
        
        m_currentStreamPosition = StreamPosition.IN_TAG_ATTRIBUTES;
    }
    

    /**
     * Prints an attribute whose value is a URI, specified with a qualified name. The value is printed after being relativized in reference to the
     * base URI.
     * 
     * @param qualifiedName the qualified name of the attribute
     * @param value the URI value of the attribute
     */
    public void printAttributeURI(String qualifiedName, String value) {
        int index = Namespaces.guessNamespaceEnd(qualifiedName);

        if (index < 0) printAttributeURI(null, qualifiedName, value);
        else printAttributeURI(qualifiedName.substring(0, index + 1), qualifiedName.substring(index + 1), value);
    }

    protected char getQuoteType(String value) {
        // Uses '"' unless the value contains '"' and no '\''. If both occur, '"' is used and
        // escaped as "&quot;".
        return value.indexOf('"') == -1 ? '"' : (value.indexOf('\'') == -1 ? '\'' : '"');
    }
    
    protected void printXMLEncodedValue(String value, char quote) {
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            // Only the chosen quote character is escaped; the other quote is written as is.
            if (ch == quote) m_output.print(quote == '"' ? "&quot;" : "&apos;");
            else if (ch == '<') m_output.print("&lt;");
            else if (ch == '>') m_output.print("&gt;");
            else if (ch == '&') m_output.print("&amp;");
            else m_output.print(ch);
        }
    }

    /**
     * Ensures that all attributes of the currently opened element have been printed, by adding a '>' if one is missing.
     */
    public void ensureTagBody() {
        if (m_currentStreamPosition == StreamPosition.IN_TAG_ATTRIBUTES || m_currentStreamPosition == StreamPosition.IN_TAG_ATTRIBUTES_AFTER_WS) {
            m_output.print('>');
            m_currentStreamPosition = StreamPosition.IN_TAG_BODY;
        }
    }

    /**
     * Ensures that all attributes of the currently opened element have been printed, by adding a '>' if one is missing, and ensures that this element starts in
     * a separate new line.
     */
    public void ensureTagBodyNewLine() {
        ensureTagBody();
        // IN_TAG_BODY means output is mid-line. At START_LINE a line break was already written, so
        // no blank line is added.
        if (m_currentStreamPosition == StreamPosition.IN_TAG_BODY) {
            m_output.println();
            m_currentStreamPosition = StreamPosition.IN_TAG_BODY_START_LINE;
        }
    }
   
    /**
     * Prints textual data, escaping it accordingly (if necessary would print it in a CDATA section). First this ensures that the currently open 
     * element has all its attributes closed by calling ensureTagBody().
     * 
     * @param data the data to be printed
     */
    public void printData(String data) {
        // if it consists only of whitespace and/or if it contains a newline then use a CDATA section
        ensureTagBody();

        boolean containsNewLine = false;
        boolean whitespace = true;
        for (int index = 0; index < data.length(); index++) {
            char ch = data.charAt(index);
            if (ch == '\n') containsNewLine = true;
            if (!Character.isWhitespace(ch)) whitespace = false;
        }

        // Empty data also counts as whitespace here, so it is written as an empty CDATA section.
        // Other text is escaped with no quote character, so quotes in it stay as they are.
        if (whitespace || containsNewLine) {
            int index = 0;
            int nextIndex = data.indexOf("]]>", index);
            m_output.print("<![CDATA[");
            while (nextIndex >= 0 && index < data.length()) {
                m_output.print(data.substring(index, nextIndex));
                // Closes the CDATA section, writes the "]]>" found in the data as ordinary text
                // with '>' as a character reference, then reopens CDATA. For example, "a]]>b"
                // becomes "<![CDATA[a]]>]]&#x3e;<![CDATA[b]]>".
                m_output.print("]]>]]&#x3e;<![CDATA[");
                // Skips the whole three-character "]]>" that was just written outside the section.
                index = nextIndex + 3;
                nextIndex = data.indexOf("]]>", index);
            }
            m_output.print(data.substring(index));
            m_output.print("]]>");
        }
        else printXMLEncodedValue(data, (char) 0);
    }
    
    /**
     * Prints a given number of empty spaces, and sets the stream position accordingly.
     * 
     * @param indentation the number of empty spaces to be printed
     */
    public void indent(int indentation) {
        for (int i = 0; i < indentation; i++)
            m_output.print(' ');

        // Inside a tag, the written spaces already separate the next attribute, so no extra space
        // is added. This happens even when zero spaces are printed.
        if (m_currentStreamPosition == StreamPosition.IN_TAG_ATTRIBUTES) m_currentStreamPosition = StreamPosition.IN_TAG_ATTRIBUTES_AFTER_WS;
    }

    /**
     * Indents by printing the number of spaces specified by the current indentation level.
     */
    public void indent() {
        indent(m_indentation);
    }

    /**
     * Sets the indentation level to the next increment.
     */
    public void increaseIndent() {
        // Indentation steps are 4 spaces. A negative level prints nothing in indent(int).
        m_indentation += 4;
    }

    /**
     * Sets the indentation level to the previous increment.
     */
    public void decreaseIndent() {
        m_indentation -= 4;
    }

    /**
     * Prints a new line.
     */
    public void println() {
        m_output.println();
        
        // Inside a tag, a line break acts as attribute separator whitespace.
        if (m_currentStreamPosition == StreamPosition.IN_TAG_ATTRIBUTES) m_currentStreamPosition = StreamPosition.IN_TAG_ATTRIBUTES_AFTER_WS;
        // In the body, the next indented tag then needs no further line break.
        if (m_currentStreamPosition == StreamPosition.IN_TAG_BODY) m_currentStreamPosition = StreamPosition.IN_TAG_BODY_START_LINE;
    }

    /**
     * Flushes the writer.
     */
    public void flush() {
        m_output.flush();
    }
    
}
