/*
 * Node for ^p that holds the inner path; ^^p would be an InversePath inside another.
 */
package tech.pelnevan.jrdfox.logic.sparql.path;

/**
 * The inverse ^p of a path.
 */
public class InversePath extends Path {

    protected final Path m_path;

    protected InversePath(Path path) {
        m_path=path;
    }

    public Path getPath() {
        return m_path;
    }

    public static InversePath create(Path path) {
        return new InversePath(path);
    }

}
