/*
 * Stores the worked-off clauses of an OWL saturation in two ways: a doubly linked list threaded
 * through each clause's persistent-clause pointers, and indices chosen by clause type. The indices
 * are unary-term indices for superposition, flat-term indices for binary ground literals,
 * symbol-keyed indices for types 1/2, 3, 4, 7 and 7a, and two feature-vector subsumption indices.
 * addClause links a clause and indexes it on each selected literal; removeClause must be given the
 * same selected literals so it undoes exactly those entries. isRedundant checks a new clause for
 * forward subsumption against the stored ones, removeSubsumedClauses removes stored clauses a new
 * one subsumes, and two static methods build the matching rule sets.
 */
package org.semanticweb.kaon2.saturation.owl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.RandomAccess;

import org.semanticweb.kaon2.saturation.InferenceRule;
import org.semanticweb.kaon2.saturation.SClause;
import org.semanticweb.kaon2.saturation.SLiteral;
import org.semanticweb.kaon2.saturation.STerm;
import org.semanticweb.kaon2.saturation.SVariable;
import org.semanticweb.kaon2.saturation.SelectionFunction;
import org.semanticweb.kaon2.saturation.SimplificationRule;
import org.semanticweb.kaon2.saturation.Substitution;
import org.semanticweb.kaon2.saturation.TermFactory;
import org.semanticweb.kaon2.saturation.WorkedOffClauses;
import org.semanticweb.kaon2.saturation.indexes.FeatureSubsumptionIndex;
import org.semanticweb.kaon2.saturation.indexes.FlatTermIndex;
import org.semanticweb.kaon2.saturation.indexes.OneSymbolIndex;
import org.semanticweb.kaon2.saturation.indexes.UnaryTermIndex;

/**
 * This class implements a specialized container for OWL clauses, which implements
 * efficient mechanisms for optimizing the workflow of the saturation procedure for OWL.
 * 
 *
 */
public class OWLWorkedOffClauses implements WorkedOffClauses {
    /**
     * Shared with every subsumption call below, which takes it as its first argument.
     */
    protected final TermFactory m_termFactory;
    
    //indices for superposition
    protected final UnaryTermIndex<SClause> m_superpositionFromUnaryTerm;
    /**
     * Filled by addClauseToIndicesOnLiteral with type 5/6/8 clauses whose indexed literal has a
     * term of arity below two, unless that term is a substitution position. A positive literal
     * whose second term is TermFactory.TERM_TOP is left out.
     */
    protected final UnaryTermIndex<SClause> m_superpositionIntoOutermostUnaryTerm;
    /**
     * Keyed by the only child of a unary term, or the first child of a binary term, in type 5/6/8
     * clauses. Children that are substitution positions are not indexed.
     */
    protected final UnaryTermIndex<SClause> m_superpositionIntoFirstUnaryChildTerm;
    /**
     * Keyed by the second child of a binary term. Type 8 clauses and type 3 clauses feed it; for a
     * type 3 clause A(y,f(y)) the key is f(y).
     */
    protected final UnaryTermIndex<SClause> m_superpositionIntoSecondUnaryChildTerm;
    
    //indices for binary ground literals (i.e., P(a,b) or ~P(a,b))
    protected final FlatTermIndex<Type8SClause> m_positiveBinaryGroundLiteral; 
    /**
     * Holds only Type8SClause objects, because the binary branch of addClauseToIndicesOnLiteral
     * casts the clause to that type before inserting it.
     */
    protected final FlatTermIndex<Type8SClause> m_negativeBinaryGroundLiteral;
    
    //index for type 1 and type 2 clauses
    protected final OneSymbolIndex<SClause> m_type12Clauses;

    //index for clauses of the form A(y,f(y)) :- D(y)
    protected final OneSymbolIndex<Type3SClause> m_type3Clauses;
    
    //index for clauses of the form A(f(y),y) :- D(y)
    protected final OneSymbolIndex<Type4SClause> m_type4Clauses;
    
    //index for type 7 clauses and 7a clause
    protected final OneSymbolIndex<Type7SClause> m_type7Clauses;
    /**
     * Type 7a clauses are keyed only by role ID and, unlike type 7 clauses, get no entry in any
     * subsumption index.
     */
    protected final OneSymbolIndex<Type7aSClause> m_type7aClauses;
    
    //an indicator variable that is set to true to indicate that the pool contains an empty clause
    protected boolean m_containsEmptyClause;
    
    //manager of definition predicates
    protected final DefinitionPredicateManager m_definitionPredicateManager; 
    
    //subsumption index for retrieving subsumed and subsuming clauses
    protected final FeatureSubsumptionIndex m_subsumptionIndex;
    
    //feature vector used for subsumption tests in m_subsumptionIndex
    protected final FeatureSubsumptionIndex.FeatureVector m_featureVector;
    
    //subsumption index holding the X and Y parts of type 7 clauses
    //for the purpose of retrieval of subsumed type 7 clauses
    protected final FeatureSubsumptionIndex m_type7PartSubsumptionIndex;
    
    //feature vector used for subsumption tests in m_type7PartSubsumptionIndex
    protected final FeatureSubsumptionIndex.FeatureVector m_type7FeatureVector;
    
    //buffer for storing subsumed parts of type 7 clauses
    protected final List<SClause> m_type7SubsumedParts;
    
    //buffer for storing literals from the selection function
    protected final SelectionFunction.SelectedLiterals m_selectedLiterals;
    
    //manager of the OWL clauses of this container
    protected final OWLSClauseManager m_owlClauseManager; 
    
    /**
     * Scratch substitution reused by isRedundant for type 3 and type 4 candidates and cleared
     * before each use. This makes the instance unsuitable for concurrent redundancy checks.
     */
    protected final Substitution m_temporarySubstitution;
    
    //the linked list structure into which each clause is inserted
    protected SClause m_clausesHead; 
    /**
     * Newest clause; clausesInverseDerivedOrder walks backwards from here. Both ends are null when
     * the list is empty, and addClause tests the tail to detect that case.
     */
    protected SClause m_clausesTail;
    
    /**
     * Creates a container that owns a fresh OWLSClauseManager.
     */
    public OWLWorkedOffClauses(TermFactory termFactory) {
        this(termFactory, new OWLSClauseManager());
    }
    
    /**
     * The given manager is stored as is, not copied, so clear() on this container also clears it
     * for every other holder.
     */
    public OWLWorkedOffClauses(TermFactory termFactory,OWLSClauseManager parent) {
        m_termFactory=termFactory;
        m_superpositionFromUnaryTerm=new UnaryTermIndex<SClause>();
        m_superpositionIntoOutermostUnaryTerm=new UnaryTermIndex<SClause>();
        m_superpositionIntoFirstUnaryChildTerm=new UnaryTermIndex<SClause>();
        m_superpositionIntoSecondUnaryChildTerm=new UnaryTermIndex<SClause>();
        m_positiveBinaryGroundLiteral=new FlatTermIndex<Type8SClause>();
        m_negativeBinaryGroundLiteral=new FlatTermIndex<Type8SClause>();
        m_type12Clauses=new OneSymbolIndex<SClause>();
        m_type3Clauses=new OneSymbolIndex<Type3SClause>();
        m_type4Clauses=new OneSymbolIndex<Type4SClause>();
        m_type7Clauses=new OneSymbolIndex<Type7SClause>();
        m_type7aClauses=new OneSymbolIndex<Type7aSClause>();
        m_definitionPredicateManager=new DefinitionPredicateManager();
        m_subsumptionIndex=new FeatureSubsumptionIndex();
        m_featureVector=m_subsumptionIndex.createFeatureVector();
        m_type7PartSubsumptionIndex=new FeatureSubsumptionIndex();
        m_type7FeatureVector=m_type7PartSubsumptionIndex.createFeatureVector();
        // Reusable result buffer for type 7 parts found in removeSubsumedClauses; 100 is only an
        // initial capacity.
        m_type7SubsumedParts=new ArrayList<SClause>(100);
        m_selectedLiterals=new SelectionFunction.SelectedLiterals();
        m_owlClauseManager=parent;
        m_temporarySubstitution=new Substitution();
    }

    /**
     * Copies a worked-off container. The copy gets a new OWLSClauseManager
     * instead of sharing the one of the source container.
     */
    public OWLWorkedOffClauses(OWLWorkedOffClauses source) {
        // Every index and the definition predicate manager are built through their copy
        // constructors from the source. The feature vectors, buffers and substitution are fresh,
        // because they are per-call scratch state.
        m_termFactory=source.m_termFactory;
        m_superpositionFromUnaryTerm=new UnaryTermIndex<SClause>(source.m_superpositionFromUnaryTerm);
        m_superpositionIntoOutermostUnaryTerm=new UnaryTermIndex<SClause>(source.m_superpositionIntoOutermostUnaryTerm);
        m_superpositionIntoFirstUnaryChildTerm=new UnaryTermIndex<SClause>(source.m_superpositionIntoFirstUnaryChildTerm);
        m_superpositionIntoSecondUnaryChildTerm=new UnaryTermIndex<SClause>(source.m_superpositionIntoSecondUnaryChildTerm);
        m_positiveBinaryGroundLiteral=new FlatTermIndex<Type8SClause>(source.m_positiveBinaryGroundLiteral);
        m_negativeBinaryGroundLiteral=new FlatTermIndex<Type8SClause>(source.m_negativeBinaryGroundLiteral);
        m_type12Clauses=new OneSymbolIndex<SClause>(source.m_type12Clauses);
        m_type3Clauses=new OneSymbolIndex<Type3SClause>(source.m_type3Clauses);
        m_type4Clauses=new OneSymbolIndex<Type4SClause>(source.m_type4Clauses);
        m_type7Clauses=new OneSymbolIndex<Type7SClause>(source.m_type7Clauses);
        m_type7aClauses=new OneSymbolIndex<Type7aSClause>(source.m_type7aClauses);
        m_definitionPredicateManager=new DefinitionPredicateManager(source.m_definitionPredicateManager);
        m_subsumptionIndex=new FeatureSubsumptionIndex(source.m_subsumptionIndex);
        m_featureVector=m_subsumptionIndex.createFeatureVector();
        m_type7PartSubsumptionIndex=new FeatureSubsumptionIndex(source.m_type7PartSubsumptionIndex);
        m_type7FeatureVector=m_type7PartSubsumptionIndex.createFeatureVector();
        m_type7SubsumedParts=new ArrayList<SClause>(100);
        m_selectedLiterals=new SelectionFunction.SelectedLiterals();
        // A separate manager, so clearing the copy leaves the source's manager untouched.
        m_owlClauseManager=new OWLSClauseManager();
        m_temporarySubstitution=new Substitution();
    }
    
    public TermFactory getTermFactory() {
        return m_termFactory;
    }

  /**
   * True after a zero-literal clause has been added, and false again after removeClause takes such
   * a clause out or clear() runs. isRedundant checks it first.
   */
  public boolean containsEmptyClause() {
        return m_containsEmptyClause;
    }
    
    /**
     * The cast-related warning is suppressed for the whole method. Each branch compares the clause
     * only with stored clauses of compatible shape, and PROPER and NON_PROPER subsumption both
     * count as redundancy.
     */
    @SuppressWarnings("unchecked")
    public boolean isRedundant(SClause clause) {
        //if the pool contains an empty clause, then every clause is redundant
        if (m_containsEmptyClause)
            return true;

        // Types 5, 6 and 8 rely only on the general subsumption index; a non-null subsumer means
        // some stored clause subsumes this one.
        if (clause instanceof Type56SClause || clause instanceof Type8SClause) {
            m_subsumptionIndex.computeFeatureVector(clause,m_featureVector);
            if (m_subsumptionIndex.getSubsumer(m_termFactory,clause,m_featureVector)!=null)
                return true;
        }
        else if (clause instanceof Type1SClause || clause instanceof Type2SClause) {
            // Type 1 and 2 clauses count as redundant only when a stored clause has literals equal
            // to this clause's first two literals, in the same order. Candidates are narrowed by
            // the precedence index of the first literal's first term, which is the same key
            // addClauseToIndicesOnLiteral uses for literal 0.
            SLiteral literal1=clause.getLiteral(0);
            SLiteral literal2=clause.getLiteral(1);
            Iterator<SClause> iterator=m_type12Clauses.getObjects(literal1.getFirstTerm().getPrecedenceIndex()); 
            while (iterator.hasNext()) {
                SClause candidate=iterator.next();
                if (candidate instanceof Type1SClause || candidate instanceof Type2SClause) {
                    if (literal1.equals(candidate.getLiteral(0)) && 
                        literal2.equals(candidate.getLiteral(1)))
                        return true;
                }
            }
        }
        else if (clause instanceof Type3SClause) {
            // A type 3 clause is tested against the general index first, then against stored type
            // 3 clauses that share the same top symbol.
            m_subsumptionIndex.computeFeatureVector(clause,m_featureVector);
            if (m_subsumptionIndex.getSubsumer(m_termFactory,clause,m_featureVector)!=null)
                return true;

            SLiteral literal=((Type3SClause)clause).getLiteral(0);
            // For A(y,f(y)) child 0 is the variable y; the cast assumes type 3 clauses always have
            // a variable there.
            SVariable argument=(SVariable)literal.getFirstTerm().getSubTerm(0); 
            Iterator<Type3SClause> iterator=m_type3Clauses.getObjects(literal.getFirstTerm().getPrecedenceIndex()); 
            while (iterator.hasNext()) {
                Type3SClause candidate=iterator.next();
                SVariable candidateArgument=(SVariable)candidate.getLiteral(0).getFirstTerm().getSubTerm(0);
                m_temporarySubstitution.clear();
                // When the stored clause uses x where this one uses y, the substitution starts as
                // {x -> y}. Subsumption is then tried under that renaming; with equal variables it
                // starts empty.
                if (!argument.equals(candidateArgument))
                    m_temporarySubstitution.put(candidateArgument,argument);
                SClause.SubsumptionType subsumptionType=candidate.subsumesBySubstitution(m_termFactory,0,clause,0,m_temporarySubstitution);
                if (subsumptionType==SClause.SubsumptionType.PROPER || subsumptionType==SClause.SubsumptionType.NON_PROPER)
                    return true;
            }
        }
        else if (clause instanceof Type4SClause) {
            // Same scheme as type 3, except that in A(f(y),y) the shared variable is child 1.
            m_subsumptionIndex.computeFeatureVector(clause,m_featureVector);
            if (m_subsumptionIndex.getSubsumer(m_termFactory,clause,m_featureVector)!=null)
                return true;

            SLiteral literal=((Type4SClause)clause).getLiteral(0);
            SVariable argument=(SVariable)literal.getFirstTerm().getSubTerm(1); 
            Iterator<Type4SClause> iterator=m_type4Clauses.getObjects(literal.getFirstTerm().getPrecedenceIndex()); 
            while (iterator.hasNext()) {
                Type4SClause candidate=iterator.next();
                SVariable candidateArgument=(SVariable)candidate.getLiteral(0).getFirstTerm().getSubTerm(1);
                m_temporarySubstitution.clear();
                if (!argument.equals(candidateArgument))
                    m_temporarySubstitution.put(candidateArgument,argument);
                SClause.SubsumptionType subsumptionType=candidate.subsumesBySubstitution(m_termFactory,0,clause,0,m_temporarySubstitution);
                if (subsumptionType==SClause.SubsumptionType.PROPER || subsumptionType==SClause.SubsumptionType.NON_PROPER)
                    return true;
            }
        }
        else if (clause instanceof Type7SClause) {
            Type7SClause type7Clause=(Type7SClause)clause;

            // A type 7 clause is redundant if either its X part or its Y part alone is subsumed by
            // a stored clause. The same m_featureVector is overwritten for each part.
            m_subsumptionIndex.computeFeatureVector(type7Clause.getXClause(),m_featureVector);
            if (m_subsumptionIndex.getSubsumer(m_termFactory,type7Clause.getXClause(),m_featureVector)!=null)
                return true;
            
            m_subsumptionIndex.computeFeatureVector(type7Clause.getYClause(),m_featureVector);
            if (m_subsumptionIndex.getSubsumer(m_termFactory,type7Clause.getYClause(),m_featureVector)!=null)
                return true;
            
            // Stored type 7 clauses with the same role ID are tried with the empty substitution,
            // so no variable renaming is set up in advance.
            Iterator<Type7SClause> iterator=m_type7Clauses.getObjects(type7Clause.getRoleID());
            while (iterator.hasNext()) {
                Type7SClause candidate=iterator.next();
                SClause.SubsumptionType subsumptionType=candidate.subsumesBySubstitution(m_termFactory,0,clause,0,Substitution.EMPTY_SUBSTITUTION);
                if (subsumptionType==SClause.SubsumptionType.PROPER || subsumptionType==SClause.SubsumptionType.NON_PROPER)
                    return true;
            }
        }
        else if (clause instanceof Type7aSClause) {
            // Handled like type 7, using the separate type 7a index keyed by role ID.
            Type7aSClause type7aClause=(Type7aSClause)clause;

            m_subsumptionIndex.computeFeatureVector(type7aClause.getXClause(),m_featureVector);
            if (m_subsumptionIndex.getSubsumer(m_termFactory,type7aClause.getXClause(),m_featureVector)!=null)
                return true;
            
            m_subsumptionIndex.computeFeatureVector(type7aClause.getYClause(),m_featureVector);
            if (m_subsumptionIndex.getSubsumer(m_termFactory,type7aClause.getYClause(),m_featureVector)!=null)
                return true;
            
            Iterator<Type7aSClause> iterator=m_type7aClauses.getObjects(type7aClause.getRoleID());
            while (iterator.hasNext()) {
                Type7aSClause candidate=iterator.next();
                SClause.SubsumptionType subsumptionType=candidate.subsumesBySubstitution(m_termFactory,0,clause,0,Substitution.EMPTY_SUBSTITUTION);
                if (subsumptionType==SClause.SubsumptionType.PROPER || subsumptionType==SClause.SubsumptionType.NON_PROPER)
                    return true;
            }
        }
        
        // Clause types that match no branch are never reported redundant.
        return false;
    }
    
    /**
     * Appends the clause at the tail, so list order is insertion order. Which indices receive it
     * depends on its literals. An empty clause only sets the flag and enters no index. With no
     * selected literals, the clause is indexed on literal 0; otherwise it is indexed once per
     * selected literal. For example, selections {1,2} call addClauseToIndicesOnLiteral twice.
     */
    public void addClause(SClause clause,SelectionFunction.SelectedLiterals selectedLiterals) {
        clause.setPreviousPersistentClause(m_clausesTail);
        clause.setNextPersistentClause(null);
        if (m_clausesTail==null)
            m_clausesHead=clause;
        else
            m_clausesTail.setNextPersistentClause(clause);
        m_clausesTail=clause;
        
        // The empty-clause test comes first because literal 0 does not exist for a zero-literal
        // clause.
        if (clause.getNumberOfLiterals()==0)
            m_containsEmptyClause=true;
        else if (selectedLiterals.isEmpty())
            addClauseToIndicesOnLiteral(clause,0);
        else {
            for (int i=0;i<selectedLiterals.getNumberOfSelectedLiterals();i++)
                addClauseToIndicesOnLiteral(clause,selectedLiterals.getSelectedLiteralIndex(i));
        }
    }
    
    /**
     * The literal index is stored together with each clause in the term indices, so a clause
     * indexed on two literals has one entry per literal.
     */
    protected void addClauseToIndicesOnLiteral(SClause clause,int literalIndex) {
        if (clause instanceof Type56SClause || clause instanceof Type8SClause) {
            m_subsumptionIndex.computeFeatureVector(clause,m_featureVector);
            m_subsumptionIndex.addClause(clause,m_featureVector);
            
            SLiteral literal=clause.getLiteral(literalIndex);
            STerm term=literal.getFirstTerm();
            // Arity 0 or 1 takes this branch. Arity two or more is treated as a binary ground
            // literal and requires the clause to be a Type8SClause, otherwise the cast fails.
            if (term.getArity()<2) {
                if (literal.isPositive())
                    m_superpositionFromUnaryTerm.putUnaryTerm(term,literalIndex,clause);
                // Terms that are substitution positions are skipped for every into-index, while
                // the from-index above still accepts them from positive literals.
                if (!term.isSubstitutionPosition()) {
                    // A negative literal always enters this index. A positive literal enters it
                    // only if its second term is not TERM_TOP.
                    if (!literal.isPositive() || !literal.getSecondTerm().equals(TermFactory.TERM_TOP))
                        m_superpositionIntoOutermostUnaryTerm.putUnaryTerm(term,literalIndex,clause);
                    // For arity 1 the lone child is also indexed, for example g(a) under the child
                    // a. Constants have no child.
                    if (term.getArity()==1) {
                        STerm childTerm=term.getSubTerm(0);
                        if (!childTerm.isSubstitutionPosition())
                            m_superpositionIntoFirstUnaryChildTerm.putUnaryTerm(childTerm,literalIndex,clause);
                    }
                }
            }
            else {
                // The sign decides which flat-term index receives the literal; both children may
                // also be indexed for superposition into them.
                if (literal.isPositive())
                    m_positiveBinaryGroundLiteral.putBinaryFlatTerm(term,literalIndex,(Type8SClause)clause);
                else
                    m_negativeBinaryGroundLiteral.putBinaryFlatTerm(term,literalIndex,(Type8SClause)clause);
                STerm childTerm=term.getSubTerm(0);
                if (!childTerm.isSubstitutionPosition())
                    m_superpositionIntoFirstUnaryChildTerm.putUnaryTerm(childTerm,literalIndex,clause);
                childTerm=term.getSubTerm(1);
                if (!childTerm.isSubstitutionPosition())
                    m_superpositionIntoSecondUnaryChildTerm.putUnaryTerm(childTerm,literalIndex,clause);
            }
        }
        else if (clause instanceof Type1SClause || clause instanceof Type2SClause) 
            m_type12Clauses.putObject(clause.getLiteral(literalIndex).getFirstTerm().getPrecedenceIndex(),clause);
        else if (clause instanceof Type3SClause) {
            // A type 3 clause is keyed by the precedence index of its top symbol, which is the key
            // isRedundant looks up.
            Type3SClause type3Clause=(Type3SClause)clause;
            SLiteral literal=type3Clause.getLiteral(literalIndex);
            m_type3Clauses.putObject(literal.getFirstTerm().getPrecedenceIndex(),type3Clause);

            // Child 1 of A(y,f(y)) is f(y), indexed unless it is a substitution position; child 0
            // is only a variable and is not indexed.
            STerm childTerm=literal.getFirstTerm().getSubTerm(1);
            if (!childTerm.isSubstitutionPosition())
                m_superpositionIntoSecondUnaryChildTerm.putUnaryTerm(childTerm,literalIndex,type3Clause);
            
            m_subsumptionIndex.computeFeatureVector(type3Clause,m_featureVector);
            m_subsumptionIndex.addClause(type3Clause,m_featureVector);
        }
        else if (clause instanceof Type4SClause) {
            // A type 4 clause gets no superposition entry, only its symbol key and a general
            // subsumption entry.
            Type4SClause type4Clause=(Type4SClause)clause;
            SLiteral literal=type4Clause.getLiteral(literalIndex);
            m_type4Clauses.putObject(literal.getFirstTerm().getPrecedenceIndex(),type4Clause);

            m_subsumptionIndex.computeFeatureVector(type4Clause,m_featureVector);
            m_subsumptionIndex.addClause(type4Clause,m_featureVector);
        }
        else if (clause instanceof Type7SClause) {
            // The X and Y parts go into the type 7 part index rather than the general one.
            // removeSubsumedClauses can then find a type 7 clause through one subsumed part.
            Type7SClause type7Clause=(Type7SClause)clause;
            m_type7Clauses.putObject(type7Clause.getRoleID(),type7Clause);
            
            m_type7PartSubsumptionIndex.computeFeatureVector(type7Clause.getXClause(),m_type7FeatureVector);
            m_type7PartSubsumptionIndex.addClause(type7Clause.getXClause(),m_type7FeatureVector);
            m_type7PartSubsumptionIndex.computeFeatureVector(type7Clause.getYClause(),m_type7FeatureVector);
            m_type7PartSubsumptionIndex.addClause(type7Clause.getYClause(),m_type7FeatureVector);
        }
        else if (clause instanceof Type7aSClause) {
            Type7aSClause type7aClause=(Type7aSClause)clause;
            m_type7aClauses.putObject(type7aClause.getRoleID(),type7aClause);
        }
    }
    
    /**
     * Recomputes the selected literals into the shared buffer. The selection function must give
     * the same result as it gave when the clause was added, or index entries would be left behind.
     */
    public void removeClause(SClause clause,SelectionFunction selectionFunction) {
        selectionFunction.computeSelectedLiterals(clause,m_selectedLiterals);
        removeClause(clause,m_selectedLiterals);
    }
    
    /**
     * Unlinks the clause in constant time by joining its neighbours, moving head and tail as
     * needed, then nulls its own links. The clause must currently be in this list, since head and
     * tail are compared by identity.
     */
    public void removeClause(SClause clause,SelectionFunction.SelectedLiterals selectedLiterals) {
        if (clause.getPreviousPersistentClause()!=null)
            clause.getPreviousPersistentClause().setNextPersistentClause(clause.getNextPersistentClause());
        if (clause.getNextPersistentClause()!=null)
            clause.getNextPersistentClause().setPreviousPersistentClause(clause.getPreviousPersistentClause());
        if (clause==m_clausesHead)
            m_clausesHead=clause.getNextPersistentClause();
        if (clause==m_clausesTail)
            m_clausesTail=clause.getPreviousPersistentClause();
        clause.setPreviousPersistentClause(null);
        clause.setNextPersistentClause(null);

        // Mirrors addClause step for step: the same literal choice here removes exactly the
        // entries added there.
        if (clause.getNumberOfLiterals()==0)
            m_containsEmptyClause=false;
        else if (selectedLiterals.isEmpty())
            removeClauseFromIndicesOnLiteral(clause,0);
        else {
            for (int i=0;i<selectedLiterals.getNumberOfSelectedLiterals();i++)
                removeClauseFromIndicesOnLiteral(clause,selectedLiterals.getSelectedLiteralIndex(i));
        }
    }
    
    /**
     * Exact mirror of addClauseToIndicesOnLiteral. Each guard must stay identical to its
     * counterpart, or a removal would look for an entry that was never added or miss one that was.
     */
    protected void removeClauseFromIndicesOnLiteral(SClause clause,int literalIndex) {
        if (clause instanceof Type56SClause || clause instanceof Type8SClause) {
            m_subsumptionIndex.computeFeatureVector(clause,m_featureVector);
            m_subsumptionIndex.removeClause(clause,m_featureVector);
            
            SLiteral literal=clause.getLiteral(literalIndex);
            STerm term=literal.getFirstTerm();
            if (term.getArity()<2) {
                if (literal.isPositive())
                    m_superpositionFromUnaryTerm.removeUnaryTerm(term,literalIndex,clause);
                if (!term.isSubstitutionPosition()) {
                    if (!literal.isPositive() || !literal.getSecondTerm().equals(TermFactory.TERM_TOP))
                        m_superpositionIntoOutermostUnaryTerm.removeUnaryTerm(term,literalIndex,clause);
                    if (term.getArity()==1) {
                        STerm childTerm=term.getSubTerm(0);
                        if (!childTerm.isSubstitutionPosition())
                            m_superpositionIntoFirstUnaryChildTerm.removeUnaryTerm(childTerm,literalIndex,clause);
                    }
                }
            }
            else {
                if (literal.isPositive())
                    m_positiveBinaryGroundLiteral.removeBinaryFlatTerm(term,literalIndex,(Type8SClause)clause);
                else
                    m_negativeBinaryGroundLiteral.removeBinaryFlatTerm(term,literalIndex,(Type8SClause)clause);
                STerm childTerm=term.getSubTerm(0);
                if (!childTerm.isSubstitutionPosition())
                    m_superpositionIntoFirstUnaryChildTerm.removeUnaryTerm(childTerm,literalIndex,clause);
                childTerm=term.getSubTerm(1);
                if (!childTerm.isSubstitutionPosition())
                    m_superpositionIntoSecondUnaryChildTerm.removeUnaryTerm(childTerm,literalIndex,clause);
            }
        }
        else if (clause instanceof Type1SClause || clause instanceof Type2SClause) 
            m_type12Clauses.removeObject(clause.getLiteral(literalIndex).getFirstTerm().getPrecedenceIndex(),clause);
        else if (clause instanceof Type3SClause) {
            Type3SClause type3Clause=(Type3SClause)clause;
            SLiteral literal=type3Clause.getLiteral(literalIndex);
            m_type3Clauses.removeObject(literal.getFirstTerm().getPrecedenceIndex(),type3Clause);

            STerm childTerm=literal.getFirstTerm().getSubTerm(1);
            if (!childTerm.isSubstitutionPosition()) 
                m_superpositionIntoSecondUnaryChildTerm.removeUnaryTerm(childTerm,literalIndex,type3Clause);
            
            m_subsumptionIndex.computeFeatureVector(type3Clause,m_featureVector);
            m_subsumptionIndex.removeClause(type3Clause,m_featureVector);
        }
        else if (clause instanceof Type4SClause) {
            Type4SClause type4Clause=(Type4SClause)clause;
            SLiteral literal=type4Clause.getLiteral(literalIndex);
            m_type4Clauses.removeObject(literal.getFirstTerm().getPrecedenceIndex(),type4Clause);
            
            m_subsumptionIndex.computeFeatureVector(type4Clause,m_featureVector);
            m_subsumptionIndex.removeClause(type4Clause,m_featureVector);
        }
        else if (clause instanceof Type7SClause) {
            Type7SClause type7Clause=(Type7SClause)clause;
            m_type7Clauses.removeObject(type7Clause.getRoleID(),type7Clause);
            
            m_type7PartSubsumptionIndex.computeFeatureVector(type7Clause.getXClause(),m_type7FeatureVector);
            m_type7PartSubsumptionIndex.removeClause(type7Clause.getXClause(),m_type7FeatureVector);
            m_type7PartSubsumptionIndex.computeFeatureVector(type7Clause.getYClause(),m_type7FeatureVector);
            m_type7PartSubsumptionIndex.removeClause(type7Clause.getYClause(),m_type7FeatureVector);
        }
        else if (clause instanceof Type7aSClause) {
            Type7aSClause type7aClause=(Type7aSClause)clause;
            m_type7aClauses.removeObject(type7aClause.getRoleID(),type7aClause);
        }
    }
    
    /**
     * Empties every index, the list ends, the definition predicate manager and the possibly shared
     * clause manager, and resets the empty-clause flag.
     */
    public void clear() {
        m_superpositionFromUnaryTerm.clear();
        m_superpositionIntoOutermostUnaryTerm.clear();
        m_superpositionIntoFirstUnaryChildTerm.clear();
        m_superpositionIntoSecondUnaryChildTerm.clear();
        m_positiveBinaryGroundLiteral.clear();
        m_negativeBinaryGroundLiteral.clear();
        m_type12Clauses.clear();
        m_type3Clauses.clear();
        m_type4Clauses.clear();
        m_type7Clauses.clear();
        m_type7aClauses.clear();
        m_subsumptionIndex.clear();
        m_type7PartSubsumptionIndex.clear();
        m_definitionPredicateManager.clear();
        m_clausesHead=null;
        m_clausesTail=null;
        m_owlClauseManager.clear();
        m_containsEmptyClause=false;
    }
    
    /**
     * Backward subsumption. The buffer is cleared on entry and on return holds the clauses that
     * were removed.
     */
    @SuppressWarnings("unchecked")
    public void removeSubsumedClauses(SClause subsumingClause,List<SClause> clausesBuffer,SelectionFunction selectionFunction) {
        clausesBuffer.clear();

        // An empty clause subsumes everything, so the whole container is cleared and the buffer
        // stays empty. Stored clauses of types 1/2, 3, 4, 7 and 7a are never removed by this
        // method.
        if (subsumingClause.getNumberOfLiterals()==0)
            clear();
        else if (subsumingClause instanceof Type56SClause || subsumingClause instanceof Type8SClause) {
            m_subsumptionIndex.computeFeatureVector(subsumingClause,m_featureVector);
            // Collects every stored clause in the general index that the new clause subsumes.
            m_subsumptionIndex.retrieveSubsumedClauses(m_termFactory,subsumingClause,m_featureVector,clausesBuffer,true);
            // Only type 5/6 clauses are also checked against type 7 parts. Each subsumed part is a
            // Type7SClause.SubsetSClause, and its owning type 7 clause is added to the buffer in
            // its place.
            if (subsumingClause instanceof Type56SClause) {
                m_type7SubsumedParts.clear();
                m_type7PartSubsumptionIndex.retrieveSubsumedClauses(m_termFactory,subsumingClause,m_featureVector,m_type7SubsumedParts,false);
                for (int i=m_type7SubsumedParts.size()-1;i>=0;i--)
                    clausesBuffer.add(((Type7SClause.SubsetSClause)m_type7SubsumedParts.get(i)).getType7SClause());
            }
            // Removal never changes the buffer itself, so index-based access from the end is used
            // for random-access lists and an iterator for the rest.
            if (clausesBuffer instanceof RandomAccess) {
                for (int i=clausesBuffer.size()-1;i>=0;i--)
                    removeClause(clausesBuffer.get(i),selectionFunction);
            }
            else {
                Iterator<SClause> iterator=clausesBuffer.iterator();
                while (iterator.hasNext())
                    removeClause(iterator.next(),selectionFunction);
            }                 
        }
        
    }
    
    /**
     * The superposition indices are returned directly, not copied, so the inference rules see
     * updates at once. Callers must not change them except through this container.
     */
    public UnaryTermIndex<SClause> getSuperpositionFromUnaryTermIndex() {
        return m_superpositionFromUnaryTerm;
    }
    
    public UnaryTermIndex<SClause> getSuperpositionIntoOutermostUnaryTermIndex() {
        return m_superpositionIntoOutermostUnaryTerm;
    }
    
    public UnaryTermIndex<SClause> getSuperpositionIntoFirstUnaryChildTermIndex() {
        return m_superpositionIntoFirstUnaryChildTerm;
    }
    
    public UnaryTermIndex<SClause> getSuperpositionIntoSecondUnaryChildTermIndex() {
        return m_superpositionIntoSecondUnaryChildTerm;
    }
    
    public FlatTermIndex<Type8SClause> getPositiveBinaryGroundLiteralIndex() {
        return m_positiveBinaryGroundLiteral;
    }

    public FlatTermIndex<Type8SClause> getNegativeBinaryGroundLiteralIndex() {
        return m_negativeBinaryGroundLiteral;
    }
    
    /**
     * Contains only type 1 and type 2 clauses, each keyed by the precedence index of its indexed
     * literal's first term.
     */
    public OneSymbolIndex<SClause> getType12ClausesIndex() {
        return m_type12Clauses;
    }

    public OneSymbolIndex<Type3SClause> getType3ClausesIndex() {
        return m_type3Clauses;
    }
    
    public OneSymbolIndex<Type4SClause> getType4ClausesIndex() {
        return m_type4Clauses;
    }
    
    /**
     * Keyed by role ID, as used by the redundancy check for type 7 clauses.
     */
    public OneSymbolIndex<Type7SClause> getType7ClausesIndex() {
        return m_type7Clauses;
    }

    public OneSymbolIndex<Type7aSClause> getType7aClausesIndex() {
        return m_type7aClauses;
    }
    
    /**
     * Used by the rules but never filled here; this container only clears and copies it.
     */
    public DefinitionPredicateManager getDefinitionPredicateManager() {
        return m_definitionPredicateManager;
    }
		
    public OWLSClauseManager getOWLClauseManager() {
        return m_owlClauseManager;
    }
    
    /**
     * Returns new rule instances on each call. The flag is passed only to ResolutionType7.
     */
    public static InferenceRule[] getOWLInferenceRules(boolean considerDefinedPredicates) {
        return new InferenceRule[] { new SuperpositionTypes568(), new ResolutionTypes12348(), new ResolutionType7(considerDefinedPredicates), new GroundEqualityFactoring() };
    }
    
    /**
     * With the flag set, ContextualLiteralCutting is added as a third rule after tautology
     * deletion and forward subsumption.
     */
    public static SimplificationRule[] getOWLSimplificationRules(boolean eliminateDefinedPredicateLiterals) {
        if (eliminateDefinedPredicateLiterals)
            return new SimplificationRule[] { new SemanticTautologyDeletion(), new ForwardSubsumption(), new ContextualLiteralCutting() };
        else
            return new SimplificationRule[] { new SemanticTautologyDeletion(), new ForwardSubsumption() };
    }
    
    /**
     * Walks from the newest clause to the oldest by following previous-clause links.
     */
    public Iterator<SClause> clausesInverseDerivedOrder() {
        return new ClauseIterator(m_clausesTail);
    }
    
    /**
     * Holds the next clause to return. Removing an already returned clause from the list does not
     * disturb the walk, because the step to its predecessor has already been taken.
     */
    protected static class ClauseIterator implements Iterator<SClause> {
        protected SClause m_clause;
        
        public ClauseIterator(SClause clause) {
            m_clause=clause;
        }

        public boolean hasNext() {
            return (m_clause!=null);
        }

        /**
         * Steps to the predecessor before returning. If the pending clause is removed first, its
         * previous link is null and the walk ends after it.
         */
        public SClause next() {
            if (m_clause==null)
                throw new NoSuchElementException();
            SClause result=m_clause;
            m_clause=m_clause.getPreviousPersistentClause();
            return result;
        }

        /**
         * The list can only be changed through removeClause, which also updates the indices.
         */
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
