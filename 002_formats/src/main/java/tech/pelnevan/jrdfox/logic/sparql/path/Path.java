package tech.pelnevan.jrdfox.logic.sparql.path;

/**
 * A SPARQL property path.
 */
public abstract class Path {

}
