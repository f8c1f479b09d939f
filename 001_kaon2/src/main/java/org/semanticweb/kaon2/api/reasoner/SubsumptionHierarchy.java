package org.semanticweb.kaon2.api.reasoner;

import java.io.Serializable;
import java.util.Set;

import org.semanticweb.kaon2.api.owl.elements.OWLClass;

/**
 * The subsumption hierarchy of the named classes of an ontology, as computed by classification.
 * Each node of the hierarchy is a set of equivalent classes; iterating over the hierarchy yields all its nodes.
 * The top node contains owl:Thing and the bottom node contains owl:Nothing.
 *
 */
public interface SubsumptionHierarchy extends Iterable<SubsumptionHierarchy.Node>, Serializable {
	/**
	 * Returns the node containing the specified class.
	 *
	 * @param owlClass The class.
	 * @return The node of the class.
	 */
	public Node getNodeFor(OWLClass owlClass);

	/**
	 * A node of the hierarchy: a set of mutually equivalent classes.
	 */
	public interface Node extends Serializable {
		/**
		 * Returns the classes of this node, which are all equivalent.
		 *
		 * @return The set of classes.
		 */
		public Set<OWLClass> getOWLClasses();

		/**
		 * Returns the direct super-nodes of this node.
		 *
		 * @return The set of parent nodes.
		 */
		public Set<Node> getParentNodes();

		/**
		 * Returns the direct sub-nodes of this node.
		 *
		 * @return The set of child nodes.
		 */
		public Set<Node> getChildNodes();

		/**
		 * Returns all super-nodes of this node (the transitive closure of the parent nodes).
		 *
		 * @return The set of ancestor nodes.
		 */
		public Set<Node> getAncestorNodes();

		/**
		 * Returns all sub-nodes of this node (the transitive closure of the child nodes).
		 *
		 * @return The set of descendant nodes.
		 */
		public Set<Node> getDescendantNodes();
	}
}
