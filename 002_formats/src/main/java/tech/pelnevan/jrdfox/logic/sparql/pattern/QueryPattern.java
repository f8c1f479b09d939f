package tech.pelnevan.jrdfox.logic.sparql.pattern;

/**
 * A pattern of a SPARQL query.
 */
public abstract class QueryPattern {

}
