/*
 * Presents a relational database, described by a MappingDescriptor, as an extensional database for
 * the datalog engine. The constructor opens a session pool, maps each described predicate to its
 * table and fields, and registers any custom SQL expression classes. It also adds seven synthetic
 * predicates that have no table. When a query is built, createSQLTupleStream rewrites each body
 * literal first. Synthetic literals become the predicate or built-in they stand for, and
 * individual constants on IndividualField columns become raw column values. SQLQuery and
 * DBTupleStream then run the rewritten body, and any literal that cannot match turns the whole
 * query into an empty stream.
 */
package org.semanticweb.kaon2.dbapi;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.logic.Constant;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.NonOWLPredicate;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.owl.elements.AnnotationProperty;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.apicore.OntologySourceExtensionalDatabase;
import org.semanticweb.kaon2.apicore.logic.NonOWLPredicateCore;
import org.semanticweb.kaon2.datalog.DatalogMonitor;
import org.semanticweb.kaon2.datalog.ProgramContext;
import org.semanticweb.kaon2.datalog.TupleStream;
import org.semanticweb.kaon2.datalog.jdbc.Field;
import org.semanticweb.kaon2.datalog.jdbc.JDBCExtensionalDatabase;
import org.semanticweb.kaon2.datalog.jdbc.PredicateMapping;
import org.semanticweb.kaon2.datalog.jdbc.SQLExpressionFactory;
import org.semanticweb.kaon2.datalog.jdbc.SQLQuery;
import org.semanticweb.kaon2.datalog.jdbc.SessionPool;
import org.semanticweb.kaon2.datalog.stream.EmptyTupleStream;
import org.semanticweb.kaon2.util.Cast;
import org.semanticweb.kaon2.util.InterruptFlag;

public class DBExtensionalDatabase extends JDBCExtensionalDatabase implements OntologySourceExtensionalDatabase {
	/**
	 * Shared empty array used as the output variables of the yes/no query in objectsAreUnequal.
	 */
	protected static final Variable[] NO_VARIABLES=new Variable[0];

	protected final String m_ontologyURI;
	protected final NonOWLPredicate m_herbrandUniverse;
	protected final NonOWLPredicate m_descriptionExtension;
	protected final NonOWLPredicate m_objectPropertyExtension;
	protected final NonOWLPredicate m_dataPropertyExtension;
	protected final NonOWLPredicate m_annotationPropertyExtension;
	protected final NonOWLPredicate m_sameIndividualExtension;
	protected final NonOWLPredicate m_differentIndividualsExtension;
	/**
	 * Holds only predicates from the descriptor's mappings, not the synthetic ones, and the
	 * hasEmptyExtension checks rely on exactly this set.
	 */
	protected final Set<org.semanticweb.kaon2.api.logic.Predicate> m_predicates;

	public DBExtensionalDatabase(MappingDescriptor descriptor) throws KAON2Exception {
		// The pool holds at most 50 sessions. The immutable factory is chosen only when there is
		// nothing to register, so the registration loop below always writes into a fresh factory.
		super(
				new SessionPool(
						descriptor.getDatabaseSpecifics(),
						descriptor.getConnectionString(),
						descriptor.getUserName(),
						descriptor.getPassword(),
						50
				),
				descriptor.getSQLExpressionClassNamesByName().isEmpty() ? SQLExpressionFactory.IMMUTABLE_INSTANCE : new SQLExpressionFactory()
		);

		try {
			// The driver class must be loadable before any session connects, and a missing class
			// is reported as a KAON2Exception.
			Class.forName(descriptor.getDriverClassName());
		} catch (ClassNotFoundException e) {
			throw new KAON2Exception("Cannot load JDBC driver with class name '"+descriptor.getDriverClassName()+"'.",e);
		}

        m_ontologyURI=descriptor.getOntologyURI();
		m_predicates=new HashSet<org.semanticweb.kaon2.api.logic.Predicate>();
		// Each mapping is recorded in m_predicates and bound to its table and fields. A predicate
		// listed twice appears only once in the set.
		for (MappingDescriptor.Mapping mapping : descriptor.getMappings()) {
			m_predicates.add(mapping.m_predicate);
			addPredicateMapping(mapping.m_predicate,mapping.m_table,mapping.m_fields);
		}
		for (Map.Entry<String,String> entry : descriptor.getSQLExpressionClassNamesByName().entrySet()) {
			try {
				Class expressionClass=(Class)Cast.cast(Class.forName(entry.getValue()));
				m_sqlExpressionFactory.registerSQLExpression(entry.getKey(),expressionClass);
			} catch (ClassNotFoundException e) {
				throw new KAON2Exception("SQL expression class '"+entry.getValue()+"' not found.",e);
			}
		}

		// Names are built from the ontology URI, so two databases with different URIs get distinct
		// synthetic predicates. Class members have arity 2 (class, individual) and property
		// members arity 3 (property, subject, object).
		m_herbrandUniverse=NonOWLPredicateCore.create(m_ontologyURI+"#_herbrand_universe_",1);
		m_descriptionExtension=NonOWLPredicateCore.create(m_ontologyURI+"#_class_members_",2);
		m_objectPropertyExtension=NonOWLPredicateCore.create(m_ontologyURI+"#_object_property_members_",3);
		m_dataPropertyExtension=NonOWLPredicateCore.create(m_ontologyURI+"#_data_property_members_",3);
		m_annotationPropertyExtension=NonOWLPredicateCore.create(m_ontologyURI+"#_annotation_property_members_",3);
		m_sameIndividualExtension=NonOWLPredicateCore.create(m_ontologyURI+"?http://kaon2.semanticweb.org/internal#equal",2);
		m_differentIndividualsExtension=NonOWLPredicateCore.create(m_ontologyURI+"?http://kaon2.semanticweb.org/internal#notEqual",2);
		// These mappings have no table or fields, and createSQLTupleStream replaces every
		// synthetic literal before an SQLQuery is built from it.
		addPredicateMapping(m_herbrandUniverse,null,null);
		addPredicateMapping(m_descriptionExtension,null,null);
		addPredicateMapping(m_objectPropertyExtension,null,null);
		addPredicateMapping(m_dataPropertyExtension,null,null);
		addPredicateMapping(m_annotationPropertyExtension,null,null);
		addPredicateMapping(m_sameIndividualExtension,null,null);
		addPredicateMapping(m_differentIndividualsExtension,null,null);
	}

	protected TupleStream createSQLTupleStream(DatalogMonitor datalogMonitor,InterruptFlag interruptFlag,ProgramContext programContext,Literal[] bodyLiterals,TupleStream tupleStream,Variable[] inputVariables,Variable[] outputVariables,int priority) throws KAON2Exception {
		// Entries are replaced in place at the end of the loop, so the clone keeps the caller's
		// array unchanged.
		bodyLiterals=bodyLiterals.clone();
		for (int i=0;i<bodyLiterals.length;++i) {
			Literal literal=bodyLiterals[i];
			Predicate predicate=literal.getPredicate();
			// The first argument names the class or property. For example, _class_members_(C, x)
			// becomes C(x) when the constant's value is a Predicate, dropping one argument from
			// the arity.
			if (m_descriptionExtension.equals(predicate) || m_objectPropertyExtension.equals(predicate) || m_dataPropertyExtension.equals(predicate) || m_annotationPropertyExtension.equals(predicate)) {
				Term argument=literal.getArgument(0);
				if (!(argument instanceof Constant)) throw new KAON2Exception("The first argument of "+literal.toString()+" must be a constant.");
				Object value=((Constant)argument).getValue();
				if (value instanceof Predicate) {
					Term[] terms=new Term[literal.getArity()-1];
					for (int j=1;j<literal.getArity();++j) terms[j-1]=literal.getArgument(j);
					literal=KAON2Manager.factory().literal(literal.isPositive(),(Predicate)value,terms);
				} else {
					// A first argument that is not a Predicate can match nothing, so the whole
					// conjunction has no answers and an empty stream of the output width is
					// returned.
					return EmptyTupleStream.create(datalogMonitor,outputVariables.length);
				}
			} else if (m_sameIndividualExtension.equals(predicate)) {
				// Same-individual, different-individuals and Herbrand-universe literals keep their
				// arguments and only swap to the factory's built-in predicates.
				literal=KAON2Manager.factory().literal(literal.isPositive(),KAON2Manager.factory().equal(),literal.getArguments());
			} else if (m_differentIndividualsExtension.equals(predicate)) {
				literal=KAON2Manager.factory().literal(literal.isPositive(),KAON2Manager.factory().notEqual(),literal.getArguments());
			} else if (m_herbrandUniverse.equals(predicate)) {
				literal=KAON2Manager.factory().literal(literal.isPositive(),KAON2Manager.factory().hu(),literal.getArguments());
			}

			// The argument array is cloned only when the first individual constant is rewritten,
			// so untouched literals are reused as they are.
			Term[] terms=null;
			for (int argumentIndex=0;argumentIndex<literal.getArity();++argumentIndex) {
				Constant constant=literal.getArgumentConstant(argumentIndex);
				if (constant!=null) {
					Object value=constant.getValue();
					if (value instanceof Individual) {
						String uri=((Individual)value).getURI();
						// An individual constant is only allowed on a predicate that has a
						// mapping; otherwise this throws.
						PredicateMapping predicateMapping=getPredicateMapping(literal.getPredicate());
						if (predicateMapping!=null) {
							Field field=predicateMapping.getFields()[argumentIndex];
							if (field instanceof IndividualField) {
								String uriPrefix=((IndividualField)field).getURIPrefix();
								if (uri.startsWith(uriPrefix)) {
									String suffix=uri.substring(uriPrefix.length());
									switch (field.getFieldType()) {
										case 2: constant=KAON2Manager.factory().constant(suffix); break;
										case 3:
											try {
												constant=KAON2Manager.factory().constant(Integer.parseInt(suffix));
											} catch (NumberFormatException e) {
												return EmptyTupleStream.create(datalogMonitor,outputVariables.length);
											}
											break;
										default: throw new KAON2Exception("Unsupported type of field for individual values.");
									}
									if (terms==null) terms=literal.getArguments().clone();
									terms[argumentIndex]=constant;
								} else {
									// A URI outside the column's prefix can never be stored there,
									// so no row can match.
									return EmptyTupleStream.create(datalogMonitor,outputVariables.length);
								}
							} else {
								// An individual compared with a column that does not hold
								// individuals cannot match.
								return EmptyTupleStream.create(datalogMonitor,outputVariables.length);
							}
						} else {
							throw new KAON2Exception("This database does not contain a mapping for the predicate '"+literal.getPredicate()+"'.");
						}
					}
				}
			}
			if (terms!=null) {
				literal=KAON2Manager.factory().literal(literal.isPositive(),literal.getPredicate(),terms);
			}
			bodyLiterals[i]=literal;
		}
		// The query checks that constants fit their column types, and a mismatch gives an empty
		// result instead of running SQL.
		SQLQuery query=new SQLQuery(this,bodyLiterals,inputVariables,outputVariables);
		if (query.areConstantsTypeCompatible())
			return DBTupleStream.create(datalogMonitor,interruptFlag,programContext,this,tupleStream,inputVariables,outputVariables,query);
		else
			return EmptyTupleStream.create(datalogMonitor,outputVariables.length);
	}

	public boolean canContainBadRepresentativeObjects() {
        return false;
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
	 * Only elements mapped directly to a table count as having a non-empty extension.
	 */
	public boolean hasEmptyExtension(Description description) {
		return !m_predicates.contains(description);
	}

	public boolean hasEmptyExtension(ObjectProperty objectProperty) {
		return !m_predicates.contains(objectProperty);
	}

	public boolean hasEmptyExtension(DataProperty dataProperty) {
		return !m_predicates.contains(dataProperty);
	}

	public boolean hasEmptyExtension(AnnotationProperty annotationProperty) {
		return !m_predicates.contains(annotationProperty);
	}

	/**
	 * Checks the built-in equality predicate, which is in the set only if a mapping names it
	 * directly, not the synthetic same-individual predicate.
	 */
	public boolean hasEmptyExtensionSameIndividual() {
		return !m_predicates.contains(KAON2Manager.factory().equal());
	}

	public boolean hasEmptyExtensionDifferentIndividuals() {
		return !m_predicates.contains(KAON2Manager.factory().notEqual());
	}

	/**
	 * Only two individuals can be proven unequal, and any other pair gives false. The goal uses
	 * the synthetic different-individuals predicate, and no output variables are requested, so the
	 * answer is simply whether the stream yields at least one tuple.
	 */
	public boolean objectsAreUnequal(Object source,Object target) throws KAON2Exception {
		if (source instanceof Individual && target instanceof Individual) {
			if (hasEmptyExtensionDifferentIndividuals()) {
				return false;
			} else {
				Literal goal=KAON2Manager.factory().literal(true,m_differentIndividualsExtension,(Individual)source,(Individual)target);
				ProgramContext context=new ProgramContext();
				TupleStream tupleStream=createTupleStream(null,InterruptFlag.NO_INTERRUPT,context,new Literal[] { goal },NO_VARIABLES,0);
				tupleStream.start();
				try {
					return !tupleStream.afterLast();
				} finally {
					// The nested finally clears the context even when stop throws.
					try {
						tupleStream.stop();
					} finally {
						context.clear();
					}
				}
			}
		} else {
			return false;
		}
	}

    /**
     * The field itself is returned, not a copy, so callers see later changes and any change they
     * make.
     */
    public Set<org.semanticweb.kaon2.api.logic.Predicate> getPredicates() {
        return m_predicates;
    }
}
