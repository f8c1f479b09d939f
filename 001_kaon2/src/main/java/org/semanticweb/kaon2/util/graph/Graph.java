package org.semanticweb.kaon2.util.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The class <code>Graph</code> represents the nodes and arcs of a directed graph.
 *
 * @param <E> type of nodes of the graph
 * @see java.util.Set
 * @see java.util.Map
 * @see java.util.HashSet
 * @see java.util.HashMap
 */
public class Graph<E> {

    /**
     * a map of the form (node --> nodes accessible from the node)
     */
    protected final Map<E,Set<E>> m_accessibleNodes;

    /**
     * Creates a new empty graph.
     */
    public Graph() {
        m_accessibleNodes = new HashMap<E,Set<E>>();
    }

    public Graph(Graph<E> graph) {
        this();
        for (Map.Entry<E,Set<E>> entry : graph.m_accessibleNodes.entrySet())
            m_accessibleNodes.put(entry.getKey(),new HashSet<E>(entry.getValue()));
    }

    /**
     * Deletes all nodes and arcs from this graph.
     */
    public final void clear() {
        m_accessibleNodes.clear();
    }

    /**
     * @return a set containing all nodes of this graph. The set returned is,
     * in fact, the key set of the map that keeps track of the outgoing arcs for
     * each node.
     */
    public final Set<E> getNodes() {
        return m_accessibleNodes.keySet();
    }

    /**
     * Add the given node to the graph if it is not already in the graph, i.e.,
     * if it is not an element of <code>getNodes()</code>.
     * @param node the node that needs to exist in the graph.
     */
    public final void ensureNodeExists(E node) {
        if (!m_accessibleNodes.containsKey(node))
            m_accessibleNodes.put(node,new HashSet<E>());
    }

    /**
     * Adds the 'directed arc' from the first given node to the second given node.
     * @param node1 the origin of the arc that must be added.
     * @param node2 the target point of the arc that must be added.
     */
    public final void addArc(E node1, E node2) {
        Set<E> target = m_accessibleNodes.get(node1);
        if (target == null) {
            target = new HashSet<E>();
            m_accessibleNodes.put(node1,target);
        }
        target.add(node2);

        // node must be added to map too for consistency. If the node already
        // exists, this will not do anything.
        ensureNodeExists(node2);
    }

    /**
     * @param node1 the origin of the arc that must be checked.
     * @param node2 the target point of the arc that must be checked.
     * @return <code>true</code> if the directed arc from node1 to node2 are
     * in the graph and <code>false</code> otherwise.
     */
    public final boolean containsArc(E node1, E node2) {
        Set<E> target = m_accessibleNodes.get(node1);
        return target != null && target.contains(node2);
    }

    /**
     * Returns the set of nodes pointed by a given node.
     * @param node a node in the graph.
     * @return a <code>Set</code> containing all nodes accessible from the given one.
     */
    public final Set<E> getNodesPointedTo(E node) {
        Set<E> result = m_accessibleNodes.get(node);
        if (result == null)
            return Collections.emptySet();
        else
            return result;
    }

    public final Graph<E> getTransposedGraph() {
        Graph<E> result = new Graph<E>();
        for (Map.Entry<E,Set<E>> entry : m_accessibleNodes.entrySet()) {
            E target = entry.getKey();
            for (E source : entry.getValue())
                result.addArc(source,target);
        }
        return result;
    }

    /**
     * Sorts this graph topologically, using depth-first search. Each node is
     * inserted at the front of the list once all nodes reachable from it have
     * been visited, so for an acyclic graph every node precedes the nodes it
     * points to.
     * @param ordering a list to hold the final ordered result.
     */
    public final void sortTopologically(final List<E> ordering) {
        depthFirstVisit(null,new GraphNodeVisitor<E>() {

            public void visit(E node) {
                ordering.add(0,node);
            }

        });
    }

    /**
     * Visits the nodes of this graph via depth-first-traversal.
     * Nodes are visited either upon first reaching them, or after
     * all children were visited.
     * @param preVisitor a visitor called when a node is visited for the first time. May be
     * <code>null</code>.
     * @param postVisitor a visitor called when a node has been visited entirely after reaching
     * it the first time. May be <code>null</code>.
     */
    public final void depthFirstVisit(GraphNodeVisitor<E> preVisitor, GraphNodeVisitor<E> postVisitor) {
        Map<E,Boolean> visited = new HashMap<E,Boolean>();
        for (E node : m_accessibleNodes.keySet()) {
            if (!Boolean.TRUE.equals(visited.get(node)))
                depthFirstVisitNode(visited,node,preVisitor,postVisitor);
        }
    }

    /**
     * Visits a node and, recursively, all of its successors via arcs.
     * @param visited a map of boolean values that keeps track of which
     * nodes have been visited.
     * @param node the next node to visit.
     * @param preVisitor a visitor called when a node is visited for the first time. May be
     * <code>null</code>.
     * @param postVisitor a visitor called when a node has been visited entirely after reaching
     * it the first time. May be <code>null</code>.
     */
    protected final void depthFirstVisitNode(Map<E,Boolean> visited, E node, GraphNodeVisitor<E> preVisitor, GraphNodeVisitor<E> postVisitor) {
        visited.put(node,Boolean.TRUE);
        if (preVisitor != null)
            preVisitor.visit(node);
        Set<E> successors = m_accessibleNodes.get(node);
        if (successors != null) {
            for (E successor : successors)
                if (!Boolean.TRUE.equals(visited.get(successor)))
                    depthFirstVisitNode(visited,successor,preVisitor,postVisitor);
        }
        if (postVisitor != null)
            postVisitor.visit(node);
    }

    /**
     * Transitively closes this graph. This method is called by
     * reflexivelyTransitivelyClose. The successors of each node are extended
     * by the successors of its successors until no set changes any more.
     */
    public final void transitivelyClose() {
        boolean changed = true;
        List<E> changes = new ArrayList<E>();
        while (changed) {
            changed = false;
            for (Map.Entry<E,Set<E>> entry : m_accessibleNodes.entrySet()) {
                changes.clear();
                for (E node : entry.getValue()) {
                    Set<E> changeNodes = m_accessibleNodes.get(node);
                    if (changeNodes != null)
                        changes.addAll(changeNodes);
                }
                if (entry.getValue().addAll(changes))
                    changed = true;
            }
        }
    }

    /**
     * Calculates the reflexive-transitive closure of this graph. Throughout,
     * this is interpreted as making every node point to itself, and then
     * performing the usual transitive closure.
     */
    public final void reflexivelyTransitivelyClose() {
        for (Map.Entry<E,Set<E>> entry : m_accessibleNodes.entrySet()) {
            entry.getValue().add(entry.getKey());
        }
        transitivelyClose();
    }
}
