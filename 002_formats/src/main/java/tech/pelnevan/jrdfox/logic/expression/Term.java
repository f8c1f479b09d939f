package tech.pelnevan.jrdfox.logic.expression;

/**
 * A term: a variable or a resource.
 */
public abstract class Term extends Expression {
}
