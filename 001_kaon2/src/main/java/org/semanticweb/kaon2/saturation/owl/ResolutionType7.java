/*
 * Resolves a type 7 clause against a chain of side premises drawn from the worked-off clause
 * indexes, and produces one resolvent per admissible combination. The clause chosen by the prover
 * decides what is searched: a type 7 clause looks for side premises, while a type 3, type 4 or
 * positive binary type 8 clause looks for the type 7 clauses it can join. Side premises are placed
 * into a shared premise list by slot and extended recursively in generateAllResolutions.
 * buildResolvent then instantiates the type 7 clause's x- and y-parts, adds the pairwise
 * equalities of the y images, and hands the literals to the clause manager. The buffers, the
 * substitution and the premise list are fields reused by every call.
 */
package org.semanticweb.kaon2.saturation.owl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.semanticweb.kaon2.saturation.InferenceRule;
import org.semanticweb.kaon2.saturation.OrientedSLiteralComparator;
import org.semanticweb.kaon2.saturation.SClause;
import org.semanticweb.kaon2.saturation.SLiteral;
import org.semanticweb.kaon2.saturation.STerm;
import org.semanticweb.kaon2.saturation.SVariable;
import org.semanticweb.kaon2.saturation.SelectionFunction;
import org.semanticweb.kaon2.saturation.Sort;
import org.semanticweb.kaon2.saturation.Substitution;
import org.semanticweb.kaon2.saturation.TermFactory;
import org.semanticweb.kaon2.saturation.TheoremProver;
import org.semanticweb.kaon2.saturation.TotalLexicographicPathOrdering;
import org.semanticweb.kaon2.saturation.indexes.FlatTermIndex;

/**
 * A specialised resolution rule for type 7 clauses. A type 7 clause is resolved against
 * all of its premises (type 3, type 4 and positive binary ground clauses) simultaneously,
 * and the resolvents are not resolved any further by this rule.
 */
public class ResolutionType7 implements InferenceRule {
    /**
     * When set, equalities between y images are replaced by definition-predicate literals, and the
     * irrelevant-conclusion test is skipped.
     */
    protected final boolean m_decomposeEqualities;
    /**
     * Collects the premise literals and terms of the resolvent being built, so that buildResolvent
     * can ask whether the conclusion is irrelevant.
     */
    protected final IrrelevantClauseRemoval m_irrelevantClauseRemoval;

    /**
     * Literals of the resolvent under construction; cleared at the start of every buildResolvent
     * call.
     */
    protected final List<SLiteral> m_clauseBuffer;
    /**
     * Holds the two literals of each definition clause made by
     * encodeEqualityLiteralByDecomposition.
     */
    protected final List<SLiteral> m_decompositionBuffer;
    /**
     * Reused substitution, cleared and refilled for the x-part, for each y-part and for each side
     * premise.
     */
    protected final Substitution m_substitution;
    /**
     * Premise slots: slot n holds the type 7 clause whose number is n, and slots 0 to n-1 hold its
     * side premises. Each recursion level writes only its own slot.
     */
    protected final List<SClause> m_allPremises;
    /**
     * Image of the y variable for each side premise. Not final, because getYiMapsTo replaces it
     * with a larger array when needed.
     */
    protected STerm[] m_yiMapsTo;

    /**
     * The y-image array starts with 40 entries and grows only on demand.
     */
    public ResolutionType7(boolean decomposeEqualities) {
        m_decomposeEqualities = decomposeEqualities;
        m_irrelevantClauseRemoval = new IrrelevantClauseRemoval();
        m_clauseBuffer = new ArrayList<SLiteral>();
        m_decompositionBuffer = new ArrayList<SLiteral>();
        m_substitution = new Substitution();
        m_allPremises = new ArrayList<SClause>();
        m_yiMapsTo = new STerm[40];
    }
    
    /**
     * Dispatches on the selected clause's type, fills slot 0 (and slot 1 for a type 3 clause) of
     * the shared premise list, and lets generateAllResolutions complete the remaining slots.
     * Clauses of any other type produce nothing.
     */
    public void doInferences(TheoremProver prover,SClause selectedClause,SelectionFunction.SelectedLiterals selectedLiterals,List<SClause> conclusions) {
        OWLWorkedOffClauses owlWorkedOffClauses=(OWLWorkedOffClauses)prover.getWorkedOffClauses();
        
        if (selectedClause instanceof Type7SClause) { 
            Type7SClause selectedType7Clause=(Type7SClause)selectedClause;

            // Grows the shared list so that index n exists, then stores the type 7 clause at its
            // own number.
            List<SClause> allPremises=getAllPremises(selectedType7Clause.getNumber()+1);
            allPremises.set(selectedType7Clause.getNumber(),selectedType7Clause);
            
            Iterator<SClause> type3ClauseIterator = owlWorkedOffClauses.getType3ClausesIndex().getObjects(selectedType7Clause.getRoleID());
            while (type3ClauseIterator.hasNext()) {
                SClause nextType3Clause=type3ClauseIterator.next();
                allPremises.set(0,nextType3Clause);
                // A type 3 seed bounds the later type 3 side premises: their second argument must
                // have a lower precedence than this clause's second argument.
                generateAllResolutions(prover,selectedType7Clause,allPremises,selectedType7Clause.getNumber(),1,-1,true,nextType3Clause.getLiteral(0).getFirstTerm().getSubTerm(1).getPrecedenceIndex(),conclusions);
            }
            Iterator<SClause> type4ClauseIterator = owlWorkedOffClauses.getType4ClausesIndex().getObjects(selectedType7Clause.getRoleID());
            while (type4ClauseIterator.hasNext()) { 
                SClause nextType4Clause=type4ClauseIterator.next();
                allPremises.set(0,nextType4Clause);
                // A type 4 seed places no bound, so the limit is Integer.MAX_VALUE.
                generateAllResolutions(prover,selectedType7Clause,allPremises,selectedType7Clause.getNumber(),1,-1,true,Integer.MAX_VALUE,conclusions);
            }
            FlatTermIndex.Retrieval ret1=owlWorkedOffClauses.getPositiveBinaryGroundLiteralIndex().retrieve(selectedType7Clause.getRoleID());
            while (!ret1.afterEnd()) {
                SClause nextBinaryGroundClause=(SClause)ret1.getObject();
                allPremises.set(0,nextBinaryGroundClause);
                // A ground seed fixes the first argument that any later ground side premise must
                // share; its ID is passed as mustResolveInTheNextClause.
                generateAllResolutions(prover,selectedType7Clause,allPremises,selectedType7Clause.getNumber(),1,nextBinaryGroundClause.getLiteral(0).getFirstTerm().getSubTerm(0).getPrecedenceIndex(),true,Integer.MAX_VALUE,conclusions);
                ret1.next();
            }
        }
        else if (selectedClause instanceof Type3SClause) {
            // Type 7 clauses are indexed by role ID, which is taken here from the precedence index
            // of the type 3 clause's main term.
            Iterator<SClause> type7ClauseIterator = owlWorkedOffClauses.getType7ClausesIndex().getObjects(selectedClause.getLiteral(0).getFirstTerm().getPrecedenceIndex());
            while (type7ClauseIterator.hasNext()) {
                Type7SClause nextType7Clause=(Type7SClause)type7ClauseIterator.next();
                List<SClause> allPremises=getAllPremises(nextType7Clause.getNumber()+1);
                allPremises.set(nextType7Clause.getNumber(),nextType7Clause);
                
                // With n equal to 1, slot 1 is the type 7 clause itself, so the else branch, which
                // writes slot 1, would overwrite it. The single resolvent is built directly
                // instead.
                if (nextType7Clause.getNumber()==1) {
                    allPremises.set(0,selectedClause);
                    SClause resolvent=buildResolvent(prover,nextType7Clause,allPremises,nextType7Clause.getNumber(),conclusions);
                    if (!resolvent.isTautology())
                        conclusions.add(resolvent);
                }
                else {
                    // First placement: the selected type 3 clause fills slot 0, and the other side
                    // premises fill slots 1 to n-1.
                    allPremises.set(0,selectedClause);
                    generateAllResolutions(prover,nextType7Clause,allPremises,nextType7Clause.getNumber(),1,-1,true,Integer.MAX_VALUE,conclusions);
                    
                    // Second placement: the selected clause fills slot 1, behind a type 4 or
                    // ground clause in slot 0, and the search continues from slot 2.
                    allPremises.set(1,selectedClause);
                    Iterator<SClause> type4ClauseIterator = owlWorkedOffClauses.getType4ClausesIndex().getObjects(nextType7Clause.getRoleID());
                    while (type4ClauseIterator.hasNext()) { 
                        allPremises.set(0,type4ClauseIterator.next());
                        generateAllResolutions(prover,nextType7Clause,allPremises,nextType7Clause.getNumber(),2,-1,true,Integer.MAX_VALUE,conclusions);
                    }
                    FlatTermIndex.Retrieval ret1=owlWorkedOffClauses.getPositiveBinaryGroundLiteralIndex().retrieve(nextType7Clause.getRoleID());
                    while (!ret1.afterEnd()) {
                        SClause nextBinaryGroundClause=(SClause)ret1.getObject();
                        allPremises.set(0,nextBinaryGroundClause);
                        // As with a ground seed, the ground clause's first argument restricts the
                        // ground side premises that follow.
                        generateAllResolutions(prover,nextType7Clause,allPremises,nextType7Clause.getNumber(),2,nextBinaryGroundClause.getLiteral(0).getFirstTerm().getSubTerm(0).getPrecedenceIndex(),true,Integer.MAX_VALUE,conclusions);
                        ret1.next();
                    }
                }
            }
        }
        else if (selectedClause instanceof Type4SClause) {
            Iterator<SClause> type7ClauseIterator = owlWorkedOffClauses.getType7ClausesIndex().getObjects(selectedClause.getLiteral(0).getFirstTerm().getPrecedenceIndex());
            while (type7ClauseIterator.hasNext()) {
                Type7SClause nextType7Clause=(Type7SClause)type7ClauseIterator.next();
                List<SClause> allPremises=getAllPremises(nextType7Clause.getNumber()+1);
                allPremises.set(nextType7Clause.getNumber(),nextType7Clause);
                
                allPremises.set(0,selectedClause);
                // A type 4 clause is only ever placed in slot 0 here.
                generateAllResolutions(prover,nextType7Clause,allPremises,nextType7Clause.getNumber(),1,-1,true,Integer.MAX_VALUE,conclusions);
            }
        }
        else if (selectedClause instanceof Type8SClause) {
            SLiteral literal=selectedClause.getLiteral(0);
            // Only positive literals whose main term has two arguments can match a type 7 clause;
            // any other type 8 clause yields nothing.
            if (literal.isPositive()) {
                STerm term=literal.getFirstTerm();
                if (term.getArity()==2) {
                    // Later ground side premises must share this first argument.
                    int otherArgumentID=term.getSubTerm(0).getPrecedenceIndex();
                    Iterator<SClause> type7ClauseIterator = owlWorkedOffClauses.getType7ClausesIndex().getObjects(term.getPrecedenceIndex());
                    while (type7ClauseIterator.hasNext()) {
                        Type7SClause nextType7Clause=(Type7SClause)type7ClauseIterator.next();
                        List<SClause> allPremises=getAllPremises(nextType7Clause.getNumber()+1);
                        allPremises.set(nextType7Clause.getNumber(),nextType7Clause);
                        
                        allPremises.set(0,selectedClause);
                        generateAllResolutions(prover,nextType7Clause,allPremises,nextType7Clause.getNumber(),1,otherArgumentID,true,Integer.MAX_VALUE,conclusions);
                    }
                }
            }
        }
    }
    
    /**
     * Fills the slots from currentPremiseIndex up to maximalPremiseIndex - 1 by depth-first
     * recursion, and builds one resolvent once every slot is set. Each chosen premise's second
     * argument must have a precedence below maximalPrecedenceIndex and becomes the next bound.
     * Each combination is therefore enumerated once, in strictly decreasing order, rather than
     * once per permutation. For example, with type 3 ends of precedence 5 and 3, only the order 5
     * then 3 is produced. After a ground premise, allowType3Resolution is false, so type 3 clauses
     * may only come before ground ones.
     */
    protected void generateAllResolutions(TheoremProver prover,Type7SClause type7Clause,List<SClause> allPremises,int maximalPremiseIndex,int currentPremiseIndex,int mustResolveInTheNextClause,boolean allowType3Resolution,int maximalPrecedenceIndex,List<SClause> conclusions) {
        // Every slot below maximalPremiseIndex is filled. Tautological resolvents are dropped.
        if (currentPremiseIndex==maximalPremiseIndex) {
            SClause resolvent=buildResolvent(prover,type7Clause,allPremises,maximalPremiseIndex,conclusions);
            if (!resolvent.isTautology())
                conclusions.add(resolvent);                        
        }
        else {
            OWLWorkedOffClauses owlWorkedOffClauses=(OWLWorkedOffClauses)prover.getWorkedOffClauses();
            if (allowType3Resolution) {
                Iterator<SClause> type3ClauseIterator = owlWorkedOffClauses.getType3ClausesIndex().getObjects(type7Clause.getRoleID());
                while (type3ClauseIterator.hasNext()) {
                    Type3SClause nextType3Clause=(Type3SClause)type3ClauseIterator.next();
                    STerm nextType3MainTerm=nextType3Clause.getLiteral(0).getFirstTerm().getSubTerm(1);
                    // The strict comparison also stops the same type 3 clause from being used
                    // twice in one chain.
                    if (nextType3MainTerm.getPrecedenceIndex()<maximalPrecedenceIndex) {
                        allPremises.set(currentPremiseIndex,nextType3Clause);
                        generateAllResolutions(prover,type7Clause,allPremises,maximalPremiseIndex,currentPremiseIndex+1,mustResolveInTheNextClause,true,nextType3MainTerm.getPrecedenceIndex(),conclusions);
                    }
                }
            }
            // A value of -1 means that no ground premise is required to share a first argument, so
            // ground side premises are not tried.
            if (mustResolveInTheNextClause!=-1) {
                // Slot 0 holds the ground or type 8 clause that supplied
                // mustResolveInTheNextClause, which was taken from its first argument.
                STerm previousMainTerm=allPremises.get(0).getLiteral(0).getFirstTerm().getSubTerm(1);
                
                // The lookup uses both the role and the first-argument ID. A match whose second
                // argument equals slot 0's would therefore repeat slot 0's atom, which the check
                // below excludes.
                FlatTermIndex.Retrieval ret1=owlWorkedOffClauses.getPositiveBinaryGroundLiteralIndex().retrieve(type7Clause.getRoleID(),mustResolveInTheNextClause);
                while (!ret1.afterEnd()) {
                    Type8SClause nextBinaryGroundClause=(Type8SClause)ret1.getObject();
                    STerm nextMainTerm=nextBinaryGroundClause.getLiteral(0).getFirstTerm();
                    STerm nextMainEnd=nextMainTerm.getSubTerm(1);
                    if (nextMainEnd.getPrecedenceIndex()<maximalPrecedenceIndex) {
                        if (!previousMainTerm.equals(nextMainTerm.getSubTerm(1))) {
                            allPremises.set(currentPremiseIndex,nextBinaryGroundClause);
                            // Passing false keeps type 3 clauses out of all later slots of this
                            // chain.
                            generateAllResolutions(prover,type7Clause,allPremises,maximalPremiseIndex,currentPremiseIndex+1,mustResolveInTheNextClause,false,nextMainEnd.getPrecedenceIndex(),conclusions);
                        }
                    }
                    ret1.next();
                }
            }
        }
    }
    
    /**
     * Builds the resolvent from slot 0 through slot maximalPremiseIndex - 1. Slot 0's first
     * argument is the image of variable 0 in the x-part. Each side premise's second argument is
     * the image of variable 1 in one copy of the y-part. The side literals of every premise except
     * its first literal are copied in. The result is a type 8 clause when slot 0's first argument
     * is a constant, and a type 5/6 clause otherwise.
     */
    protected SClause buildResolvent(TheoremProver prover,Type7SClause type7Clause,List<SClause> allPremises,int maximalPremiseIndex,List<SClause> conclusions) {
        OWLSClauseManager owlClauseManager=((OWLWorkedOffClauses)prover.getWorkedOffClauses()).getOWLClauseManager();
        // The irrelevance data must only describe this resolvent, so it is reset before any
        // premise is recorded.
        m_irrelevantClauseRemoval.clear();
        TermFactory termFactory=prover.getTermFactory();
        SClause previousClause=allPremises.get(0);
        SLiteral previousLiteral=previousClause.getLiteral(0);
        m_irrelevantClauseRemoval.addPremiseLiteral(previousLiteral);
        STerm previousMainTerm=previousLiteral.getFirstTerm();
        
        m_clauseBuffer.clear();        
        m_substitution.clear();
        STerm previousMainBegin=previousMainTerm.getSubTerm(0);
        // Variable 0 of the x-clause is bound to slot 0's first argument.
        m_substitution.put(termFactory.getVariable(0),previousMainBegin);
        
        SClause xClause=type7Clause.getXClause();
        for (int i=0;i<xClause.getNumberOfLiterals();i++) {
            SLiteral shiftedLiteral=m_substitution.apply(termFactory,xClause.getLiteral(i));
            m_clauseBuffer.add(shiftedLiteral); 
            m_irrelevantClauseRemoval.addPremiseLiteral(shiftedLiteral);
        }
        // Literal 0 of a side premise is the one resolved away. Its other literals go into the
        // resolvent unchanged, because slot 0 needs no renaming.
        for (int i=1;i<previousClause.getNumberOfLiterals();i++) {
            SLiteral literal=previousClause.getLiteral(i);
            m_clauseBuffer.add(literal); 
            m_irrelevantClauseRemoval.addPremiseLiteral(literal);
        }
        
        // Each premise instantiates variable 1 of the y-clause with its own image, so every y-part
        // copy uses a different binding.
        SVariable shiftedVariable=termFactory.getVariable(1);
        STerm[] yiMapsTo=getYiMapsTo(maximalPremiseIndex);
        yiMapsTo[0]=termFactory.convertToSubstitutionPosition(previousMainTerm.getSubTerm(1));
        m_irrelevantClauseRemoval.addPremiseTerm(yiMapsTo[0]);
        m_substitution.clear();
        m_substitution.put(shiftedVariable,yiMapsTo[0]);
        
        SClause yClause=type7Clause.getYClause();
        for (int i=0;i<yClause.getNumberOfLiterals();i++) {
            SLiteral shiftedLiteral=m_substitution.apply(termFactory,yClause.getLiteral(i));
            m_clauseBuffer.add(shiftedLiteral); 
            m_irrelevantClauseRemoval.addPremiseLiteral(shiftedLiteral);
        }
        // Side premises are renamed before their literals are copied: a variable first argument is
        // mapped to slot 0's first argument, and their second arguments become yiMapsTo entries.
        for (int premiseIndex=1;premiseIndex<maximalPremiseIndex;premiseIndex++) {
            SClause nextClause=allPremises.get(premiseIndex);
            SLiteral nextLiteral=nextClause.getLiteral(0);
            STerm nextMainBegin=nextLiteral.getFirstTerm().getSubTerm(0);
            m_substitution.clear();
            // A non-variable first argument is left unchanged, so the substitution is empty for
            // that premise.
            if (nextMainBegin instanceof SVariable)
                m_substitution.put((SVariable)nextMainBegin,previousMainBegin);
            nextLiteral=m_substitution.apply(termFactory,nextLiteral);
            m_irrelevantClauseRemoval.addPremiseLiteral(nextLiteral);
            
            for (int i=1;i<nextClause.getNumberOfLiterals();i++) {
                SLiteral shiftedLiteral=m_substitution.apply(termFactory,nextClause.getLiteral(i));
                m_clauseBuffer.add(shiftedLiteral); 
                m_irrelevantClauseRemoval.addPremiseLiteral(shiftedLiteral);
            }
            
            yiMapsTo[premiseIndex]=termFactory.convertToSubstitutionPosition(nextLiteral.getFirstTerm().getSubTerm(1));
            m_irrelevantClauseRemoval.addPremiseTerm(yiMapsTo[premiseIndex]);
            m_substitution.clear();
            m_substitution.put(shiftedVariable,yiMapsTo[premiseIndex]);
            for (int i=0;i<yClause.getNumberOfLiterals();i++) {
                SLiteral shiftedLiteral=m_substitution.apply(termFactory,yClause.getLiteral(i));
                m_clauseBuffer.add(shiftedLiteral); 
                m_irrelevantClauseRemoval.addPremiseLiteral(shiftedLiteral);
            }
        }
        
        // the images of all y_i are pairwise equal
        if (m_decomposeEqualities) {
            // For n premises this adds n(n-1)/2 literals; with n = 3, for example, the pairs are
            // (0,1), (0,2) and (1,2).
            for (int leftIndex=0;leftIndex<maximalPremiseIndex;leftIndex++)
                for (int rightIndex=leftIndex+1;rightIndex<maximalPremiseIndex;rightIndex++)
                    m_clauseBuffer.add(encodeEqualityLiteralByDecomposition(prover,allPremises,yiMapsTo[leftIndex],yiMapsTo[rightIndex],conclusions));
        }
        else {
            for (int leftIndex=0;leftIndex<maximalPremiseIndex;leftIndex++)
                for (int rightIndex=leftIndex+1;rightIndex<maximalPremiseIndex;rightIndex++)
                    m_clauseBuffer.add(termFactory.getLiteral(true,yiMapsTo[leftIndex],yiMapsTo[rightIndex])); 
        }
        
        // Sorting first places equal literals side by side for the duplicate removal that follows.
        OrientedSLiteralComparator.sortLiterals(m_clauseBuffer);
        termFactory.removeDuplicateLiterals(m_clauseBuffer);
        
        // The irrelevance test is applied only without decomposition; decomposed resolvents are
        // always marked relevant.
        boolean conclusionIsIrrelevant=!m_decomposeEqualities && m_irrelevantClauseRemoval.isConclusionIrrelevant(m_clauseBuffer);
        
        // A variable or a functional term in slot 0 leads to a type 5/6 clause instead.
        if (!(previousMainBegin instanceof SVariable) && previousMainBegin.getArity()==0) 
            return owlClauseManager.createType8SClause(allPremises,m_clauseBuffer,conclusionIsIrrelevant);
        else return owlClauseManager.createType56SClause(allPremises,m_clauseBuffer,conclusionIsIrrelevant);
    }
    
    /**
     * Returns one literal that stands for firstTerm = secondTerm. Two cases introduce a unary
     * definition predicate D: same-depth terms whose first term is unary (type 1, keyed by both
     * symbol IDs), and a variable right side (type 2, keyed by the symbol and its argument). The
     * first time a key is seen, the two clauses defining D, D(t) if and only if the equality
     * holds, are added to conclusions. Later calls reuse the registered ID, so each definition is
     * emitted only once. All other pairs keep the plain equality.
     */
    protected SLiteral encodeEqualityLiteralByDecomposition(TheoremProver prover,List<SClause> allPremises,STerm firstTerm,STerm secondTerm,List<SClause> conclusions) {
        // The terms are oriented so that firstTerm is never strictly smaller under the
        // lexicographic path ordering. Later code relies on this, for example when it expects a
        // variable to end up on the right.
        if (TotalLexicographicPathOrdering.INSTANCE.compare(secondTerm,firstTerm)==TotalLexicographicPathOrdering.Result.STRICTLY_LARGER) {
            STerm tempTerm=firstTerm;
            firstTerm=secondTerm;
            secondTerm=tempTerm;
        }
        TermFactory termFactory=prover.getTermFactory();
        DefinitionPredicateManager definitionPredicateManager=((OWLWorkedOffClauses)prover.getWorkedOffClauses()).getDefinitionPredicateManager();
        OWLSClauseManager owlClauseManager=((OWLWorkedOffClauses)prover.getWorkedOffClauses()).getOWLClauseManager();
        
        if (firstTerm.getDepth()==secondTerm.getDepth() && firstTerm.getArity()==1) {
            int firstTermID=firstTerm.getPrecedenceIndex();
            int secondTermID=secondTerm.getPrecedenceIndex();
            // The manager returns -1 when the pair has no predicate yet.
            int definitionPredicateID=definitionPredicateManager.getEqualityType1DefinitionPredicate(firstTermID,secondTermID);
            
            if (definitionPredicateID==-1) {
                EqualityEncodingSymbol equalityEncodingSymbol=new EqualityEncodingSymbol(1,termFactory.getSymbolForID(firstTermID),termFactory.getSymbolForID(secondTermID),firstTermID,secondTermID);
                definitionPredicateID=termFactory.getSymbolID(Sort.SORT_PREDICATE,0,equalityEncodingSymbol,1);
                definitionPredicateManager.registerEqualityType1DefinitionPredicate(firstTermID,secondTermID,definitionPredicateID);
                
                SVariable t=termFactory.getVariable(0);
                
                m_decompositionBuffer.clear();
                // First clause: f(t) = g(t) or not D(t).
                m_decompositionBuffer.add(termFactory.getLiteral(true,termFactory.getFunctionalTerm(true,firstTermID,t),termFactory.getFunctionalTerm(true,secondTermID,t)));
                m_decompositionBuffer.add(termFactory.getLiteral(false,termFactory.getFunctionalTerm(false,definitionPredicateID,t)));
                conclusions.add(owlClauseManager.createType56SClause(allPremises,m_decompositionBuffer,false));
                
                m_decompositionBuffer.clear();
                // Second clause: f(t) differs from g(t), or D(t).
                m_decompositionBuffer.add(termFactory.getLiteral(false,termFactory.getFunctionalTerm(true,firstTermID,t),termFactory.getFunctionalTerm(true,secondTermID,t)));
                m_decompositionBuffer.add(termFactory.getLiteral(true,termFactory.getFunctionalTerm(false,definitionPredicateID,t)));
                conclusions.add(owlClauseManager.createType56SClause(allPremises,m_decompositionBuffer,false));
            }
            
            // D is applied to firstTerm's argument.
            return termFactory.getLiteral(true,termFactory.getFunctionalTerm(false,definitionPredicateID,firstTerm.getSubTerm(0)));
        }
        else if (secondTerm instanceof SVariable) {
            int functionalSymbol=firstTerm.getPrecedenceIndex();
            int argumentPrecedence=firstTerm.getSubTerm(0).getPrecedenceIndex();
            
            int definitionPredicateID=definitionPredicateManager.getEqualityType2DefinitionPredicate(functionalSymbol,argumentPrecedence);
            // The type 2 key is the functional symbol together with the precedence of its
            // argument, so it also applies when the argument is ground.
            if (definitionPredicateID==-1) {
                EqualityEncodingSymbol equalityEncodingSymbol=new EqualityEncodingSymbol(2,termFactory.getSymbolForID(functionalSymbol),termFactory.getSymbolForID(argumentPrecedence),functionalSymbol,argumentPrecedence);
                definitionPredicateID=termFactory.getSymbolID(Sort.SORT_PREDICATE,0,equalityEncodingSymbol,1);
                definitionPredicateManager.registerEqualityType2DefinitionPredicate(functionalSymbol,argumentPrecedence,definitionPredicateID);
                
                SVariable t=termFactory.getVariable(0);
                
                m_decompositionBuffer.clear();
                // The definition clauses use firstTerm itself and relate it to the new variable t.
                m_decompositionBuffer.add(termFactory.getLiteral(true,firstTerm,t));
                m_decompositionBuffer.add(termFactory.getLiteral(false,termFactory.getFunctionalTerm(false,definitionPredicateID,t)));
                conclusions.add(owlClauseManager.createType56SClause(allPremises,m_decompositionBuffer,false));
                
                m_decompositionBuffer.clear();
                m_decompositionBuffer.add(termFactory.getLiteral(false,firstTerm,t));
                m_decompositionBuffer.add(termFactory.getLiteral(true,termFactory.getFunctionalTerm(false,definitionPredicateID,t)));
                conclusions.add(owlClauseManager.createType56SClause(allPremises,m_decompositionBuffer,false));
            }
            
            // D is applied to the variable that stood on the right side of the equality.
            return termFactory.getLiteral(true,termFactory.getFunctionalTerm(false,definitionPredicateID,secondTerm));
        }        
        else return termFactory.getLiteral(true,firstTerm,secondTerm); 
    }
    
    /**
     * Pads the shared list with nulls until it reaches the requested length. It never shrinks, so
     * slots beyond the current use may still hold clauses from earlier calls.
     */
    protected List<SClause> getAllPremises(int arrayLength) {
        while (m_allPremises.size()<arrayLength) 
            m_allPremises.add(null);
        return m_allPremises;
    }
    
    /**
     * A new array is allocated without copying when the current one is too short. Callers
     * overwrite every entry below arrayLength before reading it.
     */
    protected STerm[] getYiMapsTo(int arrayLength) {
        if (m_yiMapsTo.length<arrayLength)
            m_yiMapsTo=new STerm[arrayLength];
        return m_yiMapsTo;
    }
}
