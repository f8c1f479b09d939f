/*
 * Node for p1/p2/...; the list keeps the steps in the order they are followed.
 */
package tech.pelnevan.jrdfox.logic.sparql.path;

import java.util.List;

/**
 * A sequence p1/p2/... of paths.
 */
public class SequencePath extends Path {

    protected final List<Path> m_paths;

    protected SequencePath(List<Path> paths) {
        m_paths=paths;
    }

    public List<Path> getPaths() {
        return m_paths;
    }

    public static SequencePath create(List<Path> paths) {
        return new SequencePath(paths);
    }

}
