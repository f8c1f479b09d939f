/*
 * Groups a graph's nodes into strongly connected components and builds the graph whose nodes are
 * those components. The first pass visits the whole graph depth-first and prepends each node as
 * the visitor reports it, so the list holds the reverse of that order. The second pass walks the
 * transposed graph from each node in that list not yet visited. One shared visited map ensures
 * each run collects exactly one new component, and the output visitor fills the node-to-component
 * map. Finally, every arc between two nodes in different components becomes an arc between their
 * components.
 */
package org.semanticweb.kaon2.util.graph;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Used to represent the connected components of a graph.
 *
 * @see org.semanticweb.kaon2.util.graph.Graph
 */
public class StronglyConnectedComponents<E> extends Graph<ConnectedComponent<E>> {
    protected final Map<E,ConnectedComponent<E>> m_nodesToConnectedComponents;

    public StronglyConnectedComponents(Graph<E> graph) {
        m_nodesToConnectedComponents = new HashMap<E,ConnectedComponent<E>>();
        computeComponents(graph);
    }

    /**
     * Leaves the map empty, so a subclass must call computeComponents itself.
     */
    protected StronglyConnectedComponents() {
        m_nodesToConnectedComponents = new HashMap<E,ConnectedComponent<E>>();
    }

    protected void computeComponents(Graph<E> graph) {

        // we begin by computing a list of nodes sorted by decreasing out-value
        final List<E> decreasingOutValueNodes = new LinkedList<E>();
        graph.depthFirstVisit(null,new GraphNodeVisitor<E>() {
            public void visit(E node) {
                // Prepending reverses the visit order, and LinkedList makes inserting at the front
                // cheap.
                decreasingOutValueNodes.add(0,node);
            }
        });

        // then, we generate the strongly connected components from the transposed graph
        OutputConnectedComponentVisitor<E> outputComponentVisitor = new OutputConnectedComponentVisitor<E>(m_nodesToConnectedComponents);
        Graph<E> transposedGraph = graph.getTransposedGraph();
        // Shared across all runs, so nodes already claimed by an earlier component are skipped
        // later.
        Map<E,Boolean> visitedNodes = new HashMap<E,Boolean>();
        for (E node : decreasingOutValueNodes)
            if (!Boolean.TRUE.equals(visitedNodes.get(node))) {
                // Must come before each visit so that the visitor's nodes go into a fresh
                // component rather than the previous one.
                outputComponentVisitor.newConnectedComponent();
                transposedGraph.depthFirstVisitNode(visitedNodes,node,null,outputComponentVisitor);
            }


        // finally, we populate the new graph
        for (Map.Entry<E,Set<E>> entry : graph.m_accessibleNodes.entrySet()) {
            ConnectedComponent<E> currentComponent = m_nodesToConnectedComponents.get(entry.getKey());
            // Added even if no arcs follow, so a component with no outgoing arcs still appears as
            // a node.
            ensureNodeExists(currentComponent);

            for (E componentMember : entry.getValue()) {
                ConnectedComponent<E> member = m_nodesToConnectedComponents.get(componentMember);
                ensureNodeExists(member);
                // Compared by identity. Arcs inside one component would otherwise become
                // self-loops on the component.
                if (currentComponent != member)
                    addArc(currentComponent,member);
            }
        }

    }

    /**
     * Returns null for a node that was not in the source graph.
     */
    public ConnectedComponent<E> getComponent(E node) {
        return m_nodesToConnectedComponents.get(node);
    }


    /**
     * Puts every visited node into the current component and records that mapping.
     * newConnectedComponent must be called before the first visit, or m_connectedComponent is
     * still null.
     */
    protected static final class OutputConnectedComponentVisitor<F> implements GraphNodeVisitor<F> {
        protected ConnectedComponent<F> m_connectedComponent;
        protected Map<F,ConnectedComponent<F>> m_nodesToConnectedComponents;

        public OutputConnectedComponentVisitor(Map<F,ConnectedComponent<F>> nodesToConnectedComponents) {
            m_nodesToConnectedComponents = nodesToConnectedComponents;
        }

        public void newConnectedComponent() {
            m_connectedComponent = new ConnectedComponent<F>();
        }

        public void visit(F node) {
            m_connectedComponent.add(node);
            m_nodesToConnectedComponents.put(node,m_connectedComponent);
        }
    }
}
