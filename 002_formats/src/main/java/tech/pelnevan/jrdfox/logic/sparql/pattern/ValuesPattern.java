/*
 * Inline data block: the variables in order plus rows, each row a list of resources matched to the
 * variables by position.
 */
package tech.pelnevan.jrdfox.logic.sparql.pattern;

import java.util.List;

import tech.pelnevan.jrdfox.logic.expression.Resource;
import tech.pelnevan.jrdfox.logic.expression.Variable;

/**
 * VALUES: tuples of resources (Literal.UNDEF for a missing value) for variables.
 */
public class ValuesPattern extends QueryPattern {

    protected final List<Variable> m_variables;
    /**
     * Row i, column j is the value for variable j; an UNDEF cell, as in VALUES (?x ?y) { (1 UNDEF)
     * }, leaves ?y unbound in that row.
     */
    protected final List<List<Resource>> m_tuples;

    protected ValuesPattern(List<Variable> variables,List<List<Resource>> tuples) {
        m_variables=variables;
        m_tuples=tuples;
    }

    public List<Variable> getVariables() {
        return m_variables;
    }

    public List<List<Resource>> getTuples() {
        return m_tuples;
    }

    public static ValuesPattern create(List<Variable> variables,List<List<Resource>> tuples) {
        return new ValuesPattern(variables,tuples);
    }

}
