package tech.pelnevan.jrdfox.logic.expression;

import java.util.List;

/**
 * A call of an aggregate function (COUNT, SUM, MIN, MAX, AVG, SAMPLE, GROUP_CONCAT); COUNT(*) has no arguments.
 */
public class AggregateCall extends Expression {

    protected final String m_aggregateName;
    protected final boolean m_distinct;
    protected final List<Expression> m_arguments;
    protected final String m_separator;

    protected AggregateCall(String aggregateName,boolean distinct,List<Expression> arguments,String separator) {
        m_aggregateName=aggregateName;
        m_distinct=distinct;
        m_arguments=arguments;
        m_separator=separator;
    }

    public String getAggregateName() {
        return m_aggregateName;
    }

    public boolean isDistinct() {
        return m_distinct;
    }

    public List<Expression> getArguments() {
        return m_arguments;
    }

    /**
     * Returns the SEPARATOR of GROUP_CONCAT, or <code>null</code> if none was given.
     */
    public String getSeparator() {
        return m_separator;
    }

    public static AggregateCall create(String aggregateName,boolean distinct,List<Expression> arguments,String separator) {
        return new AggregateCall(aggregateName,distinct,arguments,separator);
    }

}
