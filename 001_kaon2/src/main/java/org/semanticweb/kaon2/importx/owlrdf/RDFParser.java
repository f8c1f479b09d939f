/*
 * Turns an RDF/XML stream into calls on an RDFConsumer. parse sets up a namespace-aware SAX
 * parser, resets the per-document state and runs Handler. Handler keeps a stack of Frame objects,
 * one per open element, and the kind of the top frame decides whether the next start tag is a
 * node, a property element, a collection member or literal XML text. Node elements go through
 * processNodeElement and property elements through processPropertyElement. Literal values are
 * gathered in the frame's buffer and reported when the element closes. The parse state lives in
 * fields that are reset at the start of parse and cleared in its finally block, so one instance
 * carries out one parse at a time.
 */
package org.semanticweb.kaon2.importx.owlrdf;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.semanticweb.kaon2.util.InterruptFlag;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.LocatorImpl;

/**
 * A SAX-based parser of RDF/XML documents. It reports each triple of the document to an <code>RDFConsumer</code>.
 * Blank nodes get URIs of the form <code>&lt;document URI&gt;#genid&lt;n&gt;</code>.
 * A document whose root element is not <code>rdf:RDF</code> is refused with <code>InvalidFormatException</code>
 * before anything is reported to the consumer.
 * The content of a property with <code>rdf:parseType="Literal"</code> is reported as a plain literal holding the XML text,
 * since KAON2 has no datatype for XML literals.
 */
public class RDFParser {
    protected static final String RDF_NS="http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    protected static final String XML_NS="http://www.w3.org/XML/1998/namespace";
    protected static final String RDF_TYPE=RDF_NS+"type";
    protected static final String RDF_FIRST=RDF_NS+"first";
    protected static final String RDF_REST=RDF_NS+"rest";
    protected static final String RDF_NIL=RDF_NS+"nil";
    /**
     * isAnonymousNodeURI searches for this text anywhere in a URI, so any URI containing it is
     * treated as generated.
     */
    protected static final String ANONYMOUS_NODE_MARK="#genid";

    /**
     * Frame kinds. PROPERTY is a plain property element that holds either text or one node;
     * PROPERTY_RESOURCE is a parseType="Resource" element whose children describe a new blank
     * node; PROPERTY_LITERAL collects XML text.
     */
    protected static final int RDF=0;
    protected static final int NODE=1;
    protected static final int PROPERTY=2;
    protected static final int PROPERTY_RESOURCE=3;
    protected static final int PROPERTY_COLLECTION=4;
    protected static final int PROPERTY_LITERAL=5;

    /**
     * Supplied from outside and kept across parses; updateLocator copies the SAX position into it
     * before consumer calls.
     */
    protected LocatorImpl m_documentLocator;
    protected Locator m_saxLocator;
    protected InterruptFlag m_interruptFlag;
    protected RDFConsumer m_consumer;
    protected String m_systemID;
    protected String m_anonymousNodePrefix;
    /**
     * Incremented before use, so the first blank node of a parse gets number 1.
     */
    protected int m_lastAnonymousNodeID;
    /**
     * Maps rdf:nodeID values to generated URIs, so the same nodeID within one document names the
     * same blank node.
     */
    protected Map<String,String> m_nodeIDs;
    protected List<Frame> m_frames;
    /**
     * Set once the rdf:RDF root opens; parse uses it to tell a document that is not RDF/XML from
     * an RDF document with an error.
     */
    protected boolean m_rootSeen;

    public RDFParser() {
    }

    /**
     * Sets the locator that is kept up to date with the position of the parser while the consumer is called.
     */
    public void setDocumentLocator(LocatorImpl documentLocator) {
        m_documentLocator=documentLocator;
    }

    public void parse(InterruptFlag interruptFlag,InputSource inputSource,RDFConsumer consumer) throws SAXException,IOException,InterruptedException {
        SAXParserFactory spf=SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        // External entities and external DTD loading are switched off; a parser that rejects a
        // feature keeps its default for that feature.
        String[] features={"http://xml.org/sax/features/external-general-entities","http://xml.org/sax/features/external-parameter-entities","http://apache.org/xml/features/nonvalidating/load-external-dtd"};
        for (String feature : features) {
            try {
                spf.setFeature(feature,false);
            }
            catch (ParserConfigurationException e) {
                // feature not supported by this parser
            }
            catch (SAXException e) {
                // feature not supported by this parser
            }
        }
        SAXParser saxParser;
        try {
            saxParser=spf.newSAXParser();
        }
        catch (ParserConfigurationException e) {
            throw new SAXException("Cannot create a SAX parser.",e);
        }
        m_interruptFlag=interruptFlag;
        m_consumer=consumer;
        m_systemID=inputSource.getSystemId();
        m_anonymousNodePrefix=(m_systemID==null ? "" : stripFragment(m_systemID))+ANONYMOUS_NODE_MARK;
        m_lastAnonymousNodeID=0;
        m_nodeIDs=new HashMap<String,String>();
        m_frames=new ArrayList<Frame>();
        m_rootSeen=false;
        try {
            saxParser.parse(inputSource,new Handler());
            // endModel is reached only when SAX parsing finished without an exception.
            m_consumer.endModel();
        }
        catch (SAXException e) {
            // An interruption that surfaces inside a SAXException is unwrapped and rethrown as
            // InterruptedException.
            if (e.getCause() instanceof InterruptedException)
                throw (InterruptedException)e.getCause();
            // A parse error before the root element was seen means the input is not RDF/XML at
            // all, so it becomes InvalidFormatException and the caller can try another format.
            if (e instanceof SAXParseException && !m_rootSeen)
                throw new InvalidFormatException();
            throw e;
        }
        finally {
            // Per-parse references are dropped so the consumer and maps are not held after parse
            // returns; m_documentLocator is kept.
            m_interruptFlag=null;
            m_consumer=null;
            m_nodeIDs=null;
            m_frames=null;
            m_saxLocator=null;
        }
    }

    /**
     * Returns <code>true</code> if the given URI was made by this parser for a blank node.
     */
    public static boolean isAnonymousNodeURI(String uri) {
        return uri.contains(ANONYMOUS_NODE_MARK);
    }

    protected String newAnonymousNode() {
        // Pre-increment, so numbers run 1, 2, 3 and so on within one parse.
        return m_anonymousNodePrefix+(++m_lastAnonymousNodeID);
    }

    protected String getNodeIDURI(String nodeID) {
        String uri=m_nodeIDs.get(nodeID);
        if (uri==null) {
            uri=newAnonymousNode();
            m_nodeIDs.put(nodeID,uri);
        }
        return uri;
    }

    protected static String stripFragment(String uri) {
        int index=uri.indexOf('#');
        return index==-1 ? uri : uri.substring(0,index);
    }

    protected static String resolveURI(String base,String uri) {
        if (base==null)
            return uri;
        if (uri.length()==0)
            return stripFragment(base);
        if (uri.charAt(0)=='#')
            return stripFragment(base)+uri;
        try {
            URI relative=new URI(uri);
            if (relative.isAbsolute())
                return uri;
            URI baseURI=new URI(base);
            // An opaque base such as "urn:x" cannot resolve relative references, so the reference
            // is returned as given.
            if (baseURI.isOpaque())
                return uri;
            return baseURI.resolve(relative).toString();
        }
        catch (URISyntaxException e) {
            return uri;
        }
    }

    protected void updateLocator() {
        if (m_documentLocator!=null && m_saxLocator!=null) {
            m_documentLocator.setLineNumber(m_saxLocator.getLineNumber());
            m_documentLocator.setColumnNumber(m_saxLocator.getColumnNumber());
        }
    }

    /**
     * Only builds the exception; callers throw it, and it carries the current SAX position.
     */
    protected SAXParseException reportError(String message) {
        return new SAXParseException(message,m_saxLocator);
    }

    protected static boolean isRDF(String namespaceURI,String localName,String name) {
        return RDF_NS.equals(namespaceURI) && name.equals(localName);
    }

    /**
     * Reports the node element and returns the URI of the node.
     */
    protected String processNodeElement(String namespaceURI,String localName,Attributes attributes,String base,String language) throws SAXException {
        String subject;
        String about=attributes.getValue(RDF_NS,"about");
        String id=attributes.getValue(RDF_NS,"ID");
        String nodeID=attributes.getValue(RDF_NS,"nodeID");
        // Subject precedence is rdf:about, then rdf:ID resolved as a fragment of the base, then
        // rdf:nodeID, and otherwise a fresh blank node.
        if (about!=null)
            subject=resolveURI(base,about);
        else if (id!=null)
            subject=resolveURI(base,"#"+id);
        else if (nodeID!=null)
            subject=getNodeIDURI(nodeID);
        else
            subject=newAnonymousNode();
        // A typed node element such as ex:Person adds an rdf:type triple whose object is the
        // element's namespace followed by its local name; rdf:Description adds none.
        if (!isRDF(namespaceURI,localName,"Description"))
            m_consumer.statementWithResourceValue(subject,RDF_TYPE,namespaceURI+localName);
        processPropertyAttributes(subject,attributes,base,language);
        return subject;
    }

    /**
     * Reports the attributes of an element that are properties of the given subject.
     */
    protected void processPropertyAttributes(String subject,Attributes attributes,String base,String language) throws SAXException {
        for (int i=0;i<attributes.getLength();i++) {
            String namespaceURI=attributes.getURI(i);
            String localName=attributes.getLocalName(i);
            // Unqualified and xml: attributes are never properties; RDF syntax attributes are
            // skipped, and rdf:type takes a resolved resource value instead of a literal.
            if (namespaceURI.length()==0 || XML_NS.equals(namespaceURI))
                continue;
            if (RDF_NS.equals(namespaceURI)) {
                if ("about".equals(localName) || "ID".equals(localName) || "nodeID".equals(localName) || "resource".equals(localName) || "datatype".equals(localName) || "parseType".equals(localName))
                    continue;
                if ("type".equals(localName)) {
                    m_consumer.statementWithResourceValue(subject,RDF_TYPE,resolveURI(base,attributes.getValue(i)));
                    continue;
                }
            }
            // Every other qualified attribute becomes a literal with the inherited language and no
            // datatype.
            m_consumer.statementWithLiteralValue(subject,namespaceURI+localName,attributes.getValue(i),language,null);
        }
    }

    /**
     * Decides whether a property element without rdf:resource or rdf:nodeID still describes a
     * blank node object; rdf:type and any non-syntax qualified attribute count.
     */
    protected static boolean hasPropertyAttributes(Attributes attributes) {
        for (int i=0;i<attributes.getLength();i++) {
            String namespaceURI=attributes.getURI(i);
            String localName=attributes.getLocalName(i);
            if (namespaceURI.length()==0 || XML_NS.equals(namespaceURI))
                continue;
            if (RDF_NS.equals(namespaceURI) && ("ID".equals(localName) || "nodeID".equals(localName) || "resource".equals(localName) || "datatype".equals(localName) || "parseType".equals(localName)))
                continue;
            return true;
        }
        return false;
    }

    protected void processPropertyElement(Frame parent,String namespaceURI,String localName,Attributes attributes,String base,String language) throws SAXException {
        String predicate;
        // rdf:li is numbered per parent frame, so the first li of a node gives rdf:_1 and the
        // second gives rdf:_2.
        if (isRDF(namespaceURI,localName,"li"))
            predicate=RDF_NS+"_"+(++parent.m_liCounter);
        else
            predicate=namespaceURI+localName;
        Frame frame;
        String parseType=attributes.getValue(RDF_NS,"parseType");
        // The new blank node is the object of the triple, and the pushed PROPERTY_RESOURCE frame
        // makes the children property elements of that blank node.
        if ("Resource".equals(parseType)) {
            String object=newAnonymousNode();
            m_consumer.statementWithResourceValue(parent.m_subject,predicate,object);
            frame=new Frame(PROPERTY_RESOURCE,object,base,language);
        }
        else if ("Collection".equals(parseType)) {
            // The frame keeps the parent's subject and the predicate; list nodes are built in
            // startElement as members arrive.
            frame=new Frame(PROPERTY_COLLECTION,parent.m_subject,base,language);
            frame.m_predicate=predicate;
        }
        else if (parseType!=null) {
            frame=new Frame(PROPERTY_LITERAL,parent.m_subject,base,language);
            frame.m_predicate=predicate;
            frame.m_text=new StringBuffer();
        }
        else {
            frame=new Frame(PROPERTY,parent.m_subject,base,language);
            frame.m_predicate=predicate;
            String resource=attributes.getValue(RDF_NS,"resource");
            String nodeID=attributes.getValue(RDF_NS,"nodeID");
            // Here the object is a resource named by the attributes, and setting m_objectSeen
            // makes a nested node element an error and stops a literal from being reported when
            // the element closes.
            if (resource!=null || nodeID!=null || hasPropertyAttributes(attributes)) {
                String object;
                if (resource!=null)
                    object=resolveURI(base,resource);
                else if (nodeID!=null)
                    object=getNodeIDURI(nodeID);
                else
                    object=newAnonymousNode();
                m_consumer.statementWithResourceValue(parent.m_subject,predicate,object);
                processPropertyAttributes(object,attributes,base,language);
                frame.m_objectSeen=true;
            }
            else {
                // Otherwise the element holds a text literal; a datatype is resolved against the
                // base and, if present, suppresses the language in endElement.
                String datatype=attributes.getValue(RDF_NS,"datatype");
                if (datatype!=null)
                    frame.m_datatype=resolveURI(base,datatype);
                frame.m_text=new StringBuffer();
            }
        }
        m_frames.add(frame);
    }

    /**
     * Escapes &, < and > everywhere and the double quote only inside attribute values, so text
     * such as a<b becomes a&lt;b.
     */
    protected static void appendEscaped(StringBuffer buffer,char[] ch,int start,int length,boolean attribute) {
        for (int i=start;i<start+length;i++) {
            char c=ch[i];
            switch (c) {
            case '&': buffer.append("&amp;"); break;
            case '<': buffer.append("&lt;"); break;
            case '>': buffer.append("&gt;"); break;
            case '"':
                if (attribute)
                    buffer.append("&quot;");
                else
                    buffer.append(c);
                break;
            default: buffer.append(c); break;
            }
        }
    }

    /**
     * The state of one open element.
     */
    protected static class Frame {
        public final int m_kind;
        /**
         * For node frames this is the node described; for property frames it is the subject of the
         * triple being built.
         */
        public final String m_subject;
        public final String m_base;
        public final String m_language;
        public String m_predicate;
        public String m_datatype;
        public StringBuffer m_text;
        public boolean m_objectSeen;
        /**
         * m_liCounter numbers rdf:li children of a node, m_lastListNode is the tail of a
         * collection being built, and m_literalDepth counts elements open inside a literal.
         */
        public int m_liCounter;
        public String m_lastListNode;
        public int m_literalDepth;

        public Frame(int kind,String subject,String base,String language) {
            m_kind=kind;
            m_subject=subject;
            m_base=base;
            m_language=language;
        }
    }

    protected class Handler extends DefaultHandler {
        /**
         * Flat list of prefix and URI pairs announced before the next start tag; they are written
         * only into literal XML and discarded otherwise.
         */
        protected final List<String> m_pendingPrefixes=new ArrayList<String>();

        public void setDocumentLocator(Locator locator) {
            m_saxLocator=locator;
        }

        public void startPrefixMapping(String prefix,String uri) {
            m_pendingPrefixes.add(prefix);
            m_pendingPrefixes.add(uri);
        }

        public void startElement(String namespaceURI,String localName,String qName,Attributes attributes) throws SAXException {
            // Interruption is checked once per start tag.
            m_interruptFlag.checkInterruptedSAX();
            updateLocator();
            Frame parent=m_frames.isEmpty() ? null : m_frames.get(m_frames.size()-1);
            // Inside a literal, nested elements become text rather than triples, and base and
            // language are left unchanged.
            if (parent!=null && parent.m_kind==PROPERTY_LITERAL) {
                startLiteralElement(parent,qName,attributes);
                return;
            }
            m_pendingPrefixes.clear();
            // Base and language are inherited from the parent frame, and the root takes the system
            // ID.
            String base=parent==null ? m_systemID : parent.m_base;
            String language=parent==null ? null : parent.m_language;
            String xmlBase=attributes.getValue(XML_NS,"base");
            if (xmlBase!=null)
                base=stripFragment(resolveURI(base,xmlBase));
            String xmlLanguage=attributes.getValue(XML_NS,"lang");
            if (xmlLanguage!=null)
                language=xmlLanguage.length()==0 ? null : xmlLanguage;
            if (parent==null) {
                // The root check comes before startModel, so a rejected document reports nothing
                // to the consumer.
                if (!isRDF(namespaceURI,localName,"RDF"))
                    throw new InvalidFormatException();
                m_rootSeen=true;
                m_consumer.startModel(m_systemID);
                m_frames.add(new Frame(RDF,null,base,language));
                return;
            }
            switch (parent.m_kind) {
            case RDF:
                m_frames.add(new Frame(NODE,processNodeElement(namespaceURI,localName,attributes,base,language),base,language));
                break;
            case NODE:
            case PROPERTY_RESOURCE:
                processPropertyElement(parent,namespaceURI,localName,attributes,base,language);
                break;
            case PROPERTY:
                // A plain property element can hold one node element; a second one, or one after
                // rdf:resource or a property attribute, is an error.
                if (parent.m_objectSeen)
                    throw reportError("Property element '"+parent.m_predicate+"' can contain only one node element.");
                parent.m_objectSeen=true;
                String object=processNodeElement(namespaceURI,localName,attributes,base,language);
                m_consumer.statementWithResourceValue(parent.m_subject,parent.m_predicate,object);
                m_frames.add(new Frame(NODE,object,base,language));
                break;
            case PROPERTY_COLLECTION:
                // Members chain as S p l1, l1 first A, l1 rest l2, l2 first B, and endElement
                // closes the list with l2 rest nil; an empty collection gives S p nil.
                String member=processNodeElement(namespaceURI,localName,attributes,base,language);
                String listNode=newAnonymousNode();
                if (parent.m_lastListNode==null)
                    m_consumer.statementWithResourceValue(parent.m_subject,parent.m_predicate,listNode);
                else
                    m_consumer.statementWithResourceValue(parent.m_lastListNode,RDF_REST,listNode);
                m_consumer.statementWithResourceValue(listNode,RDF_FIRST,member);
                parent.m_lastListNode=listNode;
                // Members are pushed as node frames so they can carry their own property elements.
                m_frames.add(new Frame(NODE,member,base,language));
                break;
            }
        }

        /**
         * Rebuilds the start tag from its qualified name, pending namespace declarations and
         * escaped attributes; raising the depth makes the matching end tag append text instead of
         * popping the frame.
         */
        protected void startLiteralElement(Frame frame,String qName,Attributes attributes) {
            StringBuffer buffer=frame.m_text;
            buffer.append('<').append(qName);
            for (int i=0;i<m_pendingPrefixes.size();i+=2) {
                String prefix=m_pendingPrefixes.get(i);
                buffer.append(prefix.length()==0 ? " xmlns" : " xmlns:"+prefix).append("=\"");
                String uri=m_pendingPrefixes.get(i+1);
                appendEscaped(buffer,uri.toCharArray(),0,uri.length(),true);
                buffer.append('"');
            }
            m_pendingPrefixes.clear();
            for (int i=0;i<attributes.getLength();i++) {
                buffer.append(' ').append(attributes.getQName(i)).append("=\"");
                String value=attributes.getValue(i);
                appendEscaped(buffer,value.toCharArray(),0,value.length(),true);
                buffer.append('"');
            }
            buffer.append('>');
            frame.m_literalDepth++;
        }

        public void endElement(String namespaceURI,String localName,String qName) throws SAXException {
            updateLocator();
            Frame frame=m_frames.get(m_frames.size()-1);
            // Closing tags inside a literal only append text; the frame is popped when the depth
            // is back at zero.
            if (frame.m_kind==PROPERTY_LITERAL && frame.m_literalDepth>0) {
                frame.m_text.append("</").append(qName).append('>');
                frame.m_literalDepth--;
                return;
            }
            m_frames.remove(m_frames.size()-1);
            switch (frame.m_kind) {
            case PROPERTY:
                // A property element that got no object is reported as text, which may be "" for
                // an empty element, with the language only when there is no datatype.
                if (!frame.m_objectSeen)
                    m_consumer.statementWithLiteralValue(frame.m_subject,frame.m_predicate,frame.m_text.toString(),frame.m_datatype==null ? frame.m_language : null,frame.m_datatype);
                break;
            case PROPERTY_LITERAL:
                // The collected XML is reported with neither language nor datatype.
                m_consumer.statementWithLiteralValue(frame.m_subject,frame.m_predicate,frame.m_text.toString(),null,null);
                break;
            case PROPERTY_COLLECTION:
                if (frame.m_lastListNode==null)
                    m_consumer.statementWithResourceValue(frame.m_subject,frame.m_predicate,RDF_NIL);
                else
                    m_consumer.statementWithResourceValue(frame.m_lastListNode,RDF_REST,RDF_NIL);
                break;
            }
        }

        public void characters(char[] ch,int start,int length) throws SAXException {
            Frame frame=m_frames.isEmpty() ? null : m_frames.get(m_frames.size()-1);
            if (frame==null)
                return;
            // Literal text is escaped, plain property text is appended as SAX delivers it
            // (possibly in several calls), and anywhere else only whitespace is accepted.
            if (frame.m_kind==PROPERTY_LITERAL)
                appendEscaped(frame.m_text,ch,start,length,false);
            else if (frame.m_kind==PROPERTY && !frame.m_objectSeen)
                frame.m_text.append(ch,start,length);
            else {
                for (int i=start;i<start+length;i++)
                    if (!Character.isWhitespace(ch[i]))
                        throw reportError("Text is not allowed here.");
            }
        }
    }

    /**
     * Thrown when the document is not an RDF/XML document.
     */
    public static class InvalidFormatException extends SAXException {
        private static final long serialVersionUID=3542791063592541347L;

        public InvalidFormatException() {
            super("The document is not in RDF/XML format.");
        }
    }
}
