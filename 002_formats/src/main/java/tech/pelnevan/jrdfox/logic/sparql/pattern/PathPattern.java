/*
 * Triple pattern whose middle is a Path tree rather than a Term, as in ?s :p+ ?o. Subject and
 * object stay Terms, so each can be a variable or a resource.
 */
package tech.pelnevan.jrdfox.logic.sparql.pattern;

import tech.pelnevan.jrdfox.logic.expression.Term;
import tech.pelnevan.jrdfox.logic.sparql.path.Path;

/**
 * A triple whose predicate is a property path.
 */
public class PathPattern extends QueryPattern {

    protected final Term m_subject;
    protected final Path m_path;
    protected final Term m_object;

    protected PathPattern(Term subject,Path path,Term object) {
        m_subject=subject;
        m_path=path;
        m_object=object;
    }

    public Term getSubject() {
        return m_subject;
    }

    public Path getPath() {
        return m_path;
    }

    public Term getObject() {
        return m_object;
    }

    public static PathPattern create(Term subject,Path path,Term object) {
        return new PathPattern(subject,path,object);
    }

}
