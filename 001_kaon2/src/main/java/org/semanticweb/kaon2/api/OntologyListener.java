package org.semanticweb.kaon2.api;

import java.util.List;
import java.util.Set;

/**
 * A listener receiving notifications about changes of an ontology and of the ontologies it imports.
 *
 */
public interface OntologyListener {
	/**
	 * Called when axioms of the ontology or of an imported ontology have been changed.
	 *
	 * @param ontology The ontology the listener is registered with.
	 * @param changedOntology The ontology that has actually changed.
	 * @param changes The list of changes.
	 * @param addedEntities The entities that have been added to the changed ontology.
	 * @param removedEntities The entities that have been removed from the changed ontology.
	 */
	public abstract void ontologyUpdated(Ontology ontology, Ontology changedOntology, List<OntologyChangeEvent> changes, Set<Entity> addedEntities, Set<Entity> removedEntities);

	/**
	 * Called when an ontology property of the ontology or of an imported ontology has been changed.
	 *
	 * @param ontology The ontology the listener is registered with.
	 * @param changedOntology The ontology that has actually changed.
	 * @param changeType The type of the change.
	 * @param propertyName The name of the property.
	 * @param propertyValue The value of the property.
	 */
	public abstract void ontologyPropertyUpdated(Ontology ontology, Ontology changedOntology, OntologyChangeEvent.ChangeType changeType, String propertyName, String propertyValue);

	/**
	 * Called when the ontology has changed in a way that cannot be described by change events
	 * (e.g. the import structure has been recomputed). Any cached information should be discarded.
	 *
	 * @param ontology The ontology the listener is registered with.
	 */
	public abstract void ontologyChangedDrastically(Ontology ontology);

	/**
	 * Called when the ontology is closed.
	 *
	 * @param ontology The ontology the listener is registered with.
	 */
	public abstract void ontologyClosed(Ontology ontology);
}
