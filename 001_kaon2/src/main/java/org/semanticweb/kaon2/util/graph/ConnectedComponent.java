package org.semanticweb.kaon2.util.graph;

import java.util.LinkedHashSet;

/**
 * The set of nodes of one strongly connected component of a graph, in the order in which they were visited.
 *
 * @see org.semanticweb.kaon2.util.graph.StronglyConnectedComponents
 */
public class ConnectedComponent<E> extends LinkedHashSet<E> {
    private static final long serialVersionUID = 4260315853862349728L;

    public ConnectedComponent() {
    }
}
