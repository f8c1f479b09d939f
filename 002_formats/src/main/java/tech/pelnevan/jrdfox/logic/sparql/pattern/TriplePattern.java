/*
 * Triple pattern with three Terms, each a variable or a resource; a predicate written as a complex
 * path goes in a PathPattern instead.
 */
package tech.pelnevan.jrdfox.logic.sparql.pattern;

import tech.pelnevan.jrdfox.logic.expression.Term;

/**
 * A triple pattern.
 */
public class TriplePattern extends QueryPattern {

    protected final Term m_subject;
    /**
     * A Term, unlike the Path of PathPattern, so ?s ?p ?o can bind the predicate.
     */
    protected final Term m_predicate;
    protected final Term m_object;

    protected TriplePattern(Term subject,Term predicate,Term object) {
        m_subject=subject;
        m_predicate=predicate;
        m_object=object;
    }

    public Term getSubject() {
        return m_subject;
    }

    public Term getPredicate() {
        return m_predicate;
    }

    public Term getObject() {
        return m_object;
    }

    public static TriplePattern create(Term subject,Term predicate,Term object) {
        return new TriplePattern(subject,predicate,object);
    }

}
