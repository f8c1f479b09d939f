/*
 * Turns DIG XML requests into KAON2 ontology objects and writes DIG XML replies. Subclasses supply
 * getActionName and handleAction. In handleAction they parse DOM elements with axiom, which
 * dispatches on the element's local name and hands nested parts to description, objectProperty,
 * dataProperty, individual and value. Each of these parsers first rejects elements outside the DIG
 * namespace and throws KAON2Exception on malformed input. Replies are written with
 * printResponseHeader, printOK and printError. Inverse roles are encoded as object properties
 * whose URI carries an inv$ prefix, and InverseResolver later turns each such property into
 * inverse-properties axioms added to a change list that the caller supplies.
 */
package org.semanticweb.kaon2.server.dig;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.OntologyChangeEvent;
import org.semanticweb.kaon2.api.owl.axioms.InverseObjectProperties;
import org.semanticweb.kaon2.api.owl.elements.AnnotationProperty;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.util.AxiomTraversalVisitor;
import org.semanticweb.kaon2.util.XMLWriter;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * All top-level commands support by the DIG server are represented by implementations of this abstract class. 
 * A new implementation must have a no-argument constructor and has to be registered in {@link org.semanticweb.kaon2.server.dig.DIGServer}.
 * 
 */

public abstract class DIGAction {
    /**
     * Namespace that every request element must carry; each parsing method compares
     * getNamespaceURI against it before it looks at the local name.
     */
    public static final String DIG_NS = "http://dl.kr.org/dig/2003/02/lang";
    /**
     * A null namespace makes hasAttributeNS and getAttributeNS look up unqualified attributes, so
     * name and num are read as plain attributes without a prefix.
     */
    public static final String DIG_ATTR_NS = null;
    /**
     * XML Schema instance namespace, used only for the schemaLocation attribute in the response
     * header.
     */
    public static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
    
    /**
     * Return the top-level name of this DIG action.
     * 
     * @return the name of this DIG action.
     */
    public abstract String getActionName();
    
    /**
     * Handle the action contained in the given root element.
     * 
     * @param root The root node of the action. This is the top-level XML node corresponding to this action. 
     * @param writer A XML response should be written into this writer. Namespace declarations must be placed here.
     */    
    public abstract void handleAction(DIGServer digServer, Element root, XMLWriter writer);
    
    /**
     * Print a header into the response of this action. 
     *  
     * @param writer The writer into which the response is written.
     */
    protected void printResponseHeader(XMLWriter writer) {
        // namespace declarations
        writer.printNamespaceDeclarations();

        // schema location
        writer.printAttributeRaw(XSI_NS,"schemaLocation","http://dl.kr.org/dig/2003/02/lang http://dl-web.man.ac.uk/dig/2003/02/dig.xsd");
    }
    
    /**
     * Writes an empty error element. Each of code, id and message becomes an attribute only when
     * it is non-null, so a call with all three null yields a bare error tag.
     */
    protected void printError(XMLWriter writer, String code, String id, String msg) {
        writer.openTagIndent(DIG_NS,"error",true);
        if (code!=null)
            writer.printAttributeRaw(DIG_ATTR_NS,"code",code);
        if (id!=null)
            writer.printAttributeRaw(DIG_ATTR_NS,"id",id);
        if (msg!=null)
            writer.printAttributeRaw(DIG_ATTR_NS,"message",msg);
        writer.closeLastTag();
    }
    
    /**
     * Writes an empty ok element to acknowledge a command that has no other result.
     */
    protected void printOK(XMLWriter writer) {
        writer.openTagIndent(DIG_NS,"ok",true);
        writer.closeLastTag();        
    }
    
    /**
     * Builds one KAON2 axiom from a DIG tell element. The namespace is checked first, so an
     * element with a matching local name but another namespace is still rejected, and an unknown
     * local name falls through to the final exception. Operands are found with skipToNextElement
     * and getNextElement, so whitespace and comment nodes between them are ignored and extra
     * trailing children are never read.
     */
    protected Axiom axiom(Element node) throws KAON2Exception {
        if (!DIG_NS.equals(node.getNamespaceURI()))
            throw new KAON2Exception("Invalid namespace '"+node.getNamespaceURI()+"'");
        String name=node.getLocalName();
        if ("defconcept".equals(name)) {
            // used internally to declare new concept names
            String uri = getAttributeValue(node,"name");
            // The name is declared by attaching the internal exists annotation, with value TRUE,
            // to the class rather than by asserting anything about it; defrole and defindividual
            // below follow the same pattern for roles and individuals.
            OWLClass owlc = KAON2Manager.factory().owlClass(uri);
            AnnotationProperty exists = KAON2Manager.factory().annotationProperty("http://kaon2.semanticweb.org/internal#exists");
            return KAON2Manager.factory().annotation(exists,owlc,Boolean.TRUE);
        }
        else if ("defrole".equals(name)) {
            // used internally to declare new role names
            String uri = getAttributeValue(node,"name");
            ObjectProperty op = KAON2Manager.factory().objectProperty(uri);
            AnnotationProperty exists = KAON2Manager.factory().annotationProperty("http://kaon2.semanticweb.org/internal#exists");
            return KAON2Manager.factory().annotation(exists,op,Boolean.TRUE);
        }
        else if ("defindividual".equals(name)) {
            // used internally to declare new individual names
            String uri = getAttributeValue(node,"name");
            Individual indiv = KAON2Manager.factory().individual(uri);
            AnnotationProperty exists = KAON2Manager.factory().annotationProperty("http://kaon2.semanticweb.org/internal#exists");
            return KAON2Manager.factory().annotation(exists,indiv,Boolean.TRUE);
        }
        else if ("deffeature".equals(name)) {
        	// functional object property attribute
        	String uri = getAttributeValue(node,"name");
            ObjectProperty op = KAON2Manager.factory().objectProperty(uri);
            return KAON2Manager.factory().objectPropertyAttribute(op,1);
        }
        else if ("defattribute".equals(name)) {
        	// functional data property attribute
        	String uri = getAttributeValue(node,"name");
            DataProperty dp = KAON2Manager.factory().dataProperty(uri);
            // Passes the same attribute code as deffeature, but applies it to a data property
            // built from the name attribute.
            return KAON2Manager.factory().dataPropertyAttribute(dp,1);
        }
        else if ("impliesc".equals(name)) {
        	// concept subsumption
        	Element firstElement = skipToNextElement(node.getFirstChild());
        	if (firstElement==null)
        		throw new KAON2Exception("Missing supdescription.");
        	Description subDesc = description(firstElement);
        	Element secondElement = getNextElement(firstElement);
        	if (secondElement==null)
        		throw new KAON2Exception("Missing supdescription.");
        	Description superDesc = description(secondElement);
        	return KAON2Manager.factory().subClassOf(subDesc,superDesc);        	
        }
        else if ("equalc".equals(name) || "disjoint".equals(name)) {
        	// equivalent or disjoint concepts
        	Set<Description> descriptions = new HashSet<Description>();
        	// Every element child is parsed as a description into a HashSet, so duplicates
        	// collapse: equalc over catom A, catom A, catom B gives the two-member set {A, B}.
        	// Non-element children such as whitespace text are skipped.
        	Node curr = node.getFirstChild();
        	while (curr!=null) {
        		if (curr.getNodeType()==Node.ELEMENT_NODE)
        			descriptions.add(description((Element)curr));
        		curr = curr.getNextSibling();
        	}
        	if ("equalc".equals(name))
        		return KAON2Manager.factory().equivalentClasses(descriptions);
        	else
        		return KAON2Manager.factory().disjointClasses(descriptions);
        }
        else if ("impliesr".equals(name)) {
            // role subsumption
            Element firstElement = skipToNextElement(node.getFirstChild());
            if (firstElement==null)
                throw new KAON2Exception("Missing sub-object-property.");
            // Uses the same operand order as impliesc, sub-role first and super-role second;
            // either one may be an inverse expression, which becomes an inv$ property.
            ObjectProperty subProperty = objectProperty(firstElement);
            Element secondElement = getNextElement(firstElement);
            if (secondElement==null)
                throw new KAON2Exception("Missing sub-object-property.");
            ObjectProperty superProperty = objectProperty(secondElement);
            return KAON2Manager.factory().subObjectPropertyOf(subProperty,superProperty);           
        }
        else if ("equalr".equals(name)) {
            // equivalent roles
            Set<ObjectProperty> properties = new HashSet<ObjectProperty>();
            // Follows the same collection pattern as equalc and produces a set of roles that the
            // factory makes equivalent.
            Node curr = node.getFirstChild();
            while (curr!=null) {
                if (curr.getNodeType()==Node.ELEMENT_NODE)
                    properties.add(objectProperty((Element)curr));
                curr = curr.getNextSibling();
            }
            return KAON2Manager.factory().equivalentObjectProperties(properties);
        }
        else if ("transitive".equals(name)) {
            // transitive role
            Element firstElement = skipToNextElement(node.getFirstChild());
            if (firstElement==null)
                throw new KAON2Exception("Missing object property.");
            ObjectProperty transitiveProperty = objectProperty(firstElement);
            return KAON2Manager.factory().objectPropertyAttribute(transitiveProperty,4);
        }
        else if ("functional".equals(name)) {
            // functional role
            Element firstElement = skipToNextElement(node.getFirstChild());
            if (firstElement==null)
                throw new KAON2Exception("Missing object property.");
            ObjectProperty functionalProperty = objectProperty(firstElement);
            // Passes the same attribute code as deffeature, so a functional role and a declared
            // feature produce the same kind of axiom.
            return KAON2Manager.factory().objectPropertyAttribute(functionalProperty,1);
        }
        else if ("domain".equals(name) || "range".equals(name)) {
            // property domain or range (object or data)            
            Element firstElement = skipToNextElement(node.getFirstChild());
            if (firstElement==null)
                throw new KAON2Exception("Missing object property.");
            // The namespace is checked here because the local name is inspected directly, before
            // any parser method sees the element.
            if (!DIG_NS.equals(firstElement.getNamespaceURI()))
                throw new KAON2Exception("Invalid namespace '"+firstElement.getNamespaceURI()+"'");
            // The first operand decides the property kind. An attribute element is read as a data
            // property; anything else goes to objectProperty, which throws unless it is ratom,
            // feature or inverse.
            if ("attribute".equals(firstElement.getLocalName())) {
                // data property attribute
            	DataProperty dp = dataProperty(firstElement);
            	Element secondElement = getNextElement(firstElement);
            	if (secondElement==null)
            		throw new KAON2Exception("Missing description.");
            	Description desc = description(secondElement);
            	if ("domain".equals(name))
                	return KAON2Manager.factory().dataPropertyDomain(dp,desc);        	
            	else
                	throw new KAON2Exception("Defining ranges for data properties is not yet supported.");
            }
            else {
                // object property attribute
                ObjectProperty op = objectProperty(firstElement);
                Element secondElement = getNextElement(firstElement);
                if (secondElement==null)
                    throw new KAON2Exception("Missing description.");
                Description desc = description(secondElement);
                if ("domain".equals(name))
                    return KAON2Manager.factory().objectPropertyDomain(op,desc);          
                else
                    return KAON2Manager.factory().objectPropertyRange(op,desc);
            }
        }
        else if ("instanceof".equals(name)) {
        	// class assertion
        	Element firstElement = skipToNextElement(node.getFirstChild());
        	if (firstElement==null)
        		throw new KAON2Exception("Missing individual.");
        	// The operands come individual first and concept second, while the factory call takes
        	// them in the reverse order.
        	Individual indiv = individual(firstElement);
        	
        	Element secondElement = getNextElement(firstElement);
        	if (secondElement==null)
        		throw new KAON2Exception("Missing description.");
        	Description desc = description(secondElement);

        	return KAON2Manager.factory().classMember(desc,indiv);
        }
        else if ("related".equals(name)) {
        	// object property assertion
        	Element firstElement = skipToNextElement(node.getFirstChild());
        	if (firstElement==null)
        		throw new KAON2Exception("Missing source individual.");
        	// Operands are read by position as source individual, role, then target individual, so
        	// <related><individual name="a"/><ratom name="r"/><individual name="b"/></related>
        	// yields objectPropertyMember(r, a, b).
        	Individual source = individual(firstElement);
         	
            Element secondElement = getNextElement(firstElement);
            if (secondElement==null)
                throw new KAON2Exception("Missing object property.");
            ObjectProperty op = objectProperty(secondElement);

            Element thirdElement = getNextElement(secondElement);
            if (thirdElement==null)
                throw new KAON2Exception("Missing target individual.");
            Individual target = individual(thirdElement);
            return KAON2Manager.factory().objectPropertyMember(op,source,target);
        }
        else if ("value".equals(name)) {
            // data property assertion
            Element firstElement = skipToNextElement(node.getFirstChild());
            if (firstElement==null)
                throw new KAON2Exception("Missing source individual.");
            // Operands are an individual, an attribute, then an sval or ival element whose parsed
            // content becomes the asserted value.
            Individual source = individual(firstElement);
            
            Element secondElement = getNextElement(firstElement);
            if (secondElement==null)
                throw new KAON2Exception("Missing object property.");
            DataProperty op = dataProperty(secondElement);

            Element thirdElement = getNextElement(secondElement);
            if (thirdElement==null)
                throw new KAON2Exception("Missing target individual.");
            Object value = value(thirdElement);
            return KAON2Manager.factory().dataPropertyMember(op,source,value);
        }
        else if ("sameas".equals(name) || "differentfrom".equals(name) || "alldifferent".equals(name)) {
            // same or different individuals
            Set<Individual> individuals = new HashSet<Individual>();
            // Duplicate individuals collapse in the HashSet. The differentfrom and alldifferent
            // elements both map to differentIndividuals and differ only in the element name.
            Node curr = node.getFirstChild();
            while (curr!=null) {
                if (curr.getNodeType()==Node.ELEMENT_NODE)
                	individuals.add(individual((Element)curr));
                curr = curr.getNextSibling();
            }
            if ("sameas".equals(name))
                return KAON2Manager.factory().sameIndividual(individuals);
            else
                return KAON2Manager.factory().differentIndividuals(individuals);
        }
        else
        	throw new KAON2Exception("Invalid axiom '"+name+"'.");
    }
    
    /**
     * Parses a DIG concept expression recursively; and, or, not, some, all, atmost and atleast
     * call back into description and objectProperty for their operands.
     */
    protected Description description(Element node) throws KAON2Exception {
        if (!DIG_NS.equals(node.getNamespaceURI()))
            throw new KAON2Exception("Invalid namespace '"+node.getNamespaceURI()+"'");
        String name = node.getLocalName();
        if ("top".equals(name)) {
            return KAON2Manager.factory().thing();
        }
        else if ("bottom".equals(name)) {
            return KAON2Manager.factory().nothing();
        }
        else if ("catom".equals(name)) {
			String uri = getAttributeValue(node,"name");
        	return KAON2Manager.factory().owlClass(uri);
        }
        else if ("and".equals(name) || "or".equals(name)) {
        	// The and and or elements accept any number of element children; with no element
        	// children the factory receives an empty set.
        	Set<Description> descriptions = new HashSet<Description>();
        	Node curr = node.getFirstChild();
        	while (curr!=null) {
        		if (curr.getNodeType()==Node.ELEMENT_NODE)
        			descriptions.add(description((Element)curr));
        		curr = curr.getNextSibling();
        	}
        	if ("and".equals(name))
        		return KAON2Manager.factory().objectAnd(descriptions);
        	else
        		return KAON2Manager.factory().objectOr(descriptions);
        }
        else if ("not".equals(name)) {
        	Element firstElement = skipToNextElement(node.getFirstChild());
        	if (firstElement==null)
        		throw new KAON2Exception("Missing expression nested in 'not'.");
        	Description desc = description(firstElement);
        	return KAON2Manager.factory().objectNot(desc);
        }
        else if ("some".equals(name) || "all".equals(name)) {
        	// The first element is the role and the next element sibling is the filler concept, so
        	// <some><ratom name="r"/><catom name="C"/></some> yields objectSome(r, C).
        	Element firstElement = skipToNextElement(node.getFirstChild());
        	ObjectProperty op = objectProperty(firstElement);
        	Element secondElement = getNextElement(firstElement);
        	Description desc = description(secondElement);
        	if ("some".equals(name))
        		return KAON2Manager.factory().objectSome(op,desc);
        	else
        		return KAON2Manager.factory().objectAll(op,desc);
        }
        else if ("atmost".equals(name) || "atleast".equals(name)) {
        	// The num attribute is read before the children. A missing attribute throws from
        	// getAttributeValue, and a non-integer value is rethrown as KAON2Exception.
        	String numberStr = getAttributeValue(node,"num");
        	int number;
        	try {
        		number = Integer.parseInt(numberStr);
        	} catch (NumberFormatException e) {
        		throw new KAON2Exception("Invalid numer '"+numberStr+"'.");
        	}
        	Element firstElement = skipToNextElement(node.getFirstChild());
        	ObjectProperty op = objectProperty(firstElement);
        	Element secondElement = getNextElement(firstElement);
        	Description desc = description(secondElement);
        	// For the bounds, atmost num="3" becomes cardinality 0 to 3 and atleast num="2"
        	// becomes 2 to Integer.MAX_VALUE.
        	if ("atmost".equals(name))
        		return KAON2Manager.factory().objectCardinality(0,number,op,desc);
        	else
        		return KAON2Manager.factory().objectCardinality(number,Integer.MAX_VALUE,op,desc);
        }
        
        // Reached for any DIG-namespace local name that none of the branches above handles.
        throw new KAON2Exception("Invalid element name '"+name+"'.");
    }

    /**
     * Both ratom and feature map to a plain object property named by their name attribute.
     */
    protected ObjectProperty objectProperty(Element node) throws KAON2Exception {
        if (!DIG_NS.equals(node.getNamespaceURI()))
            throw new KAON2Exception("Invalid namespace '"+node.getNamespaceURI()+"'");
        String name = node.getLocalName();
        if ("ratom".equals(name) || "feature".equals(name)) {
            String uri = getAttributeValue(node,"name");
            return KAON2Manager.factory().objectProperty(uri);
        }
        else if ("inverse".equals(name)) {
            // An inverse is encoded as a new object property whose URI is the inner role's URI
            // with inv$ in front. Nesting stacks the prefixes, so the inverse of the inverse of r
            // becomes inv$inv$r, which InverseResolver expands later.
            Element element = skipToNextElement(node.getFirstChild());
            if (element==null)
                throw new KAON2Exception("Missing expression nested in 'inverse'.");
            ObjectProperty obj = objectProperty(element);
            return KAON2Manager.factory().objectProperty("inv$"+obj.getURI());
        }
        else
            throw new KAON2Exception("Invalid object property type '"+name+"'.");
    }

    /**
     * Accepts only attribute elements and reads the property from their name attribute.
     */
    protected DataProperty dataProperty(Element node) throws KAON2Exception {
        if (!DIG_NS.equals(node.getNamespaceURI()))
            throw new KAON2Exception("Invalid namespace '"+node.getNamespaceURI()+"'");
        String name = node.getLocalName();
        if ("attribute".equals(name)) {
            String uri = getAttributeValue(node,"name");
            return KAON2Manager.factory().dataProperty(uri);
        }
        else
            throw new KAON2Exception("Invalid data property type '"+name+"'.");
    }
    
    /**
     * Accepts only individual elements and reads the individual from their name attribute.
     */
    protected Individual individual(Element node) throws KAON2Exception {
        if (!DIG_NS.equals(node.getNamespaceURI()))
            throw new KAON2Exception("Invalid namespace '"+node.getNamespaceURI()+"'");
        String name = node.getLocalName();
        if ("individual".equals(name)) {
        	String uri = getAttributeValue(node,"name");
        	return KAON2Manager.factory().individual(uri);
        }
        else
            throw new KAON2Exception("Invalid individual type '"+name+"'.");
    }
    
    /**
     * An sval element yields its text as a String, and an ival element yields its text parsed to
     * an Integer. For example, "42" gives 42, while "4.2" or " 42" raise KAON2Exception.
     */
    protected Object value(Element node) throws KAON2Exception {
        if (!DIG_NS.equals(node.getNamespaceURI()))
            throw new KAON2Exception("Invalid namespace '"+node.getNamespaceURI()+"'");
        String name = node.getLocalName();
        if ("sval".equals(name)) {
            return node.getTextContent();
        }
        else if ("ival".equals(name)) {
            String str = node.getTextContent();
            try {
                return Integer.parseInt(str);
            } catch (NumberFormatException e) {
                throw new KAON2Exception("Invalid number format '"+str+"'.");
            }
        }
        else
            throw new KAON2Exception("Invalid value node '"+name+"'");
    }
    
    /**
     * Returns the first element strictly after node among its siblings, skipping text and other
     * nodes; it returns null when node is null or no later element exists.
     */
    protected Element getNextElement(Node node) {
        if (node!=null) {
            node = node.getNextSibling();
            while (node!=null && !(node instanceof Element))
                node = node.getNextSibling();
        }
        return (Element)node;
    }
    
    /**
     * Unlike getNextElement, this returns node itself when it is already an element, which is why
     * callers pass getFirstChild to find the first element child.
     */
    protected Element skipToNextElement(Node node) {
        while (node!=null && !(node instanceof Element))
            node = node.getNextSibling();
        return (Element)node;
    }
    
    /**
     * Calls hasAttributeNS first, so a missing attribute raises KAON2Exception instead of quietly
     * yielding whatever getAttributeNS returns for an absent attribute.
     */
    protected String getAttributeValue(Element element, String name) throws KAON2Exception {
        if (!element.hasAttributeNS(DIG_ATTR_NS,name))
            throw new KAON2Exception("Attribute '"+name+"' missing.");
        else
            return element.getAttributeNS(DIG_ATTR_NS,name);
    }
    
    /**
     * Axiom traversal visitor that, for each object property the traversal passes to visit,
     * records inverse-properties axioms as ADD change events. The events go into the list given at
     * construction, which belongs to the caller.
     */
    protected static class InverseResolver extends AxiomTraversalVisitor {
        protected final Ontology m_ontology;
        protected final List<OntologyChangeEvent> m_changes;
        
        public InverseResolver(Ontology ontology, List<OntologyChangeEvent> changes) {
            m_ontology=ontology;
            m_changes=changes;
        }
        
        @Override
        public Object visit(ObjectProperty objectProperty) {
            resolveObjectProperty(objectProperty);
            // Returns null because the visitor's only output is the events it adds to m_changes.
            return null;
        }

        /**
         * Strips the four-character inv$ prefix and recurses on what remains. So inv$inv$r adds
         * inverse(inv$inv$r, inv$r) and then inverse(inv$r, r), stopping at a URI without the
         * prefix. Each call adds events again, so a property visited twice produces duplicate
         * events.
         */
        protected void resolveObjectProperty(ObjectProperty objectProperty) {
            String uri = objectProperty.getURI();
            if (uri.startsWith("inv$")) {
                ObjectProperty inverse = KAON2Manager.factory().objectProperty(uri.substring(4));
                InverseObjectProperties ax = KAON2Manager.factory().inverseObjectProperties(objectProperty,inverse);
                m_changes.add(new OntologyChangeEvent(ax, OntologyChangeEvent.ChangeType.ADD));
                resolveObjectProperty(inverse);
            }
        }
        
    }
}
