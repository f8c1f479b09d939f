package org.semanticweb.kaon2.datalog.jdbc;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.datalog.builtins.ExpressionManager;
import org.semanticweb.kaon2.extensionapi.jdbc.DatabaseSpecifics;
import org.semanticweb.kaon2.extensionapi.jdbc.SQLExpression;

/**
 * This class is used to translate the extension API built-ins to preimplemented SQL functions or expressions
 * during the execution.
 * 
 */
public class SQLExpressionFactory {
    /**
     * Instance of the factory with the default expressions, which cannot be extended.
     */
    public static final SQLExpressionFactory IMMUTABLE_INSTANCE=new SQLExpressionFactory() {
        // Only this public method is overridden. The constructor registers the defaults through
        // registerSQLExpressionInternal, so this instance still gets the full default set before
        // it becomes read-only.
        public <T extends SQLExpression> void registerSQLExpression(String name,Class<T> expressionClass) throws KAON2Exception {
            throw new KAON2Exception("Cannot change an immutable instance.");
        };
    };

    /**
     * Map containing mappings of all supported functions.
     */
    protected final Map<String,Constructor<?>> m_expressionConstructors;

    /**
     * Setup a default instance of the factory.
     */
    public SQLExpressionFactory() {
        // The map must exist before the default registrations below, which write into it.
        m_expressionConstructors = new HashMap<String,Constructor<?>>();
        // Registering the defaults can fail only when a class lacks the array constructor. The
        // failure is rethrown unchecked so the constructor declares no checked exception;
        // IMMUTABLE_INSTANCE is built in a static initializer and could not handle one.
        try {
            //register default functions

            registerSQLExpressionInternal("equal",Equal.class);
            registerSQLExpressionInternal("notequal",NotEqual.class);
            registerSQLExpressionInternal("greaterthan",GreaterThan.class);
            registerSQLExpressionInternal("greaterthanorequal",GreaterThanOrEqual.class);
            registerSQLExpressionInternal("lessthan",LessThan.class);
            registerSQLExpressionInternal("lessthanorequal",LessThanOrEqual.class);
            registerSQLExpressionInternal("and",And.class);
            registerSQLExpressionInternal("or",Or.class);
            registerSQLExpressionInternal("not",Not.class);
            registerSQLExpressionInternal("unaryminus",UnaryMinus.class);
            registerSQLExpressionInternal("unaryplus",UnaryPlus.class);
            registerSQLExpressionInternal("sum",Sum.class);
            registerSQLExpressionInternal("sub",Sub.class);
            registerSQLExpressionInternal("mul",Mul.class);
            registerSQLExpressionInternal("div",Div.class);
            // idiv reuses Div, so it writes the same "/" as div. There is no separate
            // integer-division class.
            registerSQLExpressionInternal("idiv",Div.class);
            registerSQLExpressionInternal("mod",Mod.class);
            registerSQLExpressionInternal("concat",Concat.class);
        }
        catch (KAON2Exception e) {
            // this should not happen
            throw new IllegalStateException("Internal error: cannot register well-known builtins.",e);
        }
    }

    /**
     * Provide a mapping between a Kaon2 built-in and any SQL expression. It is the responsibility of the
     * provider of the expression, that the expression is valid.
     * The name must be all lowercase and fit the function term name.
     * 
     * @param <T> the class of the SQL expression.
     * @param name Name of the function (all lowercase).
     * @param expressionClass the class of the SQL expression which implements the function
     * @throws KAON2Exception when the expression class has no constructor taking an array of SQL expressions. 
     */
    public <T extends SQLExpression> void registerSQLExpression(String name,Class<T> expressionClass) throws KAON2Exception {
        // IMMUTABLE_INSTANCE overrides this method, so calls on it throw instead of registering.
        registerSQLExpressionInternal(name, expressionClass);
    }

    /**
     * @param <T> the class of the SQL expression.
     * @param name Name of the function (all lowercase).
     * @param expressionClass the class of the SQL expression which implements the function
     * @see #registerSQLExpression(String, Class)
     * @throws KAON2Exception when the expression class has no constructor taking an array of SQL expressions.
     */
    protected <T extends SQLExpression> void registerSQLExpressionInternal(String name,Class<T> expressionClass) throws KAON2Exception {
        // The ExpressionManager registration after this block is reached only when the constructor
        // was found. A rejected class therefore leaves both the map and the ExpressionManager
        // untouched.
        try {
            // getConstructor finds only a public constructor whose single parameter is
            // SQLExpression[]. Convenience constructors such as Equal(SQLExpression,SQLExpression)
            // are ignored here. An abstract class with such a constructor passes this check but
            // fails later in createSQLExpression with InstantiationException.
            Constructor constructor=expressionClass.getConstructor(new Class<?>[]{SQLExpression[].class});
            // A second registration under the same name replaces the earlier class without any
            // error.
            m_expressionConstructors.put(name, constructor);
        }
        catch (NoSuchMethodException e) {
            throw new KAON2Exception("Invalid expression class.",e);
        }
        // register the function name in the ExpressionManager
        ExpressionManager.registerDummyFunction(name);
    }

    /**
     * Check, whether a SQL expression providing the functionality of this built-in exits and is registered,
     * otherwise false.
     * 
     * @param name Name of the function.
     * @return true when this factory provides a mapping for this built-in, otherwise false.
     */
    public boolean supportsSQLExpression(String name) {
        // The lookup is exact and case-sensitive. A built-in named "Equal" is not found under
        // "equal", which is why names must be registered in lowercase.
        return m_expressionConstructors.containsKey(name);
    }
    
    /**
     * Get an instance of the SQL expression.
     * 
     * @param name Name of the function.
     * @param expressions arguments of the function.
     * @return an instance of the SQL expression specified by the name.
     * @throws KAON2Exception when the SQL expression cannot be instantiated or could not be found.
     */
    public SQLExpression createSQLExpression(String name,SQLExpression[] expressions) throws KAON2Exception {
        try {
            Constructor constructor=m_expressionConstructors.get(name);
            if (constructor==null) throw new KAON2Exception("SQL expression '"+name+"' is not registered.");
            // The array is wrapped in Object[] so that the varargs newInstance passes it as one
            // argument. Passing the array directly would spread its elements; for two expressions
            // that would call a two-argument constructor that is not the registered one.
            return (SQLExpression)constructor.newInstance(new Object[]{expressions});
        }
        catch (IllegalAccessException e) {
            // Raised when the constructor cannot be accessed from this class, for example when the
            // expression class itself is not public.
            throw new KAON2Exception("SQL expression '"+name+"' does not have an appropriate constructor.",e);
        }
        catch (InstantiationException e) {
            // Raised here, not at registration, for an abstract expression class.
            throw new KAON2Exception("Cannot create function '"+name+"'.",e);
        }
        catch (InvocationTargetException e) {
            // Constructors report wrong argument counts and mismatched types as KAON2Exception.
            // Unwrapping keeps their own message instead of the generic one below.
            if (e.getTargetException() instanceof KAON2Exception) 
                throw (KAON2Exception)e.getTargetException();
            else throw new KAON2Exception("Constructor for function '"+name+"' threw an exception.",e);
        }
    }

    /**
     * Base class for unary expression such as (NOT <b>arg</b>).
     * 
     */
    public static abstract class UnaryPrefixSQLExpression implements SQLExpression {
        /**
         * the single argument of this SQL expression.
         */
        protected final SQLExpression m_argument;
        
        /**
         * Construct the SQL expression.
         * 
         * @param expressions it is used to check the number of provided arguments. 
         * @throws KAON2Exception when the number of arguments differs from 1.
         */
        public UnaryPrefixSQLExpression(SQLExpression[] expressions) throws KAON2Exception {
            // The count is checked before index 0 is read. An empty array gives a KAON2Exception
            // rather than an ArrayIndexOutOfBoundsException.
            if (expressions.length!=1) throw new KAON2Exception("Invalid number of arguments.");
            m_argument=expressions[0];
        }
        
        /**
         * {@inheritDoc}
         * <p>
         * This implementations returns the type of the (single) argument.
         */
        public int getType() {
            return m_argument.getType();
        }
        
        /**
         * @return a string representing the operator.
         */
        protected abstract String getOperator();

        public void writeExpression(StringBuffer buffer,DatabaseSpecifics databaseSpecifics) throws KAON2Exception {
            // Every expression is wrapped in its own parentheses, so nesting survives regardless
            // of SQL operator precedence. It also keeps UnaryMinus(UnaryMinus(x)) as "(-(-x))"
            // instead of "--x", which SQL reads as a comment.
            buffer.append('(');
            // No separator is added, so a word operator must carry its own trailing space. "NOT "
            // gives "(NOT x)", while "-" gives "(-x)".
            buffer.append(getOperator());
            m_argument.writeExpression(buffer,databaseSpecifics);
            buffer.append(')');
        }
        
        public boolean isTautology() {
            // False means "not known to be a tautology", not "never true"; the argument is not
            // inspected.
            return false; // conservative approach to avoid any computation
        }
        
        /**
         * Addition is commutative, so equal argument hashes can collide across different classes.
         * equals still separates them by class.
         */
        public int hashCode() {
            return m_argument.hashCode()+getOperator().hashCode();
        }
        
        public boolean equals(Object object) {
            if (this==object) return true;
            if (!(getClass().equals(object.getClass()))) return false;
            // Equal classes imply equal operators, since the shown subclasses return constant
            // operators; only the argument is compared.
            return m_argument.equals(((UnaryPrefixSQLExpression)object).m_argument);
        }
    }
    
    /**
     * Base class for expressions with two arguments and inline, such as e.g., AND. 
     * 
     */
    public static abstract class BinaryInfixSQLExpression implements SQLExpression {
        /**
         * the first operand of the expression
         */
        protected final SQLExpression m_argument1;
        /**
         * the second operand of the expression
         */
        protected final SQLExpression m_argument2;

        /**
         * Construct the SQL expression.
         * 
         * @param expressions it is used to check the number of provided arguments. 
         * @throws KAON2Exception when the number of arguments differs from 2.
         */
        public BinaryInfixSQLExpression(SQLExpression[] expressions) throws KAON2Exception {
            // Both fields are read only after the count check. A wrong count gives a
            // KAON2Exception rather than an index error.
            if (expressions.length!=2) throw new KAON2Exception("Invalid number of arguments.");
            m_argument1=expressions[0];
            m_argument2=expressions[1];
        }
        
        /**
         * Construct the SQL expression.
         * 
         * @param expression1 first operand of this expression
         * @param expression2 second operand of this expression
         */
        public BinaryInfixSQLExpression(SQLExpression expression1,SQLExpression expression2) {
            // This constructor performs no checks; the operands are used exactly as given.
            // ComputationSQLExpression does not offer it, so its type check cannot be bypassed
            // this way.
            m_argument1=expression1;
            m_argument2=expression2;
        }
        
        /**
         * @return a string representing the operator. 
         */
        protected abstract String getOperator();

        public void writeExpression(StringBuffer buffer,DatabaseSpecifics databaseSpecifics) throws KAON2Exception {
            buffer.append('(');
            m_argument1.writeExpression(buffer,databaseSpecifics);
            // Word operators such as " AND " carry their own spaces, and symbolic ones need none.
            // And(p,q) is written as "(p AND q)", and Mul(Sum(a,b),c) as "((a+b)*c)".
            buffer.append(getOperator());
            m_argument2.writeExpression(buffer,databaseSpecifics);
            buffer.append(')');
        }
        
        public boolean isTautology() {
            // False means "not known to be a tautology"; Equal overrides this with an actual
            // check.
            return false; // conservative approach to avoid any computation
        }

        public int hashCode() {
            // The hash is order-insensitive: (a-b) and (b-a) hash alike. equals compares the
            // operands in order and tells them apart.
            return m_argument1.hashCode()+getOperator().hashCode()+m_argument2.hashCode();
        }
        
        public boolean equals(Object object) {
            if (this==object) return true;
            if (!(getClass().equals(object.getClass()))) return false;
            // This cast cannot fail because the classes were found equal just above.
            BinaryInfixSQLExpression expression=(BinaryInfixSQLExpression)object;
            return ((m_argument1.equals(expression.m_argument1)) && (m_argument2.equals(expression.m_argument2)));
        }
    }
    
    /**
     * Base class for SQL expressions computing something. 
     * They must compute something with two arguments that have the same type.
     */
    public static abstract class ComputationSQLExpression extends BinaryInfixSQLExpression {

        /**
         * Construct the SQL expression.
         * 
         * @param expressions it is used to check the number of provided arguments. 
         * @throws KAON2Exception when the number of arguments differs from 2 or the arguments differ in type.
         */
        public ComputationSQLExpression(SQLExpression[] expressions) throws KAON2Exception {
            super(expressions);
            // super has already checked that there are two arguments and set both fields. The
            // types are compared as exact int codes, so no widening between numeric types is
            // accepted.
            if (m_argument1.getType()!=m_argument2.getType()) 
                throw new KAON2Exception("The arguments are of a different type.");
        }

        /**
         * {@inheritDoc}
         * 
         * @see BinaryInfixSQLExpression
         */
        public int getType() {
            // Either argument could be used; the constructor guarantees both have the same type.
            return m_argument1.getType();
        }
    }
    
    /**
     * Base class for SQL expressions, which compute a boolean value.
     */
    public static abstract class BooleanSQLExpression extends BinaryInfixSQLExpression {

        /**
         * Construct the SQL expression.
         * 
         * @param expressions it is used to check the number of provided arguments. 
         * @throws KAON2Exception when the number of arguments differs from 2.
         */
        public BooleanSQLExpression(SQLExpression[] expressions) throws KAON2Exception {
            super(expressions);
        }
        
        /**
         * Construct the SQL expression.
         * 
         * @param expression1 first operand of this expression
         * @param expression2 second operand of this expression
         */
        public BooleanSQLExpression(SQLExpression expression1,SQLExpression expression2) {
            super(expression1,expression2);
        }

        /**
         * {@inheritDoc}
         * <p>
         * This method always returns boolean type.
         */
        public int getType() {
            return 9; // type code for boolean
        }
    }
    
    /**
     * Equality, relational operator =.<br>
     * This SQL expression accepts only two expressions or values as arguments, no expression set.
     * The type of both arguments should be the same, providing this function to all types can be too costly.
     */ 
    public static class Equal extends BooleanSQLExpression {
        /**
         * Construct the SQL expression.
         * 
         * @param expressions it is used to check the number of provided arguments. 
         * @throws KAON2Exception when the number of arguments differs from 2.
         */
        public Equal(SQLExpression[] expressions) throws KAON2Exception {
            super(expressions);
        }
        
        /**
         * Construct the SQL expression.
         * 
         * @param expression1 first operand of this expression
         * @param expression2 second operand of this expression
         */
        public Equal(SQLExpression expression1,SQLExpression expression2) {
            // getConstructor ignores this constructor, so the factory never uses it. It is for
            // callers building Equal directly.
            super(expression1,expression2);
        }
        
        public String getOperator() {
            return "=";
        }
        
        public boolean isTautology() {
            // Reports a tautology only when both operand expressions are equal by equals, e.g. a
            // column compared with itself.
            return m_argument1.equals(m_argument2);
        }
    }
    
    /**
     * Not equal, relational operator, not =.<br>
     * This SQL expression accepts only two expressions or values as arguments, no expression set.
     * The type of both arguments should be the same, providing this function to all types can be too costly.
     */ 
    public static class NotEqual extends BooleanSQLExpression {
        /**
         * Construct the SQL expression.
         * 
         * @param expressions it is used to check the number of provided arguments. 
         * @throws KAON2Exception when the number of arguments differs from 2.
         */
        public NotEqual(SQLExpression[] expressions) throws KAON2Exception {
            super(expressions);
        }
        
        public String getOperator() {
            return "<>";
        }
    }
    
    /**
     * Greater then, relational operator >.<br>
     * This SQL expression accepts only two expressions or values as arguments, no expression set.
     * The type of both arguments should be the same, providing this function to all types can be too costly.
     */ 
    public static class GreaterThan extends BooleanSQLExpression {
        /**
         * Construct the SQL expression.
         * 
         * @param expressions it is used to check the number of provided arguments. 
         * @throws KAON2Exception when the number of arguments differs from 2.
         */
        public GreaterThan(SQLExpression[] expressions) throws KAON2Exception {
            super(expressions);
        }
        
        public String getOperator() {
            return ">";
        }
    }
    
    /**
     * Greater then or equal, relational operator >=.<br>
     * This SQL expression accepts only two expressions or values as arguments, no expression set.
     * The type of both arguments should be the same, providing this function to all types can be too costly.
     */ 
    public static class GreaterThanOrEqual extends BooleanSQLExpression {
        /**
         * Construct the SQL expression.
         * 
         * @param expressions it is used to check the number of provided arguments. 
         * @throws KAON2Exception when the number of arguments differs from 2.
         */
        public GreaterThanOrEqual(SQLExpression[] expressions) throws KAON2Exception {
            super(expressions);
        }
        
        public String getOperator() {
            return ">=";
        }
    }
    
    /**
     * Less then, relational operator <.<br>
     * This SQL expression accepts only two expressions or values as arguments, no expression set.
     * The type of both arguments should be the same, providing this function to all types can be too costly.
     */ 
    public static class LessThan extends BooleanSQLExpression {
        /**
         * Construct the SQL expression.
         * 
         * @param expressions it is used to check the number of provided arguments. 
         * @throws KAON2Exception when the number of arguments differs from 2.
         */
        public LessThan(SQLExpression[] expressions) throws KAON2Exception {
            super(expressions);
        }
        
        public String getOperator() {
            return "<";
        }
    }
    
    /**
     * Less then or equal, relational operator <=.<br>
     * This SQL expression accepts only two expressions or values as arguments, no expression set.
     * The type of both arguments should be the same, providing this function to all types can be too costly.
     */ 
    public static class LessThanOrEqual extends BooleanSQLExpression {
        /**
         * Construct the SQL expression.
         * 
         * @param expressions it is used to check the number of provided arguments. 
         * @throws KAON2Exception when the number of arguments differs from 2.
         */
        public LessThanOrEqual(SQLExpression[] expressions) throws KAON2Exception {
            super(expressions);
        }
        
        public String getOperator() {
            return "<=";
        }
    }
    
    /**
     * And, logical operation AND on two SQL expressions.<br>
     * The type of both arguments should be boolean.
     */ 
    public static class And extends BooleanSQLExpression {
        /**
         * Construct the SQL expression.
         * 
         * @param expressions it is used to check the number of provided arguments. 
         * @throws KAON2Exception when the number of arguments differs from 2.
         */
        public And(SQLExpression[] expressions) throws KAON2Exception {
            super(expressions);
        }
        
        public String getOperator() {
            return " AND ";
        }
    }
    
    /**
     * Or, logical operation OR on two SQL expressions.<br>
     * The type of both arguments should be boolean.
     */ 
    public static class Or extends BooleanSQLExpression {
        /**
         * Construct the SQL expression.
         * 
         * @param expressions it is used to check the number of provided arguments. 
         * @throws KAON2Exception when the number of arguments differs from 2.
         */
        public Or(SQLExpression[] expressions) throws KAON2Exception {
            super(expressions);
        }
        
        public String getOperator() {
            return " OR ";
        }
    }
    
    /**
     * NOT, unary logical operator.<br>
     * The argument should be boolean type and also the return type is boolean.
     */ 
    public static class Not extends UnaryPrefixSQLExpression {
        /**
         * Construct the SQL expression.
         * 
         * @param expressions it is used to check the number of provided arguments. 
         * @throws KAON2Exception when the number of arguments differs from 1.
         */
        public Not(SQLExpression[] expressions) throws KAON2Exception {
            super(expressions);
        }
        
        public String getOperator() {
            return "NOT ";
        }
    }
    
    /**
     * Unary minus, which converts positive values to negative values and other way around.<br>
     * The type of the expression and the return type is numeric (e.g. int, real).
     */
    public static class UnaryMinus extends UnaryPrefixSQLExpression {
        /**
         * Construct the SQL expression.
         * 
         * @param expressions it is used to check the number of provided arguments. 
         * @throws KAON2Exception when the number of arguments differs from 1.
         */
        public UnaryMinus(SQLExpression[] expressions) throws KAON2Exception {
            super(expressions);
        }
        
        public String getOperator() {
            return "-";
        }
    }
    
    /**
     * Unary Plus, which basically does nothing.<br>
     * The type of the expression and the return type is numeric (e.g. int, real).
     */
    public static class UnaryPlus extends UnaryPrefixSQLExpression {
        /**
         * Construct the SQL expression.
         * 
         * @param expressions it is used to check the number of provided arguments. 
         * @throws KAON2Exception when the number of arguments differs from 1.
         */
        public UnaryPlus(SQLExpression[] expressions) throws KAON2Exception {
            super(expressions);
        }
        
        public String getOperator() {
            return "+";
        }
    }
    
    /**
     * Sum, arithmetic addition which has two SQL expressions as the arguments.<br>
     * The type of the arguments has to be numeric and return type numeric (e.g. int, real).
     */ 
    public static class Sum extends ComputationSQLExpression {
        /**
         * Construct the SQL expression.
         * 
         * @param expressions it is used to check the number of provided arguments. 
         * @throws KAON2Exception when the number of arguments differs from 2.
         */
        public Sum(SQLExpression[] expressions) throws KAON2Exception {
            super(expressions);
        }
        
        public String getOperator() {
            return "+";
        }
    }

    /**
     * Subtract, arithmetic subtraction which has two SQL expressions as the arguments.<br>
     * The type of the arguments has to be numeric and return type numeric (e.g. int, real).
     */ 
    public static class Sub extends ComputationSQLExpression {
        /**
         * Construct the SQL expression.
         * 
         * @param expressions it is used to check the number of provided arguments. 
         * @throws KAON2Exception when the number of arguments differs from 2.
         */
        public Sub(SQLExpression[] expressions) throws KAON2Exception {
            super(expressions);
        }
        
        public String getOperator() {
            return "-";
        }
    }

    /**
     * Multiply, arithmetic multiplication which has two SQL expressions as the arguments.<br>
     * The type of the arguments has to be numeric and return type numeric (e.g. int, real).
     */ 
    public static class Mul extends ComputationSQLExpression {
        /**
         * Construct the SQL expression.
         * 
         * @param expressions it is used to check the number of provided arguments. 
         * @throws KAON2Exception when the number of arguments differs from 2.
         */
        public Mul(SQLExpression[] expressions) throws KAON2Exception {
            super(expressions);
        }
        
        public String getOperator() {
            return "*";
        }
    }

    /**
     * Divide, arithmetic division which has two SQL expressions as the arguments.<br>
     * The type of the arguments has to be numeric and return type numeric (e.g. int, real).
     */ 
    public static class Div extends ComputationSQLExpression {
        /**
         * Construct the SQL expression.
         * 
         * @param expressions it is used to check the number of provided arguments. 
         * @throws KAON2Exception when the number of arguments differs from 2.
         */
        public Div(SQLExpression[] expressions) throws KAON2Exception {
            super(expressions);
        }
        
        public String getOperator() {
            return "/";
        }
    }

    /**
     * Modulo, arithmetic modulo operation which has two SQL expressions as the arguments.<br>
     * The type of the arguments has to be numeric and return type numeric (e.g. int, real).
     */ 
    public static class Mod extends ComputationSQLExpression {
        /**
         * Construct the SQL expression.
         * 
         * @param expressions it is used to check the number of provided arguments. 
         * @throws KAON2Exception when the number of arguments differs from 2.
         */
        public Mod(SQLExpression[] expressions) throws KAON2Exception {
            super(expressions);
        }
        
        public String getOperator() {
            // Spaces are included here, unlike the other symbolic operators, so "(a % b)" is
            // written with a space on each side of "%".
            return " % ";
        }
    }
    
    /**
     * Concatenation of two SQL string expressions.<br>
     * Both arguments must have the same type, which is also the return type.
     */ 
    public static class Concat extends ComputationSQLExpression {
        /**
         * Construct the SQL expression.
         * 
         * @param expressions it is used to check the number of provided arguments. 
         * @throws KAON2Exception when the number of arguments differs from 2.
         */
        public Concat(SQLExpression[] expressions) throws KAON2Exception {
            super(expressions);
        }
        
        public void writeExpression(StringBuffer buffer,DatabaseSpecifics databaseSpecifics) throws KAON2Exception {
            // This uses the JDBC escape syntax {fn CONCAT(a,b)}, leaving the translation into the
            // database's own concatenation to the JDBC driver. The inherited infix form is not
            // used.
            buffer.append("{fn CONCAT(");
            m_argument1.writeExpression(buffer,databaseSpecifics);
            buffer.append(',');
            m_argument2.writeExpression(buffer,databaseSpecifics);
            buffer.append(")}");
        }

        /**
         * writeExpression above does not use this value. It still enters hashCode through
         * BinaryInfixSQLExpression.
         */
        public String getOperator() {
            return "+";
        }
    }
}
