package org.semanticweb.kaon2.api.logic;

import org.semanticweb.kaon2.api.Entity;

public interface NonOWLPredicate extends Predicate, Entity {
    
    /**
     * This URI is used internally by KAON2. It is a predefined binary
     * predicate for the equality comparison.
     */
    public String EQUAL_URI = "http://kaon2.semanticweb.org/internal#equal";

    /**
     * This URI is used internally by KAON2. It is a predefined binary
     * predicate for the inequality comparison.
     */
    public String NOT_EQUAL_URI = "http://kaon2.semanticweb.org/internal#notEqual";

    /**
     * This URI is used internally by KAON2. It represents a binary predicate
     * for the relation between individuals in the Herbrand universe consisting
     * of all named objects.
     */
    public String HU_URI = "http://kaon2.semanticweb.org/internal#HU";
    
    /**
     * This URI is used internally by KAON2. It represents a unary predicate
     * for the set of all named objects in the Herbrand universe.
     */
    public String NAMED_OBJECTS_URI = "http://kaon2.semanticweb.org/internal#namedObjects";
    
    /**
     * This URI is used internally by KAON2. It represents a binary predicate
     * for the relation between individuals in the Herbrand universe and 
     * literals representing numbers.
     */
    public String EVALUATE_URI = "http://kaon2.semanticweb.org/internal#evaluate";

    /**
     * This URI is used internally by KAON2. It represents a unary predicate
     * for data range in data range restrictions.
     */
    public String IF_TRUE_URI = "http://kaon2.semanticweb.org/internal#ifTrue";

    /**
     * This URI is used internally by KAON2. It is a prefix common to all
     * successor predicates of the form http://kaon2.semanticweb.org/internal#S_n
     * for n a natural number.
     */
    public String SUCCESSOR_PREDICATE_URI_PREFIX = "http://kaon2.semanticweb.org/internal#S_";

}
