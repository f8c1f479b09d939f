/*
 * Reads an XML mapping descriptor that ties ontology predicates to database tables and exposes
 * what it finds: database connection settings, a DatabaseSpecifics instance, SQL expression class
 * names keyed by name, and one Mapping per mapping element. The constructor parses the whole input
 * with ElementBuilder into a small in-memory Element tree. It checks that the root is DBOntology
 * in DB_NS, then walks the root's children in document order, passing each one that is neither
 * Database nor SQLExpression to parseMapping. Attribute reads go through getAttributeValue, which
 * requires the attribute to be in DB_NS. The static getOntologyURI reads only the root's name
 * attribute and ends the parse at once by throwing OntologyURIException, which carries the value
 * out of the handler.
 */
package org.semanticweb.kaon2.dbapi;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.datalog.jdbc.Field;
import org.semanticweb.kaon2.datalog.jdbc.MSSQLDatabaseSpecifics;
import org.semanticweb.kaon2.datalog.jdbc.StandardDatabaseSpecifics;
import org.semanticweb.kaon2.datalog.jdbc.Table;
import org.semanticweb.kaon2.extensionapi.jdbc.DatabaseSpecifics;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MappingDescriptor {
	/**
	 * Namespace that every recognised element and attribute must carry; children in other
	 * namespaces are skipped.
	 */
	protected static final String DB_NS="http://kaon2.semanticweb.org/db#";
	
	/**
	 * Filled by parseMapping in the document order of the mapping elements and returned as is by
	 * getMappings.
	 */
	protected final List<Mapping> m_mappings=new ArrayList<Mapping>();
	protected final String m_ontologyURI;
	protected final DatabaseSpecifics m_databaseSpecifics;
	protected final String m_connectionString;
	protected final String m_userName;
	protected final String m_password;
	protected final String m_driverClassName;
	/**
	 * Maps each SQLExpression name to its className attribute; names are unique because a repeated
	 * name makes the constructor throw.
	 */
	protected final Map<String,String> m_sqlExpressionClassNamesByName=new HashMap<String,String>();
	
	public MappingDescriptor(InputSource mappingDescriptor) throws KAON2Exception,InvalidFormatException {
		ElementBuilder elementBuilder=new ElementBuilder();
		try {
			SAXParserFactory spf=SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			// external entities are never resolved
			spf.setFeature("http://xml.org/sax/features/external-general-entities",false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
			SAXParser saxParser=spf.newSAXParser();
            saxParser.parse(mappingDescriptor,elementBuilder);
            // The first startElement call sets the root element, so it is non-null after a
            // successful parse.
            Element rootElement=elementBuilder.getRootElement();
            if (!DB_NS.equals(rootElement.getNamespaceURI()) || !"DBOntology".equals(rootElement.getLocalName()))
            	throw new InvalidFormatException();
            // The root's name attribute becomes the ontology URI and also the default uriPrefix
            // for individual fields in parseMapping, which is why it is read before the children
            // are parsed.
            m_ontologyURI=getAttributeValue(rootElement,"name");
            // Default used when no Database element has a databaseType attribute, or when that
            // attribute is "generic".
            DatabaseSpecifics databaseSpecifics=StandardDatabaseSpecifics.INSTANCE;
            String connectionString=null;
            String userName=null;
            String password=null;
            String driverClassName=null;
            // Children are handled in document order; if several Database elements appear, each
            // later one overwrites the settings of the earlier ones.
            for (Element element : rootElement.getChildren())
            	if (element.getNamespaceURI().equals(DB_NS)) {
            		if ("Database".equals(element.getLocalName())) {
            			connectionString=getAttributeValue(element,"connectionString");
            			userName=getAttributeValue(element,"userName");
            			password=getAttributeValue(element,"password");
            			// driverClassName is taken from the chosen specifics only when
            			// databaseType is present; otherwise it stays null unless the
            			// driverClassName attribute is given.
            			if (element.hasAttributeNS(DB_NS,"databaseType")) {
            				String databaseTypeName=element.getAttributeNS(DB_NS,"databaseType");
            				if ("MSSQL".equals(databaseTypeName))
            					databaseSpecifics=MSSQLDatabaseSpecifics.INSTANCE;
            				else if (!"generic".equals(databaseTypeName)) {
            					// Any other value is treated as a class name; the class needs a
            					// no-argument constructor, and each reflective failure below is
            					// reported as the same KAON2Exception.
            					try {
									Class<?> c=Class.forName(databaseTypeName);
									Constructor<?> constructor=c.getDeclaredConstructor();
									databaseSpecifics=(DatabaseSpecifics)constructor.newInstance();
								} catch (NoSuchMethodException e) {
									throw new KAON2Exception("Cannot instantiate database specifics '"+databaseTypeName+"'.");
								} catch (ClassNotFoundException e) {
									throw new KAON2Exception("Cannot instantiate database specifics '"+databaseTypeName+"'.");
								} catch (IllegalArgumentException e) {
									throw new KAON2Exception("Cannot instantiate database specifics '"+databaseTypeName+"'.");
								} catch (InvocationTargetException e) {
									throw new KAON2Exception("Cannot instantiate database specifics '"+databaseTypeName+"'.");
								} catch (IllegalAccessException e) {
									throw new KAON2Exception("Cannot instantiate database specifics '"+databaseTypeName+"'.");
								} catch (InstantiationException e) {
									throw new KAON2Exception("Cannot instantiate database specifics '"+databaseTypeName+"'.");
								}
            				}
            				driverClassName=databaseSpecifics.getDriverClassName();
            			}
            			// An explicit driverClassName attribute wins over the one from the
            			// database specifics because it is applied afterwards.
            			if (element.hasAttributeNS(DB_NS,"driverClassName"))
            				driverClassName=element.getAttributeNS(DB_NS,"driverClassName");
            		}
            		else if ("SQLExpression".equals(element.getLocalName())) {
            			String name=getAttributeValue(element,"name");
            			if (m_sqlExpressionClassNamesByName.containsKey(name))
            				throw new KAON2Exception("SQL expression with name '"+name+"' is registered twice.");
            			m_sqlExpressionClassNamesByName.put(name,getAttributeValue(element,"className"));
            		}
            		else
            			parseMapping(element);
            	}
            // connectionString is null only if no Database element was seen, since
            // getAttributeValue throws when that attribute is missing.
            if (connectionString==null)
            	throw new KAON2Exception("The information about database parameters is missing.");
            m_databaseSpecifics=databaseSpecifics;
            m_connectionString=connectionString;
            m_userName=userName;
            m_password=password;
            m_driverClassName=driverClassName;
		}
		catch (InvalidFormatException e) {
			// InvalidFormatException is itself a SAXException, so this earlier catch lets it pass
			// unchanged instead of becoming a KAON2Exception below.
			throw e;
		}
		catch (SAXException e) {
			// A null root means parsing failed before any element started, for example when the
			// input is not XML at all, so it is reported as a wrong format rather than as a parse
			// error.
			if (elementBuilder.getRootElement()==null)
				throw new InvalidFormatException();
			else
				throw new KAON2Exception("Cannot parse the descriptor.",e);
        } 
		catch (ParserConfigurationException e) {
        	throw new KAON2Exception("Cannot parse the descriptor.",e);
        } 
		catch (IOException e) {
        	throw new KAON2Exception("Cannot parse the descriptor.",e);
        }
	}
	
	/**
	 * Builds one Mapping from a mapping element. The element's local name picks the predicate, its
	 * first DB_NS Table child gives the table and the ordered field list, and the field count must
	 * equal the predicate's arity.
	 */
	protected void parseMapping(Element element) throws KAON2Exception {
		// Stays null, with an empty field list, when the element has no Table child.
		Table table=null;
		List<Field> fieldsList=new ArrayList<Field>();
		for (Element mappingElement : element.getChildren())
			if (DB_NS.equals(mappingElement.getNamespaceURI()))
				if ("Table".equals(mappingElement.getLocalName())) {
					table=new Table(getAttributeValue(mappingElement,"tableName"));
					for (Element fieldElement : mappingElement.getChildren())
						if (DB_NS.equals(fieldElement.getNamespaceURI())) {
							String localName=fieldElement.getLocalName();
							String fieldName=getAttributeValue(fieldElement,"fieldName");
							// Only the exact value "true" marks a primary key; a missing attribute
							// yields null and so false.
							boolean primaryKey="true".equals(fieldElement.getAttributeNS(DB_NS,"primaryKey"));
							Field field;
							// numeric field type codes as understood by Field
							if ("IndividualInteger".equals(localName)) {
								// getAttributeNS returns null when the attribute is absent, and
								// that triggers the fallback to the ontology URI.
								String uriPrefix=fieldElement.getAttributeNS(DB_NS,"uriPrefix");
								if (uriPrefix==null)
									uriPrefix=m_ontologyURI;
								// Individual fields reuse the codes of their plain counterparts:
								// IndividualInteger uses 3 like Integer, and IndividualString uses
								// 2 like String.
								field=new IndividualField(fieldName,3,primaryKey,uriPrefix);
							}
							else if ("IndividualString".equals(localName)) {
								String uriPrefix=fieldElement.getAttributeNS(DB_NS,"uriPrefix");
								if (uriPrefix==null)
									uriPrefix=m_ontologyURI;
								field=new IndividualField(fieldName,2,primaryKey,uriPrefix);
							}
							else {
								int fieldType;
								if ("String".equals(localName))
									fieldType=2;
								else if ("Integer".equals(localName))
									fieldType=3;
								else if ("Short".equals(localName))
									fieldType=4;
								else if ("Byte".equals(localName))
									fieldType=5;
								else if ("Float".equals(localName))
									fieldType=6;
								else if ("Double".equals(localName))
									fieldType=7;
								else if ("Date".equals(localName))
									fieldType=8;
								else if ("Boolean".equals(localName))
									fieldType=9;
								else
									throw new KAON2Exception("Unknown field type '"+localName+"'.");
								field=new Field(fieldName,fieldType,primaryKey);
							}
							fieldsList.add(field);
						}
					// Only the first Table child is read; any later Table children are ignored.
					break;
				}
		Predicate predicate;
		String localName=element.getLocalName();
		if ("OWLClass".equals(localName)) {
			String owlClassName=getAttributeValue(element,"name");
			predicate=KAON2Manager.factory().owlClass(owlClassName);
		}
		else if ("DatatypeProperty".equals(localName)) {
			String dataPropertyName=getAttributeValue(element,"name");
			predicate=KAON2Manager.factory().dataProperty(dataPropertyName);
		}
		else if ("ObjectProperty".equals(localName)) {
			String objectPropertyName=getAttributeValue(element,"name");
			predicate=KAON2Manager.factory().objectProperty(objectPropertyName);
		}
		else if ("AnnotationProperty".equals(localName)) {
			String annotationPropertyName=getAttributeValue(element,"name");
			predicate=KAON2Manager.factory().annotationProperty(annotationPropertyName);
		}
		else if ("NonOWLPredicate".equals(localName)) {
			String nonOWLPredicateName=getAttributeValue(element,"name");
			// The arity is taken from the field count, so the check below always passes for
			// non-OWL predicates.
			predicate=KAON2Manager.factory().nonOWLPredicate(nonOWLPredicateName,fieldsList.size());
		}
		else if ("SameIndividual".equals(localName))
			predicate=KAON2Manager.factory().equal();
		else if ("DifferentIndividuals".equals(localName))
			predicate=KAON2Manager.factory().notEqual();
		else if ("HerbrandUniverse".equals(localName))
			predicate=KAON2Manager.factory().hu();
		else
			throw new KAON2Exception("Invalid mapping element '"+localName+"'.");
		// For example, an ObjectProperty whose Table has two fields passes only if the property
		// predicate has arity 2; one field more or less throws.
		if (predicate.getArity()!=fieldsList.size())
			throw new KAON2Exception("The number of field mappings does not match with the arity of the predicate '"+predicate.toString()+"'.");
		Field[] fields=new Field[fieldsList.size()];
		fieldsList.toArray(fields);
		Mapping mapping=new Mapping(predicate,table,fields);
		m_mappings.add(mapping);
	}
	
	/**
	 * Throws for an absent attribute, so callers never receive null; attributes written without
	 * the DB_NS namespace count as absent.
	 */
	protected String getAttributeValue(Element element,String attributeName) throws KAON2Exception {
		if (!element.hasAttributeNS(DB_NS,attributeName))
			throw new KAON2Exception("Attribute '"+attributeName+"' is missing.");
		return element.getAttributeNS(DB_NS,attributeName);
	}
	
	public String getOntologyURI() {
		return m_ontologyURI;
	}
	
	/**
	 * Returns the live list, so changes made by a caller show up in this descriptor.
	 */
	public List<Mapping> getMappings() {
		return m_mappings;
	}
	
	public DatabaseSpecifics getDatabaseSpecifics() {
		return m_databaseSpecifics;
	}
	
	public String getConnectionString() {
		return m_connectionString;
	}
	
	public String getUserName() {
		return m_userName;
	}
	
	public String getPassword() {
		return m_password;
	}
	
	public String getDriverClassName() {
		return m_driverClassName;
	}
	
	public Map<String,String> getSQLExpressionClassNamesByName() {
		return m_sqlExpressionClassNamesByName;
	}
	
	/**
	 * Reads the ontology URI without building the tree: the handler stops at the first element,
	 * which must be DBOntology in DB_NS with a name attribute.
	 */
	public static String getOntologyURI(InputSource mappingDescriptor) throws KAON2Exception,InvalidFormatException {
		// A one-element array lets the anonymous handler record that parsing reached an element,
		// since a captured local boolean could not be changed from inside it.
		final boolean[] elementSeen=new boolean[1];
		try {
			SAXParserFactory spf=SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			// external entities are never resolved
			spf.setFeature("http://xml.org/sax/features/external-general-entities",false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
			SAXParser saxParser=spf.newSAXParser();
            saxParser.parse(mappingDescriptor,new DefaultHandler() {
            	public void startElement(String uri,String localName,String qName,Attributes atts) throws SAXException {
                   elementSeen[0]=true;
                   if (DB_NS.equals(uri) && "DBOntology".equals(localName)) {
                	   String ontologyURI=atts.getValue(DB_NS,"name");
                	   if (ontologyURI==null)
                		   throw new SAXException("The ontology does not contain an ontology URI.");
                	   // Throwing is how the value leaves the parser early; the exception is
                	   // caught below and its value returned.
                	   throw new OntologyURIException(ontologyURI);
                   }
                   else
                	   throw new InvalidFormatException();
                }
            });
        } 
		catch (InvalidFormatException e) {
			throw e;
        }
		catch (OntologyURIException e) {
			// OntologyURIException is caught before the general SAXException so that the found
			// value is returned rather than treated as an error.
			return e.m_ontologyURI;
        }
		catch (SAXException e) {
        	// If no element was seen, the input is reported as a wrong format; once an element was
        	// seen, a failure such as a missing name attribute is a parse error.
        	if (elementSeen[0])
        		throw new KAON2Exception("Error in parsing.",e);
        	else
        		throw new InvalidFormatException();
        } 
		catch (IOException e) {
        	throw new KAON2Exception("Error in parsing.",e);
        } 
		catch (ParserConfigurationException e) {
			throw new KAON2Exception("Cannot initialize parser.",e);
		}
		// Reached only if parsing ends normally without startElement having thrown.
		throw new KAON2Exception("Logical URI not found.");
	}
			
	/**
	 * Carries the ontology URI out of the handler in getOntologyURI; it extends SAXException so
	 * that startElement can throw it.
	 */
	protected static class OntologyURIException extends SAXException {
		public String m_ontologyURI;
		
		public OntologyURIException(String ontologyURI) {
			m_ontologyURI=ontologyURI;
		}
	}
	
	/**
	 * Signals a document whose root is not DBOntology in DB_NS, or that has no element; extending
	 * SAXException lets the handler throw it.
	 */
	public static class InvalidFormatException extends SAXException {
	}
	
	/**
	 * One binding of a predicate to a table. m_fields follows the Table's child order and its
	 * length equals the predicate's arity, and m_table may be null.
	 */
	public static class Mapping {
		public final Predicate m_predicate;
		public final Table m_table;
		public final Field[] m_fields;
		
		public Mapping(Predicate predicate,Table table,Field[] fields) {
			m_predicate=predicate;
			m_table=table;
			m_fields=fields;
		}
	}

	/**
	 * Minimal in-memory XML node holding the namespace, local name, child elements in document
	 * order and attributes; text content is not kept.
	 */
	protected static class Element {
		protected final String m_namespaceURI;
		protected final String m_localName;
		protected final List<Element> m_children;
		/**
		 * Keys are the namespace URI joined to the local name, for example DB_NS plus "name";
		 * getAttributeNS and hasAttributeNS build the same key.
		 */
		protected final Map<String,String> m_attributes;

		public Element(String namespaceURI,String localName) {
			m_namespaceURI=namespaceURI;
			m_localName=localName;
			m_children=new ArrayList<Element>();
			m_attributes=new HashMap<String,String>();
		}
		
	    public String getNamespaceURI() {
	    	return m_namespaceURI;
	    }
	    
	    public String getLocalName() {
	    	return m_localName;
	    }
	    
	    public List<Element> getChildren() {
	    	return m_children;
	    }
	    
	    public String getAttributeNS(String namespaceURI,String localName) {
	    	return m_attributes.get(namespaceURI+localName);
	    }
	    
	    public boolean hasAttributeNS(String namespaceURI,String localName) {
	    	return m_attributes.containsKey(namespaceURI+localName);
	    }
	}

	/**
	 * SAX handler that builds the Element tree, using a stack of open elements to attach each new
	 * element to its parent.
	 */
	protected static class ElementBuilder extends DefaultHandler {
		protected final Stack<Element> m_elements;
		protected Element m_rootElement;
		
		public ElementBuilder() {
			m_elements=new Stack<Element>();
		}
		
	    public void startElement(String namespaceURI,String localName,String qName,Attributes atts) {
	    	Element element=new Element(namespaceURI,localName);
	    	for (int i=0;i<atts.getLength();i++) {
		    	String attNamespaceURI=atts.getURI(i);
		    	String attLocalName=atts.getLocalName(i);
		    	String attValue=atts.getValue(i);
	    		element.m_attributes.put(attNamespaceURI+attLocalName,attValue);
	    	}
	    	// An empty stack means this is the document's first element, which becomes the root;
	    	// every later element is added as a child of the innermost open one.
	    	if (m_elements.isEmpty())
	    		m_rootElement=element;
	    	else
	    		m_elements.peek().m_children.add(element);
	    	m_elements.push(element);
	    }
	     
	    public void endElement(String namespaceURI,String localName,String qName) {
	    	// Balances the push in startElement so that peek always returns the current parent.
	    	m_elements.pop();
	    }

	    public Element getRootElement() {
	    	return m_rootElement;
	    }
	}
}
