package tech.pelnevan.jrdfox.logic.expression;

/**
 * A ground term: an IRI, a blank node, or a literal.
 */
public abstract class Resource extends Term {
}
