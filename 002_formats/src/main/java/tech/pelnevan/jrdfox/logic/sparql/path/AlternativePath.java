/*
 * Immutable node for the property path p1|p2|...; the list holds the alternatives in written order
 * and is kept by reference.
 */
package tech.pelnevan.jrdfox.logic.sparql.path;

import java.util.List;

/**
 * Alternatives p1|p2|... of paths.
 */
public class AlternativePath extends Path {

    protected final List<Path> m_paths;

    protected AlternativePath(List<Path> paths) {
        m_paths=paths;
    }

    public List<Path> getPaths() {
        return m_paths;
    }

    public static AlternativePath create(List<Path> paths) {
        return new AlternativePath(paths);
    }

}
