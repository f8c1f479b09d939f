/*
 * Reads an ontology written in OWL/XML, with SWRL rules in RuleML form, through a namespace-aware
 * SAX parser and reports each ontology property and axiom it finds to an ImportListener. The
 * handler keeps a stack of parse states, and every SAX start, end and text event goes to the state
 * on top. That state handles the element itself, pushes a child state for it, or pushes a state
 * that skips a subtree in a foreign namespace. Child states hand a finished description, data
 * range, literal value, individual or rule literal to their parent through consumer callbacks,
 * after popping themselves. Two more stacks hold the effective xml:base and xml:lang, one entry
 * per open element. parse wraps the SAX run between startParsing and endParsing, while
 * getOntologyURI reads only the root element's name and stops there.
 */
package org.semanticweb.kaon2.importx.owlxml;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.StringWithLanguage;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.owl.axioms.Annotation;
import org.semanticweb.kaon2.api.owl.axioms.ClassMember;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyDomain;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyMember;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyRange;
import org.semanticweb.kaon2.api.owl.axioms.EquivalentClasses;
import org.semanticweb.kaon2.api.owl.axioms.EquivalentDataProperties;
import org.semanticweb.kaon2.api.owl.axioms.EquivalentObjectProperties;
import org.semanticweb.kaon2.api.owl.axioms.InverseObjectProperties;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyDomain;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyMember;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyRange;
import org.semanticweb.kaon2.api.owl.axioms.SubClassOf;
import org.semanticweb.kaon2.api.owl.axioms.SubDataPropertyOf;
import org.semanticweb.kaon2.api.owl.axioms.SubObjectPropertyOf;
import org.semanticweb.kaon2.api.owl.elements.AnnotationProperty;
import org.semanticweb.kaon2.api.owl.elements.DataCardinality;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.DataRange;
import org.semanticweb.kaon2.api.owl.elements.Datatype;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.owl.elements.OWLEntity;
import org.semanticweb.kaon2.api.owl.elements.ObjectCardinality;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.extensionapi.datatype.DatatypeManager;
import org.semanticweb.kaon2.importx.ImportListener;
import org.semanticweb.kaon2.importx.InvalidFormatException;
import org.semanticweb.kaon2.util.InterruptFlag;
import org.semanticweb.kaon2.util.SWRLBuiltIns;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.LocatorImpl;

/**
 * This class can be used to import OWL-expressive ontologies expressed in OWL/XML syntax into KAON2.
 */
public class OWLXMLImporter extends DefaultHandler {

    /**
     * Checked at the start of every SAX callback; set by startParsing and cleared by endParsing,
     * so the callbacks only work between those two calls.
     */
    protected InterruptFlag m_interruptFlag;
    /**
     * Receives importStarted when the root opens, ontologyPropertyRead and axiomRead as content
     * closes (some axioms are sent as soon as an element's attributes are read), and importEnded
     * when the root closes.
     */
    protected ImportListener m_importListener;
    /**
     * Used only to prefix error messages with the current line and column.
     */
    protected Locator m_documentLocator;
    /**
     * The state on top receives every SAX event. It starts with a ParseOntology at the bottom and
     * is empty once the root element has closed.
     */
    protected Stack<ParseState> m_parseStates;
    /**
     * Holds one entry per open element above a seed entry for the document itself, so its top is
     * the base that applies to the element now being handled.
     */
    protected Stack<URI> m_baseURIs;
    /**
     * Kept in step with the base URI stack; a null entry means no xml:lang is in effect.
     */
    protected Stack<String> m_languages;
    /**
     * Neither startParsing nor endParsing resets this counter, so anonymous numbering continues
     * across documents parsed by the same instance.
     */
    protected int m_lastAnonymousIndividualID;
    
    /**
     * Parse
     * @param interruptFlag An instance of InterruptFlag that can be used to interrupt the parser.
     * @param inputSource A SAX input source.
     * @param importListener An instance of <code>ImportListener</code> that can listen to the parser events.
     * @throws SAXException XML syntax or parsing error.
     * @throws InterruptedException
     * @throws IOException I/O error occured.
     */
    public void parse(InterruptFlag interruptFlag,InputSource inputSource,ImportListener importListener) throws SAXException,IOException,InterruptedException {
        SAXParserFactory spf=SAXParserFactory.newInstance();
        // Namespace awareness is required because every state dispatches on the pair of namespace
        // URI and local name, and attributes are looked up by namespace as well.
        spf.setNamespaceAware(true);
        // The features are set on the factory before newSAXParser, so the parser it creates is
        // built with them.
        disableExternalEntities(spf);
        SAXParser saxParser;
        try {
            saxParser=spf.newSAXParser();
        } catch (ParserConfigurationException e) {
            // A configuration failure is wrapped so that callers only have to deal with the
            // exceptions this method declares.
            throw new SAXException("Cannot create a SAX parser.",e);
        }
            
        try {
            // State must be in place before the parser sends its first event; the system id
            // becomes the starting base URI.
            startParsing(interruptFlag,importListener,inputSource.getSystemId());
            saxParser.parse(inputSource,this);
        } catch (SAXException e) {
            // The interrupt check reports an interruption as a SAXException whose cause is an
            // InterruptedException; it is unwrapped here so callers get the declared
            // InterruptedException instead.
            if (e.getCause() instanceof InterruptedException)
                throw (InterruptedException)e.getCause();
            // When a failure happens while the stack is empty or only the root dispatcher is on
            // top, no ontology content was being read. Such input is reported as
            // InvalidFormatException, meaning it is not this format, rather than as a broken
            // ontology.
            if (m_parseStates.isEmpty() || m_parseStates.peek() instanceof ParseOntology)
                throw new InvalidFormatException();
            // Failures inside ontology content propagate unchanged and keep their line and column
            // prefix.
            throw e;
        } finally {
            // Runs on success and on every failure path, so the importer does not keep the
            // listener, the stacks or the interrupt flag after a call.
            endParsing();
        }
        
    }
    
    /**
     * Keeps the parser from reading external entities and external DTDs; features the parser does not know are skipped.
     */
    protected static void disableExternalEntities(SAXParserFactory spf) {
        String[] features={"http://xml.org/sax/features/external-general-entities","http://xml.org/sax/features/external-parameter-entities","http://apache.org/xml/features/nonvalidating/load-external-dtd"};
        // Each feature is switched off on its own, so a parser that rejects one name still gets
        // the others applied.
        for (String feature : features) {
            try {
                spf.setFeature(feature,false);
            } catch (ParserConfigurationException | SAXException e) {
                // feature not supported by this parser
            }
        }
    }
    
    /**
     * Prepares the per-document state. It must run before any SAX event reaches this handler, and
     * parse calls it right before starting the parser.
     */
    public void startParsing(InterruptFlag interruptFlag,ImportListener importListener,String systemID) {
        m_interruptFlag=interruptFlag;
        m_importListener=importListener;
        // A placeholder locator lets reportError build messages even before the parser supplies
        // its own locator through setDocumentLocator.
        setDocumentLocator(new LocatorImpl());
        m_parseStates=new Stack<ParseState>();
        // The bottom state accepts only the root Ontology element.
        m_parseStates.push(new ParseOntology());
        URI baseURI=null;
        // A missing or malformed system id leaves baseURI null; the syntax error is ignored on
        // purpose so that the fallback below applies.
        if (systemID!=null) {
            try {
               baseURI=new URI(systemID);
            } catch (URISyntaxException e) {
            }
        }
        if (baseURI==null) {
            try {
               // Fallback base. Under java.net.URI rules, resolving against an opaque URI returns
               // the given reference unchanged, so relative names such as "_anonymous1" stay
               // relative instead of causing an error.
               baseURI=new URI("opaque:internal-uri");
            } catch (URISyntaxException e) {
            }
        }
        m_baseURIs=new Stack<URI>();
        // Seed entry: each startElement pushes one more and each endElement pops one, so this
        // entry is the only one left after the root closes.
        m_baseURIs.push(baseURI);
        m_languages=new Stack<String>();
        // Seed of null means that text outside any xml:lang scope carries no language tag.
        m_languages.push(null);
    }
    
    /**
     * Closing the root pops both ParseOntologyAxiom and ParseOntology, so a complete document
     * leaves the stack empty; anything left over means start and end events were out of balance.
     */
    public void endDocument() throws SAXException {
        if (!m_parseStates.isEmpty())
            throw new SAXException("Unbalanced element events.");
    }
    
    /**
     * Releases references once a parse ends; the anonymous individual counter is deliberately
     * kept.
     */
    public void endParsing() {
        m_interruptFlag=null;
        m_importListener=null;
        setDocumentLocator(null);
        m_parseStates=null;
        m_baseURIs=null;
        m_languages=null;
    }
    
    /**
     * The SAX parser calls this with its real locator once parsing begins, replacing the
     * placeholder; endParsing passes null.
     */
    public void setDocumentLocator(Locator locator) {
        m_documentLocator=locator;
    }
    
    /**
     * Base and language are pushed before the state is called, so a state created for this element
     * resolves its URI attributes against the element's own xml:base and sees its own xml:lang.
     */
    public void startElement(String namespaceURI,String localName,String qName,Attributes attributes) throws SAXException { 
        m_interruptFlag.checkInterruptedSAX();
        processXMLBase(attributes);
        processXMLLanguage(attributes);
        m_parseStates.peek().startElement(namespaceURI,localName,qName,attributes);
    }
    
    /**
     * The state's endElement runs before the pops, so a literal value closing here still reads its
     * own xml:lang from the top. Every element pops exactly one entry from each stack, including
     * elements such as sub, domain or _head that get no state of their own.
     */
    public void endElement(String namespaceURI,String localName,String qName) throws SAXException {
        m_interruptFlag.checkInterruptedSAX();
        m_parseStates.peek().endElement();
        m_baseURIs.pop();
        m_languages.pop();
    }
    
    /**
     * SAX may split one text node into several calls, which is why the states that collect text
     * append to a buffer rather than replace it.
     */
    public void characters(char[] ch,int start,int length) throws SAXException {
        m_interruptFlag.checkInterruptedSAX();
        m_parseStates.peek().characters(ch,start,length);
    }

    /**
     * Returns the exception instead of throwing it, so callers write throw reportError(...) and
     * the compiler sees the branch end there.
     */
    protected SAXParseException reportError(String msg) {
        return new SAXParseException("[line="+m_documentLocator.getLineNumber()+",column="+m_documentLocator.getColumnNumber()+"] "+msg,m_documentLocator);
    }

    /**
     * Same message format as the single-argument version, but keeps the underlying exception as
     * the cause.
     */
    protected SAXException reportError(String msg,Exception cause) {
        return new SAXParseException("[line="+m_documentLocator.getLineNumber()+",column="+m_documentLocator.getColumnNumber()+"] "+msg,m_documentLocator,cause);
    }

    /**
     * Passes only for an element in the OWL/XML namespace with exactly the required local name;
     * anything else raises a positioned error.
     */
    protected void assertOWLXElement(String namespaceURI,String localName,String requiredLocalName) throws SAXException {
        if (("http://www.w3.org/2003/05/owl-xml#".equals(namespaceURI) && requiredLocalName.equals(localName)))
            return;
        throw reportError("Expected 'owlx:"+requiredLocalName+"', but "+namespaceURI+localName+"' seen.");
    }
    
    /**
     * Resolves against the innermost xml:base. With the opaque fallback base, a reference such as
     * "_anonymous3" comes back unchanged.
     */
    protected String resolveURI(String uri) throws SAXException {
        try {
            // URI.resolve(String) parses the reference with URI.create, which throws
            // IllegalArgumentException for malformed text such as a reference containing a space;
            // that exception is turned into a positioned parse error below.
            return m_baseURIs.peek().resolve(uri).toString();
        } catch (IllegalArgumentException e) {
            throw reportError("URI '"+uri+"' cannot be resolved against curent base URI "+m_baseURIs.peek().toString(),e);
        }
    }

    /**
     * Computes the base for the element now opening: its own xml:base attribute if present,
     * otherwise the parent's base.
     */
    protected void processXMLBase(Attributes attributes) throws SAXException {
        URI newBaseURI=m_baseURIs.peek();
        String uriValue=attributes.getValue("http://www.w3.org/XML/1998/namespace","base");
        if (uriValue!=null) {
            try {
                // A relative xml:base is resolved against the parent's base, so nested relative
                // bases build on each other.
                newBaseURI=m_baseURIs.peek().resolve(uriValue); 
            } catch (IllegalArgumentException e) {
                throw reportError("New base URI '"+uriValue+"' cannot be resolved against curent base URI "+m_baseURIs.peek().toString(),e);
            }
        }
        // Pushed even when the element has no xml:base, so that the stack depth always matches
        // element depth and endElement can pop without checking.
        m_baseURIs.push(newBaseURI);
    }

    /**
     * Pushes the element's xml:lang, or the inherited value when the attribute is absent, keeping
     * this stack the same depth as the base URI stack.
     */
    protected void processXMLLanguage(Attributes attributes) {
        String newLanguage=attributes.getValue("http://www.w3.org/XML/1998/namespace","lang");
        if (newLanguage==null)
            newLanguage=m_languages.peek();
        m_languages.push(newLanguage);
    }

    /**
     * Lookup is by namespace and local name. Under XML Namespaces an unprefixed attribute belongs
     * to no namespace, so a document has to write, for example, the name attribute with the
     * OWL/XML prefix for it to be found.
     */
    protected String requiredAttribute(Attributes attributes,String namespaceURI,String localName) throws SAXException {
        String value=attributes.getValue(namespaceURI,localName);
        if (value==null)
            throw reportError("Attribute '"+namespaceURI+localName+"' is missing.");
        return value;
    }

    /**
     * Reads a required attribute and resolves it against the current base, so relative names
     * become absolute whenever the base is hierarchical.
     */
    protected String requiredAttributeURI(Attributes attributes,String namespaceURI,String localName) throws SAXException {
        return resolveURI(requiredAttribute(attributes,namespaceURI,localName));
    }
    
    /**
     * Optional counterpart of requiredAttributeURI: returns null when the attribute is absent
     * rather than raising an error.
     */
    protected String attributeURI(Attributes attributes,String namespaceURI,String localName) throws SAXException {
        String value=attributes.getValue(namespaceURI,localName);
        if (value==null)
            return null;
        return resolveURI(value);
    }

    /**
     * The comparison ignores case, so "True" and "FALSE" are accepted, while values such as "1" or
     * "yes" are rejected with a positioned error.
     */
    protected boolean requiredBooleanAttribute(Attributes attributes,String namespaceURI,String localName) throws SAXException {
        String value=requiredAttribute(attributes,namespaceURI,localName);
        if ("true".equalsIgnoreCase(value))
            return true;
        if ("false".equalsIgnoreCase(value))
            return false;
        throw reportError("Invalid boolean value for attribute '"+namespaceURI+localName+"'.");
    }

    /**
     * Absent gives the default, but a present and unrecognised value is still an error rather than
     * falling back to the default.
     */
    protected boolean booleanAttribute(Attributes attributes,String namespaceURI,String localName,boolean defaultValue) throws SAXException {
        String value=attributes.getValue(namespaceURI,localName);
        if (value==null)
            return defaultValue;
        if ("true".equalsIgnoreCase(value))
            return true;
        if ("false".equalsIgnoreCase(value))
            return false;
        throw reportError("Invalid boolean value for attribute '"+namespaceURI+localName+"'.");
    }

    protected int requiredIntAttribute(Attributes attributes,String namespaceURI,String localName) throws SAXException {
        String value=requiredAttribute(attributes,namespaceURI,localName);
        try {
            // NumberFormatException covers both non-numeric text and values outside int range,
            // such as "3000000000"; both become positioned parse errors.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw reportError("Incorrect number format: "+value,e);
        }
    }

    /**
     * Optional integer attribute: absent gives the default, while present but unparsable text is
     * an error.
     */
    protected int intAttribute(Attributes attributes,String namespaceURI,String localName,int defaultValue) throws SAXException {
        String value=attributes.getValue(namespaceURI,localName);
        if (value==null)
            return defaultValue;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw reportError("Incorrect number format: "+value,e);
        }
    }

    /**
     * Chooses the state for a class description by local name alone and hands it the consumer that
     * will receive the finished description. The namespace appears only in the error text, so any
     * namespace check is left to the caller.
     */
    protected void parseDescription(String namespaceURI,String localName,Attributes attributes,DescriptionConsumer consumer) throws SAXException {
        if ("Class".equals(localName)) {
            m_parseStates.push(new ParseClassID(attributes,consumer));
        } else if ("DataRestriction".equals(localName)) {
            m_parseStates.push(new ParseDataRestriction(attributes,consumer));
        } else if ("ObjectRestriction".equals(localName)) {
            m_parseStates.push(new ParseObjectRestriction(attributes,consumer));
        } else if ("UnionOf".equals(localName)) {
            // The boolean selects union (true) or intersection (false) in the shared state.
            m_parseStates.push(new ParseUnionIntersection(consumer,true));
        } else if ("IntersectionOf".equals(localName)) {
            m_parseStates.push(new ParseUnionIntersection(consumer,false));
        } else if ("ComplementOf".equals(localName)) {
            // In this context ComplementOf and OneOf build object descriptions; parseDataRange
            // maps the same local names to data forms, so the context the caller is in decides the
            // meaning.
            m_parseStates.push(new ParseObjectComplementOf(consumer));
        } else if ("OneOf".equals(localName)) {
            m_parseStates.push(new ParseObjectOneOf(consumer));
        } else {
            throw reportError("Element '"+namespaceURI+localName+"' not expected here.");
        }
    }

    /**
     * The arity is passed on only to named datatypes and to data complements; enumerations of
     * values do not use it.
     */
    protected void parseDataRange(String namespaceURI,String localName,Attributes attributes,int arity,DataRangeConsumer consumer) throws SAXException {
        if ("Datatype".equals(localName)) {
            m_parseStates.push(new ParseDatatypeID(attributes,arity,consumer));
        } else if ("ComplementOf".equals(localName)) {
            m_parseStates.push(new ParseDataComplementOf(arity,consumer));
        } else if ("OneOf".equals(localName)) {
            m_parseStates.push(new ParseDataOneOf(consumer));
        } else {
            throw reportError("Element '"+namespaceURI+localName+"' not expected here.");
        }
    }
    
    /**
     * Guards against popping an empty stack, which would otherwise surface as an
     * EmptyStackException with no position information.
     */
    protected ParseState popState() throws SAXException {
        if (m_parseStates.isEmpty())
            throw reportError("Unbalanced elements in XML input.");
        return m_parseStates.pop();
    }
    
    /**
     * The counter is incremented before use, so the first anonymous individual is "_anonymous1";
     * the result is resolved against the current base like any other relative name.
     */
    protected String nextAnonymousURI() throws SAXException {
        return resolveURI("_anonymous"+(++m_lastAnonymousIndividualID));
    }

    /**
     * Implemented by parent states. A child calls it after popping itself, so the parent is back
     * on top by the time it receives the description.
     */
    protected interface DescriptionConsumer {
        public void descriptionParsed(Description description) throws SAXException;
    }

    /**
     * Data-range counterpart of DescriptionConsumer, with the same rule that the child pops itself
     * before calling.
     */
    protected interface DataRangeConsumer {
        public void dataRangeParsed(DataRange dataRange) throws SAXException;
    }
    
    /**
     * Base state whose defaults reject any child element, reject non-whitespace text and pop
     * itself on its end tag; subclasses override only what their element allows.
     */
    protected abstract class ParseState {
        
        /**
         * A zero-length chunk counts as whitespace only, because the loop never runs.
         */
        protected boolean isWhiteSpaceOnly(char[] ch,int start,int length) {
            int end=start+length;
            for (int i=start;i<end;i++)
                if (!Character.isWhitespace(ch[i]))
                    return false;
            return true;
        }
        
        /**
         * Default for states that take no child elements; the message carries the position of the
         * offending element.
         */
        public void startElement(String namespaceURI,String localName,String qName,Attributes attributes) throws SAXException {
            throw reportError("Element '"+namespaceURI+localName+"' is not expected at this position.");
        }
        
        /**
         * Default end handling: the state owns exactly one element, so its end tag removes it.
         */
        public void endElement() throws SAXException {
            popState();
        }
        
        /**
         * Whitespace between elements is always passed to SAX handlers; only text that is not
         * whitespace is treated as misplaced.
         */
        public void characters(char[] ch,int start,int length) throws SAXException {
            if (!isWhiteSpaceOnly(ch,start,length))
                throw reportError("Characters are not expected at this position.");
        }
        
    }

    /**
     * Ignores a whole element subtree, used for elements outside the recognised namespaces. Each
     * nested element gets its own SkipSubtree, so every end tag pops exactly the state its start
     * tag pushed.
     */
    protected class SkipSubtree extends ParseState {
        
        protected SkipSubtree() {
        }

        public void startElement(String namespaceURI,String localName,String qName,Attributes attributes) throws SAXException {
            m_parseStates.push(new SkipSubtree());
        }
        
        /**
         * Text inside a skipped subtree is ignored, whatever it contains.
         */
        public void characters(char[] ch,int start,int length) throws SAXException {
            // do nothing
        }
        
    }
    
    /**
     * Used for elements whose data sits entirely in attributes that were already read. The
     * inherited defaults reject any child element or text and pop on the end tag.
     */
    protected class EmptyContent extends ParseState {
        
        protected EmptyContent() {
        }
        
    }
    
    /**
     * Bottom state that accepts only the document root and brackets the whole import with
     * importStarted and importEnded.
     */
    protected class ParseOntology extends ParseState {
        
        protected ParseOntology() {
        }
        
        /**
         * Accepts an Ontology root in either the OWL/XML or the SWRL namespace. The required name
         * attribute must be in the same namespace as the root element.
         */
        public void startElement(String namespaceURI,String localName,String qName,Attributes attributes) throws SAXException {
            String logicalURI;
            if ("http://www.w3.org/2003/05/owl-xml#".equals(namespaceURI) && "Ontology".equals(localName)) {
                logicalURI=requiredAttributeURI(attributes,"http://www.w3.org/2003/05/owl-xml#","name");
            } else if ("http://www.w3.org/2003/11/swrlx#".equals(namespaceURI) && "Ontology".equals(localName)) {
                logicalURI=requiredAttributeURI(attributes,"http://www.w3.org/2003/11/swrlx#","name");
            } else {
                // A root of any other kind means the input is not this format; parse would also
                // map the failure this way, because this state is on top.
                throw new InvalidFormatException();
            }
            // The listener learns the ontology's logical URI before any axiom is reported.
            m_importListener.importStarted(logicalURI);
            // This state stays below the pushed ParseOntologyAxiom until the root closes.
            m_parseStates.push(new ParseOntologyAxiom());
        }
        
        /**
         * Reached only through ParseOntologyAxiom.endElement when the root closes; popping here
         * empties the stack, which endDocument checks.
         */
        public void endElement() throws SAXException {
            popState();
            m_importListener.importEnded();
        }
        
    }

    /**
     * Dispatches the direct children of the root: OWL/XML axioms and ontology properties, RuleML
     * implications, and foreign elements that are skipped.
     */
    protected class ParseOntologyAxiom extends ParseState {

        protected ParseOntologyAxiom() {
        }
    
        public void startElement(String namespaceURI,String localName,String qName,Attributes attributes) throws SAXException {
            if ("http://www.w3.org/2003/05/owl-xml#".equals(namespaceURI)) {
                if ("VersionInfo".equals(localName)) {
                    m_parseStates.push(new ParseVersionInfo());
                } else if ("PriorVersion".equals(localName) || 
                           "BackwardCompatibleWith".equals(localName) || 
                           "IncompatibleWith".equals(localName) || 
                           "Imports".equals(localName)) {
                    String value=requiredAttributeURI(attributes,"http://www.w3.org/2003/05/owl-xml#","ontology");
                    // Builds the OWL property name by lower-casing the first letter of the element
                    // name, so PriorVersion becomes priorVersion and Imports becomes imports in
                    // the OWL namespace.
                    String owlReferenceProperty="http://www.w3.org/2002/07/owl#"+localName.substring(0,1).toLowerCase()+localName.substring(1);
                    m_importListener.ontologyPropertyRead(owlReferenceProperty,value);
                    // The value came from the ontology attribute and was already reported, so the
                    // element must have no further content.
                    m_parseStates.push(new EmptyContent());
                } else if ("Annotation".equals(localName)) {
                    m_parseStates.push(new ParseOntologyAnnotation());
                } else if ("Class".equals(localName)) {
                    m_parseStates.push(new ParseOWLClassAxiom(attributes));
                } else if ("EnumeratedClass".equals(localName)) {
                    m_parseStates.push(new ParseEnumeratedClassAxiom(attributes));
                } else if ("Datatype".equals(localName)) {
                    m_parseStates.push(new ParseDatatypeAxiom(attributes));
                } else if ("SubClassOf".equals(localName)) {
                    m_parseStates.push(new ParseSubClassOfAxiom());
                } else if ("EquivalentClasses".equals(localName)) {
                    m_parseStates.push(new ParseEquivalentDisjointClassesAxiom(true));
                } else if ("DisjointClasses".equals(localName)) {
                    m_parseStates.push(new ParseEquivalentDisjointClassesAxiom(false));
                } else if ("AnnotationProperty".equals(localName)) {
                    m_parseStates.push(new ParseAnnotationPropertyAxiom(attributes));
                } else if ("DatatypeProperty".equals(localName)) {
                    m_parseStates.push(new ParseDataPropertyAxiom(attributes));
                } else if ("ObjectProperty".equals(localName)) {
                    m_parseStates.push(new ParseObjectPropertyAxiom(attributes));
                } else if ("SubPropertyOf".equals(localName)) {
                    m_parseStates.push(new ParseSubPropertyOfAxiom(attributes));
                } else if ("EquivalentProperties".equals(localName)) {
                    m_parseStates.push(new ParseEquivalentPropertiesAxiom());
                } else if ("Individual".equals(localName)) {
                    m_parseStates.push(new ParseIndividualAxiom(attributes));
                } else if ("SameIndividual".equals(localName)) {
                    m_parseStates.push(new ParseSameDifferentIndividualsAxiom(true));
                } else if ("DifferentIndividuals".equals(localName)) {
                    m_parseStates.push(new ParseSameDifferentIndividualsAxiom(false));
                } else
                    throw reportError("Element '"+namespaceURI+localName+"' is not allowed here.");
            } else if ("http://www.w3.org/2003/11/ruleml#".equals(namespaceURI)) {
                // Within the RuleML namespace only imp, a rule, is accepted at this level.
                if ("imp".equals(localName))
                    m_parseStates.push(new ParseRuleAxiom());
                else 
                    throw reportError("Element '"+namespaceURI+localName+"' is not allowed here.");
            } else {
                // Elements in any other namespace are skipped silently, together with all of their
                // content.
                m_parseStates.push(new SkipSubtree());
            }
        }
        
        /**
         * Only the root's end tag reaches here, because each child element's end tag goes to that
         * child's own state. Popping and then forwarding to ParseOntology lets one end tag close
         * both states.
         */
        public void endElement() throws SAXException {
            popState();
            m_parseStates.peek().endElement();
        }
        
    }
    
    /**
     * Collects the text of a VersionInfo element, whitespace included, and reports it as the
     * owl:versionInfo property when the element closes; child elements are rejected by the
     * inherited default.
     */
    protected class ParseVersionInfo extends ParseState {

        protected StringBuffer m_value;
        
        protected ParseVersionInfo() {
            m_value=new StringBuffer();
        }
        
        public void endElement() throws SAXException {
            popState();
            // The property is reported after popping, so the listener sees the text only once it
            // is complete.
            m_importListener.ontologyPropertyRead("http://www.w3.org/2002/07/owl#versionInfo",m_value.toString());
        }

        public void characters(char[] ch,int start,int length) throws SAXException {
            m_value.append(ch,start,length);
        }

    }

    /**
     * Handles an ontology-level Annotation element. Its child elements get no state of their own;
     * while m_ontologyAnnotationURI is non-null this state is inside one child and collects that
     * child's text.
     */
    protected class ParseOntologyAnnotation extends ParseState {
        
        protected String m_ontologyAnnotationURI;
        protected StringBuffer m_value;
        
        protected ParseOntologyAnnotation() {
        }
        
        public void startElement(String namespaceURI,String localName,String qName,Attributes attributes) throws SAXException {
            // A child element may not contain further elements; only one open child at a time is
            // allowed.
            if (m_ontologyAnnotationURI!=null)
                throw reportError("An element is not allowed in the annotation element.");
            if ("http://www.w3.org/2003/05/owl-xml#".equals(namespaceURI)) {
                // Label and Documentation map to rdfs:label and rdfs:comment. Any other child
                // names its property by joining its namespace and local name, so an element Foo in
                // a namespace ending in "#" yields that namespace followed by "Foo".
                if ("Label".equals(localName))
                    m_ontologyAnnotationURI="http://www.w3.org/2000/01/rdf-schema#label";
                else if ("Documentation".equals(localName))
                    m_ontologyAnnotationURI="http://www.w3.org/2000/01/rdf-schema#comment";
                else
                    m_ontologyAnnotationURI=namespaceURI+localName;
            } else {
                m_ontologyAnnotationURI=namespaceURI+localName;
            }
            // Each child starts with a fresh buffer, so sibling annotations do not share text.
            m_value=new StringBuffer();
        }

        /**
         * With no child open, this end tag belongs to the Annotation element itself; otherwise it
         * closes the current child.
         */
        public void endElement() throws SAXException {
            if (m_ontologyAnnotationURI==null) {
                popState();
            } else {
                // The field is reset after reporting so the next sibling child can be read;
                // several children give several separate property reports.
                m_importListener.ontologyPropertyRead(m_ontologyAnnotationURI,m_value.toString());
                m_ontologyAnnotationURI=null;
                m_value=null;
            }
        }
        
        /**
         * Text directly inside Annotation must be whitespace, while text inside a child is
         * collected as the value.
         */
        public void characters(char[] ch,int start,int length) throws SAXException {
            if (m_ontologyAnnotationURI==null)
                super.characters(ch,start,length);
            else
                m_value.append(ch,start,length);
        }

    }

    /**
     * Works like ParseOntologyAnnotation but reports each child as an Annotation axiom on the
     * given entity; used inside class, datatype, property and individual elements.
     */
    protected class ParseEntityAnnotation extends ParseState {
        
        protected OWLEntity m_entity;
        protected String m_annotationPropertyURI;
        protected StringBuffer m_value;
        
        public ParseEntityAnnotation(OWLEntity entity) {
            m_entity=entity;
        }
        
        public void startElement(String namespaceURI,String localName,String qName,Attributes attributes) throws SAXException {
            if (m_annotationPropertyURI!=null)
                throw reportError("An element is not allowed in the annotation element.");
            if ("http://www.w3.org/2003/05/owl-xml#".equals(namespaceURI)) {
                if ("Label".equals(localName))
                    m_annotationPropertyURI="http://www.w3.org/2000/01/rdf-schema#label";
                else if ("Documentation".equals(localName))
                    m_annotationPropertyURI="http://www.w3.org/2000/01/rdf-schema#comment";
                else
                    m_annotationPropertyURI=namespaceURI+localName;
            } else {
                m_annotationPropertyURI=namespaceURI+localName;
            }
            m_value=new StringBuffer();
        }

        public void endElement() throws SAXException {
            if (m_annotationPropertyURI==null) {
                popState();
            } else {
                // The value is the child's collected text as a plain string: no datatype or
                // xml:lang is applied here.
                Annotation annotation=KAON2Manager.factory().annotation(KAON2Manager.factory().annotationProperty(m_annotationPropertyURI),m_entity,m_value.toString());
                m_importListener.axiomRead(annotation);
                m_annotationPropertyURI=null;
                m_value=null;
            }
        }
        
        public void characters(char[] ch,int start,int length) throws SAXException {
            if (m_annotationPropertyURI==null)
                super.characters(ch,start,length);
            else
                m_value.append(ch,start,length);
        }

    }

    /**
     * Base class for states that produce one class description and pass it to the consumer
     * supplied by the parent.
     */
    protected abstract class ParseDescription extends ParseState {
        
        protected DescriptionConsumer m_descriptionConsumer;
        
        public ParseDescription(DescriptionConsumer descriptionConsumer) {
            m_descriptionConsumer=descriptionConsumer;
        }
        
    }

    /**
     * A named class reference; its whole content is the name attribute.
     */
    protected class ParseClassID extends ParseDescription {
        
        protected OWLClass m_owlClass;
        
        public ParseClassID(Attributes attributes,DescriptionConsumer descriptionConsumer) throws SAXException {
            super(descriptionConsumer);
            String uri=requiredAttributeURI(attributes,"http://www.w3.org/2003/05/owl-xml#","name");
            m_owlClass=KAON2Manager.factory().owlClass(uri);
        }
        
        /**
         * Pops first, then notifies, so the parent is on top again if the callback pushes or pops
         * states itself.
         */
        public void endElement() throws SAXException {
            popState();
            m_descriptionConsumer.descriptionParsed(m_owlClass);
        }
        
    }

    /**
     * Builds the restrictions on one or more data properties from the child elements and hands the
     * parent either a single restriction or their conjunction.
     */
    protected class ParseDataRestriction extends ParseDescription {

        protected List<Description> m_restrictions;
        protected List<DataProperty> m_dataProperties;
        
        public ParseDataRestriction(Attributes attributes,DescriptionConsumer descriptionConsumer) throws SAXException {
            super(descriptionConsumer);
            m_restrictions=new ArrayList<Description>();
            m_dataProperties=new ArrayList<DataProperty>();
            String uri=requiredAttributeURI(attributes,"http://www.w3.org/2003/05/owl-xml#","property");
            m_dataProperties.add(KAON2Manager.factory().dataProperty(uri));
            int i=2;
            // Extra properties come from property2, property3 and so on, read until the first
            // missing number. With property, property2 and property4 present, only two properties
            // are used because property3 is absent.
            for (uri=attributeURI(attributes,"http://www.w3.org/2003/05/owl-xml#","property"+i);uri!=null;uri=attributeURI(attributes,"http://www.w3.org/2003/05/owl-xml#","property"+i)) {
                m_dataProperties.add(KAON2Manager.factory().dataProperty(uri));
                i++;
            }
        }
        
        public void startElement(String namespaceURI,String localName,String qName,Attributes attributes) throws SAXException {
            if ("http://www.w3.org/2003/05/owl-xml#".equals(namespaceURI)) {
                if ("minCardinality".equals(localName) || 
                    "maxCardinality".equals(localName) || 
                    "cardinality".equals(localName)) {
                    // Cardinality restrictions and hasValue are built on a single property, so
                    // they are refused when more than one property is named.
                    if (m_dataProperties.size()!=1)
                        throw reportError("Cardinality restriction can be stated only on one property.");
                    m_parseStates.push(new ParseDataCardinality(m_restrictions,m_dataProperties.get(0),localName,attributes));
                } else if ("allValuesFrom".equals(localName) || 
                           "someValuesFrom".equals(localName)) {
                    // Some/all restrictions take the full property list; the boolean records
                    // whether the element was allValuesFrom.
                    m_parseStates.push(new ParseDataSomeAll(m_restrictions,m_dataProperties,attributes,"allValuesFrom".equals(localName)));
                } else if ("hasValue".equals(localName)) {
                    if (m_dataProperties.size()!=1)
                        throw reportError("'owlx:hasValue' can be stated only on one property.");
                    m_parseStates.push(new ParseDataHasValue(m_restrictions,m_dataProperties.get(0)));
                } else
                    throw reportError("Element '"+namespaceURI+localName+"' is not expected at this position.");
            } else {
                m_parseStates.push(new SkipSubtree());
            }
        }

        /**
         * The child states have already put their restrictions in the shared list; merging runs
         * before the emptiness check and the choice between one restriction and a conjunction.
         */
        public void endElement() throws SAXException {
            popState();
            mergeCardinalities();
            if (m_restrictions.isEmpty())
                throw reportError("'owlx:DataRestriction' must be stated to at least one class.");
            // A single restriction is passed on as it is; two or more are wrapped in one
            // intersection.
            if (m_restrictions.size()==1)
                m_descriptionConsumer.descriptionParsed(m_restrictions.get(0));
            else {
                Description description=KAON2Manager.factory().objectAnd(m_restrictions);
                m_descriptionConsumer.descriptionParsed(description);
            }
        }

        /**
         * Joins a half-open minimum and a half-open maximum on the same property into one bounded
         * cardinality. Example: minCardinality 2 followed by maxCardinality 5 gives the list
         * (2,MAX),(0,5); at i=0 the second branch builds (2,5), removes index 1 and leaves one
         * entry. The reverse order gives the same result through the first branch.
         */
        protected void mergeCardinalities () {
            for (int i=m_restrictions.size()-1;i>=0;i--)
                if (m_restrictions.get(i) instanceof DataCardinality) {
                    DataCardinality card1=(DataCardinality)m_restrictions.get(i);
                    // Only a cardinality with an open lower bound (0) or an open upper bound
                    // (Integer.MAX_VALUE) starts a merge; later entries are searched for a
                    // partner.
                    if (card1.getMinimumCardinality()==0 || card1.getMaximumCardinality()==Integer.MAX_VALUE)
                        for (int j=i+1;j<m_restrictions.size();j++)
                            if (m_restrictions.get(j) instanceof DataCardinality) {
                                DataCardinality card2=(DataCardinality)m_restrictions.get(j);
                                if (card1.getDataProperty().equals(card2.getDataProperty())) {
                                    DataCardinality newCard=null;
                                    if (card1.getMinimumCardinality()==0 && card2.getMaximumCardinality()==Integer.MAX_VALUE)
                                        newCard=KAON2Manager.factory().dataCardinality(card2.getMinimumCardinality(),card1.getMaximumCardinality(),card1.getDataProperty());
                                    else if (card1.getMaximumCardinality()==Integer.MAX_VALUE && card2.getMinimumCardinality()==0)
                                        newCard=KAON2Manager.factory().dataCardinality(card1.getMinimumCardinality(),card2.getMaximumCardinality(),card1.getDataProperty());
                                    // The earlier slot gets the merged cardinality and the later
                                    // one is removed. Because i walks backward and only entries
                                    // after i are removed, the indices still to be visited stay
                                    // valid; break limits each i to one merge.
                                    if (newCard!=null) {
                                        m_restrictions.remove(j);
                                        m_restrictions.set(i,newCard);
                                        break;
                                    }
                                }
                            }
                }
        }
                
    }

    /**
     * Turns a minCardinality, maxCardinality or cardinality element into a data cardinality with
     * explicit bounds, added to the parent restriction's shared list when the element ends.
     */
    protected class ParseDataCardinality extends ParseState {
        
        protected List<Description> m_restrictions;
        protected DataProperty m_dataProperty;
        protected int m_minCardinality;
        protected int m_maxCardinality;
        
        public ParseDataCardinality(List<Description> restrictions,DataProperty dataProperty,String restrictionType,Attributes attributes) throws SAXException {
            m_restrictions=restrictions;
            m_dataProperty=dataProperty;
            // The bound comes from the required value attribute; the element takes no children, so
            // no data range is attached.
            int value=requiredIntAttribute(attributes,"http://www.w3.org/2003/05/owl-xml#","value");
            if ("minCardinality".equals(restrictionType)) {
                m_minCardinality=value;
                // Integer.MAX_VALUE stands for "no upper bound", the same marker that
                // mergeCardinalities tests. Example: minCardinality value 3 gives bounds (3,
                // MAX_VALUE), maxCardinality 3 gives (0,3) and cardinality 3 gives (3,3).
                m_maxCardinality=Integer.MAX_VALUE;
            } else if ("maxCardinality".equals(restrictionType)) {
                m_minCardinality=0;
                m_maxCardinality=value;
            } else {
                m_minCardinality=value;
                m_maxCardinality=value;
            }
        }
        
        public void endElement() throws SAXException {
            popState();
            // Added to the list owned by the enclosing restriction state, which is still below
            // this one on the stack.
            m_restrictions.add(KAON2Manager.factory().dataCardinality(m_minCardinality,m_maxCardinality,m_dataProperty));
        }
        
    }

    /**
     * Builds data some/all restrictions over the parent's property list, one for the datatype
     * attribute and one more for each nested data range.
     */
    protected class ParseDataSomeAll extends ParseState implements DataRangeConsumer {
        
        protected List<Description> m_restrictions;
        protected List<DataProperty> m_dataProperties;
        protected boolean m_isAll;
        
        public ParseDataSomeAll(List<Description> restrictions,List<DataProperty> dataProperties,Attributes attributes,boolean isAll) throws SAXException {
            m_restrictions=restrictions;
            m_dataProperties=dataProperties;
            m_isAll=isAll;
            String datatypeURI=attributeURI(attributes,"http://www.w3.org/2003/05/owl-xml#","datatype");
            if (datatypeURI!=null) {
                // The datatype given as an attribute gets an arity equal to the number of
                // properties, so a restriction on two properties makes a datatype of arity 2.
                DataRange dataRange=KAON2Manager.factory().datatype(datatypeURI,m_dataProperties.size());
                generateRestriction(dataRange);
            }
        }
        
        public void startElement(String namespaceURI,String localName,String qName,Attributes attributes) throws SAXException {
            if ("http://www.w3.org/2003/05/owl-xml#".equals(namespaceURI)) {
                // Nested data ranges are parsed with arity 1, whatever the number of properties.
                parseDataRange(namespaceURI,localName,attributes,1,this);
            } else {
                m_parseStates.push(new SkipSubtree());
            }
        }
        
        /**
         * Only pops: each restriction was added to the parent's list as soon as its range was
         * known.
         */
        public void endElement() throws SAXException {
            popState();
        }
        
        public void dataRangeParsed(DataRange dataRange) {
            generateRestriction(dataRange);
        }
        
        /**
         * Every call adds a separate restriction, so a datatype attribute plus two nested ranges
         * adds three entries, which the enclosing restriction then combines in one intersection.
         */
        protected void generateRestriction(DataRange dataRange) {
            if (m_isAll) 
                m_restrictions.add(KAON2Manager.factory().dataAll(dataRange,m_dataProperties));
            else
                m_restrictions.add(KAON2Manager.factory().dataSome(dataRange,m_dataProperties));
        }
        
    }
    
    /**
     * Reads the single literal of a data hasValue and adds the restriction to the parent's list
     * when the element ends.
     */
    protected class ParseDataHasValue extends ParseState {
        
        protected List<Description> m_restrictions;
        protected DataProperty m_dataProperty;
        protected Object m_literalValue;
        
        public ParseDataHasValue(List<Description> restrictions,DataProperty dataProperty) {
            m_restrictions=restrictions;
            m_dataProperty=dataProperty;
        }

        public void startElement(String namespaceURI,String localName,String qName,Attributes attributes) throws SAXException {
            // Once a literal has been read, a further child element is refused.
            if (m_literalValue!=null)
                throw reportError("A literal range is already specified, so this nested element is not allowed.");
            // The child is read as a literal whatever its element name, using its datatype
            // attribute and its xml:lang.
            m_parseStates.push(new ParseLiteralValue(attributes) {
                protected void valueParsed(Object value) throws SAXException {
                    m_literalValue=value;
                }                    
            });
        }
        
        public void endElement() throws SAXException {
            popState();
            // Built from whatever literal was read into m_literalValue.
            m_restrictions.add(KAON2Manager.factory().dataHasValue(m_dataProperty,m_literalValue));
        }
        
    }
    
    /**
     * Object counterpart of ParseDataRestriction, always on exactly one object property named by
     * the required property attribute.
     */
    protected class ParseObjectRestriction extends ParseDescription {

        protected List<Description> m_restrictions;
        protected ObjectProperty m_objectProperty;
        
        public ParseObjectRestriction(Attributes attributes,DescriptionConsumer descriptionConsumer) throws SAXException {
            super(descriptionConsumer);
            m_restrictions=new ArrayList<Description>();
            String objectPropertyURI=requiredAttributeURI(attributes,"http://www.w3.org/2003/05/owl-xml#","property");
            m_objectProperty=KAON2Manager.factory().objectProperty(objectPropertyURI);
        }
        
        /**
         * Each recognised child adds its restrictions to m_restrictions; elements in other
         * namespaces are skipped.
         */
        public void startElement(String namespaceURI,String localName,String qName,Attributes attributes) throws SAXException {
            if ("http://www.w3.org/2003/05/owl-xml#".equals(namespaceURI)) {
                if ("minCardinality".equals(localName) || 
                    "maxCardinality".equals(localName) || 
                    "cardinality".equals(localName)) {
                    m_parseStates.push(new ParseObjectCardinality(m_restrictions,m_objectProperty,localName,attributes));
                } else if ("allValuesFrom".equals(localName) || 
                           "someValuesFrom".equals(localName)) {
                    m_parseStates.push(new ParseObjectSomeAll(m_restrictions,m_objectProperty,attributes,"allValuesFrom".equals(localName)));
                } else if ("hasValue".equals(localName)) {
                    m_parseStates.push(new ParseObjectHasValue(m_restrictions,m_objectProperty,attributes));
                } else
                    throw reportError("Element '"+namespaceURI+localName+"' is not expected at this position.");
            } else {
                m_parseStates.push(new SkipSubtree());
            }
        }

        /**
         * Same end handling as for data restrictions: merge cardinalities, require at least one
         * restriction, then pass one restriction or an intersection.
         */
        public void endElement() throws SAXException {
            popState();
            mergeCardinalities();
            if (m_restrictions.isEmpty())
                throw reportError("'owlx:ObjectRestriction' must be stated to at least one class.");
            if (m_restrictions.size()==1)
                m_descriptionConsumer.descriptionParsed(m_restrictions.get(0));
            else {
                Description description=KAON2Manager.factory().objectAnd(m_restrictions);
                m_descriptionConsumer.descriptionParsed(description);
            }
        }

        /**
         * Like the data version, but the two cardinalities must also share the same qualifying
         * description. Example: minCardinality 1 on C and maxCardinality 3 on C become (1,3) on C,
         * while the same bounds on C and D stay separate.
         */
        protected void mergeCardinalities () {
            for (int i=m_restrictions.size()-1;i>=0;i--)
                if (m_restrictions.get(i) instanceof ObjectCardinality) {
                    ObjectCardinality card1=(ObjectCardinality)m_restrictions.get(i);
                    if (card1.getMinimumCardinality()==0 || card1.getMaximumCardinality()==Integer.MAX_VALUE)
                        for (int j=i+1;j<m_restrictions.size();j++)
                            if (m_restrictions.get(j) instanceof ObjectCardinality) {
                                ObjectCardinality card2=(ObjectCardinality)m_restrictions.get(j);
                                if (card1.getObjectProperty().equals(card2.getObjectProperty()) && card1.getDescription().equals(card2.getDescription())) {
                                    ObjectCardinality newCard=null;
                                    if (card1.getMinimumCardinality()==0 && card2.getMaximumCardinality()==Integer.MAX_VALUE)
                                        newCard=KAON2Manager.factory().objectCardinality(card2.getMinimumCardinality(),card1.getMaximumCardinality(),card1.getObjectProperty(),card1.getDescription());
                                    else if (card1.getMaximumCardinality()==Integer.MAX_VALUE && card2.getMinimumCardinality()==0)
                                        newCard=KAON2Manager.factory().objectCardinality(card1.getMinimumCardinality(),card2.getMaximumCardinality(),card1.getObjectProperty(),card1.getDescription());
                                    if (newCard!=null) {
                                        m_restrictions.remove(j);
                                        m_restrictions.set(i,newCard);
                                        break;
                                    }
                                }
                            }
                }
        }
                
    }

    /**
     * Builds qualified object cardinalities: the bounds come from the element, and each qualifying
     * description adds one cardinality to the parent's list.
     */
    protected class ParseObjectCardinality extends ParseState implements DescriptionConsumer {
        
        protected List<Description> m_restrictions;
        protected ObjectProperty m_objectProperty;
        protected int m_minCardinality;
        protected int m_maxCardinality;
        protected boolean m_descriptionSeen;
        
        public ParseObjectCardinality(List<Description> restrictions,ObjectProperty objectProperty,String restrictionType,Attributes attributes) throws SAXException {
            m_restrictions=restrictions;
            m_objectProperty=objectProperty;
            m_descriptionSeen=false;
            // Bounds follow the same rule as data cardinalities: min v gives (v, MAX_VALUE), max v
            // gives (0, v), exact v gives (v, v).
            int value=requiredIntAttribute(attributes,"http://www.w3.org/2003/05/owl-xml#","value");
            if ("minCardinality".equals(restrictionType)) {
                m_minCardinality=value;
                m_maxCardinality=Integer.MAX_VALUE;
            } else if ("maxCardinality".equals(restrictionType)) {
                m_minCardinality=0;
                m_maxCardinality=value;
            } else {
                m_minCardinality=value;
                m_maxCardinality=value;
            }
            // A class attribute acts as a qualifying description at once, and it marks a
            // description as seen so that the default below is not added.
            String classURI=attributeURI(attributes,"http://www.w3.org/2003/05/owl-xml#","class");
            if (classURI!=null) 
                descriptionParsed(KAON2Manager.factory().owlClass(classURI));
        }
        
        /**
         * Every nested OWL/XML description adds another cardinality with the same bounds.
         */
        public void startElement(String namespaceURI,String localName,String qName,Attributes attributes) throws SAXException {
            if ("http://www.w3.org/2003/05/owl-xml#".equals(namespaceURI)) {
                parseDescription(namespaceURI,localName,attributes,this);
            } else {
                m_parseStates.push(new SkipSubtree());
            }
        }
        
        public void endElement() throws SAXException {
            popState();
            // With neither a class attribute nor a nested description, the cardinality is
            // qualified by the top class from thing().
            if (!m_descriptionSeen)
                descriptionParsed(KAON2Manager.factory().thing());
        }
        
        /**
         * Also called directly from the constructor for the class attribute, which is why it does
         * not depend on the state's place on the stack.
         */
        public void descriptionParsed(Description description) {
            m_restrictions.add(KAON2Manager.factory().objectCardinality(m_minCardinality,m_maxCardinality,m_objectProperty,description));
            m_descriptionSeen=true;
        }
            
    }

    /**
     * Builds object some/all restrictions on the parent's property, one for the class attribute
     * and one for each nested description.
     */
    protected class ParseObjectSomeAll extends ParseState implements DescriptionConsumer {
        
        protected List<Description> m_restrictions;
        protected ObjectProperty m_objectProperty;
        protected boolean m_isAll;
        
        public ParseObjectSomeAll(List<Description> restrictions,ObjectProperty objectProperty,Attributes attributes,boolean isAll) throws SAXException {
            m_restrictions=restrictions;
            m_objectProperty=objectProperty;
            m_isAll=isAll;
            String classURI=attributeURI(attributes,"http://www.w3.org/2003/05/owl-xml#","class");
            if (classURI!=null) 
                descriptionParsed(KAON2Manager.factory().owlClass(classURI));
        }
        
        public void startElement(String namespaceURI,String localName,String qName,Attributes attributes) throws SAXException {
            if ("http://www.w3.org/2003/05/owl-xml#".equals(namespaceURI)) {
                parseDescription(namespaceURI,localName,attributes,this);
            } else {
                m_parseStates.push(new SkipSubtree());
            }
        }
        
        /**
         * Only pops: restrictions were added as their descriptions arrived, and none is added when
         * there is neither a class attribute nor a child.
         */
        public void endElement() throws SAXException {
            popState();
        }
        
        public void descriptionParsed(Description description) {
            if (m_isAll)
                m_restrictions.add(KAON2Manager.factory().objectAll(m_objectProperty,description));
            else
                m_restrictions.add(KAON2Manager.factory().objectSome(m_objectProperty,description));
        }
            
    }
    
    /**
     * An object hasValue whose individual is the required name attribute; it takes no children and
     * adds the restriction when it ends.
     */
    protected class ParseObjectHasValue extends ParseState {
        
        protected List<Description> m_restrictions;
        protected ObjectProperty m_objectProperty;
        protected Individual m_individual;
        
        public ParseObjectHasValue(List<Description> restrictions,ObjectProperty objectProperty,Attributes attributes) throws SAXException {
            m_restrictions=restrictions;
            m_objectProperty=objectProperty;
            String individualURI=requiredAttributeURI(attributes,"http://www.w3.org/2003/05/owl-xml#","name");
            m_individual=KAON2Manager.factory().individual(individualURI);
        }
        
        public void endElement() throws SAXException {
            popState();
            m_restrictions.add(KAON2Manager.factory().objectHasValue(m_objectProperty,m_individual));
        }

    }
    
    /**
     * Collects any number of operand descriptions and, when the element ends, passes their union
     * or intersection to the parent.
     */
    protected class ParseUnionIntersection extends ParseDescription implements DescriptionConsumer {
        
        protected boolean m_isUnion;
        protected List<Description> m_descriptions;
        
        public ParseUnionIntersection(DescriptionConsumer descriptionConsumer,boolean isUnion) {
            super(descriptionConsumer);
            m_isUnion=isUnion;
            m_descriptions=new ArrayList<Description>();
        }

        public void startElement(String namespaceURI,String localName,String qName,Attributes attributes) throws SAXException {
            if ("http://www.w3.org/2003/05/owl-xml#".equals(namespaceURI)) {
                parseDescription(namespaceURI,localName,attributes,this);
            } else {
                m_parseStates.push(new SkipSubtree());
            }
        }
        
        public void endElement() throws SAXException {
            // The operand list goes to the factory as collected, with no minimum count checked
            // here.
            popState();
            Description description;
            if (m_isUnion)
                description=KAON2Manager.factory().objectOr(m_descriptions);
            else 
                description=KAON2Manager.factory().objectAnd(m_descriptions);
            m_descriptionConsumer.descriptionParsed(description);
        }
        
        public void descriptionParsed(Description description) {
            m_descriptions.add(description);
        }
        
    }
    
    /**
     * Wraps exactly one nested description in a complement.
     */
    protected class ParseObjectComplementOf extends ParseDescription implements DescriptionConsumer {
        
        protected Description m_description;
        
        public ParseObjectComplementOf(DescriptionConsumer descriptionConsumer) {
            super(descriptionConsumer);
        }
        
        public void startElement(String namespaceURI,String localName,String qName,Attributes attributes) throws SAXException {
            if ("http://www.w3.org/2003/05/owl-xml#".equals(namespaceURI)) {
                // A second OWL/XML child is rejected, so the complement always has one operand.
                if (m_description!=null)
                    throw reportError("The description of the complement has already been specified.");
                parseDescription(namespaceURI,localName,attributes,this);
            } else {
                m_parseStates.push(new SkipSubtree());
            }
        }
        
        public void endElement() throws SAXException {
            popState();
            // A complement with no operand is an error reported at the end tag.
            if (m_description==null)
                throw reportError("A range description must be specified.");
            m_descriptionConsumer.descriptionParsed(KAON2Manager.factory().objectNot(m_description));
        }
        
        public void descriptionParsed(Description description) {
            m_description=description;
        }
        
    }
    
    /**
     * An enumeration of individuals; each OWL/XML child is read as an individual reference.
     */
    protected class ParseObjectOneOf extends ParseDescription {

        protected List<Individual> m_individuals;
        
        public ParseObjectOneOf(DescriptionConsumer descriptionConsumer) {
            super(descriptionConsumer);
            m_individuals=new ArrayList<Individual>();
        }
        
        public void startElement(String namespaceURI,String localName,String qName,Attributes attributes) throws SAXException {
            if ("http://www.w3.org/2003/05/owl-xml#".equals(namespaceURI)) {
                // Any OWL/XML child, whatever its local name, is read for its name attribute; an
                // optional type attribute on it also reports a class membership right away.
                m_parseStates.push(new ParseIndividualID(attributes) {
                    protected void individualParsed(Individual individual) throws SAXException {
                        m_individuals.add(individual);
                    }                    
                });
            } else {
                m_parseStates.push(new SkipSubtree());
            }
        }
        
        public void endElement() throws SAXException {
            popState();
            // An empty enumeration is refused here; ParseEnumeratedClassAxiom instead maps the
            // empty case to nothing().
            if (m_individuals.isEmpty())
                throw reportError("At least one individual must be specified.");
            m_descriptionConsumer.descriptionParsed(KAON2Manager.factory().objectOneOf(m_individuals));
        }
        
    }
    
    /**
     * Base for states that produce a data range and pass it to the consumer supplied by the
     * parent.
     */
    protected abstract class ParseDataRange extends ParseState {
        
        protected DataRangeConsumer m_dataRangeConusmer;
        
        public ParseDataRange(DataRangeConsumer dataRangeConsumer) {
            m_dataRangeConusmer=dataRangeConsumer;
        }
        
    }
    
    /**
     * A named datatype reference; arity comes from the context that opened it, not from the
     * element.
     */
    protected class ParseDatatypeID extends ParseDataRange {

        protected Datatype m_datatype;
        
        public ParseDatatypeID(Attributes attributes,int arity,DataRangeConsumer dataRangeConusmer) throws SAXException {
            super(dataRangeConusmer);
            String uri=requiredAttributeURI(attributes,"http://www.w3.org/2003/05/owl-xml#","name");
            // Built in the constructor, so the name is resolved against the base in effect for
            // this element.
            m_datatype=KAON2Manager.factory().datatype(uri,arity);
        }

        public void endElement() throws SAXException {
            popState();
            m_dataRangeConusmer.dataRangeParsed(m_datatype);
        }

    }

    /**
     * Wraps exactly one nested data range in a complement.
     */
    protected class ParseDataComplementOf extends ParseDataRange implements DataRangeConsumer {
        
        protected int m_arity;
        protected DataRange m_dataRange;
        
        public ParseDataComplementOf(int arity,DataRangeConsumer dataRangeConusmer) throws SAXException {
            super(dataRangeConusmer);
            m_arity=arity;
        }

        /**
         * A second nested range is refused. Elements here are dispatched by local name without a
         * namespace test, so foreign elements are not skipped in this state.
         */
        public void startElement(String namespaceURI,String localName,String qName,Attributes attributes) throws SAXException {
            if (m_dataRange!=null)
                throw reportError("A data range is already specified, so this nested element is not allowed.");
            parseDataRange(namespaceURI,localName,attributes,1,this);
        }
        
        public void endElement() throws SAXException {
            // The check comes before popping, so an empty complement is reported while this state
            // is still on top.
            if (m_dataRange==null)
                throw reportError("A data range must be specified.");
            popState();
            m_dataRangeConusmer.dataRangeParsed(KAON2Manager.factory().dataNot(m_dataRange));
        }
        
        public void dataRangeParsed(DataRange dataRange) {
            m_dataRange=dataRange;
        }
        
    }
    
    /**
     * An enumeration of literal values, each given by a DataValue child.
     */
    protected class ParseDataOneOf extends ParseDataRange {
        
        protected List<Object> m_values;
        
        public ParseDataOneOf(DataRangeConsumer dataRangeConusmer) throws SAXException {
            super(dataRangeConusmer);
            m_values=new ArrayList<Object>();
        }

        public void startElement(String namespaceURI,String localName,String qName,Attributes attributes) throws SAXException {
            if ("http://www.w3.org/2003/05/owl-xml#".equals(namespaceURI)) {
                // Inside the OWL/XML namespace only DataValue is allowed; foreign elements are
                // skipped.
                if (!"DataValue".equals(localName))
                    throw reportError("Element '"+namespaceURI+localName+"' is not allowed here.");
                m_parseStates.push(new ParseLiteralValue(attributes) {
                    protected void valueParsed(Object value) throws SAXException {
                        m_values.add(value);
                    }                    
                });
            } else {
                m_parseStates.push(new SkipSubtree());
            }
        }
        
        public void endElement() throws SAXException {
            // At least one value is required; the check comes before popping, as in
            // ParseDataComplementOf.
            if (m_values.isEmpty())
                throw reportError("No literal values specified.");
            popState();
            m_dataRangeConusmer.dataRangeParsed(KAON2Manager.factory().dataOneOf(m_values));
        }
        
    }
    
    /**
     * Collects the text of a literal element and turns it into a value when the element ends,
     * passing it to the subclass through valueParsed.
     */
    protected abstract class ParseLiteralValue extends ParseState {
        
        protected String m_datatypeURI;
        protected StringBuffer m_value;
        
        public ParseLiteralValue(Attributes attributes) throws SAXException {
            // An optional datatype attribute; when it is missing, the value is treated as an
            // xsd:string.
            m_datatypeURI=attributeURI(attributes,"http://www.w3.org/2003/05/owl-xml#","datatype");
            m_value=new StringBuffer();
        }

        public void startElement(String namespaceURI,String localName,String qName,Attributes attributes) throws SAXException {
            throw reportError("Element '"+namespaceURI+localName+"' is not allowed here.");
        }

        public void endElement() throws SAXException {
            popState();
            String datatypeURI=m_datatypeURI;
            if (datatypeURI==null)
                datatypeURI="http://www.w3.org/2001/XMLSchema#string";
            Object value;
            // The handler pops the language stack only after this method returns, so the top entry
            // is this element's own effective xml:lang.
            String language=m_languages.peek();
            // A language tag is kept only for string literals. Example: text "cat" with
            // xml:lang="en" and no datatype becomes StringWithLanguage("cat","en"); the same text
            // with a non-string datatype goes to DatatypeManager and the language is dropped.
            if (language!=null && "http://www.w3.org/2001/XMLSchema#string".equals(datatypeURI)) {
                value=new StringWithLanguage(m_value.toString(),language);
            } else {
                try {
                    value=DatatypeManager.parseObject(m_value.toString(),datatypeURI);
                } catch (KAON2Exception e) {
                    // Raised as a plain SAXException with the parser's error as cause, so the
                    // message carries no line and column prefix.
                    throw new SAXException("Error parsing literal value.",e);
                }
            }
            // The subclass callback runs after the pop, when the consumer's state is back on top.
            valueParsed(value);
        }
        
        public void characters(char[] ch,int start,int length) throws SAXException {
            // Text is kept exactly as delivered, leading and trailing whitespace included, before
            // datatype parsing.
            m_value.append(ch,start,length);
        }

        protected abstract void valueParsed(Object value) throws SAXException;
        
    }
    
    /**
     * Reads a reference to an individual from the name attribute and hands it to the subclass when
     * the element ends.
     */
    protected abstract class ParseIndividualID extends ParseState {
        
        protected Individual m_individual;
        
        public ParseIndividualID(Attributes attributes) throws SAXException {
            String uri=requiredAttributeURI(attributes,"http://www.w3.org/2003/05/owl-xml#","name");
            m_individual=KAON2Manager.factory().individual(uri);
            // An optional type attribute reports a class membership at once, before the element
            // ends and before the individual reaches the parent.
            uri=attributeURI(attributes,"http://www.w3.org/2003/05/owl-xml#","type");
            if (uri!=null) {
                OWLClass owlClass=KAON2Manager.factory().owlClass(uri);
                ClassMember classMember=KAON2Manager.factory().classMember(owlClass,m_individual);
                m_importListener.axiomRead(classMember);
            }
        }
        
        /**
         * Child elements are rejected by the inherited default, so the whole reference lives in
         * attributes.
         */
        public void endElement() throws SAXException {
            popState();
            individualParsed(m_individual);
        }
        
        protected abstract void individualParsed(Individual individual) throws SAXException;
        
    }
    
    /**
     * A class definition: its nested descriptions become either one equivalence or one subclass
     * axiom each, depending on the required complete attribute.
     */
    protected class ParseOWLClassAxiom extends ParseState implements DescriptionConsumer {
        
        protected OWLClass m_owlClass;
        protected List<Description> m_descriptions;
        protected boolean m_complete;
        
        public ParseOWLClassAxiom(Attributes attributes) throws SAXException {
            m_owlClass=KAON2Manager.factory().owlClass(requiredAttributeURI(attributes,"http://www.w3.org/2003/05/owl-xml#","name"));
            m_descriptions=new ArrayList<Description>();
            // The complete attribute is required and must be true or false, in any letter case.
            m_complete=requiredBooleanAttribute(attributes,"http://www.w3.org/2003/05/owl-xml#","complete");
            boolean isDeprecated=booleanAttribute(attributes,"http://www.w3.org/2003/05/owl-xml#","deprecated",false);
            // The deprecation axiom is reported as soon as the start tag has been read, before any
            // axiom built from the content.
            if (isDeprecated)
                m_importListener.axiomRead(KAON2Manager.factory().deprecation(m_owlClass));
        }
        
        /**
         * Annotation children annotate this class; any other OWL/XML child must be a description.
         */
        public void startElement(String namespaceURI,String localName,String qName,Attributes attributes) throws SAXException {
            if ("http://www.w3.org/2003/05/owl-xml#".equals(namespaceURI)) {
                if ("Annotation".equals(localName)) {
                    m_parseStates.push(new ParseEntityAnnotation(m_owlClass));
                } else {
                    parseDescription(namespaceURI,localName,attributes,this);
                }
            } else {
                m_parseStates.push(new SkipSubtree());
            }
        }
        
        public void endElement() throws SAXException {
            popState();
            // With complete true, C with descriptions D1 and D2 gives one equivalentClasses(C, D1,
            // D2); with complete false it gives SubClassOf(C, D1) and SubClassOf(C, D2). With no
            // descriptions, a partial class reports nothing, while a complete one reports an
            // equivalence listing only C.
            if (m_complete) {
                // The class is put first so the equivalence lists the defined class before its
                // descriptions.
                m_descriptions.add(0,m_owlClass);
                EquivalentClasses equivalentClasses=KAON2Manager.factory().equivalentClasses(m_descriptions);
                m_importListener.axiomRead(equivalentClasses);
            } else {
                for (Description description : m_descriptions) {
                    SubClassOf subClassOf=KAON2Manager.factory().subClassOf(m_owlClass,description);
                    m_importListener.axiomRead(subClassOf);
                }
            }
        }
        
        public void descriptionParsed(Description description) {
            m_descriptions.add(description);
        }
        
    }

    /**
     * Defines a class as equal to the set of individuals listed in its Individual children.
     */
    protected class ParseEnumeratedClassAxiom extends ParseState {
        
        protected OWLClass m_owlClass;
        protected List<Individual> m_individuals;
        
        public ParseEnumeratedClassAxiom(Attributes attributes) throws SAXException {
            m_owlClass=KAON2Manager.factory().owlClass(requiredAttributeURI(attributes,"http://www.w3.org/2003/05/owl-xml#","name"));
            m_individuals=new ArrayList<Individual>();
            boolean isDeprecated=booleanAttribute(attributes,"http://www.w3.org/2003/05/owl-xml#","deprecated",false);
            if (isDeprecated)
                m_importListener.axiomRead(KAON2Manager.factory().deprecation(m_owlClass));
        }
        
        public void startElement(String namespaceURI,String localName,String qName,Attributes attributes) throws SAXException {
            if ("http://www.w3.org/2003/05/owl-xml#".equals(namespaceURI)) {
                if ("Annotation".equals(localName)) {
                    m_parseStates.push(new ParseEntityAnnotation(m_owlClass));
                } else if ("Individual".equals(localName)) {
                    // Each Individual child is read by name; its type attribute, when present,
                    // also reports a class membership.
                    m_parseStates.push(new ParseIndividualID(attributes) {
                        protected void individualParsed(Individual individual) throws SAXException {
                            m_individuals.add(individual);
                        }                        
                    });
                } else
                    throw reportError("Element '"+namespaceURI+localName+"' not expected here.");
            } else {
                m_parseStates.push(new SkipSubtree());
            }
        }
        
        public void endElement() throws SAXException {
            popState();
            Description description;
            // An empty list gives an equivalence to nothing() rather than an empty enumeration,
            // which ParseObjectOneOf would refuse.
            if (!m_individuals.isEmpty())
                description=KAON2Manager.factory().objectOneOf(m_individuals);
            else
                description=KAON2Manager.factory().nothing();
            EquivalentClasses equivalentClasses=KAON2Manager.factory().equivalentClasses(m_owlClass,description);
            m_importListener.axiomRead(equivalentClasses);
        }
        
    }

    /**
     * Declares a datatype; the element itself reports nothing except an optional deprecation and
     * any annotations.
     */
    protected class ParseDatatypeAxiom extends ParseState {
        
        protected Datatype m_datatype;
        
        public ParseDatatypeAxiom(Attributes attributes) throws SAXException {
            // The arity defaults to 1 when the attribute is absent.
            int arity=intAttribute(attributes,"http://www.w3.org/2003/05/owl-xml#","arity",1);
            m_datatype=KAON2Manager.factory().datatype(requiredAttributeURI(attributes,"http://www.w3.org/2003/05/owl-xml#","name"),arity);
            boolean isDeprecated=booleanAttribute(attributes,"http://www.w3.org/2003/05/owl-xml#","deprecated",false);
            if (isDeprecated)
                m_importListener.axiomRead(KAON2Manager.factory().deprecation(m_datatype));
        }
    
        public void startElement(String namespaceURI,String localName,String qName,Attributes attributes) throws SAXException {
            if ("http://www.w3.org/2003/05/owl-xml#".equals(namespaceURI)) {
                if ("Annotation".equals(localName))
                    m_parseStates.push(new ParseEntityAnnotation(m_datatype));
                else
                    throw reportError("Element '"+namespaceURI+localName+"' not expected here.");
            } else {
                m_parseStates.push(new SkipSubtree());
            }
        }
        
        public void endElement() throws SAXException {
            popState();
        }
        
    }
    
    /**
     * Reads a SubClassOf element whose sub and super children each hold one description. The sub
     * and super elements get no state of their own: two flags show which of them is open.
     */
    protected class ParseSubClassOfAxiom extends ParseState implements DescriptionConsumer {

        protected Description m_subDescription;
        protected Description m_superDescription;
        protected boolean m_inSub;
        protected boolean m_inSuper;
        
        protected ParseSubClassOfAxiom() {
        }

        public void startElement(String namespaceURI,String localName,String qName,Attributes attributes) throws SAXException {
            // Inside sub or super the child goes straight to parseDescription, with no namespace
            // test; a second description in the same part is refused.
            if (m_inSub) {
                if (m_subDescription!=null)
                    throw reportError("Subdescription was already specified.");
                parseDescription(namespaceURI,localName,attributes,this);
            } else if (m_inSuper) {
                if (m_superDescription!=null)
                    throw reportError("Superdescription was already specified.");
                parseDescription(namespaceURI,localName,attributes,this);
            } else if ("http://www.w3.org/2003/05/owl-xml#".equals(namespaceURI)) {
                // Outside both parts, only sub and super are accepted as OWL/XML children; the
                // flags are set instead of pushing states.
                if ("sub".equals(localName))
                    m_inSub=true;
                else if ("super".equals(localName))
                    m_inSuper=true;
                else
                    throw reportError("Element '"+namespaceURI+localName+"' not expected here.");
            } else {
                m_parseStates.push(new SkipSubtree());
            }
        }
        
        public void endElement() throws SAXException {
            // An end tag while a flag is set closes sub or super; only the SubClassOf end tag
            // reaches the final branch.
            if (m_inSub) {
                m_inSub=false;
            } else if (m_inSuper) {
                m_inSuper=false;
            } else {
                popState();
                // Both parts must have supplied a description before the axiom is built.
                if (m_subDescription==null)
                    throw reportError("Subdescription must be specified.");
                if (m_superDescription==null)
                    throw reportError("Superdescription must be specified.");
                SubClassOf subClassOf=KAON2Manager.factory().subClassOf(m_subDescription,m_superDescription);
                m_importListener.axiomRead(subClassOf);
            }
        }
        
        /**
         * Stores the description in whichever part is currently open.
         */
        public void descriptionParsed(Description description) {
            if (m_inSub)
                m_subDescription=description;
            if (m_inSuper)
                m_superDescription=description;
        }

    }

    /**
     * Shared state for EquivalentClasses and DisjointClasses; the boolean picks which axiom is
     * built from the collected descriptions.
     */
    protected class ParseEquivalentDisjointClassesAxiom extends ParseState implements DescriptionConsumer {

        protected boolean m_equivalent;
        protected List<Description> m_descriptions;
        
        public ParseEquivalentDisjointClassesAxiom(boolean equivalent) {
            m_equivalent=equivalent;
            m_descriptions=new ArrayList<Description>();
        }
        
        public void startElement(String namespaceURI,String localName,String qName,Attributes attributes) throws SAXException {
            if ("http://www.w3.org/2003/05/owl-xml#".equals(namespaceURI)) {
                parseDescription(namespaceURI,localName,attributes,this);
            } else {
                m_parseStates.push(new SkipSubtree());
            }
        }
        
        public void endElement() throws SAXException {
            popState();
            // Fewer than two descriptions is an error for either axiom.
            if (m_descriptions.size()<2)
                throw reportError("At least two descriptions must be specified.");
            Axiom axiom;
            if (m_equivalent)
                axiom=KAON2Manager.factory().equivalentClasses(m_descriptions);
            else
                axiom=KAON2Manager.factory().disjointClasses(m_descriptions);
            m_importListener.axiomRead(axiom);
        }
        
        public void descriptionParsed(Description description) {
            m_descriptions.add(description);
        }

    }
    
    /**
     * Declares an annotation property; only deprecation and Annotation children are read.
     */
    protected class ParseAnnotationPropertyAxiom extends ParseState {
        
        protected AnnotationProperty m_annotationProperty;
        
        public ParseAnnotationPropertyAxiom(Attributes attributes) throws SAXException {
            m_annotationProperty=KAON2Manager.factory().annotationProperty(requiredAttributeURI(attributes,"http://www.w3.org/2003/05/owl-xml#","name"));
            boolean isDeprecated=booleanAttribute(attributes,"http://www.w3.org/2003/05/owl-xml#","deprecated",false);
            if (isDeprecated)
                m_importListener.axiomRead(KAON2Manager.factory().deprecation(m_annotationProperty));
        }
        
        public void startElement(String namespaceURI,String localName,String qName,Attributes attributes) throws SAXException {
            if ("http://www.w3.org/2003/05/owl-xml#".equals(namespaceURI)) {
                if ("Annotation".equals(localName))
                    m_parseStates.push(new ParseEntityAnnotation(m_annotationProperty));
                else 
                    throw reportError("Element '"+namespaceURI+localName+"' not expected here.");
            } else {
                m_parseStates.push(new SkipSubtree());
            }
        }
        
        public void endElement() throws SAXException {
            popState();
        }
        
    }

    /**
     * A data property definition. Its attributes report functional and deprecation axioms, and its
     * children report annotations, super properties, domains and ranges.
     */
    protected class ParseDataPropertyAxiom extends ParseState implements DescriptionConsumer,DataRangeConsumer {
        
        protected DataProperty m_dataProperty;
        protected boolean m_isDomain;
        protected boolean m_isRange;
        
        public ParseDataPropertyAxiom(Attributes attributes) throws SAXException {
            m_dataProperty=KAON2Manager.factory().dataProperty(requiredAttributeURI(attributes,"http://www.w3.org/2003/05/owl-xml#","name"));
            boolean isFunctional=booleanAttribute(attributes,"http://www.w3.org/2003/05/owl-xml#","functional",false);
            // The functional attribute reports a dataPropertyAttribute axiom with code 1.
            if (isFunctional)
                m_importListener.axiomRead(KAON2Manager.factory().dataPropertyAttribute(m_dataProperty,1));
            boolean isDeprecated=booleanAttribute(attributes,"http://www.w3.org/2003/05/owl-xml#","deprecated",false);
            if (isDeprecated)
                m_importListener.axiomRead(KAON2Manager.factory().deprecation(m_dataProperty));
        }
        
        /**
         * Inside domain, a child is read as a description; inside range, as a data range of arity
         * 1. Neither case tests the namespace.
         */
        public void startElement(String namespaceURI,String localName,String qName,Attributes attributes) throws SAXException {
            if (m_isDomain) {
                parseDescription(namespaceURI,localName,attributes,this);
            } else if (m_isRange) {
                parseDataRange(namespaceURI,localName,attributes,1,this);
            } else if ("http://www.w3.org/2003/05/owl-xml#".equals(namespaceURI)) {
                if ("Annotation".equals(localName)) {
                    m_parseStates.push(new ParseEntityAnnotation(m_dataProperty));
                } else if ("superProperty".equals(localName)) {
                    // A superProperty child reports its sub-property axiom at once and must have
                    // no content.
                    DataProperty superProperty=KAON2Manager.factory().dataProperty(requiredAttributeURI(attributes,"http://www.w3.org/2003/05/owl-xml#","name"));
                    SubDataPropertyOf subDataPropertyOf=KAON2Manager.factory().subDataPropertyOf(m_dataProperty,superProperty);
                    m_importListener.axiomRead(subDataPropertyOf);
                    m_parseStates.push(new EmptyContent());
                } else if ("domain".equals(localName)) {
                    // A domain given as a class attribute is reported at once. The flag still
                    // opens the domain, so nested descriptions can add more domain axioms.
                    String classURI=attributeURI(attributes,"http://www.w3.org/2003/05/owl-xml#","class");
                    if (classURI!=null) {
                        OWLClass owlClass=KAON2Manager.factory().owlClass(classURI);
                        DataPropertyDomain dataPropertyDomain=KAON2Manager.factory().dataPropertyDomain(m_dataProperty,owlClass);
                        m_importListener.axiomRead(dataPropertyDomain);
                    }
                    m_isDomain=true;
                } else if ("range".equals(localName)) {
                    // A range given as a datatype attribute gets arity 1; nested ranges report
                    // further range axioms.
                    String datatypeURI=attributeURI(attributes,"http://www.w3.org/2003/05/owl-xml#","datatype");
                    if (datatypeURI!=null) {
                        Datatype datatype=KAON2Manager.factory().datatype(datatypeURI,1);
                        DataPropertyRange dataPropertyRange=KAON2Manager.factory().dataPropertyRange(m_dataProperty,datatype);
                        m_importListener.axiomRead(dataPropertyRange);
                    }
                    m_isRange=true;
                } else
                    throw reportError("Element '"+namespaceURI+localName+"' not expected here.");
            } else {
                m_parseStates.push(new SkipSubtree());
            }
        }
        
        public void endElement() throws SAXException {
            // As in ParseSubClassOfAxiom, an end tag while a flag is set closes domain or range
            // rather than this element.
            if (m_isDomain) {
                m_isDomain=false;
            } else if (m_isRange) {
                m_isRange=false;
            } else {
                popState();
            }
        }
        
        /**
         * Each nested domain description reports its own domain axiom straight away.
         */
        public void descriptionParsed(Description description) throws SAXException {
            DataPropertyDomain dataPropertyDomain=KAON2Manager.factory().dataPropertyDomain(m_dataProperty,description);
            m_importListener.axiomRead(dataPropertyDomain);
        }
        
        /**
         * Each nested data range reports its own range axiom straight away.
         */
        public void dataRangeParsed(DataRange dataRange) throws SAXException {
            DataPropertyRange dataPropertyRange=KAON2Manager.factory().dataPropertyRange(m_dataProperty,dataRange);
            m_importListener.axiomRead(dataPropertyRange);
        }

    }

    /**
     * An object property definition; boolean attributes, inverses, annotations, super properties,
     * domains and ranges are each reported as separate axioms.
     */
    protected class ParseObjectPropertyAxiom extends ParseState implements DescriptionConsumer {
        
        protected ObjectProperty m_objectProperty;
        protected boolean m_isDomain;
        protected boolean m_isRange;
        
        public ParseObjectPropertyAxiom(Attributes attributes) throws SAXException {
            m_objectProperty=KAON2Manager.factory().objectProperty(requiredAttributeURI(attributes,"http://www.w3.org/2003/05/owl-xml#","name"));
            // The attributes functional, inverseFunctional, symmetric and transitive report
            // objectPropertyAttribute axioms with codes 1, 2, 3 and 4; each defaults to false.
            boolean temp=booleanAttribute(attributes,"http://www.w3.org/2003/05/owl-xml#","functional",false);
            if (temp)
                m_importListener.axiomRead(KAON2Manager.factory().objectPropertyAttribute(m_objectProperty,1));
            temp=booleanAttribute(attributes,"http://www.w3.org/2003/05/owl-xml#","inverseFunctional",false);
            if (temp)
                m_importListener.axiomRead(KAON2Manager.factory().objectPropertyAttribute(m_objectProperty,2));
            temp=booleanAttribute(attributes,"http://www.w3.org/2003/05/owl-xml#","symmetric",false);
            if (temp)
                m_importListener.axiomRead(KAON2Manager.factory().objectPropertyAttribute(m_objectProperty,3));
            temp=booleanAttribute(attributes,"http://www.w3.org/2003/05/owl-xml#","transitive",false);
            if (temp)
                m_importListener.axiomRead(KAON2Manager.factory().objectPropertyAttribute(m_objectProperty,4));
            temp=booleanAttribute(attributes,"http://www.w3.org/2003/05/owl-xml#","deprecated",false);
            if (temp)
                m_importListener.axiomRead(KAON2Manager.factory().deprecation(m_objectProperty));
            String objectPropertyURI;
            int i=1;
            // Inverses are read from inverseOf, then inverseOf1, inverseOf2 and so on, stopping at
            // the first missing one. With inverseOf and inverseOf1 present, two axioms are
            // reported; an inverseOf2 without inverseOf1 is never read.
            for (objectPropertyURI=attributeURI(attributes,"http://www.w3.org/2003/05/owl-xml#","inverseOf");objectPropertyURI!=null;objectPropertyURI=attributeURI(attributes,"http://www.w3.org/2003/05/owl-xml#","inverseOf"+i)) {
                ObjectProperty inversePropety=KAON2Manager.factory().objectProperty(objectPropertyURI);
                InverseObjectProperties inverseObjectProperties=KAON2Manager.factory().inverseObjectProperties(m_objectProperty,inversePropety);
                m_importListener.axiomRead(inverseObjectProperties);
                i++;
            }
        }
        
        /**
         * Domain and range children are both read as descriptions; descriptionParsed uses the
         * flags to decide which axiom to build.
         */
        public void startElement(String namespaceURI,String localName,String qName,Attributes attributes) throws SAXException {
            if (m_isDomain) {
                parseDescription(namespaceURI,localName,attributes,this);
            } else if (m_isRange) {
                parseDescription(namespaceURI,localName,attributes,this);
            } else if ("http://www.w3.org/2003/05/owl-xml#".equals(namespaceURI)) {
                if ("Annotation".equals(localName)) {
                    m_parseStates.push(new ParseEntityAnnotation(m_objectProperty));
                } else if ("superProperty".equals(localName)) {
                    ObjectProperty superProperty=KAON2Manager.factory().objectProperty(requiredAttributeURI(attributes,"http://www.w3.org/2003/05/owl-xml#","name"));
                    SubObjectPropertyOf subObjectPropertyOf=KAON2Manager.factory().subObjectPropertyOf(m_objectProperty,superProperty);
                    m_importListener.axiomRead(subObjectPropertyOf);
                    m_parseStates.push(new EmptyContent());
                } else if ("domain".equals(localName)) {
                    String classURI=attributeURI(attributes,"http://www.w3.org/2003/05/owl-xml#","class");
                    if (classURI!=null) {
                        OWLClass owlClass=KAON2Manager.factory().owlClass(classURI);
                        ObjectPropertyDomain objectPropertyDomain=KAON2Manager.factory().objectPropertyDomain(m_objectProperty,owlClass);
                        m_importListener.axiomRead(objectPropertyDomain);
                    }
                    m_isDomain=true;
                } else if ("range".equals(localName)) {
                    String classURI=attributeURI(attributes,"http://www.w3.org/2003/05/owl-xml#","class");
                    if (classURI!=null) {
                        OWLClass owlClass=KAON2Manager.factory().owlClass(classURI);
                        ObjectPropertyRange objectPropertyRange=KAON2Manager.factory().objectPropertyRange(m_objectProperty,owlClass);
                        m_importListener.axiomRead(objectPropertyRange);
                    }
                    m_isRange=true;
                } else {
                    throw reportError("Element '"+namespaceURI+localName+"' not expected here.");
                }
            } else {
                m_parseStates.push(new SkipSubtree());
            }
        }
        
        /**
         * As in the data property version, an end tag closes an open domain or range first, and
         * pops only when neither is open.
         */
        public void endElement() throws SAXException {
            if (m_isDomain)
                m_isDomain=false;
            else if (m_isRange)
                m_isRange=false;
            else
                popState();
        }
        
        /**
         * Only one flag can be set at a time, so each description produces exactly one domain or
         * range axiom.
         */
        public void descriptionParsed(Description description) throws SAXException {
            if (m_isDomain) {
                ObjectPropertyDomain objectPropertyDomain=KAON2Manager.factory().objectPropertyDomain(m_objectProperty,description);
                m_importListener.axiomRead(objectPropertyDomain);
            }
            if (m_isRange) {
                ObjectPropertyRange objectPropertyRange=KAON2Manager.factory().objectPropertyRange(m_objectProperty,description);
                m_importListener.axiomRead(objectPropertyRange);
            }
        }
            

    }
    
    /**
     * Links the property named by the required sub attribute to each super property listed as a
     * child.
     */
    protected class ParseSubPropertyOfAxiom extends ParseState {
        
        protected String m_subPropertyURI;
        
        public ParseSubPropertyOfAxiom(Attributes attributes) throws SAXException {
            m_subPropertyURI=requiredAttributeURI(attributes,"http://www.w3.org/2003/05/owl-xml#","sub");
        }
        
        public void startElement(String namespaceURI,String localName,String qName,Attributes attributes) throws SAXException {
            if ("http://www.w3.org/2003/05/owl-xml#".equals(namespaceURI)) {
                // The type of the child element decides whether the sub property is treated as a
                // data or an object property. Each child reports its own axiom, so several
                // children give several sub-property axioms.
                if ("DatatypeProperty".equals(localName)) {
                    String superURI=requiredAttributeURI(attributes,"http://www.w3.org/2003/05/owl-xml#","name");
                    DataProperty subProperty=KAON2Manager.factory().dataProperty(m_subPropertyURI);
                    DataProperty superProperty=KAON2Manager.factory().dataProperty(superURI);
                    SubDataPropertyOf axiom=KAON2Manager.factory().subDataPropertyOf(subProperty,superProperty);
                    m_importListener.axiomRead(axiom);
                    // The child's own content is ignored once its name attribute has been read.
                    m_parseStates.push(new SkipSubtree());
                } else if ("ObjectProperty".equals(localName)) {
                    String superURI=requiredAttributeURI(attributes,"http://www.w3.org/2003/05/owl-xml#","name");
                    ObjectProperty subProperty=KAON2Manager.factory().objectProperty(m_subPropertyURI);
                    ObjectProperty superProperty=KAON2Manager.factory().objectProperty(superURI);
                    SubObjectPropertyOf axiom=KAON2Manager.factory().subObjectPropertyOf(subProperty,superProperty);
                    m_importListener.axiomRead(axiom);
                    m_parseStates.push(new SkipSubtree());
                } else
                    throw reportError("Element '"+namespaceURI+localName+"' not expected here.");
            } else {
                m_parseStates.push(new SkipSubtree());
            }
        }
        
        public void endElement() throws SAXException {
            popState();
        }
        
    }

    /**
     * Collects the properties of one equivalence. The lists are created on first use, so the list
     * that is non-null records which kind the element holds.
     */
    protected class ParseEquivalentPropertiesAxiom extends ParseState {
        
        protected List<DataProperty> m_dataProperties;
        protected List<ObjectProperty> m_objectProperties;
        
        protected ParseEquivalentPropertiesAxiom() {
        }

        public void startElement(String namespaceURI,String localName,String qName,Attributes attributes) throws SAXException {
            String uri;
            if ("http://www.w3.org/2003/05/owl-xml#".equals(namespaceURI)) {
                if ("DatatypeProperty".equals(localName)) {
                    // Mixing data and object properties in one equivalence is refused.
                    if (m_objectProperties!=null)
                        throw reportError("Data and object properties cannot be equivalent.");
                    if (m_dataProperties==null)
                        m_dataProperties=new ArrayList<DataProperty>();
                    uri=requiredAttributeURI(attributes,"http://www.w3.org/2003/05/owl-xml#","name");
                    DataProperty dataProperty=KAON2Manager.factory().dataProperty(uri);
                    m_dataProperties.add(dataProperty);
                    // Only the child's name attribute matters; its content is skipped.
                    m_parseStates.push(new SkipSubtree());
                } else if ("ObjectProperty".equals(localName)) {
                    if (m_dataProperties!=null)
                        throw reportError("Data and object properties cannot be equivalent.");
                    if (m_objectProperties==null)
                        m_objectProperties=new ArrayList<ObjectProperty>();
                    uri=requiredAttributeURI(attributes,"http://www.w3.org/2003/05/owl-xml#","name");
                    ObjectProperty objectProperty=KAON2Manager.factory().objectProperty(uri);
                    m_objectProperties.add(objectProperty);
                    m_parseStates.push(new SkipSubtree());
                } else
                    throw reportError("Element '"+namespaceURI+localName+"' not expected here.");
            } else {
                m_parseStates.push(new SkipSubtree());
            }
        }

        public void endElement() throws SAXException {
            popState();
            // At most one list is non-null, so at most one axiom is reported, and an element
            // without children reports none.
            if (m_dataProperties!=null) {
                EquivalentDataProperties axiom=KAON2Manager.factory().equivalentDataProperties(m_dataProperties);
                m_importListener.axiomRead(axiom);
            }
            if (m_objectProperties!=null) {
                EquivalentObjectProperties axiom=KAON2Manager.factory().equivalentObjectProperties(m_objectProperties);
                m_importListener.axiomRead(axiom);
            }
        }
        
    }

    /**
     * An individual and its facts: types, data property values, object property values and
     * annotations, each reported as it is read. The nested state classes read m_individual from
     * this enclosing state.
     */
    protected class ParseIndividualAxiom extends ParseState {
        
        protected Individual m_individual;
        
        public ParseIndividualAxiom(Attributes attributes) throws SAXException {
            // With no name attribute, a fresh anonymous name is generated from the counter, for
            // example "_anonymous1" resolved against the current base.
            String uri=attributeURI(attributes,"http://www.w3.org/2003/05/owl-xml#","name");
            if (uri==null)
                uri=nextAnonymousURI();
            m_individual=KAON2Manager.factory().individual(uri);
            boolean isDeprecated=booleanAttribute(attributes,"http://www.w3.org/2003/05/owl-xml#","deprecated",false);
            if (isDeprecated)
                m_importListener.axiomRead(KAON2Manager.factory().deprecation(m_individual));
        }
        
        /**
         * Children are dispatched by local name within the OWL/XML namespace; any other namespace
         * is skipped.
         */
        public void startElement(String namespaceURI,String localName,String qName,Attributes attributes) throws SAXException {
            if ("http://www.w3.org/2003/05/owl-xml#".equals(namespaceURI)) {
                if ("Annotation".equals(localName))
                    m_parseStates.push(new ParseEntityAnnotation(m_individual));
                else if ("type".equals(localName))
                    m_parseStates.push(new ParseIndividualType(attributes));
                else if ("DataPropertyValue".equals(localName))
                    m_parseStates.push(new ParseDataPropertyValue(attributes));
                else if ("ObjectPropertyValue".equals(localName))
                    m_parseStates.push(new ParseObjectPropertyValue(attributes));
                else
                    throw reportError("Element '"+namespaceURI+localName+"' not expected here.");
            } else {
                m_parseStates.push(new SkipSubtree());
            }
        }
    
        /**
         * Calls the hook after popping, so an overriding subclass runs with the parent state on
         * top.
         */
        public void endElement() throws SAXException {
            popState();
            individualParsed();
        }
        
        /**
         * Empty hook; ParseObjectPropertyValue overrides it to link a nested individual back to
         * its source.
         */
        protected void individualParsed() throws SAXException {
        }
        
        /**
         * A type element: a class given in its name attribute and each nested description report
         * class memberships for the enclosing individual.
         */
        protected class ParseIndividualType extends ParseState implements DescriptionConsumer {
            
            public ParseIndividualType(Attributes attributes) throws SAXException {
                // The name attribute here is optional; when present, its class membership is
                // reported right away.
                String uri=attributeURI(attributes,"http://www.w3.org/2003/05/owl-xml#","name");
                if (uri!=null) {
                    OWLClass owlClass=KAON2Manager.factory().owlClass(uri);
                    ClassMember classMember=KAON2Manager.factory().classMember(owlClass,m_individual);
                    m_importListener.axiomRead(classMember);
                }
            }
            
            public void startElement(String namespaceURI,String localName,String qName,Attributes attributes) throws SAXException {
                if ("http://www.w3.org/2003/05/owl-xml#".equals(namespaceURI)) {
                    parseDescription(namespaceURI,localName,attributes,this);
                } else {
                    m_parseStates.push(new SkipSubtree());
                }
            }
    
            public void endElement() throws SAXException {
                popState();
            }
            
            /**
             * Each nested description gives its own membership axiom, so one type element can
             * report several.
             */
            public void descriptionParsed(Description description) throws SAXException {
                ClassMember classMember=KAON2Manager.factory().classMember(description,m_individual);
                m_importListener.axiomRead(classMember);
            }

        }

        /**
         * Data property values of the enclosing individual; each DataValue child reports one
         * member axiom.
         */
        protected class ParseDataPropertyValue extends ParseState {
            
            protected DataProperty m_dataProperty;
            
            public ParseDataPropertyValue(Attributes attributes) throws SAXException {
                m_dataProperty=KAON2Manager.factory().dataProperty(requiredAttributeURI(attributes,"http://www.w3.org/2003/05/owl-xml#","property"));
            }
            
            public void startElement(String namespaceURI,String localName,String qName,Attributes attributes) throws SAXException {
                if ("http://www.w3.org/2003/05/owl-xml#".equals(namespaceURI)) {
                    if (!"DataValue".equals(localName))
                        throw reportError("Element '"+namespaceURI+localName+"' not expected here.");
                    m_parseStates.push(new ParseLiteralValue(attributes) {
                        protected void valueParsed(Object value) throws SAXException {
                            // The value has already been converted by ParseLiteralValue, using the
                            // DataValue element's datatype and xml:lang.
                            DataPropertyMember dataPropertyMember=KAON2Manager.factory().dataPropertyMember(m_dataProperty,m_individual,value);
                            m_importListener.axiomRead(dataPropertyMember);
                        }
                    });
                } else
                    m_parseStates.push(new SkipSubtree());
            }
            
            public void endElement() throws SAXException {
                popState();
            }
            
        }
        
        /**
         * Object property values: each Individual child is a complete nested individual, and its
         * types, values and annotations are imported as well.
         */
        protected class ParseObjectPropertyValue extends ParseState {
            
            protected ObjectProperty m_objectProperty;
            
            public ParseObjectPropertyValue(Attributes attributes) throws SAXException {
                m_objectProperty=KAON2Manager.factory().objectProperty(requiredAttributeURI(attributes,"http://www.w3.org/2003/05/owl-xml#","property"));
            }
            
            public void startElement(String namespaceURI,String localName,String qName,Attributes attributes) throws SAXException {
                if ("http://www.w3.org/2003/05/owl-xml#".equals(namespaceURI)) {
                    if (!"Individual".equals(localName))
                        throw reportError("Element '"+namespaceURI+localName+"' not expected here.");
                    // Inside the anonymous subclass below, m_individual means the nested
                    // individual's own field, so the outer individual has to be captured here
                    // first.
                    Individual sourceIndividual=m_individual;  // store for the inner class below
                    m_parseStates.push(new ParseIndividualAxiom(attributes) {
                        // The hook runs when the nested individual closes, and links source to
                        // target, for example Alice (outer) to Bob (nested).
                        protected void individualParsed() throws SAXException {
                            ObjectPropertyMember objectPropertyMember=KAON2Manager.factory().objectPropertyMember(m_objectProperty,sourceIndividual,m_individual);
                            m_importListener.axiomRead(objectPropertyMember);
                        }
                    });
                } else
                    m_parseStates.push(new SkipSubtree());
            }
            
            public void endElement() throws SAXException {
                popState();
            }
            
        }
        
    }
    
    /**
     * Shared state for SameIndividual and DifferentIndividuals; only Individual children in the
     * OWL/XML namespace are accepted.
     */
    protected class ParseSameDifferentIndividualsAxiom extends ParseState {
        
        protected boolean m_same;
        protected List<Individual> m_individuals;
        
        public ParseSameDifferentIndividualsAxiom(boolean same) {
            m_same=same;
            m_individuals=new ArrayList<Individual>();
        }
        
        public void startElement(String namespaceURI,String localName,String qName,Attributes attributes) throws SAXException {
            if ("http://www.w3.org/2003/05/owl-xml#".equals(namespaceURI)) {
                if (!"Individual".equals(localName))
                    throw reportError("Element '"+namespaceURI+localName+"' not expected here.");
                // Each Individual child is read by name; a type attribute on it also reports a
                // class membership.
                m_parseStates.push(new ParseIndividualID(attributes) {
                    protected void individualParsed(Individual individual) throws SAXException {
                        m_individuals.add(individual);
                    }
                });
            } else
                m_parseStates.push(new SkipSubtree());
        }
        
        public void endElement() throws SAXException {
            popState();
            // Fewer than two individuals is an error for either axiom.
            if (m_individuals.size()<2)
                throw reportError("At least two individuals must be specified.");
            Axiom axiom;
            if (m_same)
                axiom=KAON2Manager.factory().sameIndividual(m_individuals);
            else
                axiom=KAON2Manager.factory().differentIndividuals(m_individuals);
            m_importListener.axiomRead(axiom);
        }
        
    }

    /**
     * A RuleML imp element: an optional label, a head and a body, each allowed once. The label,
     * head and body elements get no states of their own, so boolean flags show which of them is
     * open.
     */
    protected class ParseRuleAxiom extends ParseState {
        
        /**
         * URI of the optional rule label; null when the rule has none.
         */
        protected String m_axiomID;
        /**
         * Non-null once a head has opened, which is how a second head is detected.
         */
        protected List<Literal> m_headLiterals;
        protected boolean m_inHead;
        /**
         * True unless the head sets the disjunctive attribute to true.
         */
        protected boolean m_isHeadConjunctive;
        protected List<Literal> m_bodyLiterals;
        protected boolean m_inBody;
        protected boolean m_inRuleLabel;
        
        protected ParseRuleAxiom() {
        }

        public void startElement(String namespaceURI,String localName,String qName,Attributes attributes) throws SAXException {
            if ("http://www.w3.org/2003/11/ruleml#".equals(namespaceURI)) {
                // Label, head and body are accepted only directly inside imp, with none of the
                // three open; this stops one from nesting in another.
                if ("_rlab".equals(localName) && !m_inRuleLabel && !m_inHead && !m_inBody) {
                    if (m_axiomID!=null)
                        throw reportError("Rule '"+m_axiomID+"' has two label.");
                    m_axiomID=requiredAttributeURI(attributes,"http://www.w3.org/2003/11/ruleml#","href");
                    m_inRuleLabel=true;
                } else if ("_head".equals(localName) && !m_inRuleLabel && !m_inHead && !m_inBody) {
                    if (m_headLiterals!=null)
                        throw reportError("Head already specified.");
                    m_headLiterals=new ArrayList<Literal>();
                    m_inHead=true;
                    // The disjunctive attribute is read in the SWRL namespace and defaults to
                    // false, giving a conjunctive head.
                    boolean isDisjunctive=booleanAttribute(attributes,"http://www.w3.org/2003/11/swrlx#","disjunctive",false);
                    m_isHeadConjunctive=!isDisjunctive;
                } else if ("_body".equals(localName) && !m_inRuleLabel && !m_inHead && !m_inBody) {
                    if (m_bodyLiterals!=null)
                        throw reportError("Body already specified.");
                    m_bodyLiterals=new ArrayList<Literal>();
                    m_inBody=true;
                } else
                    throw reportError("Element '"+namespaceURI+localName+"' not expected here.");
            } else if ("http://www.w3.org/2003/11/swrlx#".equals(namespaceURI)) {
                // SWRL atoms are accepted only inside an open head or body, and go into that
                // part's literal list.
                if (m_inHead) {
                    m_parseStates.push(new ParseRuleLiteral(attributes,localName) {
                        protected void literalParsed(Literal literal) throws SAXException {
                            m_headLiterals.add(literal);
                        }        
                    });
                } else if (m_inBody) {
                    m_parseStates.push(new ParseRuleLiteral(attributes,localName) {
                        protected void literalParsed(Literal literal) throws SAXException {
                            m_bodyLiterals.add(literal);
                        }        
                    });
                } else
                    throw reportError("Element '"+namespaceURI+localName+"' not expected here.");
            } else {
                m_parseStates.push(new SkipSubtree());
            }
        }
        
        /**
         * Flags are checked in label, head, body order; only the imp end tag, with all three
         * closed, builds the rule.
         */
        public void endElement() throws SAXException {
            if (m_inRuleLabel) {
                m_inRuleLabel=false;
            } else if (m_inHead) { 
                m_inHead=false;
            } else if (m_inBody) {
                m_inBody=false;
            } else {
                popState();
                // Head and body are both required; a rule without a label is built with a null
                // identifier.
                if (m_headLiterals==null) 
                    throw reportError("Head of a rule must be specified.");
                if (m_bodyLiterals==null) 
                    throw reportError("Body of a rule must be specified.");
                Rule rule=KAON2Manager.factory().rule(m_axiomID,m_headLiterals,m_isHeadConjunctive,m_bodyLiterals);
                m_importListener.axiomRead(rule);
            }
        }


    }
    
    /**
     * The kinds of SWRL atom; the kind decides where ParseRuleLiteral gets its predicate and which
     * child elements it accepts.
     */
    protected static enum LiteralType {
        PREDICATE,
        CLASS,
        DATA_RANGE,
        OBJECT_PROPERTY,
        DATA_PROPERTY,
        SAME_INDIVIDUAL,
        DIFFERENT_INDIVIDUALS,
        BUILT_IN
    }
    
    /**
     * Builds one rule literal from a SWRL atom element. The predicate comes from attributes, from
     * a nested class or data range, or, for predicate and builtin atoms, from the argument count
     * once the element ends.
     */
    protected abstract class ParseRuleLiteral extends ParseState implements DescriptionConsumer,DataRangeConsumer {
    
        protected LiteralType m_literalType;
        protected boolean m_isPositive;
        protected String m_predicateURI;
        protected Predicate m_predicate;
        protected List<Term> m_arguments;
        protected int m_arity;
       
        /**
         * Property, equality and inequality atoms fix their predicate here. Predicate and builtin
         * atoms only note a URI, and class and data-range atoms wait for a nested element.
         */
        public ParseRuleLiteral(Attributes attributes,String elementName) throws SAXException {
            if ("predicateAtom".equals(elementName)) {
                m_literalType=LiteralType.PREDICATE;
                m_predicateURI=requiredAttributeURI(attributes,"http://www.w3.org/2003/11/swrlx#","predicate");
            } else if ("classAtom".equals(elementName)) {
                m_literalType=LiteralType.CLASS;
            } else if ("datarangeAtom".equals(elementName)) {
                m_literalType=LiteralType.DATA_RANGE;
                // The arity of a data-range atom defaults to 1 and is passed to the nested data
                // range.
                m_arity=intAttribute(attributes,"http://www.w3.org/2003/11/swrlx#","arity",1);
            } else if ("individualPropertyAtom".equals(elementName)) {
                m_literalType=LiteralType.OBJECT_PROPERTY;
                m_predicate=KAON2Manager.factory().objectProperty(requiredAttributeURI(attributes,"http://www.w3.org/2003/11/swrlx#","property"));
            } else if ("datavaluedPropertyAtom".equals(elementName)) {
                m_literalType=LiteralType.DATA_PROPERTY;
                m_predicate=KAON2Manager.factory().dataProperty(requiredAttributeURI(attributes,"http://www.w3.org/2003/11/swrlx#","property"));
            } else if ("sameIndividualAtom".equals(elementName)) {
                m_literalType=LiteralType.SAME_INDIVIDUAL;
                m_predicate=KAON2Manager.factory().equal();
            } else if ("differentIndividualsAtom".equals(elementName)) {
                m_literalType=LiteralType.DIFFERENT_INDIVIDUALS;
                m_predicate=KAON2Manager.factory().notEqual();
            } else if ("builtinAtom".equals(elementName)) {
                m_literalType=LiteralType.BUILT_IN;
                m_predicateURI=requiredAttributeURI(attributes,"http://www.w3.org/2003/11/swrlx#","builtin");
            } else {
                throw reportError("Literals of type '"+elementName+"' are not supported.");
            }
            // A literal is positive unless the SWRL positive attribute is false; the argument list
            // starts empty.
            m_isPositive=booleanAttribute(attributes,"http://www.w3.org/2003/11/swrlx#","positive",true);
            m_arguments=new ArrayList<Term>();
        }
        
        public void startElement(String namespaceURI,String localName,String qName,Attributes attributes) throws SAXException {
            if ("http://www.w3.org/2003/05/owl-xml#".equals(namespaceURI) || "http://www.w3.org/2003/11/ruleml#".equals(namespaceURI)) {
                // For class and data-range atoms the first OWL/XML or RuleML child must be the
                // predicate, so a variable or value given before it goes to parseDescription or
                // parseDataRange and is refused there.
                if (m_literalType==LiteralType.CLASS && m_predicate==null) {
                    parseDescription(namespaceURI,localName,attributes,this);
                } else if (m_literalType==LiteralType.DATA_RANGE && m_predicate==null) {
                    parseDataRange(namespaceURI,localName,attributes,m_arity,this);
                } else if ("http://www.w3.org/2003/11/ruleml#".equals(namespaceURI)) {
                    // Once the predicate is known, RuleML var is the only RuleML argument form;
                    // each variable is added in document order.
                    if ("var".equals(localName)) {
                        m_parseStates.push(new ParseVariable() {
                            protected void variableParsed(Variable variable) {
                                m_arguments.add(variable);
                            }                
                        });
                    } else
                        throw reportError("Element '"+namespaceURI+localName+"' not expected here.");
                } else if ("http://www.w3.org/2003/05/owl-xml#".equals(namespaceURI)) {
                    if ("DataValue".equals(localName)) {
                        // A DataValue argument becomes a constant holding the parsed literal
                        // value.
                        m_parseStates.push(new ParseLiteralValue(attributes) {
                            protected void valueParsed(Object value) {
                                m_arguments.add(KAON2Manager.factory().constant(value));
                            }                
                        });
                    } else if ("Individual".equals(localName)) {
                        // An Individual argument is read by name and added straight away; the
                        // element must have no content.
                        String individualURI=requiredAttributeURI(attributes,"http://www.w3.org/2003/05/owl-xml#","name");
                        Individual individual=KAON2Manager.factory().individual(individualURI);
                        m_arguments.add(individual);
                        m_parseStates.push(new EmptyContent());
                    } else
                        throw reportError("Element '"+namespaceURI+localName+"' not expected here.");
                } else
                    throw reportError("Element '"+namespaceURI+localName+"' not expected here.");
            } else {
                m_parseStates.push(new SkipSubtree());
            }
        }
        
        public void endElement() throws SAXException {
            popState();
            // Predicate atoms get a predicate whose arity is the number of arguments read. Builtin
            // atoms build theirs from the URI and the arguments, and a library failure is wrapped
            // as a SAXException.
            if (m_predicate==null) {
                if (m_literalType==LiteralType.PREDICATE)
                    m_predicate=KAON2Manager.factory().nonOWLPredicate(m_predicateURI,m_arguments.size());
                else if (m_literalType==LiteralType.BUILT_IN)
                    try {
                        m_predicate=SWRLBuiltIns.importLiteral(m_predicateURI,m_arguments);
                    } catch (KAON2Exception e) {
                        throw new SAXException(e);
                    }
            }
            // Reached with no predicate when, for example, a class atom held no description.
            if (m_predicate == null) 
                throw reportError("A predicate of a literal must be specified.");
            // Checks that the number of arguments matches the predicate's arity before the literal
            // is built.
            if (m_predicate.getArity()!=m_arguments.size()) 
                throw reportError("The arity of the predicate does not match the number of arguments.");
            Literal literal=KAON2Manager.factory().literal(m_isPositive,m_predicate,m_arguments);
            // Called after popping, so the anonymous subclass adds the literal to the head or body
            // list while ParseRuleAxiom is back on top.
            literalParsed(literal);
        }
        
        public void descriptionParsed(Description description) throws SAXException {
            m_predicate=description;
        }

        public void dataRangeParsed(DataRange dataRange) throws SAXException {
            m_predicate=dataRange;
        }
        
        protected abstract void literalParsed(Literal literal) throws SAXException;

    }

    /**
     * Collects the text of a RuleML var element and turns it into a variable when the element
     * ends.
     */
    protected abstract class ParseVariable extends ParseState {
        
        protected StringBuffer m_variableName;
        
        protected ParseVariable() {
        }

        public void startElement(String namespaceURI,String localName,String qName,Attributes attributes) throws SAXException {
            throw reportError("An element is not allowed here.");
        }
        
        public void characters(char[] ch,int start,int length) throws SAXException {
            // The buffer is created on the first text event only, so an element that delivered no
            // text at all can be told apart at the end.
            if (m_variableName==null)
                m_variableName=new StringBuffer();
            for (int n=start;n<start+length;n++)
                m_variableName.append(ch[n]);
        }
        
        public void endElement() throws SAXException {
            popState();
            // A var element with no text events is an error; surrounding whitespace is trimmed
            // from the name.
            if (m_variableName==null)
                throw reportError("Variable name is missing.");
            String variableName=m_variableName.toString().trim();
            variableParsed(KAON2Manager.factory().variable(variableName));
        }
        
        protected abstract void variableParsed(Variable variable);
    
    }
    
    /**
     * Finds the ontology's logical URI by reading only the root element. Raising
     * OntologyURIException from the first start tag stops the parser before it reads further.
     */
    public static String getOntologyURI(InputSource inputSource) throws KAON2Exception,InvalidFormatException {
        // A one-element array lets the anonymous handler record that a start tag was seen, which
        // decides below how a parse failure is reported.
        final boolean[] elementSeen=new boolean[1];
        
        try {
            SAXParserFactory spf=SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            // Uses the same namespace awareness and external entity settings as parse.
            disableExternalEntities(spf);
            SAXParser saxParser=spf.newSAXParser();
            saxParser.parse(inputSource,new DefaultHandler() {
                public void startElement(String namespaceURI,String localName,String qName,Attributes attributes) throws SAXException {
                    elementSeen[0]=true;
                    String ontologyURI;
                    if ("http://www.w3.org/2003/05/owl-xml#".equals(namespaceURI) && "Ontology".equals(localName)) {
                        // The name is returned exactly as written: unlike parse, no resolution
                        // against a base URI takes place.
                        ontologyURI=attributes.getValue("http://www.w3.org/2003/05/owl-xml#","name");
                    } else if ("http://www.w3.org/2003/11/swrlx#".equals(namespaceURI) && "Ontology".equals(localName)) {
                        ontologyURI=attributes.getValue("http://www.w3.org/2003/11/swrlx#","name");
                    } else {
                        throw new InvalidFormatException();
                    }
                    if (ontologyURI==null)
                        throw new SAXException("The ontology does not contain an ontology URI.");
                    // Thrown only to stop parsing and carry the name out to the caller; it is
                    // caught below and turned into the return value.
                    throw new OntologyURIException(ontologyURI);
                }
            });
        } catch (InvalidFormatException e) {
            throw e;
        } catch (OntologyURIException e) {
            return e.m_ontologyURI;
        } catch (SAXException e) {
            // A SAX failure after a start tag is a parse error in an XML document; a failure
            // before any start tag means the input is not XML of this kind.
            if (elementSeen[0])
                throw new KAON2Exception("Error in parsing.",e);
            throw new InvalidFormatException();
        } catch (IOException e) {
            throw new KAON2Exception("Error in parsing.",e);
        } catch (ParserConfigurationException e) {
            throw new KAON2Exception("Cannot initialize parser.",e);
        }
        
        // Reached only if parsing finishes without the handler throwing.
        throw new KAON2Exception("Logical URI not found.");
    }
        
    /**
     * Carries the root's name out of the SAX run; it travels as a SAXException through the parser
     * to the catch in getOntologyURI.
     */
    protected static class OntologyURIException extends SAXException {

        public String m_ontologyURI;
        
        public OntologyURIException(String uri) {
            m_ontologyURI=uri;
        }
        
    }
    
}
