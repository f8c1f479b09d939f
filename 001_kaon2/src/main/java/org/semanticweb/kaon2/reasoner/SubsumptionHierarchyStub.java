/*
 * Builds a class subsumption hierarchy once, in the constructor, from the reasoning engine's
 * satisfiability and pairwise subsumption answers, and keeps only the resulting graph of nodes.
 * Unsatisfiable classes go, with Nothing, into one bottom node. Satisfiable classes that subsume
 * each other share a node, and parent links join only nodes with no node strictly between them.
 * Lookups by class use a map filled at the end of the constructor, and each node answers ancestor
 * and descendant queries by walking its parent or child links.
 */
package org.semanticweb.kaon2.reasoner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.reasoner.SubsumptionHierarchy;

/**
 * The subsumption hierarchy of the classes of an ontology and its imported ontologies.  The hierarchy is
 * computed completely when it is created, and it does not refer to the reasoning engine afterwards.
 */
public class SubsumptionHierarchyStub implements SubsumptionHierarchy {
	private static final long serialVersionUID=-3051270962440532193L;

	protected final Set<SubsumptionHierarchy.Node> m_nodes;
	protected final Map<OWLClass,NodeImpl> m_nodesByClass;

	public SubsumptionHierarchyStub(ReasoningEngine reasoningEngine) throws KAON2Exception,InterruptedException {
		m_nodes=new LinkedHashSet<SubsumptionHierarchy.Node>();
		m_nodesByClass=new HashMap<OWLClass,NodeImpl>();
		OWLClass thing=KAON2Manager.factory().thing();
		OWLClass nothing=KAON2Manager.factory().nothing();
		Set<OWLClass> allClasses=new LinkedHashSet<OWLClass>();
		// Thing is added explicitly so it is tested and placed even when no ontology lists it.
		allClasses.add(thing);
		addClasses(reasoningEngine.getOntology(),allClasses);
		for (Ontology importedOntology : reasoningEngine.getOntology().getAllImportedOntologies())
			addClasses(importedOntology,allClasses);
		// Nothing is taken out so it is never tested; it is put straight into the bottom node
		// below.
		allClasses.remove(nothing);
		// the unsatisfiable classes belong to the bottom node
		NodeImpl bottomNode=new NodeImpl();
		bottomNode.m_owlClasses.add(nothing);
		List<OWLClass> satisfiableClasses=new ArrayList<OWLClass>();
		for (OWLClass owlClass : allClasses) {
			if (reasoningEngine.isSatisfiableNoTransaction(owlClass))
				satisfiableClasses.add(owlClass);
			else
				bottomNode.m_owlClasses.add(owlClass);
		}
		int numberOfClasses=satisfiableClasses.size();
		// Needs n*n entries, for example 100 for 10 classes, of which 90 come from the engine
		// because i==j short-circuits the call.
		boolean[][] subsumedBy=new boolean[numberOfClasses][numberOfClasses];
		for (int i=0;i<numberOfClasses;i++)
			for (int j=0;j<numberOfClasses;j++)
				subsumedBy[i][j]=(i==j || reasoningEngine.subsumedByNoTransaction(satisfiableClasses.get(i),satisfiableClasses.get(j)));
		// the mutually subsuming classes form a node
		List<NodeImpl> nodes=new ArrayList<NodeImpl>();
		List<Integer> representatives=new ArrayList<Integer>();
		int[] nodeIndexes=new int[numberOfClasses];
		// Each class is compared only with one representative per existing node, which is enough
		// because mutual subsumption is an equivalence: if A and B subsume each other and A came
		// first, B joins A's node.
		for (int i=0;i<numberOfClasses;i++) {
			nodeIndexes[i]=-1;
			for (int n=0;n<nodes.size() && nodeIndexes[i]==-1;n++) {
				int representative=representatives.get(n);
				if (subsumedBy[i][representative] && subsumedBy[representative][i])
					nodeIndexes[i]=n;
			}
			if (nodeIndexes[i]==-1) {
				nodeIndexes[i]=nodes.size();
				nodes.add(new NodeImpl());
				representatives.add(i);
			}
			nodes.get(nodeIndexes[i]).m_owlClasses.add(satisfiableClasses.get(i));
		}
		// a node is a parent of another node if it subsumes it and no node lies in between
		int numberOfNodes=nodes.size();
		// Cubic in the number of nodes. Comparing representatives is enough because every class of
		// a node has the same subsumers; a link is dropped as soon as some third node lies between
		// child and parent.
		for (int child=0;child<numberOfNodes;child++) {
			int childClass=representatives.get(child);
			for (int parent=0;parent<numberOfNodes;parent++) {
				int parentClass=representatives.get(parent);
				if (parent!=child && subsumedBy[childClass][parentClass]) {
					boolean direct=true;
					for (int middle=0;middle<numberOfNodes && direct;middle++) {
						int middleClass=representatives.get(middle);
						if (middle!=child && middle!=parent && subsumedBy[childClass][middleClass] && subsumedBy[middleClass][parentClass])
							direct=false;
					}
					if (direct) {
						nodes.get(child).m_parentNodes.add(nodes.get(parent));
						nodes.get(parent).m_childNodes.add(nodes.get(child));
					}
				}
			}
		}
		// the bottom node is the child of the nodes without children
		for (NodeImpl node : nodes)
			if (node.m_childNodes.isEmpty()) {
				// Every node without children gets the bottom node as its child; if no class is
				// satisfiable, nodes is empty and the bottom node gets no parent.
				node.m_childNodes.add(bottomNode);
				bottomNode.m_parentNodes.add(node);
			}
		for (NodeImpl node : nodes) {
			m_nodes.add(node);
			for (OWLClass owlClass : node.m_owlClasses)
				m_nodesByClass.put(owlClass,node);
		}
		// Added last, so iterating the LinkedHashSet yields the bottom node after all other nodes.
		m_nodes.add(bottomNode);
		for (OWLClass owlClass : bottomNode.m_owlClasses)
			m_nodesByClass.put(owlClass,bottomNode);
	}

	protected void addClasses(Ontology ontology,Set<OWLClass> allClasses) throws KAON2Exception {
		allClasses.addAll(ontology.createEntityRequest(OWLClass.class).getAll());
	}

	/**
	 * Returns null for a class not collected during construction.
	 */
	public Node getNodeFor(OWLClass owlClass) {
		return m_nodesByClass.get(owlClass);
	}

	public Iterator<Node> iterator() {
		// Read-only view, so the iterator's remove throws.
		return Collections.unmodifiableSet(m_nodes).iterator();
	}

	/**
	 * Holds a set of mutually subsuming classes; its links in both directions are filled only by
	 * the enclosing constructor.
	 */
	protected static class NodeImpl implements SubsumptionHierarchy.Node {
		private static final long serialVersionUID=6143830274190658210L;

		protected final Set<OWLClass> m_owlClasses;
		protected final Set<SubsumptionHierarchy.Node> m_parentNodes;
		protected final Set<SubsumptionHierarchy.Node> m_childNodes;

		public NodeImpl() {
			m_owlClasses=new LinkedHashSet<OWLClass>();
			m_parentNodes=new LinkedHashSet<SubsumptionHierarchy.Node>();
			m_childNodes=new LinkedHashSet<SubsumptionHierarchy.Node>();
		}

		public Set<OWLClass> getOWLClasses() {
			return Collections.unmodifiableSet(m_owlClasses);
		}

		public Set<SubsumptionHierarchy.Node> getParentNodes() {
			return Collections.unmodifiableSet(m_parentNodes);
		}

		public Set<SubsumptionHierarchy.Node> getChildNodes() {
			return Collections.unmodifiableSet(m_childNodes);
		}

		public Set<SubsumptionHierarchy.Node> getAncestorNodes() {
			Set<SubsumptionHierarchy.Node> result=new LinkedHashSet<SubsumptionHierarchy.Node>();
			// Depth-first over parent links. When result.add returns false, a node reached along
			// two paths is not expanded again, so shared ancestors appear once.
			List<SubsumptionHierarchy.Node> toVisit=new ArrayList<SubsumptionHierarchy.Node>(m_parentNodes);
			while (!toVisit.isEmpty()) {
				SubsumptionHierarchy.Node node=toVisit.remove(toVisit.size()-1);
				if (result.add(node))
					toVisit.addAll(node.getParentNodes());
			}
			return result;
		}

		public Set<SubsumptionHierarchy.Node> getDescendantNodes() {
			Set<SubsumptionHierarchy.Node> result=new LinkedHashSet<SubsumptionHierarchy.Node>();
			// Mirrors getAncestorNodes over child links; for any node with children, the bottom
			// node is in the result.
			List<SubsumptionHierarchy.Node> toVisit=new ArrayList<SubsumptionHierarchy.Node>(m_childNodes);
			while (!toVisit.isEmpty()) {
				SubsumptionHierarchy.Node node=toVisit.remove(toVisit.size()-1);
				if (result.add(node))
					toVisit.addAll(node.getChildNodes());
			}
			return result;
		}
	}
}
