package tech.pelnevan.jrdfox.logic.sparql.statement;

/**
 * A SPARQL update.
 */
public abstract class Update extends Statement {

}
