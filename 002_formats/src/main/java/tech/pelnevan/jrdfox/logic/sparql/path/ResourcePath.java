/*
 * Leaf of a property path tree: a single property resource, such as the p in ?s p ?o or each step
 * of p/q.
 */
package tech.pelnevan.jrdfox.logic.sparql.path;

import tech.pelnevan.jrdfox.logic.expression.Resource;

/**
 * A path consisting of a single property.
 */
public class ResourcePath extends Path {

    protected final Resource m_resource;

    protected ResourcePath(Resource resource) {
        m_resource=resource;
    }

    public Resource getResource() {
        return m_resource;
    }

    public static ResourcePath create(Resource resource) {
        return new ResourcePath(resource);
    }

}
