/*
 * Turns a rule into an Evaluator. It picks a database for each body literal, orders the literals
 * greedily by binding goodness, and chains each run of consecutive literals from the same database
 * into one tuple stream. The variable list bound after each group is the input layout of the next
 * group and, at the end, the column layout that the head atom generators read. With a unit
 * equality manager, the output of groups from databases other than delta databases and builtins is
 * rewritten to class representatives, and the bindings fed into such groups are first expanded to
 * all class members. Rules with one head literal and no disjunctive body literal get a
 * HornRuleEvaluator; all others get a DisjunctiveRuleEvaluator.
 */
package org.semanticweb.kaon2.datalog.rules;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.datalog.DatalogMonitor;
import org.semanticweb.kaon2.datalog.Evaluator;
import org.semanticweb.kaon2.datalog.ExtensionalDatabase;
import org.semanticweb.kaon2.datalog.ExtensionalManager;
import org.semanticweb.kaon2.datalog.PredicateIndex;
import org.semanticweb.kaon2.datalog.PredicateInfo;
import org.semanticweb.kaon2.datalog.ProgramContext;
import org.semanticweb.kaon2.datalog.TupleStream;
import org.semanticweb.kaon2.datalog.builtins.Builtins;
import org.semanticweb.kaon2.datalog.delta.DeltaExtensionalDatabase;
import org.semanticweb.kaon2.datalog.disjunction.DisjunctManager;
import org.semanticweb.kaon2.datalog.disjunction.GroundAtomComparator;
import org.semanticweb.kaon2.datalog.disjunction.GroundDisjunction;
import org.semanticweb.kaon2.datalog.disjunction.SubsumptionHelper;
import org.semanticweb.kaon2.datalog.equality.ExpandUnitEqualitiesTupleStream;
import org.semanticweb.kaon2.datalog.equality.InequalityManager;
import org.semanticweb.kaon2.datalog.equality.RewriteByUnitEqualitiesTupleStream;
import org.semanticweb.kaon2.datalog.equality.UnitEqualityManager;
import org.semanticweb.kaon2.datalog.extension.WritablePredicateExtension;
import org.semanticweb.kaon2.datalog.stream.SingleTupleStream;
import org.semanticweb.kaon2.util.InterruptFlag;

/**
 * Compiles rules into evaluators. The body literals are ordered by their binding goodness, each literal is evaluated
 * by the extensional database that evaluates it best, consecutive literals of one database are evaluated together,
 * and the head is built by atom generators.
 */
public class RuleCompiler {
	protected final DatalogMonitor m_datalogMonitor;
	protected final InterruptFlag m_interruptFlag;
	protected final ProgramContext m_programContext;
	protected final SubsumptionHelper m_subsumptionHelper;
	protected final WritablePredicateExtension[] m_headExtensions;
	protected final GroundDisjunction m_groundDisjunction;
	protected final DisjunctManager m_disjunctManager;
	protected final ExtensionalManager m_extensionalManager;
	protected final GroundAtomComparator m_atomComparator;
	protected final UnitEqualityManager m_unitEqualityManager;
	protected final InequalityManager m_inequalityManager;
	protected final PredicateIndex m_predicateIndex;

	public RuleCompiler(DatalogMonitor datalogMonitor,InterruptFlag interruptFlag,ProgramContext programContext,SubsumptionHelper subsumptionHelper,WritablePredicateExtension[] headExtensions,GroundDisjunction groundDisjunction,DisjunctManager disjunctManager,ExtensionalManager extensionalManager,GroundAtomComparator atomComparator,UnitEqualityManager unitEqualityManager,InequalityManager inequalityManager) {
		m_datalogMonitor=datalogMonitor;
		m_interruptFlag=interruptFlag;
		m_programContext=programContext;
		m_subsumptionHelper=subsumptionHelper;
		m_headExtensions=headExtensions;
		m_groundDisjunction=groundDisjunction;
		m_disjunctManager=disjunctManager;
		m_extensionalManager=extensionalManager;
		m_atomComparator=atomComparator;
		m_unitEqualityManager=unitEqualityManager;
		m_inequalityManager=inequalityManager;
		// The predicate index maps head predicates to their slots in the head extension arrays.
		m_predicateIndex=disjunctManager.getPredicateIndex();
	}

	/**
	 * Compiles the rule; the head writes into the head extensions of this compiler.
	 */
	public Evaluator compile(Rule rule) throws KAON2Exception {
		// All-null literal databases let chooseDatabase pick one per literal, and -1 forces no
		// first literal.
		return compile(rule,m_headExtensions,new ExtensionalDatabase[rule.getBodyLength()],-1);
	}

	/**
	 * Compiles the rule.
	 *
	 * @param rule the rule
	 * @param headExtensions the extensions receiving the derived tuples, by predicate index
	 * @param literalDatabases the database of each body literal; <code>null</code> means the database evaluating the literal best
	 * @param firstLiteral the index of the body literal to evaluate first if possible, or -1
	 */
	public Evaluator compile(Rule rule,WritablePredicateExtension[] headExtensions,ExtensionalDatabase[] literalDatabases,int firstLiteral) throws KAON2Exception {
		int bodyLength=rule.getBodyLength();
		ExtensionalDatabase[] databases=new ExtensionalDatabase[bodyLength];
		PredicateInfo[] predicateInfos=new PredicateInfo[bodyLength];
		for (int i=0;i<bodyLength;i++) {
			Literal literal=rule.getBodyLiteral(i);
			// An explicit database for a literal overrides the choice; a chosen database without
			// PredicateInfo for the predicate fails the compile.
			databases[i]=(literalDatabases[i]!=null ? literalDatabases[i] : chooseDatabase(literal));
			predicateInfos[i]=databases[i].getPredicateInfo(literal.getPredicate());
			if (predicateInfos[i]==null)
				throw new KAON2Exception("No information about the predicate '"+literal.getPredicate()+"' is available.");
		}

		// order the body literals
		int[] order=orderLiterals(rule,predicateInfos,firstLiteral);

		// the variables needed after each literal of the ordered body
		Set<Variable> headVariables=new HashSet<Variable>();
		for (int i=0;i<rule.getHeadLength();i++)
			addVariables(rule.getHeadLiteral(i),headVariables);
		boolean[] isDisjunctive=new boolean[bodyLength];
		boolean hasDisjunctiveBodyLiteral=false;
		for (int position=0;position<bodyLength;position++) {
			// isDisjunctive is indexed by position in the evaluation order, not by original body
			// index, and only positive literals whose predicate info reports disjunctions count.
			isDisjunctive[position]=rule.getBodyLiteral(order[position]).isPositive() && predicateInfos[order[position]].getContainsDisjunctions();
			if (isDisjunctive[position])
				hasDisjunctiveBodyLiteral=true;
		}

		// compile the groups of consecutive literals evaluated by the same database
		TupleStream bodyBindings=null;
		List<Variable> boundVariables=new ArrayList<Variable>();
		Set<Variable> hiddenVariables=new HashSet<Variable>();
		int groupStart=0;
		// Groups are compared by database identity. For example, the ordered databases A,A,B,A
		// give the groups [0,2), [2,3) and [3,4), so A is queried twice.
		while (groupStart<bodyLength) {
			ExtensionalDatabase database=databases[order[groupStart]];
			int groupEnd=groupStart+1;
			while (groupEnd<bodyLength && databases[order[groupEnd]]==database)
				groupEnd++;
			Literal[] groupLiterals=new Literal[groupEnd-groupStart];
			for (int position=groupStart;position<groupEnd;position++)
				groupLiterals[position-groupStart]=rule.getBodyLiteral(order[position]);

			// the variables needed after the group
			Set<Variable> neededVariables=new HashSet<Variable>(headVariables);
			// Needed variables are the head variables plus those of all literals after the group.
			for (int position=groupEnd;position<bodyLength;position++)
				addVariables(rule.getBodyLiteral(order[position]),neededVariables);
			List<Variable> outputVariables=new ArrayList<Variable>();
			// Earlier bindings are carried on only if still needed or hidden; hidden variables
			// must survive every group so that their columns can be found at the end.
			for (Variable variable : boundVariables)
				if (neededVariables.contains(variable) || hiddenVariables.contains(variable))
					outputVariables.add(variable);
			for (int position=groupStart;position<groupEnd;position++) {
				Literal literal=rule.getBodyLiteral(order[position]);
				// Only positive literals add new output variables; getArgumentVariable is null for
				// non-variable arguments.
				if (literal.isPositive()) {
					for (int argument=0;argument<literal.getArity();argument++) {
						Variable variable=literal.getArgumentVariable(argument);
						if (variable!=null && neededVariables.contains(variable) && !outputVariables.contains(variable))
							outputVariables.add(variable);
					}
				}
				// Each disjunctive literal adds two hidden variables, keyed by its position, as
				// extra output columns.
				if (isDisjunctive[position]) {
					outputVariables.add(ExtensionalManager.getHiddenVariable(position,1));
					outputVariables.add(ExtensionalManager.getHiddenVariable(position,2));
					hiddenVariables.add(ExtensionalManager.getHiddenVariable(position,1));
					hiddenVariables.add(ExtensionalManager.getHiddenVariable(position,2));
				}
			}
			Variable[] outputVariablesArray=new Variable[outputVariables.size()];
			outputVariables.toArray(outputVariablesArray);

			boolean rewriteEqualities=(m_unitEqualityManager!=null && !(database instanceof DeltaExtensionalDatabase) && !(database instanceof Builtins));
			// The first group has no input bindings, so its stream is built from the literals
			// alone.
			if (bodyBindings==null)
				bodyBindings=database.createTupleStream(m_datalogMonitor,m_interruptFlag,m_programContext,groupLiterals,outputVariablesArray,groupStart);
			else {
				Variable[] boundVariablesArray=new Variable[boundVariables.size()];
				boundVariables.toArray(boundVariablesArray);
				if (rewriteEqualities) {
					// the stored values may be any member of an equivalence class, so probe with all of them
					List<Integer> expandedPositions=new ArrayList<Integer>();
					// Only bound columns that the group actually reads are expanded. For example,
					// with bound [X,Y,Z] and a group that mentions only Y, the expanded positions
					// are {1}; an empty list adds no expansion.
					for (int index=0;index<boundVariablesArray.length;index++) {
						for (int i=0;i<groupLiterals.length;i++) {
							if (groupLiterals[i].containsVariable(boundVariablesArray[index])) {
								expandedPositions.add(index);
								break;
							}
						}
					}
					if (!expandedPositions.isEmpty())
						bodyBindings=ExpandUnitEqualitiesTupleStream.create(m_datalogMonitor,bodyBindings,m_unitEqualityManager,toIntArray(expandedPositions),false);
				}
				bodyBindings=database.createTupleStream(m_datalogMonitor,m_interruptFlag,m_programContext,groupLiterals,bodyBindings,boundVariablesArray,outputVariablesArray,groupStart);
			}
			if (rewriteEqualities) {
				// the values coming from the database are replaced by the representatives of their classes
				List<Integer> rewrittenPositions=new ArrayList<Integer>();
				// Every non-hidden output column is rewritten; the hidden columns are not values
				// of the rule and stay as they are.
				for (int index=0;index<outputVariablesArray.length;index++)
					if (!hiddenVariables.contains(outputVariablesArray[index]))
						rewrittenPositions.add(index);
				bodyBindings=RewriteByUnitEqualitiesTupleStream.create(m_datalogMonitor,bodyBindings,m_unitEqualityManager,toIntArray(rewrittenPositions));
			}
			// This group's output list becomes the next group's input layout.
			boundVariables=outputVariables;
			groupStart=groupEnd;
		}
		// An empty body yields one zero-arity tuple, so the head is produced exactly once.
		if (bodyBindings==null)
			bodyBindings=SingleTupleStream.create(m_datalogMonitor,SingleTupleStream.ZEROARY_TUPLE_BUFFER);
		else if (m_unitEqualityManager!=null && !(bodyBindings instanceof RewriteByUnitEqualitiesTupleStream)) {
			// equality literals return all members of the classes, but the heads are stored for the representatives
			List<Integer> rewrittenPositions=new ArrayList<Integer>();
			for (int index=0;index<boundVariables.size();index++)
				if (!hiddenVariables.contains(boundVariables.get(index)))
					rewrittenPositions.add(index);
			bodyBindings=RewriteByUnitEqualitiesTupleStream.create(m_datalogMonitor,bodyBindings,m_unitEqualityManager,toIntArray(rewrittenPositions));
		}

		// compile the head
		if (rule.getHeadLength()==1 && !hasDisjunctiveBodyLiteral) {
			Literal headLiteral=rule.getHeadLiteral(0);
			// The head extension is looked up by the predicate's index.
			WritablePredicateExtension headExtension=headExtensions[m_predicateIndex.getIndex(headLiteral.getPredicate())];
			AtomGenerator headAtomGenerator=AtomGenerator.create(headLiteral,boundVariables,m_inequalityManager,headExtension.getContainsDisjunctions(),m_predicateIndex);
			return HornRuleEvaluator.create(m_datalogMonitor,rule,headExtension,headAtomGenerator,bodyBindings);
		}
		else {
			AtomGenerator[] headAtomGenerators=new AtomGenerator[rule.getHeadLength()];
			for (int i=0;i<headAtomGenerators.length;i++)
				headAtomGenerators[i]=AtomGenerator.create(rule.getHeadLiteral(i),boundVariables,m_inequalityManager,false,m_predicateIndex);
			List<int[]> bindingDisjunctionIndices=new ArrayList<int[]>();
			for (int position=0;position<bodyLength;position++)
				if (isDisjunctive[position])
					bindingDisjunctionIndices.add(new int[] { boundVariables.indexOf(ExtensionalManager.getHiddenVariable(position,1)),boundVariables.indexOf(ExtensionalManager.getHiddenVariable(position,2)) });
			int[][] bindingDisjunctionIndicesArray=new int[bindingDisjunctionIndices.size()][];
			bindingDisjunctionIndices.toArray(bindingDisjunctionIndicesArray);
			return DisjunctiveRuleEvaluator.create(m_datalogMonitor,m_programContext,rule,m_subsumptionHelper,headExtensions,m_groundDisjunction,m_disjunctManager,m_atomComparator,headAtomGenerators,bodyBindings,bindingDisjunctionIndicesArray);
		}
	}

	/**
	 * Returns the database that evaluates the literal best.
	 */
	protected ExtensionalDatabase chooseDatabase(Literal literal) throws KAON2Exception {
		// The intensional database is looked up only so that it can win ties.
		ExtensionalDatabase intensionalDatabase=m_extensionalManager.getExtensionalDatabase("$intensionalPredicates");
		ExtensionalDatabase bestDatabase=null;
		int bestGoodness=-1;
		Iterator<ExtensionalDatabase> iterator=m_extensionalManager.getExtensionalDatabases().values().iterator();
		while (iterator.hasNext()) {
			ExtensionalDatabase database=iterator.next();
			int goodness=database.getLiteralGoodness(literal);
			// A higher goodness wins; on a non-negative tie the intensional database replaces the
			// earlier choice, and other ties keep the first database found in map order. For
			// example, goodness 2 from another database and 2 from the intensional one selects the
			// intensional one. Since bestGoodness starts at -1, negative goodness is never chosen.
			if (goodness>bestGoodness || (goodness>=0 && goodness==bestGoodness && database==intensionalDatabase)) {
				bestDatabase=database;
				bestGoodness=goodness;
			}
		}
		// Reached when every database reported a negative goodness.
		if (bestDatabase==null)
			throw new KAON2Exception("No extensional database can evaluate the literal '"+literal+"'.");
		return bestDatabase;
	}

	/**
	 * Orders the body literals: each time the literal with the best binding goodness for the variables bound so far is taken;
	 * negative literals are taken only when all their variables are bound.
	 *
	 * @return the indices of the body literals in the evaluation order
	 */
	protected int[] orderLiterals(Rule rule,PredicateInfo[] predicateInfos,int firstLiteral) throws KAON2Exception {
		int bodyLength=rule.getBodyLength();
		int[] order=new int[bodyLength];
		boolean[] used=new boolean[bodyLength];
		Set<Variable> boundVariables=new HashSet<Variable>();
		for (int position=0;position<bodyLength;position++) {
			int bestLiteral=-1;
			int bestGoodness=0;
			boolean bestIsReady=false;
			// The requested first literal is taken at position 0 only if it is positive and its
			// goodness is non-negative with no variables bound yet.
			if (position==0 && firstLiteral!=-1 && rule.getBodyLiteral(firstLiteral).isPositive() && predicateInfos[firstLiteral].getBindingGoodness(rule.getBodyLiteral(firstLiteral),getBoundPositions(rule.getBodyLiteral(firstLiteral),boundVariables))>=0)
				bestLiteral=firstLiteral;
			else {
				for (int i=0;i<bodyLength;i++) {
					if (!used[i]) {
						Literal literal=rule.getBodyLiteral(i);
						boolean[] boundPositions=getBoundPositions(literal,boundVariables);
						boolean isReady=true;
						// A negative literal is ready only when all its positions are bound, so
						// that it acts as a check on complete values.
						if (!literal.isPositive())
							for (int argument=0;argument<boundPositions.length;argument++)
								if (!boundPositions[argument])
									isReady=false;
						int goodness=predicateInfos[i].getBindingGoodness(literal,boundPositions);
						// Negative goodness means the literal cannot be evaluated with these
						// bindings yet.
						if (goodness<0)
							isReady=false;
						// The first unused literal is a fallback; a ready literal beats a
						// not-ready one, and within the same readiness a strictly higher goodness
						// wins, so ties keep the lower index. For example, a ready literal with
						// goodness 1 beats a not-ready one with goodness 2.
						if (bestLiteral==-1 || (isReady && !bestIsReady) || (isReady==bestIsReady && goodness>bestGoodness)) {
							bestLiteral=i;
							bestGoodness=goodness;
							bestIsReady=isReady;
						}
					}
				}
			}
			// A literal is placed even if none is ready, so the order always covers the whole
			// body.
			used[bestLiteral]=true;
			order[position]=bestLiteral;
			addVariables(rule.getBodyLiteral(bestLiteral),boundVariables);
		}
		return order;
	}

	protected static boolean[] getBoundPositions(Literal literal,Set<Variable> boundVariables) {
		boolean[] boundPositions=new boolean[literal.getArity()];
		for (int argument=0;argument<boundPositions.length;argument++) {
			Variable variable=literal.getArgumentVariable(argument);
			// A non-variable argument counts as bound, as does a variable bound by an earlier
			// literal.
			boundPositions[argument]=(variable==null || boundVariables.contains(variable));
		}
		return boundPositions;
	}

	protected static void addVariables(Literal literal,Set<Variable> variables) {
		for (int argument=0;argument<literal.getArity();argument++) {
			Variable variable=literal.getArgumentVariable(argument);
			if (variable!=null)
				variables.add(variable);
		}
	}

	protected static int[] toIntArray(List<Integer> list) {
		int[] result=new int[list.size()];
		for (int i=0;i<result.length;i++)
			result[i]=list.get(i);
		return result;
	}
}
