package org.semanticweb.kaon2.export;

import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.KAON2Exception;

/**
 * This interface is used to obtain axioms from a KAON2 ontology and export them to a file.
 */
public interface ExportSource {

    /**
     * Returns the URI of this ontology.
     *
     * @return the URI of this ontology
     * @throws KAON2Exception thrown in case of internal error
     */
    public String getOntologyURI() throws KAON2Exception;

    /**
     * Invoked by the exporter at the beginning of the axiom export.
     *
     * @throws KAON2Exception thrown in case of internal error
     */
    public void startExport() throws KAON2Exception;

    /**
     * Invoked by the exporter at the end of the axiom export.
     *
     * @throws KAON2Exception thrown in case of internal error
     */
    public void endExport() throws KAON2Exception;

    /**
     * Returns the properties of the ontology, each mapped to its set of values.
     *
     * @return a map which maps each ontology property to its values
     * @throws KAON2Exception thrown in case of internal error
     */
    public Map<String, Set<String>> getOntologyProperties() throws KAON2Exception;

    /**
     * Starts iteration through the axioms of this source.
     *
     * </p>Note that the axioms may NOT be returned in the order in which the artifacts that they describe were declared.
     * For example, the axiom describing a certain concept will not necessarily appear before subconcept and
     * superconcept axioms for that concept.
     *
     * @param serialize if this parameter is <code>true</code> an inverse properties axiom must appear twice in the
     *                  output - once for ObjectProperty P contains the InverseProperty Q, the other time for
     *                  P inverts Q
     * @throws KAON2Exception thrown in case of internal error
     */
    public void startAxiomIterator(boolean serialize) throws KAON2Exception;

    /**
     * Called by the exporter at an end of iteration through the axioms of this source in order to finalize
     * the iteration.
     *
     * @throws KAON2Exception thrown in case of internal error
     */
    public void endAxiomIterator() throws KAON2Exception;

    /**
     * Returns <code>true</code> if there is a next axiom in the iterator.
     * This method can only return <code>true</code> if <code>startAxiomIterator()</code> has
     * been called before it, but no <code>endAxiomIterator()</code> followed.
     *
     * @return <code>true</code> if there is a next axiom in the iterator
     * @throws KAON2Exception thrown in case of internal error
     */
    public boolean hasMoreAxioms() throws KAON2Exception;

    /**
     * Returns the next axiom in the iterator.
     * This method can only be called if <code>startAxiomIterator()</code> has
     * been called before it, but no <code>endAxiomIterator()</code> followed.
     *
     * @return the next axiom in the iterator
     * @throws KAON2Exception thrown in case of internal error
     */
    public Axiom nextAxiom() throws KAON2Exception;

}
