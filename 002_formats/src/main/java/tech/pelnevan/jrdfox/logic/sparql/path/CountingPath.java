/*
 * Wraps one path with its repetition modifier; nesting CountingPath objects gives forms such as
 * (p+)?.
 */
package tech.pelnevan.jrdfox.logic.sparql.path;

/**
 * A path with a modifier ?, * or +.
 */
public class CountingPath extends Path {

    protected final Path m_path;
    protected final PathCountType m_pathCountType;

    protected CountingPath(Path path,PathCountType pathCountType) {
        m_path=path;
        m_pathCountType=pathCountType;
    }

    public Path getPath() {
        return m_path;
    }

    public PathCountType getPathCountType() {
        return m_pathCountType;
    }

    /**
     * ZERO_OR_ONE is p?, ZERO_OR_ANY is p*, ONE_OR_ANY is p+.
     */
    public static enum PathCountType {
        ZERO_OR_ONE,
        ZERO_OR_ANY,
        ONE_OR_ANY
        ;
    }

    public static CountingPath create(Path path,PathCountType pathCountType) {
        return new CountingPath(path,pathCountType);
    }

}
