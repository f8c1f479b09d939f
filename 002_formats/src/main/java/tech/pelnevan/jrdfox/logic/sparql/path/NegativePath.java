/*
 * Node for a negated property set: a list of NegatedPath entries, each a property plus a flag
 * telling whether it was written with ^, so !(p|^q) holds (p,false) then (q,true).
 */
package tech.pelnevan.jrdfox.logic.sparql.path;

import java.util.List;

import tech.pelnevan.jrdfox.logic.expression.Resource;

/**
 * A negated property set !(p1|^p2|...).
 */
public class NegativePath extends Path {

    protected final List<NegatedPath> m_negatedPaths;

    protected NegativePath(List<NegatedPath> negatedPaths) {
        m_negatedPaths=negatedPaths;
    }

    public List<NegatedPath> getNegatedPaths() {
        return m_negatedPaths;
    }

    /**
     * Each entry is a single property, not a general path, so the set cannot contain sequences or
     * alternatives.
     */
    public static class NegatedPath {

        protected final Resource m_resource;
        protected final boolean m_inverse;

        public NegatedPath(Resource resource,boolean inverse) {
            m_resource=resource;
            m_inverse=inverse;
        }

        public Resource getResource() {
            return m_resource;
        }

        public boolean isInverse() {
            return m_inverse;
        }

    }

    public static NegativePath create(List<NegatedPath> negatedPaths) {
        return new NegativePath(negatedPaths);
    }

}
