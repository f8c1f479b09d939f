/*
 * Supplies the built-in predicates that Datalog rules can use, acting as their extensional
 * database and handing out a PredicateExtension for each built-in predicate. The identity
 * predicate is registered when the object is built. Evaluate and IfTrue extensions are created on
 * first request, matched by URI, and then cached. getLiteralGoodness scores literals for ordering:
 * -1 for predicates it cannot handle, and -1 for evaluate or ifTrue literals whose expression
 * contains a dummy evaluator. Expression strings are parsed through the shared
 * m_expressionManager, which Evaluate also reads when it computes results.
 */
package org.semanticweb.kaon2.datalog.builtins;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Constant;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.NonOWLPredicate;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.datalog.equality.UnitEqualityManager;
import org.semanticweb.kaon2.datalog.extension.PredicateExtension;
import org.semanticweb.kaon2.datalog.extension.PredicateExtensionExtensionalDatabase;
import org.semanticweb.kaon2.extensionapi.builtins.ExpressionEvaluator;

/**
 * Represents additional built-in predicates, which can be used in Datalog rules.
 */
public class Builtins extends PredicateExtensionExtensionalDatabase {  
    /**
     * Cache of extensions keyed by predicate, filled eagerly for identity and lazily by
     * getPredicateExtension.
     */
    protected final Map<Predicate,PredicateExtension> m_predicateExtensions=new HashMap<Predicate,PredicateExtension>();
    protected final ExpressionManager m_expressionManager;
    
    public Builtins(UnitEqualityManager unitEqualityManager) {
        // Identity is registered up front, so it never goes through the URI matching in
        // getPredicateExtension.
        m_predicateExtensions.put(Identity.IDENTITY,new Identity(this,unitEqualityManager));
        m_expressionManager=new ExpressionManager();
    }
    
    public PredicateExtension getPredicateExtension(Predicate predicate) {
        PredicateExtension predicateExt=m_predicateExtensions.get(predicate);
        if (predicateExt==null) {
            // Only the evaluate and ifTrue URIs are created lazily, each with the arity of the
            // requested predicate; any other uncached predicate yields null.
            if (predicate instanceof NonOWLPredicate && "http://kaon2.semanticweb.org/internal#evaluate".equals(((NonOWLPredicate)predicate).getURI()))
                predicateExt=new Evaluate(this,predicate.getArity());
            else if (predicate instanceof NonOWLPredicate && "http://kaon2.semanticweb.org/internal#ifTrue".equals(((NonOWLPredicate)predicate).getURI()))
                predicateExt=new IfTrue(this,predicate.getArity());
            // Only non-null results are cached, so an unsupported predicate is checked again on
            // every call and keeps returning null.
            if (predicateExt!=null)
                m_predicateExtensions.put(predicate,predicateExt);
        }
        return predicateExt;
    }
    
    public boolean canContainBadRepresentativeObjects() {
        return false;
    }
    
    /**
     * Returns -1 for a predicate with no extension, -1 for an evaluate or ifTrue literal holding a
     * dummy expression, and 10 in every other case.
     */
    public int getLiteralGoodness(Literal literal) {
        if (getPredicateExtension(literal.getPredicate())==null)
            return -1;
        Predicate predicate=literal.getPredicate();
        if (predicate instanceof NonOWLPredicate) {
            String uri=((NonOWLPredicate)predicate).getURI();
            if (("http://kaon2.semanticweb.org/internal#evaluate".equals(uri) || "http://kaon2.semanticweb.org/internal#ifTrue".equals(uri)) && 
                    containsDummyExpression(literal))
                return -1;
        }
        return 10;
    }
    
    /**
     * True only when the first argument is a String constant whose parsed evaluator tree contains
     * a DummyEvaluator; a missing or non-string argument, or a parse failure, gives false.
     */
    protected boolean containsDummyExpression(Literal literal) {
        if (literal.getArity()>0) {
            Constant arg=literal.getArgumentConstant(0);
            if (arg!=null && arg.getValue() instanceof String) {
                String expressionAsString=(String)arg.getValue();
                try {
                    ExpressionEvaluator evaluator=m_expressionManager.getEvaluator(expressionAsString);
                    return isDummyEvaluator(evaluator);
                } catch (IOException e) {
                } catch (KAON2Exception e) {
                }
            }
        }
        return false;
    }
    
    /**
     * Depth-first walk of the evaluator tree that stops at the first DummyEvaluator found.
     */
    protected boolean isDummyEvaluator(ExpressionEvaluator topEvaluator) {
        if (topEvaluator instanceof ExpressionManager.DummyEvaluator)
            return true;
        for (int i=0;i<topEvaluator.getNumberOfArguments();i++)
            if (isDummyEvaluator(topEvaluator.getArgument(i)))
                return true;
        return false;
    }
}
