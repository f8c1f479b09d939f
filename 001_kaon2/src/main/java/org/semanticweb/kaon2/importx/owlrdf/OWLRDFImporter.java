/*
 * Converts a stream of RDF triples into OWL and SWRL axioms, in two phases. While RDFParser calls
 * statementWithResourceValue and statementWithLiteralValue, each URI gets one Node in m_nodes. The
 * node collects type and restriction bit flags and structural links in its three cargo slots, and
 * every other triple goes into its property list together with the source position. After the
 * parse, processNodes reports the ontology's own properties, registers owl:imports with the
 * tracker, and visits every node to emit rules, different-individuals axioms and entity axioms to
 * the ImportListener. When the main document does not settle a node's type, the nested tracker
 * parses imported documents on demand to find it. A static helper scans a document only for the
 * subject of its first owl:Ontology typing.
 */
package org.semanticweb.kaon2.importx.owlrdf;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.OntologyResolver;
import org.semanticweb.kaon2.api.StringWithLanguage;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.owl.axioms.Annotation;
import org.semanticweb.kaon2.api.owl.axioms.ClassMember;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyAttribute;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyDomain;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyMember;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyRange;
import org.semanticweb.kaon2.api.owl.axioms.Deprecation;
import org.semanticweb.kaon2.api.owl.axioms.DifferentIndividuals;
import org.semanticweb.kaon2.api.owl.axioms.InverseObjectProperties;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyAttribute;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyDomain;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyMember;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyRange;
import org.semanticweb.kaon2.api.owl.elements.AnnotationProperty;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.DataRange;
import org.semanticweb.kaon2.api.owl.elements.Datatype;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.extensionapi.datatype.DatatypeManager;
import org.semanticweb.kaon2.importx.ImportListener;
import org.semanticweb.kaon2.importx.InvalidFormatException;
import org.semanticweb.kaon2.util.InterruptFlag;
import org.semanticweb.kaon2.util.SWRLBuiltIns;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.LocatorImpl;

/**
 * A consumer of parsed RDF for OWL/RDF to API conversion.
 */
public class OWLRDFImporter implements RDFConsumer {
    /**
     * Shared with RDFParser, which advances it while triples arrive, so reportError can quote the
     * current position. During node processing the code overwrites it with each stored declaration
     * position and then resets it to 0.
     */
    protected final LocatorImpl m_documentLocator;
    protected String m_physicalURI;
    protected ImportListener m_importListener;
    /**
     * One Node per URI, created on first mention by getNode. Subjects, predicates and resource
     * objects all get nodes, so triples that arrive later simply add flags and links to the same
     * object.
     */
    protected Map<String,Node> m_nodes;
    /**
     * Set to the most recent node whose recognised rdf:type statement left it flagged ONTOLOGY. It
     * stays null when the document declares no ontology, and processNodes then uses the physical
     * URI instead.
     */
    protected Node m_ontologyNode;

    /**
     * Created fresh in startParsing and cleared in endParsing, so it only exists between those two
     * calls.
     */
    protected IncludedOntologyNodeTypeTracker m_tracker;

    protected InterruptFlag m_interruptFlag;

    public OWLRDFImporter() {
        m_documentLocator=new LocatorImpl();
    }

    /**
     * The required order is startParsing, then the RDF parse that feeds the statement callbacks,
     * then processNodes. endParsing runs in the finally block, so state is released even when
     * parsing or conversion throws. The parser's own format exception is replaced by the
     * importer's InvalidFormatException, and the parser's exception is not chained.
     */
    public void parse(InterruptFlag interruptFlag,InputSource inputSource,ImportListener importListener,OntologyResolver ontologyResolver) throws SAXException,IOException,InterruptedException {
        startParsing(interruptFlag,importListener,ontologyResolver);
        try {
            RDFParser rdfParser=new RDFParser();
            rdfParser.setDocumentLocator(m_documentLocator);
            rdfParser.parse(interruptFlag,inputSource,this);
            processNodes();
        }
        catch (RDFParser.InvalidFormatException ifs) {
            throw new InvalidFormatException();
        }
        finally {
            endParsing();
        }
    }

    /**
     * Resets all per-import state, so one importer instance can run several imports one after the
     * other, but not at the same time. The map is pre-sized for large documents so that it
     * rehashes less.
     */
    public void startParsing(InterruptFlag interruptFlag,ImportListener importListener,OntologyResolver ontologyResolver) throws SAXException {
        m_interruptFlag=interruptFlag;
        m_importListener=importListener;
        m_nodes=new HashMap<String,Node>(100000);

        // pre-declare the standard annotation properties
        setNodeType(getNode("http://www.w3.org/2002/07/owl#versionInfo"),"http://www.w3.org/2002/07/owl#AnnotationProperty");
        setNodeType(getNode("http://www.w3.org/2000/01/rdf-schema#label"),"http://www.w3.org/2002/07/owl#AnnotationProperty");
        setNodeType(getNode("http://www.w3.org/2000/01/rdf-schema#comment"),"http://www.w3.org/2002/07/owl#AnnotationProperty");
        setNodeType(getNode("http://www.w3.org/2000/01/rdf-schema#seeAlso"),"http://www.w3.org/2002/07/owl#AnnotationProperty");
        setNodeType(getNode("http://www.w3.org/2000/01/rdf-schema#isDefinedBy"),"http://www.w3.org/2002/07/owl#AnnotationProperty");

        // Built after m_interruptFlag is assigned, because the tracker keeps that flag for the
        // imported documents it parses later.
        m_tracker=new IncludedOntologyNodeTypeTracker(m_interruptFlag,ontologyResolver);
    }

    /**
     * Drops every reference built during the import so that the node graph can be garbage
     * collected. m_physicalURI is not cleared and keeps the last model's URI.
     */
    public void endParsing() throws SAXException {
        m_interruptFlag=null;
        m_importListener=null;
        m_nodes=null;
        m_ontologyNode=null;
        m_tracker=null;
    }

    /**
     * Recorded only as the fallback identifier passed to importStarted when no owl:Ontology node
     * is found.
     */
    public void startModel(String physicalURI) throws SAXException {
        m_physicalURI=physicalURI;
    }

    public void endModel() throws SAXException {
    }

    /**
     * Every mentioned URI, including the predicate, gets a node before dispatch, so later lookups
     * in m_nodes find them. Structural predicates are absorbed into flags and cargo slots and are
     * not stored as property values. Each slot may be filled at most once, and a second statement
     * of the same kind is reported as an error with the current position.
     */
    public void statementWithResourceValue(String subject,String predicate,String object) throws SAXException {
        Node subjectNode=getNode(subject);
        Node propertyNode=getNode(predicate);
        Node objectNode=getNode(object);

        // setNodeType returns true only for types it fully records as flags; those statements are
        // consumed. Any other type, including a user class, owl:FunctionalProperty or the
        // object-property characteristics, is kept as a property value so that
        // processTypeStatement can turn it into an axiom later.
        if ("http://www.w3.org/1999/02/22-rdf-syntax-ns#type".equals(predicate)) {
            if (setNodeType(subjectNode,object)) {
                if (subjectNode.testSomeFlags(ONTOLOGY))
                    m_ontologyNode=subjectNode;
            }
            else {
                // Stored with the parser's current line and column, so errors found after the
                // parse can still point at the source triple.
                subjectNode.addPropertyValue(m_documentLocator.getLineNumber(),m_documentLocator.getColumnNumber(),propertyNode,objectNode);
            }
        }
        else if ("http://www.w3.org/1999/02/22-rdf-syntax-ns#first".equals(predicate)) {
            // List cells keep rdf:first in cargo3, typed as Object, because in
            // statementWithLiteralValue the first element may also be a literal.
            setNodeType(subjectNode,"http://www.w3.org/1999/02/22-rdf-syntax-ns#List");
            if (subjectNode.m_cargo3!=null)
                throw reportError("Node '"+subject+"' cannot have two 'rdf:first' nodes.");
            subjectNode.m_cargo3=objectNode;
        }
        else if ("http://www.w3.org/1999/02/22-rdf-syntax-ns#rest".equals(predicate)) {
            // rdf:rest shares cargo2 with owl:onProperty and swrl:body. A node cannot hold two of
            // these at once, because the slot checks below reject a second value.
            setNodeType(subjectNode,"http://www.w3.org/1999/02/22-rdf-syntax-ns#List");
            if (subjectNode.m_cargo2!=null)
                throw reportError("Node '"+subject+"' cannot have two 'rdf:rest' nodes.");
            subjectNode.m_cargo2=objectNode;
        }
        else if ("http://www.w3.org/2003/11/swrl#head".equals(predicate)) {
            // An implication keeps its head list in cargo1 and its body list in cargo2; createRule
            // reads both back from these slots.
            setNodeType(subjectNode,"http://www.w3.org/2003/11/swrl#Imp");
            if (subjectNode.m_cargo1!=null)
                throw reportError("Implication node '"+subject+"' cannot have two 'swrl:head' nodes.");
            subjectNode.m_cargo1=objectNode;
        }
        else if ("http://www.w3.org/2003/11/swrl#body".equals(predicate)) {
            setNodeType(subjectNode,"http://www.w3.org/2003/11/swrl#Imp");
            if (subjectNode.m_cargo2!=null)
                throw reportError("Implication node '"+subject+"' cannot have two 'swrl:body' nodes.");
            subjectNode.m_cargo2=objectNode;
        }
        else if ("http://www.w3.org/2003/11/swrl#predicate".equals(predicate)) {
            setNodeType(subjectNode,"http://www.w3.org/2003/11/swrl#PredicateAtom");
            if (subjectNode.m_cargo1!=null)
                throw reportError("Predicate atom node '"+subject+"' cannot have two 'swrl:predicate' nodes.");
            subjectNode.m_cargo1=objectNode;
        }
        else if ("http://www.w3.org/2003/11/swrl#classPredicate".equals(predicate)) {
            setNodeType(subjectNode,"http://www.w3.org/2003/11/swrl#ClassAtom");
            if (subjectNode.m_cargo1!=null)
                throw reportError("Class atom node '"+subject+"' cannot have two 'swrl:classPredicate' nodes.");
            subjectNode.m_cargo1=objectNode;
        }
        else if ("http://www.w3.org/2003/11/swrl#propertyPredicate".equals(predicate)) {
            // The predicate does not set an atom type, because the same slot serves both property
            // atom kinds. The test only rejects nodes that already carry some other type flag; an
            // untyped node passes and is typed by a separate rdf:type statement.
            if (subjectNode.testSomeTypeFlagsBut(OBJECT_PROPERTY_ATOM|DATA_PROPERTY_ATOM))
                throw reportError("Property 'swrl:propertyPredicate' can be asserted only for object and data property atoms.");
            if (subjectNode.m_cargo1!=null)
                throw reportError("Object or data property atom node '"+subject+"' cannot have two 'swrl:propertyPredicate' nodes.");
            subjectNode.m_cargo1=objectNode;
        }
        else if ("http://www.w3.org/2003/11/swrl#builtin".equals(predicate)) {
            setNodeType(subjectNode,"http://www.w3.org/2003/11/swrl#BuiltinAtom");
            if (subjectNode.m_cargo1!=null)
                throw reportError("Built-in atom node '"+subject+"' cannot have two 'swrl:builtin' nodes.");
            subjectNode.m_cargo1=objectNode;
        }
        else if ("http://www.w3.org/2002/07/owl#onProperty".equals(predicate)) {
            // owl:onProperty implies that the subject is a class expression, so the node is
            // flagged CLASS, and the property node goes to cargo2. This is where
            // constructDescription looks for it in every restriction kind.
            setNodeType(subjectNode, "http://www.w3.org/2002/07/owl#Class");
            if(subjectNode.m_cargo2!=null)
                throw reportError("Node '"+subject+"' cannot have two 'owl:onProperty' nodes.");
            subjectNode.m_cargo2=objectNode;
        }
        else if ("http://www.w3.org/2002/07/owl#onClass".equals(predicate)) {
            setNodeType(subjectNode, "http://www.w3.org/2002/07/owl#Class");
            // onClass may sit beside a cardinality restriction only. Any other restriction flag
            // already present rejects it, while a cardinality flag that arrives later is still
            // accepted, because the literal branch does not look at cargo1.
            if(subjectNode.testSomeRestrictionFlagsBut(MIN_CARDINALITY|MAX_CARDINALITY|CARDINALITY))
                throw reportError("Node '"+subject+"' cannot have an owl:onClass restriction, since it already has other restrictions.");
            if(subjectNode.m_cargo1!=null)
                throw reportError("Node '"+subject+"' cannot have two 'owl:onClass' nodes.");
            subjectNode.m_cargo1=objectNode;
        }
        else if ("http://www.w3.org/2002/07/owl#distinctMembers".equals(predicate)) {
            setNodeType(subjectNode, "http://www.w3.org/2002/07/owl#AllDifferent");
            if (subjectNode.m_cargo1!=null)
                throw reportError("Node '"+subject+"' cannot have two 'owl:distinctMembers' nodes.");
            subjectNode.m_cargo1=objectNode;
        }
        else {
            // These five predicates set one restriction flag each and share cargo1 for their
            // object: the filler, the value, or the head of the operand list.
            int restrictionValue=0;
            if ("http://www.w3.org/2002/07/owl#someValuesFrom".equals(predicate))
                restrictionValue=SOME_VALUES_FROM;
            else if ("http://www.w3.org/2002/07/owl#allValuesFrom".equals(predicate))
                restrictionValue=ALL_VALUES_FROM;
            else if ("http://www.w3.org/2002/07/owl#unionOf".equals(predicate))
                restrictionValue=UNION_OF;
            else if ("http://www.w3.org/2002/07/owl#intersectionOf".equals(predicate))
                restrictionValue=INTERSECTION_OF;
            else if ("http://www.w3.org/2002/07/owl#hasValue".equals(predicate))
                restrictionValue=HAS_VALUE;

            if (restrictionValue!=0) {
                setNodeType(subjectNode, "http://www.w3.org/2002/07/owl#Class");
                // Only a different restriction kind conflicts. A repeated statement of the same
                // kind passes this test, and its object replaces the value already in cargo1.
                if (subjectNode.testSomeRestrictionFlagsBut(restrictionValue))
                    throw reportError("Node '"+subject+"' already has a restriction associated with it.");
                subjectNode.addFlags(restrictionValue);
                subjectNode.m_cargo1=objectNode;
            }
            else {
                int anotherRestrictionValue=0;
                if ("http://www.w3.org/2002/07/owl#oneOf".equals(predicate))
                    anotherRestrictionValue=ONE_OF;
                else if ("http://www.w3.org/2002/07/owl#complementOf".equals(predicate))
                    anotherRestrictionValue=COMPLEMENT_OF;

                // oneOf and complementOf may apply to classes or data ranges, so no type is forced
                // here. The node only must not already carry a type other than DATA_RANGE or
                // CLASS; untyped nodes pass.
                if (anotherRestrictionValue!=0) {
                    if (subjectNode.testSomeTypeFlagsBut(DATA_RANGE|CLASS))
                        throw reportError("Node '"+subject+"' cannot have a restriction.");
                    if (subjectNode.testSomeRestrictionFlagsBut(anotherRestrictionValue))
                        throw reportError("Node '"+subject+"' already has a restriction associated with it.");
                    subjectNode.addFlags(anotherRestrictionValue);
                    subjectNode.m_cargo1=objectNode;
                }
                else
                    subjectNode.addPropertyValue(m_documentLocator.getLineNumber(),m_documentLocator.getColumnNumber(),propertyNode,objectNode);
            }
        }
    }

    /**
     * Same dispatch scheme as for resource objects, but literal values always land in cargo3 or in
     * the property list, because cargo1 and cargo2 hold only nodes.
     */
    public void statementWithLiteralValue(String subject,String property,String lexicalValue,String language,String datatype) throws SAXException {
        Node subjectNode=getNode(subject);
        Node propertyNode=getNode(property);
        // Converted before dispatch, so a lexical value that its datatype cannot parse fails even
        // for predicates that convert it again below.
        Object object=getLiteralValue(lexicalValue,language,datatype);

        if ("http://www.w3.org/1999/02/22-rdf-syntax-ns#first".equals(property)) {
            setNodeType(subjectNode,"http://www.w3.org/1999/02/22-rdf-syntax-ns#List");
            if (subjectNode.m_cargo3!=null)
                throw reportError("Node '"+subject+"' cannot have two 'rdf:first' nodes.");
            subjectNode.m_cargo3=object;
        }
        else if ("http://www.w3.org/2002/07/owl#arity".equals(property)) {
            setNodeType(subjectNode, "http://www.w3.org/2002/07/owl#DataRange");
            if(subjectNode.m_cargo3!=null)
                throw reportError("Node '"+subject+"' cannot have two 'owl:arity' values.");
            // Re-parsed as xsd:nonNegativeInteger whatever datatype the triple declared, so
            // processEntityNode can read it as a Number. Without this value the arity there stays
            // 1.
            subjectNode.m_cargo3=getLiteralValue(lexicalValue,null, "http://www.w3.org/2001/XMLSchema#nonNegativeInteger");
        }
        else if ("http://www.w3.org/2003/11/swrl#positive".equals(property)) {
            // The statement is accepted on the seven atom kinds and on untyped nodes. The value is
            // stored as a Boolean, and getRuleLiteral treats only Boolean.FALSE as negation.
            if (subjectNode.testSomeTypeFlagsBut(PREDICATE_ATOM|CLASS_ATOM|OBJECT_PROPERTY_ATOM|DATA_PROPERTY_ATOM|SAME_INDIVIDUAL_ATOM|DIFFERENT_INDIVIDUALS_ATOM|BUILT_IN_ATOM))
                throw reportError("Property 'swrl:positive' can be asserted only for predicate, class, object and data property atoms, equality and built-in atoms.");
            if (subjectNode.m_cargo3!=null)
                throw reportError("Atom node '"+subject+"' cannot have two 'swrl:positive' nodes.");
            subjectNode.m_cargo3=getLiteralValue(lexicalValue,null,"http://www.w3.org/2001/XMLSchema#boolean");
        }
        else {
            int restrictionValue=0;
            if ("http://www.w3.org/2002/07/owl#minCardinality".equals(property))
                restrictionValue=MIN_CARDINALITY;
            else if ("http://www.w3.org/2002/07/owl#maxCardinality".equals(property))
                restrictionValue=MAX_CARDINALITY;
            else if ("http://www.w3.org/2002/07/owl#cardinality".equals(property))
                restrictionValue=CARDINALITY;
            else if ("http://www.w3.org/2002/07/owl#hasValue".equals(property))
                restrictionValue=HAS_VALUE;

            if (restrictionValue!=0) {
                // The three cardinality predicates are re-parsed as xsd:nonNegativeInteger so that
                // constructDescription finds a Number in cargo3. A hasValue literal keeps the
                // datatype given in the triple.
                if ((restrictionValue&(MIN_CARDINALITY|MAX_CARDINALITY|CARDINALITY))!=0) // min/max/cardinality
                    object=getLiteralValue(lexicalValue,null,"http://www.w3.org/2001/XMLSchema#nonNegativeInteger");

                if (subjectNode.testSomeRestrictionFlagsBut(restrictionValue))
                    throw reportError("Node '"+subject+"' already has a restriction associated with it.");
                subjectNode.addFlags(restrictionValue);
                // A literal hasValue goes to cargo3 while a resource hasValue goes to cargo1, and
                // constructDescription picks the object form when cargo1 is set.
                subjectNode.m_cargo3=object;
            }
            else
                subjectNode.addPropertyValue(m_documentLocator.getLineNumber(),m_documentLocator.getColumnNumber(),propertyNode,object);
        }
    }

    /**
     * A missing datatype defaults to xsd:string. A language tag is kept only for string literals,
     * as a StringWithLanguage; otherwise DatatypeManager parses the lexical form and its
     * KAON2Exception is wrapped in a SAXException so that it can travel through the SAX callbacks.
     */
    protected Object getLiteralValue(String lexicalValue,String language,String type) throws SAXException {
        if (type==null)
            type="http://www.w3.org/2001/XMLSchema#string";

        if (language!=null && "http://www.w3.org/2001/XMLSchema#string".equals(type))
            return new StringWithLanguage(lexicalValue,language);

        try {
            return DatatypeManager.parseObject(lexicalValue,type);
        }
        catch (KAON2Exception e) {
            throw new SAXException("Error parsing a literal value.",e);
        }
    }

    /**
     * Runs only after the whole document has been read, so every node has all of its flags and
     * links no matter in which order the triples arrived.
     */
    protected void processNodes() throws SAXException,InterruptedException {
        if (m_ontologyNode==null)
            m_importListener.importStarted(m_physicalURI);
        else
            m_importListener.importStarted(m_ontologyNode.m_uri);

        try {
            if (m_ontologyNode!=null) {
                // Ontology-level property values are reported as URI strings or literal objects.
                // Because the list is prepended on each add, they come out in reverse order of
                // arrival.
                for (PropertyValueListNode propertyValue=m_ontologyNode.m_propertyValues;propertyValue!=null;propertyValue=propertyValue.m_next) {
                    Object convertedValue;
                    if (propertyValue.m_value instanceof Node)
                        convertedValue=((Node)propertyValue.m_value).m_uri;
                    else
                        convertedValue=propertyValue.m_value;
                    m_importListener.ontologyPropertyRead(propertyValue.m_property.m_uri,convertedValue);
                    if ("http://www.w3.org/2002/07/owl#imports".equals(propertyValue.m_property.m_uri) && convertedValue instanceof String) {
                        // process imports already at this stage because we wish to use unprocessed statements from the included ontologies
                        // when processing the main ontology
                        m_tracker.addIncludedOntologyURI((String)convertedValue);
                    }
                }
            }

            // HashMap iteration order is unspecified, so axioms reach the listener in no
            // guaranteed order. Each node is visited once here, although constructDescription may
            // also build nested nodes while it handles their parents.
            for (Node node : m_nodes.values())
                processNode(node);
        }
        finally {
            // importEnded is paired with the importStarted call above even when processing throws,
            // so the listener always sees a closed import.
            m_importListener.importEnded();
        }
    }

    protected void consume(Axiom axiom) throws SAXException {
        m_importListener.axiomRead(axiom);
    }

    /**
     * Returns the exception rather than throwing it, so that callers write throw reportError(...)
     * and the compiler sees the branch end. The message embeds the locator position, which during
     * node processing is the stored declaration position.
     */
    protected SAXParseException reportError(String message) {
        return new SAXParseException("[line="+m_documentLocator.getLineNumber()+",column="+m_documentLocator.getColumnNumber()+"] "+message,m_documentLocator);
    }

    /**
     * Checks for interruption once per node. Implications and owl:AllDifferent nodes are handled
     * on their own; nodes with list, ontology, variable or atom flags are skipped because their
     * owners read them.
     */
    protected void processNode(Node node) throws SAXException,InterruptedException {
        m_interruptFlag.checkInterrupted();
        if (node.testSomeFlags(IMPLICATION)) {
            Rule rule=createRule(node);
            m_importListener.axiomRead(rule);
        }
        else if (node.testSomeFlags(ALL_DIFFERENT))
            processAllDifferent(node);
        else if (!node.testSomeFlags(LIST|ONTOLOGY|VARIABLE|CLASS_ATOM|BUILT_IN_ATOM|PREDICATE_ATOM|OBJECT_PROPERTY_ATOM|DATA_PROPERTY_ATOM|SAME_INDIVIDUAL_ATOM|DIFFERENT_INDIVIDUALS_ATOM)) {
            // lists, ontologies, variables and rule atoms are handled as parts of other nodes
            processEntityNode(node);
        }
    }

    /**
     * A rule read from a blank node gets a null id, so only named implications keep an identifier.
     * Both swrl:head and swrl:body must be present, and both are read as RDF lists of atom nodes.
     */
    protected Rule createRule(Node implicationNode) throws SAXException,InterruptedException {
        String id;
        if (RDFParser.isAnonymousNodeURI(implicationNode.m_uri))
            id=null;
        else
            id=implicationNode.m_uri;

        if (implicationNode.m_cargo1==null)
            throw reportError("Implication node '"+implicationNode.m_uri+"' does not have a 'swrl:head' property.");
        if (implicationNode.m_cargo2==null)
            throw reportError("Implication node '"+implicationNode.m_uri+"' does not have a 'swrl:body' property.");

        List<Node> head=getNodeList(implicationNode.m_cargo1);
        List<Literal> ruleHead=new ArrayList<Literal>(head.size());
        for (Node headNode : head)
            ruleHead.add(getRuleLiteral(headNode));

        List<Node> body=getNodeList(implicationNode.m_cargo2);
        List<Literal> ruleBody=new ArrayList<Literal>(body.size());
        for (Node bodyNode : body)
            ruleBody.add(getRuleLiteral(bodyNode));

        // swrl:disjunctive is read from the stored property values; only Boolean.TRUE makes the
        // rule non-conjunctive, so an absent value or false gives a conjunctive rule.
        Object value=implicationNode.getPropertyValue("http://www.w3.org/2003/11/swrl#disjunctive");
        boolean conjunctive;
        if (Boolean.TRUE.equals(value))
            conjunctive=false;
        else
            conjunctive=true;

        return KAON2Manager.factory().rule(id,ruleHead,conjunctive,ruleBody);
    }

    /**
     * Builds one atom. Arguments come from numbered swrl:argumentN properties or from a
     * swrl:arguments list, the predicate comes from the atom kind and cargo1, and the sign comes
     * from cargo3. Any stored property outside the swrl argument names is rejected.
     */
    protected Literal getRuleLiteral(Node literalNode) throws SAXException,InterruptedException {
        // Equality and inequality atoms need no predicate, because their predicate is fixed. Every
        // other typed atom must have cargo1 set by one of the predicate statements.
        if ((literalNode.m_cargo1==null) && literalNode.testSomeTypeFlagsBut(SAME_INDIVIDUAL_ATOM|DIFFERENT_INDIVIDUALS_ATOM))
            throw reportError("The predicate is missing for atom node '"+literalNode.m_uri+"'.");

        List<Term> arguments=new ArrayList<Term>();
        for (PropertyValueListNode propertyValue=literalNode.m_propertyValues;propertyValue!=null;propertyValue=propertyValue.m_next) {
            // The locator is moved to each argument's declaration so that errors raised inside
            // this loop point at the argument triple.
            m_documentLocator.setLineNumber(propertyValue.m_declarationLine);
            m_documentLocator.setColumnNumber(propertyValue.m_declarationColumn);
            String propertyURI=propertyValue.m_property.m_uri;
            if (!propertyURI.startsWith("http://www.w3.org/2003/11/swrl#argument"))
                throw reportError("Property '"+propertyURI+"' is not allowed on a rule atom node.");
            if (propertyURI.equals("http://www.w3.org/2003/11/swrl#arguments")) {
                if (!(propertyValue.m_value instanceof Node))
                    throw reportError("The value of 'swrl:arguments' should be a resource.");
                List<Object> argumentList=getNodeOrObjectList((Node)propertyValue.m_value);
                for (Object argument : argumentList)
                    arguments.add(getTerm(argument));
            }
            else {
                Term argument=getTerm(propertyValue.m_value);
                // The index is the text after the common prefix. For example, swrl#argument2 gives
                // "2", which is parsed to 2 and stored at list position 1.
                String numberString=propertyURI.substring("http://www.w3.org/2003/11/swrl#argument".length());

                int number;
                try {
                    number=Integer.parseInt(numberString);
                }
                catch (NumberFormatException e) {
                    throw reportError("Invalid argument index '"+numberString+"'.");
                }
                if (number<=0)
                    throw reportError("Invalid argument index '"+number+"'.");
                // Property values come out in reverse order of arrival, so the list is padded with
                // nulls up to the index before the set. For example, argument2 seen first gives
                // [null,t2], and argument1 then fills position 0. A gap left unfilled is caught by
                // the null check below.
                while (arguments.size()<number)
                    arguments.add(null);
                arguments.set(number-1,argument);
            }
        }
        // The position is reset so that errors after the argument loop do not point at the last
        // argument triple.
        m_documentLocator.setLineNumber(0);
        m_documentLocator.setColumnNumber(0);

        for (Term argument : arguments)
            if (argument==null)
                throw reportError("Not all arguments have been specified for atom '"+literalNode.m_uri+"'.");

        Predicate predicate=null;
        // The predicate is chosen by atom flag. Each kind except predicate and built-in atoms
        // checks its argument count: a class atom needs 1, and property and equality atoms need 2.
        if (literalNode.testSomeFlags(PREDICATE_ATOM))
            predicate=KAON2Manager.factory().nonOWLPredicate(literalNode.m_cargo1.m_uri,arguments.size());
        else if (literalNode.testSomeFlags(CLASS_ATOM)) {
            if (arguments.size()!=1)
                throw reportError("Class atom '"+literalNode.m_uri+"' should have only one argument.");
            predicate=getDescription(literalNode.m_cargo1);
        }
        else if (literalNode.testSomeFlags(OBJECT_PROPERTY_ATOM)) {
            if (arguments.size()!=2)
                throw reportError("Object property atom '"+literalNode.m_uri+"' should have exactly two arguments.");
            predicate=KAON2Manager.factory().objectProperty(literalNode.m_cargo1.m_uri);
        }
        else if (literalNode.testSomeFlags(DATA_PROPERTY_ATOM)) {
            if (arguments.size()!=2)
                throw reportError("Data property atom '"+literalNode.m_uri+"' should have exactly two arguments.");
            predicate=KAON2Manager.factory().dataProperty(literalNode.m_cargo1.m_uri);
        }
        else if (literalNode.testSomeFlags(SAME_INDIVIDUAL_ATOM)) {
            if (arguments.size()!=2)
                throw reportError("Same individual atom should have exactly two arguments.");
            predicate=KAON2Manager.factory().equal();
        }
        else if (literalNode.testSomeFlags(DIFFERENT_INDIVIDUALS_ATOM)) {
            if (arguments.size()!=2)
                throw reportError("Different individuals atom should have exactly two arguments.");
            predicate=KAON2Manager.factory().notEqual();
        }
        else if (literalNode.testSomeFlags(BUILT_IN_ATOM)) {
            // SWRLBuiltIns maps the built-in URI and its arguments to a predicate, and its
            // KAON2Exception is wrapped as a SAXException.
            try {
                predicate=SWRLBuiltIns.importLiteral(literalNode.m_cargo1.m_uri,arguments);
            }
            catch (KAON2Exception e) {
                throw new SAXException(e);
            }
        }
        // Only an explicit Boolean.FALSE from swrl:positive makes the atom negative; a missing
        // value counts as positive.
        boolean positive=!Boolean.FALSE.equals(literalNode.m_cargo3);
        return KAON2Manager.factory().literal(positive,predicate,arguments);
    }

    /**
     * A resource node becomes a variable when flagged VARIABLE and an individual otherwise.
     * Literal values become constants.
     */
    protected Term getTerm(Object value) {
        if (value instanceof Node) {
            Node node=(Node)value;
            if (node.testSomeFlags(VARIABLE)) {
                String uri=node.m_uri;
                if (m_ontologyNode!=null && uri.startsWith(m_ontologyNode.m_uri))
                    uri=uri.substring(m_ontologyNode.m_uri.length()+1);
                else if (uri.startsWith("#"))
                    uri=uri.substring(1);
                return KAON2Manager.factory().variable(uri);
            }
            else
                return KAON2Manager.factory().individual(node.m_uri);
        }
        else
            return KAON2Manager.factory().constant(value);
    }

    /**
     * Reads the owl:distinctMembers list from cargo1 and emits a single DifferentIndividuals axiom
     * over all of its members, each taken as a named individual.
     */
    protected void processAllDifferent(Node allDifferentNode) throws SAXException {
        if (allDifferentNode.m_cargo1==null)
            throw reportError("Node '"+allDifferentNode.m_uri+"' should have a 'owl:distinctMembers' property.");
        List<Node> list=getNodeList(allDifferentNode.m_cargo1);
        List<Individual> individuals=new ArrayList<Individual>(list.size());
        for (Node node : list)
            individuals.add(KAON2Manager.factory().individual(node.m_uri));
        DifferentIndividuals differentIndividuals=KAON2Manager.factory().differentIndividuals(individuals);
        m_importListener.axiomRead(differentIndividuals);
    }

    /**
     * Decides one main kind for the node, then walks its stored property values and emits an axiom
     * for each. A value that does not fit the node's kind raises an error positioned at that
     * property's declaration.
     */
    protected void processEntityNode(Node node) throws SAXException,InterruptedException {
        Description description=null;
        ObjectProperty objectProperty=null;
        DataProperty dataProperty=null;
        AnnotationProperty annotationProperty=null;
        Individual individual=null;
        DataRange dataRange=null;

        // The order decides when flags overlap: class, then data range, object property, data
        // property, annotation property. A node with none of these becomes an individual. Each
        // test may make the tracker load imported documents.
        if (m_tracker.isNodeOfType(node,CLASS))
            description=constructDescription(node);
        else if (m_tracker.isNodeOfType(node,DATA_RANGE))
        {
            // Arity comes from owl:arity in cargo3 when it was parsed to a Number, and defaults to
            // 1.
            int arity=1;
            if (node.m_cargo3 instanceof Number)
                arity=((Number)node.m_cargo3).intValue();
            dataRange=getDataRange(node,arity);
        }
        else if (m_tracker.isNodeOfType(node,OBJECT_PROPERTY))
            objectProperty=KAON2Manager.factory().objectProperty(node.m_uri);
        else if (m_tracker.isNodeOfType(node,DATA_PROPERTY))
            dataProperty=KAON2Manager.factory().dataProperty(node.m_uri);
        else if (m_tracker.isNodeOfType(node,ANNOTATION_PROPERTY))
            annotationProperty=KAON2Manager.factory().annotationProperty(node.m_uri);
        else
            individual=KAON2Manager.factory().individual(node.m_uri); // default is individual

        // if the node is flagged as an individual, we create an individual out of it for all the other axioms
        if (node.testSomeFlags(OWLRDFImporter.INDIVIDUAL))
            individual=KAON2Manager.factory().individual(node.m_uri);

        // enumerate the properties
        for (PropertyValueListNode propertyValue=node.m_propertyValues;propertyValue!=null;propertyValue=propertyValue.m_next) {
            m_interruptFlag.checkInterrupted();
            // The locator points at the triple being converted, so a reportError raised for this
            // property value quotes its source position.
            m_documentLocator.setLineNumber(propertyValue.m_declarationLine);
            m_documentLocator.setColumnNumber(propertyValue.m_declarationColumn);
            Node property=propertyValue.m_property;
            if ("http://www.w3.org/2000/01/rdf-schema#subClassOf".equals(property.m_uri) ||
                "http://www.w3.org/2002/07/owl#equivalentClass".equals(property.m_uri) ||
                "http://www.w3.org/2002/07/owl#disjointWith".equals(property.m_uri)) {
                // property defined for a class
                if (!(propertyValue.m_value instanceof Node))
                    throw reportError("The value of a '"+property.m_uri+"' property should be a resource.");
                // subClassOf, equivalentClass and disjointWith each produce one binary axiom and
                // need the subject to be a class. The object is resolved through getDescription,
                // so blank objects are built in full.
                if (description==null)
                    throw reportError("The property 'rdf:"+property.m_uri+"' should be defined for a class.");
                Axiom axiom;
                Description otherDescription=getDescription((Node)propertyValue.m_value);
                if ("http://www.w3.org/2000/01/rdf-schema#subClassOf".equals(property.m_uri))
                    axiom=KAON2Manager.factory().subClassOf(description,otherDescription);
                else if ("http://www.w3.org/2002/07/owl#equivalentClass".equals(property.m_uri))
                    axiom=KAON2Manager.factory().equivalentClasses(description,otherDescription);
                else
                    axiom=KAON2Manager.factory().disjointClasses(description,otherDescription);
                m_importListener.axiomRead(axiom);
            }
            else if ("http://www.w3.org/2000/01/rdf-schema#domain".equals(property.m_uri)) {
                if (!(propertyValue.m_value instanceof Node))
                    throw reportError("The value of a 'rdfs:domain' property should be a resource.");
                Description domain=getDescription((Node)propertyValue.m_value);
                // Emits a domain axiom for an object or a data property, then rejects the
                // statement if the node is any non-property kind. An annotation property gets no
                // domain axiom and is rejected.
                if (objectProperty!=null) {
                    ObjectPropertyDomain axiom=KAON2Manager.factory().objectPropertyDomain(objectProperty,domain);
                    m_importListener.axiomRead(axiom);
                }
                if (dataProperty!=null) {
                    DataPropertyDomain axiom=KAON2Manager.factory().dataPropertyDomain(dataProperty,domain);
                    m_importListener.axiomRead(axiom);
                }
                if (description!=null || annotationProperty!=null || individual!=null || dataRange!=null)
                    throw reportError("The property 'rdfs:domain' is defined on '"+node.m_uri+"' which is not a property resource.");
            }
            else if ("http://www.w3.org/2000/01/rdf-schema#range".equals(property.m_uri)) {
                if (!(propertyValue.m_value instanceof Node))
                    throw reportError("The value of a 'rdfs:range' property should be a resource.");
                // The range value is read differently by property kind: a class description for
                // object properties and a unary data range for data properties.
                if (objectProperty!=null) {
                    Description range=getDescription((Node)propertyValue.m_value);
                    ObjectPropertyRange axiom=KAON2Manager.factory().objectPropertyRange(objectProperty,range);
                    m_importListener.axiomRead(axiom);
                }
                if (dataProperty!=null) {
                    DataRange range=getDataRange((Node)propertyValue.m_value,1);
                    DataPropertyRange axiom=KAON2Manager.factory().dataPropertyRange(dataProperty,range);
                    m_importListener.axiomRead(axiom);
                }
                if (description!=null || annotationProperty!=null || individual!=null || dataRange!=null)
                    throw reportError("The property 'rdfs:range' is defined on '"+node.m_uri+"' which is not a property resource.");
            }
            else if ("http://www.w3.org/2000/01/rdf-schema#subPropertyOf".equals(property.m_uri) ||
                     "http://www.w3.org/2002/07/owl#equivalentProperty".equals(property.m_uri)) {
                // The sub- or equivalent-property target must not carry a type flag other than the
                // subject's property kind; an untyped target is accepted.
                boolean isSub="http://www.w3.org/2000/01/rdf-schema#subPropertyOf".equals(property.m_uri);
                if (!(propertyValue.m_value instanceof Node))
                    throw reportError("The value of a '"+property.m_uri+"' property should be a resource.");
                Node propertyNode=(Node)propertyValue.m_value;
                if (objectProperty!=null) {
                    if (propertyNode.testSomeTypeFlagsBut(OBJECT_PROPERTY))
                        throw reportError("The object '"+propertyNode.m_uri+"' should be an object property.");
                    ObjectProperty otherProperty=KAON2Manager.factory().objectProperty(propertyNode.m_uri);
                    Axiom axiom;
                    if (isSub)
                        axiom=KAON2Manager.factory().subObjectPropertyOf(objectProperty,otherProperty);
                    else
                        axiom=KAON2Manager.factory().equivalentObjectProperties(objectProperty,otherProperty);
                    m_importListener.axiomRead(axiom);
                }
                if (dataProperty!=null) {
                    if (propertyNode.testSomeTypeFlagsBut(DATA_PROPERTY))
                        throw reportError("The object '"+propertyNode.m_uri+"' should be a data property.");
                    DataProperty otherProperty=KAON2Manager.factory().dataProperty(propertyNode.m_uri);
                    Axiom axiom;
                    if (isSub)
                        axiom=KAON2Manager.factory().subDataPropertyOf(dataProperty,otherProperty);
                    else
                        axiom=KAON2Manager.factory().equivalentDataProperties(dataProperty,otherProperty);
                    m_importListener.axiomRead(axiom);
                }
                if (description!=null || annotationProperty!=null || individual!=null || dataRange!=null)
                    throw reportError("The property 'rdf:domain' is defined on '"+node.m_uri+"' which is not a property resource.");
            }
            else if ("http://www.w3.org/2002/07/owl#inverseOf".equals(property.m_uri)) {
                if (!(propertyValue.m_value instanceof Node))
                    throw reportError("The value of a 'owl:inverseOf' property should be a resource.");
                Node propertyNode2=(Node)propertyValue.m_value;
                if (objectProperty!=null) {
                    if (propertyNode2.testSomeTypeFlagsBut(OBJECT_PROPERTY))
                        throw reportError("The object '"+propertyNode2.m_uri+"' should be an object property.");
                    ObjectProperty otherProperty=KAON2Manager.factory().objectProperty(propertyNode2.m_uri);
                    InverseObjectProperties axiom=KAON2Manager.factory().inverseObjectProperties(objectProperty,otherProperty);
                    m_importListener.axiomRead(axiom);
                }
                if (description!=null || dataProperty!=null || annotationProperty!=null || individual!=null || dataRange!=null)
                    throw reportError("The property 'rdf:domain' is defined on '"+node.m_uri+"' which is not an object property resource.");
            }
            else if ("http://www.w3.org/2002/07/owl#differentFrom".equals(property.m_uri) ||
                     "http://www.w3.org/2002/07/owl#sameAs".equals(property.m_uri)) {
                if (!(propertyValue.m_value instanceof Node))
                    throw reportError("The value of an '"+property.m_uri+"' property should be a resource.");
                // sameAs and differentFrom need the subject to be an individual and no other kind.
                // The target is taken as a named individual without checking its flags.
                if (individual==null)
                    throw reportError("Cannot state '"+property.m_uri+"' for object '"+node.m_uri+"' which is not an individual.");
                if (description!=null || objectProperty!=null || dataProperty!=null || annotationProperty!=null || dataRange!=null)
                    throw reportError("The property 'rdf:domain' is defined on '"+node.m_uri+"' which is not a property resource.");
                Individual individual2=KAON2Manager.factory().individual(((Node)propertyValue.m_value).m_uri);
                Axiom axiom;
                if ("http://www.w3.org/2002/07/owl#differentFrom".equals(property.m_uri))
                    axiom=KAON2Manager.factory().differentIndividuals(individual,individual2);
                else
                    axiom=KAON2Manager.factory().sameIndividual(individual,individual2);
                m_importListener.axiomRead(axiom);
            }
            else if ("http://www.w3.org/1999/02/22-rdf-syntax-ns#type".equals(property.m_uri)) {
                if (!(propertyValue.m_value instanceof Node))
                    throw reportError("The value of a '"+property.m_uri+"' property should be a resource.");
                Node propertyNode2=(Node)propertyValue.m_value;
                // The main kind is passed on so that processTypeStatement can match owl property
                // characteristics and deprecation types to the right entity.
                processTypeStatement(node,propertyNode2,description,objectProperty,dataProperty,annotationProperty,individual,dataRange);
            }
            else if (m_tracker.isNodeOfType(property,ANNOTATION_PROPERTY)) {
                Object value;
                // Resource values are reduced to their URI string, so the annotation holds a plain
                // URI and not an individual.
                if (propertyValue.m_value instanceof Node)
                    value=((Node)propertyValue.m_value).m_uri;
                else
                    value=propertyValue.m_value;
                AnnotationProperty annotatingProperty=KAON2Manager.factory().annotationProperty(property.m_uri);
                if (description instanceof OWLClass) {
                    Annotation annotation=KAON2Manager.factory().annotation(annotatingProperty,(OWLClass)description,value);
                    m_importListener.axiomRead(annotation);
                }
                if (dataRange instanceof Datatype) {
                    Annotation annotation=KAON2Manager.factory().annotation(annotatingProperty,(Datatype)dataRange,value);
                    m_importListener.axiomRead(annotation);
                }
                if (objectProperty!=null) {
                    Annotation annotation=KAON2Manager.factory().annotation(annotatingProperty,objectProperty,value);
                    m_importListener.axiomRead(annotation);
                }
                if (dataProperty!=null) {
                    Annotation annotation=KAON2Manager.factory().annotation(annotatingProperty,dataProperty,value);
                    m_importListener.axiomRead(annotation);
                }
                if (annotationProperty!=null) {
                    Annotation annotation=KAON2Manager.factory().annotation(annotatingProperty,annotationProperty,value);
                    m_importListener.axiomRead(annotation);
                }
                if (individual!=null) {
                    Annotation annotation=KAON2Manager.factory().annotation(annotatingProperty,individual,value);
                    m_importListener.axiomRead(annotation);
                }
            }
            else {
                // object property property
                if (propertyValue.m_value instanceof Node) {
                    // With no other match, a resource value is read as an object property
                    // assertion and a literal value as a data property assertion. In both cases
                    // the subject must be an individual, the predicate must not be in a reserved
                    // namespace, and it must not be declared as a conflicting kind of property.
                    if (individual==null)
                        throw reportError("Cannot state a value for object property '"+property.m_uri+"' for object '"+node.m_uri+"' which is not an individual.");
                    if (isReservedNode(property))
                        throw reportError("Property '"+property.m_uri+"' is reserved and should not be used by the user.");
                    if (m_tracker.isNodeOfType(property,DATA_PROPERTY)||m_tracker.isNodeOfType(property,ANNOTATION_PROPERTY))
                        throw reportError("The property '"+property.m_uri+"' is used as an object property, but is declared to be some other type of property.");
                    Node node2=(Node)propertyValue.m_value;
                    if (isReservedNode(node2))
                        throw reportError("Resource '"+node2.m_uri+"' is reserved and should not be used by the user.");
                    ObjectProperty propertyConcept=KAON2Manager.factory().objectProperty(property.m_uri);
                    Individual individual2=KAON2Manager.factory().individual(node2.m_uri);
                    ObjectPropertyMember objectPropertyMember=KAON2Manager.factory().objectPropertyMember(propertyConcept,individual,individual2);
                    m_importListener.axiomRead(objectPropertyMember);
                }

                // data property property
                if (!(propertyValue.m_value instanceof Node)) {
                    if (individual==null)
                        throw reportError("Cannot state a value for data property '"+property.m_uri+"' for object '"+node.m_uri+"' which is not an individual.");
                    if (isReservedNode(property))
                        throw reportError("Property '"+property.m_uri+"' is reserved and should not be used by the user.");
                    if (m_tracker.isNodeOfType(property,OBJECT_PROPERTY)||m_tracker.isNodeOfType(property,ANNOTATION_PROPERTY))
                        throw reportError("The property '"+property.m_uri+"' is used as a data property, but is declared to be some other type of property.");

                    DataProperty propertyConcept=KAON2Manager.factory().dataProperty(property.m_uri);
                    DataPropertyMember dataPropertyMember=KAON2Manager.factory().dataPropertyMember(propertyConcept,individual,propertyValue.m_value);
                    m_importListener.axiomRead(dataPropertyMember);
                }
            }
        }
        // Reset after the loop so that later errors are not tied to this node's last property.
        m_documentLocator.setLineNumber(0);
        m_documentLocator.setColumnNumber(0);
    }

    /**
     * Handles one stored rdf:type value. The owl characteristics and deprecation types become
     * attribute or deprecation axioms, a type outside the rdf, rdfs, owl and swrl namespaces
     * becomes class membership, and any other type in those namespaces produces nothing.
     */
    protected void processTypeStatement(Node sourceNode,Node targetNode,Description description,ObjectProperty objectProperty,DataProperty dataProperty,AnnotationProperty annotationProperty,Individual individual,DataRange dataRange) throws SAXException,InterruptedException {
        if ("http://www.w3.org/2002/07/owl#FunctionalProperty".equals(targetNode.m_uri)) {
            if (objectProperty!=null) {
                // The attribute code passed to the factory is 1 for FunctionalProperty, 2 for
                // InverseFunctionalProperty, 3 for SymmetricProperty and 4 for TransitiveProperty.
                ObjectPropertyAttribute attribute=KAON2Manager.factory().objectPropertyAttribute(objectProperty,1);
                m_importListener.axiomRead(attribute);
            }
            if (dataProperty!=null) {
                DataPropertyAttribute attribute=KAON2Manager.factory().dataPropertyAttribute(dataProperty,1);
                m_importListener.axiomRead(attribute);
            }
            if (description!=null || annotationProperty!=null || individual!=null || dataRange!=null)
                throw reportError("The type 'owl:FunctionalProperty' is defined on '"+sourceNode.m_uri+"' which is not a property resource.");
        }
        else if ("http://www.w3.org/2002/07/owl#InverseFunctionalProperty".equals(targetNode.m_uri)) {
            if (objectProperty!=null) {
                ObjectPropertyAttribute attribute=KAON2Manager.factory().objectPropertyAttribute(objectProperty,2);
                m_importListener.axiomRead(attribute);
            }
            // InverseFunctionalProperty, SymmetricProperty and TransitiveProperty apply to object
            // properties only, so a data property subject is rejected here as well.
            if (description!=null || dataProperty!=null || annotationProperty!=null || individual!=null || dataRange!=null)
                throw reportError("The type 'owl:InverseFunctionalProperty' is defined on '"+sourceNode.m_uri+"' which is not an object property resource.");
            }
        else if ("http://www.w3.org/2002/07/owl#SymmetricProperty".equals(targetNode.m_uri)) {
            if (objectProperty!=null) {
                ObjectPropertyAttribute attribute=KAON2Manager.factory().objectPropertyAttribute(objectProperty,3);
                m_importListener.axiomRead(attribute);
            }
            if (description!=null || dataProperty!=null || annotationProperty!=null || individual!=null || dataRange!=null)
                throw reportError("The type 'owl:SymmetricProperty' is defined on '"+sourceNode.m_uri+"' which is not an object property resource.");
        }
        else if ("http://www.w3.org/2002/07/owl#TransitiveProperty".equals(targetNode.m_uri)) {
            if (objectProperty!=null) {
                ObjectPropertyAttribute attribute=KAON2Manager.factory().objectPropertyAttribute(objectProperty,4);
                m_importListener.axiomRead(attribute);
            }
            if (description!=null || dataProperty!=null || annotationProperty!=null || individual!=null || dataRange!=null)
                throw reportError("The type 'owl:TransitiveProperty' is defined on '"+sourceNode.m_uri+"' which is not an object property resource.");
        }
        else if ("http://www.w3.org/2002/07/owl#DeprecatedClass".equals(targetNode.m_uri)) {
            // Deprecation of a class needs an atomic class. A blank class expression that
            // constructDescription did not replace by a named class fails this test.
            if (!(description instanceof OWLClass))
                throw reportError("The type 'owl:DeprecatedClass' is defined on '"+sourceNode.m_uri+"' which is not an atomic class.");
            Deprecation deprecation=KAON2Manager.factory().deprecation((OWLClass)description);
            m_importListener.axiomRead(deprecation);
        }
        else if ("http://www.w3.org/2002/07/owl#DeprecatedDatatype".equals(targetNode.m_uri)) {
            if (!(dataRange instanceof Datatype))
                throw reportError("The type 'owl:DeprecatedDatatype' is defined on '"+sourceNode.m_uri+"' which is not a datatype.");
            Deprecation deprecation=KAON2Manager.factory().deprecation((Datatype)dataRange);
            m_importListener.axiomRead(deprecation);
        }
        else if ("http://www.w3.org/2002/07/owl#DeprecatedProperty".equals(targetNode.m_uri)) {
            if (objectProperty!=null) {
                Deprecation deprecation=KAON2Manager.factory().deprecation(objectProperty);
                m_importListener.axiomRead(deprecation);
            }
            if (dataProperty!=null) {
                Deprecation deprecation=KAON2Manager.factory().deprecation(dataProperty);
                m_importListener.axiomRead(deprecation);
            }
            if (annotationProperty!=null) {
                Deprecation deprecation=KAON2Manager.factory().deprecation(annotationProperty);
                m_importListener.axiomRead(deprecation);
            }
            if (description!=null || individual!=null || dataRange!=null)
                throw reportError("The type 'owl:DeprecatedProperty' is defined on '"+sourceNode.m_uri+"' which is not a property resource.");
        }
        else if (!(targetNode.m_uri.startsWith("http://www.w3.org/1999/02/22-rdf-syntax-ns#") || targetNode.m_uri.startsWith("http://www.w3.org/2000/01/rdf-schema#") || targetNode.m_uri.startsWith("http://www.w3.org/2002/07/owl#") || targetNode.m_uri.startsWith("http://www.w3.org/2003/11/swrl#"))) {
            // Class membership applies only when the node is an individual. The type is resolved
            // through getDescription, so a blank class expression is built in full. Any other
            // entity kind typed with a user class is rejected.
            if (individual!=null) {
                if (isReservedNode(targetNode))
                    throw reportError("Type '"+targetNode.m_uri+"' is reserved and should not be used by the user.");
                Description type=getDescription(targetNode);
                ClassMember classMember=KAON2Manager.factory().classMember(type,individual);
                m_importListener.axiomRead(classMember);
            }
            if (description!=null || objectProperty!=null || dataProperty!=null || annotationProperty!=null || dataRange!=null)
                throw reportError("The type '"+targetNode.m_uri+"' is defined on '"+sourceNode.m_uri+"' which is not an individual resource.");
        }
    }

    /**
     * A node counts as reserved when Namespaces.guessNamespace yields one of the OWL, OWL/XML,
     * RDF, RDFS, SWRL, SWRLX or RuleML namespaces. A null namespace counts as not reserved.
     */
    protected boolean isReservedNode(Node node) {
        String namespace=Namespaces.guessNamespace(node.m_uri);
        if (namespace==null) {
            return false;
        }
        return "http://www.w3.org/2002/07/owl#".equals(namespace) || "http://www.w3.org/2003/05/owl-xml#".equals(namespace) || "http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(namespace) || "http://www.w3.org/2000/01/rdf-schema#".equals(namespace) || "http://www.w3.org/2003/11/swrl#".equals(namespace) || "http://www.w3.org/2003/11/swrlx#".equals(namespace) || "http://www.w3.org/2003/11/ruleml#".equals(namespace);
    }

    /**
     * Decides whether a node is a blank node by the "#genid" marker in its URI. getDescription and
     * getDataRange use it to choose between a named reference and building an expression.
     */
    protected boolean isBlank(String uri) {
    	return uri.contains("#genid");
    }

    /**
     * Looks the URI up in m_nodes and creates and registers a Node on the first lookup, so every
     * later mention returns the same object.
     */
    protected Node getNode(String uri) {
        Node node=m_nodes.get(uri);
        if (node==null) {
            node=new Node(uri);
            m_nodes.put(uri,node);
        }
        return node;
    }

    /**
     * Records a recognised type as a flag and rejects a node that already carries a different type
     * flag. Returns true when the type statement has been fully absorbed, and false when the
     * caller must also keep it as a property value.
     */
    protected boolean setNodeType(Node node,String typeURI) throws SAXException {
        if ("http://www.w3.org/2002/07/owl#Class".equals(typeURI)) {
            if (node.testSomeTypeFlagsBut(CLASS))
                throw reportError("Object '"+node.m_uri+"' cannot be a class since it is already declared to be a "+node.getTypeName()+".");
            node.addFlags(CLASS);
            return true;
        }
        else if ("http://www.w3.org/2002/07/owl#DataRange".equals(typeURI) || "http://www.w3.org/2002/07/owl#Datatype".equals(typeURI)) {
            if (node.testSomeTypeFlagsBut(DATA_RANGE))
                throw reportError("Object '"+node.m_uri+"' cannot be a data range since it is already declared to be a "+node.getTypeName()+".");
            node.addFlags(DATA_RANGE);
            return true;
        }
        else if ("http://www.w3.org/2002/07/owl#ObjectProperty".equals(typeURI)) {
            if (node.testSomeTypeFlagsBut(OBJECT_PROPERTY))
                throw reportError("Object '"+node.m_uri+"' cannot be an object property since it is already declared to be a "+node.getTypeName()+".");
            node.addFlags(OBJECT_PROPERTY);
            return true;
        }
        else if ("http://www.w3.org/2002/07/owl#SymmetricProperty".equals(typeURI) || "http://www.w3.org/2002/07/owl#TransitiveProperty".equals(typeURI) || "http://www.w3.org/2002/07/owl#InverseFunctionalProperty".equals(typeURI)) {
            // These characteristics imply an object property, but the method returns false so that
            // the type statement is also stored and later produces the matching attribute axiom.
            if (node.testSomeTypeFlagsBut(OBJECT_PROPERTY))
                throw reportError("Object '"+node.m_uri+"' cannot be an object property since it is already declared to be a "+node.getTypeName()+".");
            node.addFlags(OBJECT_PROPERTY);
            return false;
        }
        else if ("http://www.w3.org/2002/07/owl#DatatypeProperty".equals(typeURI)) {
            if (node.testSomeTypeFlagsBut(DATA_PROPERTY))
                throw reportError("Object '"+node.m_uri+"' cannot be a data property since it is already declared to be a "+node.getTypeName()+".");
            node.addFlags(DATA_PROPERTY);
            return true;
        }
        else if ("http://www.w3.org/2002/07/owl#AnnotationProperty".equals(typeURI)) {
            if (node.testSomeTypeFlagsBut(ANNOTATION_PROPERTY))
                throw reportError("Object '"+node.m_uri+"' cannot be an annotation property since it is already declared to be a "+node.getTypeName()+".");
            node.addFlags(ANNOTATION_PROPERTY);
            return true;
        }
        else if ("http://www.w3.org/1999/02/22-rdf-syntax-ns#List".equals(typeURI)) {
            if (node.testSomeTypeFlagsBut(LIST))
                throw reportError("Object '"+node.m_uri+"' cannot be a list since it is already declared to be a "+node.getTypeName()+".");
            node.addFlags(LIST);
            return true;
        }
        else if ("http://www.w3.org/2002/07/owl#Ontology".equals(typeURI)) {
            if (node.testSomeTypeFlagsBut(ONTOLOGY))
                throw reportError("Object '"+node.m_uri+"' cannot be an ontology since it is already declared to be a "+node.getTypeName()+".");
            node.addFlags(ONTOLOGY);
            return true;
        }
        else if ("http://www.w3.org/2003/11/swrl#Variable".equals(typeURI)) {
            if (node.testSomeTypeFlagsBut(VARIABLE))
                throw reportError("Object '"+node.m_uri+"' cannot be a variable since it is already declared to be a "+node.getTypeName()+".");
            node.addFlags(VARIABLE);
            return true;
        }
        else if ("http://www.w3.org/2003/11/swrl#Imp".equals(typeURI)) {
            if (node.testSomeTypeFlagsBut(IMPLICATION))
                throw reportError("Object '"+node.m_uri+"' cannot be an implication since it is already declared to be a "+node.getTypeName()+".");
            node.addFlags(IMPLICATION);
            return true;
        }
        else if ("http://www.w3.org/2003/11/swrl#PredicateAtom".equals(typeURI)) {
            if (node.testSomeTypeFlagsBut(PREDICATE_ATOM))
                throw reportError("Object '"+node.m_uri+"' cannot be a predicate atom since it is already declared to be a "+node.getTypeName()+".");
            node.addFlags(PREDICATE_ATOM);
            return true;
        }
        else if ("http://www.w3.org/2003/11/swrl#ClassAtom".equals(typeURI)) {
            if (node.testSomeTypeFlagsBut(CLASS_ATOM))
                throw reportError("Object '"+node.m_uri+"' cannot be a class atom since it is already declared to be a "+node.getTypeName()+".");
            node.addFlags(CLASS_ATOM);
            return true;
        }
        else if ("http://www.w3.org/2003/11/swrl#IndividualPropertyAtom".equals(typeURI)) {
            if (node.testSomeTypeFlagsBut(OBJECT_PROPERTY_ATOM))
                throw reportError("Object '"+node.m_uri+"' cannot be an object property atom since it is already declared to be a "+node.getTypeName()+".");
            node.addFlags(OBJECT_PROPERTY_ATOM);
            return true;
        }
        else if ("http://www.w3.org/2003/11/swrl#DatavaluedPropertyAtom".equals(typeURI)) {
            if (node.testSomeTypeFlagsBut(DATA_PROPERTY_ATOM))
                throw reportError("Object '"+node.m_uri+"' cannot be a data property atom since it is already declared to be a "+node.getTypeName()+".");
            node.addFlags(DATA_PROPERTY_ATOM);
            return true;
        }
        else if ("http://www.w3.org/2003/11/swrl#BuiltinAtom".equals(typeURI)) {
            if (node.testSomeTypeFlagsBut(BUILT_IN_ATOM))
                throw reportError("Object '"+node.m_uri+"' cannot be a built-in atom since it is already declared to be a "+node.getTypeName()+".");
            node.addFlags(BUILT_IN_ATOM);
            return true;
        }
        else if ("http://www.w3.org/2003/11/swrl#SameIndividualAtom".equals(typeURI)) {
            if (node.testSomeTypeFlagsBut(SAME_INDIVIDUAL_ATOM))
                throw reportError("Object '"+node.m_uri+"' cannot be a same individual atom since it is already declared to be a "+node.getTypeName()+".");
            node.addFlags(SAME_INDIVIDUAL_ATOM);
            return true;
        }
        else if ("http://www.w3.org/2003/11/swrl#DifferentIndividualsAtom".equals(typeURI)) {
            if (node.testSomeTypeFlagsBut(DIFFERENT_INDIVIDUALS_ATOM))
                throw reportError("Object '"+node.m_uri+"' cannot be a different individuals atom since it is already declared to be a "+node.getTypeName()+".");
            node.addFlags(DIFFERENT_INDIVIDUALS_ATOM);
            return true;
        }
        else if ("http://www.w3.org/2002/07/owl#AllDifferent".equals(typeURI)) {
            if (node.testSomeTypeFlagsBut(ALL_DIFFERENT))
                throw reportError("Object '"+node.m_uri+"' cannot be an owl:AllDifferent node since it is already declared to be a "+node.getTypeName()+".");
            node.addFlags(ALL_DIFFERENT);
            return true;
        }
        else
            return false;
    }

    /**
     * A named node becomes an OWLClass reference without checking its flags; only blank nodes are
     * built out from their stored structure.
     */
    protected Description getDescription(Node node) throws SAXException,InterruptedException {
        if(!isBlank(node.m_uri))
            return KAON2Manager.factory().owlClass(node.m_uri);
        else
            return constructDescription(node);
    }

    /**
     * Builds the class expression described by the node's restriction flags and cargo slots,
     * recursing through getDescription for nested nodes. The restriction branches are tried in a
     * fixed order.
     */
    protected Description constructDescription(Node node) throws SAXException,InterruptedException {
        if (!m_tracker.isNodeOfType(node, CLASS))
            throw reportError("Object '"+node.m_uri+"' should be declared a class.");

        Description description;

        // Class or restriction from an object description
        if (m_tracker.isNodeOfType(node, ALL_VALUES_FROM|SOME_VALUES_FROM)) { // restriction on a property
            // someValuesFrom and allValuesFrom need both a filler in cargo1 and an onProperty
            // target in cargo2.
            if (node.m_cargo1==null)
                throw reportError("Restriction node '"+node.m_uri+"' does not have a restriction defined.");
            if (node.m_cargo2==null)
                throw reportError("Restriction node '"+node.m_uri+"' does not have 'rdf:onProperty' defined.");

            Node filler=node.m_cargo1;
            Node property=node.m_cargo2;

            // The property is classified through the tracker, so an object or data property
            // declared only in an imported document is found. A node with a non-property type is
            // rejected.
            if (m_tracker.isNodeOfType(property, CLASS|DATA_RANGE|ANNOTATION_PROPERTY|INDIVIDUAL|LIST))
                throw reportError("Object '"+property.m_uri+"' is declared not to be a property.");
            // An object property takes a class filler, a data property a unary data range. The
            // ALL_VALUES_FROM flag picks the universal form and otherwise the existential form is
            // used.
            if (m_tracker.isNodeOfType(property, OBJECT_PROPERTY)) {
                ObjectProperty objectProperty=KAON2Manager.factory().objectProperty(property.m_uri);
                Description fillerDescription=getDescription(filler);
                if(node.testSomeFlags(OWLRDFImporter.ALL_VALUES_FROM))
                    description=KAON2Manager.factory().objectAll(objectProperty,fillerDescription);
                else
                    description=KAON2Manager.factory().objectSome(objectProperty,fillerDescription);
            }
            else if (m_tracker.isNodeOfType(property,DATA_PROPERTY)) {
                DataProperty dataProperty=KAON2Manager.factory().dataProperty(property.m_uri);
                List<DataProperty> list=new ArrayList<DataProperty>(1);
                list.add(dataProperty);
                DataRange fillerDataRange=getDataRange(filler,1);
                if(node.testSomeFlags(OWLRDFImporter.ALL_VALUES_FROM))
                    description=KAON2Manager.factory().dataAll(fillerDataRange,list);
                else
                    description=KAON2Manager.factory().dataSome(fillerDataRange,list);
            }
            else {
                // neither an object nor a data property: treat it as a list of data properties
                if(!("http://www.w3.org/1999/02/22-rdf-syntax-ns#nil".equals(property.m_uri) || property.testSomeFlags(LIST)))
                    throw reportError("Object '"+property.m_uri+"' should be declared to be a property.");

                // Each list element is taken as a data property without checking its flags, and
                // all of them share one unary filler data range.
                List<Node> propertyNodeList=getNodeList(property);
                List<DataProperty> propertyList=new ArrayList<DataProperty>(propertyNodeList.size());
                for(Node propertyNode : propertyNodeList) {
                    propertyList.add(KAON2Manager.factory().dataProperty(propertyNode.m_uri));
                }
                DataRange fillerDataRange=getDataRange(filler,1);
                if(node.testSomeFlags(OWLRDFImporter.ALL_VALUES_FROM))
                    description=KAON2Manager.factory().dataAll(fillerDataRange,propertyList);
                else
                    description=KAON2Manager.factory().dataSome(fillerDataRange,propertyList);
            }
        }
        // Restriction from hasValue description
        else if (node.testSomeFlags(HAS_VALUE)) {
            // A hasValue node needs a value in either slot plus an onProperty target. The property
            // is not checked against the tracker, and the value's slot alone decides between
            // object and data form.
            if (!(node.m_cargo1!=null || node.m_cargo3!=null))
                throw reportError("Restriction node '"+node.m_uri+"' does not have 'rdf:hasValue' defined.");
            if (node.m_cargo2==null)
                throw reportError("Restriction node '"+node.m_uri+"' does not have 'rdf:onProperty' defined.");
            Node property=node.m_cargo2;

            if(node.m_cargo1!=null) {
                ObjectProperty objectProperty=KAON2Manager.factory().objectProperty(property.m_uri);
                Individual individual=KAON2Manager.factory().individual(node.m_cargo1.m_uri);
                description=KAON2Manager.factory().objectHasValue(objectProperty,individual);
            }
            else {
                DataProperty dataProperty=KAON2Manager.factory().dataProperty(property.m_uri);
                description=KAON2Manager.factory().dataHasValue(dataProperty,node.m_cargo3);
            }
        }
        // Cardinality restriction
        else if (node.testSomeFlags(MIN_CARDINALITY)||node.testSomeFlags(MAX_CARDINALITY)||node.testSomeFlags(CARDINALITY)) {
            if (!(node.m_cargo3 instanceof Number))
                throw reportError("Restriction node '"+node.m_uri+"' does not have 'rdf:minCardinality', 'rdf:maxCardinality' or 'rdf:cardinality' defined.");
            if (node.m_cargo2==null)
                throw reportError("Restriction node '"+node.m_uri+"' does not have 'rdf:onProperty' defined.");
            // The bounds start at 0 and Integer.MAX_VALUE. For example, minCardinality 2 gives (2,
            // MAX), maxCardinality 3 gives (0, 3), and cardinality 1 gives (1, 1). The flag checks
            // run in this order, so min wins when several are set.
            int minCardinality=0;
            int maxCardinality=Integer.MAX_VALUE;
            if(node.testSomeFlags(MIN_CARDINALITY))
                minCardinality=((Number)node.m_cargo3).intValue();
            else if(node.testSomeFlags(MAX_CARDINALITY))
                maxCardinality=((Number)node.m_cargo3).intValue();
            else {
                minCardinality=((Number)node.m_cargo3).intValue();
                maxCardinality=minCardinality;
            }
            Node property=node.m_cargo2;
            // Rejects an onProperty target that carries a non-property type, such as a class, data
            // range, annotation property, individual or list.
            if(m_tracker.isNodeOfType(property, CLASS|DATA_RANGE|ANNOTATION_PROPERTY|INDIVIDUAL|LIST))
                throw reportError("Object '"+property.m_uri+"' is declared not to be a property.");
            if(m_tracker.isNodeOfType(property, OBJECT_PROPERTY)) {
                // The filler is owl:Thing unless owl:onClass supplied one in cargo1. For a data
                // property the onClass node is not read.
                Description fillerDescription=KAON2Manager.factory().thing();
                if(node.m_cargo1!=null)
                    fillerDescription=getDescription(node.m_cargo1);
                ObjectProperty objectProperty=KAON2Manager.factory().objectProperty(property.m_uri);
                description=KAON2Manager.factory().objectCardinality(minCardinality,maxCardinality,objectProperty,fillerDescription);
            }
            else if(m_tracker.isNodeOfType(property,DATA_PROPERTY)) {
                DataProperty dataProperty=KAON2Manager.factory().dataProperty(property.m_uri);
                description=KAON2Manager.factory().dataCardinality(minCardinality,maxCardinality,dataProperty);
            }
            else
                throw reportError("Object '"+property.m_uri+"' should be declared to be a property.");
        }
        // enumeration
        else if (node.testSomeFlags(ONE_OF)) {
            // owl:oneOf on a class reads its list from cargo1 and takes every element as a named
            // individual.
            List<Node> nodeList=getNodeList(node.m_cargo1);
            List<Individual> individualList=new ArrayList<Individual>(nodeList.size());

            for(Node individualNode : nodeList)
                individualList.add(KAON2Manager.factory().individual(individualNode.m_uri));

            description=KAON2Manager.factory().objectOneOf(individualList);
        }
        // intersection or union
        else if (node.testSomeFlags(INTERSECTION_OF|UNION_OF)) {
            // Operands are resolved through getDescription, so named operands stay references and
            // blank ones are built recursively.
            List<Node> nodeList=getNodeList(node.m_cargo1);
            List<Description> descriptionList=new ArrayList<Description>(nodeList.size());

            for(Node itemNode : nodeList)
                descriptionList.add(getDescription(itemNode));

            if(node.testSomeFlags(INTERSECTION_OF))
                description=KAON2Manager.factory().objectAnd(descriptionList);
            else
                description=KAON2Manager.factory().objectOr(descriptionList);
        }
        // complement of
        else if (node.testSomeFlags(COMPLEMENT_OF)) {
            // The complement operand may be named or blank; getDescription decides which.
            Description operand=getDescription(node.m_cargo1);
            description=KAON2Manager.factory().objectNot(operand);
        }
        // A class
        else {
            // A plain class must not have onProperty without a restriction flag; otherwise the
            // node is simply its own named class.
            if(node.m_cargo2!=null)
                throw reportError("Restriction node '"+node.m_uri+"' has 'rdf:onProperty' defined, but it has no other restriction elements.");
            description=KAON2Manager.factory().owlClass(node.m_uri);
        }
        if (!isBlank(node.m_uri) && !(description instanceof OWLClass)) { // if description is not an OWLClass, create one
            // generate a defining axiom
            OWLClass owlClass = KAON2Manager.factory().owlClass(node.m_uri);
            // The DESCRIPTION_AXIOMATIZED flag keeps the equivalentClasses axiom to at most one
            // per node. The named class is returned in place of the expression, so callers refer
            // to the class by its name.
            if (!node.testSomeFlags(DESCRIPTION_AXIOMATIZED)) {
                consume(KAON2Manager.factory().equivalentClasses(owlClass, description));
                node.addFlags(DESCRIPTION_AXIOMATIZED);
            }
            description = owlClass;
        }
        return description;
    }

    /**
     * A named node becomes a datatype of the given arity without checking its flags. A blank node
     * must be flagged DATA_RANGE and is built from oneOf or complementOf; anything else is an
     * unsupported restriction.
     */
    protected DataRange getDataRange(Node node,int arity) throws SAXException,InterruptedException {
        if(!isBlank(node.m_uri))
            return KAON2Manager.factory().datatype(node.m_uri,arity);
        else if(!m_tracker.isNodeOfType(node, DATA_RANGE))
            throw reportError("Object '"+node.m_uri+"' should be declared a data range.");

        DataRange dataRange;

        // enumeration
        if (m_tracker.isNodeOfType(node,ONE_OF)) {
            // oneOf on a data range reads a list of literals from cargo1, rejecting resource
            // elements, and copies them into a fresh list for the factory.
            List<Object> literalList=getLiteralList(node.m_cargo1);
            List<Object> literalList2=new ArrayList<Object>(literalList.size());

            for (Object literal : literalList)
                literalList2.add(literal);
            dataRange=KAON2Manager.factory().dataOneOf(literalList2);
        }

        // complement of
        else if (node.testSomeFlags(COMPLEMENT_OF)) {
            // The complement operand is built with the same arity, so a named operand becomes a
            // datatype of that arity.
            DataRange operand=getDataRange(node.m_cargo1,arity);
            dataRange=KAON2Manager.factory().dataNot(operand);
        }

        // unsupported
        else
            throw reportError("Data range node '"+node.m_uri+"' has unsupported restrictions.");

        // An onProperty value left in cargo2 has no meaning for a data range and is rejected, even
        // after a supported expression has been built.
        if(node.m_cargo2!=null)
            throw reportError("Data range node '"+node.m_uri+"' has unsupported restrictions.");

        return dataRange;
    }

    /**
     * Walks an RDF list through rdf:first in cargo3 and rdf:rest in cargo2 until it reaches
     * rdf:nil, which yields an empty list. Every cell must be flagged LIST, have both links set
     * and hold a resource.
     */
    protected List<Node> getNodeList(Node node) throws SAXException {
        List<Node> list=new ArrayList<Node>();
        Node listNode=node;
        while (!"http://www.w3.org/1999/02/22-rdf-syntax-ns#nil".equals(listNode.m_uri)) {
            if (!listNode.testSomeFlags(LIST))
                throw reportError("Node '"+listNode.m_uri+"' is not a list.");
            if (listNode.m_cargo3==null)
                throw reportError("List node '"+listNode.m_uri+"' does not have 'rdf:first' defined.");
            if (!(listNode.m_cargo3 instanceof Node))
                throw reportError("List node '"+listNode.m_uri+"' has 'rdf:first' pointing to a liteal.");
            if (listNode.m_cargo2==null)
                throw reportError("List node '"+listNode.m_uri+"' does not have 'rdf:next' defined.");
            list.add((Node)listNode.m_cargo3);
            listNode=listNode.m_cargo2;
        }
        return list;
    }

    /**
     * Same walk as getNodeList, but each element must be a literal, so it suits data enumerations.
     */
    protected List<Object> getLiteralList(Node node) throws SAXException {
        List<Object> list=new ArrayList<Object>();
        Node listNode=node;
        while (!"http://www.w3.org/1999/02/22-rdf-syntax-ns#nil".equals(listNode.m_uri)) {
            if (!listNode.testSomeFlags(LIST))
                throw reportError("Node '"+listNode.m_uri+"' is not a list.");
            if (listNode.m_cargo3==null)
                throw reportError("List node '"+listNode.m_uri+"' does not have 'rdf:first' defined.");
            if (listNode.m_cargo3 instanceof Node)
                throw reportError("List node '"+listNode.m_uri+"' has 'rdf:first' pointing to a resource, and not to a literal.");
            if (listNode.m_cargo2==null)
                throw reportError("List node '"+listNode.m_uri+"' does not have 'rdf:next' defined.");
            list.add(listNode.m_cargo3);
            listNode=listNode.m_cargo2;
        }
        return list;
    }

    /**
     * Same walk with no element type check, so the swrl:arguments list may mix resources, which
     * become individuals or variables, and literals, which become constants.
     */
    protected List<Object> getNodeOrObjectList(Node node) throws SAXException {
        List<Object> list=new ArrayList<Object>();
        Node listNode=node;
        while (!"http://www.w3.org/1999/02/22-rdf-syntax-ns#nil".equals(listNode.m_uri)) {
            if (!listNode.testSomeFlags(LIST))
                throw reportError("Node '"+listNode.m_uri+"' is not a list.");
            if (listNode.m_cargo3==null)
                throw reportError("List node '"+listNode.m_uri+"' does not have 'rdf:first' defined.");
            if (listNode.m_cargo2==null)
                throw reportError("List node '"+listNode.m_uri+"' does not have 'rdf:next' defined.");
            list.add(listNode.m_cargo3);
            listNode=listNode.m_cargo2;
        }
        return list;
    }

    /**
     * Mutable per-URI record built up while triples arrive and read during node processing. Flags
     * hold types and restriction kinds, the cargo slots hold the structural links, and the
     * property list keeps every other triple.
     */
    protected static class Node {
        public final String m_uri;
        /**
         * Type flags sit in bits 0 to 17, restriction flags in bits 20 to 29, and the
         * DESCRIPTION_AXIOMATIZED marker in bit 31.
         */
        public int m_nodeFlags;
        /**
         * Holds the primary object: a restriction filler or value, the onClass target, an operand
         * list, the swrl:head list, an atom predicate or the distinctMembers list.
         */
        public Node m_cargo1;
        /**
         * Holds rdf:rest, owl:onProperty or swrl:body. Which one it means depends on the node's
         * flags.
         */
        public Node m_cargo2;
        /**
         * Holds rdf:first, which may be a node or a literal, or a parsed literal: arity,
         * swrl:positive, a cardinality or a literal hasValue.
         */
        public Object m_cargo3;
        /**
         * Head of a singly linked list, newest first, of every statement not absorbed into flags
         * or cargo slots.
         */
        public PropertyValueListNode m_propertyValues;

        public Node(String uri) {
            m_uri=uri;
        }

        /**
         * The first matching flag wins in this fixed order, so a node with several flags is
         * described by the earliest one in the list. Used only to build error messages.
         */
        public String getTypeName() {
            if (testSomeFlags(CLASS))
                return "class";
            if (testSomeFlags(DATA_RANGE))
                return "data range";
            if (testSomeFlags(OBJECT_PROPERTY))
                return "object property";
            if (testSomeFlags(DATA_PROPERTY))
                return "data property";
            if (testSomeFlags(ANNOTATION_PROPERTY))
                return "annotation property";
            if (testSomeFlags(INDIVIDUAL))
                return "individual";
            if (testSomeFlags(ONTOLOGY))
                return "ontology";
            if (testSomeFlags(VARIABLE))
                return "variable";
            if (testSomeFlags(IMPLICATION))
                return "implication";
            if (testSomeFlags(CLASS_ATOM))
                return "class atom";
            if (testSomeFlags(BUILT_IN_ATOM))
                return "built-in atom";
            if (testSomeFlags(PREDICATE_ATOM))
                return "predcate atom";
            if (testSomeFlags(OBJECT_PROPERTY_ATOM))
                return "object property atom";
            if (testSomeFlags(DATA_PROPERTY_ATOM))
                return "data property atom";
            if (testSomeFlags(SAME_INDIVIDUAL_ATOM))
                return "same individual atom";
            if (testSomeFlags(DIFFERENT_INDIVIDUALS_ATOM))
                return "different individuals atom";
            if (testSomeFlags(ALL_DIFFERENT))
                return "owl:AllDifferent node";
            return "<unknown>";
        }

        public void addFlags(int flags) {
            m_nodeFlags|=flags;
        }

        public void clearFlags(int flags) {
            m_nodeFlags&=~flags;
        }

        public boolean testSomeFlags(int flags) {
            return (m_nodeFlags&flags)!=0;
        }

        public boolean testSomeTypeFlagsBut(int but) {
            // (1<<17)-1 masks bits 0 to 16, so only the type flags from CLASS to
            // DIFFERENT_INDIVIDUALS_ATOM count and ALL_DIFFERENT is left out. For example, flags
            // OBJECT_PROPERTY with but CLASS give true, while flags CLASS plus SOME_VALUES_FROM
            // with but CLASS give false.
            return (m_nodeFlags&~but&((1<<17)-1))!=0;
        }

        public boolean testSomeRestrictionFlagsBut(int but) {
            // (1<<30)-(1<<20) masks bits 20 to 29, from ALL_VALUES_FROM to COMPLEMENT_OF. For
            // example, a node holding SOME_VALUES_FROM tested with but ALL_VALUES_FROM gives true,
            // which is a conflict.
            return (m_nodeFlags&~but&((1<<30)-(1<<20)))!=0;
        }

        public void addPropertyValue(int declarationLine,int declarationColumn,Node property,Object object) {
            // Prepends in constant time, so iteration returns values in reverse order of arrival.
            m_propertyValues=new PropertyValueListNode(declarationLine,declarationColumn,property,object,m_propertyValues);
        }

        /**
         * Returns the first match in list order, which is the most recently added value for that
         * predicate, or null when none exists.
         */
        public Object getPropertyValue(String predicate) {
            for (PropertyValueListNode propertyValue=m_propertyValues;propertyValue!=null;propertyValue=propertyValue.m_next)
                if (predicate.equals(propertyValue.m_property.m_uri))
                    return propertyValue.m_value;
            return null;
        }
    }

    /**
     * Immutable list cell holding a property, its value (a Node or a literal object) and the
     * source position of the triple.
     */
    protected static class PropertyValueListNode {
        public final int m_declarationLine;
        public final int m_declarationColumn;
        public final Node m_property;
        public final Object m_value;
        public final PropertyValueListNode m_next;

        public PropertyValueListNode(int declarationLine,int declarationColumn,Node property,Object value,PropertyValueListNode next) {
            m_declarationLine=declarationLine;
            m_declarationColumn=declarationColumn;
            m_property=property;
            m_value=value;
            m_next=next;
        }
    }

    /**
     * Parses a document only until the first triple that types a subject as owl:Ontology, and
     * returns that subject. Throws when the document ends without one.
     */
    public static String getOntologyURI(InputSource inputSource) throws KAON2Exception,InvalidFormatException {
        try {
            new RDFParser().parse(InterruptFlag.NO_INTERRUPT,inputSource,new RDFConsumer() {
                public void startModel(String physicalURI) throws SAXException { }

                public void endModel() throws SAXException { }

                public void statementWithResourceValue(String subject,String predicate,String object) throws SAXException {
                    if ("http://www.w3.org/1999/02/22-rdf-syntax-ns#type".equals(predicate) && "http://www.w3.org/2002/07/owl#Ontology".equals(object)) {
                        // Throwing a SAXException subtype from the consumer is the way this code
                        // stops the parse early and carries the URI out.
                        throw new OntologyURIException(subject);
                    }
                }

                public void statementWithLiteralValue(String subject,String property,String object,String language,String datatype) throws SAXException { }
            });
        }
        catch (RDFParser.InvalidFormatException e) {
            throw new InvalidFormatException();
        }
        catch (OntologyURIException e) {
            // This catch must stay before the SAXException catch, because OntologyURIException is
            // a subclass and would otherwise be reported as a parsing error.
            return e.m_ontologyURI;
        }
        catch (SAXException e) {
            throw new KAON2Exception("Error in parsing.",e);
        }
        catch (IOException e) {
            throw new KAON2Exception("Error in parsing.",e);
        }
        catch (InterruptedException e) {
            throw new KAON2Exception("Analyzing interrupted.",e);
        }

        // Reached only when the whole document was parsed without finding an owl:Ontology typing.
        throw new KAON2Exception("Logical URI not found.");
    }

    /**
     * Carries the found URI out of the RDF parser through the SAX exception path.
     */
    protected static class OntologyURIException extends SAXException {
        public String m_ontologyURI;

        public OntologyURIException(String ontologyURI) {
            m_ontologyURI=ontologyURI;
        }
    }

    /**
     * Type flags, bits 0 to 17. setNodeType and the tracker keep at most one type flag from bits 0
     * to 16 set per node; ALL_DIFFERENT lies outside that mask.
     */
    protected static final int CLASS=1;
    protected static final int DATA_RANGE=1<<1;
    protected static final int OBJECT_PROPERTY=1<<2;
    protected static final int DATA_PROPERTY=1<<3;
    protected static final int ANNOTATION_PROPERTY=1<<4;
    protected static final int INDIVIDUAL=1<<5;
    protected static final int LIST=1<<6;
    protected static final int ONTOLOGY=1<<7;
    protected static final int VARIABLE=1<<8;
    protected static final int IMPLICATION=1<<9;
    protected static final int CLASS_ATOM=1<<10;
    protected static final int PREDICATE_ATOM=1<<11;
    protected static final int OBJECT_PROPERTY_ATOM=1<<12;
    protected static final int DATA_PROPERTY_ATOM=1<<13;
    protected static final int BUILT_IN_ATOM=1<<14;
    protected static final int SAME_INDIVIDUAL_ATOM=1<<15;
    protected static final int DIFFERENT_INDIVIDUALS_ATOM=1<<16;
    protected static final int ALL_DIFFERENT=1<<17;
    /**
     * Restriction flags, bits 20 to 29. statementWithResourceValue and statementWithLiteralValue
     * let a node hold only one kind of restriction, apart from cardinality combined with onClass.
     */
    protected static final int ALL_VALUES_FROM=1<<20;
    protected static final int SOME_VALUES_FROM=1<<21;
    protected static final int HAS_VALUE=1<<22;
    protected static final int MIN_CARDINALITY=1<<23;
    protected static final int MAX_CARDINALITY=1<<24;
    protected static final int CARDINALITY=1<<25;
    protected static final int ONE_OF=1<<26;
    protected static final int INTERSECTION_OF=1<<27;
    protected static final int UNION_OF=1<<28;
    protected static final int COMPLEMENT_OF=1<<29;
    /**
     * 1<<31 is the sign bit (Integer.MIN_VALUE). It lies outside both test masks, so setting it
     * never triggers a type or restriction conflict.
     */
    protected static final int DESCRIPTION_AXIOMATIZED=1<<31;

    /**
     * A node tracker for determining the entity type of a node. It takes into the account the node types in included ontologies, which is referenced by the
     * given ontology.
     */
    protected class IncludedOntologyNodeTypeTracker implements RDFConsumer {
        protected final InterruptFlag m_interruptFlag;
        protected final OntologyResolver m_ontologyResolver;
        /**
         * Every imported URI seen so far. Because it is a set, each document is scheduled at most
         * once, even with cyclic imports.
         */
        protected final Set<String> m_includedOntologyURIs;
        /**
         * URIs waiting to be parsed; isNodeOfType drains them one at a time.
         */
        protected final Set<String> m_unprocessedOntologyURIs;
        protected String m_currentOntologyURI;

        public IncludedOntologyNodeTypeTracker(InterruptFlag interruptFlag,OntologyResolver ontologyResolver) {
            m_interruptFlag=interruptFlag;
            m_ontologyResolver=ontologyResolver;
            m_includedOntologyURIs=new HashSet<String>();
            m_unprocessedOntologyURIs=new HashSet<String>();
        }

        /**
         * Loads imported documents lazily. It keeps parsing them while the node has neither a
         * requested flag nor any other type flag and unprocessed imports remain, then answers from
         * the node's flags. With a null resolver, imports are never read.
         */
        public boolean isNodeOfType(Node node,int flags) throws SAXException,InterruptedException {
            if (m_ontologyResolver!=null)
                while (!(node.testSomeFlags(flags) || node.testSomeTypeFlagsBut(flags)) && !m_unprocessedOntologyURIs.isEmpty()) {
                    String uri=m_unprocessedOntologyURIs.iterator().next();
                    m_unprocessedOntologyURIs.remove(uri);
                    processOntology(uri);
                }
            return node.testSomeFlags(flags);
        }

        /**
         * Only a URI not seen before is queued for parsing.
         */
        public void addIncludedOntologyURI(String uri) {
            if (m_includedOntologyURIs.add(uri))
                m_unprocessedOntologyURIs.add(uri);
        }

        /**
         * The resolver maps the logical URI to a physical one and may supply a java.net.Proxy
         * under "USE_PROXY". The document is parsed with this tracker as the consumer, and
         * malformed URLs, I/O failures and format errors skip the import silently.
         */
        protected void processOntology(String logicalURI) throws SAXException,InterruptedException {
            Map<String,Object> options=Collections.emptyMap();
            Map<String,Object> resolverParameters=new HashMap<String,Object>();
            String physicalURI=m_ontologyResolver.resolveOntologyAccess(logicalURI,resolverParameters,options);
            try {
                URL url=new URL(physicalURI);
                InputStream inputStream;
                Object proxy=resolverParameters.get("USE_PROXY");
                if (proxy instanceof Proxy)
                    inputStream=url.openConnection((Proxy)proxy).getInputStream();
                else
                    inputStream=url.openStream();
                try {
                    InputSource inputSource=new InputSource(inputStream);
                    inputSource.setSystemId(physicalURI);
                    // Parsing may call addIncludedOntologyURI for nested imports, so transitive
                    // imports join the unprocessed set during the load.
                    new RDFParser().parse(m_interruptFlag,inputSource,this);
                }
                catch (RDFParser.InvalidFormatException e) {
                    // do nothing, i.e., ignore such ontologies
                }
                finally {
                    inputStream.close();
                }
            }
            catch (MalformedURLException e) {
                // ignore
            }
            catch (IOException e) {
                // ignore
            }
        }

        public void startModel(String physicalURI) {
            // ignore
        }
        public void endModel() {
            // ignore
        }

        /**
         * owl:imports statements from imported documents are queued as well. Type statements
         * update only nodes that already exist in the main document's map, so imported entities
         * the main document never mentions create no nodes.
         */
        public void statementWithResourceValue(String subject,String predicate,String object) throws SAXException {
            if ("http://www.w3.org/2002/07/owl#imports".equals(predicate))
                addIncludedOntologyURI(object);
            else {
                Node node=m_nodes.get(subject);
                if (node!=null)
                    if ("http://www.w3.org/1999/02/22-rdf-syntax-ns#type".equals(predicate)) {
                        if ("http://www.w3.org/2002/07/owl#Class".equals(object))
                            setType(node,CLASS);
                        else if ("http://www.w3.org/2002/07/owl#DataRange".equals(object) || "http://www.w3.org/2002/07/owl#Datatype".equals(object))
                            setType(node,DATA_RANGE);
                        else if ("http://www.w3.org/2002/07/owl#ObjectProperty".equals(object)||"http://www.w3.org/2002/07/owl#SymmetricProperty".equals(object)||"http://www.w3.org/2002/07/owl#TransitiveProperty".equals(object)||"http://www.w3.org/2002/07/owl#InverseFunctionalProperty".equals(object))
                            setType(node,OBJECT_PROPERTY);
                        else if ("http://www.w3.org/2002/07/owl#DatatypeProperty".equals(object))
                            setType(node,DATA_PROPERTY);
                        else if ("http://www.w3.org/2002/07/owl#AnnotationProperty".equals(object))
                            setType(node,ANNOTATION_PROPERTY);
                    }
            }
        }

        /**
         * Same conflict rule as setNodeType: an imported declaration that contradicts an existing
         * type flag is reported as an error.
         */
        protected void setType(Node node, int type) throws SAXException {
            if(node.testSomeTypeFlagsBut(type))
                throw reportError("Object '"+node.m_uri+"' is already declared in the main ontolgoy or in some included ontology to be a "+node.getTypeName()+".");
            node.addFlags(type);
        }

        public void statementWithLiteralValue(String subject,String property,String object,String language,String datatype) {
            // ignore
        }
    }
}
