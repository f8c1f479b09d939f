/*
 * Keeps an ontology entirely in memory: OWL axioms live in per-type indexes built over predicate
 * extensions of a MemorySourceExtensionalDatabase, while rule and logic formulae sit in plain hash
 * sets. Queries arrive as request maps whose 'objectType' entry selects axioms or entities. A
 * query is answered from one index, from one formula set, or by scanning every registered type
 * that the requested class covers. applyChanges first validates a batch of add and remove events,
 * then applies it in order while two traversal visitors keep the entity extensions and a count of
 * complex ClassMember descriptions in step, and then notifies listeners once. persist writes all
 * axioms to the physical URI through an OWL/RDF or OWL/XML exporter.
 */
package org.semanticweb.kaon2.memoryapi;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.Cursor;
import org.semanticweb.kaon2.api.Entity;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.OntologyChangeEvent;
import org.semanticweb.kaon2.api.OntologyFileFormat;
import org.semanticweb.kaon2.api.flogic.FMolecule;
import org.semanticweb.kaon2.api.logic.Conjunction;
import org.semanticweb.kaon2.api.logic.Disjunction;
import org.semanticweb.kaon2.api.logic.Equivalence;
import org.semanticweb.kaon2.api.logic.Exists;
import org.semanticweb.kaon2.api.logic.Forall;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.Implication;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Negation;
import org.semanticweb.kaon2.api.logic.NonOWLPredicate;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Rule;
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
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyAttribute;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyDomain;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyMember;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyRange;
import org.semanticweb.kaon2.api.owl.axioms.SameIndividual;
import org.semanticweb.kaon2.api.owl.axioms.SubClassOf;
import org.semanticweb.kaon2.api.owl.axioms.SubDataPropertyOf;
import org.semanticweb.kaon2.api.owl.axioms.SubObjectPropertyOf;
import org.semanticweb.kaon2.api.owl.elements.AnnotationProperty;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.Datatype;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.api.reasoner.Reasoner;
import org.semanticweb.kaon2.apicore.OntologyCore;
import org.semanticweb.kaon2.apicore.OntologySource;
import org.semanticweb.kaon2.apicore.OntologySourceExtensionalDatabase;
import org.semanticweb.kaon2.apicore.TransactionID;
import org.semanticweb.kaon2.apicore.TransactionManager;
import org.semanticweb.kaon2.apicore.flogic.FMoleculeCore;
import org.semanticweb.kaon2.apicore.logic.ConjunctionCore;
import org.semanticweb.kaon2.apicore.logic.DisjunctionCore;
import org.semanticweb.kaon2.apicore.logic.EquivalenceCore;
import org.semanticweb.kaon2.apicore.logic.ExistsCore;
import org.semanticweb.kaon2.apicore.logic.ForallCore;
import org.semanticweb.kaon2.apicore.logic.ImplicationCore;
import org.semanticweb.kaon2.apicore.logic.LiteralCore;
import org.semanticweb.kaon2.apicore.logic.NegationCore;
import org.semanticweb.kaon2.apicore.logic.NonOWLPredicateCore;
import org.semanticweb.kaon2.apicore.logic.RuleCore;
import org.semanticweb.kaon2.apicore.owl.axioms.AnnotationCore;
import org.semanticweb.kaon2.apicore.owl.axioms.ClassMemberCore;
import org.semanticweb.kaon2.apicore.owl.axioms.DataPropertyAttributeCore;
import org.semanticweb.kaon2.apicore.owl.axioms.DataPropertyDomainCore;
import org.semanticweb.kaon2.apicore.owl.axioms.DataPropertyMemberCore;
import org.semanticweb.kaon2.apicore.owl.axioms.DataPropertyRangeCore;
import org.semanticweb.kaon2.apicore.owl.axioms.DeprecationCore;
import org.semanticweb.kaon2.apicore.owl.axioms.DifferentIndividualsCore;
import org.semanticweb.kaon2.apicore.owl.axioms.DisjointClassesCore;
import org.semanticweb.kaon2.apicore.owl.axioms.EquivalentClassesCore;
import org.semanticweb.kaon2.apicore.owl.axioms.EquivalentDataPropertiesCore;
import org.semanticweb.kaon2.apicore.owl.axioms.EquivalentObjectPropertiesCore;
import org.semanticweb.kaon2.apicore.owl.axioms.InverseObjectPropertiesCore;
import org.semanticweb.kaon2.apicore.owl.axioms.ObjectPropertyAttributeCore;
import org.semanticweb.kaon2.apicore.owl.axioms.ObjectPropertyDomainCore;
import org.semanticweb.kaon2.apicore.owl.axioms.ObjectPropertyMemberCore;
import org.semanticweb.kaon2.apicore.owl.axioms.ObjectPropertyRangeCore;
import org.semanticweb.kaon2.apicore.owl.axioms.SameIndividualCore;
import org.semanticweb.kaon2.apicore.owl.axioms.SubClassOfCore;
import org.semanticweb.kaon2.apicore.owl.axioms.SubDataPropertyOfCore;
import org.semanticweb.kaon2.apicore.owl.axioms.SubObjectPropertyOfCore;
import org.semanticweb.kaon2.apicore.owl.elements.AnnotationPropertyCore;
import org.semanticweb.kaon2.apicore.owl.elements.DataPropertyCore;
import org.semanticweb.kaon2.apicore.owl.elements.DatatypeCore;
import org.semanticweb.kaon2.apicore.owl.elements.IndividualCore;
import org.semanticweb.kaon2.apicore.owl.elements.OWLClassCore;
import org.semanticweb.kaon2.apicore.owl.elements.ObjectPropertyCore;
import org.semanticweb.kaon2.datalog.TupleStream;
import org.semanticweb.kaon2.datalog.extension.PredicateExtensionTupleStream;
import org.semanticweb.kaon2.datalog.memory.MemoryPredicateExtension;
import org.semanticweb.kaon2.datalog.storage.TupleTable;
import org.semanticweb.kaon2.datalog.storage.TupleTableSetIndex;
import org.semanticweb.kaon2.export.ExportSource;
import org.semanticweb.kaon2.export.owlrdf.OWLRDFExporter;
import org.semanticweb.kaon2.export.owlxml.OWLXMLExporter;
import org.semanticweb.kaon2.util.AxiomTraversalVisitor;
import org.semanticweb.kaon2.util.Cast;
import org.semanticweb.kaon2.util.ExportAxiomComparator;
import org.semanticweb.kaon2.util.InterruptFlag;

/**
 * Each axiom and formula type is registered twice, under its API interface and under its Core
 * implementation class, and both keys point at one shared index or set. Queries use the interface
 * key, while containsAxiom and applyChanges use the runtime class of the axiom.
 */
public class MemoryOntologySource implements OntologySource {

   /**
    * Only startTransaction and endTransaction go through this manager; none of the query or change
    * methods consult it.
    */
   protected final TransactionManager m_transactionManager = new TransactionManager();

   /**
    * Binding pattern for a one-column selection with that column bound; containsEntity uses it to
    * probe an entity extension for a single value.
    */
   protected static final boolean[] ONE_BOUND = new boolean[] { true };
   
   /**
    * Classes of axioms that encode ABox statements. Members of this set are skipped when
    * processing requests with the parameter <code>skipABoxAxioms</code>.
    */
   protected static final Set<Class<?>> s_ABoxAxioms;

   static {
      // The set is consulted only in the scanning branch of getAxioms, so a request that names one
      // of these classes directly still returns its axioms even when skipABoxAxioms is set.
      s_ABoxAxioms = new HashSet<Class<?>>();
      s_ABoxAxioms.add(ClassMember.class);
      s_ABoxAxioms.add(ObjectPropertyMember.class);
      s_ABoxAxioms.add(DataPropertyMember.class);
      s_ABoxAxioms.add(SameIndividual.class);
      s_ABoxAxioms.add(DifferentIndividuals.class);
   }

   /**
    * Maps each Core entity class to its API interface. containsEntity looks up an entity's runtime
    * class here to find which extension to probe, and getEntities walks the values to enumerate
    * all seven entity kinds when asked for Entity itself.
    */
   protected static final Map<Class<? extends Entity>, Class<? extends Entity>> s_implementationToInterface;

   static {
      s_implementationToInterface = new HashMap<Class<? extends Entity>, Class<? extends Entity>>();
      s_implementationToInterface.put(NonOWLPredicateCore.class, NonOWLPredicate.class);
      s_implementationToInterface.put(OWLClassCore.class, OWLClass.class);
      s_implementationToInterface.put(DatatypeCore.class, Datatype.class);
      s_implementationToInterface.put(DataPropertyCore.class, DataProperty.class);
      s_implementationToInterface.put(ObjectPropertyCore.class, ObjectProperty.class);
      s_implementationToInterface.put(AnnotationPropertyCore.class, AnnotationProperty.class);
      s_implementationToInterface.put(IndividualCore.class, Individual.class);
   }

   protected final String m_ontologyURI;
   protected final String m_physicalURI;
   /**
    * Selects the exporter used by persist and is fixed at construction.
    */
   protected final OntologyFileFormat m_ontologyFileFormat;
   /**
    * Maps a property name to its values. Each value set is a LinkedHashSet created on the first
    * add, so values keep insertion order, and a set emptied by removals stays in the map.
    */
   protected final Map<String, Set<String>> m_ontologyProperties;

   /**
    * Owns the predicate extensions behind every axiom index and every entity kind; the indexes,
    * the visitors and the entity queries all read and write through it.
    */
   protected final MemorySourceExtensionalDatabase m_memorySourceExtensionalDatabase;

   /**
    * Interface and implementation keys share the same Set instance, as filled in by
    * addFormulaIndex.
    */
   protected final Map<Class<?>, Set<Formula>> m_formulaeByInterface;
   protected final Map<Class<?>, Set<Formula>> m_formulaeByImplementation;
   /**
    * The axiom indexes are shared the same way: one IndexByProperty or IndexBySetProperty is
    * reachable under both keys.
    */
   protected final Map<Class<?>, IndexByProperty> m_axiomIndexesByInterface;
   protected final Map<Class<?>, IndexByProperty> m_axiomIndexesByImplementation;
   /**
    * Counts how many ClassMember axioms use each description that is not an OWLClass; only the two
    * entity-reference visitors change it.
    */
   protected final ComplexDescriptionReferenceCounter m_complexDescriptionReferenceCounter;

   /**
    * Copy-on-write array: add and remove build a new array and swap it in under the monitor, and
    * never edit an existing array in place.
    */
   protected OntologySourceListener[] m_listeners;
   /**
    * When true, applyChanges rejects a batch that repeats an event, adds an axiom already present
    * or removes one that is absent. When false those checks are skipped and the batch is applied
    * as given.
    */
   protected boolean m_throwExceptionOnDuplicates;

   /**
    * The database is created before any index because every index is built over an extension
    * fetched from it. Each Property pairs a name with an extractor that pulls one component out of
    * an axiom, and the array goes to the index for that axiom type.
    */
   public MemoryOntologySource(String ontologyURI, String physicalURI, OntologyFileFormat ontologyFileFormat) throws KAON2Exception {
      m_ontologyURI = ontologyURI;
      m_physicalURI = physicalURI;
      m_throwExceptionOnDuplicates = true;
      m_ontologyFileFormat = ontologyFileFormat;
      m_listeners = new OntologySourceListener[0];
      m_ontologyProperties = new HashMap<String, Set<String>>();
      m_memorySourceExtensionalDatabase = new MemorySourceExtensionalDatabase(m_ontologyURI);

      m_formulaeByInterface = new HashMap<Class<?>, Set<Formula>>();
      m_formulaeByImplementation = new HashMap<Class<?>, Set<Formula>>();
      m_axiomIndexesByInterface = new HashMap<Class<?>, IndexByProperty>();
      m_axiomIndexesByImplementation = new HashMap<Class<?>, IndexByProperty>();
      m_complexDescriptionReferenceCounter = new ComplexDescriptionReferenceCounter();

      // Annotations are indexed on the annotation property, the annotated entity and the value.
      addAxiomIndex(Annotation.class, AnnotationCore.class, new IndexByProperty.Property[] {
            
            new IndexByProperty.Property("annotationProperty") {
               
               public Object get(Axiom axiom) {
                  return ((Annotation)axiom).getAnnotationProperty();
               }
            },
            new IndexByProperty.Property("entity") {

               public Object get(Axiom axiom) {
                  return ((Annotation)axiom).getEntity();
               }
            },
            new IndexByProperty.Property("annotationValue") {

               public Object get(Axiom axiom) {
                  return ((Annotation)axiom).getAnnotationValue();
               }
            }
      });
      addAxiomIndex(Deprecation.class, DeprecationCore.class, new IndexByProperty.Property[] {
            
            new IndexByProperty.Property("entity") {
               
               public Object get(Axiom axiom) {
                  return ((Deprecation)axiom).getEntity();
               }
            }
      });
      addAxiomIndex(SubDataPropertyOf.class, SubDataPropertyOfCore.class, new IndexByProperty.Property[] {
            
            new IndexByProperty.Property("subDataProperty") {
               
               public Object get(Axiom axiom) {
                  return ((SubDataPropertyOf)axiom).getSubDataProperty();
               }
            },
            new IndexByProperty.Property("superDataProperty") {

               public Object get(Axiom axiom) {
                  return ((SubDataPropertyOf)axiom).getSuperDataProperty();
               }
            }
      });
      // Set-valued axioms get one Property that returns the whole member set, with no extra
      // extension predicate and with member order ignored.
      addAxiomSetIndex(EquivalentDataProperties.class, EquivalentDataPropertiesCore.class, new IndexByProperty.Property("dataProperties") {
         
         public Object get(Axiom axiom) {
            return ((EquivalentDataProperties)axiom).getDataProperties();
         }
      }, null, false);
      addAxiomIndex(DataPropertyAttribute.class, DataPropertyAttributeCore.class, new IndexByProperty.Property[] {
            
            new IndexByProperty.Property("dataProperty") {
               
               public Object get(Axiom axiom) {
                  return ((DataPropertyAttribute)axiom).getDataProperty();
               }
            },
            new IndexByProperty.Property("attribute") {

               public Object get(Axiom axiom) {
                  return ((DataPropertyAttribute)axiom).getAttribute();
               }
            }
      });
      addAxiomIndex(DataPropertyDomain.class, DataPropertyDomainCore.class, new IndexByProperty.Property[] {
            
            new IndexByProperty.Property("dataProperty") {
               
               public Object get(Axiom axiom) {
                  return ((DataPropertyDomain)axiom).getDataProperty();
               }
            },
            new IndexByProperty.Property("domain") {

               public Object get(Axiom axiom) {
                  return ((DataPropertyDomain)axiom).getDomain();
               }
            }
      });
      addAxiomIndex(DataPropertyRange.class, DataPropertyRangeCore.class, new IndexByProperty.Property[] {
            
            new IndexByProperty.Property("dataProperty") {
               
               public Object get(Axiom axiom) {
                  return ((DataPropertyRange)axiom).getDataProperty();
               }
            },
            new IndexByProperty.Property("range") {

               public Object get(Axiom axiom) {
                  return ((DataPropertyRange)axiom).getRange();
               }
            }
      });
      // Data and object property assertions are indexed on the property, the source individual and
      // the target, which are the three components of each assertion.
      addAxiomIndex(DataPropertyMember.class, DataPropertyMemberCore.class, new IndexByProperty.Property[] {
            
            new IndexByProperty.Property("dataProperty") {
               
               public Object get(Axiom axiom) {
                  return ((DataPropertyMember)axiom).getDataProperty();
               }
            },
            new IndexByProperty.Property("sourceIndividual") {

               public Object get(Axiom axiom) {
                  return ((DataPropertyMember)axiom).getSourceIndividual();
               }
            },
            new IndexByProperty.Property("targetValue") {

               public Object get(Axiom axiom) {
                  return ((DataPropertyMember)axiom).getTargetValue();
               }
            }
      });
      addAxiomIndex(InverseObjectProperties.class, InverseObjectPropertiesCore.class, new IndexByProperty.Property[] {
            
            new IndexByProperty.Property("first") {
               
               public Object get(Axiom axiom) {
                  return ((InverseObjectProperties)axiom).getFirst();
               }
            },
            new IndexByProperty.Property("second") {

               public Object get(Axiom axiom) {
                  return ((InverseObjectProperties)axiom).getSecond();
               }
            }
      });
      addAxiomIndex(SubObjectPropertyOf.class, SubObjectPropertyOfCore.class, new IndexByProperty.Property[] {
            
            new IndexByProperty.Property("subObjectProperty") {
               
               public Object get(Axiom axiom) {
                  return ((SubObjectPropertyOf)axiom).getSubObjectProperty();
               }
            },
            new IndexByProperty.Property("superObjectProperty") {

               public Object get(Axiom axiom) {
                  return ((SubObjectPropertyOf)axiom).getSuperObjectProperty();
               }
            }
      });
      addAxiomSetIndex(EquivalentObjectProperties.class, EquivalentObjectPropertiesCore.class, new IndexByProperty.Property("objectProperties") {
         
         public Object get(Axiom axiom) {
            return ((EquivalentObjectProperties)axiom).getObjectProperties();
         }
      }, null, false);
      addAxiomIndex(ObjectPropertyAttribute.class, ObjectPropertyAttributeCore.class, new IndexByProperty.Property[] {
            
            new IndexByProperty.Property("objectProperty") {
               
               public Object get(Axiom axiom) {
                  return ((ObjectPropertyAttribute)axiom).getObjectProperty();
               }
            },
            new IndexByProperty.Property("attribute") {

               public Object get(Axiom axiom) {
                  return ((ObjectPropertyAttribute)axiom).getAttribute();
               }
            }
      });
      addAxiomIndex(ObjectPropertyDomain.class, ObjectPropertyDomainCore.class, new IndexByProperty.Property[] {
            
            new IndexByProperty.Property("objectProperty") {
               
               public Object get(Axiom axiom) {
                  return ((ObjectPropertyDomain)axiom).getObjectProperty();
               }
            },
            new IndexByProperty.Property("domain") {

               public Object get(Axiom axiom) {
                  return ((ObjectPropertyDomain)axiom).getDomain();
               }
            }
      });
      addAxiomIndex(ObjectPropertyRange.class, ObjectPropertyRangeCore.class, new IndexByProperty.Property[] {
            
            new IndexByProperty.Property("objectProperty") {
               
               public Object get(Axiom axiom) {
                  return ((ObjectPropertyRange)axiom).getObjectProperty();
               }
            },
            new IndexByProperty.Property("range") {

               public Object get(Axiom axiom) {
                  return ((ObjectPropertyRange)axiom).getRange();
               }
            }
      });
      addAxiomIndex(ObjectPropertyMember.class, ObjectPropertyMemberCore.class, new IndexByProperty.Property[] {
            
            new IndexByProperty.Property("objectProperty") {
               
               public Object get(Axiom axiom) {
                  return ((ObjectPropertyMember)axiom).getObjectProperty();
               }
            },
            new IndexByProperty.Property("sourceIndividual") {

               public Object get(Axiom axiom) {
                  return ((ObjectPropertyMember)axiom).getSourceIndividual();
               }
            },
            new IndexByProperty.Property("targetIndividual") {

               public Object get(Axiom axiom) {
                  return ((ObjectPropertyMember)axiom).getTargetIndividual();
               }
            }
      });
      addAxiomIndex(SubClassOf.class, SubClassOfCore.class, new IndexByProperty.Property[] {
            
            new IndexByProperty.Property("subDescription") {
               
               public Object get(Axiom axiom) {
                  return ((SubClassOf)axiom).getSubDescription();
               }
            },
            new IndexByProperty.Property("superDescription") {

               public Object get(Axiom axiom) {
                  return ((SubClassOf)axiom).getSuperDescription();
               }
            }
      });
      addAxiomSetIndex(DisjointClasses.class, DisjointClassesCore.class, new IndexByProperty.Property("descriptions") {
         
         public Object get(Axiom axiom) {
            return ((DisjointClasses)axiom).getDescriptions();
         }
      }, null, false);
      addAxiomSetIndex(EquivalentClasses.class, EquivalentClassesCore.class, new IndexByProperty.Property("descriptions") {
         
         public Object get(Axiom axiom) {
            return ((EquivalentClasses)axiom).getDescriptions();
         }
      }, null, false);
      // ClassMember is indexed on the description and the individual; complex descriptions are
      // additionally counted by the visitors during changes.
      addAxiomIndex(ClassMember.class, ClassMemberCore.class, new IndexByProperty.Property[] {
            
            new IndexByProperty.Property("description") {
               
               public Object get(Axiom axiom) {
                  return ((ClassMember)axiom).getDescription();
               }
            },
            new IndexByProperty.Property("individual") {

               public Object get(Axiom axiom) {
                  return ((ClassMember)axiom).getIndividual();
               }
            }
      });
      // SameIndividual and DifferentIndividuals are the only set indexes given an extra extension
      // predicate from the database, and DifferentIndividuals is the only one built with
      // orderMatters set to true.
      addAxiomSetIndex(SameIndividual.class, SameIndividualCore.class, new IndexByProperty.Property("individuals") {
         
         public Object get(Axiom axiom) {
            return ((SameIndividual)axiom).getIndividuals();
         }
      }, m_memorySourceExtensionalDatabase.getSameIndividualExtensionPredicate(), false);
      addAxiomSetIndex(DifferentIndividuals.class, DifferentIndividualsCore.class, new IndexByProperty.Property("individuals") {
         
         public Object get(Axiom axiom) {
            return ((DifferentIndividuals)axiom).getIndividuals();
         }
      }, m_memorySourceExtensionalDatabase.getDifferentIndividualsExtensionPredicate(), true);
      
      // Formula types get no property index, so a query for one returns its whole set and
      // containment is a plain hash lookup.
      addFormulaIndex(Literal.class, LiteralCore.class);
      addFormulaIndex(Rule.class, RuleCore.class);
      addFormulaIndex(Conjunction.class, ConjunctionCore.class);
      addFormulaIndex(Disjunction.class, DisjunctionCore.class);
      addFormulaIndex(Negation.class, NegationCore.class);
      addFormulaIndex(Forall.class, ForallCore.class);
      addFormulaIndex(Exists.class, ExistsCore.class);
      addFormulaIndex(Implication.class, ImplicationCore.class);
      addFormulaIndex(Equivalence.class, EquivalenceCore.class);
      addFormulaIndex(FMolecule.class, FMoleculeCore.class);
   }

   /**
    * Builds the index over the database extension for the axiom interface and registers it under
    * both keys, so a query by interface and a change by runtime class reach the same object.
    */
   protected <T extends Axiom> void addAxiomIndex(Class<T> axiomInterface, Class<?> axiomClass, IndexByProperty.Property[] properties) {
      IndexByProperty index = new IndexByProperty(m_memorySourceExtensionalDatabase.<T>getMemoryPredicateExtension(axiomInterface), properties);
      m_axiomIndexesByInterface.put(axiomInterface, index);
      m_axiomIndexesByImplementation.put(axiomClass, index);
   }
   
   /**
    * A null extensionPredicate leaves the index without a second extension. Otherwise the
    * extension for that predicate is fetched from the same database and passed along with
    * orderMatters.
    */
   protected <T extends Axiom> void addAxiomSetIndex(Class<T> axiomInterface, Class<?> axiomClass, IndexByProperty.Property setProperty, Predicate extensionPredicate, boolean orderMatters) {
      MemoryPredicateExtension memoryPredicateExtension = null;
      if (extensionPredicate != null)
         memoryPredicateExtension = m_memorySourceExtensionalDatabase.getMemoryPredicateExtension(extensionPredicate);
      IndexBySetProperty setIndex = new IndexBySetProperty(m_memorySourceExtensionalDatabase.<T>getMemoryPredicateExtension(axiomInterface), setProperty, memoryPredicateExtension, orderMatters);
      m_axiomIndexesByInterface.put(axiomInterface, setIndex);
      m_axiomIndexesByImplementation.put(axiomClass, setIndex);
   }
      
   /**
    * Creates one empty set and stores it under both keys, so a formula added through the
    * implementation map is visible to queries through the interface map.
    */
   protected <T extends Formula> void addFormulaIndex(Class<T> formulaInterface, Class<?> formulaClass) {
      Set<Formula> formulaSet = new HashSet<Formula>();
      m_formulaeByInterface.put(formulaInterface, formulaSet);
      m_formulaeByImplementation.put(formulaClass, formulaSet);
   }
   
   /**
    * Delegates to the transaction manager and passes the timeout through unchanged.
    */
   public void startTransaction(TransactionID transactionID, long timeout) throws KAON2Exception {
      m_transactionManager.startTransaction(transactionID, timeout);
   }

   public void endTransaction(TransactionID transactionID) throws KAON2Exception {
      m_transactionManager.endTransaction(transactionID);
   }
   
   /**
    * Reference counting of the source itself does nothing here.
    */
   public void addReference() {}
   public void removeReference() {}

   /**
    * A listener equal to one already registered is ignored, so each listener is notified at most
    * once per event. Otherwise the array grows by one slot and the new listener goes last.
    */
   public synchronized void addOntologySourceListener(OntologySource.OntologySourceListener listener) {
      for (int i = 0, n = m_listeners.length; i < n; ++i)
         if (m_listeners[i].equals(listener))
            return;
      OntologySourceListener[] newListeners = new OntologySourceListener[m_listeners.length + 1];
      System.arraycopy(m_listeners, 0, newListeners, 0, m_listeners.length);
      newListeners[m_listeners.length] = listener;
      m_listeners = newListeners;
   }

   /**
    * Removes the first equal listener by copying around it. For [A, B, C], removing B copies A,
    * then copies the 3 - 1 - 1 = 1 element after B, giving [A, C]. An unknown listener leaves the
    * array untouched.
    */
   public synchronized void removeOntologySourceListener(OntologySource.OntologySourceListener listener) {
      for (int i = 0, n = m_listeners.length; i < n; ++i)
         if (m_listeners[i].equals(listener)) {
            OntologySourceListener[] newListeners = new OntologySourceListener[m_listeners.length - 1];
            System.arraycopy(m_listeners, 0, newListeners, 0, i);
            System.arraycopy(m_listeners, i + 1, newListeners, i, m_listeners.length - i - 1);
            m_listeners = newListeners;
            return;
         }
   }

   /**
    * Synchronized like the listener mutators, so callbacks run while this source's monitor is
    * held, and registration waits until notification finishes.
    */
   protected synchronized void fireOntologyUpdated(List<OntologyChangeEvent> changes, Set<Entity> addedEntities, Set<Entity> removedEntities) {
      for (OntologySourceListener listener : m_listeners)
         listener.ontologyUpdated(changes, addedEntities, removedEntities);
   }

   protected synchronized void fireOntologyPropertyUpdated(OntologyChangeEvent.ChangeType changeType, String property, String value) {
      for (OntologySourceListener listener : m_listeners)
         listener.ontologyPropertyUpdated(changeType, property, value);
   }

   public boolean getDuplicateAxiomsThrowException() {
      return m_throwExceptionOnDuplicates;
   }

   public void setDuplicateAxiomsThrowException(boolean throwException) {
      m_throwExceptionOnDuplicates = throwException;
   }

   public String getOntologyURI() {
      return m_ontologyURI;
   }

   public String getPhysicalURI() {
      return m_physicalURI;
   }

   /**
    * Returns the live map, so callers see later additions and removals, and any change they make
    * to it fires no event.
    */
   public Map<String, Set<String>> getOntologyProperties() {
      return m_ontologyProperties;
   }

   /**
    * Creates the value set lazily on the first value for a property. A value already present
    * throws before anything changes, and listeners hear of an addition only after it is stored.
    */
   public void addOntologyProperty(String propertyName, String propertyValue) throws KAON2Exception {
      Set<String> values = m_ontologyProperties.get(propertyName);
      if (values == null) {
         values = new LinkedHashSet<String>();
         m_ontologyProperties.put(propertyName, values);
      }
      if (values.contains(propertyValue))
         throw new KAON2Exception("Ontology '" + m_ontologyURI + "' already has the value '" + propertyValue + "' for ontology property '" + propertyName + "'.");
      values.add(propertyValue);
      fireOntologyPropertyUpdated(OntologyChangeEvent.ChangeType.ADD, propertyName, propertyValue);
   }

   /**
    * Throws when the property or the value is absent. The value set itself is kept even when this
    * call removes its last entry.
    */
   public void removeOntologyProperty(String propertyName, String propertyValue) throws KAON2Exception {
      Set<String> values = m_ontologyProperties.get(propertyName);
      if (values == null || !values.contains(propertyValue))
         throw new KAON2Exception("Ontology '" + m_ontologyURI + "' does not contain the value '" + propertyValue + "' for ontology property '" + propertyName + "'.");
      values.remove(propertyValue);
      fireOntologyPropertyUpdated(OntologyChangeEvent.ChangeType.REMOVE, propertyName, propertyValue);
   }

   /**
    * Looks up by the axiom's runtime class, so the axiom must be an instance of one of the
    * registered Core classes. Formulae are checked in their set and other axioms through their
    * index.
    */
   public boolean containsAxiom(Axiom axiom) {
      if (axiom instanceof Formula)
         return m_formulaeByImplementation.get(axiom.getClass()).contains(axiom);
      else
         return m_axiomIndexesByImplementation.get(axiom.getClass()).contains(axiom);
   }

   /**
    * Resolves the entity's kind from its runtime class, then opens a selection on that kind's
    * extension with the single column bound. The bound value must be in the stream's buffer before
    * start. The entity is present exactly when the stream is not already past its last tuple. The
    * stream is stopped even if afterLast fails. Because the method declares no checked exceptions,
    * a KAON2Exception is rethrown as IllegalStateException.
    */
   public boolean containsEntity(Entity entity) {
      try {
         Class<? extends Entity> intrfc = s_implementationToInterface.get(entity.getClass());
         NonOWLPredicate predicate = m_memorySourceExtensionalDatabase.getPredicateForEntity(intrfc);
         PredicateExtensionTupleStream stream = m_memorySourceExtensionalDatabase.getMemoryPredicateExtension(predicate).selectTuples(null, null, ONE_BOUND, null);
         Object[] bindBuffer = stream.getBoundValuesBuffer();
         bindBuffer[0] = entity;
         stream.start();
         boolean ret;
         try {
            ret = !stream.afterLast();
         } finally {
            stream.stop();
         }
         return ret;
      }
      catch (KAON2Exception e) {
         throw new IllegalStateException("Internal error.", e);
      }
   }

   /**
    * Runs in two passes: an optional validation pass that changes nothing, then the apply pass. A
    * batch that fails validation therefore leaves the ontology and the listeners untouched.
    */
   public void applyChanges(List<OntologyChangeEvent> changes) throws KAON2Exception {
      if (m_throwExceptionOnDuplicates) {
         // These sets track the net effect of the batch so far, so an add and a later remove of
         // the same axiom cancel. For [ADD a, REMOVE a, ADD a] with a absent, the first ADD checks
         // containsAxiom and records a. REMOVE finds a in addedAxioms and skips its contains
         // check. The second ADD finds a in deletedAxioms and skips it as well, so the batch
         // passes. [ADD a, ADD a] fails on the second event.
         Set<Axiom> addedAxioms = new HashSet<Axiom>();
         Set<Axiom> deletedAxioms = new HashSet<Axiom>();
         for (OntologyChangeEvent event : changes) {
            Axiom axiom = event.getAxiom();
            if (event.getChangeType() == OntologyChangeEvent.ChangeType.ADD) {
               if (!addedAxioms.add(axiom))
                  throw new KAON2Exception("Axiom '" + axiom + "' is was already added in the same event list.");
               if (deletedAxioms.remove(axiom))
                  continue;
               if (containsAxiom(axiom))
                  throw new KAON2Exception("Axiom '" + axiom + "' is already contained in the ontology.");
            } else {
               if (!deletedAxioms.add(axiom))
                  throw new KAON2Exception("Axiom '" + axiom + "' is was already removed in the same event list.");
               if (addedAxioms.remove(axiom))
                  continue;
               if (!containsAxiom(axiom))
                  throw new KAON2Exception("Axiom '" + axiom + "' is not contained in the ontology.");
            }
         }
      }
      // Both visitors share these two sets, so an entity recorded as removed and later as added
      // within one batch ends up in neither set.
      Set<Entity> addedEntities = new HashSet<Entity>(changes.size());
      Set<Entity> removedEntities = new HashSet<Entity>(changes.size());
      IncreaseEntityReferenceVisitor increaseVisitor = new IncreaseEntityReferenceVisitor(addedEntities, removedEntities);
      DecreaseEntityReferenceVisitor decreaseVisitor = new DecreaseEntityReferenceVisitor(addedEntities, removedEntities);
      // Events are applied in list order. Each axiom is stored or dropped before its visitor walks
      // it to update the entity extensions and the complex description counter.
      for (OntologyChangeEvent event : changes) {
         Axiom axiom = event.getAxiom();
         if (event.getChangeType() == OntologyChangeEvent.ChangeType.ADD) {
            if (axiom instanceof Formula)
               m_formulaeByImplementation.get(axiom.getClass()).add((Formula)axiom);
            else
               m_axiomIndexesByImplementation.get(axiom.getClass()).addObject(axiom);
            axiom.accept(increaseVisitor);
         } else {
            if (axiom instanceof Formula)
               m_formulaeByImplementation.get(axiom.getClass()).remove((Formula)axiom);
            else
               m_axiomIndexesByImplementation.get(axiom.getClass()).removeObject(axiom);
            axiom.accept(decreaseVisitor);            
         }
      }
      // Listeners get one notification for the whole batch, carrying the original event list and
      // the net entity changes.
      fireOntologyUpdated(changes, addedEntities, removedEntities);
   }
   
   /**
    * Axiom counts go through getNumberOfAxioms, while entity counts build the full entity set and
    * take its size. Any other objectType, and a missing or non-Class one, throws.
    */
   public int getResultSizeForRequest(Map<String, Object> request) throws KAON2Exception {
      Object object = request.get("objectType");
      if (!(object instanceof Class<?>))
         throw new KAON2Exception("The request must contain a property 'objectType' of type java.lang.Class object.");
      Class<?> objectType = Cast.cast(object);
      if (Axiom.class.isAssignableFrom(objectType))
         return getNumberOfAxioms(request);
      else if (Entity.class.isAssignableFrom(objectType))
         return getResultForRequest(request).size();
      else
         throw new KAON2Exception("Retrieving objects of type '" + objectType + "' is not supported.");
   }

   /**
    * Dispatches on whether objectType is an Axiom or an Entity subtype; each branch builds a new
    * set in getAxioms or getEntities.
    */
   public <T> Set<T> getResultForRequest(Map<String, Object> request) throws KAON2Exception {
      Object object = request.get("objectType");
      if (!(object instanceof Class<?>))
         throw new KAON2Exception("The request must contain a property 'objectType' of type java.lang.Class object.");
      Class<?> objectType = Cast.cast(object);
      if (Axiom.class.isAssignableFrom(objectType))
         return Cast.cast(getAxioms(request));
      else if (Entity.class.isAssignableFrom(objectType))
         return Cast.cast(getEntities(request));
      else
         throw new KAON2Exception("Retrieving objects of type '" + objectType + "' is not supported.");
   }

   /**
    * Skips firstResultIndex elements, then takes up to maxResults - firstResultIndex more: with
    * firstResultIndex 2 and maxResults 5 it skips two and returns at most three. The whole result
    * is computed first, and the page follows that set's iteration order.
    */
   public <T> Set<T> getResultForRequest(Map<String, Object> request, int firstResultIndex, int maxResults) throws KAON2Exception {
      Set<T> set = getResultForRequest(request);
      Set<T> result = new LinkedHashSet<T>();
      Iterator<T> iterator = set.iterator();
      int i = firstResultIndex;
      int count = maxResults - firstResultIndex;
      while (iterator.hasNext() && i-- > 0)
         iterator.next();
      while (iterator.hasNext() && count-- > 0)
         result.add(iterator.next());
      return result;
   }

   /**
    * The full result set is built before the cursor is created, and the cursor takes its size from
    * that set.
    */
   public <T> Cursor<T> createCursor(Map<String, Object> request) throws KAON2Exception {
      Set<T> set = getResultForRequest(request);
      return new MemoryOntologySourceCursor<T>(set);
   }

   /**
    * Copies the request before dropping orderType, so the caller's map is unchanged and the lookup
    * never sees that key.
    */
   protected int getNumberOfAxioms(Map<String, Object> request) throws KAON2Exception {
      Map<String, Object> newRequest;
      if (request.containsKey("orderType")) {
         newRequest = new HashMap<String, Object>(request);
         newRequest.remove("orderType");
      }
      else
         newRequest = request;
      Set<Axiom> axioms = getAxioms(newRequest);
      return axioms.size();
   }

   /**
    * Tries three routes in order: an index registered for exactly objectType, then a formula set
    * stored under objectType in the implementation-keyed map, and otherwise a scan of every axiom
    * index and formula set whose interface objectType covers. skipABoxAxioms is honoured only in
    * that scan. For objectType Axiom with the flag set, the ClassMember, property assertion and
    * individual equality indexes are skipped, while formulae are still included.
    */
   protected Set<Axiom> getAxioms(Map<String, Object> request) {
      // Only Boolean.TRUE enables skipping, whereas orderForExport must be the String "true" in
      // any letter case.
      boolean skipABoxAxioms = Boolean.TRUE.equals(request.get("skipABoxAxioms"));
      Comparator<Axiom> comparator = null;
      Object orderForExport = request.get("orderForExport");
      if (orderForExport instanceof String && "true".equalsIgnoreCase((String)orderForExport))
         comparator = ExportAxiomComparator.INSTANCE;
      // Callers in this class reject a request without a Class objectType before reaching here.
      Class<?> objectType = (Class<?>) request.get("objectType");
      Set<Axiom> axioms;
      // A TreeSet sorts with the export comparator and keeps only one of any axioms it deems
      // equal; otherwise a LinkedHashSet keeps the order in which lookups add axioms.
      if (comparator != null)
         axioms = new TreeSet<Axiom>(comparator);
      else
         axioms = new LinkedHashSet<Axiom>();
      IndexByProperty indexByProperty = m_axiomIndexesByInterface.get(objectType);
      if (indexByProperty != null)
         indexByProperty.lookup(request, axioms);
      else {
         Set<Formula> formulaSet = m_formulaeByImplementation.get(objectType);
         if (formulaSet != null)
            axioms.addAll(formulaSet);
         else {
            for (Map.Entry<Class<?>, IndexByProperty> entry : m_axiomIndexesByInterface.entrySet()) {
               if (objectType.isAssignableFrom(entry.getKey()) && !(skipABoxAxioms && s_ABoxAxioms.contains(entry.getKey())))
                  entry.getValue().lookup(request, axioms);
            }
            for (Map.Entry<Class<?>, Set<Formula>> entry : m_formulaeByInterface.entrySet())
               if (objectType.isAssignableFrom(entry.getKey()))
                  axioms.addAll(entry.getValue());
         }
      }
      return axioms;
   }

   /**
    * Asking for Entity itself gathers all seven kinds in the iteration order of the HashMap
    * values, which is unspecified; any other objectType is treated as one entity interface. The
    * LinkedHashSet keeps one copy of an entity reported by more than one kind.
    */
   protected Set<Entity> getEntities(Map<String, Object> request) {
      Class<?> objectType = (Class<?>) request.get("objectType");
      LinkedHashSet<Entity> entities = new LinkedHashSet<Entity>();
      if (objectType == Entity.class) {
         for (Class<? extends Entity> intrfc : s_implementationToInterface.values())
            loadEntities(intrfc, entities);
      } else
         loadEntities(Cast.<Class<? extends Entity>>cast(objectType), entities);
      return entities;
   }

   /**
    * Selects with no bound columns, so the whole extension is read. The tuple buffer is fetched
    * once after start and refilled by each next, so column 0 is read afresh on each round. The
    * stream is stopped in all cases, and a KAON2Exception becomes IllegalStateException.
    */
   protected void loadEntities(Class<? extends Entity> type, Set<Entity> entities) {
      NonOWLPredicate predicate = m_memorySourceExtensionalDatabase.getPredicateForEntity(type);
      MemoryPredicateExtension extension = m_memorySourceExtensionalDatabase.getMemoryPredicateExtension(predicate);
      try {
         TupleStream stream = extension.selectTuples(null, null, null, null);
         stream.start();
         Object[] buffer = stream.tupleBuffer();
         try {
            while (!stream.afterLast()) {
               entities.add((Entity)buffer[0]);
               stream.next();
            }
         } finally {
            stream.stop();
         }
      }
      catch (KAON2Exception e) {
         throw new IllegalStateException("Internal error.", e);
      }
   }

   /**
    * The physical URI must parse and must denote a file. File(URI) rejects other schemes and
    * relative URIs with IllegalArgumentException, which is reported the same way as a syntax
    * error.
    */
   public void persist() throws KAON2Exception {
      File file;
      try {
         file = new File(new URI(m_physicalURI));
      } catch (URISyntaxException e) {
         throw new KAON2Exception("Invalid physical URI '" + m_physicalURI + "'.", e);
      } catch (IllegalArgumentException e) {
         throw new KAON2Exception("Invalid physical URI '" + m_physicalURI + "'.", e);
      }
      try {
         // Opening the stream replaces any existing file content before the export begins.
         OutputStream os = new FileOutputStream(file);
         try {
            String encoding = "UTF-8";
            // Output is always UTF-8, and the same encoding name is passed to the exporter.
            Writer writer = new OutputStreamWriter(new BufferedOutputStream(os), encoding);
            ExportSource source = new OntologySourceExportSource();
            switch (m_ontologyFileFormat) {
               // The plain namespaces get the OWL namespace, and the RDF namespaces get OWL, RDF
               // and RDF Schema; both go to the exporter together with the export source.
               case OWL_RDF:
                  Namespaces namespaces = new Namespaces();
                  namespaces.ensureNamespacePrefixExists("http://www.w3.org/2002/07/owl#");
                  Namespaces rdfNamespaces = new Namespaces();
                  rdfNamespaces.ensureNamespacePrefixExists("http://www.w3.org/2002/07/owl#");
                  rdfNamespaces.ensureNamespacePrefixExists("http://www.w3.org/1999/02/22-rdf-syntax-ns#");
                  rdfNamespaces.ensureNamespacePrefixExists("http://www.w3.org/2000/01/rdf-schema#");
                  new OWLRDFExporter(new InterruptFlag(), writer, encoding, namespaces, rdfNamespaces).exportSource(source);
                  break;
               // For OWL/XML only the attribute namespaces get a prefix, for the OWL/XML
               // namespace, while the entity namespaces start empty.
               case OWL_XML:
                  Namespaces entities = new Namespaces();
                  Namespaces attributes = new Namespaces();
                  attributes.ensureNamespacePrefixExists("http://www.w3.org/2003/05/owl-xml#");
                  new OWLXMLExporter(new InterruptFlag(), writer, encoding, entities, attributes).exportSource(source);
                  break;
            }
            // The writer and its buffered stream hold data that closing os alone would not write
            // out, so the flush must come before the close.
            writer.flush();
         } finally {
            os.close();
         }
      } catch (IOException e) {
         throw new KAON2Exception("I/O error in persisting the ontology: " + e.getMessage(), e);
      } catch (InterruptedException e) {
         // this cannot happen
      }
   }

   public OntologySourceExtensionalDatabase getExtensionalDatabase() {
      return m_memorySourceExtensionalDatabase;
   }

   /**
    * In-memory sources always reason locally, and createRemoteReasoner always throws.
    */
   public boolean shouldUseRemoteReasoner() {
      return false;
   }

   public Reasoner createRemoteReasoner(OntologyCore ontology) throws KAON2Exception {
      throw new KAON2Exception("Remote reasoners are not supported for in-memory onotlogies.");
   }

   /**
    * Returns the descriptions that the counter currently holds, which are those still used by a
    * positive number of ClassMember axioms after all adds and removes.
    */
   public Set<Description> getComplexABoxDescriptions() throws KAON2Exception {
      return m_complexDescriptionReferenceCounter.getDescriptions();
   }

   /**
    * Run over each added axiom. The traversal reaches every entity inside the axiom, and each
    * visit passes the entity with its kind's interface to processEntity. The one-slot tuple buffer
    * is reused for every call.
    */
   protected class IncreaseEntityReferenceVisitor extends AxiomTraversalVisitor {
      
      protected final Set<Entity> m_addedEntities;
      protected final Set<Entity> m_removedEntities;
      protected final Object[] m_tupleBuffer;
      
      public IncreaseEntityReferenceVisitor(Set<Entity> addedEntities, Set<Entity> removedEntities) {
         m_addedEntities = addedEntities;
         m_removedEntities = removedEntities;
         m_tupleBuffer = new Object[1];
      }
      
      public Object visit(NonOWLPredicate predicate) {
         processEntity(NonOWLPredicate.class, predicate);
         return null;
      }
      
      public Object visit(OWLClass owlClass) {
         processEntity(OWLClass.class, owlClass);
         return null;
      }
      
      public Object visit(Datatype datatype) {
         processEntity(Datatype.class, datatype);
         return null;
      }
      
      public Object visit(DataProperty property) {
         processEntity(DataProperty.class, property);
         return null;
      }
      
      public Object visit(ObjectProperty property) {
         processEntity(ObjectProperty.class, property);
         return null;
      }
      
      public Object visit(AnnotationProperty property) {
         processEntity(AnnotationProperty.class, property);
         return null;
      }
      
      public Object visit(Individual individual) {
         processEntity(Individual.class, individual);
         return null;
      }

      /**
       * A ClassMember with a description that is not an OWLClass raises that description's count
       * before the normal traversal visits the entities inside.
       */
      public Object visit(ClassMember axiom) {
         Description description = axiom.getDescription();
         if (!(description instanceof OWLClass))
            m_complexDescriptionReferenceCounter.addReference(description);
         return super.visit(axiom);
      }

      /**
       * Adds the entity to its kind's extension. When addTuple returns false, the entity first
       * cancels a removal recorded earlier in this batch, and only if there was none is it
       * recorded as added.
       */
      protected <T extends Entity> void processEntity(Class<T> entityClass, T entity) {
         NonOWLPredicate predicate = m_memorySourceExtensionalDatabase.getPredicateForEntity(entityClass);
         MemoryPredicateExtension extension = m_memorySourceExtensionalDatabase.getMemoryPredicateExtension(predicate);
         m_tupleBuffer[0] = entity;
         if (!extension.addTuple(m_tupleBuffer))
            if (!m_removedEntities.remove(entity))
               m_addedEntities.add(entity);
      }
   }

   /**
    * Mirror of the increase visitor, run over each removed axiom.
    */
   protected class DecreaseEntityReferenceVisitor extends AxiomTraversalVisitor {
      
      protected final Set<Entity> m_addedEntities;
      protected final Set<Entity> m_removedEntities;
      protected final Object[] m_tupleBuffer;
      
      public DecreaseEntityReferenceVisitor(Set<Entity> addedEntities, Set<Entity> removedEntities) {
         m_addedEntities = addedEntities;
         m_removedEntities = removedEntities;
         m_tupleBuffer = new Object[1];
      }
      
      public Object visit(NonOWLPredicate predicate) {
         processEntity(NonOWLPredicate.class, predicate);
         return null;
      }
      
      public Object visit(OWLClass owlClass) {
         processEntity(OWLClass.class, owlClass);
         return null;
      }
      
      public Object visit(Datatype datatype) {
         processEntity(Datatype.class, datatype);
         return null;
      }
      
      public Object visit(DataProperty property) {
         processEntity(DataProperty.class, property);
         return null;
      }
      
      public Object visit(ObjectProperty property) {
         processEntity(ObjectProperty.class, property);
         return null;
      }
      
      public Object visit(AnnotationProperty property) {
         processEntity(AnnotationProperty.class, property);
         return null;
      }
      
      public Object visit(Individual individual) {
         processEntity(Individual.class, individual);
         return null;
      }

      /**
       * Releases one count on a complex description; at zero the counter drops that description.
       */
      public Object visit(ClassMember axiom) {
         Description description = axiom.getDescription();
         if (!(description instanceof OWLClass))
            m_complexDescriptionReferenceCounter.removeReference(description);
         return super.visit(axiom);
      }

      /**
       * Removes the entity from its kind's extension. When removeTuple returns true, the entity
       * cancels an addition recorded earlier in this batch, or otherwise is recorded as removed.
       */
      protected <T extends Entity> void processEntity(Class<T> entityClass, T entity) {
         NonOWLPredicate predicate = m_memorySourceExtensionalDatabase.getPredicateForEntity(entityClass);
         MemoryPredicateExtension extension = m_memorySourceExtensionalDatabase.getMemoryPredicateExtension(predicate);
         m_tupleBuffer[0] = entity;
         if (extension.removeTuple(m_tupleBuffer))
            if (!m_addedEntities.remove(entity))
               m_removedEntities.add(entity);
      }
   }

   /**
    * Adapter through which persist feeds the exporters. startAxiomIterator must run before
    * hasMoreAxioms or nextAxiom, and endAxiomIterator drops the iterator.
    */
   protected class OntologySourceExportSource implements ExportSource {

      protected Iterator<Axiom> m_axiomIterator;

      public String getOntologyURI() throws KAON2Exception {
         return m_ontologyURI;
      }

      public void endAxiomIterator() throws KAON2Exception {
         m_axiomIterator = null;
      }

      public void endExport() throws KAON2Exception {}

      /**
       * Hands the live property map to the exporter.
       */
      public Map<String, Set<String>> getOntologyProperties() throws KAON2Exception {
         return m_ontologyProperties;
      }

      public boolean hasMoreAxioms() throws KAON2Exception {
         return m_axiomIterator.hasNext();
      }

      public Axiom nextAxiom() throws KAON2Exception {
         return m_axiomIterator.next();
      }

      /**
       * Requests every axiom by asking for Axiom itself, which takes the scanning branch of
       * getAxioms. ABox axioms are included because skipABoxAxioms is not set, and orderForExport
       * switches to the export comparator's order.
       */
      public void startAxiomIterator(boolean orderForExport) throws KAON2Exception {
         Map<String, Object> request = new HashMap<String, Object>();
         request.put("objectType", (Object)Axiom.class);
         if (orderForExport)
            request.put("orderForExport", (Object)"true");
         Set<Axiom> axioms = getResultForRequest(request);
         m_axiomIterator = axioms.iterator();
      }

      public void startExport() throws KAON2Exception {}
   }

   /**
    * Wraps a collection that is already fully built, so its size is fixed at construction. close
    * clears the iterator, so hasNext and next must not be called afterwards.
    */
   public static class MemoryOntologySourceCursor<E> implements Cursor<E> {

      protected Iterator<E> m_iterator;
      protected final int m_size;

      public MemoryOntologySourceCursor(Collection<E> collection) {
         m_size = collection.size();
         m_iterator = collection.iterator();
      }

      public void close() {
         m_iterator = null;
      }

      public boolean isOpen() {
         return m_iterator != null;
      }

      public int size() {
         return m_size;
      }

      public boolean hasNext() {
         return m_iterator.hasNext();
      }

      public E next() {
         return m_iterator.next();
      }
   }
   
   /**
    * Stores each distinct description as a one-column tuple in a TupleTableSetIndex. Its count is
    * kept in m_referenceCounts at the same index as the tuple, and that array grows in pages of
    * PAGE_SIZE slots.
    */
   protected static class ComplexDescriptionReferenceCounter {
      
      protected static int PAGE_SIZE = 512;
      
      protected final TupleTableSetIndex m_tupleTableSetIndex;
      protected final Object[] m_accessTuple;
      protected int[] m_referenceCounts;
      
      public ComplexDescriptionReferenceCounter() {
         m_tupleTableSetIndex = new TupleTableSetIndex(new TupleTable(1));
         m_accessTuple = new Object[1];
         m_referenceCounts = new int[PAGE_SIZE];
      }
      
      /**
       * Uses the index returned by addTuple as the count slot, so a description already present
       * has to map to its existing tuple for repeated adds to build up one count. The array is
       * grown before the increment so that the slot exists.
       */
      public void addReference(Description description) {
         m_accessTuple[0] = description;
         int index = m_tupleTableSetIndex.addTuple(m_accessTuple, null);
         ensureReferenceCountExists(index);
         m_referenceCounts[index]++;
      }
      
      /**
       * The description must have been added earlier, because its index is read back and
       * decremented. At zero the tuple is removed and the slot is left at zero, so any later reuse
       * of that index starts counting from nothing.
       */
      public void removeReference(Description description) {
         m_accessTuple[0] = description;
         int index = m_tupleTableSetIndex.getTupleIndex(m_accessTuple);
         m_referenceCounts[index]--;
         if (m_referenceCounts[index] == 0)
            m_tupleTableSetIndex.removeTuple(m_accessTuple);
      }
      
      /**
       * Grows to the next multiple of PAGE_SIZE past index: index 512 gives (512/512+1)*512 = 1024
       * slots, and index 1300 gives (2+1)*512 = 1536. Existing counts are copied, and new slots
       * start at zero.
       */
      protected void ensureReferenceCountExists(int index) {
         if (index >= m_referenceCounts.length) {
            int[] newArray = new int[(index/PAGE_SIZE+1)*PAGE_SIZE];
            System.arraycopy(m_referenceCounts, 0, newArray, 0, m_referenceCounts.length);
            m_referenceCounts = newArray;
         }
      }
      
      /**
       * An empty table returns the shared immutable empty set. Otherwise a full scan of the tuple
       * table copies each description into a new set. A KAON2Exception from the stream is caught,
       * and the descriptions gathered so far are returned.
       */
      public Set<Description> getDescriptions() {
         if (m_tupleTableSetIndex.getTupleTable().getNumberOfUsedSlots() == 0)
            return Collections.emptySet();
         Set<Description> result = new HashSet<Description>();
         TupleStream tupleStream = m_tupleTableSetIndex.getTupleTable().getTupleStream();
         try {
            tupleStream.start();
            try {
               Object[] tupleBuffer = tupleStream.tupleBuffer();
               while (!tupleStream.afterLast()) {
                  result.add((Description)tupleBuffer[0]);
                  tupleStream.next();
               }
            }
            finally {
               tupleStream.stop();
            }
         }
         catch (KAON2Exception e) {}
         return result;
      }
   }
}
