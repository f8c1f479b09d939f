/*
 * Writes an ontology from an ExportSource as text in the OWL abstract syntax, making two passes
 * over the source's axioms. In the first pass, prepareExport walks every axiom with
 * OntologyPreprocessor so that each printed URI has a namespace prefix before the Namespace(...)
 * lines are written. In the second pass, each axiom goes to exportAxiom, which gathers consecutive
 * axioms sharing a lead object into one reusable AxiomGroup. That group's flushGroup prints a
 * combined frame such as Class(...), ObjectProperty(...) or Individual(...), plus any axioms that
 * cannot be folded into it. Formulas and SWRL rules bypass grouping and are printed at once by
 * ExpressionPrinter, which also renders every nested description, data range and literal. All
 * output passes through ExtendedPrintWriter, whose line-start and mark-line flags decide whether a
 * closing parenthesis stays on a frame's first line or moves to its own line.
 */
package org.semanticweb.kaon2.export.as;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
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
import org.semanticweb.kaon2.api.flogic.FMethodCall;
import org.semanticweb.kaon2.api.flogic.FMolecule;
import org.semanticweb.kaon2.api.logic.Conjunction;
import org.semanticweb.kaon2.api.logic.Constant;
import org.semanticweb.kaon2.api.logic.Disjunction;
import org.semanticweb.kaon2.api.logic.Equivalence;
import org.semanticweb.kaon2.api.logic.Exists;
import org.semanticweb.kaon2.api.logic.Forall;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.FunctionalTerm;
import org.semanticweb.kaon2.api.logic.Implication;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Negation;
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
import org.semanticweb.kaon2.api.owl.elements.OWLEntity;
import org.semanticweb.kaon2.api.owl.elements.ObjectAll;
import org.semanticweb.kaon2.api.owl.elements.ObjectAnd;
import org.semanticweb.kaon2.api.owl.elements.ObjectCardinality;
import org.semanticweb.kaon2.api.owl.elements.ObjectHasValue;
import org.semanticweb.kaon2.api.owl.elements.ObjectNot;
import org.semanticweb.kaon2.api.owl.elements.ObjectOneOf;
import org.semanticweb.kaon2.api.owl.elements.ObjectOr;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.api.owl.elements.ObjectSome;
import org.semanticweb.kaon2.apicore.owl.elements.DataHasValueCore;
import org.semanticweb.kaon2.export.ExportSource;
import org.semanticweb.kaon2.extensionapi.datatype.DatatypeManager;
import org.semanticweb.kaon2.util.AxiomTraversalVisitor;
import org.semanticweb.kaon2.util.ExportAxiomComparator;
import org.semanticweb.kaon2.util.InterruptFlag;
import org.semanticweb.kaon2.util.KAON2VisitorAdapter;
import org.semanticweb.kaon2.util.SWRLBuiltIns;

/**
 * Exports ontologies to their abstract syntax from <i>OWL: Syntax and Semantics</i>
 * and produces nicely formatted output.
 * 
 * <p>Multiple OWL axioms can be exported to one axiom of the abstract syntax, but
 * some axioms have to map to multiple abstract syntax axioms. This exporter
 * tries to find such groups and produce a nice presentation.
 */
public class AbstractSyntaxExporter {
    /**
     * A PrintWriter that keeps track of whether the output is at the start
     * of a line and whether a line break has been written since the last
     * call to setMarkLine().
     */
    protected static class ExtendedPrintWriter extends PrintWriter {
        /**
         * True right after println and false after any character write. It starts false, so
         * calling ensureAtLineStart before anything has been written adds a line break.
         */
        protected boolean m_atLineStart=false;
        /**
         * Set by every println and cleared only by setMarkLine, so it tells whether a frame opened
         * after setMarkLine has spread over more than one line.
         */
        protected boolean m_markLineChanged=false;

        public ExtendedPrintWriter(Writer out, boolean autoFlush) {
            // With autoFlush true, as the exporter's constructor passes it, PrintWriter flushes
            // the underlying writer on each println.
            super(out,autoFlush);
            }
        public void println() {
            // Both flags are set after super.println() returns, so however the superclass writes
            // the line separator, the writer ends up marked as being at a line start.
            super.println();
            m_atLineStart=true;
            m_markLineChanged=true;
            }
        public void ensureAtLineStart() {
            // Avoids blank lines: when the last output was already a line break, nothing is added.
            // Used before each indented clause so the clause starts on a fresh line whether or not
            // the header ended one.
            if (!m_atLineStart)
                println();
            }
        public void setMarkLine() {
            // Called by each flushGroup right before it prints a frame header; from then on
            // m_markLineChanged records whether any line break followed.
            m_markLineChanged=false;
            }
        public void ensureLineAtStartIfMarkLineChanged() {
            // Closes a frame neatly. If the frame stayed on one line, e.g. Class(a partial b c),
            // the closing ')' follows directly. If any clause went onto its own line, the ')'
            // moves to a new line, and no extra break is added when the writer is already at a
            // line start.
            if (m_markLineChanged)
                ensureAtLineStart();
            }
        public boolean markLinedChanged() {
            // Reports the mark-line flag without changing it.
            return m_markLineChanged;
            }
        public void write(int c) {
            // Single characters, as from print(char), arrive here; any character clears the
            // line-start flag.
            super.write(c);
            m_atLineStart=false;
            }
        /** Writes a portion of an array of characters.
          *
          *  @param  buf  A character array
          *  @param  off  Offset from which to start writing characters
          *  @param  len  Number of characters to write
          */
        public void write (char[] buf, int off, int len) {
            // print(char[]) arrives here through write(char[]); clearing the flag makes a later
            // ensureAtLineStart add the line break the text now needs.
            super.write(buf,off,len);
            m_atLineStart=false;
            }
        /** Writes a portion of a String.
          *
          *  @param  str  A String
          *  @param  off  Offset from which to start writing characters
          *  @param  len  Number of characters to write
          */
        public void write (String str, int off, int len) {
            // print(String) arrives here through write(String). So every printed string clears the
            // flag, including the text that println(String) writes before its line break.
            super.write(str,off,len);
            m_atLineStart=false;
            }
        }
    
    /**
     * Reference to the interrupt flag of the task calling this exporter.
     */
    protected final InterruptFlag m_interruptFlag;
    /**
     * Namespace mapping.
     */
    protected final Namespaces m_namespaces;

    /**
     * Very simple writing: when calling "print" or "println",
     * the text should appear exactly as it is.
     * 
     * We use a PrintWriter to achieve this.
     */
    protected ExtendedPrintWriter m_writer;

    /**
     * The current group it which we collect axioms to be output.
     */
    protected AxiomGroup<?> m_currentGroup;

    /**
     * Reusable group for the axioms of a particular description.
     */
    protected DescriptionGroup m_descriptionGroupInstance;
    /**
     * Reusable group for the axioms of a particular data property.
     */
    protected DataPropertyGroup m_dataPropertyGroupInstance;
    /**
     * Reusable group for the axioms of a particular object property.
     */
    protected ObjectPropertyGroup m_objectPropertyGroupInstance;
    /**
     * Reusable group for the axioms of a particular individual.
     */
    protected IndividualGroup m_individualGroupInstance;
    /**
     * Reusable group for the axioms of a particular datatype.
     */
    protected DatatypeGroup m_datatypeGroupInstance;
    /**
     * Reusable group for the axioms of a particular annotation property.
     */
    protected AnnotationPropertyGroup m_annotationPropertyGroupInstance;

    /**
     * This visitor will cause the corresponding expression to be printed to
     * the m_writer.
     */    
    protected ExpressionPrinter m_expressionPrinter;
    
    /**
     * The six group instances are created once and reused for every group of their kind. Only one
     * group is open at a time, and it is flushed before any instance is reinitialized, so one
     * instance per kind is enough.
     */
    public AbstractSyntaxExporter(InterruptFlag interruptFlag, Writer writer, String baseURI, Namespaces namespaces) {
        m_interruptFlag=interruptFlag;
        // Wraps the caller's writer. All output of the exporter and its inner classes goes through
        // this single ExtendedPrintWriter, so its line flags see every character.
        m_writer=new ExtendedPrintWriter(writer,true);
        m_namespaces=namespaces;
        
        m_descriptionGroupInstance=new DescriptionGroup();
        m_dataPropertyGroupInstance=new DataPropertyGroup();
        m_objectPropertyGroupInstance=new ObjectPropertyGroup();
        m_individualGroupInstance=new IndividualGroup();
        m_datatypeGroupInstance=new DatatypeGroup();
        m_annotationPropertyGroupInstance=new AnnotationPropertyGroup();

        m_expressionPrinter=new ExpressionPrinter();
        }
    
    /**
     * Exports all axioms of the source and any needed declarations.
     * @param source The source to be exported.
     * @throws KAON2Exception There was a problem extracting data from the source.
     * @throws InterruptedException The task has been interrupted.
     */
    public void exportSource(ExportSource source) throws KAON2Exception, InterruptedException {
        // startExport is paired with endExport in the outer finally, which runs even when an axiom
        // fails or the task is interrupted. clearState runs before endExport so that no group
        // keeps references to exported objects.
        try {
            source.startExport();
            
            // Fetched once and used twice: prepareExport registers prefixes for its keys, and
            // startOntology prints its entries as Annotation lines.
            Map<String,Set<String>> ontologyProperties=source.getOntologyProperties();

            // Must come before startOntology. The Namespace lines are written only once, from the
            // prefixes present at that moment, so a prefix added later would not be declared in
            // the output.
            prepareExport(source,ontologyProperties);
            
            startOntology(source.getOntologyURI(),ontologyProperties);
            // Second pass over the axioms, opened with true where prepareExport passes false.
            // exportAxiom merges only neighbouring axioms with equal lead objects, so the order
            // this iterator yields decides how axioms end up grouped.
            source.startAxiomIterator(true);
            try {
                while (source.hasMoreAxioms()) {
                    Axiom axiom=source.nextAxiom();
                    
                    exportAxiom(axiom);
                    
                    // Checked after each axiom, so an interrupt ends the export with
                    // InterruptedException between two axioms. The group open at that moment is
                    // never flushed, and endOntology is skipped.
                    m_interruptFlag.checkInterrupted();
                    }
                }
            finally {
                // Closes the iterator even when exportAxiom or the interrupt check throws.
                source.endAxiomIterator();
                }
            // Reached only if every axiom was exported. It flushes the last open group and closes
            // the Ontology( frame.
            endOntology();
            }
        finally {
            clearState();
            source.endExport();
            }
        }
    
    /**
     * Write all the prolog-like contents, e.g. namespaces and the
     * "Ontology(" part.
     * 
     * @param ontologyURI The URI of the ontology being exported.
     * @param ontologyProperties The internal representation of the ontology properties.
     */
    protected void startOntology(String ontologyURI, Map<String,Set<String>> ontologyProperties) {
        Iterator<String> iterator;
        // Print Namespaces.
        iterator = m_namespaces.prefixes();
        // The outer test only decides whether the blank separator line is printed: with no
        // prefixes, neither Namespace lines nor that blank line appear. Each prefix gives one line
        // of the form Namespace(prefix = <namespace>).
        if (iterator.hasNext()) {
            while (iterator.hasNext()) {
                String prefix = iterator.next();
                m_writer.print("Namespace(");
                m_writer.print(prefix);
                m_writer.print(" = <");
                m_writer.print(m_namespaces.getNamespaceForPrefix(prefix));
                m_writer.println(">)");
                }
            m_writer.println();
            }
        
        // Print "Ontology(".
        m_writer.print("Ontology(");
        // The ontology URI is printed like any other URI: abbreviated when printURIAsOWL accepts
        // the abbreviation, otherwise in angle brackets.
        printURIAsOWL(ontologyURI);
        m_writer.println();

        // Each value of each property becomes its own Annotation line, so a property with three
        // values gives three lines. Values go through printLiteralValue, so a plain string value
        // comes out quoted and escaped.
        for (Map.Entry<String,Set<String>> entry : ontologyProperties.entrySet()) {
            String key=entry.getKey();
            Set<String> values=entry.getValue();
            for (String element : values) {
                m_writer.print("    Annotation(");
                printURIAsOWL(key);
                m_writer.print(' ');
                m_expressionPrinter.printLiteralValue(element);
                m_writer.println(')');
                }
            }
        
        // Ends any unfinished line and then adds one blank line between the header and the first
        // axiom.
        m_writer.ensureAtLineStart();
        m_writer.println();
        
        // No group is open at the start, so the first exportAxiom call either creates a group or
        // prints a formula.
        m_currentGroup = null;
        }
    
    /**
     * Write the concluding parentheses after all the actual axioms
     * have been exported.
     */
    protected void endOntology() {
        // The last group is still open after the loop, because a group is flushed only when an
        // axiom with a different lead object arrives.
        if (m_currentGroup != null) {
            m_currentGroup.flushGroup();
            m_writer.ensureAtLineStart();
            m_writer.println();
            }
        m_writer.ensureAtLineStart();
        // This parenthesis closes the Ontology( opened in startOntology.
        m_writer.println(')');
        m_writer.flush();
        }
    
    /**
     * Clears the current group and all group instances so that no
     * references to the exported objects are kept.
     */
    protected void clearState() {
        // initialize(null) clears each instance's lists, maps and flags and drops its lead object.
        // After an export ends or fails, no exported object stays reachable through these
        // instances.
        m_currentGroup = null;
        m_descriptionGroupInstance.initialize(null);
        m_dataPropertyGroupInstance.initialize(null);
        m_objectPropertyGroupInstance.initialize(null);
        m_individualGroupInstance.initialize(null);
        m_datatypeGroupInstance.initialize(null);
        m_annotationPropertyGroupInstance.initialize(null);
        }
    
    /**
     * Exports one axiom and writes it using the m_writer.
     * It will call utility methods that group axioms using the current
     * axiom group if one exists. If necessary it creates a new group.
     * 
     * @param axiom The axiom to be exported.
     * @throws KAON2Exception There was a problem fetching the data for the axiom.
     */
    protected void exportAxiom(Axiom axiom) throws KAON2Exception {
        // Get the lead object in order to decide if a new group is
        // needed here.
        Object leadObject = axiom.accept(ExportAxiomComparator.LeadObjectVisitor.INSTANCE);
        
        // Should this axiom be added to the current group?
        if (m_currentGroup != null) {
            // Lead objects match when both are null or when they are equal. Two axioms whose lead
            // object is the same class A join one group. An axiom about A that comes after one
            // about B opens a second, separate group for A.
            Object currentObject = m_currentGroup.getLeadObject();
            if (leadObject == currentObject || (leadObject != null && leadObject.equals(currentObject))) {
                // The group only stores the axiom; nothing is printed until flushGroup.
                m_currentGroup.processAxiom(axiom);
                return;
                }
            
            // Different object, so we need a new group.
            m_currentGroup.flushGroup();
            // Cleared because the formula branch below opens no group. Leaving the flushed group
            // in place would let a later axiom be added to a group that has already been printed.
            m_currentGroup = null;
            m_writer.ensureAtLineStart();
            m_writer.println();
            }

        // Rule or other formula.
        if (axiom instanceof Formula) {
            // Formulas are printed at once and never grouped, and m_currentGroup stays null, so
            // the next axiom starts fresh. A rule that is not SWRL-shaped, or any other formula
            // kind, prints nothing, but the blank line below is still written.
            axiom.accept(m_expressionPrinter);
            m_writer.ensureAtLineStart();
            m_writer.println();
            }
        else {
            // Anything that is neither a formula nor an OWL axiom is rejected with KAON2Exception,
            // which aborts the whole export.
            if (axiom instanceof OWLAxiom == false)
                throw new KAON2Exception("Unknown axiom type '"+axiom+"'.");

            // Initialize the proper group instance.
            if (leadObject instanceof Description) {
                m_descriptionGroupInstance.initialize((Description)leadObject);
                m_currentGroup=m_descriptionGroupInstance;
                }
            else if (leadObject instanceof DataProperty) {
                m_dataPropertyGroupInstance.initialize((DataProperty)leadObject);
                m_currentGroup=m_dataPropertyGroupInstance;
                }
            else if (leadObject instanceof ObjectProperty) {
                m_objectPropertyGroupInstance.initialize((ObjectProperty)leadObject);
                m_currentGroup=m_objectPropertyGroupInstance;
                }
            else if (leadObject instanceof Individual) {
                m_individualGroupInstance.initialize((Individual)leadObject);
                m_currentGroup=m_individualGroupInstance;
                }
            else if (leadObject instanceof Datatype) {
                m_datatypeGroupInstance.initialize((Datatype)leadObject);
                m_currentGroup=m_datatypeGroupInstance;
                }
            else if (leadObject instanceof AnnotationProperty) {
                m_annotationPropertyGroupInstance.initialize((AnnotationProperty)leadObject);
                m_currentGroup=m_annotationPropertyGroupInstance;
                }
            else
                throw new IllegalStateException("Internal error: wrong type of the lead object.");

            // Add the current axiom to the current group.
            m_currentGroup.processAxiom(axiom);
            }
        }
    
    /**
     * Pre-process the whole ontology before exporting it, in order to gather
     * namespace prefixes so we can write the Namespace declarations.
     * 
     * @param source The source to be exported.
     * @param ontologyProperties The ontology properties found in the source.
     * @throws KAON2Exception A problem occured while fetching the data.
     * @throws InterruptedException The task has been interrupted.
     */
    protected void prepareExport(ExportSource source, Map<String,Set<String>> ontologyProperties) throws KAON2Exception, InterruptedException {
        // Ontology property URIs are registered first, because startOntology prints them as
        // annotation property names.
        Iterator<String> iterator=ontologyProperties.keySet().iterator();
        while (iterator.hasNext()) {
            String uri=iterator.next();
            m_namespaces.ensureNamespacePrefixExists(uri);
            }
        
        // A new preprocessor is created for each export; it holds no fields of its own and writes
        // only to m_namespaces.
        OntologyPreprocessor ontologyPreprocessor=new OntologyPreprocessor();
        // First pass over the same source whose axioms exportSource later prints.
        source.startAxiomIterator(false);
        try {
            while (source.hasMoreAxioms()) {
                Axiom axiom=source.nextAxiom();
                axiom.accept(ontologyPreprocessor);
                // Interrupts are honoured here too, so a long preparation can be cancelled before
                // the ontology header is written.
                m_interruptFlag.checkInterrupted();
                }
            }
        finally {
            source.endAxiomIterator();
            }
        }

    /**
     * Pre-processes an ontology before exporting it to gather the namespace mappings needed.
     */
    protected class OntologyPreprocessor extends AxiomTraversalVisitor {
        /**
         * evaluate and ifTrue literals are printed as builtin(...) by printSWRLLiteral. For them,
         * a URI inside the swrlb namespace is registered instead of the internal URI.
         */
        public Object visit(NonOWLPredicate predicate) {
            // evaluate and ifTrue are exported as SWRL built-ins.
            if ("http://kaon2.semanticweb.org/internal#ifTrue".equals(predicate.getURI()) || "http://kaon2.semanticweb.org/internal#evaluate".equals(predicate.getURI()))
                m_namespaces.ensureNamespacePrefixExists("http://www.w3.org/2003/11/swrlb#dummy");
            else
                collect(predicate);
            return null;
            }
        public Object visit(OWLClass oclass) {
            collect(oclass);
            return null;
            }
        public Object visit(Datatype datatype) {
            collect(datatype);
            return null;
            }
        public Object visit(DataProperty dataProperty) {
            collect(dataProperty);
            return null;
            }
        public Object visit(ObjectProperty objectProperty) {
            collect(objectProperty);
            return null;
            }
        public Object visit(AnnotationProperty annotationProperty) {
            collect(annotationProperty);
            return null;
            }
        public Object visit(Individual individual) {
            collect(individual);
            return null;
            }
        /**
         * Mirrors ExpressionPrinter, which leaves out an owl:Thing filler, so no prefix is created
         * just for a filler that is never printed.
         */
        public Object visit(ObjectCardinality objectCardinality) {
            objectCardinality.getObjectProperty().accept(this);
            if (!isOWLThing(objectCardinality.getDescription()))
                objectCardinality.getDescription().accept(this);
            return null;
            }
        /**
         * Called for literal values. A datatype URI is registered because printLiteralValue may
         * append ^^ and the datatype; when DatatypeManager gives null, nothing is registered.
         */
        public Object visitLiteralValue(Object literalValue) {
            String datatypeURI=DatatypeManager.getDatatypeURI(literalValue);
            if (datatypeURI!=null)
                m_namespaces.ensureNamespacePrefixExists(datatypeURI);
            return null;
            }
        /**
         * Every entity kind visited above ends up here, and only its URI is used.
         */
        protected void collect(Entity entity) {
            m_namespaces.ensureNamespacePrefixExists(entity.getURI());
            }
        }
    
    /**
     * AxiomGroup is an abstract group of axioms that share some property
     * that they are exported using a single abstract syntax axiom.
     * Individual AxiomGroup implementations then define what the shared
     * property is and how to output the whole group.
     */
    protected abstract class AxiomGroup<T> {
        /**
         * Shared by all axioms in the group; exportAxiom compares it with equals to decide whether
         * an incoming axiom belongs here.
         */
        protected T m_leadObject;
        /**
         * Set by any Deprecation axiom; several Deprecation axioms still yield a single Deprecated
         * keyword.
         */
        protected boolean m_deprecated;
        /**
         * Annotations are kept in arrival order and printed in that order by printAnnotations.
         */
        protected List<Annotation> m_annotations;

        public AxiomGroup() {
            // The list is created once and cleared by initialize, so reusing a group instance
            // allocates no new list.
            m_annotations=new ArrayList<Annotation>();
            }
        
        /**
         * Clear the fields as a way of initialization.
         * @param leadObject The object that is common to all axioms in the group.
         */
        public void initialize(T leadObject) {
            // Subclasses extend this and call it before clearing their own fields. clearState
            // passes null.
            m_leadObject=leadObject;
            m_deprecated=false;
            m_annotations.clear();
            }
        
        /** 
         * @return The object that is common to all axioms in the group.
         */
        public T getLeadObject() {
            return m_leadObject;
            }
        
        /**
         * Records an axiom for output when the group is flushed.
         * @param axiom An axiom whose common object matches this group.
         */
        protected void processAxiom(Axiom axiom) {
            // Fallback for subclasses: only Deprecation and Annotation are recorded. Any other
            // axiom type that reaches here produces no output.
            if (axiom instanceof Deprecation)
                m_deprecated=true;
            else if (axiom instanceof Annotation)
                m_annotations.add((Annotation)axiom);
            }

        /**
         * Print out annotations
         */
        protected void printAnnotations() {
            // Each annotation becomes an indented annotation(property value) clause on its own
            // line. That line break makes ensureLineAtStartIfMarkLineChanged put the frame's
            // closing ')' on a new line.
            Iterator<Annotation> iterator=m_annotations.iterator();
            while (iterator.hasNext()) {
                Annotation annotation=iterator.next();
                
                m_writer.ensureAtLineStart();
                m_writer.print("    annotation(");
                printEntityAsOWL(annotation.getAnnotationProperty());
                m_writer.print(' ');
                m_expressionPrinter.printLiteralValue(annotation.getAnnotationValue());
                m_writer.print(')');
                }
            }

        /**
         * Produce the abstract syntax statements for this group.
         */
        protected abstract void flushGroup();
        }
    
    /**
     * Holds axioms organized around a common Description object.
     */
    protected class DescriptionGroup extends AxiomGroup<Description> {
        /**
         * Each SubClassOf routed to this group; for a named class, their super descriptions can be
         * folded into a partial Class frame.
         */
        protected List<SubClassOf> m_subClassOf;
        /**
         * Equivalences with exactly two descriptions, which can be folded into a complete Class
         * frame as the description other than the lead.
         */
        protected List<EquivalentClasses> m_equivalentClassesTwoElements;
        /**
         * Equivalences with any other number of descriptions; they are always printed as separate
         * EquivalentClasses axioms.
         */
        protected List<EquivalentClasses> m_equivalentClassesRest;
        protected List<DisjointClasses> m_disjointClasses;
        
        /**
         * The first two-element equivalence that pairs the lead class with a oneOf; it becomes an
         * EnumeratedClass frame. Null when there is none.
         */
        protected EquivalentClasses m_enumerationOf;
        /**
         * The named-class side of m_enumerationOf, which equals the lead object.
         */
        protected OWLClass m_enumerationClass;
        
        public DescriptionGroup() {
            super();
            m_subClassOf=new ArrayList<SubClassOf>();
            m_equivalentClassesTwoElements=new ArrayList<EquivalentClasses>();
            m_equivalentClassesRest=new ArrayList<EquivalentClasses>();
            m_disjointClasses=new ArrayList<DisjointClasses>();
            }

        public void initialize(Description leadObject) {
            super.initialize(leadObject);

            // Clear the collections.
            m_subClassOf.clear();
            m_equivalentClassesTwoElements.clear();
            m_equivalentClassesRest.clear();
            m_disjointClasses.clear();

            m_enumerationOf=null;
            m_enumerationClass=null;
            }

        /**
         * Sorts each axiom into one of the lists so flushGroup can choose a frame; axioms of other
         * types go to the base class.
         */
        protected void processAxiom(Axiom axiom) {
            if (axiom instanceof SubClassOf)
                m_subClassOf.add((SubClassOf)axiom);
            else if (axiom instanceof EquivalentClasses) {
                EquivalentClasses equivalentClasses=(EquivalentClasses)axiom;
                
                // Only two-element equivalences are candidates, either for the enumeration or for
                // the complete Class frame.
                if (equivalentClasses.getDescriptions().size()==2) {
                    // Check if there is a CE of Enum type
                    if (m_enumerationOf==null) {
                        Iterator<Description> iterator;
                        Description description1;
                        Description description2;
                        // The collection's order is not relied on: both orders, class first or
                        // oneOf first, are checked, and the class must equal the lead object. With
                        // lead A, {A, oneOf(a b)} matches, while {B, oneOf(a b)} does not.
                        iterator=equivalentClasses.getDescriptions().iterator();
                        description1=iterator.next();
                        description2=iterator.next();
                        
                        if (description1 instanceof OWLClass && description2 instanceof ObjectOneOf && description1.equals(m_leadObject)) {
                            m_enumerationOf=equivalentClasses;
                            m_enumerationClass=(OWLClass)description1;
                            }
                        else if (description1 instanceof ObjectOneOf && description2 instanceof OWLClass && description2.equals(m_leadObject)) {
                            m_enumerationOf=equivalentClasses;
                            m_enumerationClass=(OWLClass)description2;
                            }
                        else
                            m_equivalentClassesTwoElements.add(equivalentClasses);
                        }
                    else
                        m_equivalentClassesTwoElements.add(equivalentClasses);
                    }
                else
                    m_equivalentClassesRest.add(equivalentClasses);
                }
            else if (axiom instanceof DisjointClasses)
                m_disjointClasses.add((DisjointClasses)axiom);
            else
                super.processAxiom(axiom);
            }

        /**
         * Picks one of three layouts: an EnumeratedClass frame when an enumeration was found, a
         * Class frame for a named class, or only standalone axioms for a complex description. In
         * all three cases, DisjointClasses axioms are printed last as standalone axioms.
         */
        protected void flushGroup() {
            if (m_enumerationOf!=null) {
                // Enumeration layout: EnumeratedClass(A Deprecated a b c) lists the oneOf's
                // individuals, followed by any annotations.
                m_writer.setMarkLine();
                m_writer.print("EnumeratedClass(");
                printEntityAsOWL(m_enumerationClass);
                if (m_deprecated)
                    m_writer.print(" Deprecated");
                
                Description description;
                ObjectOneOf objectOneOf=null;
                Iterator<Description> iterator=m_enumerationOf.getDescriptions().iterator();
                // The oneOf is located again on whichever side it sits, since processAxiom
                // accepted both orders.
                description=iterator.next();
                if (description instanceof ObjectOneOf)
                    objectOneOf=(ObjectOneOf)description;
                else
                    objectOneOf=(ObjectOneOf)iterator.next();
                Iterator<Individual> individualIterator=objectOneOf.getIndividuals().iterator();
                while (individualIterator.hasNext()) {
                    Individual individual=individualIterator.next();
                    m_writer.print(' ');
                    individual.accept(m_expressionPrinter);
                    }
                
                // Annotations go inside the EnumeratedClass frame. The SubClassOf and remaining
                // EquivalentClasses axioms printed after its ')' are standalone, so a class can
                // get both an enumeration frame and, for example, a separate SubClassOf(A B).
                printAnnotations();
                m_writer.ensureLineAtStartIfMarkLineChanged();
                m_writer.println(')');

                // output other stuff
                for (SubClassOf classOf : m_subClassOf)
                    printAxiom(classOf);
                for (EquivalentClasses classes : m_equivalentClassesTwoElements)
                    printAxiom(classes);
                for (EquivalentClasses classes : m_equivalentClassesRest)
                    printAxiom(classes);
                }
            else if (m_leadObject instanceof OWLClass) {
                // Named class: the complete frame is used only when there is no SubClassOf and at
                // least one two-element equivalence. A complete frame lists only descriptions
                // equal to the class, so superclasses would have no place in it; otherwise the
                // partial frame is used.
                OWLClass clas=(OWLClass)m_leadObject;
                if (m_subClassOf.isEmpty() && !m_equivalentClassesTwoElements.isEmpty()) {
                    // Complete layout: Class(A complete D1 D2), where each Di is the side of a
                    // two-element equivalence that is not A.
                    m_writer.setMarkLine();
                    m_writer.print("Class(");
                    printEntityAsOWL(clas);
                    if (m_deprecated)
                        m_writer.print(" Deprecated");
                    m_writer.print(" complete");

                    Iterator<EquivalentClasses> iterator;
                    
                    if (containsOnlyOWLClasses(m_subClassOf)) {
                        iterator=m_equivalentClassesTwoElements.iterator();
                        while (iterator.hasNext()) {
                            EquivalentClasses classes=iterator.next();
                            Iterator<Description> iterator2=classes.getDescriptions().iterator();
                            Description description1=iterator2.next();
                            // Of the two descriptions, the one equal to the lead class is skipped.
                            // For {A, B} with lead A, B is printed whichever order the collection
                            // yields.
                            if (m_leadObject.equals(description1)) {
                                description1=iterator2.next();
                                }

                            m_writer.print(' ');
                            description1.accept(m_expressionPrinter);
                            }
                        }
                    else {
                        iterator=m_equivalentClassesTwoElements.iterator();
                        while (iterator.hasNext()) {
                            EquivalentClasses classes=iterator.next();
                            Iterator<Description> iterator2=classes.getDescriptions().iterator();
                            Description description1=iterator2.next();
                            if (m_leadObject.equals(description1)) {
                                description1=iterator2.next();
                                }

                            m_writer.ensureAtLineStart();
                            m_writer.print("    ");
                            description1.accept(m_expressionPrinter);
                            }
                        }

                    // Annotations follow the listed descriptions inside the frame.
                    printAnnotations();
                    m_writer.ensureLineAtStartIfMarkLineChanged();
                    m_writer.println(')');
                    }
                else {
                    // Partial layout. It is also used when there are neither SubClassOf axioms nor
                    // two-element equivalences, e.g. a class with only a Deprecation or a
                    // DisjointClasses. It then prints just Class(A partial) or Class(A Deprecated
                    // partial), which still names the class in the output.
                    m_writer.setMarkLine();
                    m_writer.print("Class(");
                    printEntityAsOWL(clas);
                    if (m_deprecated)
                        m_writer.print(" Deprecated");
                    m_writer.print(" partial");
                    Iterator<SubClassOf> iterator;
                    // Superclass descriptions share the header line when all of them are named
                    // classes, e.g. Class(A partial B C). If any is complex, each superclass goes
                    // on its own indented line, and the closing ')' on a line of its own.
                    if (containsOnlyOWLClasses(m_subClassOf)) {
                        iterator=m_subClassOf.iterator();
                        while (iterator.hasNext()) {
                            SubClassOf classOf=iterator.next();
                            m_writer.print(' ');
                            classOf.getSuperDescription().accept(m_expressionPrinter);
                            }
                        }
                    else {
                        iterator=m_subClassOf.iterator();
                        while (iterator.hasNext()) {
                            SubClassOf classOf=iterator.next();
                            m_writer.ensureAtLineStart();
                            m_writer.print("    ");
                            classOf.getSuperDescription().accept(m_expressionPrinter);
                            }
                        }
                    
                    // In this layout two-element equivalences cannot join the partial frame, so
                    // each is written after its ')' as a standalone EquivalentClasses axiom.
                    printAnnotations();
                    m_writer.ensureLineAtStartIfMarkLineChanged();
                    m_writer.println(')');

                    // print equivalent classes
                    for (EquivalentClasses classes : m_equivalentClassesTwoElements)
                        printAxiom(classes);
                    }

                // output other stuff
                Iterator<EquivalentClasses> iterator=m_equivalentClassesRest.iterator();
                // Equivalences with other than two descriptions are printed after the frame in
                // both named-class layouts.
                while (iterator.hasNext()) {
                    EquivalentClasses classes=iterator.next();
                    printAxiom(classes);
                    }
                }
            else {
                // Lead object is a complex description: no frame is written, only standalone
                // SubClassOf and EquivalentClasses axioms in list order.
                for (SubClassOf classOf : m_subClassOf)
                    printAxiom(classOf);
                for (EquivalentClasses classes : m_equivalentClassesTwoElements)
                    printAxiom(classes);
                for (EquivalentClasses classes : m_equivalentClassesRest)
                    printAxiom(classes);
                }
            // print the disjoint class axioms                
            Iterator<DisjointClasses> iterator=m_disjointClasses.iterator();
            // Disjointness always prints as separate DisjointClasses axioms, after everything else
            // in the group.
            while (iterator.hasNext()) {
                DisjointClasses classes=iterator.next();
                printAxiom(classes);
                }
            }
        
        /**
         * Two layouts: SubClassOf(A B) on one line when both sides are named classes; otherwise
         * SubClassOf( followed by each side on its own indented line and ')' on a line of its own.
         */
        protected void printAxiom(SubClassOf axiom) {
            m_writer.setMarkLine();
            m_writer.print("SubClassOf(");
            if (axiom.getSubDescription() instanceof OWLClass && axiom.getSuperDescription() instanceof OWLClass) {
                // Print on one line.
                axiom.getSubDescription().accept(m_expressionPrinter);
                m_writer.print(' ');
                axiom.getSuperDescription().accept(m_expressionPrinter);
                }
            else {
                m_writer.println();
                m_writer.print("    ");
                axiom.getSubDescription().accept(m_expressionPrinter);
                m_writer.println();
                m_writer.print("    ");
                axiom.getSuperDescription().accept(m_expressionPrinter);
                m_writer.println();
                }
            m_writer.println(')');
            }

        /**
         * Same choice between one line and one description per line as for SubClassOf, but over
         * all descriptions of the axiom. In the multi-line case, the first ensureAtLineStart
         * breaks the line after EquivalentClasses(, which also moves the closing ')' down.
         */
        protected void printAxiom(EquivalentClasses axiom) {
            m_writer.setMarkLine();
            m_writer.print("EquivalentClasses(");
            if (containsOnlyOWLClasses(axiom.getDescriptions())) {
                boolean first=true;
                Iterator<Description> iterator=axiom.getDescriptions().iterator();
                while (iterator.hasNext()) {
                    Description description=iterator.next();
                    if (first)
                        first=false;
                    else
                        m_writer.print(' ');
                    description.accept(m_expressionPrinter);
                    }
                }
            else {
                Iterator<Description> iterator=axiom.getDescriptions().iterator();
                while (iterator.hasNext()) {
                    Description description=iterator.next();
                    m_writer.ensureAtLineStart();
                    m_writer.print("    ");
                    description.accept(m_expressionPrinter);
                    }
                }
            m_writer.ensureLineAtStartIfMarkLineChanged();
            m_writer.println(')');            
            }

        /**
         * Formatted exactly like printAxiom(EquivalentClasses), under the DisjointClasses keyword.
         */
        protected void printAxiom(DisjointClasses axiom) {
            m_writer.setMarkLine();
            m_writer.print("DisjointClasses(");
            if (containsOnlyOWLClasses(axiom.getDescriptions())) {
                boolean first=true;
                Iterator<Description> iterator=axiom.getDescriptions().iterator();
                while (iterator.hasNext()) {
                    Description description=iterator.next();
                    if (first)
                        first=false;
                    else
                        m_writer.print(' ');
                    description.accept(m_expressionPrinter);
                    }
                }
            else {
                Iterator<Description> iterator=axiom.getDescriptions().iterator();
                while (iterator.hasNext()) {
                    Description description=iterator.next();
                    m_writer.ensureAtLineStart();
                    m_writer.print("    ");
                    description.accept(m_expressionPrinter);
                    }
                }
            m_writer.ensureLineAtStartIfMarkLineChanged();
            m_writer.println(')');            
            }
        
        /**
         * Only super descriptions are checked; an empty list yields true.
         */
        protected boolean containsOnlyOWLClasses(List<SubClassOf> subClassOf) {
            Iterator<SubClassOf> iterator=subClassOf.iterator();
            while (iterator.hasNext()) {
                SubClassOf axiom=iterator.next();
                if (axiom.getSuperDescription() instanceof OWLClass == false)
                    return false;
                }
            return true;
            }
        
        /**
         * True when every description is a named class, and also for an empty collection.
         */
        protected boolean containsOnlyOWLClasses(Collection<? extends Description> descriptions) {
            Iterator<? extends Description> iterator=descriptions.iterator();
            while (iterator.hasNext()) {
                Description description=iterator.next();
                if (description instanceof OWLClass == false)
                    return false;
                }
            return true;
            }
        }
    
    /**
     * Holds axioms organized around a common DataProperty object.
     */
    protected class DataPropertyGroup extends AxiomGroup<DataProperty> {
        /**
         * Set by a DataPropertyAttribute with code 1.
         */
        protected boolean m_functional;
        /**
         * Each list keeps its axioms in arrival order; they are printed as indented clauses in the
         * order super, domain, range.
         */
        protected List<SubDataPropertyOf> m_subDataPropertyOf;
        protected List<EquivalentDataProperties> m_equivalentDataProperties;
        protected List<DataPropertyDomain> m_dataPropertyDomain;
        protected List<DataPropertyRange> m_dataPropertyRange;
        
        public DataPropertyGroup() {
            super();
            m_subDataPropertyOf=new ArrayList<SubDataPropertyOf>();
            m_equivalentDataProperties=new ArrayList<EquivalentDataProperties>();
            m_dataPropertyDomain=new ArrayList<DataPropertyDomain>();
            m_dataPropertyRange=new ArrayList<DataPropertyRange>();
            }
        
        public void initialize(DataProperty leadObject) {
            super.initialize(leadObject);
            m_functional=false;

            // Clear the collections.
            m_subDataPropertyOf.clear();
            m_equivalentDataProperties.clear();
            m_dataPropertyDomain.clear();
            m_dataPropertyRange.clear();
            }

        /**
         * Attribute codes other than 1 are read but leave no trace in the output.
         */
        protected void processAxiom(Axiom axiom) {
            if (axiom instanceof DataPropertyAttribute) {
                DataPropertyAttribute attribute=(DataPropertyAttribute)axiom;
                // 1 marks a functional data property
                if (attribute.getAttribute()==1)
                    m_functional=true;
                }
            else if (axiom instanceof SubDataPropertyOf)
                m_subDataPropertyOf.add((SubDataPropertyOf)axiom);
            else if (axiom instanceof EquivalentDataProperties)
                m_equivalentDataProperties.add((EquivalentDataProperties)axiom);
            else if (axiom instanceof DataPropertyDomain)
                m_dataPropertyDomain.add((DataPropertyDomain)axiom);
            else if (axiom instanceof DataPropertyRange)
                m_dataPropertyRange.add((DataPropertyRange)axiom);
            else
                super.processAxiom(axiom);
            }

        /**
         * Prints DatatypeProperty(p Deprecated Functional) with indented super(...), domain(...)
         * and range(...) clauses and annotations. With no clauses the whole frame stays on one
         * line, e.g. DatatypeProperty(p Functional).
         */
        protected void flushGroup() {
            m_writer.setMarkLine();
            m_writer.print("DatatypeProperty(");
            printEntityAsOWL(m_leadObject);
            if (m_deprecated)
                m_writer.print(" Deprecated");
            if (m_functional)
                m_writer.print(" Functional");
            
            Iterator<SubDataPropertyOf> subDataPropertyIteraftor=m_subDataPropertyOf.iterator();
            while (subDataPropertyIteraftor.hasNext()) {
                SubDataPropertyOf subDataProperty=subDataPropertyIteraftor.next();
                m_writer.ensureAtLineStart();
                m_writer.print("    super(");
                printEntityAsOWL(subDataProperty.getSuperDataProperty());
                m_writer.print(')');
                }
            Iterator<DataPropertyDomain> iterator2=m_dataPropertyDomain.iterator();
            while (iterator2.hasNext()) {
                DataPropertyDomain domain=iterator2.next();
                m_writer.ensureAtLineStart();
                m_writer.print("    domain(");
                domain.getDomain().accept(m_expressionPrinter);
                m_writer.print(')');
                }
            Iterator<DataPropertyRange> iterator3=m_dataPropertyRange.iterator();
            while (iterator3.hasNext()) {
                DataPropertyRange range=iterator3.next();
                m_writer.ensureAtLineStart();
                m_writer.print("    range(");
                range.getRange().accept(m_expressionPrinter);
                m_writer.print(')');
                }
            
            printAnnotations();
            m_writer.ensureLineAtStartIfMarkLineChanged();
            m_writer.println(')');
            // Equivalences are not folded into the frame: each becomes one EquivalentProperties
            // line after the ')', listing every property of the axiom.
            for (EquivalentDataProperties equivalentDataProperties : m_equivalentDataProperties)
                printEquivalentProperties(equivalentDataProperties.getDataProperties());
            }
        }
    
    /**
     * Holds axioms organized around a common ObjectProperty object.
     */
    protected class ObjectPropertyGroup extends AxiomGroup<ObjectProperty> {
        /**
         * Four flags, one for each characteristic code handled in processAxiom.
         */
        protected boolean m_functional;
        protected boolean m_inverseFunctional;
        protected boolean m_symmetric;
        protected boolean m_transitive;
        
        protected List<SubObjectPropertyOf> m_subObjectPropertyOf;
        protected List<EquivalentObjectProperties> m_equivalentObjectProperties;
        protected List<ObjectPropertyDomain> m_objectPropertyDomain;
        protected List<ObjectPropertyRange> m_objectPropertyRange;
        protected List<InverseObjectProperties> m_inverseObjectProperties;
        
        public ObjectPropertyGroup() {
            super();
            m_subObjectPropertyOf=new ArrayList<SubObjectPropertyOf>();
            m_equivalentObjectProperties=new ArrayList<EquivalentObjectProperties>();
            m_objectPropertyDomain=new ArrayList<ObjectPropertyDomain>();
            m_objectPropertyRange=new ArrayList<ObjectPropertyRange>();
            m_inverseObjectProperties=new ArrayList<InverseObjectProperties>();
            }

        public void initialize(ObjectProperty leadObject) {
            super.initialize(leadObject);
            m_functional=false;
            m_inverseFunctional=false;
            m_symmetric=false;
            m_transitive=false;

            // Clear the collections.
            m_subObjectPropertyOf.clear();
            m_equivalentObjectProperties.clear();
            m_objectPropertyDomain.clear();
            m_objectPropertyRange.clear();
            m_inverseObjectProperties.clear();
            }
        protected void processAxiom(Axiom axiom) {
            if (axiom instanceof ObjectPropertyAttribute) {
                ObjectPropertyAttribute attribute=(ObjectPropertyAttribute)axiom;
                // Codes other than 1 to 4 are ignored.
                int type=attribute.getAttribute();
                // 1: functional, 2: inverse functional, 3: symmetric, 4: transitive
                if (type == 1)
                    m_functional=true;
                else if (type == 2)
                    m_inverseFunctional=true;
                else if (type == 3)
                    m_symmetric=true;
                else if (type == 4)
                    m_transitive=true;
                }
            else if (axiom instanceof SubObjectPropertyOf)
                m_subObjectPropertyOf.add((SubObjectPropertyOf)axiom);
            else if (axiom instanceof EquivalentObjectProperties)
                m_equivalentObjectProperties.add((EquivalentObjectProperties)axiom);
            else if (axiom instanceof ObjectPropertyDomain)
                m_objectPropertyDomain.add((ObjectPropertyDomain)axiom);
            else if (axiom instanceof ObjectPropertyRange)
                m_objectPropertyRange.add((ObjectPropertyRange)axiom);
            else if (axiom instanceof InverseObjectProperties)
                m_inverseObjectProperties.add((InverseObjectProperties)axiom);
            else
                super.processAxiom(axiom);
            }

        /**
         * Characteristics are printed in a fixed order, Symmetric, Transitive, Functional,
         * InverseFunctional, regardless of the order of the attribute axioms. A property that is
         * inverse-functional and transitive gives ObjectProperty(p Transitive InverseFunctional).
         */
        protected void flushGroup() {
            m_writer.setMarkLine();
            m_writer.print("ObjectProperty(");
            printEntityAsOWL(m_leadObject);
            if (m_deprecated)
                m_writer.print(" Deprecated");
            if (m_symmetric)
                m_writer.print(" Symmetric");
            if (m_transitive)
                m_writer.print(" Transitive");
            if (m_functional)
                m_writer.print(" Functional");
            if (m_inverseFunctional)
                m_writer.print(" InverseFunctional");
            
            // Each inverse axiom contributes inverseOf(...) with its second property. The clause
            // order is inverseOf, super, domain, range, then annotations.
            Iterator<InverseObjectProperties> inverseIterator=m_inverseObjectProperties.iterator();
            while (inverseIterator.hasNext()) {
                InverseObjectProperties inverse=inverseIterator.next();
                m_writer.ensureAtLineStart();
                m_writer.print("    inverseOf(");
                printEntityAsOWL(inverse.getSecond());
                m_writer.print(')');
                }

            Iterator<SubObjectPropertyOf> subObjectPropertyIteraftor=m_subObjectPropertyOf.iterator();
            while (subObjectPropertyIteraftor.hasNext()) {
                SubObjectPropertyOf subObjectProperty=subObjectPropertyIteraftor.next();
                m_writer.ensureAtLineStart();
                m_writer.print("    super(");
                printEntityAsOWL(subObjectProperty.getSuperObjectProperty());
                m_writer.print(')');
                }
            Iterator<ObjectPropertyDomain> iterator2=m_objectPropertyDomain.iterator();
            while (iterator2.hasNext()) {
                ObjectPropertyDomain domain=iterator2.next();
                m_writer.ensureAtLineStart();
                m_writer.print("    domain(");
                domain.getDomain().accept(m_expressionPrinter);
                m_writer.print(')');
                }
            Iterator<ObjectPropertyRange> iterator3=m_objectPropertyRange.iterator();
            while (iterator3.hasNext()) {
                ObjectPropertyRange range=iterator3.next();
                m_writer.ensureAtLineStart();
                m_writer.print("    range(");
                range.getRange().accept(m_expressionPrinter);
                m_writer.print(')');
                }
            
            printAnnotations();
            m_writer.ensureLineAtStartIfMarkLineChanged();
            m_writer.println(')');
            // As for data properties, each equivalence is printed after the frame as its own
            // EquivalentProperties line.
            for (EquivalentObjectProperties equivalentObjectProperties : m_equivalentObjectProperties)
                printEquivalentProperties(equivalentObjectProperties.getObjectProperties());
            }
        }

    /**
     * Holds axioms organized around a common Individual object.
     */
    protected class IndividualGroup extends AxiomGroup<Individual> {
        protected List<ClassMember> m_classMember;
        /**
         * LinkedHashMap keeps properties in the order of their first assertion, so value clauses
         * come out grouped by property in first-seen order.
         */
        protected Map<DataProperty,List<DataPropertyMember>> m_dataPropertyMembers;
        protected Map<ObjectProperty,List<ObjectPropertyMember>> m_objectPropertyMembers;
        /**
         * Same-individual and different-individuals axioms are printed after the Individual frame
         * as standalone axioms.
         */
        protected List<SameIndividual> m_sameIndividual;
        protected List<DifferentIndividuals> m_differentIndividuals;

        public IndividualGroup() {
            super();
            m_classMember=new ArrayList<ClassMember>();
            m_dataPropertyMembers=new LinkedHashMap<DataProperty,List<DataPropertyMember>>();
            m_objectPropertyMembers=new LinkedHashMap<ObjectProperty,List<ObjectPropertyMember>>();
            m_sameIndividual=new ArrayList<SameIndividual>();
            m_differentIndividuals=new ArrayList<DifferentIndividuals>();
            }

        public void initialize(Individual leadObject) {
            super.initialize(leadObject);

            m_classMember.clear();
            m_dataPropertyMembers.clear();
            m_objectPropertyMembers.clear();
            m_sameIndividual.clear();
            m_differentIndividuals.clear();
            }

        protected void processAxiom(Axiom axiom) {
            if (axiom instanceof ClassMember)
                m_classMember.add((ClassMember)axiom);

            else if (axiom instanceof DataPropertyMember) {
                DataPropertyMember member=(DataPropertyMember)axiom;
                addAxiom(member.getDataProperty(),member,m_dataPropertyMembers);
                }
            
            else if (axiom instanceof ObjectPropertyMember) {
                ObjectPropertyMember member=(ObjectPropertyMember)axiom;
                addAxiom(member.getObjectProperty(),member,m_objectPropertyMembers);
                }
            
            else if (axiom instanceof SameIndividual)
                m_sameIndividual.add((SameIndividual)axiom);

            else if (axiom instanceof DifferentIndividuals)
                m_differentIndividuals.add((DifferentIndividuals)axiom);
            
            else
                super.processAxiom(axiom);
            }
        
        /**
         * Appends the axiom to the list for subKey, creating that list on first use. Equal keys
         * share one list, and a new list starts with room for three entries.
         */
        protected<K,V> void addAxiom(K subKey, V axiom, Map<K,List<V>> map) {
            List<V> list=map.get(subKey);
            if (list==null) {
                list=new java.util.ArrayList<V>(3);
                map.put(subKey,list);
                }
            list.add(axiom);
            }
        
        /**
         * Prints Individual(i Deprecated) with indented type(...) clauses, then value clauses:
         * data values as literals, object values as individual URIs. For data assertions p 1, q x,
         * p 2 arriving in that order, the output order is p 1, p 2, q x.
         */
        protected void flushGroup() {
            m_writer.setMarkLine();
            m_writer.print("Individual(");
            printEntityAsOWL(m_leadObject);
            if (m_deprecated)
                m_writer.print(" Deprecated");
            
            Iterator<ClassMember> classMemberIterator=m_classMember.iterator();
            while (classMemberIterator.hasNext()) {
                ClassMember member=classMemberIterator.next();
                m_writer.ensureAtLineStart();
                m_writer.print("    type(");
                member.getDescription().accept(m_expressionPrinter);
                m_writer.print(')');
                }

            // Print data property assertions
            Iterator<Map.Entry<DataProperty,List<DataPropertyMember>>> dataPropertyIterator=m_dataPropertyMembers.entrySet().iterator();
            while (dataPropertyIterator.hasNext()) {
                Map.Entry<DataProperty,List<DataPropertyMember>> entry=dataPropertyIterator.next();
                Iterator<DataPropertyMember> dataPropertyMemberElementIterator=entry.getValue().iterator();
                while (dataPropertyMemberElementIterator.hasNext()) {
                    DataPropertyMember member=dataPropertyMemberElementIterator.next();
                    m_writer.ensureAtLineStart();
                    m_writer.print("    value(");
                    // The property is printed again for each value, e.g. value(p 1) followed by
                    // value(p 2).
                    printEntityAsOWL(member.getDataProperty());
                    m_writer.print(' ');
                    m_expressionPrinter.printLiteralValue(member.getTargetValue());
                    m_writer.print(')');
                    }
                }

            // Print object property assertions
            Iterator<Map.Entry<ObjectProperty,List<ObjectPropertyMember>>> objectPropertyIterator=m_objectPropertyMembers.entrySet().iterator();
            while (objectPropertyIterator.hasNext()) {
                Map.Entry<ObjectProperty,List<ObjectPropertyMember>> entry=objectPropertyIterator.next();
                Iterator<ObjectPropertyMember> objetctPropertyMemberElementIterator=entry.getValue().iterator();
                while (objetctPropertyMemberElementIterator.hasNext()) {
                    ObjectPropertyMember member=objetctPropertyMemberElementIterator.next();
                    m_writer.ensureAtLineStart();
                    m_writer.print("    value(");
                    printEntityAsOWL(member.getObjectProperty());
                    m_writer.print(' ');
                    // Object assertions print the target individual's URI directly rather than
                    // through the expression printer.
                    printEntityAsOWL(member.getTargetIndividual());
                    m_writer.print(')');
                    }
                }

            printAnnotations();
            m_writer.ensureLineAtStartIfMarkLineChanged();
            m_writer.println(')');

            // outside group
            Iterator<SameIndividual> iterator3=m_sameIndividual.iterator();
            // No setMarkLine is needed here, because each of these axioms is a complete one-line
            // statement ending in println.
            while (iterator3.hasNext()) {
                SameIndividual sameIndividual=iterator3.next();
                printAxiom(sameIndividual);
                }
            Iterator<DifferentIndividuals> iterator4=m_differentIndividuals.iterator();
            while (iterator4.hasNext()) {
                DifferentIndividuals differentIndividuals=iterator4.next();
                printAxiom(differentIndividuals);
                }
            }
        
        /**
         * Writes SameIndividual(a b c) on one line, with individuals separated by single spaces in
         * the collection's order.
         */
        protected void printAxiom(SameIndividual axiom) {
            m_writer.print("SameIndividual(");
            boolean first=true;
            Iterator<Individual> iterator=axiom.getIndividuals().iterator();
            while (iterator.hasNext()) {
                Individual individual=iterator.next();
                if (first)
                    first=false;
                else
                    m_writer.print(' ');
                individual.accept(m_expressionPrinter);
                }
            m_writer.println(')');
            }

        /**
         * Same layout as printAxiom(SameIndividual), under the DifferentIndividuals keyword.
         */
        protected void printAxiom(DifferentIndividuals axiom) {
            m_writer.print("DifferentIndividuals(");
            boolean first=true;
            Iterator<Individual> iterator=axiom.getIndividuals().iterator();
            while (iterator.hasNext()) {
                Individual individual=iterator.next();
                if (first)
                    first=false;
                else
                    m_writer.print(' ');
                individual.accept(m_expressionPrinter);
                }
            m_writer.println(')');
            }
        }

    /**
     * Holds axioms organized around a common Datatype object.
     */
    protected class DatatypeGroup extends AxiomGroup<Datatype> {
        protected DatatypeGroup() {
            super();
            }

        /**
         * processAxiom is inherited, so only Deprecation and annotations are recorded for a
         * datatype.
         */
        protected void flushGroup() {
            m_writer.setMarkLine();
            m_writer.print("Datatype(");
            printEntityAsOWL(m_leadObject);
            // Arity is printed only when it differs from 1: arity 2 gives Datatype(d 2), arity 1
            // gives Datatype(d).
            if (m_leadObject.getArity()!=1) {
                m_writer.print(' ');
                m_writer.print(String.valueOf(m_leadObject.getArity()));
                }
            if (m_deprecated)
                m_writer.print(" Deprecated");
            
            printAnnotations();
            m_writer.ensureLineAtStartIfMarkLineChanged();
            m_writer.println(')');
            }
        }
    
    /**
     * Holds axioms organized around a common AnnotationProperty object.
     */
    protected class AnnotationPropertyGroup extends AxiomGroup<AnnotationProperty> {
        protected AnnotationPropertyGroup() {
            super();
            }

        /**
         * Unlike the other frames, this one calls neither setMarkLine nor
         * ensureLineAtStartIfMarkLineChanged. The ')' therefore directly follows the last
         * annotation clause, or the header when there is none, e.g. AnnotationProperty(p
         * Deprecated).
         */
        protected void flushGroup() {
            m_writer.print("AnnotationProperty(");
            printEntityAsOWL(m_leadObject);
            if (m_deprecated)
                m_writer.print(" Deprecated");
            
            printAnnotations();
            m_writer.println(')');
            }
        }
    
    /**
     * Prints logical expressions in the abstract syntax to m_writer.
     */
    protected class ExpressionPrinter extends KAON2VisitorAdapter {

        /**
         * Entity visits print only the entity's URI through printEntityAsOWL; the surrounding
         * syntax comes from the caller.
         */
        public Object visit(NonOWLPredicate predicate) {
            printEntityAsOWL(predicate);
            return null;
            }

        /**
         * Print element of ObjectOneOf.
         */
        public Object visit(Individual individual) {
            printEntityAsOWL(individual);
            return null;
            }

        public Object visit(DataProperty dataProperty) {
            printEntityAsOWL(dataProperty);
            return null;
            }

        public Object visit(ObjectProperty objectProperty) {
            printEntityAsOWL(objectProperty);
            return null;
            }

        public Object visit(Datatype datatype) {
            printEntityAsOWL(datatype);
            return null;
            }

        public Object visit(OWLClass owlClass) {
            printEntityAsOWL(owlClass);
            return null;
            }

        /**
         * Variables print as ?name here. SWRL rules use printSWRLTerm instead, which writes
         * I-variable(...) or D-variable(...).
         */
        public Object visit(Variable variable) {
            m_writer.print('?');
            m_writer.print(variable.getVariableName());
            return null;
            }

        /**
         * Constants, functional terms and literals print nothing here; rule parts are written
         * through printSWRLLiteral and printSWRLTerm.
         */
        public Object visit(Constant constant) { return null; }
        
        public Object visit(FunctionalTerm functionalTerm) { return null; }

        public Object visit(Literal literal) { return null; }

        /**
         * Only SWRL rules are printed; other rules are skipped.
         */
        public Object visit(Rule rule) {
            if (isSWRLRule(rule))
                printSWRLRule(rule);
            return null;
            }

        /**
         * These logic formulas print nothing in this syntax; exportAxiom still writes a line break
         * after them.
         */
        public Object visit(Conjunction conjunction) { return null; }

        public Object visit(Disjunction disjunction) { return null; }

        public Object visit(Negation negation) { return null; }

        public Object visit(Forall forall) { return null; }

        public Object visit(Exists exists) { return null; }

        public Object visit(Implication implication) { return null; }

        public Object visit(Equivalence equivalence) { return null; }

        public Object visit(FMethodCall methodCall) { return null; }

        public Object visit(FMolecule fMolecule) { return null; }

        /**
         * Prints complementOf(R), with the inner data range R printed recursively.
         */
        public Object visit(DataNot dataNot) {
            m_writer.print("complementOf(");
            dataNot.getDataRange().accept(this);
            m_writer.print(')');
            return null;
            }

        /**
         * Values in oneOf(...) go through printLiteralValue, so strings are quoted and escaped and
         * numbers appear bare.
         */
        public Object visit(DataOneOf dataOneOf) {
            m_writer.print("oneOf(");
            boolean first=true;
            for (Object value : dataOneOf.getLiteralValues()) {
                if (first)
                    first=false;
                else
                    m_writer.print(' ');
                printLiteralValue(value);
                }
            m_writer.print(')');
            return null;
            }
        
        /**
         * Prints restriction(p1 p2 allValuesFrom(R)); all data properties are listed,
         * space-separated, before the range.
         */
        public Object visit(DataAll dataAll) {
            m_writer.print("restriction(");
            boolean first=true;
            for (DataProperty dataProperty : dataAll.getDataProperties()) {
                if (first)
                    first=false;
                else
                    m_writer.print(' ');
                printEntityAsOWL(dataProperty);
                }
            m_writer.print(' ');
                
            m_writer.print("allValuesFrom(");
            dataAll.getDataRange().accept(this);
            m_writer.print(')');
            
            m_writer.print(')');
            return null;
            }

        /**
         * Same layout as DataAll, with someValuesFrom in place of allValuesFrom.
         */
        public Object visit(DataSome dataSome) {
            m_writer.print("restriction(");
            boolean first=true;
            for (DataProperty dataProperty : dataSome.getDataProperties()) {
                if (first)
                    first=false;
                else
                    m_writer.print(' ');
                printEntityAsOWL(dataProperty);
                }
            m_writer.print(' ');

            m_writer.print("someValuesFrom(");
            dataSome.getDataRange().accept(this);
            m_writer.print(')');
            
            m_writer.print(')');
            return null;
            }

        /**
         * Equal bounds give cardinality(n). Otherwise minCardinality is written only for a minimum
         * above 0, and maxCardinality only when the maximum is not Integer.MAX_VALUE, which the
         * code treats as no upper bound. Bounds 1 and 3 give restriction(p minCardinality(1)
         * maxCardinality(3)); bounds 2 and Integer.MAX_VALUE give restriction(p
         * minCardinality(2)).
         */
        public Object visit(DataCardinality dataCardinality) {
            m_writer.print("restriction(");
            printEntityAsOWL(dataCardinality.getDataProperty());
            m_writer.print(' ');
            if (dataCardinality.getMinimumCardinality()==dataCardinality.getMaximumCardinality()) {
                m_writer.print("cardinality(");
                m_writer.print(String.valueOf(dataCardinality.getMinimumCardinality()));
                m_writer.print(')');
                }
            else {
                boolean first=true;
                if (dataCardinality.getMinimumCardinality()>0) {
                    m_writer.print("minCardinality(");
                    m_writer.print(String.valueOf(dataCardinality.getMinimumCardinality()));
                    m_writer.print(')');
                    first=false;
                    }
                // first records whether minCardinality was written, so a space separates the two
                // clauses only when both appear.
                if (dataCardinality.getMaximumCardinality()!=Integer.MAX_VALUE) {
                    if (!first)
                        m_writer.print(' ');
                    m_writer.print("maxCardinality(");
                    m_writer.print(String.valueOf(dataCardinality.getMaximumCardinality()));
                    m_writer.print(')');
                    }
                }
            
            m_writer.print(')');
            return null;
            }

        /**
         * Prints restriction(p value(v)), with v printed as a literal.
         */
        public Object visit(DataHasValue dataHasValue) {
            m_writer.print("restriction(");
            printEntityAsOWL(dataHasValue.getDataProperty());
            m_writer.print(' ');

            m_writer.print("value(");
            printLiteralValue(dataHasValue.getLiteralValue());
            m_writer.print(')');
            
            m_writer.print(')');
            return null;
            }

        /**
         * Prints restriction(p allValuesFrom(C)) with C printed recursively, so nested
         * restrictions nest their parentheses.
         */
        public Object visit(ObjectAll objectAll) {
            m_writer.print("restriction(");
            printEntityAsOWL(objectAll.getObjectProperty());
            m_writer.print(' ');

            m_writer.print("allValuesFrom(");
            objectAll.getDescription().accept(this);
            m_writer.print(')');
            
            m_writer.print(')');
            return null;
            }

        public Object visit(ObjectSome objectSome) {
            m_writer.print("restriction(");
            printEntityAsOWL(objectSome.getObjectProperty());
            m_writer.print(' ');

            m_writer.print("someValuesFrom(");
            objectSome.getDescription().accept(this);
            m_writer.print(')');
            
            m_writer.print(')');
            return null;
            }

        /**
         * Same bound logic as DataCardinality, with the filler description added inside each
         * clause unless it is owl:Thing. Bounds min = max = 2 with filler C give restriction(p
         * cardinality(2 C)); with filler owl:Thing they give restriction(p cardinality(2)).
         */
        public Object visit(ObjectCardinality objectCardinality) {
            m_writer.print("restriction(");
            printEntityAsOWL(objectCardinality.getObjectProperty());
            m_writer.print(' ');
            if (objectCardinality.getMinimumCardinality()==objectCardinality.getMaximumCardinality()) {
                m_writer.print("cardinality(");
                m_writer.print(String.valueOf(objectCardinality.getMinimumCardinality()));
                if (!isOWLThing(objectCardinality.getDescription())) {
                    m_writer.print(' ');
                    objectCardinality.getDescription().accept(this);
                    }
                m_writer.print(')');
                }
            else {
                boolean first=true;
                if (objectCardinality.getMinimumCardinality()>0) {
                    m_writer.print("minCardinality(");
                    m_writer.print(String.valueOf(objectCardinality.getMinimumCardinality()));
                    if (!isOWLThing(objectCardinality.getDescription())) {
                        m_writer.print(' ');
                        objectCardinality.getDescription().accept(this);
                        }
                    m_writer.print(')');
                    first=false;
                    }
                if (objectCardinality.getMaximumCardinality()!=Integer.MAX_VALUE) {
                    if (!first)
                        m_writer.print(' ');
                    m_writer.print("maxCardinality(");
                    m_writer.print(String.valueOf(objectCardinality.getMaximumCardinality()));
                    if (!isOWLThing(objectCardinality.getDescription())) {
                        m_writer.print(' ');
                        objectCardinality.getDescription().accept(this);
                        }
                    m_writer.print(')');
                    }
                }
            
            m_writer.print(')');
            return null;
            }

        /**
         * Prints oneOf(a b), with each individual written as its URI.
         */
        public Object visit(ObjectOneOf objectOneOf) {
            m_writer.print("oneOf(");
            boolean first=true;
            for (Individual individual : objectOneOf.getIndividuals()) {
                if (first)
                    first=false;
                else
                    m_writer.print(' ');
                individual.accept(this);
                }
            m_writer.print(')');
            return null;
            }

        /**
         * Prints restriction(p value(i)), with the individual written as its URI.
         */
        public Object visit(ObjectHasValue objectHasValue) {
            m_writer.print("restriction(");
            printEntityAsOWL(objectHasValue.getObjectProperty());
            m_writer.print(' ');

            m_writer.print("value(");
            objectHasValue.getIndividual().accept(this);
            m_writer.print(')');
            
            m_writer.print(')');
            return null;
            }

        public Object visit(ObjectNot objectNot) {
            m_writer.print("complementOf(");
            objectNot.getDescription().accept(this);
            m_writer.print(')');
            return null;
            }
        

        /**
         * unionOf and intersectionOf list their operands separated by spaces, each printed
         * recursively.
         */
        public Object visit(ObjectOr objectOr) {
            m_writer.print("unionOf(");
            boolean first=true;
            for (Description description : objectOr.getDescriptions()) {
                if (first)
                    first=false;
                else
                    m_writer.print(' ');
                description.accept(this);
                }
            m_writer.print(')');
            return null;
            }

        public Object visit(ObjectAnd objectAnd) {
            m_writer.print("intersectionOf(");
            boolean first=true;
            for (Description description : objectAnd.getDescriptions()) {
                if (first)
                    first=false;
                else
                    m_writer.print(' ');
                description.accept(this);
                }
            m_writer.print(')');
            return null;
            }
        
        public void printLiteralValue(Object literalValue) {
            if (literalValue instanceof String) {
                m_writer.print('"');
                m_writer.print(DataHasValueCore.escapeString((String)literalValue));
                m_writer.print('"');
                }
            else if (literalValue instanceof StringWithLanguage) {
                StringWithLanguage stringWithLanguage=(StringWithLanguage)literalValue;
                m_writer.print('"');
                // The language tag is written straight after @ without escaping.
                m_writer.print(DataHasValueCore.escapeString(stringWithLanguage.getString()));
                m_writer.print("\"@");
                m_writer.print(stringWithLanguage.getLanguage());
                }
            else if (literalValue instanceof Integer || literalValue instanceof Double) {
                // no datatype needed, instead just output as is
                
                // print as number
                m_writer.print(literalValue.toString());
                }
            else {
                // The lexical form is escaped the same way as a plain string.
                String lexicalForm=DatatypeManager.toString(literalValue);
                
                // print as string
                m_writer.print('"');
                m_writer.print(DataHasValueCore.escapeString(lexicalForm));
                m_writer.print('"');
                
                // check if we can print datatype as well
                String datatypeURI=DatatypeManager.getDatatypeURI(literalValue);
                if (datatypeURI!=null) {
                    m_writer.print("^^");
                    printURIAsOWL(datatypeURI);
                    }
                }
            }

        /**
         * Recognises the internal evaluate and ifTrue predicates, which printSWRLLiteral turns
         * into built-ins; a predicate that is not a NonOWLPredicate is never one of them.
         */
        protected boolean isEvaluateOrIfTrue(Predicate predicate) {
            if (predicate instanceof NonOWLPredicate) {
                String uri=((NonOWLPredicate)predicate).getURI();
                return "http://kaon2.semanticweb.org/internal#evaluate".equals(uri) || "http://kaon2.semanticweb.org/internal#ifTrue".equals(uri);
                }
            else
                return false; 
            }
        
        /**
         * True for a NonOWLPredicate whose URI starts with the swrlb namespace.
         */
        protected boolean isBuiltIn(Predicate predicate) {
            if (predicate instanceof NonOWLPredicate) {
                String uri=((NonOWLPredicate)predicate).getURI();
                return uri.startsWith("http://www.w3.org/2003/11/swrlb#");
                }
            else
                return false;
            }
        
        /**
         * A rule qualifies when its head is conjunctive or has at most one literal, and every head
         * and body literal passes isSWRLLiteral; a null literal disqualifies it. A rule with an
         * empty head and an empty body passes.
         */
        protected boolean isSWRLRule(Rule rule) {
            if (rule.isHeadConjunctive() || rule.getHeadLength()<=1) {
                // Check head literals.
                for (int i=0;i<rule.getHeadLength();i++) {
                    Literal literal=rule.getHeadLiteral(i);
                    if (literal!=null && isSWRLLiteral(literal)) {
                        // Continue.
                        }
                    else
                        return false;
                    }
                
                for (int i=0;i<rule.getBodyLength();i++) {
                    Literal literal=rule.getBodyLiteral(i);
                    if (literal!=null && isSWRLLiteral(literal)) {
                        // Continue.
                        }
                    else
                        return false;
                    }

                return true;
                }
            else
                return false;
            }

        /**
         * A literal qualifies when it is positive, its predicate is a description, OWL entity,
         * data range or non-OWL predicate, and no argument is a functional term. The empty
         * branches exist only to accept those predicate kinds.
         */
        protected boolean isSWRLLiteral(Literal literal) {
            if (!literal.isPositive())
                return false;
            
            Predicate predicate=literal.getPredicate();
            if (predicate instanceof Description) {
                }
            else if (predicate instanceof OWLEntity) {
                }
            else if (predicate instanceof DataRange) {
                }
            else if (predicate instanceof NonOWLPredicate) {
                }
            else
                return false;
            
            for (int i=0;i<literal.getArity();i++) {
                Term term=literal.getArgument(i);
                if (term instanceof FunctionalTerm)
                    return false;
                }
            
            return true;
            }
        
        /**
         * Prints Implies(, then the rule's axiom ID if it has one, then an Antecedent block for
         * the body and a Consequent block for the head. Each block holds one literal per line,
         * indented by eight spaces. The ID prints as a URI when it is a String and as a literal
         * otherwise.
         */
        protected void printSWRLRule(Rule rule) {
            m_writer.print("Implies(");
            if (rule.getAxiomID()!=null) {
                m_writer.print(' ');
                Object axiomID=rule.getAxiomID();
                if (axiomID instanceof String)
                    printURIAsOWL((String)axiomID);
                else
                    m_expressionPrinter.printLiteralValue(axiomID);
                }
            
            // This line break starts the Antecedent and Consequent blocks on their own lines.
            m_writer.println();

            m_writer.println("    Antecedent(");
            for (int i=0;i<rule.getBodyLength();i++) {
                m_writer.print("        ");
                printSWRLLiteral(rule.getBodyLiteral(i));
                m_writer.println();
                }
            m_writer.println("    )");
            
            m_writer.println("    Consequent(");
            for (int i=0;i<rule.getHeadLength();i++) {
                m_writer.print("        ");
                printSWRLLiteral(rule.getHeadLiteral(i));
                m_writer.println();
                }
            m_writer.println("    )");

            m_writer.println(')');
            }

        /**
         * Four forms. An evaluate or ifTrue literal becomes builtin(predicate args). Equality and
         * inequality become sameAs(x y) and differentFrom(x y). Any other non-OWL predicate
         * becomes nonOWLPredicate(uri x y). An OWL predicate prints as the predicate followed by (
         * and its arguments.
         */
        protected void printSWRLLiteral(Literal literal) {
            Predicate predicate=literal.getPredicate();
            
            if (isEvaluateOrIfTrue(predicate)) {
                // The printed predicate and arguments come from the literal returned by
                // SWRLBuiltIns.exportLiteral, not from the internal predicate.
                Literal builtIn=SWRLBuiltIns.exportLiteral(literal);
                Predicate builtInPredicate=builtIn.getPredicate();
                m_writer.print("builtin(");
                builtInPredicate.accept(this);
                
                for (int i=0;i<builtIn.getArity();i++) {
                    m_writer.print(' ');
                    Term term=builtIn.getArgument(i);
                    // Built-in arguments are all treated as data values, so variables print as
                    // D-variable(...).
                    printSWRLTerm(term,true);
                    }
                
                m_writer.print(')');
                }
            else {
                // first is true only after sameAs( or differentFrom(, so their first argument gets
                // no leading space. After nonOWLPredicate(uri, every argument, the first one
                // included, gets a space that separates it from the URI.
                boolean first=false;
                if (predicate instanceof NonOWLPredicate) {
                    NonOWLPredicate nonOWLPredicate=(NonOWLPredicate)predicate;
                    // Compared by equals with the factory's equality and inequality predicates.
                    if (KAON2Manager.factory().equal().equals(nonOWLPredicate)) {
                        m_writer.print("sameAs(");
                        first=true;
                        }
                    else if (KAON2Manager.factory().notEqual().equals(nonOWLPredicate)) {
                        m_writer.print("differentFrom(");
                        first=true;
                        }
                    else {
                        m_writer.print("nonOWLPredicate(");
                        printEntityAsOWL(nonOWLPredicate);
                        }
                    }
                else {
                    // For an OWL predicate, this visitor prints the predicate itself, e.g. a class
                    // URI, and the argument list opens right after it, as in A(I-variable(x)).
                    predicate.accept(this);
                    m_writer.print('(');
                    }

                // Non-OWL predicates print every argument as individual-valued, whatever their
                // arity.
                if (predicate instanceof NonOWLPredicate) {
                    for (int i=0;i<literal.getArity();i++) {
                        if (first)
                            first=false;
                        else
                            m_writer.print(' ');
                        printSWRLTerm(literal.getArgument(i),false);
                        }
                    }
                else if (predicate instanceof OWLClass) {
                    // A class atom has a single individual argument.
                    printSWRLTerm(literal.getArgument(0),false);
                    }
                else if (predicate instanceof ObjectProperty) {
                    printSWRLTerm(literal.getArgument(0),false);
                    m_writer.print(' ');
                    printSWRLTerm(literal.getArgument(1),false);
                    }
                else if (predicate instanceof DataProperty || predicate instanceof AnnotationProperty) {
                    // Data and annotation property atoms take an individual subject and a
                    // data-valued object, e.g. p(I-variable(x) D-variable(y)).
                    printSWRLTerm(literal.getArgument(0),false);
                    m_writer.print(' ');
                    printSWRLTerm(literal.getArgument(1),true);
                    }
                else if (predicate instanceof DataRange) {
                    // Data range atoms treat every argument as a data value.
                    for (int i=0;i<literal.getArity();i++) {
                        if (i>0)
                            m_writer.print(' ');
                        printSWRLTerm(literal.getArgument(i),true);
                        }
                    }

                m_writer.print(')');
                }
            }

        /**
         * A variable prints as I-variable(name) or D-variable(name), depending on
         * inDataPropertyAtom. Any other term is cast to Constant; before a rule is printed,
         * isSWRLLiteral has already rejected functional terms. A constant holding an Individual
         * prints as its URI, and any other value as a literal.
         */
        protected void printSWRLTerm(Term term,boolean inDataPropertyAtom) {
            if (term instanceof Variable) {
                if (inDataPropertyAtom)
                    m_writer.print("D-variable(");
                else
                    m_writer.print("I-variable(");
                m_writer.print(((Variable)term).getVariableName());
                m_writer.print(')');
                }
            else {
                Object value=((Constant)term).getValue();
                if (value instanceof Individual) {
                    printEntityAsOWL((Individual)value);
                    }
                else {
                    printLiteralValue(value);
                    }
                }
            }
        }

    /**
     * Helper method for formatting the output.
     * 
     * @param description
     * @return True iff the description passed is owl:Thing.
     */
    protected boolean isOWLThing(Description description) {
        // Only a named class whose URI string equals the owl:Thing URI counts.
        if (description instanceof OWLClass) {
            OWLClass clas=(OWLClass)description;
            return "http://www.w3.org/2002/07/owl#Thing".equals(clas.getURI());
            }
        else
            return false;
        }

    /**
     * The given URI will be printed with brackets if necessary, and using
     * a QName if it makes sense in the current context.
     * 
     * @param uri
     */
    protected void printURIAsOWL(String uri) {
        // Prints the abbreviation only when abbreviateAsNamespace changed the URI and the result
        // uses only letters, digits, ':', '-', '_' and '.'; otherwise the full URI goes in angle
        // brackets. A result such as ex:Person prints as is, while ex:a/b, or a URI returned
        // unchanged, gives <full URI>.
        String ontologyString=m_namespaces.abbreviateAsNamespace(uri);

        // An unchanged result means no abbreviation was made.
        boolean canPrint=!uri.equals(ontologyString);
        boolean invalidChar=false;
        // Stops at the first character outside the allowed set.
        for (int i=0;!invalidChar && i<ontologyString.length();i++) {
            char ch=ontologyString.charAt(i);
            if (!Character.isLetter(ch) && !Character.isDigit(ch) && ch!=':' && ch!='-' && ch!='_' && ch!='.')
                invalidChar=true;
            }
        if (canPrint && !invalidChar)
            m_writer.print(ontologyString);
        else {
            m_writer.print('<');
            m_writer.print(uri);
            m_writer.print('>');
            }        
        }

    /**
     * The URI of the entity will be print with brackets if necessary, and using
     * a QName if it makes sense in the current context.
     * 
     * @param entity
     */
    protected void printEntityAsOWL(Entity entity) {
        printURIAsOWL(entity.getURI());
        }

    /**
     * Writes EquivalentProperties(p q r) on one line in the set's iteration order and ends the
     * line; used by both the data and the object property groups.
     */
    protected void printEquivalentProperties(Set<? extends Entity> properties) {
        m_writer.print("EquivalentProperties(");
        boolean first=true;
        for (Entity property : properties) {
            if (first)
                first=false;
            else
                m_writer.print(' ');
            printEntityAsOWL(property);
            }
        m_writer.println(')');
        }

    /**
     * The given URI will be printed with brackets if necessary, and using
     * a QName if it makes sense in the current context.
     * 
     * @param uri
     */
    protected void printURIAsFLogic(String uri) {
        String ontologyString=m_namespaces.abbreviateAsNamespace(uri);
        boolean canPrint=!uri.equals(ontologyString);
        boolean invalidChar=false;
        for (int i=0;invalidChar && i<ontologyString.length();i++) {
            char ch=ontologyString.charAt(i);
            if (!Character.isLetter(ch) && Character.isDigit(ch) && ch!='-' && ch!='_')
                invalidChar=true;
            }
        if (canPrint && !invalidChar)
            m_writer.print(ontologyString);
        else {
            m_writer.print('<');
            m_writer.print(ontologyString);
            m_writer.print('>');
            }        
        }

    /**
     * The URI of the entity will be print with brackets if necessary, and using
     * a QName if it makes sense in the current context.
     * 
     * @param entity
     */
    protected void printEntityAsFLogic(Entity entity) {
        printURIAsFLogic(entity.getURI());
        }
    }
