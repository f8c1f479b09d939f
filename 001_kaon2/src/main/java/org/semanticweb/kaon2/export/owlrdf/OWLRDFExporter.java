/*
 * Writes a KAON2 ontology, read from an ExportSource, as RDF/XML in the OWL and SWRL vocabularies.
 * exportSource makes two passes over the source's axioms. The first pass, through
 * OntologyPreprocessor, registers namespace prefixes with the XMLWriter and collects referenced
 * entities into m_entities. The second pass feeds each axiom to exportAxiom, which gathers
 * consecutive axioms sharing a lead object into one AxiomGroup and prints that group when the lead
 * object changes. Most groups print through ExpressionPrinter, which opens the lead object's
 * element and calls back into the group, as a PrintingContinuation, to add children inside it.
 * Leftover disjointness pairs and undeclared entities are written in endOntology, and clearState
 * resets all shared state whether the export succeeded or failed.
 */
package org.semanticweb.kaon2.export.owlrdf;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.Entity;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.StringWithLanguage;
import org.semanticweb.kaon2.api.logic.Constant;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.FunctionalTerm;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.NonOWLPredicate;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.owl.axioms.Annotation;
import org.semanticweb.kaon2.api.owl.axioms.ClassMember;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyAttribute;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyDomain;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyMember;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyRange;
import org.semanticweb.kaon2.api.owl.axioms.Deprecation;
import org.semanticweb.kaon2.api.owl.axioms.DifferentIndividuals;
import org.semanticweb.kaon2.api.owl.axioms.DisjointClasses;
import org.semanticweb.kaon2.api.owl.axioms.EquivalentClasses;
import org.semanticweb.kaon2.api.owl.axioms.EquivalentDataProperties;
import org.semanticweb.kaon2.api.owl.axioms.EquivalentObjectProperties;
import org.semanticweb.kaon2.api.owl.axioms.InverseObjectProperties;
import org.semanticweb.kaon2.api.owl.axioms.OWLAxiom;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyAttribute;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyDomain;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyMember;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyRange;
import org.semanticweb.kaon2.api.owl.axioms.SameIndividual;
import org.semanticweb.kaon2.api.owl.axioms.SubClassOf;
import org.semanticweb.kaon2.api.owl.axioms.SubDataPropertyOf;
import org.semanticweb.kaon2.api.owl.axioms.SubObjectPropertyOf;
import org.semanticweb.kaon2.api.owl.elements.AnnotationProperty;
import org.semanticweb.kaon2.api.owl.elements.DataAll;
import org.semanticweb.kaon2.api.owl.elements.DataCardinality;
import org.semanticweb.kaon2.api.owl.elements.DataHasValue;
import org.semanticweb.kaon2.api.owl.elements.DataNot;
import org.semanticweb.kaon2.api.owl.elements.DataOneOf;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.DataRange;
import org.semanticweb.kaon2.api.owl.elements.DataSome;
import org.semanticweb.kaon2.api.owl.elements.Datatype;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.owl.elements.ObjectAll;
import org.semanticweb.kaon2.api.owl.elements.ObjectAnd;
import org.semanticweb.kaon2.api.owl.elements.ObjectCardinality;
import org.semanticweb.kaon2.api.owl.elements.ObjectHasValue;
import org.semanticweb.kaon2.api.owl.elements.ObjectNot;
import org.semanticweb.kaon2.api.owl.elements.ObjectOneOf;
import org.semanticweb.kaon2.api.owl.elements.ObjectOr;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.api.owl.elements.ObjectSome;
import org.semanticweb.kaon2.export.ExportSource;
import org.semanticweb.kaon2.extensionapi.datatype.DatatypeManager;
import org.semanticweb.kaon2.util.AxiomTraversalVisitor;
import org.semanticweb.kaon2.util.ExportAxiomComparator;
import org.semanticweb.kaon2.util.InterruptFlag;
import org.semanticweb.kaon2.util.KAON2VisitorAdapter;
import org.semanticweb.kaon2.util.SWRLBuiltIns;
import org.semanticweb.kaon2.util.XMLWriter;

/**
 * This class implements an exporter for the KAON2 ontology data model to OWL/RDF-XML.
 */
public class OWLRDFExporter {
    /**
     * Used to indicate operations that are not supported in OWL RDF.
     */
    protected static class UnsupportedFeatureException extends RuntimeException {
        /**
         * Unchecked so it can leave the visit methods of ExpressionPrinter, which declare no
         * checked exceptions; exportSource catches it and rethrows it as a KAON2Exception carrying
         * the same message.
         */
        public UnsupportedFeatureException(String message) {
            super(message);
        }
    }

    /**
     * Callback that ExpressionPrinter runs right after it opens the element for a group's lead
     * object and writes its identifying attribute, so the group can add attributes and child
     * elements before that element is closed.
     */
    protected interface PrintingContinuation {
        public void continuePrinting();
    }

    /**
     * Polled after every axiom in both the preprocessing pass and the printing pass, so a long
     * export can be stopped between axioms.
     */
    protected final InterruptFlag m_interruptFlag;
    /**
     * Single writer shared by the groups and the expression printer; every openTagIndent is paired
     * with a later closeLastTag, which closes the most recently opened tag, so each print method
     * must close exactly what it opened, in reverse order.
     */
    protected final XMLWriter m_xmlWriter;
    /**
     * One reusable instance per group kind; initialize resets it for a new lead object, so at most
     * one group of each kind holds data at a time, and m_currentGroup points at one of these six
     * instances or is null.
     */
    protected final DescriptionGroup m_descriptionGroupInstance;
    protected final DataPropertyGroup m_dataPropertyGroupInstance;
    protected final ObjectPropertyGroup m_objectPropertyGroupInstance;
    protected final IndividualGroup m_individualGroupInstance;
    protected final DatatypeGroup m_datatypeGroupInstance;
    protected final AnnotationPropertyGroup m_annotationPropertyGroupInstance;
    /**
     * Shared printer; its pending continuation is the only state it carries from one call to the
     * next.
     */
    protected final ExpressionPrinter m_expressionPrinter;
    /**
     * Variables already declared as swrl:Variable during this export; shared across all rules, so
     * a variable used by several rules is declared only once.
     */
    protected final Set<Variable> m_printedVariables;
    /**
     * Disjointness axioms are tracked per description so that we can print them in an order
     * independent of axioms.
     */
    protected final Map<Description,Set<Description>> m_disjointDescriptions;
    /**
     * Entities collected by the OntologyPreprocessor that have not been exported in any axiom group.
     * They are printed at the end of the ontology using the flushGroup() method of the appropriate group.
     */
    protected final Set<Entity> m_entities;

    /**
     * The currently active axiom group to which new axioms are added; when the group is flushed,
     * this field becomes <code>null</code>.
     */
    protected AxiomGroup<?> m_currentGroup;

    /**
     * startOntology later sets the writer's base URI to the ontology URI. Element names and
     * attribute values take separate Namespaces objects, which the preprocessing pass extends with
     * the prefixes each one needs.
     */
    public OWLRDFExporter(InterruptFlag interruptFlag, Writer xmlOutputWriter, String baseURI, Namespaces namespacesForElements, Namespaces namespacesForAttributes) {
        m_interruptFlag=interruptFlag;
        m_xmlWriter=new XMLWriter(xmlOutputWriter, baseURI, namespacesForElements, namespacesForAttributes);
        m_descriptionGroupInstance=new DescriptionGroup();
        m_dataPropertyGroupInstance=new DataPropertyGroup();
        m_objectPropertyGroupInstance=new ObjectPropertyGroup();
        m_individualGroupInstance=new IndividualGroup();
        m_datatypeGroupInstance=new DatatypeGroup();
        m_annotationPropertyGroupInstance=new AnnotationPropertyGroup();
        m_expressionPrinter=new ExpressionPrinter();
        m_printedVariables=new LinkedHashSet<Variable>();
        m_disjointDescriptions=new LinkedHashMap<Description,Set<Description>>();
        m_entities=new TreeSet<Entity>(ExportAxiomComparator.GenericEntityComparator.INSTANCE);
    }

    /**
     * Runs the whole export. The ontology properties are read before prepareExport because their
     * keys become element names and need namespace prefixes. The source is iterated twice, first
     * for preprocessing and then for printing, and each iteration is closed in a finally block. An
     * UnsupportedFeatureException thrown deep inside the printer becomes a KAON2Exception. The
     * outer finally clears all per-export state before endExport, so the exporter can be reused
     * after a failure.
     */
    public void exportSource(ExportSource source) throws KAON2Exception,InterruptedException {
        try {
            // Paired with endExport in the outer finally, which runs whether or not the export
            // completes.
            source.startExport();
            Map<String,Set<String>> ontologyProperties=source.getOntologyProperties();
            prepareExport(source,ontologyProperties);
            startOntology(source.getOntologyURI(),ontologyProperties);
            // Second pass over the source. exportAxiom merges the axioms of one lead object into a
            // single element only when the source delivers them consecutively.
            source.startAxiomIterator(true);
            try {
                while (source.hasMoreAxioms()) {
                    Axiom nextAxiom=source.nextAxiom();
                    exportAxiom(nextAxiom);
                    m_interruptFlag.checkInterrupted();
                }
            } finally {
                source.endAxiomIterator();
            }
            // Reached only when every axiom has been exported; if an exception is thrown earlier,
            // the closing rdf:RDF tag and the final flush are not written.
            endOntology();
        } catch (UnsupportedFeatureException e) {
            throw new KAON2Exception(e.getMessage(),e);
        } finally {
            // Runs before endExport so that no lead objects, variables or collected entities carry
            // over into the next export.
            clearState();
            source.endExport();
        }
    }

    /**
     * Writes the prologue, the rdf:RDF root with its base and namespace declarations, and the
     * owl:Ontology header. The namespace declarations are printed here, once, so prepareExport
     * must already have registered every prefix the document needs.
     */
    protected void startOntology(String ontologyURI, Map<String,Set<String>> ontologyProperties) {
        m_currentGroup=null;
        // The base becomes the ontology URI; printRDFID relativizes URIs against it to choose
        // between rdf:ID and rdf:about.
        m_xmlWriter.setBaseURI(ontologyURI);
        m_xmlWriter.printXMLDeclaration();
        m_xmlWriter.printDocumentDeclaration("rdf:RDF");
        m_xmlWriter.println();
        // rdf:RDF stays open for the whole export and is closed by the final closeLastTag in
        // endOntology.
        m_xmlWriter.openTagIndent("http://www.w3.org/1999/02/22-rdf-syntax-ns#","RDF",true);
        m_xmlWriter.println();
        // Indentation is raised only around the root element's base and namespace attributes, and
        // lowered again before owl:Ontology is opened.
        m_xmlWriter.indent();
        m_xmlWriter.printXMLBase();
        m_xmlWriter.printNamespaceDeclarations();
        m_xmlWriter.ensureTagBodyNewLine();
        m_xmlWriter.decreaseIndent();
        m_xmlWriter.println();
        m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","Ontology",true);
        printRDFAbout(ontologyURI);
        for (String key : new TreeSet<String>(ontologyProperties.keySet())) {
            for (String value : new TreeSet<String>(ontologyProperties.get(key))) {
                // Keys, and the values of each key, are copied into TreeSets, so the header comes
                // out in sorted order whatever the map's iteration order; a key with values {b, a}
                // yields two elements, a first and then b.
                m_xmlWriter.openTagIndent(key,false);
                // These four ontology properties take an ontology URI as their value and are
                // written as rdf:resource. Every other property value is printed as a literal,
                // with the datatype or language attribute that printLiteralValue finds.
                if ("http://www.w3.org/2002/07/owl#imports".equals(key) || "http://www.w3.org/2002/07/owl#priorVersion".equals(key) || "http://www.w3.org/2002/07/owl#backwardCompatibleWith".equals(key) || "http://www.w3.org/2002/07/owl#incompatibleWith".equals(key))
                    printRDFResource(value);
                else
                    m_expressionPrinter.printLiteralValue(value);
                m_xmlWriter.closeLastTag();
            }
        }
        // Closes owl:Ontology; rdf:RDF remains open.
        m_xmlWriter.closeLastTag();
        m_xmlWriter.ensureTagBodyNewLine();
        m_xmlWriter.println();
    }

    /**
     * Finishes the document in a fixed order: the group still open after the last axiom, then
     * disjointness entries whose key never led a group, then entities that appeared in the
     * ontology but led no group, and finally the closing rdf:RDF tag.
     */
    protected void endOntology() {
        // flush the current group
        if (m_currentGroup!=null) {
            // If this is a DescriptionGroup, its continuePrinting removes its own disjointness
            // entry, so the loop below does not print that entry a second time.
            m_currentGroup.flushGroup();
            m_xmlWriter.ensureTagBodyNewLine();
            m_xmlWriter.println();            
        }
        // print the remaining disjointness axioms
        for (Description description : new ArrayList<Description>(m_disjointDescriptions.keySet())) {
            // named classes are printed here, so they need not be printed with the remaining entities
            if (description instanceof OWLClass) m_entities.remove((OWLClass)description);
            // The loop runs over a copy of the key set because each flushGroup removes its key
            // from m_disjointDescriptions. The group is initialized without any subclass or
            // equivalence axioms, so the element printed holds only the owl:disjointWith children
            // of this entry. Named classes printed here are first dropped from m_entities so they
            // are not declared again.
            m_descriptionGroupInstance.initialize(description);
            m_descriptionGroupInstance.flushGroup();
            m_xmlWriter.ensureTagBodyNewLine();
            m_xmlWriter.println();            
        }
        // print remaining entities and datatypes
        for (Entity entity : m_entities) {
            // Individuals are never added to m_entities. Entries of other kinds, such as non-OWL
            // predicates, match none of these branches and print nothing. Each matching entity
            // gets a declaration from a freshly initialized group that holds no axioms, so only
            // the element with its rdf:ID or rdf:about is written.
            if (entity instanceof OWLClass) {
                m_descriptionGroupInstance.initialize((OWLClass)entity);
                m_descriptionGroupInstance.flushGroup();
                m_xmlWriter.ensureTagBodyNewLine();
                m_xmlWriter.println();            
            } else if (entity instanceof ObjectProperty) {
                m_objectPropertyGroupInstance.initialize((ObjectProperty)entity);
                m_objectPropertyGroupInstance.flushGroup();
                m_xmlWriter.ensureTagBodyNewLine();
                m_xmlWriter.println();
            } else if (entity instanceof DataProperty) {
                m_dataPropertyGroupInstance.initialize((DataProperty)entity);
                m_dataPropertyGroupInstance.flushGroup();
                m_xmlWriter.ensureTagBodyNewLine();
                m_xmlWriter.println();
            } else if (entity instanceof AnnotationProperty) {
                m_annotationPropertyGroupInstance.initialize((AnnotationProperty)entity);
                m_annotationPropertyGroupInstance.flushGroup();
                m_xmlWriter.ensureTagBodyNewLine();
                m_xmlWriter.println();                
            } else if (entity instanceof Datatype) {
                m_datatypeGroupInstance.initialize((Datatype)entity);
                m_datatypeGroupInstance.flushGroup();
                m_xmlWriter.ensureTagBodyNewLine();
                m_xmlWriter.println();                
            }
        }
        // Closes rdf:RDF, which startOntology opened, before flushing the writer.
        m_xmlWriter.closeLastTag();
        m_xmlWriter.ensureTagBodyNewLine();
        m_xmlWriter.flush();
    }

    /**
     * Initializing every group with null also empties its collected axiom lists; the shared
     * variable, disjointness and entity collections are emptied as well.
     */
    protected void clearState() {
        m_currentGroup=null;
        m_descriptionGroupInstance.initialize(null);
        m_dataPropertyGroupInstance.initialize(null);
        m_objectPropertyGroupInstance.initialize(null);
        m_individualGroupInstance.initialize(null);
        m_datatypeGroupInstance.initialize(null);
        m_annotationPropertyGroupInstance.initialize(null);
        m_printedVariables.clear();
        m_disjointDescriptions.clear();
        m_entities.clear();
    }

    /**
     * Routes one axiom. While the lead object computed by LeadObjectVisitor matches that of the
     * open group, the axiom is only collected. A different lead object flushes the open group
     * before anything else happens. Rules print immediately, while non-rule formulas and unknown
     * axiom kinds are rejected.
     */
    protected void exportAxiom(Axiom axiom) throws KAON2Exception {
        Object leadObject=axiom.accept(ExportAxiomComparator.LeadObjectVisitor.INSTANCE);
        if (m_currentGroup!=null) {
            // check if the current axiom should be in the current axiom group
            Object currentLeadObject=m_currentGroup.getLeadObject();
            // The == test covers two null lead objects as well as identical instances; equals
            // covers distinct but equal instances.
            if (leadObject==currentLeadObject || (leadObject!=null && leadObject.equals(currentLeadObject))) {
                // same object
                m_currentGroup.processAxiom(axiom);
                return;
            } else {
                // A group is printed either here, when the first axiom of another lead object
                // arrives, or in endOntology for the last group.
                m_currentGroup.flushGroup();
                m_xmlWriter.ensureTagBodyNewLine();
                m_xmlWriter.println();            
                m_currentGroup=null;
            }
        }
        // Rules are printed at once and leave m_currentGroup null, so the next OWL axiom starts a
        // new group.
        if (axiom instanceof Rule) {
            printRule((Rule)axiom);
        } else if (axiom instanceof Formula) {
            throw new KAON2Exception("General formulae are not supported in OWL RDF.");
        } else if (axiom instanceof OWLAxiom) {
            // Description is tested first, and OWLClass is a Description, so named classes are
            // handled in this branch. Only named classes are removed from m_entities here, because
            // their group now prints their declaration.
            if (leadObject instanceof Description) {
                m_descriptionGroupInstance.initialize((Description)leadObject);
                m_currentGroup=m_descriptionGroupInstance;
                // named classes are printed within their group, so they need not be printed at the end
                if (leadObject instanceof OWLClass) m_entities.remove((OWLClass)leadObject);
            } else if (leadObject instanceof DataProperty) {
                m_dataPropertyGroupInstance.initialize((DataProperty)leadObject);
                m_currentGroup=m_dataPropertyGroupInstance;
                m_entities.remove(m_dataPropertyGroupInstance.getLeadObject());
            } else if (leadObject instanceof ObjectProperty) {
                m_objectPropertyGroupInstance.initialize((ObjectProperty)leadObject);
                m_currentGroup=m_objectPropertyGroupInstance;
                m_entities.remove(m_objectPropertyGroupInstance.getLeadObject());
            } else if (leadObject instanceof Individual) {
                // Individuals are not tracked in m_entities, so nothing is removed for them.
                m_individualGroupInstance.initialize((Individual)leadObject);
                m_currentGroup=m_individualGroupInstance;
            } else if (leadObject instanceof Datatype) {
                m_datatypeGroupInstance.initialize((Datatype)leadObject);
                m_currentGroup=m_datatypeGroupInstance;
                m_entities.remove(m_datatypeGroupInstance.getLeadObject());
            } else if (leadObject instanceof AnnotationProperty) {
                m_annotationPropertyGroupInstance.initialize((AnnotationProperty)leadObject);
                m_currentGroup=m_annotationPropertyGroupInstance;
                m_entities.remove(m_annotationPropertyGroupInstance.getLeadObject());
            } else {
                // Reached for an OWL axiom whose lead object is none of these kinds, including a
                // null lead object.
                throw new IllegalStateException("Internal error: wrong type of the lead object.");
            }
            // process in the new group
            m_currentGroup.processAxiom(axiom);
        } else {
            // Covers axioms that are not rules, not formulas and not OWL axioms.
            throw new KAON2Exception("Unknown axiom type '"+axiom+"'.");
        }
    }

    /**
     * Each of the four helpers passes a full URI to printAttributeURI; the String and Entity forms
     * differ only in where that URI comes from.
     */
    protected void printRDFAbout(String uri) {
        m_xmlWriter.printAttributeURI("http://www.w3.org/1999/02/22-rdf-syntax-ns#","about",uri);
    }

    protected void printRDFAbout(Entity entity) {
        m_xmlWriter.printAttributeURI("http://www.w3.org/1999/02/22-rdf-syntax-ns#","about",entity.getURI());
    }

    protected void printRDFResource(String uri) {
        m_xmlWriter.printAttributeURI("http://www.w3.org/1999/02/22-rdf-syntax-ns#","resource",uri);
    }

    protected void printRDFResource(Entity entity) {
        m_xmlWriter.printAttributeURI("http://www.w3.org/1999/02/22-rdf-syntax-ns#","resource",entity.getURI());
    }

    /**
     * Chooses between rdf:ID and rdf:about from the URI relativized against the base set in
     * startOntology. A result starting with "#", such as "#Person", is written as rdf:ID="Person";
     * any other result is written as rdf:about with the relativized value rather than the full
     * URI.
     */
    protected void printRDFID(String uri) {
        String relativeURI=m_xmlWriter.relativize(uri);
        // URIs local to the document are printed as rdf:ID
        if (relativeURI.startsWith("#"))
            m_xmlWriter.printAttributeURI("http://www.w3.org/1999/02/22-rdf-syntax-ns#","ID",relativeURI.substring(1));
        else
            m_xmlWriter.printAttributeURI("http://www.w3.org/1999/02/22-rdf-syntax-ns#","about",relativeURI);
    }

    protected void printRDFID(Entity entity) {
        printRDFID(entity.getURI());
    }

    /**
     * Declares every variable of the head and body before opening swrl:Imp, so the swrl:Variable
     * elements are siblings of the rule rather than nested inside it. It then writes the optional
     * identifier, the disjunctive flag, and the head and body as rdf:parseType Collection lists of
     * atoms, head first.
     */
    protected void printRule(Rule rule) {
        for (int i=0;i<rule.getHeadLength();i++)
            printVariablesIfNeeded(rule.getHeadLiteral(i));
        for (int i=0;i<rule.getBodyLength();i++)
            printVariablesIfNeeded(rule.getBodyLiteral(i));
        m_xmlWriter.openTagIndent("http://www.w3.org/2003/11/swrl#","Imp",true);
        // The rule gets rdf:ID or rdf:about only when its axiom ID is a String; any other ID, or
        // none, yields an anonymous swrl:Imp.
        if (rule.getAxiomID() instanceof String)
            printRDFID((String)rule.getAxiomID());
        // Only a non-conjunctive head adds swrl:disjunctive with value true; conjunctive heads
        // omit the element.
        if (!rule.isHeadConjunctive()) {
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/11/swrl#","disjunctive",false);
            m_xmlWriter.printAttributeURI("http://www.w3.org/1999/02/22-rdf-syntax-ns#","datatype","http://www.w3.org/2001/XMLSchema#boolean");
            m_xmlWriter.printData("true");
            m_xmlWriter.closeLastTag();
        }
        m_xmlWriter.openTagIndent("http://www.w3.org/2003/11/swrl#","head",true);
        m_xmlWriter.printAttributeRaw("http://www.w3.org/1999/02/22-rdf-syntax-ns#","parseType","Collection");
        // Each literal is printed as an atom element by ExpressionPrinter.visit(Literal).
        for (int i=0;i<rule.getHeadLength();i++)
            rule.getHeadLiteral(i).accept(m_expressionPrinter);
        m_xmlWriter.closeLastTag();
        m_xmlWriter.openTagIndent("http://www.w3.org/2003/11/swrl#","body",true);
        m_xmlWriter.printAttributeRaw("http://www.w3.org/1999/02/22-rdf-syntax-ns#","parseType","Collection");
        for (int i=0;i<rule.getBodyLength();i++)
            rule.getBodyLiteral(i).accept(m_expressionPrinter);
        m_xmlWriter.closeLastTag();
        m_xmlWriter.closeLastTag();
        m_xmlWriter.ensureTagBodyNewLine();
        m_xmlWriter.println();
    }

    /**
     * Declares each variable of the literal as a swrl:Variable the first time it is encountered.
     */
    protected void printVariablesIfNeeded(Literal literal) {
        // Arguments for which getArgumentVariable gives null are skipped. add returns false for a
        // variable already in m_printedVariables, so a variable that appears in two literals or
        // two rules is declared once per export.
        for (int i=0;i<literal.getArity();i++) {
            Variable variable=literal.getArgumentVariable(i);
            if (variable!=null && m_printedVariables.add(variable)) {
                m_xmlWriter.openTagIndent("http://www.w3.org/2003/11/swrl#","Variable",true);
                // The name is written raw as rdf:ID; visit(Variable) refers back to it as "#" plus
                // the same name, so both must use getVariableName.
                m_xmlWriter.printAttributeRaw("http://www.w3.org/1999/02/22-rdf-syntax-ns#","ID",variable.getVariableName());
                m_xmlWriter.closeLastTag();
            }
        }
    }

    /**
     * First pass over the source, done before any output. Ontology property keys, and everything
     * OntologyPreprocessor finds, are registered as namespace prefixes, and referenced entities
     * are gathered into m_entities for endOntology.
     */
    protected void prepareExport(ExportSource source, Map<String,Set<String>> ontologyProperties) throws KAON2Exception,InterruptedException {
        for (String key : ontologyProperties.keySet())
            m_xmlWriter.getNamespacesForElements().ensureNamespacePrefixExists(key);
        OntologyPreprocessor preprocessor=new OntologyPreprocessor();
        // The iterator is closed in the finally block even when the preprocessor throws or the
        // export is interrupted.
        source.startAxiomIterator(false);
        try {
            while (source.hasMoreAxioms()) {
                source.nextAxiom().accept(preprocessor);
                m_interruptFlag.checkInterrupted();
            }
        } finally {
            source.endAxiomIterator();
        }
    }

    /**
     * Collects the axioms of one lead object between initialize and flushGroup. The base class
     * handles Deprecation and Annotation; subclasses test their own axiom kinds first and pass the
     * rest here. Any other kind is dropped without output.
     */
    protected abstract class AxiomGroup<T> {
        protected T m_leadObject;
        /**
         * Set by any Deprecation axiom in the group; several such axioms still give a single
         * deprecated type.
         */
        protected boolean m_deprecated;
        protected List<Annotation> m_annotations=new ArrayList<Annotation>();

        public AxiomGroup() {}

        /**
         * Subclasses extend this to clear their own collections; clearState empties a group by
         * calling initialize with null.
         */
        public void initialize(T leadObject) {
            m_leadObject=leadObject;
            m_deprecated=false;
            m_annotations.clear();
        }
        
        public T getLeadObject() {
            return m_leadObject;
        }
        
        protected void processAxiom(Axiom axiom) {
            if (axiom instanceof Deprecation) {
                m_deprecated=true;
            } else if (axiom instanceof Annotation) {
                m_annotations.add((Annotation)axiom);
            }
        }
        
        /**
         * Each annotation becomes an element named by its property URI, whose element namespace
         * OntologyPreprocessor.visit(Annotation) registered, and the value is printed as a literal
         * inside it.
         */
        protected void printAnnotations() {
            for (Annotation annotation : m_annotations) {
                m_xmlWriter.openTagIndent(annotation.getAnnotationProperty().getURI(), false);
                m_expressionPrinter.printLiteralValue(annotation.getAnnotationValue());
                m_xmlWriter.closeLastTag();
            }
        }
        
        protected abstract void flushGroup();
    }

    /**
     * Prints the lead description, named or complex, with its subclass, equivalence and
     * disjointness children placed inside the description's own element through the continuation.
     */
    protected class DescriptionGroup extends AxiomGroup<Description> implements PrintingContinuation {
        protected List<SubClassOf> m_subClassOf=new ArrayList<SubClassOf>();
        protected List<EquivalentClasses> m_equivalentClasses=new ArrayList<EquivalentClasses>();

        public DescriptionGroup() {
            super();
        }
        
        public void initialize(Description leadObject) {
            super.initialize(leadObject);
            m_subClassOf.clear();
            m_equivalentClasses.clear();
        }

        /**
         * SubClassOf and EquivalentClasses are kept in this group. DisjointClasses is not kept
         * here; it is spread into the shared m_disjointDescriptions, so it may be printed under a
         * description other than this group's lead.
         */
        protected void processAxiom(Axiom axiom) {
            if (axiom instanceof SubClassOf)
                m_subClassOf.add((SubClassOf)axiom);
            else if (axiom instanceof EquivalentClasses)
                m_equivalentClasses.add((EquivalentClasses)axiom);
            else if (axiom instanceof DisjointClasses) {
                DisjointClasses disjointClasses=(DisjointClasses)axiom;
                // Descriptions are sorted so each pair is stored under the one that sorts first:
                // for A, B, C in sorted order, A gets {B, C}, B gets {C}, and C gets no entry. An
                // axiom with a single description stores nothing.
                Description[] descriptions=new Description[disjointClasses.getDescriptions().size()];
                disjointClasses.getDescriptions().toArray(descriptions);
                Arrays.sort(descriptions,ExportAxiomComparator.DescriptionComparator.INSTANCE);
                for (int i=0;i<descriptions.length-1;i++) {
                    Set<Description> disjoint=m_disjointDescriptions.get(descriptions[i]);
                    // Entries from several axioms accumulate in one LinkedHashSet per key, so a
                    // repeated pair is printed once.
                    if (disjoint==null) {
                        disjoint=new LinkedHashSet<Description>();
                        m_disjointDescriptions.put(descriptions[i],disjoint);
                    }
                    for (int j=i+1;j<descriptions.length;j++)
                        disjoint.add(descriptions[j]);
                }
            } else
                super.processAxiom(axiom);
        }
        
        /**
         * Arms the continuation and then visits the lead. The visit method for the lead's type
         * takes the continuation and calls continuePrinting inside the element it opened.
         */
        protected void flushGroup() {
            m_expressionPrinter.setPrintingContinuation(this);
            m_leadObject.accept(m_expressionPrinter);
        }
        
        /**
         * Child order is fixed: deprecated type, annotations, superclasses, equivalents, then
         * disjoint descriptions.
         */
        public void continuePrinting() {
            // annotations and deprecation
            if (m_deprecated) {
                m_xmlWriter.openTagIndent("http://www.w3.org/1999/02/22-rdf-syntax-ns#","type",true);
                printRDFResource("http://www.w3.org/2002/07/owl#DeprecatedClass");
                m_xmlWriter.closeLastTag();
            }
            printAnnotations();
            // subclassof
            for (SubClassOf subClassOf : m_subClassOf) {
                m_xmlWriter.openTagIndent("http://www.w3.org/2000/01/rdf-schema#","subClassOf",true);
                // A named superclass becomes an rdf:resource attribute; a complex superclass is
                // nested as a full element.
                m_expressionPrinter.printDescription(subClassOf.getSuperDescription());
                m_xmlWriter.closeLastTag();
            }
            // equivalentclasses
            for (EquivalentClasses equivalentClasses : m_equivalentClasses) {
                // Sorted so the output does not depend on set order. The first description in
                // sorted order is not printed, so for sorted A, B, C the element gets
                // owl:equivalentClass B and C.
                int size=equivalentClasses.getDescriptions().size();
                Description[] descriptions=new Description[size];
                equivalentClasses.getDescriptions().toArray(descriptions);
                Arrays.sort(descriptions,ExportAxiomComparator.DescriptionComparator.INSTANCE);
                for (int i=1;i<size;i++) {
                    m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","equivalentClass",true);
                    m_expressionPrinter.printDescription(descriptions[i]);
                    m_xmlWriter.closeLastTag();
                }
            }
            // printout any disjoint classes
            Set<Description> disjoint=m_disjointDescriptions.remove(m_leadObject);
            // The entry was removed just above, so endOntology will not print it a second time.
            if (disjoint!=null) {
                for (Description description : disjoint) {
                    m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","disjointWith",true);
                    m_expressionPrinter.printDescription(description);
                    m_xmlWriter.closeLastTag();
                }
            }
        }
    }

    /**
     * Data-property counterpart of DescriptionGroup: collects the property's functional flag,
     * super and equivalent properties, domains and ranges, and prints them inside its
     * owl:DatatypeProperty element.
     */
    protected class DataPropertyGroup extends AxiomGroup<DataProperty> implements PrintingContinuation {
        protected boolean m_functional;
        protected List<SubDataPropertyOf> m_subDataPropertyOf=new ArrayList<SubDataPropertyOf>();
        protected List<EquivalentDataProperties> m_equivalentDataProperties=new ArrayList<EquivalentDataProperties>();
        protected List<DataPropertyDomain> m_dataPropertyDomain=new ArrayList<DataPropertyDomain>();
        protected List<DataPropertyRange> m_dataPropertyRange=new ArrayList<DataPropertyRange>();

        public DataPropertyGroup() {
            super();
        }
        
        public void initialize(DataProperty leadObject) {
            super.initialize(leadObject);
            m_functional=false;
            m_subDataPropertyOf.clear();
            m_equivalentDataProperties.clear();
            m_dataPropertyDomain.clear();
            m_dataPropertyRange.clear();                    
        }

        protected void processAxiom(Axiom axiom) {
            // Only attribute value 1 is acted on; a DataPropertyAttribute with any other value is
            // consumed here without effect.
            if (axiom instanceof DataPropertyAttribute) {
                // attribute 1 is functional
                if (((DataPropertyAttribute)axiom).getAttribute()==1) m_functional=true;
            } else if (axiom instanceof SubDataPropertyOf) {
                m_subDataPropertyOf.add((SubDataPropertyOf)axiom);
            } else if (axiom instanceof EquivalentDataProperties) {
                m_equivalentDataProperties.add((EquivalentDataProperties)axiom);
            } else if (axiom instanceof DataPropertyDomain) {
                m_dataPropertyDomain.add((DataPropertyDomain)axiom);
            } else if (axiom instanceof DataPropertyRange) {
                m_dataPropertyRange.add((DataPropertyRange)axiom);
            } else
                super.processAxiom(axiom);
        }
        
        protected void flushGroup() {
            m_expressionPrinter.setPrintingContinuation(this);
            m_leadObject.accept(m_expressionPrinter);
        }
        
        /**
         * Output order: deprecated type, annotations, functional type, super properties,
         * equivalents, domains, ranges.
         */
        public void continuePrinting() {
            // annotations and deprecation
            if (m_deprecated) {
                m_xmlWriter.openTagIndent("http://www.w3.org/1999/02/22-rdf-syntax-ns#","type",true);
                printRDFResource("http://www.w3.org/2002/07/owl#DeprecatedProperty");
                m_xmlWriter.closeLastTag();
            }
            printAnnotations();
            // attributes
            if (m_functional) {
                m_xmlWriter.openTagIndent("http://www.w3.org/1999/02/22-rdf-syntax-ns#","type",true);
                printRDFResource("http://www.w3.org/2002/07/owl#FunctionalProperty");
                m_xmlWriter.closeLastTag();
            }
            // subpropertyof
            for (SubDataPropertyOf subDataPropertyOf : m_subDataPropertyOf) {
                m_xmlWriter.openTagIndent("http://www.w3.org/2000/01/rdf-schema#","subPropertyOf",true);
                // Super properties are printed as rdf:resource references.
                printRDFResource(subDataPropertyOf.getSuperDataProperty());
                m_xmlWriter.closeLastTag();
            }
            // equivalent properties
            for (EquivalentDataProperties equivalentDataProperties : m_equivalentDataProperties) {
                // Same scheme as for equivalent classes: the properties are sorted with the data
                // property comparator, and every entry after the first is printed.
                int size=equivalentDataProperties.getDataProperties().size();
                DataProperty[] dataProperties=new DataProperty[size];
                equivalentDataProperties.getDataProperties().toArray(dataProperties);
                Arrays.sort(dataProperties,ExportAxiomComparator.EntityComparator.DATAPROPERTY);
                for (int i=1;i<size;i++) {
                    m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","equivalentProperty",true);
                    printRDFResource(dataProperties[i]);
                    m_xmlWriter.closeLastTag();
                }
            }
            // domains
            for (DataPropertyDomain dataPropertyDomain : m_dataPropertyDomain) {
                m_xmlWriter.openTagIndent("http://www.w3.org/2000/01/rdf-schema#","domain",true);
                m_expressionPrinter.printDescription(dataPropertyDomain.getDomain());
                m_xmlWriter.closeLastTag();
            }
            // ranges
            for (DataPropertyRange dataPropertyRange : m_dataPropertyRange) {
                m_xmlWriter.openTagIndent("http://www.w3.org/2000/01/rdf-schema#","range",true);
                // A named datatype range becomes rdf:resource; any other data range is nested as
                // an owl:DataRange element.
                m_expressionPrinter.printDataRange(dataPropertyRange.getRange());
                m_xmlWriter.closeLastTag();
            }
        }
    }

    /**
     * Object-property counterpart of DataPropertyGroup. It additionally tracks the inverse
     * functional, symmetric and transitive flags and the inverse properties.
     */
    protected class ObjectPropertyGroup extends AxiomGroup<ObjectProperty> implements PrintingContinuation {
        protected boolean m_functional;
        protected boolean m_inverseFunctional;
        protected boolean m_symmetric;
        protected boolean m_transitive;
        protected List<SubObjectPropertyOf> m_subObjectPropertyOf=new ArrayList<SubObjectPropertyOf>();
        protected List<EquivalentObjectProperties> m_equivalentObjectProperties=new ArrayList<EquivalentObjectProperties>();
        protected List<ObjectPropertyDomain> m_objectPropertyDomain=new ArrayList<ObjectPropertyDomain>();
        protected List<ObjectPropertyRange> m_objectPropertyRange=new ArrayList<ObjectPropertyRange>();
        protected List<InverseObjectProperties> m_inverseObjectProperties=new ArrayList<InverseObjectProperties>();

        public ObjectPropertyGroup() {
            super();
        }
        
        public void initialize(ObjectProperty leadObject) {
            super.initialize(leadObject);
            m_functional=false;
            m_inverseFunctional=false;
            m_symmetric=false;
            m_transitive=false;
            m_subObjectPropertyOf.clear();
            m_equivalentObjectProperties.clear();
            m_objectPropertyDomain.clear();
            m_objectPropertyRange.clear();
            m_inverseObjectProperties.clear();
        }

        protected void processAxiom(Axiom axiom) {
            if (axiom instanceof ObjectPropertyAttribute) {
                // Values follow the mapping in the comment below; any other value leaves all four
                // flags unchanged.
                ObjectPropertyAttribute attribute=(ObjectPropertyAttribute)axiom;
                // 1 = functional, 2 = inverse functional, 3 = symmetric, 4 = transitive
                switch (attribute.getAttribute()) {
                case 1: m_functional=true; break;
                case 2: m_inverseFunctional=true; break;
                case 3: m_symmetric=true; break;
                case 4: m_transitive=true; break;
                }
            } else if (axiom instanceof SubObjectPropertyOf) {
                m_subObjectPropertyOf.add((SubObjectPropertyOf)axiom);
            } else if (axiom instanceof EquivalentObjectProperties) {
                m_equivalentObjectProperties.add((EquivalentObjectProperties)axiom);
            } else if (axiom instanceof ObjectPropertyDomain) {
                m_objectPropertyDomain.add((ObjectPropertyDomain)axiom);
            } else if (axiom instanceof ObjectPropertyRange) {
                m_objectPropertyRange.add((ObjectPropertyRange)axiom);
            } else if (axiom instanceof InverseObjectProperties) {
                m_inverseObjectProperties.add((InverseObjectProperties)axiom);
            } else
                super.processAxiom(axiom);
        }
        
        protected void flushGroup() {
            m_expressionPrinter.setPrintingContinuation(this);
            m_leadObject.accept(m_expressionPrinter);
        }
        
        /**
         * Output order: deprecated type, annotations, the four type flags (symmetric, transitive,
         * functional, inverse functional), inverses, super properties, equivalents, domains,
         * ranges.
         */
        public void continuePrinting() {
            // annotations and deprecation
            if (m_deprecated) {
                m_xmlWriter.openTagIndent("http://www.w3.org/1999/02/22-rdf-syntax-ns#","type",true);
                printRDFResource("http://www.w3.org/2002/07/owl#DeprecatedProperty");
                m_xmlWriter.closeLastTag();
            }
            printAnnotations();
            // attributes
            if (m_symmetric) {
                m_xmlWriter.openTagIndent("http://www.w3.org/1999/02/22-rdf-syntax-ns#","type",true);
                printRDFResource("http://www.w3.org/2002/07/owl#SymmetricProperty");
                m_xmlWriter.closeLastTag();
            }
            if (m_transitive) {
                m_xmlWriter.openTagIndent("http://www.w3.org/1999/02/22-rdf-syntax-ns#","type",true);
                printRDFResource("http://www.w3.org/2002/07/owl#TransitiveProperty");
                m_xmlWriter.closeLastTag();
            }
            if (m_functional) {
                m_xmlWriter.openTagIndent("http://www.w3.org/1999/02/22-rdf-syntax-ns#","type",true);
                printRDFResource("http://www.w3.org/2002/07/owl#FunctionalProperty");
                m_xmlWriter.closeLastTag();
            }
            if (m_inverseFunctional) {
                m_xmlWriter.openTagIndent("http://www.w3.org/1999/02/22-rdf-syntax-ns#","type",true);
                printRDFResource("http://www.w3.org/2002/07/owl#InverseFunctionalProperty");
                m_xmlWriter.closeLastTag();
            }
            // inverseof
            for (InverseObjectProperties inverseObjectProperties : m_inverseObjectProperties) {
                // Writes the axiom's second property as the inverse, whichever of the two
                // properties is this group's lead.
                m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","inverseOf",true);
                printRDFResource(inverseObjectProperties.getSecond());
                m_xmlWriter.closeLastTag();
            }
            // subpropertyof
            for (SubObjectPropertyOf subObjectPropertyOf : m_subObjectPropertyOf) {
                m_xmlWriter.openTagIndent("http://www.w3.org/2000/01/rdf-schema#","subPropertyOf",true);
                printRDFResource(subObjectPropertyOf.getSuperObjectProperty());
                m_xmlWriter.closeLastTag();
            }
            // equivalent properties
            for (EquivalentObjectProperties equivalentObjectProperties : m_equivalentObjectProperties) {
                int size=equivalentObjectProperties.getObjectProperties().size();
                ObjectProperty[] objectProperties=new ObjectProperty[size];
                equivalentObjectProperties.getObjectProperties().toArray(objectProperties);
                Arrays.sort(objectProperties,ExportAxiomComparator.EntityComparator.OBJECTPROPERTY);
                for (int i=1;i<size;i++) {
                    m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","equivalentProperty",true);
                    printRDFResource(objectProperties[i]);
                    m_xmlWriter.closeLastTag();
                }
            }
            // domains
            for (ObjectPropertyDomain objectPropertyDomain : m_objectPropertyDomain) {
                m_xmlWriter.openTagIndent("http://www.w3.org/2000/01/rdf-schema#","domain",true);
                m_expressionPrinter.printDescription(objectPropertyDomain.getDomain());
                m_xmlWriter.closeLastTag();
            }
            // ranges
            for (ObjectPropertyRange objectPropertyRange : m_objectPropertyRange) {
                m_xmlWriter.openTagIndent("http://www.w3.org/2000/01/rdf-schema#","range",true);
                // Object property ranges are descriptions, so they are printed like domains.
                m_expressionPrinter.printDescription(objectPropertyRange.getRange());
                m_xmlWriter.closeLastTag();
            }
        }
    }

    /**
     * Prints one individual as a node element without a continuation: it opens and closes the
     * element itself. Difference axioms with more than two members are then printed as separate
     * owl:AllDifferent nodes after it.
     */
    protected class IndividualGroup extends AxiomGroup<Individual> {
        /**
         * The first named class usable as an XML element name. When set, it becomes the
         * individual's tag, as in an ex:Person element, in place of rdf:Description plus an
         * rdf:type child.
         */
        protected OWLClass m_elementaryType;
        protected List<ClassMember> m_classMember=new ArrayList<ClassMember>();
        protected List<DataPropertyMember> m_dataPropertyMembers=new ArrayList<DataPropertyMember>();
        protected List<ObjectPropertyMember> m_objectPropertyMembers=new ArrayList<ObjectPropertyMember>();        
        protected List<SameIndividual> m_sameIndividual=new ArrayList<SameIndividual>();
        protected List<DifferentIndividuals> m_differentIndividuals=new ArrayList<DifferentIndividuals>();

        public IndividualGroup() {
            super();
        }
        
        public void initialize(Individual leadObject) {
            super.initialize(leadObject);
            m_elementaryType=null;
            m_classMember.clear();
            m_dataPropertyMembers.clear();
            m_objectPropertyMembers.clear();
            m_sameIndividual.clear();
            m_differentIndividuals.clear();                    
        }

        protected void processAxiom(Axiom axiom) {
            if (axiom instanceof ClassMember) {
                ClassMember classMember=(ClassMember)axiom;
                // Only the first qualifying named class is promoted; later named classes and all
                // complex descriptions stay in m_classMember and print as rdf:type.
                if (m_elementaryType==null && classMember.getDescription() instanceof OWLClass) {
                    OWLClass description=(OWLClass)classMember.getDescription();
                    if (m_xmlWriter.canUseAsElementName(description.getURI())) {
                        m_elementaryType=description;
                    } else {
                        // cannot use this class as element name
                        m_classMember.add(classMember);
                    }
                } else
                    m_classMember.add(classMember);
            } else if (axiom instanceof DataPropertyMember) {
                m_dataPropertyMembers.add((DataPropertyMember)axiom);
            } else if (axiom instanceof ObjectPropertyMember) {
                m_objectPropertyMembers.add((ObjectPropertyMember)axiom);
            } else if (axiom instanceof SameIndividual) {
                m_sameIndividual.add((SameIndividual)axiom);
            } else if (axiom instanceof DifferentIndividuals) {
                m_differentIndividuals.add((DifferentIndividuals)axiom);
            } else
                super.processAxiom(axiom);
        }
        
        /**
         * Child order: annotations, rdf:type, data values, object values, owl:sameAs, then
         * two-member owl:differentFrom.
         */
        protected void flushGroup() {
            if (m_elementaryType!=null) m_xmlWriter.openTagIndent(m_elementaryType.getURI(),true);
            else m_xmlWriter.openTagIndent("http://www.w3.org/1999/02/22-rdf-syntax-ns#","Description",true);
            // rdf:ID when the individual's URI relativizes to a "#" fragment of the ontology base,
            // rdf:about otherwise.
            printRDFID(m_leadObject);
            printAnnotations();
            for (ClassMember classMember : m_classMember) {
                m_xmlWriter.openTagIndent("http://www.w3.org/1999/02/22-rdf-syntax-ns#","type",true);
                m_expressionPrinter.printDescription(classMember.getDescription());
                m_xmlWriter.closeLastTag();
            }
            for (DataPropertyMember dataPropertyMember : m_dataPropertyMembers) {
                // The data property URI is used as the element name, which is why
                // OntologyPreprocessor registers it with the element namespaces.
                m_xmlWriter.openTagIndent(dataPropertyMember.getDataProperty().getURI(),false);
                m_expressionPrinter.printLiteralValue(dataPropertyMember.getTargetValue());
                m_xmlWriter.closeLastTag(); 
            }
            for (ObjectPropertyMember objectPropertyMember : m_objectPropertyMembers) {
                m_xmlWriter.openTagIndent(objectPropertyMember.getObjectProperty().getURI(),true);
                printRDFResource(objectPropertyMember.getTargetIndividual());
                m_xmlWriter.closeLastTag(); 
            }    
            // same individuals
            for (SameIndividual sameIndividual : m_sameIndividual) {
                // Individuals after the first in sorted order are printed as owl:sameAs; the first
                // sorted individual is not written, whether or not it is the lead.
                int size=sameIndividual.getIndividuals().size();
                Individual[] individuals=new Individual[size];
                sameIndividual.getIndividuals().toArray(individuals);
                Arrays.sort(individuals,ExportAxiomComparator.EntityComparator.INDIVIDUAL);
                for (int i=1;i<size;i++) {
                    m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","sameAs",true);
                    printRDFResource(individuals[i]);
                    m_xmlWriter.closeLastTag();
                }
            }
            // different individuals: binary case
            for (DifferentIndividuals differentIndividuals : m_differentIndividuals) {
                // Only two-member axioms are written here, as owl:differentFrom naming the second
                // individual in sorted order. Axioms with fewer than two members are printed
                // nowhere.
                if (differentIndividuals.getIndividuals().size()==2) {
                    Individual[] individuals=new Individual[2];
                    differentIndividuals.getIndividuals().toArray(individuals);
                    Arrays.sort(individuals,ExportAxiomComparator.EntityComparator.INDIVIDUAL);
                    m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","differentFrom",true);
                    printRDFResource(individuals[1]);
                    m_xmlWriter.closeLastTag();                    
                }
            }            
            // Closes the individual's element before the owl:AllDifferent nodes, which are its
            // siblings rather than its children.
            m_xmlWriter.closeLastTag();
            // different individuals: longer than 2 case
            for (DifferentIndividuals differentIndividuals : m_differentIndividuals) {
                if (differentIndividuals.getIndividuals().size()>2) {
                    // Members are listed in the axiom's own iteration order, each as an owl:Thing
                    // element with rdf:about, since an rdf:parseType Collection holds node
                    // elements.
                    m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","AllDifferent",true);
                    m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","distinctMembers",true);
                    m_xmlWriter.printAttributeRaw("http://www.w3.org/1999/02/22-rdf-syntax-ns#","parseType","Collection");
                    for (Individual individual : differentIndividuals.getIndividuals())
                        individual.accept(m_expressionPrinter);
                    m_xmlWriter.closeLastTag();
                    m_xmlWriter.closeLastTag();
                }
            }
        }
    }

    /**
     * Datatypes collect only deprecation and annotations, both handled by the base class.
     */
    protected class DatatypeGroup extends AxiomGroup<Datatype> implements PrintingContinuation {
        protected DatatypeGroup() {
            super();
        }
        
        protected void flushGroup() {
            m_expressionPrinter.setPrintingContinuation(this);
            m_leadObject.accept(m_expressionPrinter);
        }
        
        public void continuePrinting() {
            // owl:arity is printed as an attribute right after rdf:ID or rdf:about, before any
            // child element, and only when the arity is not 1; arity 2 yields owl:arity="2".
            if (m_leadObject.getArity()!=1)
                m_xmlWriter.printAttributeRaw("http://www.w3.org/2002/07/owl#","arity",String.valueOf(m_leadObject.getArity()));
            // annotations and deprecation
            if (m_deprecated) {
                m_xmlWriter.openTagIndent("http://www.w3.org/1999/02/22-rdf-syntax-ns#","type",true);
                printRDFResource("http://www.w3.org/2002/07/owl#DeprecatedDatatype");
                m_xmlWriter.closeLastTag();
            }
            printAnnotations();
        }
    }
    
    /**
     * Declares annotation properties outside the OWL and RDFS namespaces. For properties inside
     * them, such as rdfs:label, nothing is printed, including their deprecation and annotations.
     */
    protected class AnnotationPropertyGroup extends AxiomGroup<AnnotationProperty> implements PrintingContinuation {
        protected AnnotationPropertyGroup() {
            super();
        }

        protected void flushGroup() {
            String uri=m_leadObject.getURI();
            if (!uri.startsWith("http://www.w3.org/2002/07/owl#") && !uri.startsWith("http://www.w3.org/2000/01/rdf-schema#")) {
                m_expressionPrinter.setPrintingContinuation(this);
                m_leadObject.accept(m_expressionPrinter);
            }
        }
        
        public void continuePrinting() {
            if (m_deprecated) {
                m_xmlWriter.openTagIndent("http://www.w3.org/1999/02/22-rdf-syntax-ns#","type",true);
                printRDFResource("http://www.w3.org/2002/07/owl#DeprecatedProperty");
                m_xmlWriter.closeLastTag();
            }
            printAnnotations();
        }
    }
    
    /**
     * This class implements printing of OWL/RDF XML expressions defined by its 'print...' methods, such as 'printDataRange'. It is
     * an inner class of the enclosing OWLRDFExporter because it requires access to its XML writer.
     */
    protected class ExpressionPrinter extends KAON2VisitorAdapter {
        /**
         * The continuation waiting for the next element to be opened. Each visit method for an
         * element fetches it once, right after opening and before visiting anything nested, so
         * only the outermost element invokes it.
         */
        protected PrintingContinuation m_printingContinuation;

        // SWRL stuff
        
        public Object visit(Variable variable) {
            // Refers to a rule variable as "#" plus its name, matching the rdf:ID written by
            // printVariablesIfNeeded.
            m_xmlWriter.printAttributeRaw("http://www.w3.org/1999/02/22-rdf-syntax-ns#","resource","#"+variable.getVariableName());
            return null;
        }
        
        /**
         * A constant argument becomes the text, with its datatype or language attribute, of the
         * swrl:argument element that printTerm was called inside.
         */
        public Object visit(Constant constant) {
            printLiteralValue(constant.getValue());
            return null;
        }
        
        /**
         * Thrown as an unchecked exception; exportSource converts it to a KAON2Exception.
         */
        public Object visit(FunctionalTerm functionalTerm) {
            throw new UnsupportedFeatureException("Functional terms are not supported in OWL RDF.");
        }
        
        /**
         * Writes one SWRL atom, with the predicate's kind choosing the element. Classes and object
         * or data properties get ClassAtom, IndividualPropertyAtom or DatavaluedPropertyAtom with
         * a predicate child. Equality and inequality get SameIndividualAtom or
         * DifferentIndividualsAtom with no predicate child. Anything else becomes a BuiltinAtom or
         * a PredicateAtom. A negative literal gets swrl:positive false right after the opening
         * tag.
         */
        public Object visit(Literal literal) {
            if (literal.getPredicate() instanceof Description) {
                m_xmlWriter.openTagIndent("http://www.w3.org/2003/11/swrl#","ClassAtom",true);
                if (!literal.isPositive()) printNegative();
                m_xmlWriter.openTagIndent("http://www.w3.org/2003/11/swrl#","classPredicate",true);
                printDescription((Description)literal.getPredicate());
                m_xmlWriter.closeLastTag();
            } else if (literal.getPredicate() instanceof ObjectProperty) {
                m_xmlWriter.openTagIndent("http://www.w3.org/2003/11/swrl#","IndividualPropertyAtom",true);
                if (!literal.isPositive()) printNegative();
                m_xmlWriter.openTagIndent("http://www.w3.org/2003/11/swrl#","propertyPredicate",true);
                printRDFResource((ObjectProperty)literal.getPredicate());
                m_xmlWriter.closeLastTag();
            } else if (literal.getPredicate() instanceof DataProperty) {
                m_xmlWriter.openTagIndent("http://www.w3.org/2003/11/swrl#","DatavaluedPropertyAtom",true);
                if (!literal.isPositive()) printNegative();
                m_xmlWriter.openTagIndent("http://www.w3.org/2003/11/swrl#","propertyPredicate",true);
                printRDFResource((DataProperty)literal.getPredicate());
                m_xmlWriter.closeLastTag();
            } else if (KAON2Manager.factory().equal().equals(literal.getPredicate())) {
                m_xmlWriter.openTagIndent("http://www.w3.org/2003/11/swrl#","SameIndividualAtom",true);
                if (!literal.isPositive()) printNegative();
            } else if (KAON2Manager.factory().notEqual().equals(literal.getPredicate())) {
                m_xmlWriter.openTagIndent("http://www.w3.org/2003/11/swrl#","DifferentIndividualsAtom",true);
                if (!literal.isPositive()) printNegative();
            } else {
                // evaluate and ifTrue literals are first rewritten by SWRLBuiltIns.exportLiteral,
                // and literal is reassigned, so the built-in test, the predicate and the arguments
                // below all come from the rewritten literal.
                if (isEvaluateOrIfTrue(literal.getPredicate())) literal=SWRLBuiltIns.exportLiteral(literal);
                boolean builtin=isBuiltIn(literal.getPredicate());
                if (builtin) m_xmlWriter.openTagIndent("http://www.w3.org/2003/11/swrl#","BuiltinAtom",true);
                else m_xmlWriter.openTagIndent("http://www.w3.org/2003/11/swrl#","PredicateAtom",true);
                if (!literal.isPositive()) printNegative();
                if (builtin) m_xmlWriter.openTagIndent("http://www.w3.org/2003/11/swrl#","builtin",true);
                else m_xmlWriter.openTagIndent("http://www.w3.org/2003/11/swrl#","predicate",true);
                printRDFResource((NonOWLPredicate)literal.getPredicate());
                m_xmlWriter.closeLastTag();
            }
            // arguments
            if (literal.getArity()>2) {
                // Atoms of arity up to 2 use swrl:argument1 and swrl:argument2; larger ones use
                // swrl:arguments holding an explicit rdf:List.
                m_xmlWriter.openTagIndent("http://www.w3.org/2003/11/swrl#","arguments",true);
                // Each pass leaves an rdf:List and its rdf:rest open. The innermost rest gets
                // rdf:resource rdf:nil, and the second loop closes two tags per argument: for
                // arity 3 that is six closes, then the close of swrl:arguments.
                for (int i=0;i<literal.getArity();i++) {
                    m_xmlWriter.openTagIndent("http://www.w3.org/1999/02/22-rdf-syntax-ns#","List",true);
                    m_xmlWriter.openTagIndent("http://www.w3.org/1999/02/22-rdf-syntax-ns#","first",false);
                    printTerm(literal.getArgument(i));
                    m_xmlWriter.closeLastTag();
                    m_xmlWriter.openTagIndent("http://www.w3.org/1999/02/22-rdf-syntax-ns#","rest",true);
                }
                printRDFResource("http://www.w3.org/1999/02/22-rdf-syntax-ns#nil");
                for (int i=0;i<literal.getArity();i++) {
                    m_xmlWriter.closeLastTag();
                    m_xmlWriter.closeLastTag();
                }
                m_xmlWriter.closeLastTag();
            } else {
                for (int i=0;i<literal.getArity();i++) {
                    // Argument elements are numbered from 1, so index 0 is written as
                    // swrl:argument1.
                    m_xmlWriter.openTagIndent("http://www.w3.org/2003/11/swrl#","argument"+(i+1),false);
                    printTerm(literal.getArgument(i));
                    m_xmlWriter.closeLastTag();    
                }
            }
            // Closes the atom element opened in whichever branch ran above.
            m_xmlWriter.closeLastTag();                    
            return null;
        }
        
        /**
         * True only for a NonOWLPredicate whose URI is one of the two internal evaluate and ifTrue
         * URIs.
         */
        protected boolean isEvaluateOrIfTrue(Predicate predicate) {
            if (predicate instanceof NonOWLPredicate) {
                String uri=((NonOWLPredicate)predicate).getURI();
                return "http://kaon2.semanticweb.org/internal#evaluate".equals(uri) || "http://kaon2.semanticweb.org/internal#ifTrue".equals(uri);
            } else
                return false;
        }
        
        /**
         * A predicate counts as a built-in exactly when it is a NonOWLPredicate in the swrlb
         * namespace; other non-OWL predicates print as swrl:PredicateAtom.
         */
        protected boolean isBuiltIn(Predicate predicate) {
            if (predicate instanceof NonOWLPredicate)
                return ((NonOWLPredicate)predicate).getURI().startsWith("http://www.w3.org/2003/11/swrlb#");
            else
                return false;
        }
        
        /**
         * Variables and constants go through their visit methods, giving a "#name" resource or
         * literal text respectively.
         */
        protected void printTerm(Term term) {
            if (term instanceof Individual)
                // individuals are printed as references
                printRDFResource((Individual)term);
            else
                term.accept(this);
        }
        
        /**
         * Positive literals print nothing; only negative ones get this explicit false value.
         */
        protected void printNegative() {
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/11/swrl#","positive",false);
            m_xmlWriter.printAttributeURI("http://www.w3.org/1999/02/22-rdf-syntax-ns#","datatype","http://www.w3.org/2001/XMLSchema#boolean");
            m_xmlWriter.printData("false");
            m_xmlWriter.closeLastTag();
        }
        
        /**
         * Used where individuals appear as members of an rdf:parseType Collection, namely
         * owl:oneOf and owl:distinctMembers.
         */
        public Object visit(Individual individual) {
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","Thing",true);
            printRDFAbout(individual.getURI());
            m_xmlWriter.closeLastTag();
            return null;
        }

        /**
         * The entity visit methods share one pattern. With a continuation, the element is a
         * defining occurrence written with printRDFID and filled by the continuation. Without one,
         * as for data properties listed inside a DataAll or DataSome collection, it is a bare
         * reference with rdf:about and the full URI.
         */
        public Object visit(AnnotationProperty annotationProperty) {
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","AnnotationProperty",true);
            PrintingContinuation cont=getPrintingContinuation();
            printEnitityReference(cont,annotationProperty);
            invoke(cont);
            m_xmlWriter.closeLastTag();
            return null;
        }
        
        /**
         * Same pattern as visit(AnnotationProperty), opening an owl:DatatypeProperty element.
         */
        public Object visit(DataProperty dataProperty) {
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","DatatypeProperty",true);
            PrintingContinuation cont=getPrintingContinuation();
            printEnitityReference(cont,dataProperty);
            invoke(cont);
            m_xmlWriter.closeLastTag();
            return null;
        }
        
        /**
         * Same pattern, opening an owl:ObjectProperty element.
         */
        public Object visit(ObjectProperty objectProperty) {
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","ObjectProperty",true);
            PrintingContinuation cont=getPrintingContinuation();
            printEnitityReference(cont,objectProperty);
            invoke(cont);
            m_xmlWriter.closeLastTag();
            return null;
        }

        /**
         * Same pattern, opening an owl:Datatype element; DatatypeGroup's continuation may add
         * owl:arity here.
         */
        public Object visit(Datatype datatype) {
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","Datatype",true);
            PrintingContinuation cont=getPrintingContinuation();
            printEnitityReference(cont,datatype);
            invoke(cont);
            m_xmlWriter.closeLastTag();
            return null;            
        }
        
        /**
         * Named classes reach this method as group leads, or when nested directly in complementOf,
         * unionOf, intersectionOf or a collection, where they get rdf:about; printDescription
         * writes them as rdf:resource instead.
         */
        public Object visit(OWLClass owlClass) {
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","Class",true);
            PrintingContinuation cont=getPrintingContinuation();
            printEnitityReference(cont,owlClass);
            invoke(cont);
            m_xmlWriter.closeLastTag();
            return null;            
        }
        
        // data ranges
        
        public Object visit(DataNot dataNot) {
            // The continuation is fetched before the complemented range is visited, so the nested
            // element cannot take it; the group's children then follow owl:complementOf inside
            // this owl:DataRange. The range is visited directly, so a named datatype appears as a
            // full owl:Datatype element.
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","DataRange",true);
            PrintingContinuation cont=getPrintingContinuation();
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","complementOf",true);
            dataNot.getDataRange().accept(this);
            m_xmlWriter.closeLastTag();
            invoke(cont);
            m_xmlWriter.closeLastTag();
            return null;            
        }
        
        public Object visit(DataOneOf dataOneOf) {
            // Literal members cannot go into an rdf:parseType Collection, which holds node
            // elements only, so printLiteralValueList writes the list as nested rdf:List elements.
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","DataRange",true);
            PrintingContinuation cont=getPrintingContinuation();
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","oneOf",true);
            printLiteralValueList(dataOneOf.getLiteralValues().iterator());
            m_xmlWriter.closeLastTag();
            invoke(cont);
            m_xmlWriter.closeLastTag();
            return null;                        
        }

        /**
         * Prints the remaining literal values of the iterator as a nested rdf:List terminated by rdf:nil.
         */
        protected void printLiteralValueList(Iterator<Object> iterator) {
            // Recursion depth equals the number of remaining values. For values 1 and 2 the output
            // is rdf:List(first 1, rest rdf:List(first 2, rest rdf:nil)), and each level closes
            // its rdf:rest and rdf:List after the inner call returns.
            if (!iterator.hasNext())
                printRDFResource("http://www.w3.org/1999/02/22-rdf-syntax-ns#nil");
            else {
                Object literalValue=iterator.next();
                m_xmlWriter.openTagIndent("http://www.w3.org/1999/02/22-rdf-syntax-ns#","List",true);
                m_xmlWriter.openTagIndent("http://www.w3.org/1999/02/22-rdf-syntax-ns#","first",false);
                printLiteralValue(literalValue);
                m_xmlWriter.closeLastTag();
                m_xmlWriter.openTagIndent("http://www.w3.org/1999/02/22-rdf-syntax-ns#","rest",true);
                printLiteralValueList(iterator);
                m_xmlWriter.closeLastTag();
                m_xmlWriter.closeLastTag();
            }
        }
        
        /**
         * owl:onProperty takes a collection of owl:DatatypeProperty elements when there is more
         * than one property, and a single rdf:resource otherwise; an empty property set makes
         * next() throw NoSuchElementException.
         */
        public Object visit(DataAll dataAll) {
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","Restriction",true);
            PrintingContinuation cont=getPrintingContinuation();
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","onProperty",true);
            if (dataAll.getDataProperties().size()>1) {
                m_xmlWriter.printAttributeRaw("http://www.w3.org/1999/02/22-rdf-syntax-ns#","parseType","Collection");
                for (DataProperty dataProperty : dataAll.getDataProperties())
                    dataProperty.accept(this);
            } else
                printRDFResource((Entity)dataAll.getDataProperties().iterator().next());
            m_xmlWriter.closeLastTag();
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","allValuesFrom",true);
            printDataRange(dataAll.getDataRange());
            m_xmlWriter.closeLastTag();
            invoke(cont);
            m_xmlWriter.closeLastTag();
            return null;                        
        }
        
        /**
         * Same structure as visit(DataAll), using owl:someValuesFrom.
         */
        public Object visit(DataSome dataSome) {
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","Restriction",true);
            PrintingContinuation cont=getPrintingContinuation();
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","onProperty",true);
            if (dataSome.getDataProperties().size()>1) {
                m_xmlWriter.printAttributeRaw("http://www.w3.org/1999/02/22-rdf-syntax-ns#","parseType","Collection");
                for (DataProperty dataProperty : dataSome.getDataProperties())
                    dataProperty.accept(this);
            } else
                printRDFResource((Entity)dataSome.getDataProperties().iterator().next());
            m_xmlWriter.closeLastTag();
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","someValuesFrom",true);
            printDataRange(dataSome.getDataRange());
            m_xmlWriter.closeLastTag();
            invoke(cont);
            m_xmlWriter.closeLastTag();
            return null;                        
        }
        
        /**
         * Picks the OWL form from the bounds, where Integer.MAX_VALUE as the maximum means
         * unbounded. min equal to max gives owl:cardinality. min above 0 with a finite max, say 2
         * and 5, gives an owl:Class intersecting a minCardinality 2 restriction and a
         * maxCardinality 5 restriction. Only min above 0 gives minCardinality, and only a finite
         * max gives maxCardinality. min 0 with an unbounded max prints nothing.
         */
        public Object visit(DataCardinality dataCardinality) {
            if (dataCardinality.getMinimumCardinality()==dataCardinality.getMaximumCardinality()) {
                // cardinality
                printCardinalityRestriction(dataCardinality.getDataProperty(), "cardinality", dataCardinality.getMinimumCardinality());                
            } else if (dataCardinality.getMinimumCardinality()>0 && dataCardinality.getMaximumCardinality()!=Integer.MAX_VALUE) {
                // combined min/max card = intersectionOf 
                m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","Class",true);
                // The intersection element takes the continuation, so the two nested restrictions
                // are printed without it.
                PrintingContinuation cont=getPrintingContinuation();
                m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","intersectionOf",true);
                m_xmlWriter.printAttributeRaw("http://www.w3.org/1999/02/22-rdf-syntax-ns#","parseType","Collection");
                printCardinalityRestriction(dataCardinality.getDataProperty(), "minCardinality", dataCardinality.getMinimumCardinality());
                printCardinalityRestriction(dataCardinality.getDataProperty(), "maxCardinality", dataCardinality.getMaximumCardinality());
                m_xmlWriter.closeLastTag();
                invoke(cont);
                m_xmlWriter.closeLastTag();
            } else if (dataCardinality.getMinimumCardinality()>0) {
                // min card
                printCardinalityRestriction(dataCardinality.getDataProperty(), "minCardinality", dataCardinality.getMinimumCardinality());
            } else if (dataCardinality.getMaximumCardinality()!=Integer.MAX_VALUE) {
                // max card
                printCardinalityRestriction(dataCardinality.getDataProperty(), "maxCardinality", dataCardinality.getMaximumCardinality());                
            } // else ignore
            return null;
        }
        
        /**
         * Builds one owl:Restriction with owl:onProperty and the chosen cardinality element typed
         * xsd:nonNegativeInteger; when it is the outermost element, it also takes and invokes the
         * continuation.
         */
        protected void printCardinalityRestriction(DataProperty dataProperty, String cardinalityType, int cardinality) {
            // cardinalityType = cardinality | minCardinality | maxCardinality
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","Restriction",true);
            PrintingContinuation cont=getPrintingContinuation();
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","onProperty",true);
            printRDFResource(dataProperty);
            m_xmlWriter.closeLastTag();
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#",cardinalityType,false);
            m_xmlWriter.printAttributeURI("http://www.w3.org/1999/02/22-rdf-syntax-ns#","datatype","http://www.w3.org/2001/XMLSchema#nonNegativeInteger");
            m_xmlWriter.printData(String.valueOf(cardinality));
            m_xmlWriter.closeLastTag();
            invoke(cont);
            m_xmlWriter.closeLastTag();            
        }
        
        /**
         * owl:hasValue holds the literal as text, with the datatype or language attribute that
         * printLiteralValue chooses.
         */
        public Object visit(DataHasValue dataHasValue) {
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","Restriction",true);
            PrintingContinuation cont=getPrintingContinuation();
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","onProperty",true);
            printRDFResource(dataHasValue.getDataProperty());
            m_xmlWriter.closeLastTag();
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","hasValue",false);
            printLiteralValue(dataHasValue.getLiteralValue());
            m_xmlWriter.closeLastTag();
            invoke(cont);
            m_xmlWriter.closeLastTag();
            return null;                        
        }

        // object
        
        public Object visit(ObjectAll objectAll) {
            // The property is written as a reference and the filler goes through printDescription,
            // so a named class filler becomes an rdf:resource on owl:allValuesFrom.
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","Restriction",true);
            PrintingContinuation cont=getPrintingContinuation();
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","onProperty",true);
            printRDFResource(objectAll.getObjectProperty());
            m_xmlWriter.closeLastTag();
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","allValuesFrom",true);
            printDescription(objectAll.getDescription());
            m_xmlWriter.closeLastTag();
            invoke(cont);
            m_xmlWriter.closeLastTag();            
            return null;            
        }
        
        /**
         * Same structure as visit(ObjectAll), using owl:someValuesFrom.
         */
        public Object visit(ObjectSome objectSome) {
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","Restriction",true);
            PrintingContinuation cont=getPrintingContinuation();
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","onProperty",true);
            printRDFResource(objectSome.getObjectProperty());
            m_xmlWriter.closeLastTag();
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","someValuesFrom",true);
            printDescription(objectSome.getDescription());
            m_xmlWriter.closeLastTag();
            invoke(cont);
            m_xmlWriter.closeLastTag();            
            return null;                        
        }
        
        /**
         * Same case selection as visit(DataCardinality), with the qualifying description passed on
         * to each restriction.
         */
        public Object visit(ObjectCardinality objectCardinality) {
            if (objectCardinality.getMinimumCardinality()==objectCardinality.getMaximumCardinality()) {
                // cardinality
                printCardinalityRestriction(objectCardinality.getObjectProperty(), "cardinality", objectCardinality.getMinimumCardinality(), objectCardinality.getDescription());                
            } else if (objectCardinality.getMinimumCardinality()>0 && objectCardinality.getMaximumCardinality()!=Integer.MAX_VALUE) {
                // combined min/max card = intersectionOf 
                m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","Class",true);
                PrintingContinuation cont=getPrintingContinuation();
                m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","intersectionOf",true);
                m_xmlWriter.printAttributeRaw("http://www.w3.org/1999/02/22-rdf-syntax-ns#","parseType","Collection");
                printCardinalityRestriction(objectCardinality.getObjectProperty(), "minCardinality", objectCardinality.getMinimumCardinality(), objectCardinality.getDescription());
                printCardinalityRestriction(objectCardinality.getObjectProperty(), "maxCardinality", objectCardinality.getMaximumCardinality(), objectCardinality.getDescription());
                m_xmlWriter.closeLastTag();
                invoke(cont);
                m_xmlWriter.closeLastTag();
            } else if (objectCardinality.getMinimumCardinality()>0) {
                // min card
                printCardinalityRestriction(objectCardinality.getObjectProperty(), "minCardinality", objectCardinality.getMinimumCardinality(), objectCardinality.getDescription());
            } else if (objectCardinality.getMaximumCardinality()!=Integer.MAX_VALUE) {
                // max card
                printCardinalityRestriction(objectCardinality.getObjectProperty(), "maxCardinality", objectCardinality.getMaximumCardinality(), objectCardinality.getDescription());                
            } // else ignore
            return null;                        
        }
        
        /**
         * Unlike the data version, this also writes a qualifying description under owl:onClass.
         */
        protected void printCardinalityRestriction(ObjectProperty objectProperty, String cardinalityType, int cardinality, Description description) {
            // cardinalityType = cardinality | minCardinality | maxCardinality
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","Restriction",true);
            PrintingContinuation cont=getPrintingContinuation();
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","onProperty",true);
            printRDFResource(objectProperty);
            m_xmlWriter.closeLastTag();
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#",cardinalityType,false);
            m_xmlWriter.printAttributeURI("http://www.w3.org/1999/02/22-rdf-syntax-ns#","datatype","http://www.w3.org/2001/XMLSchema#nonNegativeInteger");
            m_xmlWriter.printData(String.valueOf(cardinality));
            m_xmlWriter.closeLastTag();
            // An owl:Thing qualification is left out, giving an unqualified restriction; any other
            // description is written under owl:onClass.
            if (!isOWLThing(description)) {
                m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","onClass",true);
                printDescription(description);
                m_xmlWriter.closeLastTag();
            }
            invoke(cont);
            m_xmlWriter.closeLastTag();
        }
        
        /**
         * Each individual becomes an owl:Thing node in the collection, in the set's iteration
         * order.
         */
        public Object visit(ObjectOneOf objectOneOf) {
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","Class",true);
            PrintingContinuation cont=getPrintingContinuation();
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","oneOf",true);
            m_xmlWriter.printAttributeRaw("http://www.w3.org/1999/02/22-rdf-syntax-ns#","parseType","Collection");
            for (Individual i : objectOneOf.getIndividuals())
                i.accept(this);
            m_xmlWriter.closeLastTag();
            invoke(cont);
            m_xmlWriter.closeLastTag();            
            return null;                        
        }
        
        public Object visit(ObjectHasValue objectHasValue) {
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","Restriction",true);
            PrintingContinuation cont=getPrintingContinuation();
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","onProperty",true);
            printRDFResource(objectHasValue.getObjectProperty());
            m_xmlWriter.closeLastTag();
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","hasValue",true);
            printRDFResource(objectHasValue.getIndividual());
            m_xmlWriter.closeLastTag();
            invoke(cont);
            m_xmlWriter.closeLastTag();
            return null;                        
        }
        
        /**
         * The complement is visited directly rather than through printDescription, so a named
         * class appears as an owl:Class element with rdf:about inside owl:complementOf.
         */
        public Object visit(ObjectNot objectNot) {
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","Class",true);
            PrintingContinuation cont=getPrintingContinuation();
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","complementOf",true);
            objectNot.getDescription().accept(this);
            m_xmlWriter.closeLastTag();
            invoke(cont);
            m_xmlWriter.closeLastTag();
            return null;                        
        }
        
        /**
         * Members are visited directly because an rdf:parseType Collection needs node elements, so
         * named classes appear as owl:Class with rdf:about; the order follows the description
         * set's iteration.
         */
        public Object visit(ObjectOr objectOr) {
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","Class",true);
            PrintingContinuation cont=getPrintingContinuation();
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","unionOf",true);
            m_xmlWriter.printAttributeRaw("http://www.w3.org/1999/02/22-rdf-syntax-ns#","parseType","Collection");
            for (Description d : objectOr.getDescriptions())
                d.accept(this);
            m_xmlWriter.closeLastTag();
            invoke(cont);
            m_xmlWriter.closeLastTag();
            return null;                        
        }
        
        /**
         * Same as unionOf, written under owl:intersectionOf.
         */
        public Object visit(ObjectAnd objectAnd) {
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","Class",true);
            PrintingContinuation cont=getPrintingContinuation();
            m_xmlWriter.openTagIndent("http://www.w3.org/2002/07/owl#","intersectionOf",true);
            m_xmlWriter.printAttributeRaw("http://www.w3.org/1999/02/22-rdf-syntax-ns#","parseType","Collection");
            for (Description d : objectAnd.getDescriptions())
                d.accept(this);
            m_xmlWriter.closeLastTag();
            invoke(cont);
            m_xmlWriter.closeLastTag();
            return null;                        
        }

        /**
         * If the supplied data range is a Datatype then it is printed as rdf:resource; otherwise
         * it is visited with this visitor to produce RDF/XML. 
         */
        public void printDataRange(DataRange dataRange) {
            if (dataRange instanceof Datatype) printRDFResource((Datatype)dataRange);
            else dataRange.accept(this);
        }
        
        /**
         * If the supplied description is an OWLClass then it is printed as rdf:resource; otherwise
         * it is visited with this visitor to produce RDF/XML. 
         */
        public void printDescription(Description description) {
            if (description instanceof OWLClass) printRDFResource((OWLClass)description);
            else description.accept(this);
        }
        
        /**
         * Prints attributes and then text, so it must be called right after a tag is opened and
         * before any child is written. A StringWithLanguage gets xml:lang and no datatype. Any
         * other value gets rdf:datatype only when DatatypeManager knows its URI, and text only
         * when it has a lexical form.
         */
        public void printLiteralValue(Object literalValue) {
            if (literalValue instanceof StringWithLanguage) {
                StringWithLanguage s=(StringWithLanguage)literalValue;
                m_xmlWriter.printAttributeRaw("xml:lang",s.getLanguage());
                m_xmlWriter.printData(s.getString());
            } else {
                String datatypeURI=DatatypeManager.getDatatypeURI(literalValue);
                if (datatypeURI!=null) m_xmlWriter.printAttributeURI("http://www.w3.org/1999/02/22-rdf-syntax-ns#","datatype",datatypeURI);
                String lexicalForm=DatatypeManager.toString(literalValue);
                if (lexicalForm!=null) m_xmlWriter.printData(lexicalForm);                
            }
        }

        /**
         * Sets a printing continuation to be invoked after the opening tag of the next printed element. The
         * continuation is consumed by the first element that takes it, so that nested elements do not invoke it.
         * @param printingContinuation the printing continuation to be invoked after the opening tag is printed
         */
        public void setPrintingContinuation(PrintingContinuation printingContinuation) {
            m_printingContinuation=printingContinuation;
        }

        /**
         * Reads and clears the pending continuation in one step, so a second call within the same
         * element returns null.
         */
        protected PrintingContinuation getPrintingContinuation() {
            PrintingContinuation toReturn=m_printingContinuation;
            m_printingContinuation=null;
            return toReturn;
        }

        /**
         * With a continuation, the entity is being defined and is printed with printRDFID; without
         * one, it is a reference with the full URI in rdf:about.
         */
        protected void printEnitityReference(PrintingContinuation continuation, Entity entity) {
            if (continuation==null) printRDFAbout(entity);
            else printRDFID(entity);
        }

        /**
         * Does nothing when the element was nested and so received no continuation.
         */
        protected void invoke(PrintingContinuation continuation) {
            if (continuation!=null) continuation.continuePrinting();
        }
    }

    /**
     * First-pass visitor. It records in m_entities the entities that endOntology may have to
     * declare, and registers namespace prefixes so startOntology can declare them all: element
     * namespaces for URIs used as tag names, and attribute-value namespaces for URIs in rdf:about,
     * rdf:resource and rdf:datatype values.
     */
    protected class OntologyPreprocessor extends AxiomTraversalVisitor {
        public Object visit(NonOWLPredicate nonOWLPredicate) {
            // endOntology prints nothing for non-OWL predicates. For evaluate and ifTrue, a URI in
            // the swrlb namespace is passed so that namespace's prefix is registered, and the
            // predicate's own URI is not; other predicates register their own URI.
            m_entities.add(nonOWLPredicate);
            // ifTrue and evaluate predicates are exported as SWRL built-ins, so only the built-in namespace is needed
            if ("http://kaon2.semanticweb.org/internal#ifTrue".equals(nonOWLPredicate.getURI()) || "http://kaon2.semanticweb.org/internal#evaluate".equals(nonOWLPredicate.getURI()))
                m_xmlWriter.getNamespacesForAttributeValues().ensureNamespacePrefixExists("http://www.w3.org/2003/11/swrlb#dummy");
            else
                collect(nonOWLPredicate);
            return null;
        }
          
        public Object visit(OWLClass owlClass) {
            m_entities.add(owlClass);
            collect(owlClass);
            return null;
        }

        public Object visit(Datatype datatype) {
            m_entities.add(datatype);
            collect(datatype);
            return null;
        }

        public Object visit(DataProperty dataProperty) {
            m_entities.add(dataProperty);
            collect(dataProperty);
            return null;
        }

        public Object visit(ObjectProperty objectProperty) {
            m_entities.add(objectProperty);
            collect(objectProperty);
            return null;
        }
        
        public Object visit(Annotation annotation) {
            // The property URI becomes an element name in printAnnotations, so its namespace is
            // registered for elements; the method returns without delegating to the superclass.
            m_entities.add(annotation.getAnnotationProperty());
            String uri=annotation.getAnnotationProperty().getURI();
            m_xmlWriter.getNamespacesForElements().ensureNamespacePrefixExists(uri);
            return null;
        }

        public Object visit(AnnotationProperty annotationProperty) {
            m_entities.add(annotationProperty);
            collect(annotationProperty);
            return null;
        }
        
        /**
         * Individuals are not added to m_entities; they print only within their own
         * IndividualGroup.
         */
        public Object visit(Individual individual) {
            collect(individual);
            return null;
        }
        
        public Object visit(Rule rule) {
            // Rules print swrl elements, so the swrl namespace is registered before the default
            // traversal of the rule continues.
            m_xmlWriter.getNamespacesForElements().ensureNamespacePrefixExists("http://www.w3.org/2003/11/swrl#");
            return super.visit(rule);
        }
        
        public Object visit(ObjectCardinality objectCardinality) {
            // Visits the property and, unless it is owl:Thing, the description; an owl:Thing
            // filler is not visited, so it is neither added to m_entities nor registered.
            objectCardinality.getObjectProperty().accept(this);
            if (!isOWLThing(objectCardinality.getDescription())) objectCardinality.getDescription().accept(this);
            return null;
        }
        
        public Object visit(ClassMember classMember) {
            // a named class may be printed as the element name of the individual
            if (classMember.getDescription() instanceof OWLClass) {
                // A named class may become the individual's element name, so its namespace is also
                // registered for elements; the superclass traversal then continues.
                String uri=((OWLClass)classMember.getDescription()).getURI();
                m_xmlWriter.getNamespacesForElements().ensureNamespacePrefixExists(uri);
            }
            return super.visit(classMember);
        }
        
        public Object visit(DataPropertyMember dataPropertyMember) {
            // Handles the whole axiom without delegating: the source individual for attribute
            // values, the property for element names since it becomes a tag, and the value's
            // datatype URI for attribute values.
            collect(dataPropertyMember.getSourceIndividual());
            m_entities.add(dataPropertyMember.getDataProperty());
            m_xmlWriter.getNamespacesForElements().ensureNamespacePrefixExists(dataPropertyMember.getDataProperty().getURI());
            String datatypeURI=DatatypeManager.getDatatypeURI(dataPropertyMember.getTargetValue());
            if (datatypeURI!=null)
                m_xmlWriter.getNamespacesForAttributeValues().ensureNamespacePrefixExists(datatypeURI);
            return null;
        }
        
        public Object visit(ObjectPropertyMember objectPropertyMember) {
            // The property is registered for element names, and both individuals for attribute
            // values, since the target is written as rdf:resource.
            collect(objectPropertyMember.getSourceIndividual());
            m_entities.add(objectPropertyMember.getObjectProperty());
            m_xmlWriter.getNamespacesForElements().ensureNamespacePrefixExists(objectPropertyMember.getObjectProperty().getURI());
            collect(objectPropertyMember.getTargetIndividual());
            return null;
        }
        
        public Object visitLiteralValue(Object literalValue) {
            // A literal value found elsewhere in an axiom contributes its datatype URI as an
            // attribute-value namespace, for use in rdf:datatype.
            String datatypeURI=DatatypeManager.getDatatypeURI(literalValue);
            if (datatypeURI!=null)
                m_xmlWriter.getNamespacesForAttributeValues().ensureNamespacePrefixExists(datatypeURI);
            return null;
        }

        protected void collect(Entity entity) {
            // Entity URIs appear as values of rdf:about, rdf:ID and rdf:resource, hence the
            // attribute-value namespaces.
            m_xmlWriter.getNamespacesForAttributeValues().ensureNamespacePrefixExists(entity.getURI());
        }
    }
    
    // helpers
    
    protected boolean isOWLThing(Description description) {
        // True only for a named class with exactly the owl:Thing URI; a complex description is
        // never treated as owl:Thing.
        return description instanceof OWLClass && "http://www.w3.org/2002/07/owl#Thing".equals(((OWLClass)description).getURI());
    }
}
