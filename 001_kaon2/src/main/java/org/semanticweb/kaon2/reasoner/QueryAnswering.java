package org.semanticweb.kaon2.reasoner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.flogic.FMolecule;
import org.semanticweb.kaon2.api.logic.Conjunction;
import org.semanticweb.kaon2.api.logic.Constant;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.NonOWLPredicate;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.owl.elements.AnnotationProperty;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.apicore.OntologyCore;
import org.semanticweb.kaon2.apicore.OntologySourceExtensionalDatabase;
import org.semanticweb.kaon2.datalog.ExtensionalDatabase;
import org.semanticweb.kaon2.datalog.ExtensionalManager;
import org.semanticweb.kaon2.datalog.disjunction.GroundAtomComparator;
import org.semanticweb.kaon2.datalog.equality.EqualityPredicateExtension;
import org.semanticweb.kaon2.datalog.equality.InequalityManager;
import org.semanticweb.kaon2.datalog.equality.UnitEqualityManager;
import org.semanticweb.kaon2.datalog.magic.DefaultSIPS;
import org.semanticweb.kaon2.datalog.magic.MagicSets;
import org.semanticweb.kaon2.datalog.rules.ProgramPreprocessor;
import org.semanticweb.kaon2.datalog.rules.QueryStream;
import org.semanticweb.kaon2.util.InterruptFlag;
import org.semanticweb.kaon2.util.collections.ListAggregate;

/**
  * A class for answering conjunctive queries against an ontology.
  */
public class QueryAnswering {

    // The URI of the special predicate used to represent the query
    public static final String QUERY_PREDICATE_URI = "the$Query";

    // The Java reasoner object for which we are answering queries
    protected final ReasoningEngine m_reasoningEngine;
    // The extensional databases (the first extensional database is always that of the main ontology)
    protected final OntologySourceExtensionalDatabase[] m_extensionalDatabases;

    // The rules (converted to Datalog rules, where necessary) sufficient
    // for answering atomic queries
    protected List<Rule> m_convertedDisjunctiveDatalogRules;

    // Predicates occurring in m_convertedDisjunctiveDatalogRules
    protected Set<Predicate> m_predicatesInRules;

    // Whether there exist some rules in convertedDisjunctiveDatalogRules 
    // that require FLogic processing for encoding them; if yes, then 
    // addStandardFLogicSemantics() can be safely called for every query
    // otherwise there are no rules that require FLogic rewriting, so no
    // rules need to be added in every query, but only when there are some
    // FLogicLiterals in the corresponding query (called when m_convertedDisjunctiveDatalogRules 
    // is initialized)
    protected boolean m_hasFLogicLiterals;

    // Tells us which definition corresponds to a given complex description (equivalent to a new OWLClass)
    protected Map<OWLClass, Description> m_definitionsOfComplexABoxPredicates;

    /**
      * Creates an object for answering queries against an ontology.
      *
      * @param reasoningEngine the Java reasoner object for which an object for answering queries is created
      * @throws KAON2Exception thrown in case of problems with some extensional databases
      */
    public QueryAnswering(ReasoningEngine reasoningEngine) throws KAON2Exception {
        m_reasoningEngine=reasoningEngine;

        OntologyCore ontology=(OntologyCore)m_reasoningEngine.getOntology();
        Set allImportedOntologies=ontology.getAllImportedOntologies();
        // Index 0 holds the main ontology's database and indices 1..n hold the imported ones, so
        // the array length is one plus the number of imports. The database registration names and
        // the ordering of lookups depend on this layout.
        m_extensionalDatabases=new OntologySourceExtensionalDatabase[1+allImportedOntologies.size()];
        m_extensionalDatabases[0]=ontology.getExtensionalDatabase();
        int i=1;
        for (Iterator iterator=allImportedOntologies.iterator();iterator.hasNext();) {
            m_extensionalDatabases[i]=((OntologyCore)iterator.next()).getExtensionalDatabase();
            ++i;
        }
    }

    /**
      * Transforms a map into its inverse.
      *
      * @param map the map whose inverse needs to be computed
      * @return the inverse of the given map
      */
    protected Map<OWLClass, Description> invertMap(Map<Description, OWLClass> map) {
        Map<OWLClass, Description> result=new HashMap<OWLClass, Description>();
        for (Iterator<Map.Entry<Description, OWLClass> > iter=map.entrySet().iterator();iter.hasNext();) {
            Map.Entry<Description, OWLClass> entry=iter.next();
            result.put(entry.getValue(), entry.getKey());
        }
        return result;
    }

    /**
      * Computes the predicates that occur in a given list of rules.
      *
      * @param rules the rules to examine for the occurrence of predicates
      * @param predicates the set in which the resulting predicates are to be placed
      * @return true if no descriptions that are not OWLClasses occur in any of the given rules
      * @throws InterruptedException in case the current thread has been interrupted
      */
    protected boolean computePredicatesInRules(List<Rule> rules,Set<Predicate> predicates) throws InterruptedException {
        // Stays true only if every head and body predicate is a plain predicate or an OWLClass.
        // The scan does not stop at the first complex description, so the set still collects every
        // other predicate.
        boolean ok=true;
        for (Iterator<Rule> iter=rules.iterator();iter.hasNext();) {
            m_reasoningEngine.m_interruptFlag.checkInterrupted();
            Rule rule=iter.next();
            for (int i=0;i<rule.getHeadLength();i++) {
                Predicate predicate=rule.getHeadLiteral(i).getPredicate();
                // Complex descriptions are reported through the return value and are never put
                // into the set.
                if (predicate instanceof Description && !(predicate instanceof OWLClass))
                    ok=false;
                else
                    predicates.add(predicate);
            }
            for (int i=0;i<rule.getBodyLength();i++) {
                Predicate predicate=rule.getBodyLiteral(i).getPredicate();
                if (predicate instanceof Description && !(predicate instanceof OWLClass))
                    ok=false;
                else
                    predicates.add(predicate);
            }
        }
        return ok;
    }

    /**
      * Computes the reduction of this ontology for answering atomic queries and the predicates occurring in it.
      *
      * @throws KAON2Exception thrown in case there are problems with the reduction
      * @throws InterruptedException in case the current thread has been interrupted
      */
    protected void computeReductionForAtomicQuery() throws KAON2Exception,InterruptedException {
        // The null argument means no extra rules are reduced here. The result is cached in the
        // fields and shared by every query whose rules contain no complex descriptions.
        ReasoningEngine.ReductionResultsHolder holder=m_reasoningEngine.getReductionToDisjunctiveDatalogNoTransaction(false,false,false,true,null);

        FLogicEncoding fLogicEncoding=new FLogicEncoding();
        fLogicEncoding.processRules(holder.m_rules);
        m_convertedDisjunctiveDatalogRules=fLogicEncoding.getRules();
        // whether there exist some rules in convertedDisjunctiveDatalogRules 
        // that require FLogic processing for encoding them; if yes, then 
        // addStandardFLogicSemantics() can be safely called for every query
        // otherwise there are no rules that require FLogic rewriting, so no
        // rules need to be added in every query, but only when there are some
        // FLogicLiterals in the corresponding query
        m_hasFLogicLiterals=fLogicEncoding.getHasFLogicLiterals();
        // The flag is read before the standard semantics are added, so it reflects only the
        // reduced rules.
        fLogicEncoding.addStandardFLogicSemantics();
        m_definitionsOfComplexABoxPredicates=invertMap(holder.m_definitionsOfComplexABoxPredicates);
        m_predicatesInRules=new HashSet<Predicate>();
        // The return value is ignored here. Complex descriptions produced by the reduction are
        // simply left out of the set.
        computePredicatesInRules(m_convertedDisjunctiveDatalogRules,m_predicatesInRules);
    }

    /**
      * Take a list of additional formulae in FLogic syntax and transform them into rules.
      * @param additionalFormulae the list of additional formulae in FLogic syntax
      * @param rules the list of rules to add the converted formulae to
      * @throws KAON2Exception thrown in case of problems with conversion to rules
      * @throws InterruptedException in case the current thread has been interrupted
      */
    protected void convertAdditionalFormulaeToRules(Formula[] additionalFormulae,List<Rule> rules) throws KAON2Exception,InterruptedException {
        for (int i=0;i<additionalFormulae.length;i++) {
            m_reasoningEngine.m_interruptFlag.checkInterrupted();
            Formula formula=additionalFormulae[i];
            if (formula instanceof Rule) {
                Rule originalRule=(Rule)formula;
                // A rule that normalizes to null is dropped without any message, whereas a query
                // that normalizes to null is rejected in getQueryRule.
                Rule transformedRule=originalRule.normalize();
                if (transformedRule!=null)
                    rules.add(transformedRule.getDLSafeVersion());
            }
            else
                throw new KAON2Exception("Additional formulae are currently restricted to rules.");
        }
    }

    /**
      * Takes an FLogic query formula and transforms it into a rule.
      * @param queryFormula query formula to convert
      * @param queryVariables variables occurring in the query to be answered
      * @return the resulting rule
      * @throws KAON2Exception thrown in case of problems with the transformation
      */
    protected Rule getQueryRule(Formula queryFormula,Variable[] queryVariables) throws KAON2Exception {
        // create the query literal
        NonOWLPredicate queryPredicate=KAON2Manager.factory().nonOWLPredicate(QUERY_PREDICATE_URI,queryVariables.length);
        // The head has one argument per distinguished variable. With no variables the query
        // predicate has arity 0.
        Term[] queryTerms=new Term[queryVariables.length];
        for (int i=0;i<queryVariables.length;i++)
            queryTerms[i]=queryVariables[i];
        Literal queryLiteral=KAON2Manager.factory().literal(true,queryPredicate,queryTerms);

        // convert the query into a rule; the conjuncts of a conjunction become the body literals directly
        Rule queryRule=null;

        // A single literal or molecule becomes a one-literal body.
        if (queryFormula instanceof Literal || queryFormula instanceof FMolecule)
            queryRule=KAON2Manager.factory().rule(queryLiteral,new Formula[] {queryFormula});
        else if (queryFormula instanceof Conjunction) {
            Conjunction conjunction=(Conjunction)queryFormula;
            Formula[] queryBodyFormulae=new Formula[conjunction.getConjuncts().size()];
            conjunction.getConjuncts().toArray(queryBodyFormulae);
            queryRule=KAON2Manager.factory().rule(queryLiteral,queryBodyFormulae);
        } else
            throw new KAON2Exception("Unsupported query formula: '"+queryFormula.toString()+"'.");

        Rule normalized=queryRule.normalize();
        if (normalized==null)
            throw new KAON2Exception("Query is tautological; that is, it holds for all objects.");
        return normalized.getDLSafeVersion();
    }

    /**
      * Constructs a query stream for a given goal predicate, rules and additional predicates.
      *
      * @param goalPredicate the goal predicate for a successful query
      * @param rules the rules to use in query answering
      * @param definitionsOfComplexABoxPredicates a map from OWLClasses to descriptions which are actually their definitions
      * @param predicatesInRules predicates that occur in the given rules
      * @param extraPredicates extra predicates, which are needed for computing a complete set of answers
      * @return a result holder object, which contains the requested query stream and the appropriate extensional database object
      * @throws InterruptedException in case the thread is interrupted while the object is being created
      */
    protected ResultHolder createQueryStream(Predicate goalPredicate,List<Rule> rules,Map<OWLClass, Description> definitionsOfComplexABoxPredicates,Set<Predicate> predicatesInRules,Set<Predicate> extraPredicates) throws KAON2Exception,InterruptedException {
        // This is null when the rules contain no constants at all, rather than an empty array.
        Object[] extraObjects=computeExtraObjects(rules);
        ExtensionalManager extensionalManager=new ExtensionalManager(new UnitEqualityManager(),new QueryAnsweringInequalityManager());
        NewConstantsExtensionalDatabase newConstantsExtensionalDatabase=new NewConstantsExtensionalDatabase(rules,m_extensionalDatabases,extraObjects);
        // Ontology databases are registered as "$ontologyDatabase0".."$ontologyDatabaseN" in array
        // order, so index 0 is the main ontology.
        extensionalManager.registerExtensionalDatabase("$newConstants",newConstantsExtensionalDatabase);
        for (int i=0;i<m_extensionalDatabases.length;i++)
            extensionalManager.registerExtensionalDatabase("$ontologyDatabase"+i,m_extensionalDatabases[i]);

        if (m_reasoningEngine.m_reasonerMonitor!=null)
            m_reasoningEngine.m_reasonerMonitor.queryRules(m_reasoningEngine,rules);

        QueryAnsweringProgramPreprocessor preprocessor=new QueryAnsweringProgramPreprocessor(
            m_reasoningEngine.m_interruptFlag,
            extensionalManager,
            newConstantsExtensionalDatabase,
            m_extensionalDatabases,
            definitionsOfComplexABoxPredicates,
            predicatesInRules,
            extraPredicates,
            rules);
        // This optional database is only available after preprocessing. It must be registered
        // before the query stream is built over the manager.
        if (preprocessor.getPredicatesForConstantsDatabase()!=null)
            extensionalManager.registerExtensionalDatabase("$predicatesForConstants",preprocessor.getPredicatesForConstantsDatabase());

        List preprocessedRules=preprocessor.getPreprocessedRules();
        if (m_reasoningEngine.m_reasonerMonitor!=null)
            m_reasoningEngine.m_reasonerMonitor.preprocessedQueryRules(m_reasoningEngine,preprocessedRules);
        // The preprocessor may rename predicates. The stream must be asked for the replacement,
        // not the original goal predicate.
        Predicate replacedGoalPredicate=preprocessor.getReplacementPredicate(goalPredicate);

        QueryStream queryStream;
        if (m_reasoningEngine.m_useMagicSets) {
            // There is one flag per goal argument, all false, and the non-magic branch passes the
            // same pattern.
            MagicSets magicSets=new MagicSets(extensionalManager,new DefaultSIPS(),preprocessedRules,replacedGoalPredicate,new boolean[replacedGoalPredicate.getArity()]);
            if (m_reasoningEngine.m_reasonerMonitor!=null)
                m_reasoningEngine.m_reasonerMonitor.magicQueryRules(m_reasoningEngine,magicSets.getMagicRules());
            queryStream=magicSets.createQueryStream(m_reasoningEngine.m_datalogMonitor,m_reasoningEngine.m_interruptFlag,new GroundAtomComparator());
        } else
            queryStream=new QueryStream(m_reasoningEngine.m_datalogMonitor,m_reasoningEngine.m_interruptFlag,extensionalManager,new GroundAtomComparator(),preprocessedRules,replacedGoalPredicate,new boolean[replacedGoalPredicate.getArity()],null);

        return new ResultHolder(queryStream,newConstantsExtensionalDatabase);
    }

    /**
      * Constructs a query stream for a given formula and additional formulae.
      *
      * @param mainQueryFormula the formula to treat as a query
      * @param distinguishedVariables the variables to be returned
      * @param additionalFormulae the additional formulae to take into account
      * @return a result holder object, which contains the requested query stream and the appropriate extensional database object
      * @throws InterruptedException in case the thread is interrupted while the object is being created
      */
    public ResultHolder createQueryStream(Formula mainQueryFormula,Variable[] distinguishedVariables,Formula[] additionalFormulae) throws KAON2Exception,InterruptedException {
        Rule queryRule=getQueryRule(mainQueryFormula,distinguishedVariables);
        // The query rule is always the first rule. Its head predicate is the goal used in the
        // final call.
        List rules=new ArrayList();
        rules.add(queryRule);
        convertAdditionalFormulaeToRules(additionalFormulae,rules);
        
        FLogicEncoding fLogicEncoding=new FLogicEncoding();
        fLogicEncoding.processRules(rules);
        rules=fLogicEncoding.getRules();
        Set<Predicate> predicatesInQueryRule=new HashSet<Predicate>();
        List<Rule> convertedDisjunctiveDatalogRules;
        Set<Predicate> predicatesInRules;
        Map<OWLClass,Description> definitionsOfComplexABoxPredicates;
        // The query's own predicates are collected here. They become the extra predicates passed
        // to the preprocessor.
        if (computePredicatesInRules(rules,predicatesInQueryRule)) {
            // the query rules contain no complex descriptions, so the cached reduction for atomic queries can be reused
            if (m_convertedDisjunctiveDatalogRules==null)
                computeReductionForAtomicQuery();
            // When the cached rules already required FLogic processing, the standard semantics are
            // relied on from the cached reduction and are not added again for this query.
            if (!m_hasFLogicLiterals) // we need FLogic rewriting if we have some in the query too
                fLogicEncoding.addStandardFLogicSemantics();
            // Cached rules come first and the query rules follow. The cached list is shared across
            // queries and is only passed in here, never modified.
            convertedDisjunctiveDatalogRules=new ListAggregate<Rule>(m_convertedDisjunctiveDatalogRules,rules);
            predicatesInRules=m_predicatesInRules;
            definitionsOfComplexABoxPredicates=m_definitionsOfComplexABoxPredicates;
        }
        else {
            // Complex descriptions in the query rules force a fresh reduction that includes those
            // rules. Nothing from this branch is cached.
            ReasoningEngine.ReductionResultsHolder holder=m_reasoningEngine.getReductionToDisjunctiveDatalogNoTransaction(false,false,false,true,rules);

            // The query rules were handed to the reduction, so the encoding is restarted on the
            // reduction's output instead of adding to the earlier pass.
            fLogicEncoding.clear();
            fLogicEncoding.processRules(holder.m_rules);
            fLogicEncoding.addStandardFLogicSemantics();
            convertedDisjunctiveDatalogRules=fLogicEncoding.getRules();
            definitionsOfComplexABoxPredicates=invertMap(holder.m_definitionsOfComplexABoxPredicates);
            predicatesInRules=new HashSet<Predicate>();
            computePredicatesInRules(convertedDisjunctiveDatalogRules,predicatesInRules);

            // Every predicate of the reduced program is already in predicatesInRules, so no extra
            // predicates are needed.
            predicatesInQueryRule.clear();
        }

        return createQueryStream(queryRule.getHeadLiteral(0).getPredicate(),convertedDisjunctiveDatalogRules,definitionsOfComplexABoxPredicates,predicatesInRules,predicatesInQueryRule);
    }

    /**
      * Computes all constants that must be added to the active domain.
      *
      * @param rules the rules where the constants are to be found
      * @return an array of all relevant constants
      */
    protected Object[] computeExtraObjects(List<Rule> rules) {
        // The set is created lazily by extractConstant, and stays null while no constant has been
        // seen.
        Set<Object> set=null;
        for (Iterator<Rule> iter=rules.iterator();iter.hasNext();) {
            Rule rule=iter.next();
            for (int i=0,l=rule.getBodyLength();i<l;i++) {
                Literal literal=rule.getBodyLiteral(i);
                // Null literal slots are skipped.
                if (literal!=null)
                    set=extractConstant(literal,set);
            }
            for (int i=0,l=rule.getHeadLength();i<l;i++) {
                Literal literal=rule.getHeadLiteral(i);
                if (literal!=null)
                    set=extractConstant(literal,set);
            }
        }
        if (set==null)
            return null;
        else
            return set.toArray();
    }

    /**
      * Extracts constants occurring in a given literal.
      *
      * @param literal the literal to examine
      * @param set the set of extracted constants to add to (will be created if required)
      * @return a set of constants extracted from the given literal
      */
    protected Set<Object> extractConstant(Literal literal,Set<Object> set) {
        for (int i=0,l=literal.getArity();i<l;i++) {
            Constant c=literal.getArgumentConstant(i);
            if (c!=null) {
                if (set==null)
                    set=new HashSet<Object>();
                // The constant's value, not the Constant object, is stored. A HashSet collapses
                // repeated values.
                set.add(c.getValue());
            }
        }
        return set;
    }

    /**
      * A helper class for returning the query stream and the appropriate extensional database.
      */
    public static class ResultHolder {
        public QueryStream m_queryStream;
        public NewConstantsExtensionalDatabase m_newConstantsExtensionalDatabase;

        public ResultHolder(QueryStream queryStream,NewConstantsExtensionalDatabase newConstantsExtensionalDatabase) {
            m_queryStream=queryStream;
            m_newConstantsExtensionalDatabase=newConstantsExtensionalDatabase;
        }
    }

    /**
     * A preprocessor that records, for each predicate, which extensional databases can supply
     * facts. It then imports those facts as rules or replaces literals directly.
     */
    protected static class QueryAnsweringProgramPreprocessor extends ProgramPreprocessor {
        // information about which ExtensionalDatabases can supply extensions for which predicates
        protected final Map<Predicate, ListNode> m_predicatesWithExtension;

        // the extensional databases
        protected final OntologySourceExtensionalDatabase[] m_extensionalDatabases;

        // the special extensional database for new constants
        protected final NewConstantsExtensionalDatabase m_newConstantsExtensionalDatabase;

        // Tells us which definition corresponds to a given complex description (equivalent to a new OWLClass)
        protected Map<OWLClass, Description> m_definitionsOfComplexABoxPredicates;

        public QueryAnsweringProgramPreprocessor(InterruptFlag interruptFlag,ExtensionalManager extensionalManager,NewConstantsExtensionalDatabase newConstantsExtensionalDatabase,OntologySourceExtensionalDatabase[] extensionalDatabases,Map<OWLClass, Description> definitionsOfComplexABoxPredicates,Set<Predicate> predicatesInRules,Set<Predicate> extraPredicates,List<Rule> rules) throws KAON2Exception, InterruptedException {
            // The fields below are still unset while the superclass constructor runs.
            // Preprocessing is therefore started explicitly with doPreprocessing() once the fields
            // are filled.
            super(extensionalManager,rules,false);

            m_extensionalDatabases=extensionalDatabases;
            m_newConstantsExtensionalDatabase=newConstantsExtensionalDatabase;
            m_definitionsOfComplexABoxPredicates=definitionsOfComplexABoxPredicates;
            m_predicatesWithExtension=new HashMap<Predicate, ListNode>();
            for (Iterator<Predicate> iter=predicatesInRules.iterator();iter.hasNext();) {
                interruptFlag.checkInterrupted();
                Predicate predicate=iter.next();
                checkExtensionExistence(predicate);
            }
            for (Iterator<Predicate> iter=extraPredicates.iterator();iter.hasNext();) {
                interruptFlag.checkInterrupted();
                Predicate predicate=iter.next();
                checkExtensionExistence(predicate);
            }

            // Equality and inequality are always checked, even when no rule mentions them.
            checkExtensionExistence(KAON2Manager.factory().equal());
            checkExtensionExistence(KAON2Manager.factory().notEqual());

            doPreprocessing();
        }

        /**
         * Each database that can supply facts for the predicate is pushed onto the front of its
         * list, so the list runs in reverse array order. Databases with an empty extension are
         * never added, so a predicate with no supplier gets no map entry at all.
         */
        protected void checkExtensionExistence(Predicate predicate) throws KAON2Exception {
            // If the new-constants database knows the predicate, the ontology databases are not
            // consulted for it.
            if (m_newConstantsExtensionalDatabase.getPredicateInfo(predicate)!=null)
                m_predicatesWithExtension.put(predicate,new ListNode(m_newConstantsExtensionalDatabase,m_predicatesWithExtension.get(predicate)));
            else {
                // A class standing for a complex ABox description is looked up by its defining
                // description, not by the class itself.
                Description description=m_definitionsOfComplexABoxPredicates.get(predicate);
                for (int i=0,l=m_extensionalDatabases.length;i<l;i++) {
                    OntologySourceExtensionalDatabase edb=m_extensionalDatabases[i];
                    // The order of the checks matters. The definition is tested first, then
                    // descriptions, then property kinds, then equality and inequality, and only
                    // otherwise the database's own predicate info.
                    if (description!=null) {
                        if (!edb.hasEmptyExtension(description))
                            m_predicatesWithExtension.put(predicate,new ListNode(edb,m_predicatesWithExtension.get(predicate)));
                    }
                    else if (predicate instanceof Description) {
                        if (!edb.hasEmptyExtension((Description)predicate))
                            m_predicatesWithExtension.put(predicate,new ListNode(edb,m_predicatesWithExtension.get(predicate)));
                    }
                    else if (predicate instanceof ObjectProperty) {
                        if (!edb.hasEmptyExtension((ObjectProperty)predicate))
                            m_predicatesWithExtension.put(predicate,new ListNode(edb,m_predicatesWithExtension.get(predicate)));
                    }
                    else if (predicate instanceof DataProperty) {
                        if (!edb.hasEmptyExtension((DataProperty)predicate))
                            m_predicatesWithExtension.put(predicate,new ListNode(edb,m_predicatesWithExtension.get(predicate)));
                    }
                    else if (predicate instanceof AnnotationProperty) {
                        if (!edb.hasEmptyExtension((AnnotationProperty)predicate))
                            m_predicatesWithExtension.put(predicate,new ListNode(edb,m_predicatesWithExtension.get(predicate)));
                    }
                    else if (predicate.equals(KAON2Manager.factory().equal())) {
                        if (!edb.hasEmptyExtensionSameIndividual())
                            m_predicatesWithExtension.put(predicate,new ListNode(edb,m_predicatesWithExtension.get(predicate)));
                    }
                    else if (predicate.equals(KAON2Manager.factory().notEqual())) {
                        if (!edb.hasEmptyExtensionDifferentIndividuals())
                            m_predicatesWithExtension.put(predicate,new ListNode(edb,m_predicatesWithExtension.get(predicate)));
                    }
                    else if (edb.getPredicateInfo(predicate)!=null)
                        m_predicatesWithExtension.put(predicate,new ListNode(edb,m_predicatesWithExtension.get(predicate)));
                }
            }
        }

        @Override
        protected void importExtension(Predicate inPredicate,Predicate outPredicate,List<Rule> rules) throws KAON2Exception {
            // Fresh variables X0..X(n-1) are used, one for each argument of the input predicate.
            int arity=inPredicate.getArity();
            Variable[] variables=new Variable[arity];
            for (int i=0;i<arity;i++)
                variables[i]=KAON2Manager.factory().variable("X"+i);

            boolean positive=true;
            Predicate transformedInPredicate=inPredicate;
            // A complex ABox class is read through its definition, while the head keeps the output
            // predicate.
            if (inPredicate instanceof Description && 
                m_definitionsOfComplexABoxPredicates.containsKey((Description)inPredicate))
                transformedInPredicate=m_definitionsOfComplexABoxPredicates.get((Description)transformedInPredicate);
            Literal head=KAON2Manager.factory().literal(positive,outPredicate,variables);
            // Each supplying database yields one rule out(X0..) :- edb(X0..), so the extension is
            // the union over the databases. With no list node, no rule is added.
            for (ListNode node=m_predicatesWithExtension.get(inPredicate);node!=null;node=node.m_next) {
                Literal edbLiteral=getExtensionLiteral(positive,transformedInPredicate,variables,node.m_extensionalDatabase);
                rules.add(KAON2Manager.factory().rule(head,new Formula[] { edbLiteral }));
            }
        }

        /**
         * Builds the literal that reads a predicate's extension from a database. Ontology
         * databases store descriptions and properties in shared extension predicates keyed by the
         * element, so the element is prepended as the first argument.
         */
        protected static Literal getExtensionLiteral(boolean positive,Predicate predicate,Term[] arguments,ExtensionalDatabase extensionalDatabase) {
            if (extensionalDatabase instanceof OntologySourceExtensionalDatabase) {
                OntologySourceExtensionalDatabase edb=(OntologySourceExtensionalDatabase)extensionalDatabase;
                if (predicate instanceof Description) {
                    arguments=getShiftedArguments(predicate,arguments);
                    return KAON2Manager.factory().literal(positive,edb.getDescriptionExtensionPredicate(),arguments);
                }
                else if (predicate instanceof ObjectProperty) {
                    arguments=getShiftedArguments(predicate,arguments);
                    return KAON2Manager.factory().literal(positive,edb.getObjectPropertyExtensionPredicate(),arguments);
                }
                else if (predicate instanceof DataProperty) {
                    arguments=getShiftedArguments(predicate,arguments);
                    return KAON2Manager.factory().literal(positive,edb.getDataPropertyExtensionPredicate(),arguments);
                }
                else if (predicate instanceof AnnotationProperty) {
                    arguments=getShiftedArguments(predicate,arguments);
                    return KAON2Manager.factory().literal(positive,edb.getAnnotationPropertyExtensionPredicate(),arguments);
                }
                else if (KAON2Manager.factory().equal().equals(predicate))
                    return KAON2Manager.factory().literal(positive,edb.getSameIndividualExtensionPredicate(),arguments);
                else
                    return KAON2Manager.factory().literal(positive,predicate,arguments);
            }
            else
                return KAON2Manager.factory().literal(positive,predicate,arguments);
        }

        /**
         * The result is one argument longer than the input. For example, property P with (X0,X1)
         * becomes (P,X0,X1), arity 2 to 3.
         */
        protected static Term[] getShiftedArguments(Predicate predicate,Term[] arguments) {
            Term[] result=new Term[arguments.length+1];
            System.arraycopy(arguments,0,result,1,arguments.length);
            result[0]=KAON2Manager.factory().constant(predicate);
            return result;
        }

        /**
         * The database is never asked for inequality facts as derivable atoms. They are enforced
         * only as constraints that fail a model.
         */
        @Override
        protected void importNotEqualityExtension(List<Rule> rules) {
            // add rules of the form DifferentInds(X,Y), EQ(X,Y) -> # 
            Variable X=KAON2Manager.factory().variable("X");
            Variable Y=KAON2Manager.factory().variable("Y");
            Variable[] variables=new Variable[] { X, Y };
            Literal right=KAON2Manager.factory().literal(true,EqualityPredicateExtension.EQUAL_REPLACEMENT,variables);
            for (int i=0,l=m_extensionalDatabases.length;i<l;i++) {
                Predicate predicate=m_extensionalDatabases[i].getDifferentIndividualsExtensionPredicate();
                Literal left=KAON2Manager.factory().literal(true,predicate,variables);
                // An empty head makes this a constraint: two individuals stated to be different
                // may not be derived equal.
                rules.add(KAON2Manager.factory().rule(NO_LITERALS,true,new Formula[] { left, right }));
                Literal left2=KAON2Manager.factory().literal(true,predicate,X,X);
                // A second constraint: an individual may not be stated different from itself.
                rules.add(KAON2Manager.factory().rule(NO_LITERALS,true,new Formula[] { left2 }));
            }
        }

        @Override
        protected boolean extensionExistsFor(Predicate predicate) {
            return m_predicatesWithExtension.containsKey(predicate);
        }

        @Override
        protected LiteralReplacer getReplacerForEDBPredicateNoEquality(Predicate edbPredicate) {
            ListNode listNode=m_predicatesWithExtension.get(edbPredicate);
            // Direct substitution is used only when exactly one database supplies the predicate.
            // With none, or with several, a replacer over the predicate itself is used instead.
            if (listNode==null || listNode.m_next!=null)
                return new IntLiteralReplacer(edbPredicate);
            else {
                // A complex ABox class is again read through its definition, matching
                // importExtension.
                Predicate adaptedPredicate=edbPredicate;
                if (edbPredicate instanceof Description && 
                    m_definitionsOfComplexABoxPredicates.containsKey((Description)edbPredicate))
                    adaptedPredicate=m_definitionsOfComplexABoxPredicates.get((Description)adaptedPredicate);

                return new ExtensionLiteralReplacer(adaptedPredicate,listNode.m_extensionalDatabase);
            }
        }

        /**
         * Rewrites a literal to read directly from one database, keeping its sign and arguments.
         */
        protected static class ExtensionLiteralReplacer implements LiteralReplacer {
            protected final Predicate m_predicate;
            protected final ExtensionalDatabase m_extensionalDatabase;

            public ExtensionLiteralReplacer(Predicate predicate,ExtensionalDatabase extensionalDatabase) {
                m_predicate=predicate;
                m_extensionalDatabase=extensionalDatabase;
            }

            @Override
            public Literal getReplacedLiteral(Literal sourceLiteral) {
                return getExtensionLiteral(sourceLiteral.isPositive(),m_predicate,sourceLiteral.getArguments(),m_extensionalDatabase);
            }
        }

        /**
         * An immutable singly linked list. New nodes are prepended, so the list is shared safely
         * between successive map entries.
         */
        protected static class ListNode {
            public final ExtensionalDatabase m_extensionalDatabase;
            public final ListNode m_next;

            public ListNode(ExtensionalDatabase extensionalDatabase,ListNode next) {
                m_extensionalDatabase=extensionalDatabase;
                m_next=next;
            }
        }
    }

    /**
     * An inner class, so it reads the enclosing object's databases. Two objects count as unequal
     * if any database says so. False means only that no database says so.
     */
    protected final class QueryAnsweringInequalityManager implements InequalityManager {
        @Override
        public boolean objectsAreUnequal(Object object1,Object object2) throws KAON2Exception {
            for (int i=0,l=m_extensionalDatabases.length;i<l;i++) {
                if (m_extensionalDatabases[i].objectsAreUnequal(object1,object2))
                    return true;
            }
            return false;
        }
    }

}
