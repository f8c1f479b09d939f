package tech.pelnevan.jrdfox.logic.expression;

/**
 * A SPARQL expression: a term, a function or operator call, an aggregate, or an existence test.
 */
public abstract class Expression {
}
