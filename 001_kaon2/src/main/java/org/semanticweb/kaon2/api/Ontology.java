package org.semanticweb.kaon2.api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.reasoner.Reasoner;

/**
 * Represents an ontology opened or created through a {@link KAON2Connection}. The ontology can be
 * queried through requests, changed by applying change events, and saved or reasoned about.
 *
 */
public interface Ontology {
	/**
	 * Accepts a KAON2 visitor.
	 *
	 * @param visitor A KAON2 visitor.
	 * @return the result of visiting the object structure with the specified visitor.
	 */
	public abstract Object accept(KAON2Visitor visitor);

	/**
	 * Returns the connection through which this ontology was opened.
	 *
	 * @return The connection of this ontology.
	 */
	public abstract KAON2Connection getConnection();

	/**
	 * Returns the parameters with which this ontology was opened or created.
	 *
	 * @return The unmodifiable map of parameters.
	 */
	public abstract Map<String,Object> getParameters();

	/**
	 * Returns the logical URI of this ontology.
	 *
	 * @return The URI of the ontology.
	 */
	public abstract String getOntologyURI();

	/**
	 * Returns the physical URI from which this ontology is accessed.
	 *
	 * @return The physical URI of the ontology.
	 */
	public abstract String getPhysicalURI();

	/**
	 * Adds the specified ontology to the imports of this ontology.
	 *
	 * @param ontology The ontology to be imported; it must be opened through the same connection.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract void addToImports(Ontology ontology) throws KAON2Exception;

	/**
	 * Removes the specified ontology from the imports of this ontology.
	 *
	 * @param ontology The imported ontology; it must be opened through the same connection.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract void removeFromImports(Ontology ontology) throws KAON2Exception;

	/**
	 * Returns the ontologies directly imported by this ontology.
	 *
	 * @return The set of directly imported ontologies.
	 */
	public abstract Set<Ontology> getImportedOntologies();

	/**
	 * Returns all ontologies imported by this ontology, directly or indirectly. This ontology is not included.
	 *
	 * @return The set of all imported ontologies.
	 */
	public abstract Set<Ontology> getAllImportedOntologies();

	/**
	 * Returns all ontology properties with their values.
	 *
	 * @return The map from property names to the sets of their values.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract Map<String,Set<String>> getOntologyProperties() throws KAON2Exception;

	/**
	 * Returns the values of the specified ontology property.
	 *
	 * @param propertyName The name of the property.
	 * @return The set of values (empty if there are none).
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract Set<String> getOntologyPropertyValues(String propertyName) throws KAON2Exception;

	/**
	 * Adds a value to an ontology property.
	 *
	 * @param propertyName The name of the property.
	 * @param propertyValue The value to be added.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract void addOntologyProperty(String propertyName, String propertyValue) throws KAON2Exception;

	/**
	 * Removes a value from an ontology property.
	 *
	 * @param propertyName The name of the property.
	 * @param propertyValue The value to be removed.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract void removeOntologyProperty(String propertyName, String propertyValue) throws KAON2Exception;

	/**
	 * Applies the specified changes to the ontology in one transaction. The listeners receive one notification.
	 *
	 * @param changes The list of changes.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract void applyChanges(List<OntologyChangeEvent> changes) throws KAON2Exception;

	/**
	 * Suspends the change notifications; they are collected and sent by {@link #resumeNotifications()}.
	 */
	public abstract void suspendNotifications();

	/**
	 * Resumes the change notifications suspended by {@link #suspendNotifications()}.
	 */
	public abstract void resumeNotifications();

	/**
	 * Adds a listener to the ontology.
	 *
	 * @param listener The listener to be added.
	 */
	public abstract void addOntologyListener(OntologyListener listener);

	/**
	 * Removes a listener from the ontology.
	 *
	 * @param listener The listener to be removed.
	 */
	public abstract void removeOntologyListener(OntologyListener listener);

	/**
	 * Returns true if adding an axiom that already exists in the ontology throws an exception.
	 *
	 * @return true if duplicate axioms cause an exception.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract boolean getDuplicateAxiomsThrowException() throws KAON2Exception;

	/**
	 * Determines whether adding an axiom that already exists in the ontology throws an exception.
	 *
	 * @param value true if duplicate axioms should cause an exception.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract void setDuplicateAxiomsThrowException(boolean value) throws KAON2Exception;

	/**
	 * Checks whether the ontology contains the specified axiom.
	 *
	 * @param axiom The axiom.
	 * @param includingImports If true, the imported ontologies are checked as well.
	 * @return true if the axiom is contained.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract boolean containsAxiom(Axiom axiom, boolean includingImports) throws KAON2Exception;

	/**
	 * Returns the ontology (this one or an imported one) that contains the specified axiom.
	 *
	 * @param axiom The axiom.
	 * @return The ontology containing the axiom, or <code>null</code> if there is none.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract Ontology getDeclaringOntology(Axiom axiom) throws KAON2Exception;

	/**
	 * Checks whether the ontology contains the specified entity.
	 *
	 * @param entity The entity.
	 * @param includingImports If true, the imported ontologies are checked as well.
	 * @return true if the entity is contained.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract boolean containsEntity(Entity entity, boolean includingImports) throws KAON2Exception;

	/**
	 * Creates a request for all axioms.
	 *
	 * @return The request.
	 */
	public abstract Request<Axiom> createAxiomRequest();

	/**
	 * Creates a request for the axioms of the specified type.
	 *
	 * @param <E> the type of the axioms
	 * @param axiomClass The interface of the axioms.
	 * @return The request.
	 */
	public abstract <E extends Axiom> Request<E> createAxiomRequest(Class<E> axiomClass);

	/**
	 * Creates a request for all entities.
	 *
	 * @return The request.
	 */
	public abstract Request<Entity> createEntityRequest();

	/**
	 * Creates a request for the entities of the specified type.
	 *
	 * @param <E> the type of the entities
	 * @param entityClass The interface of the entities.
	 * @return The request.
	 */
	public abstract <E extends Entity> Request<E> createEntityRequest(Class<E> entityClass);

	/**
	 * Saves the ontology in the specified format to a writer.
	 *
	 * @param format The file format.
	 * @param writer The writer.
	 * @param encoding The encoding written into the file header.
	 * @throws KAON2Exception If processing error occured.
	 * @throws IOException If an I/O error occured.
	 * @throws InterruptedException If the operation was interrupted.
	 */
	public abstract void saveOntology(OntologyFileFormat format, Writer writer, String encoding) throws KAON2Exception,IOException,InterruptedException;

	/**
	 * Saves the ontology in the specified format to an output stream.
	 *
	 * @param format The file format.
	 * @param outputStream The output stream.
	 * @param encoding The encoding.
	 * @throws KAON2Exception If processing error occured.
	 * @throws IOException If an I/O error occured.
	 * @throws InterruptedException If the operation was interrupted.
	 */
	public abstract void saveOntology(OntologyFileFormat format, OutputStream outputStream, String encoding) throws KAON2Exception,IOException,InterruptedException;

	/**
	 * Saves the ontology in the specified format to a file.
	 *
	 * @param format The file format.
	 * @param file The file.
	 * @param encoding The encoding.
	 * @throws KAON2Exception If processing error occured.
	 * @throws IOException If an I/O error occured.
	 * @throws InterruptedException If the operation was interrupted.
	 */
	public abstract void saveOntology(OntologyFileFormat format, File file, String encoding) throws KAON2Exception,IOException,InterruptedException;

	/**
	 * Saves the ontology in the specified format to a file given by a file URI.
	 *
	 * @param format The file format.
	 * @param uri The URI of the file.
	 * @param encoding The encoding.
	 * @throws KAON2Exception If processing error occured.
	 * @throws IOException If an I/O error occured.
	 * @throws InterruptedException If the operation was interrupted.
	 */
	public abstract void saveOntology(OntologyFileFormat format, String uri, String encoding) throws KAON2Exception,IOException,InterruptedException;

	/**
	 * Imports the contents of a reader into this ontology.
	 *
	 * @param reader The reader.
	 * @param format The format of the contents.
	 * @throws KAON2Exception If processing error occured.
	 * @throws IOException If an I/O error occured.
	 * @throws InterruptedException If the operation was interrupted.
	 */
	public abstract void importContentsFrom(Reader reader, String format) throws KAON2Exception,IOException,InterruptedException;

	/**
	 * Imports the contents of an input stream into this ontology.
	 *
	 * @param inputStream The input stream.
	 * @param format The format of the contents.
	 * @throws KAON2Exception If processing error occured.
	 * @throws IOException If an I/O error occured.
	 * @throws InterruptedException If the operation was interrupted.
	 */
	public abstract void importContentsFrom(InputStream inputStream, String format) throws KAON2Exception,IOException,InterruptedException;

	/**
	 * Imports the contents of a file into this ontology.
	 *
	 * @param file The file.
	 * @throws KAON2Exception If processing error occured.
	 * @throws IOException If an I/O error occured.
	 * @throws InterruptedException If the operation was interrupted.
	 */
	public abstract void importContentsFrom(File file) throws KAON2Exception,IOException,InterruptedException;

	/**
	 * Imports the contents of the document with the specified URI into this ontology.
	 *
	 * @param uri The URI of the document.
	 * @throws KAON2Exception If processing error occured.
	 * @throws IOException If an I/O error occured.
	 * @throws InterruptedException If the operation was interrupted.
	 */
	public abstract void importContentsFrom(String uri) throws KAON2Exception,IOException,InterruptedException;

	/**
	 * Cancels the import or save operation currently in progress.
	 */
	public abstract void cancelPendingImportSave();

	/**
	 * Writes the ontology to its persistent storage.
	 *
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract void persist() throws KAON2Exception;

	/**
	 * Creates a reasoner for this ontology.
	 *
	 * @return The reasoner.
	 * @throws KAON2Exception If processing error occured.
	 */
	public abstract Reasoner createReasoner() throws KAON2Exception;
}
