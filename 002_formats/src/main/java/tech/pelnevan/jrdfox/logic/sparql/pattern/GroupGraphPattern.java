package tech.pelnevan.jrdfox.logic.sparql.pattern;

/**
 * A pattern written in braces: a conjunction or a sub-select.
 */
public abstract class GroupGraphPattern extends QueryPattern {

}
