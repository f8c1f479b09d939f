package tech.pelnevan.jrdfox.logic.sparql.statement;

/**
 * A SPARQL query or update.
 */
public abstract class Statement {

}
