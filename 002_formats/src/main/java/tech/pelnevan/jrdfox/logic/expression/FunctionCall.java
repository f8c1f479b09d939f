package tech.pelnevan.jrdfox.logic.expression;

import java.util.List;

/**
 * A call of an operator (named by its symbol, e.g. <code>&amp;&amp;</code>, <code>&lt;=</code>, <code>+</code>,
 * <code>!</code>, <code>IN</code>, <code>NOT IN</code>), of a built-in function (named in upper case, e.g.
 * <code>REGEX</code>), or of a function named by an IRI.
 */
public class FunctionCall extends Expression {

    protected final String m_functionName;
    protected final List<Expression> m_arguments;

    protected FunctionCall(String functionName,List<Expression> arguments) {
        m_functionName=functionName;
        m_arguments=arguments;
    }

    public String getFunctionName() {
        return m_functionName;
    }

    public List<Expression> getArguments() {
        return m_arguments;
    }

    public static FunctionCall create(String functionName,List<Expression> arguments) {
        return new FunctionCall(functionName,arguments);
    }

}
