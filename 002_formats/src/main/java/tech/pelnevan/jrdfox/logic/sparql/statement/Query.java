package tech.pelnevan.jrdfox.logic.sparql.statement;

/**
 * A SPARQL query.
 */
public abstract class Query extends Statement {

}
