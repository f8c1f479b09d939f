/*
 * Creates, for one ontology URI, the predicates and in-memory extensions that the axiom indexes
 * fill, and answers emptiness and inequality questions against them. The constructor registers
 * extensions up front for the seven entity-type predicates and for the same and different
 * individual predicates. The extension for any axiom type is created on first request by
 * getMemoryPredicateExtension(Class) and cached in the inherited m_predicateExtensions map. Every
 * emptiness check opens a tuple stream on an extension, binds its leading arguments, and asks
 * whether the stream is already after its last tuple once started.
 */
package org.semanticweb.kaon2.memoryapi;

import java.util.HashMap;
import java.util.Map;

import org.semanticweb.kaon2.api.Entity;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.NonOWLPredicate;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.owl.axioms.Annotation;
import org.semanticweb.kaon2.api.owl.axioms.ClassMember;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyMember;
import org.semanticweb.kaon2.api.owl.axioms.Deprecation;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyMember;
import org.semanticweb.kaon2.api.owl.elements.AnnotationProperty;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.Datatype;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.apicore.OntologySourceExtensionalDatabase;
import org.semanticweb.kaon2.apicore.logic.NonOWLPredicateCore;
import org.semanticweb.kaon2.datalog.TupleStream;
import org.semanticweb.kaon2.datalog.extension.PredicateExtensionTupleStream;
import org.semanticweb.kaon2.datalog.memory.ArbitraryArityPredicateExtension;
import org.semanticweb.kaon2.datalog.memory.MemoryExtensionalDatabase;
import org.semanticweb.kaon2.datalog.memory.MemoryPredicateExtension;

/**
 * The extensional database of a <code>MemoryOntologySource</code>. It holds the extensions that the axiom indexes of the source
 * fill: the class, object property, data property and annotation members (with the class or property as the first argument),
 * the same and different individuals, one extension per entity type that counts the references to each entity
 * (the one of individuals is the Herbrand universe), and one extension per other axiom type.
 * All predicates are named after the ontology URI, so that the databases of several ontologies can be used together.
 */
public class MemorySourceExtensionalDatabase extends MemoryExtensionalDatabase implements OntologySourceExtensionalDatabase {
    protected final String m_ontologyURI;
    protected final NonOWLPredicate m_herbrandUniverse;
    protected final NonOWLPredicate m_descriptionExtension;
    protected final NonOWLPredicate m_objectPropertyExtension;
    protected final NonOWLPredicate m_dataPropertyExtension;
    protected final NonOWLPredicate m_annotationPropertyExtension;
    protected final NonOWLPredicate m_sameIndividualExtension;
    protected final NonOWLPredicate m_differentIndividualsExtension;
    /**
     * Maps an entity interface to its unary predicate; Individual maps to m_herbrandUniverse
     * itself, so that field and this map share one predicate and one extension.
     */
    protected final Map<Class<?>,NonOWLPredicate> m_entityPredicates;
    /**
     * Maps an axiom interface to the predicate of its extension; it starts with the four member
     * and annotation types and gains one entry for each other type passed to
     * getMemoryPredicateExtension.
     */
    protected final Map<Class<?>,NonOWLPredicate> m_axiomPredicates;

    public MemorySourceExtensionalDatabase(String ontologyURI) {
        m_ontologyURI=ontologyURI;
        m_herbrandUniverse=NonOWLPredicateCore.create(m_ontologyURI+"#_herbrand_universe_",1);
        // Arity 2: the description first, then the member, so containsTupleStartingWith can bind
        // just the description.
        m_descriptionExtension=NonOWLPredicateCore.create(m_ontologyURI+"#_class_members_",2);
        // Arity 3: the property, then its two arguments; a lookup by property binds only the first
        // position.
        m_objectPropertyExtension=NonOWLPredicateCore.create(m_ontologyURI+"#_object_property_members_",3);
        m_dataPropertyExtension=NonOWLPredicateCore.create(m_ontologyURI+"#_data_property_members_",3);
        m_annotationPropertyExtension=NonOWLPredicateCore.create(m_ontologyURI+"#_annotation_property_members_",3);
        // Joins with '?' rather than '#', which keeps these names apart from the '#_..._' names
        // built here.
        m_sameIndividualExtension=NonOWLPredicateCore.create(m_ontologyURI+"?"+NonOWLPredicate.EQUAL_URI,2);
        m_differentIndividualsExtension=NonOWLPredicateCore.create(m_ontologyURI+"?"+NonOWLPredicate.NOT_EQUAL_URI,2);
        m_entityPredicates=new HashMap<Class<?>,NonOWLPredicate>();
        m_entityPredicates.put(NonOWLPredicate.class,NonOWLPredicateCore.create(m_ontologyURI+"#_non_owl_predicates_",1));
        m_entityPredicates.put(OWLClass.class,NonOWLPredicateCore.create(m_ontologyURI+"#_classes_",1));
        m_entityPredicates.put(Datatype.class,NonOWLPredicateCore.create(m_ontologyURI+"#_datatypes_",1));
        m_entityPredicates.put(DataProperty.class,NonOWLPredicateCore.create(m_ontologyURI+"#_data_properties_",1));
        m_entityPredicates.put(ObjectProperty.class,NonOWLPredicateCore.create(m_ontologyURI+"#_object_properties_",1));
        m_entityPredicates.put(AnnotationProperty.class,NonOWLPredicateCore.create(m_ontologyURI+"#_annotation_properties_",1));
        m_entityPredicates.put(Individual.class,m_herbrandUniverse);
        // Covers all seven entity predicates, including m_herbrandUniverse through the Individual
        // entry.
        for (NonOWLPredicate predicate : m_entityPredicates.values())
            m_predicateExtensions.put(predicate,new ReferenceCountedExtension(predicate,this));
        // A same or different pair can come from several axioms (see IndexBySetProperty), so these
        // use counted extensions too; they are not in m_axiomPredicates.
        m_predicateExtensions.put(m_sameIndividualExtension,new ReferenceCountedExtension(m_sameIndividualExtension,this));
        m_predicateExtensions.put(m_differentIndividualsExtension,new ReferenceCountedExtension(m_differentIndividualsExtension,this));
        m_axiomPredicates=new HashMap<Class<?>,NonOWLPredicate>();
        // These four predicates get no extension here; the first getMemoryPredicateExtension call
        // for the axiom type creates an ArbitraryArityPredicateExtension for them.
        m_axiomPredicates.put(ClassMember.class,m_descriptionExtension);
        m_axiomPredicates.put(ObjectPropertyMember.class,m_objectPropertyExtension);
        m_axiomPredicates.put(DataPropertyMember.class,m_dataPropertyExtension);
        m_axiomPredicates.put(Annotation.class,m_annotationPropertyExtension);
    }

    /**
     * Returns the extension that stores the axioms of the given type, creating it on the first call.
     * Apart from the member and annotation axioms, deprecations have one property and all other axiom types have two
     * (set axioms are stored as pairs of an element and the axiom).
     */
    public <T> MemoryPredicateExtension getMemoryPredicateExtension(Class<T> axiomInterface) {
        // Looked up by the exact interface, so a subinterface or implementation class gets a
        // predicate of its own.
        NonOWLPredicate predicate=m_axiomPredicates.get(axiomInterface);
        if (predicate==null) {
            // For example, Deprecation.class yields ontologyURI+"#_axioms_Deprecation_" with arity
            // 1, and any other new type gets arity 2.
            predicate=NonOWLPredicateCore.create(m_ontologyURI+"#_axioms_"+axiomInterface.getSimpleName()+"_",axiomInterface==Deprecation.class ? 1 : 2);
            m_axiomPredicates.put(axiomInterface,predicate);
        }
        MemoryPredicateExtension extension=m_predicateExtensions.get(predicate);
        if (extension==null) {
            // Created once per predicate and cached, so later calls for the same interface return
            // the same extension object.
            extension=new ArbitraryArityPredicateExtension(predicate,this,false);
            m_predicateExtensions.put(predicate,extension);
        }
        return extension;
    }

    /**
     * Returns null for any interface other than the seven registered in the constructor.
     */
    public NonOWLPredicate getPredicateForEntity(Class<? extends Entity> entityInterface) {
        return m_entityPredicates.get(entityInterface);
    }

    public Predicate getHerbrandUniversePredicate() {
        return m_herbrandUniverse;
    }

    public Predicate getDescriptionExtensionPredicate() {
        return m_descriptionExtension;
    }

    public Predicate getObjectPropertyExtensionPredicate() {
        return m_objectPropertyExtension;
    }

    public Predicate getDataPropertyExtensionPredicate() {
        return m_dataPropertyExtension;
    }

    public Predicate getAnnotationPropertyExtensionPredicate() {
        return m_annotationPropertyExtension;
    }

    public Predicate getSameIndividualExtensionPredicate() {
        return m_sameIndividualExtension;
    }

    public Predicate getDifferentIndividualsExtensionPredicate() {
        return m_differentIndividualsExtension;
    }

    /**
     * Consults only the class-member tuples stored in this database: empty means no tuple has the
     * description as its first argument.
     */
    public boolean hasEmptyExtension(Description description) throws KAON2Exception {
        return !containsTupleStartingWith(m_descriptionExtension,description);
    }

    public boolean hasEmptyExtension(ObjectProperty objectProperty) throws KAON2Exception {
        return !containsTupleStartingWith(m_objectPropertyExtension,objectProperty);
    }

    public boolean hasEmptyExtension(AnnotationProperty annotationProperty) throws KAON2Exception {
        return !containsTupleStartingWith(m_annotationPropertyExtension,annotationProperty);
    }

    public boolean hasEmptyExtension(DataProperty dataProperty) throws KAON2Exception {
        return !containsTupleStartingWith(m_dataPropertyExtension,dataProperty);
    }

    /**
     * No position is bound, so the stream covers every tuple of the extension.
     */
    public boolean hasEmptyExtensionSameIndividual() throws KAON2Exception {
        return isEmpty(getMemoryPredicateExtension(m_sameIndividualExtension).selectTuples(null,null,null,null));
    }

    public boolean hasEmptyExtensionDifferentIndividuals() throws KAON2Exception {
        return isEmpty(getMemoryPredicateExtension(m_differentIndividualsExtension).selectTuples(null,null,null,null));
    }

    /**
     * Non-individuals are never reported unequal; for two individuals, only the pair [object1,
     * object2] is looked up, in that order.
     */
    public boolean objectsAreUnequal(Object object1,Object object2) throws KAON2Exception {
        if (!(object1 instanceof Individual && object2 instanceof Individual))
            return false;
        PredicateExtensionTupleStream stream=getMemoryPredicateExtension(m_differentIndividualsExtension).selectTuples(null,null,TWO_BOUND_POSITIONS,null);
        stream.getBoundValuesBuffer()[0]=object1;
        stream.getBoundValuesBuffer()[1]=object2;
        return !isEmpty(stream);
    }

    /**
     * Binds only position 0 of an extension of any arity. For example, the object property
     * predicate has arity 3, giving the mask [true,false,false], so any tuple [property, x, y]
     * matches.
     */
    protected boolean containsTupleStartingWith(Predicate predicate,Object value) throws KAON2Exception {
        boolean[] boundPositions=new boolean[predicate.getArity()];
        boundPositions[0]=true;
        PredicateExtensionTupleStream stream=getMemoryPredicateExtension(predicate).selectTuples(null,null,boundPositions,null);
        stream.getBoundValuesBuffer()[0]=value;
        return !isEmpty(stream);
    }

    /**
     * The finally block stops the stream even if afterLast throws. afterLast right after start is
     * true exactly when nothing matched.
     */
    protected static boolean isEmpty(TupleStream stream) throws KAON2Exception {
        stream.start();
        try {
            return stream.afterLast();
        }
        finally {
            stream.stop();
        }
    }
}
