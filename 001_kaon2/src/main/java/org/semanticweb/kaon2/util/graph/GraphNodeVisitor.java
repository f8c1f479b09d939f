package org.semanticweb.kaon2.util.graph;

/**
 * Interface for implementing visitors of graph nodes.
 *
 * @param <E> type of node to visit
 * @see org.semanticweb.kaon2.util.graph.Graph
 */
public interface GraphNodeVisitor<E> {

    /**
     * Visit a node.
     * @param node the node to visit
     */
    public void visit(E node);
}
