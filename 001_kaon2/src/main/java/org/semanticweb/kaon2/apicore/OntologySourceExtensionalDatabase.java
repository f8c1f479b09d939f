package org.semanticweb.kaon2.apicore;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.owl.elements.AnnotationProperty;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.datalog.ExtensionalDatabase;

/**
 * An interface for the extensional database of an ontology source.
 */
public interface OntologySourceExtensionalDatabase extends ExtensionalDatabase {
    /**
     * Returns the predicate that is used to explicitelly store herbrand universe individuals.
     * @return the predicate that is used to explicitelly store herbrand universe individuals.
     */
    public Predicate getHerbrandUniversePredicate();

    /**
     * Returns the predicate than can be used to match a description to it's extension.
     * @return the predicate than can be used to match a description to it's extension.
     */
    public Predicate getDescriptionExtensionPredicate();

    /**
     * Returns the predicate than can be used to match an object property to it's extension.
     * @return the predicate than can be used to match an object property to it's extension.
     */
    public Predicate getObjectPropertyExtensionPredicate();

    /**
     * Returns the predicate than can be used to match a data property to it's extension.
     * @return the predicate than can be used to match a data property to it's extension.
     */
    public Predicate getDataPropertyExtensionPredicate();

    /**
     * Returns the predicate than can be used to match an annotation property to it's extension.
     * @return the predicate than can be used to match an annotation property to it's extension.
     */
    public Predicate getAnnotationPropertyExtensionPredicate();

    /**
     * Returns the predicate than can be used to retrieve same individual information.
     * @return the predicate than can be used to retrieve same individual information.
     */
    public Predicate getSameIndividualExtensionPredicate();

    /**
     * Returns the predicate than can be used to retrieve different individuals information.
     * @return the predicate than can be used to retrieve different individuals information.
     */
    public Predicate getDifferentIndividualsExtensionPredicate();

    /**
     * Determines whether a description has empty extension or not.
     * @param description a description to check for extension emptiness.
     * @return <code>true</code> if the description has provably empty extension, <code>false</code> otherwise.
     * @throws KAON2Exception thrown if the operation could not be completed, or if the argument is <code>null</code>.
     */
    public boolean hasEmptyExtension(Description description) throws KAON2Exception;

    /**
     * Determines whether an object property has empty extension or not.
     * @param objectProperty an object property to check for extension emptiness.
     * @return <code>true</code> if the object property has provably empty extension, <code>false</code> otherwise.
     * @throws KAON2Exception thrown if the operation could not be completed, or if the argument is <code>null</code>.
     */
    public boolean hasEmptyExtension(ObjectProperty objectProperty) throws KAON2Exception;

    /**
     * Determines whether an annotation property has empty extension or not.
     * @param annotationProperty an annotation property to check for extension emptiness.
     * @return <code>true</code> if the annotation property has provably empty extension, <code>false</code> otherwise.
     * @throws KAON2Exception thrown if the operation could not be completed, or if the argument is <code>null</code>.
     */
    public boolean hasEmptyExtension(AnnotationProperty annotationProperty) throws KAON2Exception;

    /**
     * Determines whether a data property has empty extension or not.
     * @param dataProperty a data property to check for extension emptiness.
     * @return <code>true</code> if the data property has provably empty extension, <code>false</code> otherwise.
     * @throws KAON2Exception thrown if the operation could not be completed, or if the argument is <code>null</code>.
     */
    public boolean hasEmptyExtension(DataProperty dataProperty) throws KAON2Exception;

    /**
     * Determines whether the same individual predicate has empty extension.
     * @return <code>true</code> if the same individual predicate has provably empty extension, <code>false</code> otherwise.
     * @throws KAON2Exception thrown if the operation could not be completed.
     */
    public boolean hasEmptyExtensionSameIndividual() throws KAON2Exception;

    /**
     * Determines whether the different individuals predicate has empty extension.
     * @return <code>true</code> if the different individuals predicate has provably empty extension, <code>false</code> otherwise.
     * @throws KAON2Exception thrown if the operation could not be completed.
     */
    public boolean hasEmptyExtensionDifferentIndividuals() throws KAON2Exception;

    /**
     * Determines whether the two given objects always denote different individuals.
     * @param object1 the first object.
     * @param object2 the second object.
     * @return <code>true</code> if the two given objects always denote different individuals, <code>false</code> otherwise.
     * @throws KAON2Exception thrown if the operation could not be completed, or both object are <code>null</code>.
     */
    public boolean objectsAreUnequal(Object object1,Object object2) throws KAON2Exception;
}
