/*
 * Atom over a named tuple table that holds the table name and the argument terms in positional
 * order, so TT t { ?a ?b } gives the arguments [?a, ?b].
 */
package tech.pelnevan.jrdfox.logic.sparql.pattern;

import java.util.List;

import tech.pelnevan.jrdfox.logic.datalog.TupleTableName;
import tech.pelnevan.jrdfox.logic.expression.Term;

/**
 * TT name { arguments }: an atom over a tuple table.
 */
public class TupleTablePattern extends QueryPattern {

    protected final TupleTableName m_tupleTableName;
    /**
     * Its length is whatever was written; nothing here checks it against the table's arity.
     */
    protected final List<Term> m_arguments;

    protected TupleTablePattern(TupleTableName tupleTableName,List<Term> arguments) {
        m_tupleTableName=tupleTableName;
        m_arguments=arguments;
    }

    public TupleTableName getTupleTableName() {
        return m_tupleTableName;
    }

    public List<Term> getArguments() {
        return m_arguments;
    }

    public static TupleTablePattern create(TupleTableName tupleTableName,List<Term> arguments) {
        return new TupleTablePattern(tupleTableName,arguments);
    }

}
