package org.semanticweb.kaon2.datalog.disjunction;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.datalog.ExtensionalManager;
import org.semanticweb.kaon2.datalog.PredicateIndex;
import org.semanticweb.kaon2.datalog.PredicateInfo;
import org.semanticweb.kaon2.datalog.ProgramContext;
import org.semanticweb.kaon2.datalog.extension.PredicateExtension;
import org.semanticweb.kaon2.datalog.extension.PredicateExtensionTupleStream;

/**
 * Helper class for support subsumption checks between 
 * ground disjunctions and predicate extensions.  
 */
public final class SubsumptionHelper {

    /** 
     * The extensional manager. 
     */
    protected final ExtensionalManager m_extensionalManager;
    /**
     * The predicate index.
     */
    protected PredicateIndex m_predicateIndex;
    /** 
     * The tuple streams of predicate extensions.  
     */
    protected final PredicateExtensionTupleStream[] m_tupleStreams;
    /**
     * Stores whether a predicate extension does not 
     * have a tuple stream. 
     */  
    protected final boolean[] m_noTupleStream;

    /**
     * Constructs an object for supporting subsumption checks between
     * ground disjunctions and predicate extensions. 
     * 
     * @param extensionalManager provides access to the predicate 
     *                           extensions to test for subsumption
     * @param predicateIndex the predicate index
     */
    public SubsumptionHelper(ExtensionalManager extensionalManager,PredicateIndex predicateIndex) {
        m_extensionalManager=extensionalManager;
        m_predicateIndex=predicateIndex;
        m_tupleStreams=new PredicateExtensionTupleStream[m_predicateIndex.size()];
        m_noTupleStream=new boolean[m_predicateIndex.size()];
    }

    /**
     * Returns the tuple stream for the specified predicate. It returns <code>null</code> 
     * if the predicate extension does not support tuple streams. 
     * 
     * @param programContext an object providing access to the current program context
     * @param predicateIndex the predicate index of the predicate 
     * @return the tuple stream for the specified predicate. It returns <code>null</code> 
     *         if the predicate extension does not support tuple streams.
     * @throws KAON2Exception if something went wrong
     */
    public PredicateExtensionTupleStream getTupleStream(ProgramContext programContext,int predicateIndex) throws KAON2Exception {
        PredicateExtensionTupleStream tupleStream=m_tupleStreams[predicateIndex];
        if (tupleStream!=null || m_noTupleStream[predicateIndex])
            return tupleStream;
        Predicate predicate=m_predicateIndex.getPredicate(predicateIndex);
        PredicateInfo predicateInfo=m_extensionalManager.getPredicateInfo(predicate);
        if (!(predicateInfo instanceof PredicateExtension))
            m_noTupleStream[predicateIndex]=true;
        else {
            PredicateExtension predicateExtension=(PredicateExtension)predicateInfo;
            boolean[] bindings=new boolean[predicate.getArity()];
            for (int i=0;i<bindings.length;++i)
                bindings[i]=true;
            tupleStream=predicateExtension.selectTuples(null,programContext,bindings,null);
            m_tupleStreams[predicateIndex]=tupleStream;
        }
        return tupleStream;
    }

}
