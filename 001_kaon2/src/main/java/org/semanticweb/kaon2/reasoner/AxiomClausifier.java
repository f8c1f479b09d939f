/*
 * Turns a set of OWL axioms into clauses for a saturation prover, reporting each clause through a
 * ClausificationListener. The public clausify entry point first records inverse and property
 * axioms in the PropertyManager. It then makes one pass to find repeated subexpressions and
 * functional properties, and may add subclass axioms derived from transitive properties. Class
 * axioms and memberships go through a StructuralTransformation, which records an ordered list of
 * entries; symbol IDs may be preassigned by occurrence frequency, and the entries are then handed
 * to the ElementClausifier. Property assertions and individual (in)equalities are clausified last,
 * and checked KAON2Exceptions travel through visitors wrapped in ClausificationException.
 */
package org.semanticweb.kaon2.reasoner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.Cursor;
import org.semanticweb.kaon2.api.Entity;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.owl.axioms.ClassMember;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyAttribute;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyDomain;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyMember;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyRange;
import org.semanticweb.kaon2.api.owl.axioms.DifferentIndividuals;
import org.semanticweb.kaon2.api.owl.axioms.DisjointClasses;
import org.semanticweb.kaon2.api.owl.axioms.EquivalentClasses;
import org.semanticweb.kaon2.api.owl.axioms.InverseObjectProperties;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyAttribute;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyDomain;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyMember;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyRange;
import org.semanticweb.kaon2.api.owl.axioms.SameIndividual;
import org.semanticweb.kaon2.api.owl.axioms.SubClassOf;
import org.semanticweb.kaon2.api.owl.elements.DataCardinality;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.Datatype;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.owl.elements.ObjectAll;
import org.semanticweb.kaon2.api.owl.elements.ObjectAnd;
import org.semanticweb.kaon2.api.owl.elements.ObjectCardinality;
import org.semanticweb.kaon2.api.owl.elements.ObjectNot;
import org.semanticweb.kaon2.api.owl.elements.ObjectOr;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.api.owl.elements.ObjectSome;
import org.semanticweb.kaon2.saturation.SClause;
import org.semanticweb.kaon2.saturation.Sort;
import org.semanticweb.kaon2.saturation.TermFactory;
import org.semanticweb.kaon2.saturation.owl.DefinitionPredicateManager;
import org.semanticweb.kaon2.saturation.owl.OWLSClauseManager;
import org.semanticweb.kaon2.saturation.owl.SuperpositionTypes568;
import org.semanticweb.kaon2.util.InterruptFlag;
import org.semanticweb.kaon2.util.KAON2VisitorAdapter;

/**
 * Holds the managers and helper objects that every pass shares. The duplicate set and the
 * structural transformation carry state between the steps of one clausify call, so those steps
 * must run in the order clausify uses.
 */
public class AxiomClausifier {	
    /**
     * With NONE, symbol IDs are left to the order in which the term factory first sees each
     * symbol. The other two values make clausify request IDs in order of occurrence count before
     * any clause is built.
     */
    public enum PredicateOrdering { NONE,MORE_FREQUENT_ARE_LARGER,MORE_FREQUENT_ARE_SMALLER }

    /**
     * Unchecked wrapper that lets a KAON2Exception leave visitor methods, which declare no checked
     * exceptions; clausify(Collection,boolean) unwraps it and rethrows the cause.
     */
    protected static class ClausificationException extends RuntimeException {
        public ClausificationException(KAON2Exception cause) {
            super(cause);
        }
    }

    protected final InterruptFlag m_interruptFlag;
    protected final TermFactory m_termFactory;
    protected final OWLSClauseManager m_owlClauseManager;
    protected final DescriptionManager m_descriptionManager;
    protected final PropertyManager m_propertyManager;
    protected final ClausificationListener m_clausificationListener;
    
    /**
     * Filled by DuplicateExpressionCounterVisitor and shared by reference with
     * m_structuralTransformation, so it has to be complete before the structural transformation
     * pass starts.
     */
    protected final Set<Description> m_conceptsOccuringMoreThanOnce;
    protected final StructuralTransformation m_structuralTransformation;
    protected final ElementClausifier m_elementClausifier;
    protected final TransitivityManager m_transitivityManager;
    protected final PredicateOrdering m_predicateOrdering;

    /**
     * Builds the helper objects around the same managers and listener; clausificationState is
     * passed only to the ElementClausifier.
     */
    public AxiomClausifier(InterruptFlag interruptFlag,TermFactory termFactory,OWLSClauseManager clauseManager,DescriptionManager descriptionManager,PropertyManager propertyManager, 
                           ClausificationState clausificationState,ClausificationListener clausificationListener,PredicateOrdering predicateOrdering) {
        m_interruptFlag=interruptFlag;
        m_termFactory=termFactory;
        m_owlClauseManager=clauseManager;
        m_descriptionManager=descriptionManager;
        m_propertyManager=propertyManager;
        m_clausificationListener=clausificationListener;

        m_conceptsOccuringMoreThanOnce=new HashSet<Description>();
        m_structuralTransformation=new StructuralTransformation(m_descriptionManager,m_propertyManager,m_conceptsOccuringMoreThanOnce);
        m_elementClausifier=new ElementClausifier(m_termFactory,m_owlClauseManager,m_propertyManager,clausificationState,clausificationListener);
        m_transitivityManager=new TransitivityManager();
        m_predicateOrdering=predicateOrdering;
    }
    /**
     * Collects every axiom of the ontology into a set, which drops repeats, and checks for
     * interruption after each one. The cursor is closed in the finally block even when the check
     * throws InterruptedException. Clausification starts only after the whole ontology has been
     * read.
     */
    public void clausify(Ontology ontology,boolean clausifyTransitivityAxioms) throws KAON2Exception,InterruptedException {
        Set<Axiom> axioms=new HashSet<>();
        Cursor cursor=ontology.createAxiomRequest().openCursor();
        try {
            while (cursor.hasNext()) {
                axioms.add((Axiom)cursor.next());
                m_interruptFlag.checkInterrupted();
            }
        }
        finally {
            cursor.close();
        }
        clausify(axioms,clausifyTransitivityAxioms);
    }
    /**
     * Runs the passes in a fixed order. Inverses are registered before the property axioms,
     * because symmetric and inverse-functional handling look inverses up. The RBox is organized
     * before transitivity axioms are generated, because that generation queries sub-properties.
     * Duplicates are counted before the structural transformation, which reads the duplicate set.
     */
    public void clausify(Collection<Axiom> axioms,boolean createAndClausifyTransitivityAxioms) throws KAON2Exception {
        try {
            // initialization
            m_clausificationListener.startClausification(m_termFactory);
            // Must precede processRBoxAxioms and the class-axiom passes: setInserseProperties and
            // the inverse-functional case both ask the property manager for an inverse property.
            ensureRequiredInversePropertiesExist(axioms);
            processRBoxAxioms(axioms);

            // handle the duplicates
            DuplicateExpressionCounterVisitor duplicateVisitor=new DuplicateExpressionCounterVisitor(m_conceptsOccuringMoreThanOnce,m_propertyManager);
            // The set removes repeated axioms, so each distinct axiom is visited once by both
            // visitors. It later also holds the generated transitivity axioms, and all later
            // passes iterate over it.
            Set<Axiom> axiomsAndTransitivityAxioms=new HashSet<>();
            for (Axiom axiom : axioms) 
                if (axiomsAndTransitivityAxioms.add(axiom)) {
                    axiom.accept(duplicateVisitor);
                    axiom.accept(m_transitivityManager);
                }
            // transitivity axiom
            if (createAndClausifyTransitivityAxioms) {
                for (Axiom transitivityAxiom : m_transitivityManager.generateTransitivityAxioms()) 
                    if (axiomsAndTransitivityAxioms.add(transitivityAxiom))
                        transitivityAxiom.accept(duplicateVisitor);
            }

            // clausify 
            StructuralTransformationVisitor stv=new StructuralTransformationVisitor();
            // flushNewDefinitions runs after every axiom. The extra call after the loop covers
            // anything still pending after the last axiom.
            for (Axiom axiom : axiomsAndTransitivityAxioms) {
                axiom.accept(stv);
                m_structuralTransformation.flushNewDefinitions();
            }
            m_structuralTransformation.flushNewDefinitions();

            // reorder symbols
            if (m_predicateOrdering!=PredicateOrdering.NONE) {
                EntityOccurrenceCounter counter=new EntityOccurrenceCounter();
                for (Object object : m_structuralTransformation.getObjects())
                    if (object instanceof StructuralTransformation.DescriptionAndLiterals) {
                        StructuralTransformation.DescriptionAndLiterals dal=(StructuralTransformation.DescriptionAndLiterals)object;
                        for (Description description : dal.m_simpleConceptsInX) 
                            description.accept(counter);
                        if (dal.m_mainDescription!=null) 
                            dal.m_mainDescription.accept(counter);
                    }
                    else if (object instanceof StructuralTransformation.DescriptionAndIndividual) {
                        StructuralTransformation.DescriptionAndIndividual dai=(StructuralTransformation.DescriptionAndIndividual)object;
                        dai.m_description.accept(counter);
                        dai.m_individual.accept(counter);
                    }
                counter.arrangeOrder(m_predicateOrdering==PredicateOrdering.MORE_FREQUENT_ARE_LARGER,m_termFactory);
            }

            // clausify      
            Axiom currentAxiom=null;
            for (Object object : m_structuralTransformation.getObjects()) {
                if (object instanceof Axiom) {
                    if (currentAxiom!=null) m_clausificationListener.endClausifyingAxiom(currentAxiom);
                    currentAxiom=(Axiom)object;
                    m_clausificationListener.startClausifyingAxiom(currentAxiom);
                }
                else if (object instanceof StructuralTransformation.DescriptionAndLiterals) {
                    StructuralTransformation.DescriptionAndLiterals dal=(StructuralTransformation.DescriptionAndLiterals)object;
                    m_elementClausifier.clausifyUniversalDescription(dal.m_simpleConceptsInX,dal.m_mainDescription);
                }
                else {
                    StructuralTransformation.DescriptionAndIndividual dai=(StructuralTransformation.DescriptionAndIndividual)object;
                    m_elementClausifier.clausifyMembership(dai.m_description,dai.m_individual);
                }
            }
            // Clears the consumed entries so a later call does not replay them, then closes the
            // bracket of the last marked axiom, if there was one.
            m_structuralTransformation.clear();
            if (currentAxiom!=null) m_clausificationListener.endClausifyingAxiom(currentAxiom);

            // clausify the rest 
            RestClausifierVisitor rcv=new RestClausifierVisitor();
            for (Axiom axiom : axiomsAndTransitivityAxioms) 
                axiom.accept(rcv);
            m_clausificationListener.endClausification();
        }
        catch (ClausificationException e) {
            throw (KAON2Exception)e.getCause();
        }
    }    
    /**
     * Records declared inverse pairs, and records each symmetric property as its own inverse. For
     * each inverse-functional property that still has no inverse, it creates a new property from
     * the URI with a suffix, registers the pair and emits inverse clauses in both directions.
     * Inverse-functionality is later clausified as an at-most-one restriction on this inverse.
     */
    protected void ensureRequiredInversePropertiesExist(Collection<Axiom> axioms) {
        Set<ObjectProperty> functionalObjectProperties=new HashSet<ObjectProperty>();
        for (Axiom axiom : axioms) 
            if (axiom instanceof InverseObjectProperties) {
                InverseObjectProperties iops=(InverseObjectProperties)axiom;
                m_propertyManager.setInverseProperties(iops.getFirst(),iops.getSecond());
            }
            else if (axiom instanceof ObjectPropertyAttribute) {
                ObjectPropertyAttribute opa=(ObjectPropertyAttribute)axiom;
                switch (opa.getAttribute()) {
                    // Attribute codes used throughout: 1 functional, 2 inverse-functional, 3
                    // symmetric, 4 transitive.
                    case 2: // inverse-functional
                        functionalObjectProperties.add(opa.getObjectProperty());
                        break;
                    case 3: // symmetric
                        m_propertyManager.setInverseProperties(opa.getObjectProperty(),opa.getObjectProperty());
                        break;
                }
            }
        if (!functionalObjectProperties.isEmpty())  
            for (ObjectProperty property : functionalObjectProperties) {
                ObjectProperty inverse=m_propertyManager.getInverseObjectProperty(property);
                // Example: if p is inverse-functional and no axiom names an inverse of p, a fresh
                // property is made; if an InverseObjectProperties axiom paired p with q, the
                // lookup returns q and nothing new is created.
                if (inverse==null) {
                    inverse=KAON2Manager.factory().objectProperty(property.getURI()+"$uri");
                    m_propertyManager.setInverseProperties(property,inverse);
                    m_elementClausifier.clausifyInverseProperties(property,inverse);
                    m_elementClausifier.clausifyInverseProperties(inverse,property);
                }
            }
    }
    /**
     * Feeds every axiom to PropertyAxiomVisitor, which emits role clauses and fills the property
     * manager. organizeRBox is called only when at least one inclusion, equivalence, inverse or
     * transitivity axiom was seen.
     */
    protected void processRBoxAxioms(Collection<Axiom> axioms) {
        PropertyAxiomVisitor pav=new PropertyAxiomVisitor();
        for (Axiom axiom : axioms)
            axiom.accept(pav);
        if (pav.m_hasRoleAxiom) m_propertyManager.organizeRBox();
    }
    /**
     * For each pair of property and function symbol that the property manager reports as needing a
     * definition predicate, looks up the binary role predicate ID. A result of -1 from the
     * definition predicate manager means no predicate exists yet; in that case a unary predicate
     * is named through SuperpositionTypes568, its defining clause is sent to the listener, and the
     * predicate is registered so later calls reuse it. The variables list is a scratch buffer
     * passed to every generated clause.
     */
    public void generateDecompositionDefinitionClauses(DefinitionPredicateManager definitionPredicateManager) {
        ArrayList variables=new ArrayList<>();
        for (PropertyManager.FunctionSymbolObjectPropertyPair pair : m_propertyManager.getRequiredDefinitionPredicates()) {
            int roleID=m_elementClausifier.m_termFactory.getSymbolID(Sort.SORT_PREDICATE,0,pair.m_objectProperty,2);
            int definitionPredicateID=definitionPredicateManager.getGeneratorDefinitionPredicateID(roleID,pair.m_functionSymbolID);
            if (definitionPredicateID==-1) {
                String name=SuperpositionTypes568.getDefinitionPredicateName(m_elementClausifier.m_termFactory,roleID,pair.m_functionSymbolID);
                definitionPredicateID=m_elementClausifier.m_termFactory.getSymbolID(Sort.SORT_PREDICATE,0,name,1);
                m_clausificationListener.processClause(SuperpositionTypes568.generateDefinitionClause(m_elementClausifier.m_termFactory,m_owlClauseManager,definitionPredicateID,roleID,pair.m_functionSymbolID,1,variables,SClause.NO_PREMISES));
                definitionPredicateManager.registerDefinitionPredicate(roleID,pair.m_functionSymbolID,definitionPredicateID);
            }
        }
    }
    
    // clausifier
    
    protected class PropertyAxiomVisitor extends KAON2VisitorAdapter {
        /**
         * Set by every handled axiom kind except the functional and inverse-functional attributes;
         * processRBoxAxioms reads it to decide whether to organize the RBox.
         */
        protected boolean m_hasRoleAxiom;
        
        @Override
        public Object visit(org.semanticweb.kaon2.api.owl.axioms.SubObjectPropertyOf axiom) {
            m_clausificationListener.startClausifyingAxiom(axiom);
            addInclusion(axiom.getSubObjectProperty(),axiom.getSuperObjectProperty());
            m_clausificationListener.endClausifyingAxiom(axiom);
            m_hasRoleAxiom=true;
            return null;
        }
        @Override
        public Object visit(org.semanticweb.kaon2.api.owl.axioms.InverseObjectProperties axiom) {
            m_clausificationListener.startClausifyingAxiom(axiom);
            setInserseProperties(axiom.getFirst(),axiom.getSecond());
            m_clausificationListener.endClausifyingAxiom(axiom);
            return null;
        }
        /**
         * Links consecutive properties by inclusions in both directions, so the chain makes all of
         * them equivalent. For {P,Q,R} in array order this gives P⊑Q, Q⊑P, Q⊑R and R⊑Q, which is
         * 2(n-1) inclusions. A single property yields no inclusion but still sets the flag.
         */
        @Override
        public Object visit(org.semanticweb.kaon2.api.owl.axioms.EquivalentObjectProperties axiom) {
            m_clausificationListener.startClausifyingAxiom(axiom);
            ObjectProperty[] propertyArray=new ObjectProperty[axiom.getObjectProperties().size()];
            axiom.getObjectProperties().toArray(propertyArray);
            for (int i=0;i<propertyArray.length-1;i++) {
                ObjectProperty first=propertyArray[i];
                ObjectProperty second=propertyArray[i+1];
                addInclusion(first,second);
                addInclusion(second,first);
            }
            m_clausificationListener.endClausifyingAxiom(axiom);
            m_hasRoleAxiom=true;
            return null;
        }
        /**
         * Only symmetric and transitive attributes are handled here; functional and
         * inverse-functional ones are clausified as cardinality restrictions by the class-axiom
         * visitors. Transitivity emits no clause in this pass and is only recorded in the property
         * manager.
         */
        @Override
        public Object visit(ObjectPropertyAttribute axiom) {
            switch (axiom.getAttribute()) {
                case 3: // symmetric
                    m_clausificationListener.startClausifyingAxiom(axiom);
                    setInserseProperties(axiom.getObjectProperty(),axiom.getObjectProperty());
                    m_clausificationListener.endClausifyingAxiom(axiom);
                    break;
                case 4: // transitive
                    m_clausificationListener.startClausifyingAxiom(axiom);
                    m_propertyManager.setTransitive(axiom.getObjectProperty());
                    m_clausificationListener.endClausifyingAxiom(axiom);
                    m_hasRoleAxiom=true;
                    break;
            }
            return null;
        }
        @Override
        public Object visit(org.semanticweb.kaon2.api.owl.axioms.SubDataPropertyOf axiom) {
            m_clausificationListener.startClausifyingAxiom(axiom);
            addInclusion(axiom.getSubDataProperty(),axiom.getSuperDataProperty());
            m_clausificationListener.endClausifyingAxiom(axiom);
            m_hasRoleAxiom=true;
            return null;
        }
        @Override
        public Object visit(org.semanticweb.kaon2.api.owl.axioms.EquivalentDataProperties axiom) {
            m_clausificationListener.startClausifyingAxiom(axiom);
            DataProperty[] propertyArray=new DataProperty[axiom.getDataProperties().size()];
            axiom.getDataProperties().toArray(propertyArray);
            for (int i=0;i<propertyArray.length-1;i++) {
                DataProperty first=propertyArray[i];
                DataProperty second=propertyArray[i+1];
                addInclusion(first,second);
                addInclusion(second,first);
            }
            m_clausificationListener.endClausifyingAxiom(axiom);
            m_hasRoleAxiom=true;
            return null;
        }
        /**
         * Emits inverse clauses for both directions, or once when a property is its own inverse.
         * If the property manager already holds a different inverse for first, that inverse and
         * second are made to include each other, and the same is done for second, so both inverses
         * become equivalent.
         */
        protected void setInserseProperties(ObjectProperty first,ObjectProperty second) {
            m_elementClausifier.clausifyInverseProperties(first,second);
            if (!second.equals(first)) 
                m_elementClausifier.clausifyInverseProperties(second,first);
            ObjectProperty firstInverse=m_propertyManager.getInverseObjectProperty(first);
            if (!firstInverse.equals(second)) {
                m_propertyManager.addInclusion(firstInverse,second);
                m_propertyManager.addInclusion(second,firstInverse);
            }
            ObjectProperty secondInverse=m_propertyManager.getInverseObjectProperty(second);
            if (!secondInverse.equals(first)) {
                m_propertyManager.addInclusion(secondInverse,first);
                m_propertyManager.addInclusion(first,secondInverse);
            }
            m_hasRoleAxiom=true;
        }
        protected void addInclusion(DataProperty first,DataProperty second) {
            m_elementClausifier.clausifyInclusion(first,second);
            m_propertyManager.addInclusion(first,second);
        }
        /**
         * Besides P ⊑ Q, records the matching inclusion between the inverses of the two
         * properties, because P ⊑ Q implies inverse(P) ⊑ inverse(Q). ensureInverseExists supplies
         * each inverse, and the parameters are reused to hold the inverses.
         */
        protected void addInclusion(ObjectProperty first,ObjectProperty second) {
            m_elementClausifier.clausifyInclusion(first,second);
            m_propertyManager.addInclusion(first,second);
            first=m_propertyManager.ensureInverseExists(first);
            second=m_propertyManager.ensureInverseExists(second);
            m_propertyManager.addInclusion(first,second);
        }
    }
    /**
     * Turns each class axiom into descriptions that must hold for every individual and hands each
     * one to clausify, whose effect is chosen by the subclass. An inclusion C ⊑ D becomes ¬C ⊔ D.
     */
    protected abstract class AbstractDescriptionClausifierVisitor extends KAON2VisitorAdapter {
        protected abstract void clausify(Description description);
        /**
         * Converts to negation normal form and simplifies, so that equal subexpressions have the
         * same form and match in the sets used by the subclasses.
         */
        protected Description prepareForClausification(Description description) {
            return description.getNNF().getSimplified();
        }
        protected void clausifyInclusion(Description first,Description second) {
            clausify(KAON2Manager.factory().objectOr(KAON2Manager.factory().objectNot(first),second));  
        }
        // axioms
        public Object visit(SubClassOf axiom) {
            clausifyInclusion(axiom.getSubDescription(),axiom.getSuperDescription());
            return null;
        }
        /**
         * Chains consecutive descriptions with inclusions in both directions, as is done for
         * equivalent properties.
         */
        public Object visit(EquivalentClasses axiom) {
            Description[] descriptionArray=new Description[axiom.getDescriptions().size()];
            axiom.getDescriptions().toArray(descriptionArray);
            for (int i=0;i<descriptionArray.length-1;i++) {
                clausifyInclusion(descriptionArray[i],descriptionArray[i+1]);
                clausifyInclusion(descriptionArray[i+1],descriptionArray[i]);
            }
            return null;
        }
        /**
         * Emits ¬Ci ⊔ ¬Cj for every pair with i < j; three disjoint classes give three
         * descriptions.
         */
        public Object visit(DisjointClasses axiom) {
            Description[] descriptionArray=new Description[axiom.getDescriptions().size()];
            axiom.getDescriptions().toArray(descriptionArray);
            for (int i=0;i<descriptionArray.length;i++)
                for (int j=i+1;j<descriptionArray.length;j++)
                    clausify(KAON2Manager.factory().objectOr(KAON2Manager.factory().objectNot(descriptionArray[i]),KAON2Manager.factory().objectNot(descriptionArray[j])));
            return null;
        }
        /**
         * Domain D of a data property P becomes the inclusion of an existential data restriction
         * on P into D.
         */
        public Object visit(DataPropertyDomain axiom) {
            clausifyInclusion(KAON2Manager.factory().dataSome(KAON2Manager.factory().rdfsLiteral(1),axiom.getDataProperty()),axiom.getDomain());
            return null;
        }
        /**
         * A range becomes a universal restriction on the property that every individual must
         * satisfy.
         */
        public Object visit(DataPropertyRange axiom) {
            clausify(KAON2Manager.factory().dataAll(axiom.getRange(),axiom.getDataProperty()));
            return null;
        }
        /**
         * Domain D of an object property P becomes ∃P.⊤ ⊑ D.
         */
        public Object visit(ObjectPropertyDomain axiom) {
            clausifyInclusion(KAON2Manager.factory().objectSome(axiom.getObjectProperty(),KAON2Manager.factory().thing()),axiom.getDomain());
            return null;
        }
        public Object visit(ObjectPropertyRange axiom) {
            clausify(KAON2Manager.factory().objectAll(axiom.getObjectProperty(),axiom.getRange()));
            return null;
        }
        /**
         * A functional data property becomes a 0..1 cardinality restriction; other attribute codes
         * produce nothing here.
         */
        public Object visit(DataPropertyAttribute axiom) {
            switch (axiom.getAttribute()) {
                case 1: // functional
                    clausify(KAON2Manager.factory().dataCardinality(0,1,axiom.getDataProperty()));
                    break;
            }
            return null;
        }
        /**
         * Inverse-functional is expressed as at most one successor over the inverse property,
         * which ensureRequiredInversePropertiesExist guarantees exists.
         */
        public Object visit(ObjectPropertyAttribute axiom) {
            switch (axiom.getAttribute()) {
                case 1: // functional
                    clausify(KAON2Manager.factory().objectCardinality(0,1,axiom.getObjectProperty(),KAON2Manager.factory().thing()));
                    break;
                case 2: // inverse-functional
                    clausify(KAON2Manager.factory().objectCardinality(0,1,m_propertyManager.getInverseObjectProperty(axiom.getObjectProperty()),KAON2Manager.factory().thing()));
                    break;
            }
            return null;
        }
    }
    /**
     * Marks each handled axiom in the structural transformation before clausifying it, so that a
     * marker precedes that axiom's entries in the recorded list. The attribute overrides mark only
     * the attributes the base class actually clausifies, so no other attribute gets an empty
     * bracket.
     */
    protected class StructuralTransformationVisitor extends AbstractDescriptionClausifierVisitor {
        protected void clausify(Description description) {
            try {
                description=prepareForClausification(description);
                m_structuralTransformation.clausifyUniversalDescription(description);
            }
            catch (KAON2Exception e) {
                throw new ClausificationException(e);
            }
        }
        public Object visit(SubClassOf axiom) {
            m_structuralTransformation.markAxiom(axiom);
            return super.visit(axiom);
        }
        public Object visit(EquivalentClasses axiom) {
            m_structuralTransformation.markAxiom(axiom);
            return super.visit(axiom);
        }
        public Object visit(DisjointClasses axiom) {
            m_structuralTransformation.markAxiom(axiom);
            return super.visit(axiom);
        }
        public Object visit(DataPropertyDomain axiom) {
            m_structuralTransformation.markAxiom(axiom);
            return super.visit(axiom);
        }
        public Object visit(DataPropertyRange axiom) {
            m_structuralTransformation.markAxiom(axiom);
            return super.visit(axiom);
        }
        public Object visit(ObjectPropertyDomain axiom) {
            m_structuralTransformation.markAxiom(axiom);
            return super.visit(axiom);
        }
        public Object visit(ObjectPropertyRange axiom) {
            m_structuralTransformation.markAxiom(axiom);
            return super.visit(axiom);
        }
        public Object visit(DataPropertyAttribute axiom) {
            switch (axiom.getAttribute()) {
            case 1: // functional
                m_structuralTransformation.markAxiom(axiom);
                return super.visit(axiom);
            }
            return null;
        }
        public Object visit(ObjectPropertyAttribute axiom) {
            switch (axiom.getAttribute()) {
            case 1: // functional
            case 2: // inverse-functional
                m_structuralTransformation.markAxiom(axiom);
                return super.visit(axiom);
            }
            return null;
        }
        /**
         * Memberships are passed on without normalization and without an axiom marker.
         */
        public Object visit(ClassMember assertion) {
            try {
                m_structuralTransformation.clausifyMembership(assertion.getDescription(),assertion.getIndividual());
            }
            catch (KAON2Exception e) {
                throw new ClausificationException(e);
            }
            return null;
        }
    }
    protected class RestClausifierVisitor extends KAON2VisitorAdapter {
	/**
	 * Each assertion is bracketed by the listener and clausified directly by the
	 * ElementClausifier.
	 */
	public Object visit(ObjectPropertyMember assertion) {
            m_clausificationListener.startClausifyingAxiom(assertion);
            m_elementClausifier.clausifyMembership(assertion.getObjectProperty(),assertion.getSourceIndividual(),assertion.getTargetIndividual());
            m_clausificationListener.endClausifyingAxiom(assertion);
            return null;
        }
        public Object visit(DataPropertyMember assertion) {
            m_clausificationListener.startClausifyingAxiom(assertion);
            m_elementClausifier.clausifyMembership(assertion.getDataProperty(),assertion.getSourceIndividual(),assertion.getTargetValue());
            m_clausificationListener.endClausifyingAxiom(assertion);
            return null;
        }
        /**
         * Emits equalities only between neighbours, n-1 of them; because equality is transitive
         * this equates every individual in the axiom.
         */
        public Object visit(SameIndividual assertion) {
            m_clausificationListener.startClausifyingAxiom(assertion);
            Individual[] individuals=new Individual[assertion.getIndividuals().size()];
            assertion.getIndividuals().toArray(individuals);
            for (int i=0;i<individuals.length-1;i++)
                m_elementClausifier.clausifyIndividualInEquality(true,individuals[i],individuals[i+1]);
            m_clausificationListener.endClausifyingAxiom(assertion);
            return null;
        }
        /**
         * Emits an inequality for every pair, so 4 individuals give 6 inequalities.
         */
        public Object visit(DifferentIndividuals assertion) {
            m_clausificationListener.startClausifyingAxiom(assertion);
            Individual[] individuals=new Individual[assertion.getIndividuals().size()];
            assertion.getIndividuals().toArray(individuals);
            for (int i=0;i<individuals.length;i++)
                for (int j=i+1;j<individuals.length;j++)
                    m_elementClausifier.clausifyIndividualInEquality(false,individuals[i],individuals[j]);
            m_clausificationListener.endClausifyingAxiom(assertion);
            return null;
        }
    }
    /**
     * Walks the normalized descriptions of class axioms. A compound subexpression seen the first
     * time is recorded and recursed into; one seen again is added to the shared duplicate set.
     * Named classes and negations are never recorded.
     */
    protected class DuplicateExpressionCounterVisitor extends AbstractDescriptionClausifierVisitor {
        protected final Set<Description> m_seenSoFar;
        protected final Set<Description> m_seenSoFarMoreThanOnce;
        protected final PropertyManager m_propertyManager;
        
        public DuplicateExpressionCounterVisitor(Set<Description> seenSoFarMoreThanOnce,PropertyManager propertyManager) {
            m_seenSoFar=new HashSet<>();
            m_seenSoFarMoreThanOnce=seenSoFarMoreThanOnce;
            m_propertyManager=propertyManager;
        }
        
        /**
         * Recursion happens only at the first sighting. For example, if ∃R.(A⊓B) occurs twice it
         * lands in the duplicate set, but the A⊓B inside it is walked only once and stays out. The
         * functional-property checks run on every sighting.
         */
        protected void clausify(Description description) {
            description=prepareForClausification(description);
            if ((!(description instanceof OWLClass))&&(!(description instanceof ObjectNot))) 
                if (m_seenSoFar.add(description))
                    description.accept(this);
                else
                    m_seenSoFarMoreThanOnce.add(description);
            // a maximum cardinality of 1 on owl:Thing marks the property as functional
            if (description instanceof ObjectCardinality) {
                ObjectCardinality oc=(ObjectCardinality)description;
                if (oc.getMaximumCardinality()==1)
                    if (KAON2Manager.factory().thing().equals(oc.getDescription()))
                        m_propertyManager.setPropertyFunctional(oc.getObjectProperty());
            }
            if (description instanceof DataCardinality) {
                DataCardinality dc=(DataCardinality)description;
                if (dc.getMaximumCardinality()==1)
                    m_propertyManager.setPropertyFunctional(dc.getDataProperty());
            }
        }            
        public Object visit(ObjectOr description) {
            for (Description subDescription : description.getDescriptions())
                clausify(subDescription);
            return null;
        }   
        public Object visit(ObjectAnd description) {
            for (Description subDescription : description.getDescriptions())
                clausify(subDescription);
            return null;
        }   
        public Object visit(ObjectAll description) {
            clausify(description.getDescription());
            return null;
        }   
        public Object visit(ObjectSome description) {
            clausify(description.getDescription());
            return null;
        }   
        /**
         * A minimum above 0 makes the filler occur positively. A finite maximum (Integer.MAX_VALUE
         * means no bound) also makes the complement of the filler occur, so both are counted.
         */
        public Object visit(ObjectCardinality description) {
            if (description.getMinimumCardinality()>0) clausify(description.getDescription());
            if (description.getMaximumCardinality()!=Integer.MAX_VALUE) clausify(description.getDescription().getComplementNNF());
            return null;
        }
        public Object visit(SubClassOf axiom) {
            clausifyInclusion(axiom.getSubDescription(),axiom.getSuperDescription());
            return null;
        }
    }
    /**
     * Collects universal restrictions ∀P.C, except ∀P.⊥, from class axioms and class memberships.
     * For each one, for each property S that getTransitiveSubObjectProperties returns for P, and
     * each T it returns for S, it produces ∀S.C ⊑ ∀T.∀T.C. The collected set is cleared
     * afterwards, so generation cannot repeat old results.
     */
    protected class TransitivityManager extends AbstractDescriptionClausifierVisitor {
        protected final Set<ObjectAll> m_relevantDescriptions;

        public TransitivityManager() {
            m_relevantDescriptions=new HashSet<>();
        }
        protected void clausify(Description description) {
            // Only the top-level description is normalized; the visit methods below recurse with
            // accept on parts that are already normalized.
            description=prepareForClausification(description);
            description.accept(this);
        }
        public Object visit(ObjectOr description) {
            for (Description subDescription : description.getDescriptions()) {
                subDescription.accept(this);
            }
            return null;
        }
        public Object visit(ObjectAnd description) {
            for (Description subDescription : description.getDescriptions()) {
                subDescription.accept(this);
            }
            return null;
        }
        public Object visit(ObjectAll description) {
            if ((!description.getDescription().equals(KAON2Manager.factory().nothing()))&&
                (!description.getDescription().equals(KAON2Manager.factory().nothing())))
                m_relevantDescriptions.add(description);
            description.getDescription().accept(this);
            return null;
        }
        public Object visit(ObjectSome description) {
            description.getDescription().accept(this);
            return null;
        }
        public Object visit(ObjectCardinality description) {
            description.getDescription().accept(this);
            // Like the duplicate counter, a bounded maximum also visits the complement of the
            // filler, since that complement occurs in the clauses.
            if (description.getMaximumCardinality()!=Integer.MAX_VALUE) description.getDescription().getComplementNNF().accept(this);
            return null;
        }
        public Object visit(ClassMember assertion) {
            clausify(assertion.getDescription());
            return null;
        }
        /**
         * Example: for ∀P.C, if P yields S and S yields T, the result contains ∀S.C ⊑ ∀T.∀T.C; the
         * result set drops identical axioms produced from different starting descriptions.
         */
        public Set<Axiom> generateTransitivityAxioms() {
            Set<Axiom> result=new HashSet<>();
            for (ObjectAll description : m_relevantDescriptions)  {
                ObjectProperty firstLevelProperty=description.getObjectProperty();
                for (ObjectProperty nextLevelProperty : m_propertyManager.getTransitiveSubObjectProperties(firstLevelProperty)) {
                    ObjectAll nextLevelObjectAllConcept=KAON2Manager.factory().objectAll(nextLevelProperty,description.getDescription());
                    for (ObjectProperty nextLevelNextLevelProperty : m_propertyManager.getTransitiveSubObjectProperties(nextLevelProperty)) {
                        ObjectAll nestedNextLevelObjectAllConcept=KAON2Manager.factory().objectAll(nextLevelNextLevelProperty,description.getDescription());
                        ObjectAll nextLevelNextLevelObjectAllConcept=KAON2Manager.factory().objectAll(nextLevelNextLevelProperty,nestedNextLevelObjectAllConcept);
                        result.add(KAON2Manager.factory().subClassOf(nextLevelObjectAllConcept,nextLevelNextLevelObjectAllConcept));
                    }
                }
            }
            m_relevantDescriptions.clear();
            return result;
        }
    }
    
    // symbol comparators
    
    protected static class Occurrence {
        public Entity m_entity;
        public int m_counter;

        public Occurrence(Entity entity) {
            m_entity=entity;
            m_counter=0;
        }
    }
    /**
     * Counts entity occurrences while AxiomTraversalVisitor walks descriptions; arrangeOrder then
     * turns the counts into an order of symbol ID requests.
     */
    protected static class EntityOccurrenceCounter extends org.semanticweb.kaon2.util.AxiomTraversalVisitor {
        protected Map<Entity,Occurrence> m_occurrences;

        protected void addOccurrence(Entity entity) {
            Occurrence occurence=m_occurrences.get(entity);
            if (occurence==null) {
                occurence=new Occurrence(entity);
                m_occurrences.put(entity,occurence);
            }
            occurence.m_counter++;
        }
        public EntityOccurrenceCounter() {
            m_occurrences=new HashMap<>();
        }
        public Object visit(org.semanticweb.kaon2.api.owl.elements.OWLClass entity) {
            addOccurrence(entity);
            return null;
        }
        public Object visit(ObjectProperty entity) {
            addOccurrence(entity);
            return null;
        }
        public Object visit(Individual entity) {
            addOccurrence(entity);
            return null;
        }
        public Object visit(DataProperty entity) {
            addOccurrence(entity);
            return null;
        }
        public Object visit(Datatype entity) {
            addOccurrence(entity);
            return null;
        }
        /**
         * Sorts the counts and requests IDs in that order: predicates with their arity,
         * individuals as abstract-domain constants of arity 0. Other entities are counted but get
         * no ID here. Example: counts A=5, c=3, B=2 are requested as B, c, A when more frequent
         * are larger, and as A, c, B otherwise.
         */
        public void arrangeOrder(boolean more_frequent_are_larger,TermFactory termFactory) {
            Occurrence[] occurences=new Occurrence[m_occurrences.size()];
            m_occurrences.values().toArray(occurences);
            Arrays.sort(occurences,more_frequent_are_larger?MoreFrequentAreLargerComparator.INSTANCE:MoreFrequentAreSmallerComparator.INSTANCE);
            for (Occurrence occurence : occurences) {
                if (occurence.m_entity instanceof org.semanticweb.kaon2.api.logic.Predicate) 
                    termFactory.getSymbolID(Sort.SORT_PREDICATE,0,occurence.m_entity,((org.semanticweb.kaon2.api.logic.Predicate)occurence.m_entity).getArity());
                else if (occurence.m_entity instanceof Individual)
                    termFactory.getSymbolID(Sort.SORT_ABSTRACT_DOMAIN,1,occurence.m_entity,0);
            }
        }
    }
    /**
     * Ascending by count, so the most frequent symbols come last. Arrays.sort on objects is
     * stable, so ties keep the order of the hash map's values.
     */
    protected static class MoreFrequentAreLargerComparator implements Comparator<Occurrence> {
        public static final Comparator<Occurrence> INSTANCE=new MoreFrequentAreLargerComparator();
        public int compare(Occurrence o1,Occurrence o2) {
            return o1.m_counter-o2.m_counter;
        }
    }
    /**
     * Descending by count, so the most frequent symbols come first and get their IDs before the
     * rest.
     */
    protected static class MoreFrequentAreSmallerComparator implements Comparator<Occurrence> {
        public static final Comparator<Occurrence> INSTANCE=new MoreFrequentAreSmallerComparator();
        public int compare(Occurrence o1,Occurrence o2) {
            return o2.m_counter-o1.m_counter;
        }
    }
}
