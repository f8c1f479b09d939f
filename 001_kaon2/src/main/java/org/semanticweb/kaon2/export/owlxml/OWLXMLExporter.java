/*
 * Writes an ontology taken from an ExportSource as an OWL XML document. When the ontology holds
 * rules, it switches to a SWRL XML root element and RuleML rule markup. Export makes two passes
 * over the axioms. A pre-pass with OntologyPreprocessor registers namespace prefixes and detects
 * rules; the main pass then prints the root element, the ontology properties and each axiom.
 * Consecutive axioms sharing a lead object are gathered into one reusable AxiomGroup per kind and
 * written as a single frame element when the lead object changes or the ontology ends. Nested
 * class, property, data range and rule-atom expressions all go through the shared
 * ExpressionPrinter visitor and the single XMLWriter.
 */
package org.semanticweb.kaon2.export.owlxml;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
 * The groups, the printer, the writer and the rule flag are all instance fields shared by every
 * method. One export must therefore finish on an instance before another starts on it; clearState
 * resets the groups and the flag afterwards.
 */
public class OWLXMLExporter {

    /**
     * Polled once per axiom in both the pre-pass and the main pass, so a long export can be
     * stopped between axioms rather than only at the end.
     */
    protected final InterruptFlag m_interruptFlag;
    
    /**
     * The only output channel: every group and the expression printer write through it. Its stack
     * of open tags is shared state, and every openTagIndent must be matched by a closeLastTag in
     * the same method.
     */
    protected XMLWriter m_xmlWriter;
    
    /**
     * The group collecting axioms for the current lead object, or null when nothing is pending.
     * Collected axioms reach the output only when flushGroup is called on it.
     */
    protected AxiomGroup<?> m_currentGroup;    
    /**
     * One instance per group kind is created once in the constructor and reinitialized for each
     * new lead object instead of being reallocated. At most one of them is current at any time, so
     * the reuse never mixes two entities.
     */
    protected DescriptionGroup m_descriptionGroupInstance;    
    protected DataPropertyGroup m_dataPropertyGroupInstance;
    protected ObjectPropertyGroup m_objectPropertyGroupInstance;
    protected IndividualGroup m_individualGroupInstance;
    protected DatatypeGroup m_datatypeGroupInstance;
    protected AnnotationPropertyGroup m_annotationPropertyGroupInstance;    
    /**
     * Holds no state of its own beyond the enclosing writer, so one instance serves every group
     * and every rule.
     */
    protected ExpressionPrinter m_expressionPrinter;
    
    /**
     * Set by the pre-pass when any Rule is visited and read by startOntology to pick the root
     * element. It is reset at the start of prepareExport and again in clearState.
     */
    protected boolean m_hasRules;

    /**
     * baseURI is only the initial base, because startOntology replaces it with the ontology URI.
     * Element namespaces supply prefixes for tag names; attribute-value namespaces supply prefixes
     * for URIs written inside attribute values.
     */
    public OWLXMLExporter(InterruptFlag interruptFlag,Writer writer,String baseURI,Namespaces elementNamespaces,Namespaces attributeValueNamespaces) {
        m_interruptFlag=interruptFlag;
        m_xmlWriter=new XMLWriter(writer,baseURI,elementNamespaces,attributeValueNamespaces);        
        m_descriptionGroupInstance=new DescriptionGroup();
        m_dataPropertyGroupInstance=new DataPropertyGroup();
        m_objectPropertyGroupInstance=new ObjectPropertyGroup();
        m_individualGroupInstance=new IndividualGroup();
        m_datatypeGroupInstance=new DatatypeGroup();
        m_annotationPropertyGroupInstance=new AnnotationPropertyGroup();        
        m_expressionPrinter=new ExpressionPrinter();
    }
    
    /**
     * Runs an export in a fixed order: startExport, read the ontology properties, pre-pass, root
     * element, main axiom pass, endOntology. The finally blocks end the axiom iterator and the
     * export and reset all group state even when printing throws. An UnsupportedFeatureException
     * from the printer is rewrapped as a KAON2Exception with the same message.
     */
    public void exportSource(ExportSource exportSource) throws KAON2Exception, InterruptedException {
        try {
            exportSource.startExport();
            Map<String,Set<String>> ontologyProperties=exportSource.getOntologyProperties();            
            // The pre-pass must finish before startOntology. The root element prints the namespace
            // declarations and picks its tag from m_hasRules, and the pre-pass fills in both.
            prepareExport(exportSource,ontologyProperties);
            startOntology(exportSource.getOntologyURI(),ontologyProperties);
            exportSource.startAxiomIterator(true);
            try {
                // Each axiom either joins the pending group or flushes it, so output of a group
                // lags until the next group begins.
                while (exportSource.hasMoreAxioms()) {
                    Axiom axiom=exportSource.nextAxiom();
                    exportAxiom(axiom);                    
                    // Checked after the axiom is handled, so an interrupt stops the loop without
                    // leaving a half-written element for the current axiom.
                    m_interruptFlag.checkInterrupted();
                }
            } finally {
                exportSource.endAxiomIterator();
            }
            // Required after the loop because the last pending group is written only by
            // endOntology.
            endOntology();
        } catch (UnsupportedFeatureException e) {
            throw new KAON2Exception(e.getMessage(),e);
        } finally {
            clearState();
            exportSource.endExport();
        }
    }
    
    /**
     * Writes the XML declaration, the root start tag with the ontology URI as its name attribute,
     * xml:base, the namespace declarations, and one element per ontology property value. Imports,
     * priorVersion, backwardCompatibleWith and incompatibleWith carry the value as an ontology URI
     * attribute, and versionInfo carries it as text. Every other property is treated as an
     * annotation.
     */
    protected void startOntology(String ontologyURI,Map<String,Set<String>> ontologyProperties) {
        // Ensures exportAxiom starts with no pending group, so the first axiom always opens a
        // fresh one.
        m_currentGroup=null;

        // From here on, URIs are shortened against the ontology URI, not against the base passed
        // to the constructor.
        m_xmlWriter.setBaseURI(ontologyURI);                        
        m_xmlWriter.printXMLDeclaration();
        // With even one Rule in the source the root becomes swrlx:Ontology; without rules it is
        // owlx:Ontology. Both carry the ontology URI unabbreviated as the name attribute.
        if (m_hasRules) {
            m_xmlWriter.printDocumentDeclaration("swrlx:Ontology");
            m_xmlWriter.println();
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/11/swrlx#","Ontology",true);
            m_xmlWriter.printAttributeRaw("http://www.w3.org/2003/11/swrlx#","name",ontologyURI);
        } else {
            m_xmlWriter.printDocumentDeclaration("owlx:Ontology");
            m_xmlWriter.println();
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","Ontology",true);
            m_xmlWriter.printAttributeRaw("http://www.w3.org/2003/05/owl-xml#","name",ontologyURI);            
        }
        m_xmlWriter.println();
        // The xml:base and namespace declarations are printed one level deeper than the root tag,
        // and the indent is restored before the body starts.
        m_xmlWriter.indent();
        m_xmlWriter.printXMLBase();
        m_xmlWriter.printNamespaceDeclarations();
        m_xmlWriter.ensureTagBodyNewLine();                        
        m_xmlWriter.decreaseIndent();        
        // Take a property p, not one of the five OWL ones, with values v1 and v2. One Annotation
        // element is opened at v1 and both values are printed inside it, and opened records this
        // so the wrapper is closed once after the inner loop. A property with an empty value set
        // writes nothing.
        for (Map.Entry<String,Set<String>> entry : ontologyProperties.entrySet()) {
            String property=entry.getKey();            
            boolean opened=false; 
            for (String value : entry.getValue()) {                
                if ("http://www.w3.org/2002/07/owl#imports".equals(property)) {
                    m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","Imports",true);
                    m_xmlWriter.printAttributeURI("http://www.w3.org/2003/05/owl-xml#","ontology",value);
                    m_xmlWriter.closeLastTag();
                } else if ("http://www.w3.org/2002/07/owl#versionInfo".equals(property)) {
                    m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","VersionInfo",false);
                    m_xmlWriter.printData(value);
                    m_xmlWriter.closeLastTag();
                } else if ("http://www.w3.org/2002/07/owl#priorVersion".equals(property)) {
                    m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","PriorVersion",true);
                    m_xmlWriter.printAttributeURI("http://www.w3.org/2003/05/owl-xml#","ontology",value);
                    m_xmlWriter.closeLastTag();
                } else if ("http://www.w3.org/2002/07/owl#backwardCompatibleWith".equals(property)) {
                    m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","BackwardCompatibleWith",true);
                    m_xmlWriter.printAttributeURI("http://www.w3.org/2003/05/owl-xml#","ontology",value);
                    m_xmlWriter.closeLastTag();
                } else if ("http://www.w3.org/2002/07/owl#incompatibleWith".equals(property)) {
                    m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","IncompatibleWith",true);
                    m_xmlWriter.printAttributeURI("http://www.w3.org/2003/05/owl-xml#","ontology",value);
                    m_xmlWriter.closeLastTag();
                } else { // Annotation.
                    if (!opened) {
                        m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","Annotation",true);
                        opened=true;
                    }
                    printAnnotationValue(property,value);                    
                }
            }
            // Closes the Annotation wrapper only; the known OWL properties close their own
            // elements inside the loop.
            if (opened)
                m_xmlWriter.closeLastTag();
        }
        // Ends the header block with a blank line so the first group starts on its own line.
        m_xmlWriter.ensureTagBodyNewLine();
        m_xmlWriter.println();
    }
    
    /**
     * Groups are written only when the next group starts, so the pending one is flushed here
     * before the root is closed. Without this, the axioms of the final entity would never appear.
     */
    protected void endOntology() {
        if (m_currentGroup!=null)
            m_currentGroup.flushGroup();                
        
        m_xmlWriter.ensureTagBodyNewLine();
        m_xmlWriter.println();
        // Closes the root Ontology element opened by startOntology.
        m_xmlWriter.closeLastTag();
        m_xmlWriter.ensureTagBodyNewLine();
        // Pushes buffered output through the writer before exportSource returns.
        m_xmlWriter.flush();
    }
    
    /**
     * Reinitializing each group with null drops every collected axiom and lead object, so nothing
     * from a finished or failed export carries into the next one.
     */
    protected void clearState() {
        m_currentGroup=null;
        m_descriptionGroupInstance.initialize(null);
        m_dataPropertyGroupInstance.initialize(null);
        m_objectPropertyGroupInstance.initialize(null);
        m_individualGroupInstance.initialize(null);
        m_datatypeGroupInstance.initialize(null);
        m_annotationPropertyGroupInstance.initialize(null);
        m_hasRules=false;
    }
    
    /**
     * Only adjacent axioms with the same lead object merge into one group. If the source yields
     * axioms about A, then B, then A again, two separate frame elements are written for A. Rules
     * are printed at once and never become the current group, so the axiom after a rule always
     * starts a new group.
     */
    protected void exportAxiom(Axiom axiom) throws KAON2Exception {
        // First determine what is the lead object for the current axiom.
        Object leadObject=axiom.accept(ExportAxiomComparator.LeadObjectVisitor.INSTANCE);
        
        // If there is a current group, then check whether the axiom belongs to it or 
        // needs a new group.
        if (m_currentGroup!=null) {
            Object currentLeadObject=m_currentGroup.getLeadObject();
            // The identity test covers two null lead objects, where equals cannot be called on the
            // first; otherwise equals decides, so equal but distinct objects still share a group.
            if (leadObject==currentLeadObject || (leadObject!=null && leadObject.equals(currentLeadObject))) {
                m_currentGroup.processAxiom(axiom);
                return;
            } else {                
                // Cleared after flushing so that a rule, which takes no group, does not leave the
                // old group current.
                m_currentGroup.flushGroup();
                m_currentGroup=null;
                // Separates consecutive groups with a blank line in the output.
                m_xmlWriter.ensureTagBodyNewLine();
                m_xmlWriter.println();
            }
        }
                
        // At this point the current group either is null or has just been flushed. Now we need to set 
        // the current group to the appropriate instance and process the axiom. 
        if (axiom instanceof Rule)
            printRule((Rule)axiom);            
        else if (axiom instanceof Formula)
            throw new KAON2Exception("General formulae are not supported in OWL XML.");
        else if (axiom instanceof OWLAxiom) {
            // The lead object's type picks the group. A Description lead covers both named classes
            // and complex class expressions, which DescriptionGroup tells apart when flushing.
            if (leadObject instanceof Description) {
                m_descriptionGroupInstance.initialize((Description)leadObject);
                m_currentGroup=m_descriptionGroupInstance;
            } else if (leadObject instanceof DataProperty) {
                m_dataPropertyGroupInstance.initialize((DataProperty)leadObject);
                m_currentGroup=m_dataPropertyGroupInstance;
            } else if (leadObject instanceof ObjectProperty) {
                m_objectPropertyGroupInstance.initialize((ObjectProperty)leadObject);
                m_currentGroup=m_objectPropertyGroupInstance;
            } else if (leadObject instanceof Individual) {
                m_individualGroupInstance.initialize((Individual)leadObject);
                m_currentGroup=m_individualGroupInstance;
            } else if (leadObject instanceof Datatype) {
                m_datatypeGroupInstance.initialize((Datatype)leadObject);
                m_currentGroup=m_datatypeGroupInstance;                
            } else if (leadObject instanceof AnnotationProperty) {                
                m_annotationPropertyGroupInstance.initialize((AnnotationProperty)leadObject);
                m_currentGroup=m_annotationPropertyGroupInstance;
            } else 
                throw new IllegalStateException("Internal error: wrong type of the lead object.");
            // The axiom that opened the group is processed by it too, so every group receives at
            // least one axiom before it is flushed.
            m_currentGroup.processAxiom(axiom);
        } else 
            throw new KAON2Exception("Unknown axiom type '"+axiom+"'.");                  
    }
    
    /**
     * Writes a rule as a ruleml:imp containing an optional _rlab, then _head, then _body, with
     * each literal printed as an atom by the expression printer. The label appears only when the
     * axiom ID is a String; IDs of other types are omitted. A head that is not conjunctive gets
     * swrlx:disjunctive="true", and a conjunctive head gets no attribute.
     */
    protected void printRule(Rule rule) {
        m_xmlWriter.openTagIndent("http://www.w3.org/2003/11/ruleml#","imp",true);
        if (rule.getAxiomID() instanceof String) {
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/11/ruleml#","_rlab",true);
            m_xmlWriter.printAttributeURI("http://www.w3.org/2003/11/ruleml#","href",(String)rule.getAxiomID());
            m_xmlWriter.closeLastTag();
        }
        m_xmlWriter.openTagIndent("http://www.w3.org/2003/11/ruleml#","_head",true);
        if (!rule.isHeadConjunctive())
            m_xmlWriter.printAttributeRaw("http://www.w3.org/2003/11/swrlx#","disjunctive","true");
        for (int i=0;i<rule.getHeadLength();i++)
            rule.getHeadLiteral(i).accept(m_expressionPrinter);
        m_xmlWriter.closeLastTag();

        m_xmlWriter.openTagIndent("http://www.w3.org/2003/11/ruleml#","_body",true);        
        for (int i=0;i<rule.getBodyLength();i++)
            rule.getBodyLiteral(i).accept(m_expressionPrinter);
        m_xmlWriter.closeLastTag();
        
        // Closes the imp element after both _head and _body, which are its children.
        m_xmlWriter.closeLastTag();
    }
    
    /**
     * Writes one annotation value as an element whose tag is the annotation property URI itself.
     * The exceptions are rdfs:label and rdfs:comment, which become owlx:Label and
     * owlx:Documentation. The value's toString is the text, and a null value gives an empty
     * element. Because the URI is used as a tag name, it needs an element-namespace prefix
     * registered beforehand.
     */
    protected void printAnnotationValue(String annotationProperty,Object value) {
        String tagURI;
        if ("http://www.w3.org/2000/01/rdf-schema#label".equals(annotationProperty))
            tagURI="http://www.w3.org/2003/05/owl-xml#Label";
        else if ("http://www.w3.org/2000/01/rdf-schema#comment".equals(annotationProperty))
            tagURI="http://www.w3.org/2003/05/owl-xml#Documentation";
        else tagURI=annotationProperty;                
        m_xmlWriter.openTagIndent(tagURI,false);
        if (value!=null)
            m_xmlWriter.printData(value.toString());
        m_xmlWriter.closeLastTag();
    }

    /**
     * Registers element-namespace prefixes for ontology property URIs that will become tags, then
     * runs OntologyPreprocessor over every axiom. The seven excluded URIs are written by
     * startOntology or printAnnotationValue under fixed owl-xml tags, so they need no prefix of
     * their own.
     */
    protected void prepareExport(ExportSource exportSource,Map<String,Set<String>> ontologyProperties) throws KAON2Exception, InterruptedException {
        m_hasRules=false;
        
        for (String property : ontologyProperties.keySet())
            if (!"http://www.w3.org/2000/01/rdf-schema#label".equals(property) &&
                !"http://www.w3.org/2000/01/rdf-schema#comment".equals(property) &&
                !"http://www.w3.org/2002/07/owl#imports".equals(property) &&
                !"http://www.w3.org/2002/07/owl#versionInfo".equals(property) &&
                !"http://www.w3.org/2002/07/owl#priorVersion".equals(property) &&
                !"http://www.w3.org/2002/07/owl#backwardCompatibleWith".equals(property) &&
                !"http://www.w3.org/2002/07/owl#incompatibleWith".equals(property))
            m_xmlWriter.getNamespacesForElements().ensureNamespacePrefixExists(property);        
        
        // A fresh preprocessor per export; its visits fill the writer's namespace tables and may
        // set m_hasRules.
        OntologyPreprocessor preprocessor=new OntologyPreprocessor();
        exportSource.startAxiomIterator(false);
        try {
            while (exportSource.hasMoreAxioms()) {
                Axiom axiom=exportSource.nextAxiom();
                axiom.accept(preprocessor);
                m_interruptFlag.checkInterrupted();
            }
        } finally {
            // The pre-pass iterator is ended before exportSource opens a new one for the main
            // pass, including when the pass is interrupted.
            exportSource.endAxiomIterator();
        }
    }

    /**
     * True only for the named class owl:Thing. The printer and the preprocessor both use it to
     * leave out the class of an unqualified object cardinality restriction, so the two passes stay
     * consistent.
     */
    protected boolean isOWLThing(Description description) {
        return (description instanceof OWLClass) && "http://www.w3.org/2002/07/owl#Thing".equals(((OWLClass)description).getURI());
    }    
    
    /**
     * Unchecked, so visitor methods can throw it through accept calls. exportSource catches it and
     * rethrows it as a checked KAON2Exception.
     */
    protected static class UnsupportedFeatureException extends RuntimeException {

        public UnsupportedFeatureException(String message) {
            super(message);
        }        
        
    }
        
    /**
     * Base of the per-kind collectors. It holds the lead object, a deprecation flag and the
     * annotations, and leaves to subclasses which further axioms to keep and how to write them in
     * flushGroup. Subclasses call super.initialize and fall back to super.processAxiom, so
     * deprecation and annotations are recorded for every kind.
     */
    protected abstract class AxiomGroup<T> {
        
        protected T m_leadObject;        
        /**
         * Set by any Deprecation axiom; several deprecations still yield a single
         * deprecated="true" attribute.
         */
        protected boolean m_deprecated;
        /**
         * Kept in arrival order and written together by printAnnotations inside the frame element.
         */
        protected List<Annotation> m_annotations=new ArrayList<Annotation>();
        
        public AxiomGroup() {
            // Do nothing.
        }
        
        /**
         * Also called with null by clearState. The lists are cleared in place because the same
         * instance serves every lead object of its kind.
         */
        public void initialize(T leadObject) {
            m_leadObject=leadObject;            
            m_deprecated=false;
            m_annotations.clear();
        }
        
        public T getLeadObject() {
            return m_leadObject;
        }
        
        /**
         * An axiom whose type matches neither here nor in the subclass is dropped without output.
         */
        protected void processAxiom(Axiom axiom) {
            if (axiom instanceof Deprecation)
                m_deprecated=true;
            else if (axiom instanceof Annotation)
                m_annotations.add((Annotation)axiom);
        }
        
        protected abstract void flushGroup();
        
        /**
         * Puts all annotations of the group into one owlx:Annotation element, each value as its
         * own child; with no annotations it writes nothing. Callers invoke it after the frame's
         * attributes and before its other children, since opening a child ends the attribute list.
         */
        protected void printAnnotations() {
            if (!m_annotations.isEmpty()) {
                m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","Annotation",true);
                for (Annotation annotation : m_annotations)
                    printAnnotationValue(annotation.getAnnotationProperty().getURI(),annotation.getAnnotationValue());
                m_xmlWriter.closeLastTag();
            }
        }
        
    }

    /**
     * Collects axioms whose lead object is a class description and writes them in one of three
     * shapes. A named class equated with a one-of enumeration becomes an EnumeratedClass; other
     * named classes become a Class frame; complex descriptions become standalone axioms only.
     */
    protected class DescriptionGroup extends AxiomGroup<Description> {
    
        protected List<SubClassOf> m_subClassOf=new ArrayList<SubClassOf>();
        /**
         * Two-member EquivalentClasses axioms, which may be folded into a complete Class frame.
         * Equivalences with any other member count go to m_equivalentClassesRest and always print
         * as standalone axioms.
         */
        protected List<EquivalentClasses> m_equivalentClassesTwoElements=new ArrayList<EquivalentClasses>();
        protected List<EquivalentClasses> m_equivalentClassesRest=new ArrayList<EquivalentClasses>();
        protected List<DisjointClasses> m_disjointClasses=new ArrayList<DisjointClasses>();
        /**
         * The first two-member equivalence pairing the lead class with an ObjectOneOf, in either
         * order, or null if none arrived. m_enumerationClass holds its named side.
         */
        protected EquivalentClasses m_enumerationOf;
        protected OWLClass m_enumerationClass;
        
        public DescriptionGroup() {
            // Do nothing.
        }
        
        @Override
        public void initialize(Description description) {
            super.initialize(description);
            m_subClassOf.clear();
            m_equivalentClassesTwoElements.clear();
            m_equivalentClassesRest.clear();
            m_disjointClasses.clear();
            m_enumerationOf=null;
            m_enumerationClass=null;
        }
        
        /**
         * Only the first qualifying enumeration is captured. A later one, or one whose named side
         * is not the lead object, is kept as an ordinary two-member equivalence. For example, with
         * lead A, the axiom {A, oneOf(a,b)} sets the enumeration, and a second {A, oneOf(c)} goes
         * to m_equivalentClassesTwoElements.
         */
        @Override
        protected void processAxiom(Axiom axiom) {
            if (axiom instanceof SubClassOf)
                m_subClassOf.add((SubClassOf)axiom);
            else if (axiom instanceof EquivalentClasses) {
                EquivalentClasses equivalentClasses=(EquivalentClasses)axiom;
                if (equivalentClasses.getDescriptions().size()==2) {
                    if (m_enumerationOf==null) {
                        Iterator<Description> iterator=equivalentClasses.getDescriptions().iterator();
                        Description description1=iterator.next();
                        Description description2=iterator.next();
                        if (description1 instanceof OWLClass && description2 instanceof ObjectOneOf && description1.equals(m_leadObject)) {
                            m_enumerationOf=equivalentClasses;
                            m_enumerationClass=(OWLClass)description1;
                        } else if (description1 instanceof ObjectOneOf && description2 instanceof OWLClass && description2.equals(m_leadObject)) {
                            m_enumerationOf=equivalentClasses;
                            m_enumerationClass=(OWLClass)description2;                            
                        } else
                            m_equivalentClassesTwoElements.add(equivalentClasses);
                    } else
                        m_equivalentClassesTwoElements.add(equivalentClasses);
                } else
                    m_equivalentClassesRest.add(equivalentClasses);
            }
            else if (axiom instanceof DisjointClasses)
                m_disjointClasses.add((DisjointClasses)axiom);
            else super.processAxiom(axiom);
        }
        
        /**
         * Chooses the output shape. With an enumeration, it writes EnumeratedClass and then every
         * subclass and equivalence axiom standalone. A named class with no SubClassOf and at least
         * one two-member equivalence becomes Class complete="true"; any other named class becomes
         * Class complete="false" listing its superclasses. A complex lead has no frame, so its
         * deprecation and annotations are not written. Disjointness axioms always follow
         * standalone.
         */
        @Override
        protected void flushGroup() {            
            if (m_enumerationOf!=null) { // Enumeration.
                m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","EnumeratedClass",true);
                m_xmlWriter.printAttributeURI("http://www.w3.org/2003/05/owl-xml#","name",m_enumerationClass.getURI());
                if (m_deprecated)
                    m_xmlWriter.printAttributeRaw("http://www.w3.org/2003/05/owl-xml#","deprecated","true");                                                
                printAnnotations();                
                // Finds the ObjectOneOf member of the captured enumeration, which processAxiom
                // ensured is one of its two members.
                ObjectOneOf enumeration=null;
                for (Iterator<Description> iterator=m_enumerationOf.getDescriptions().iterator();iterator.hasNext(); ) {
                    Description description=iterator.next();
                    if (description instanceof ObjectOneOf)
                        enumeration=(ObjectOneOf)description;
                    if (enumeration==null)
                        enumeration=(ObjectOneOf)iterator.next();
                }
                // Each enumerated individual becomes an owlx:Individual child carrying only its
                // name.
                for (Individual individual : enumeration.getIndividuals())
                    individual.accept(m_expressionPrinter);
                m_xmlWriter.closeLastTag();
                for (SubClassOf subClassOf : m_subClassOf)
                    printAxiom(subClassOf);
                for (EquivalentClasses equivalentClasses : m_equivalentClassesTwoElements)
                    printAxiom(equivalentClasses);
                for (EquivalentClasses equivalentClasses : m_equivalentClassesRest)
                    printAxiom(equivalentClasses);
            } else if (m_leadObject instanceof OWLClass) { // Named class.
                OWLClass namedClass=(OWLClass)m_leadObject;                
                // Example: lead A with only {A, B} gives Class A complete="true" with child B.
                // Adding A subClassOf C gives Class A complete="false" with child C, followed by a
                // standalone EquivalentClasses(A, B).
                if (m_subClassOf.isEmpty() && !m_equivalentClassesTwoElements.isEmpty()) {
                    m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","Class",true);
                    m_xmlWriter.printAttributeURI("http://www.w3.org/2003/05/owl-xml#","name",namedClass.getURI());
                    if (m_deprecated)
                        m_xmlWriter.printAttributeRaw("http://www.w3.org/2003/05/owl-xml#","deprecated","true");                    
                    m_xmlWriter.printAttributeRaw("http://www.w3.org/2003/05/owl-xml#","complete","true");
                    printAnnotations();
                    // Prints the member other than the lead: if the first member equals the lead
                    // the second is taken, otherwise the first is printed.
                    for (EquivalentClasses equivalentClasses : m_equivalentClassesTwoElements) {
                        Iterator<Description> iterator=equivalentClasses.getDescriptions().iterator();
                        Description description=iterator.next();
                        if (m_leadObject.equals(description))
                            description=iterator.next();
                        description.accept(m_expressionPrinter);                        
                    }                    
                    m_xmlWriter.closeLastTag();
                } else {
                    m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","Class",true);
                    m_xmlWriter.printAttributeURI("http://www.w3.org/2003/05/owl-xml#","name",namedClass.getURI());
                    if (m_deprecated)
                        m_xmlWriter.printAttributeRaw("http://www.w3.org/2003/05/owl-xml#","deprecated","true");                    
                    m_xmlWriter.printAttributeRaw("http://www.w3.org/2003/05/owl-xml#","complete","false");
                    printAnnotations();
                    for (SubClassOf subClassOf : m_subClassOf)
                        subClassOf.getSuperDescription().accept(m_expressionPrinter);
                    m_xmlWriter.closeLastTag();
                    for (EquivalentClasses equivalentClasses : m_equivalentClassesTwoElements)
                        printAxiom(equivalentClasses);
                }                
                // Equivalences with other than two members are never folded into a Class frame,
                // whichever branch was taken.
                for (EquivalentClasses equivalentClasses : m_equivalentClassesRest)
                    printAxiom(equivalentClasses);
            }
            else { // Complex class.
                for (SubClassOf subClassOf : m_subClassOf)
                    printAxiom(subClassOf);
                for (EquivalentClasses equivalentClasses : m_equivalentClassesTwoElements)
                    printAxiom(equivalentClasses);
                for (EquivalentClasses equivalentClasses : m_equivalentClassesRest)
                    printAxiom(equivalentClasses);
            }            
            // Written last in every branch, after the frame and the other axioms.
            for (DisjointClasses disjointClasses : m_disjointClasses)
                printAxiom(disjointClasses);            
        }
                
        /**
         * Writes a subclass axiom with both sides nested inside sub and super wrappers, used
         * wherever the axiom cannot become a child of a Class frame.
         */
        protected void printAxiom(SubClassOf subClassOf) {
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","SubClassOf",true);
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","sub",true);
            subClassOf.getSubDescription().accept(m_expressionPrinter);
            m_xmlWriter.closeLastTag();
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","super",true);
            subClassOf.getSuperDescription().accept(m_expressionPrinter);
            m_xmlWriter.closeLastTag();
            m_xmlWriter.closeLastTag();
        }
        
        /**
         * Prints every member as a nested expression in the collection's iteration order, the lead
         * included.
         */
        protected void printAxiom(EquivalentClasses equivalentClasses) {
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","EquivalentClasses",true);
            for (Description description : equivalentClasses.getDescriptions())
                description.accept(m_expressionPrinter);
            m_xmlWriter.closeLastTag();
        }
        
        protected void printAxiom(DisjointClasses disjointClasses) {
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","DisjointClasses",true);
            for (Description description : disjointClasses.getDescriptions())
                description.accept(m_expressionPrinter);
            m_xmlWriter.closeLastTag();
        }
        
    }
    
    /**
     * Collects axioms about one data property and writes them as a DatatypeProperty frame,
     * followed by standalone EquivalentProperties elements.
     */
    protected class DataPropertyGroup extends AxiomGroup<DataProperty> {
        
        /**
         * Set only by attribute code 1; any other attribute code on a data property is ignored.
         */
        protected boolean m_functional;
        protected List<SubDataPropertyOf> m_subDataPropertyOf=new ArrayList<SubDataPropertyOf>();
        protected List<EquivalentDataProperties> m_equivalentDataProperties=new ArrayList<EquivalentDataProperties>();
        protected List<DataPropertyDomain> m_dataPropertyDomain=new ArrayList<DataPropertyDomain>();
        protected List<DataPropertyRange> m_dataPropertyRange=new ArrayList<DataPropertyRange>();        
        
        public DataPropertyGroup() {
            // Do nothing.
        }

        @Override
        public void initialize(DataProperty leadObject) {
            super.initialize(leadObject);
            m_functional=false;
            m_subDataPropertyOf.clear();
            m_equivalentDataProperties.clear();
            m_dataPropertyDomain.clear();
            m_dataPropertyRange.clear();
        }

        @Override
        protected void processAxiom(Axiom axiom) {
            if (axiom instanceof DataPropertyAttribute) {
                DataPropertyAttribute propertyAttribute=(DataPropertyAttribute)axiom;
                // Attribute code 1 is functional.
                if (propertyAttribute.getAttribute()==1)
                    m_functional=true;
            } else if (axiom instanceof SubDataPropertyOf) {
                m_subDataPropertyOf.add((SubDataPropertyOf)axiom);
            } else if (axiom instanceof EquivalentDataProperties) {
                m_equivalentDataProperties.add((EquivalentDataProperties)axiom);
            } else if (axiom instanceof DataPropertyDomain) {
                m_dataPropertyDomain.add((DataPropertyDomain)axiom);
            } else if (axiom instanceof DataPropertyRange) {
                m_dataPropertyRange.add((DataPropertyRange)axiom);
            } else super.processAxiom(axiom);            
        }

        /**
         * Writes the attributes first (name, then deprecated, then functional), then annotations,
         * superProperty, domain and range children. For example, a functional property with domain
         * class C and range xsd:string gives functional="true", domain class="C" and range
         * datatype=the string type. Equivalences come after the frame is closed because they are
         * separate elements.
         */
        @Override
        protected void flushGroup() {
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","DatatypeProperty",true);
            m_xmlWriter.printAttributeURI("http://www.w3.org/2003/05/owl-xml#","name",m_leadObject.getURI());
            if (m_deprecated)
                m_xmlWriter.printAttributeRaw("http://www.w3.org/2003/05/owl-xml#","deprecated","true");
            if (m_functional)
                m_xmlWriter.printAttributeRaw("http://www.w3.org/2003/05/owl-xml#","functional","true");
            printAnnotations();
            for (SubDataPropertyOf subDataPropertyOf : m_subDataPropertyOf) {
                m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","superProperty",true);
                m_xmlWriter.printAttributeURI("http://www.w3.org/2003/05/owl-xml#","name",subDataPropertyOf.getSuperDataProperty().getURI());
                m_xmlWriter.closeLastTag();
            }
            for (DataPropertyDomain dataPropertyDomain : m_dataPropertyDomain) {
                m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","domain",true);
                // A named domain class becomes a class attribute on domain; a complex description
                // nests inside it instead.
                m_expressionPrinter.printDescription("http://www.w3.org/2003/05/owl-xml#","class",dataPropertyDomain.getDomain());
                m_xmlWriter.closeLastTag();
            }
            for (DataPropertyRange dataPropertyRange : m_dataPropertyRange) {
                m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","range",true);
                // A named datatype becomes a datatype attribute on range; other data ranges, such
                // as a one-of of literals, nest inside.
                m_expressionPrinter.printDataRange("http://www.w3.org/2003/05/owl-xml#","datatype",dataPropertyRange.getRange());
                m_xmlWriter.closeLastTag();
            }
            m_xmlWriter.closeLastTag();
            // Each equivalence axiom yields its own element listing all its properties, including
            // the lead property.
            for (EquivalentDataProperties equivalentDataProperties : m_equivalentDataProperties) {
                m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","EquivalentProperties",true);
                for (DataProperty dataProperty : equivalentDataProperties.getDataProperties())
                    dataProperty.accept(m_expressionPrinter);
                m_xmlWriter.closeLastTag();
            }
        }                
        
    }
    
    /**
     * Collects axioms about one object property and writes them as an ObjectProperty frame. It
     * handles the same kinds of axioms as the data property case, plus inverses and four
     * characteristic flags.
     */
    protected class ObjectPropertyGroup extends AxiomGroup<ObjectProperty> {
        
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
            // Do nothing.
        }
        
        @Override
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
        
        @Override
        protected void processAxiom(Axiom axiom) {
            if (axiom instanceof ObjectPropertyAttribute) {
                // Attribute codes: 1 functional, 2 inverse functional, 3 symmetric, 4 transitive.
                int attribute=((ObjectPropertyAttribute)axiom).getAttribute();
                if (attribute==1)
                    m_functional=true;
                else if (attribute==2)
                    m_inverseFunctional=true;
                else if (attribute==3)
                    m_symmetric=true;
                else if (attribute==4)
                    m_transitive=true;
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
            } else super.processAxiom(axiom);            
        }
        
        @Override
        protected void flushGroup() {
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","ObjectProperty",true);
            m_xmlWriter.printAttributeURI("http://www.w3.org/2003/05/owl-xml#","name",m_leadObject.getURI());
            if (m_deprecated)
                m_xmlWriter.printAttributeRaw("http://www.w3.org/2003/05/owl-xml#","deprecated","true");
            // Inverse attributes are numbered from the second onward. Three inverse axioms give
            // inverseOf, inverseOf2 and inverseOf3, each holding the URI of that axiom's second
            // property.
            int index=1;
            for (InverseObjectProperties iop : m_inverseObjectProperties) {
                m_xmlWriter.printAttributeURI("http://www.w3.org/2003/05/owl-xml#","inverseOf"+(index==1 ? "" : String.valueOf(index)),iop.getSecond().getURI());
                index++;
            }
            // Flags are printed as attributes before printAnnotations, because once a child
            // element opens no further attributes can follow.
            if (m_symmetric)
                m_xmlWriter.printAttributeRaw("http://www.w3.org/2003/05/owl-xml#","symmetric","true");
            if (m_transitive)
                m_xmlWriter.printAttributeRaw("http://www.w3.org/2003/05/owl-xml#","transitive","true");
            if (m_functional)
                m_xmlWriter.printAttributeRaw("http://www.w3.org/2003/05/owl-xml#","functional","true");
            if (m_inverseFunctional)
                m_xmlWriter.printAttributeRaw("http://www.w3.org/2003/05/owl-xml#","inverseFunctional","true");
            printAnnotations();
            for (SubObjectPropertyOf subDataPropertyOf : m_subObjectPropertyOf) {
                m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","superProperty",true);
                m_xmlWriter.printAttributeURI("http://www.w3.org/2003/05/owl-xml#","name",subDataPropertyOf.getSuperObjectProperty().getURI());
                m_xmlWriter.closeLastTag();
            }
            for (ObjectPropertyDomain objectPropertyDomain : m_objectPropertyDomain) {
                m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","domain",true);
                m_expressionPrinter.printDescription("http://www.w3.org/2003/05/owl-xml#","class",objectPropertyDomain.getDomain());
                m_xmlWriter.closeLastTag();
            }
            for (ObjectPropertyRange objectPropertyRange : m_objectPropertyRange) {
                m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","range",true);
                // Object property ranges are class descriptions, so they print like domains: a
                // class attribute for a named class, nested otherwise.
                m_expressionPrinter.printDescription("http://www.w3.org/2003/05/owl-xml#","class",objectPropertyRange.getRange());
                m_xmlWriter.closeLastTag();
            }
            m_xmlWriter.closeLastTag();
            for (EquivalentObjectProperties equivalentObjectProperties : m_equivalentObjectProperties) {
                m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","EquivalentProperties",true);
                for (ObjectProperty objectProperty : equivalentObjectProperties.getObjectProperties())
                    objectProperty.accept(m_expressionPrinter);
                m_xmlWriter.closeLastTag();
            }
        }
        
    }
    
    /**
     * Collects axioms about one individual: class memberships, property values grouped per
     * property, and sameness and difference axioms.
     */
    protected class IndividualGroup extends AxiomGroup<Individual> {

        protected List<ClassMember> m_classMember=new ArrayList<ClassMember>();
        /**
         * LinkedHashMap keeps properties in first-seen order, so the output follows the input
         * order. Each list holds every value asserted for that property.
         */
        protected Map<DataProperty,List<DataPropertyMember>> m_dataPropertyMembers=new LinkedHashMap<DataProperty,List<DataPropertyMember>>();
        protected Map<ObjectProperty,List<ObjectPropertyMember>> m_objectPropertyMembers=new LinkedHashMap<ObjectProperty,List<ObjectPropertyMember>>(); 
        protected List<SameIndividual> m_sameIndividual=new ArrayList<SameIndividual>();
        protected List<DifferentIndividuals> m_differentIndividuals=new ArrayList<DifferentIndividuals>();
        
        public IndividualGroup() {
            // Do nothing.
        }
        
        @Override
        public void initialize(Individual leadObject) {
            super.initialize(leadObject);
            m_classMember.clear();
            m_dataPropertyMembers.clear();
            m_objectPropertyMembers.clear();
            m_sameIndividual.clear();
            m_differentIndividuals.clear();
        }

        @Override
        protected void processAxiom(Axiom axiom) {
            if (axiom instanceof ClassMember) {
                m_classMember.add((ClassMember)axiom);
            } else if (axiom instanceof DataPropertyMember) {
                DataPropertyMember dataPropertyMember=(DataPropertyMember)axiom;
                addAxiom(dataPropertyMember.getDataProperty(),dataPropertyMember,m_dataPropertyMembers);
            } else if (axiom instanceof ObjectPropertyMember) {
                ObjectPropertyMember objectPropertyMember=(ObjectPropertyMember)axiom;
                addAxiom(objectPropertyMember.getObjectProperty(),objectPropertyMember,m_objectPropertyMembers);
            } else if (axiom instanceof SameIndividual) {
                m_sameIndividual.add((SameIndividual)axiom);
            } else if (axiom instanceof DifferentIndividuals) {
                m_differentIndividuals.add((DifferentIndividuals)axiom);
            } else super.processAxiom(axiom);            
        }
        
        /**
         * Appends entry to the list stored under property, creating a list on first use; being
         * generic, it serves both member maps. For example, two values of one data property end up
         * in one list and print as one DataPropertyValue with two DataValue children.
         */
        protected <K, V> void addAxiom(K property,V entry,Map<K, List<V>> map) {
            List<V> list=map.get(property);
            if (list==null) {
                list=new ArrayList<V>(3);
                map.put(property,list);
            }
            list.add(entry);
        }

        /**
         * Writes an Individual frame with type, data value and object value children, then writes
         * sameness and difference axioms as standalone elements after it.
         */
        @Override
        protected void flushGroup() {
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","Individual",true);
            m_xmlWriter.printAttributeURI("http://www.w3.org/2003/05/owl-xml#","name",m_leadObject.getURI());
            if (m_deprecated)
                m_xmlWriter.printAttributeRaw("http://www.w3.org/2003/05/owl-xml#","deprecated","true");
            printAnnotations();
            for (ClassMember classMember : m_classMember) {
                m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","type",true);
                // A named class of a membership becomes a name attribute on type, not a class
                // attribute as on domains; complex descriptions nest inside.
                m_expressionPrinter.printDescription("http://www.w3.org/2003/05/owl-xml#","name",classMember.getDescription());
                m_xmlWriter.closeLastTag();
            }
            for (Map.Entry<DataProperty,List<DataPropertyMember>> entry : m_dataPropertyMembers.entrySet()) {
                m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","DataPropertyValue",true);
                m_xmlWriter.printAttributeURI("http://www.w3.org/2003/05/owl-xml#","property",entry.getKey().getURI());
                for (DataPropertyMember member : entry.getValue())
                    m_expressionPrinter.printLiteralValue(member.getTargetValue());
                m_xmlWriter.closeLastTag();
            }
            for (Map.Entry<ObjectProperty,List<ObjectPropertyMember>> entry : m_objectPropertyMembers.entrySet()) {
                m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","ObjectPropertyValue",true);
                m_xmlWriter.printAttributeURI("http://www.w3.org/2003/05/owl-xml#","property",entry.getKey().getURI());
                for (ObjectPropertyMember member : entry.getValue())
                    member.getTargetIndividual().accept(m_expressionPrinter);
                m_xmlWriter.closeLastTag();
            }
            m_xmlWriter.closeLastTag(); // Individual.
            // These come after the Individual element is closed because they are axioms of their
            // own rather than children of the frame.
            for (SameIndividual sameIndividual : m_sameIndividual)
                printAxiom(sameIndividual);
            for (DifferentIndividuals differentIndividuals : m_differentIndividuals)
                printAxiom(differentIndividuals);
        }
        
        protected void printAxiom(SameIndividual sameIndividual) {
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","SameIndividual",true);
            for (Individual individual : sameIndividual.getIndividuals())
                individual.accept(m_expressionPrinter);
            m_xmlWriter.closeLastTag();
        }

        protected void printAxiom(DifferentIndividuals differentIndividuals) {
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","DifferentIndividuals",true);
            for (Individual individual : differentIndividuals.getIndividuals())
                individual.accept(m_expressionPrinter);
            m_xmlWriter.closeLastTag();
        }
        
    }
    
    /**
     * A datatype frame carries only name, arity, deprecated and annotations; every other axiom
     * about a datatype is dropped by the base processAxiom.
     */
    protected class DatatypeGroup extends AxiomGroup<Datatype> {
        
        protected DatatypeGroup() {
            // Do nothing.
        }

        @Override
        protected void flushGroup() {
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","Datatype",true);
            m_xmlWriter.printAttributeURI("http://www.w3.org/2003/05/owl-xml#","name",m_leadObject.getURI());
            // Arity is written only when it is not 1, so a binary datatype gets arity="2" and a
            // unary one gets no attribute.
            if (m_leadObject.getArity()!=1)
                m_xmlWriter.printAttributeRaw("http://www.w3.org/2003/05/owl-xml#","arity",String.valueOf(m_leadObject.getArity()));
            if (m_deprecated)
                m_xmlWriter.printAttributeRaw("http://www.w3.org/2003/05/owl-xml#","deprecated","true");
            printAnnotations();
            m_xmlWriter.closeLastTag();
        }
        
    }

    /**
     * An annotation property frame carries only name, deprecated and annotations.
     */
    protected class AnnotationPropertyGroup extends AxiomGroup<AnnotationProperty> {
        
        protected AnnotationPropertyGroup() {
            // Do nothing.
        } 

        @Override
        protected void flushGroup() {
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","AnnotationProperty",true);
            m_xmlWriter.printAttributeURI("http://www.w3.org/2003/05/owl-xml#","name",m_leadObject.getURI());
            if (m_deprecated)
                m_xmlWriter.printAttributeRaw("http://www.w3.org/2003/05/owl-xml#","deprecated","true");            
            printAnnotations();
            m_xmlWriter.closeLastTag();
        }
        
    }
    
    /**
     * Visitor that writes each expression as nested OWL XML, or as SWRL atoms for rule literals.
     * Every visit returns null and writes only through the writer. Each visit opens its element,
     * prints the children by recursing with this, and closes the element, so the XML nesting
     * follows the expression tree.
     */
    protected class ExpressionPrinter extends KAON2VisitorAdapter {

        @Override
        public Object visit(Variable variable) {
            // Rule variables print as ruleml:var with the variable name as text content.
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/11/ruleml#","var",false);            
            m_xmlWriter.printData(variable.getVariableName());
            m_xmlWriter.closeLastTag();
            return null;
        }
        
        @Override
        public Object visit(Constant constant) {            
            // Constant arguments of rule atoms print as DataValue elements, the same as asserted
            // data values.
            printLiteralValue(constant.getValue());
            return null;
        }

        @Override
        public Object visit(FunctionalTerm functionalTerm) {
            // Being unchecked, this ends the whole export; exportSource turns it into a
            // KAON2Exception.
            throw new UnsupportedFeatureException("Functional terms are not supported in OWL XML.");
        }

        @Override
        public Object visit(Literal literal) {
            // The predicate kind picks the atom element: classAtom, datarangeAtom,
            // individualPropertyAtom, datavaluedPropertyAtom, sameIndividualAtom or
            // differentIndividualsAtom. Any other predicate becomes builtinAtom for swrlb URIs and
            // predicateAtom otherwise. Property predicates go into a property attribute; class and
            // data range predicates are printed further down as the first child.
            Predicate predicate=literal.getPredicate();
            if (predicate instanceof Description) 
                m_xmlWriter.openTagIndent("http://www.w3.org/2003/11/swrlx#","classAtom",true);
            else if (predicate instanceof DataRange) {
                m_xmlWriter.openTagIndent("http://www.w3.org/2003/11/swrlx#","datarangeAtom",true);
                // A unary data range gets no arity attribute; a data range of arity 2 gets
                // arity="2".
                if (predicate.getArity()!=1)
                    m_xmlWriter.printAttributeRaw("http://www.w3.org/2003/11/swrlx#","arity",String.valueOf(predicate.getArity()));
            } else if (predicate instanceof ObjectProperty) {
                m_xmlWriter.openTagIndent("http://www.w3.org/2003/11/swrlx#","individualPropertyAtom",true);
                m_xmlWriter.printAttributeURI("http://www.w3.org/2003/11/swrlx#","property",((ObjectProperty)predicate).getURI());
            } else if (predicate instanceof DataProperty) {
                m_xmlWriter.openTagIndent("http://www.w3.org/2003/11/swrlx#","datavaluedPropertyAtom",true);
                m_xmlWriter.printAttributeURI("http://www.w3.org/2003/11/swrlx#","property",((DataProperty)predicate).getURI());
            } else if (KAON2Manager.factory().equal().equals(predicate))
                m_xmlWriter.openTagIndent("http://www.w3.org/2003/11/swrlx#","sameIndividualAtom",true);
            else if (KAON2Manager.factory().notEqual().equals(predicate))
                m_xmlWriter.openTagIndent("http://www.w3.org/2003/11/swrlx#","differentIndividualsAtom",true);
            else {
                // Literals of the internal evaluate and ifTrue predicates are rewritten by
                // SWRLBuiltIns.exportLiteral before the tag is chosen. predicate is refreshed so
                // that the builtin test, the URI and the arguments all come from the rewritten
                // literal.
                if (isEvaluateOrIfTrue(predicate)) {
                    literal=SWRLBuiltIns.exportLiteral(literal);
                    predicate=literal.getPredicate();
                }
                // Every predicate reaching this branch is treated as a NonOWLPredicate and is
                // identified by its URI.
                String predicateURI=((NonOWLPredicate)predicate).getURI();
                if (isBuiltIn(predicate)) {
                    m_xmlWriter.openTagIndent("http://www.w3.org/2003/11/swrlx#","builtinAtom",true);
                    m_xmlWriter.printAttributeURI("http://www.w3.org/2003/11/swrlx#","builtin",predicateURI);                    
                } else {
                    m_xmlWriter.openTagIndent("http://www.w3.org/2003/11/swrlx#","predicateAtom",true);
                    m_xmlWriter.printAttributeURI("http://www.w3.org/2003/11/swrlx#","predicate",predicateURI);
                }
            }
            // Printed after the other attributes and before any child, so positive="false" lands
            // on the atom element itself.
            if (!literal.isPositive())
                m_xmlWriter.printAttributeRaw("http://www.w3.org/2003/11/swrlx#","positive","false");
            
            // The class or data range goes in as the first child, ahead of the arguments. For
            // example, C(?x) gives classAtom containing Class C and then var x.
            if (predicate instanceof Description)
                ((Description)predicate).accept(this);
            else if (predicate instanceof DataRange)
                ((DataRange)predicate).accept(this);
            
            // Arguments follow in position order, each visited with this, so variables, constants
            // and individuals each get their own element.
            for (int i=0;i<literal.getArity();i++)
                literal.getArgument(i).accept(this);
                
            m_xmlWriter.closeLastTag();
            return null;
        }

        @Override
        public Object visit(Individual individual) {
            // Named entities print as elements carrying only a name attribute, used wherever an
            // entity appears nested rather than as an attribute.
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","Individual",true);
            m_xmlWriter.printAttributeURI("http://www.w3.org/2003/05/owl-xml#","name",individual.getURI());
            m_xmlWriter.closeLastTag();
            return null;
        }

        @Override
        public Object visit(DataProperty dataProperty) {
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","DatatypeProperty",true);
            m_xmlWriter.printAttributeURI("http://www.w3.org/2003/05/owl-xml#","name",dataProperty.getURI());
            m_xmlWriter.closeLastTag();
            return null;
        }

        @Override
        public Object visit(ObjectProperty objectProperty) {
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","ObjectProperty",true);
            m_xmlWriter.printAttributeURI("http://www.w3.org/2003/05/owl-xml#","name",objectProperty.getURI());
            m_xmlWriter.closeLastTag();
            return null;
        }

        @Override
        public Object visit(Datatype datatype) {
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","Datatype",true);
            m_xmlWriter.printAttributeURI("http://www.w3.org/2003/05/owl-xml#","name",datatype.getURI());
            m_xmlWriter.closeLastTag();
            return null;
        }

        @Override
        public Object visit(OWLClass owlClass) {
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","Class",true);
            m_xmlWriter.printAttributeURI("http://www.w3.org/2003/05/owl-xml#","name",owlClass.getURI());
            m_xmlWriter.closeLastTag();
            return null;
        }

        @Override
        public Object visit(DataNot dataNot) {
            // The complemented data range is always nested here, even when it is a named datatype.
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","ComplementOf",true);
            dataNot.getDataRange().accept(this);
            m_xmlWriter.closeLastTag();
            return null;
        }

        @Override
        public Object visit(DataOneOf dataOneOf) {
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","OneOf",true);
            // Each literal of the one-of becomes its own DataValue child.
            for (Object value : dataOneOf.getLiteralValues())
                printLiteralValue(value);
            m_xmlWriter.closeLastTag();            
            return null;
        }

        @Override
        public Object visit(DataAll dataAll) {
            // Several properties are numbered from the second onward: three properties give the
            // attributes property, property2 and property3.
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","DataRestriction",true);
            int index=1;
            for (DataProperty dataProperty : dataAll.getDataProperties()) {                
                m_xmlWriter.printAttributeURI("http://www.w3.org/2003/05/owl-xml#","property"+(index==1 ? "" : String.valueOf(index)),dataProperty.getURI());
                index++;
            }
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","allValuesFrom",true);
            // A named datatype becomes a datatype attribute on allValuesFrom; any other data range
            // nests inside it.
            printDataRange("http://www.w3.org/2003/05/owl-xml#","datatype",dataAll.getDataRange());
            m_xmlWriter.closeLastTag();
            m_xmlWriter.closeLastTag();
            return null;
        }

        @Override
        public Object visit(DataSome dataSome) {
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","DataRestriction",true);
            int index=1;
            for (DataProperty dataProperty : dataSome.getDataProperties()) {                
                m_xmlWriter.printAttributeURI("http://www.w3.org/2003/05/owl-xml#","property"+(index==1 ? "" : String.valueOf(index)),dataProperty.getURI());
                index++;
            }
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","someValuesFrom",true);
            printDataRange("http://www.w3.org/2003/05/owl-xml#","datatype",dataSome.getDataRange());
            m_xmlWriter.closeLastTag();
            m_xmlWriter.closeLastTag();
            return null;
        }

        @Override
        public Object visit(DataCardinality dataCardinality) {
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","DataRestriction",true);
            m_xmlWriter.printAttributeURI("http://www.w3.org/2003/05/owl-xml#","property",dataCardinality.getDataProperty().getURI());
            // Equal minimum and maximum give one cardinality element. Otherwise minCardinality
            // appears only when the minimum is above 0, and maxCardinality only when the maximum
            // is not Integer.MAX_VALUE, which counts as no upper bound. For example, 1 and 3 give
            // both elements, and 2 and MAX_VALUE give only minCardinality value="2".
            if (dataCardinality.getMinimumCardinality()==dataCardinality.getMaximumCardinality()) {
                m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","cardinality",true);
                m_xmlWriter.printAttributeRaw("http://www.w3.org/2003/05/owl-xml#","value",String.valueOf(dataCardinality.getMinimumCardinality()));
                m_xmlWriter.closeLastTag();
            } else {
                if (dataCardinality.getMinimumCardinality()>0) {
                    m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","minCardinality",true);
                    m_xmlWriter.printAttributeRaw("http://www.w3.org/2003/05/owl-xml#","value",String.valueOf(dataCardinality.getMinimumCardinality()));
                    m_xmlWriter.closeLastTag();
                }
                if (dataCardinality.getMaximumCardinality()!=Integer.MAX_VALUE) {
                    m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","maxCardinality",true);
                    m_xmlWriter.printAttributeRaw("http://www.w3.org/2003/05/owl-xml#","value",String.valueOf(dataCardinality.getMaximumCardinality()));
                    m_xmlWriter.closeLastTag();
                }
            }
            m_xmlWriter.closeLastTag();
            return null;
        }

        @Override
        public Object visit(DataHasValue dataHasValue) {
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","DataRestriction",true);
            m_xmlWriter.printAttributeURI("http://www.w3.org/2003/05/owl-xml#","property",dataHasValue.getDataProperty().getURI());
            // The restricted value nests inside hasValue as a DataValue element.
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","hasValue",true);
            printLiteralValue(dataHasValue.getLiteralValue());
            m_xmlWriter.closeLastTag();
            m_xmlWriter.closeLastTag();
            return null;
        }

        @Override
        public Object visit(ObjectAll objectAll) {
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","ObjectRestriction",true);
            m_xmlWriter.printAttributeURI("http://www.w3.org/2003/05/owl-xml#","property",objectAll.getObjectProperty().getURI());
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","allValuesFrom",true);
            // A named filler class becomes a class attribute on allValuesFrom; a complex filler
            // nests inside it.
            printDescription("http://www.w3.org/2003/05/owl-xml#","class",objectAll.getDescription());
            m_xmlWriter.closeLastTag();
            m_xmlWriter.closeLastTag();
            return null;
        }

        @Override
        public Object visit(ObjectSome objectSome) {
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","ObjectRestriction",true);
            m_xmlWriter.printAttributeURI("http://www.w3.org/2003/05/owl-xml#","property",objectSome.getObjectProperty().getURI());
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","someValuesFrom",true);
            // A named filler class becomes a class attribute on someValuesFrom; a complex filler
            // nests inside it.
            printDescription("http://www.w3.org/2003/05/owl-xml#","class",objectSome.getDescription());
            m_xmlWriter.closeLastTag();
            m_xmlWriter.closeLastTag();
            return null;
        }

        @Override
        public Object visit(ObjectCardinality objectCardinality) {
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","ObjectRestriction",true);
            m_xmlWriter.printAttributeURI("http://www.w3.org/2003/05/owl-xml#","property",objectCardinality.getObjectProperty().getURI());
            // Uses the same choice of elements as the data case, and adds the qualifying class to
            // each cardinality element unless it is owl:Thing. For example, exactly 2 of C gives
            // cardinality value="2" class="C", while exactly 2 of owl:Thing gives only value="2".
            if (objectCardinality.getMinimumCardinality()==objectCardinality.getMaximumCardinality()) {
                m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","cardinality",true);
                m_xmlWriter.printAttributeRaw("http://www.w3.org/2003/05/owl-xml#","value",String.valueOf(objectCardinality.getMinimumCardinality()));
                if (!isOWLThing(objectCardinality.getDescription()))
                    printDescription("http://www.w3.org/2003/05/owl-xml#","class",objectCardinality.getDescription());
                m_xmlWriter.closeLastTag();
            } else {
                if (objectCardinality.getMinimumCardinality()>0) {
                    m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","minCardinality",true);
                    m_xmlWriter.printAttributeRaw("http://www.w3.org/2003/05/owl-xml#","value",String.valueOf(objectCardinality.getMinimumCardinality()));
                    if (!isOWLThing(objectCardinality.getDescription()))
                        printDescription("http://www.w3.org/2003/05/owl-xml#","class",objectCardinality.getDescription());
                    m_xmlWriter.closeLastTag();
                }
                if (objectCardinality.getMaximumCardinality()!=Integer.MAX_VALUE) {
                    m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","maxCardinality",true);
                    m_xmlWriter.printAttributeRaw("http://www.w3.org/2003/05/owl-xml#","value",String.valueOf(objectCardinality.getMaximumCardinality()));
                    if (!isOWLThing(objectCardinality.getDescription()))
                        printDescription("http://www.w3.org/2003/05/owl-xml#","class",objectCardinality.getDescription());
                    m_xmlWriter.closeLastTag();
                }
            }
            m_xmlWriter.closeLastTag();
            return null;
        }

        @Override
        public Object visit(ObjectOneOf objectOneOf) {
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","OneOf",true);
            for (Individual individual : objectOneOf.getIndividuals())
                individual.accept(this);
            m_xmlWriter.closeLastTag();            
            return null;
        }

        @Override
        public Object visit(ObjectHasValue objectHasValue) {
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","ObjectRestriction",true);
            m_xmlWriter.printAttributeURI("http://www.w3.org/2003/05/owl-xml#","property",objectHasValue.getObjectProperty().getURI());
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","hasValue",true);
            // The individual goes into a name attribute on hasValue, unlike enumerations, where
            // individuals nest as elements.
            m_xmlWriter.printAttributeURI("http://www.w3.org/2003/05/owl-xml#","name",objectHasValue.getIndividual().getURI());
            m_xmlWriter.closeLastTag();
            m_xmlWriter.closeLastTag();
            return null;
        }

        @Override
        public Object visit(ObjectNot objectNot) {
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","ComplementOf",true);
            // The complemented description is always nested, even when it is a named class.
            objectNot.getDescription().accept(this);
            m_xmlWriter.closeLastTag();
            return null;
        }

        @Override
        public Object visit(ObjectOr objectOr) {
            // Each operand nests in the collection's iteration order; the same holds for
            // intersections below.
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","UnionOf",true);
            for (Description description : objectOr.getDescriptions())
                description.accept(this);
            m_xmlWriter.closeLastTag();
            return null;
        }

        @Override
        public Object visit(ObjectAnd objectAnd) {
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","IntersectionOf",true);
            for (Description description : objectAnd.getDescriptions())
                description.accept(this);
            m_xmlWriter.closeLastTag();
            return null;
        }
                
        /**
         * Used where a data range may appear as an attribute. A named datatype becomes an
         * attribute named dataRangeLocalName on the tag currently open; any other range nests as a
         * child. The receiving tag must still be open with no child printed yet.
         */
        public void printDataRange(String namespaceURI,String dataRangeLocalName,DataRange dataRange) {
            if (dataRange instanceof Datatype)
                m_xmlWriter.printAttributeURI(namespaceURI,dataRangeLocalName,((Datatype)dataRange).getURI());
            else dataRange.accept(this);
        }
        
        /**
         * Same scheme for class descriptions: a named class becomes an attribute on the open tag,
         * and anything else nests as an element.
         */
        public void printDescription(String namespaceURI,String descriptionLocalName,Description description) {
            if (description instanceof OWLClass) 
                m_xmlWriter.printAttributeURI(namespaceURI,descriptionLocalName,((OWLClass)description).getURI());
            else description.accept(this); 
        }
        
        /**
         * A language-tagged string gives DataValue xml:lang="fr" with the string as text when its
         * language is fr. Any other value gets a datatype attribute when DatatypeManager knows its
         * datatype, and text when DatatypeManager gives a string form. Either may be missing,
         * leaving an attribute-less or empty element.
         */
        public void printLiteralValue(Object value) {
            m_xmlWriter.openTagIndent("http://www.w3.org/2003/05/owl-xml#","DataValue",false);
            if (value instanceof StringWithLanguage) {
                StringWithLanguage string=(StringWithLanguage)value;
                m_xmlWriter.printAttributeRaw("xml:lang",string.getLanguage());
                m_xmlWriter.printData(string.getString());
            } else {
                String datatypeURI=DatatypeManager.getDatatypeURI(value);
                if (datatypeURI!=null)
                    m_xmlWriter.printAttributeURI("http://www.w3.org/2003/05/owl-xml#","datatype",datatypeURI);
                String stringRepresentation=DatatypeManager.toString(value);
                if (stringRepresentation!=null)
                    m_xmlWriter.printData(stringRepresentation);
            }
            m_xmlWriter.closeLastTag();            
        }
        
        /**
         * Recognizes the two internal predicates by exact URI match; a predicate that is not a
         * NonOWLPredicate always answers false.
         */
        protected boolean isEvaluateOrIfTrue(Predicate predicate) {
            if (predicate instanceof NonOWLPredicate) {
                String predicateURI=((NonOWLPredicate)predicate).getURI();
                return "http://kaon2.semanticweb.org/internal#evaluate".equals(predicateURI) || "http://kaon2.semanticweb.org/internal#ifTrue".equals(predicateURI);
            } else return false;
        }
        
        /**
         * A predicate counts as a builtin when its URI starts with the swrlb namespace; only
         * NonOWLPredicate instances can qualify.
         */
        protected boolean isBuiltIn(Predicate predicate) {
            if (predicate instanceof NonOWLPredicate)
                return ((NonOWLPredicate)predicate).getURI().startsWith("http://www.w3.org/2003/11/swrlb#");
            else return false;
        }
        
    }
    
    /**
     * Pre-pass visitor that registers a namespace prefix for each URI the output will use, and
     * records whether rules exist, while traversing every axiom. Entity URIs go to the
     * attribute-value namespaces, because they are written in attributes. Annotation property URIs
     * used as tag names go to the element namespaces.
     */
    protected class OntologyPreprocessor extends AxiomTraversalVisitor {
                
        @Override
        public Object visit(NonOWLPredicate nonOWLPredicate) {
            // Evaluate and ifTrue predicates are not collected themselves because the printer
            // rewrites them. Instead, a URI in the swrlb namespace is passed so that a prefix for
            // that namespace exists.
            if ("http://kaon2.semanticweb.org/internal#ifTrue".equals(nonOWLPredicate.getURI()) || "http://kaon2.semanticweb.org/internal#evaluate".equals(nonOWLPredicate.getURI()))
                m_xmlWriter.getNamespacesForAttributeValues().ensureNamespacePrefixExists("http://www.w3.org/2003/11/swrlb#dummy");
            else collect(nonOWLPredicate);
            return null;
        }

        @Override
        public Object visit(OWLClass owlClass) {
            // Named classes, datatypes, properties and individuals all appear as URI attribute
            // values, so each registers an attribute-value prefix.
            collect(owlClass);
            return null;
        }
        
        @Override
        public Object visit(Datatype datatype) {
            collect(datatype);
            return null;
        }

        @Override
        public Object visit(DataProperty dataProperty) {
            collect(dataProperty);
            return null;
        }

        @Override
        public Object visit(ObjectProperty objectProperty) {
            collect(objectProperty);
            return null;
        }

        @Override
        public Object visit(Annotation annotation) {
            AnnotationProperty annotationProperty=annotation.getAnnotationProperty();
            // Label and comment print under fixed owl-xml tags; any other property URI becomes a
            // tag name and so needs an element prefix. The superclass visit is not called, so the
            // annotation value itself is not traversed.
            if (!"http://www.w3.org/2000/01/rdf-schema#label".equals(annotationProperty.getURI()) && 
                !"http://www.w3.org/2000/01/rdf-schema#comment".equals(annotationProperty.getURI()))
                m_xmlWriter.getNamespacesForElements().ensureNamespacePrefixExists(annotationProperty.getURI());
            return null;
        }

        @Override
        public Object visit(AnnotationProperty annotationProperty) {
            // Label and comment are skipped here too; other annotation properties can appear as a
            // name attribute on their own frame and so need an attribute-value prefix.
            if (!"http://www.w3.org/2000/01/rdf-schema#label".equals(annotationProperty.getURI()) && 
                !"http://www.w3.org/2000/01/rdf-schema#comment".equals(annotationProperty.getURI()))
                collect(annotationProperty);
            return null;
        }

        @Override
        public Object visit(Individual individual) {
            collect(individual);
            return null;
        }
        
        @Override
        public Object visit(Rule rule) {
            // Marks the ontology as having rules and registers the ruleml and swrlx prefixes for
            // tags, then continues the default traversal so the predicates and terms of every atom
            // are also collected.
            m_hasRules=true;
            m_xmlWriter.getNamespacesForElements().ensureNamespacePrefixExists("http://www.w3.org/2003/11/ruleml#");
            m_xmlWriter.getNamespacesForElements().ensureNamespacePrefixExists("http://www.w3.org/2003/11/swrlx#");
            return super.visit(rule);
        }

        @Override
        public Object visit(ObjectCardinality objectCardinality) {
            // Mirrors the printer: the property is always registered, but an owl:Thing filler is
            // not, because the printer omits it.
            objectCardinality.getObjectProperty().accept(this);
            if (!isOWLThing(objectCardinality.getDescription()))
                objectCardinality.getDescription().accept(this);           
            return null;
        }
        
        @Override
        public Object visitLiteralValue(Object value) {
            // The datatype URI of a data value is written as the datatype attribute of DataValue,
            // so it needs an attribute-value prefix; values with no known datatype register
            // nothing.
            String datatypeURI=DatatypeManager.getDatatypeURI(value);
            if (datatypeURI!=null)
                m_xmlWriter.getNamespacesForAttributeValues().ensureNamespacePrefixExists(datatypeURI);            
            return null;
        }
        
        protected void collect(Entity entity) {
            // Registers the prefix in the table used for attribute values, where every entity URI
            // in the output is written.
            m_xmlWriter.getNamespacesForAttributeValues().ensureNamespacePrefixExists(entity.getURI());  
        }

    }
      
}
