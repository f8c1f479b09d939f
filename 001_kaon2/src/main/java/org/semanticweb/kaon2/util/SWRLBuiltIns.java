package org.semanticweb.kaon2.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.logic.Constant;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.NonOWLPredicate;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Term;

/**
 * Responsible for converting to and from SWRL built-ins and "internal" built-ins of KAON2.
 */
public class SWRLBuiltIns {
    /**
     * Maps SWRL built-in predicates to built-in descriptors.
     */
    protected static final Map<String,BuiltIn> s_builtInsBySWRLPredicate=new HashMap<String,BuiltIn>();

    /**
     * Maps KAON2 function names to evaluation built-in descriptors.
     */
    protected static final Map<String,FunctionEvaluate> s_evaluateBuiltInsByKAON2Function=new HashMap<String,FunctionEvaluate>();

    /**
     * Maps KAON2 function names to condition built-in descriptors.
     */
    protected static final Map<String,FunctionIfTrue> s_ifTrueBuiltInsByKAON2Function=new HashMap<String,FunctionIfTrue>();

    static {
        // Relational built-ins.
        register(new BinaryInfixIfTrue("http://www.w3.org/2003/11/swrlb#equal","=="));
        register(new BinaryInfixIfTrue("http://www.w3.org/2003/11/swrlb#notEqual","!="));
        register(new BinaryInfixIfTrue("http://www.w3.org/2003/11/swrlb#lessThan","<"));
        register(new BinaryInfixIfTrue("http://www.w3.org/2003/11/swrlb#lessThanOrEqual","<="));
        register(new BinaryInfixIfTrue("http://www.w3.org/2003/11/swrlb#greaterThan",">"));
        register(new BinaryInfixIfTrue("http://www.w3.org/2003/11/swrlb#greaterThanOrEqual",">="));
        
        // Mathematical built-ins.
        register(new FunctionEvaluate("http://www.w3.org/2003/11/swrlb#add","sum"));
        register(new FunctionEvaluate("http://www.w3.org/2003/11/swrlb#subtract","sub"));
        register(new FunctionEvaluate("http://www.w3.org/2003/11/swrlb#multiply","mul"));
        register(new FunctionEvaluate("http://www.w3.org/2003/11/swrlb#divide","div"));
        register(new FunctionEvaluate("http://www.w3.org/2003/11/swrlb#integerDivide","idiv"));
        register(new FunctionEvaluate("http://www.w3.org/2003/11/swrlb#mod","mod"));
        register(new FunctionEvaluate("http://www.w3.org/2003/11/swrlb#pow","pow"));
        register(new FunctionEvaluate("http://www.w3.org/2003/11/swrlb#unaryMinus","unaryminus"));
        register(new FunctionEvaluate("http://www.w3.org/2003/11/swrlb#unaryPlus","unaryplus"));
        register(new FunctionEvaluate("http://www.w3.org/2003/11/swrlb#abs","abs"));
        register(new FunctionEvaluate("http://www.w3.org/2003/11/swrlb#floor","floor"));
        register(new FunctionEvaluate("http://www.w3.org/2003/11/swrlb#ceiling","ceiling"));
        register(new FunctionEvaluate("http://www.w3.org/2003/11/swrlb#round","round"));
        register(new FunctionEvaluate("http://www.w3.org/2003/11/swrlb#sin","sin"));
        register(new FunctionEvaluate("http://www.w3.org/2003/11/swrlb#cos","cos"));
        register(new FunctionEvaluate("http://www.w3.org/2003/11/swrlb#tan","tan"));
        
        // Boolean built-ins.
        register(new FunctionEvaluate("http://www.w3.org/2003/11/swrlb#not","not"));

        // String built-ins.
        register(new FunctionIfTrue("http://www.w3.org/2003/11/swrlb#stringEqualIgnoreCase","equalsignorecase"));
        register(new FunctionEvaluate("http://www.w3.org/2003/11/swrlb#stringConcat","concat"));
        register(new FunctionEvaluate("http://www.w3.org/2003/11/swrlb#substring","substring"));
        register(new FunctionEvaluate("http://www.w3.org/2003/11/swrlb#stringLength","strlen"));
        register(new FunctionEvaluate("http://www.w3.org/2003/11/swrlb#normalizeSpace","normalize"));
        register(new FunctionEvaluate("http://www.w3.org/2003/11/swrlb#upperCase","uppercase"));
        register(new FunctionEvaluate("http://www.w3.org/2003/11/swrlb#lowerCase","lowercase"));
        register(new FunctionEvaluate("http://www.w3.org/2003/11/swrlb#translate","translate"));
        register(new FunctionIfTrue("http://www.w3.org/2003/11/swrlb#contains","contains"));
        register(new FunctionIfTrue("http://www.w3.org/2003/11/swrlb#containsIgnoreCase","containsignorecase"));
        register(new FunctionIfTrue("http://www.w3.org/2003/11/swrlb#startsWith","startsWith"));
        register(new FunctionIfTrue("http://www.w3.org/2003/11/swrlb#endsWith","endsWith"));
        register(new FunctionIfTrue("http://www.w3.org/2003/11/swrlb#matches","regex"));
        register(new FunctionEvaluate("http://www.w3.org/2003/11/swrlb#replace","replace"));
    }

    /**
     * A later registration with the same URI replaces the earlier one, since each key holds a
     * single descriptor. Infix built-ins go only into the SWRL map. Exporting them relies on the
     * fixed operator strings in convertIfTrue.
     */
    protected static void register(BinaryInfixIfTrue infixBuiltIn) {
        s_builtInsBySWRLPredicate.put(infixBuiltIn.getBuiltInURI(),infixBuiltIn);
    }
    
    /**
     * Evaluation built-ins are also indexed by function name so that convertEvaluate can find them
     * again. A repeated function name replaces the earlier descriptor for export.
     */
    protected static void register(FunctionEvaluate functionEvaluateBuiltIn) {
        s_builtInsBySWRLPredicate.put(functionEvaluateBuiltIn.getBuiltInURI(),functionEvaluateBuiltIn);
        s_evaluateBuiltInsByKAON2Function.put(functionEvaluateBuiltIn.getFunction(),functionEvaluateBuiltIn);
    }

    /**
     * Condition built-ins get their own function-name map, so a name may appear here and in the
     * evaluation map without clashing.
     */
    protected static void register(FunctionIfTrue functionIfTrueBuiltIn) {
        s_builtInsBySWRLPredicate.put(functionIfTrueBuiltIn.getBuiltInURI(),functionIfTrueBuiltIn);
        s_ifTrueBuiltInsByKAON2Function.put(functionIfTrueBuiltIn.getFunction(),functionIfTrueBuiltIn);
    }

    /**
     * Converts a SWRL built-in to an internal representation of KAON2.
     *
     * @param uri a SWRL built-in.
     * @param arguments the arguments of this built-in.
     * @return an internal representation of this built-in.
     * @throws KAON2Exception thrown if the built-in is not known or cannot be processed.
     */
    public static Predicate importLiteral(String uri,List<Term> arguments) throws KAON2Exception {
        // Look up an appropriate built-in descriptor.
        BuiltIn builtIn=s_builtInsBySWRLPredicate.get(uri);
        // The lookup is by exact string, so a URI that differs in case or namespace is rejected
        // here.
        if (builtIn==null) throw new KAON2Exception("Built-in '"+uri+"' is not supported.");
        
        // Process the built-in.
        return builtIn.process(arguments);
    }

    /**
     * Attempts to convert an internal representation of KAON2 into a SWRL built-in.
     *
     * @param literal an internal representation of a built-in.
     * @return the converted literal if this built-in can be expressed as a SWRL built-in; the original literal otherwise.
     */
    public static Literal exportLiteral(Literal literal) {
        // At first, try to convert "if true" and evaluation built-ins.
        if (literal.getArity()>0) {
            Term first=literal.getArgument(0);
            
            // Only literals whose first argument is a string constant are treated as KAON2
            // built-ins. Any other literal is returned as is.
            if (first instanceof Constant) {
                Object value=((Constant)first).getValue();
                
                if (value instanceof String) {
                    String expression=(String)value;
                    
                    // Check if the built-in is an "if true" built-in.
                    String predicateURI=((NonOWLPredicate)literal.getPredicate()).getURI();
                    
                    // The cast above assumes such literals carry a NonOWLPredicate. Every
                    // predicate other than ifTrue goes to convertEvaluate, which leaves the
                    // literal unchanged unless its expression matches a registered function.
                    if (predicateURI.equals("http://kaon2.semanticweb.org/internal#ifTrue")) {
                        // Convert a KAON2 "if true" built-in.
                        return convertIfTrue(expression,literal);
                    }
                    else {
                        // Convert a KAON2 evaluation built-in.
                        return convertEvaluate(expression,literal);
                    }
                }
            }
        }
        
        // Otherwise, return the literal unchanged.
        return literal;
    }
    
    protected static Literal convertIfTrue(String expression,Literal literal) {
        // The function name is the text before the first parenthesis, e.g. "contains" in
        // "contains($1,$2)".
        int parenthesis=expression.indexOf('(');
        if (parenthesis!=-1) {
            // The expression represents a function.
            String functionName=expression.substring(0,parenthesis);
            FunctionIfTrue functionIfTrueBuiltIn=s_ifTrueBuiltInsByKAON2Function.get(functionName);
            if (functionIfTrueBuiltIn!=null) {
                // The first argument holds the expression, so the arity minus one is the operand
                // count. The expression must exactly match the canonical form. A hand-written
                // expression such as "contains($2,$1)" therefore stays unconverted.
                if (functionIfTrueBuiltIn.getExpression(literal.getArity()-1).equals(expression)) {
                    // Create an appropriate SWRL built-in.
                    Term[] newArguments=new Term[literal.getArity()-1];
                    // Shifting by one drops the expression constant and keeps the operands in
                    // order.
                    for (int index=0;index<newArguments.length;index++) newArguments[index]=literal.getArgument(index+1);
                    NonOWLPredicate predicate=KAON2Manager.factory().nonOWLPredicate(functionIfTrueBuiltIn.getBuiltInURI(),newArguments.length);
                    return KAON2Manager.factory().literal(literal.isPositive(),predicate,newArguments);
                }
            }
        }
        
        // If this point is reached, try to recognise other built-ins.
        if (literal.getArity()==3) {
            // Arity 3 means the expression constant plus two operands. The strings below must
            // match the ones built by BinaryInfixIfTrue.process character for character, including
            // the single spaces.
            String newPredicateURI=null;
            if ("$1 == $2".equals(expression))
                newPredicateURI="http://www.w3.org/2003/11/swrlb#equal";
            else if ("$1 != $2".equals(expression))
                newPredicateURI="http://www.w3.org/2003/11/swrlb#notEqual";
            else if ("$1 < $2".equals(expression))
                newPredicateURI="http://www.w3.org/2003/11/swrlb#lessThan";
            else if ("$1 <= $2".equals(expression))
                newPredicateURI="http://www.w3.org/2003/11/swrlb#lessThanOrEqual";
            else if ("$1 > $2".equals(expression))
                newPredicateURI="http://www.w3.org/2003/11/swrlb#greaterThan";
            else if ("$1 >= $2".equals(expression))
                newPredicateURI="http://www.w3.org/2003/11/swrlb#greaterThanOrEqual";
            
            if (newPredicateURI!=null) {
                NonOWLPredicate predicate=KAON2Manager.factory().nonOWLPredicate(newPredicateURI,2);
                Term[] newArguments=new Term[2];
                // Argument 0 is the expression, so only the two operands are carried over.
                newArguments[0]=literal.getArgument(1);
                newArguments[1]=literal.getArgument(2);
                return KAON2Manager.factory().literal(literal.isPositive(),predicate,newArguments);
            }
        }
        
        // If all else fails, return the original built-in.
        return literal;
    }
    
    protected static Literal convertEvaluate(String expression,Literal literal) {
        int parenthesis=expression.indexOf('(');
        if (parenthesis!=-1) {
            // The expression represents a function.
            String functionName=expression.substring(0,parenthesis);
            FunctionEvaluate functionEvaluateBuiltIn=s_evaluateBuiltInsByKAON2Function.get(functionName);
            if (functionEvaluateBuiltIn!=null) {
                // The arity minus two excludes the expression constant at the front and the result
                // at the end. For ["sum($1,$2)",?a,?b,?r] the arity is 4 and the canonical form is
                // "sum($1,$2)". The SWRL literal becomes add(?r,?a,?b).
                if (functionEvaluateBuiltIn.getExpression(literal.getArity()-2).equals(expression)) {
                    // Create an appropriate SWRL built-in; the result argument moves to the front.
                    Term[] newArguments=new Term[literal.getArity()-1];
                    // SWRL places the result first, whereas KAON2 keeps it last.
                    newArguments[0]=literal.getArgument(literal.getArity()-1);
                    // Arguments 1 to arity-2 are the operands. They land at positions 1 onward in
                    // the same order.
                    for (int index=1;index<newArguments.length;index++) newArguments[index]=literal.getArgument(index);
                    NonOWLPredicate predicate=KAON2Manager.factory().nonOWLPredicate(functionEvaluateBuiltIn.getBuiltInURI(),newArguments.length);
                    return KAON2Manager.factory().literal(literal.isPositive(),predicate,newArguments);
                }
            }
        }
        
        // If this point is reached, return the original built-in.
        return literal;
    }

    /**
     * Represents a built-in descriptor.
     */
    protected static interface BuiltIn {
        /**
         * @return the SWRL predicate representing this built-in.
         */
        public String getBuiltInURI();

        /**
         * Converts a SWRL built-in to an internal representation of KAON2.
         *
         * @param arguments the arguments of this built-in.
         * @return an internal representation of this built-in.
         * @throws KAON2Exception thrown if the built-in cannot be processed.
         */
        public Predicate process(List<Term> arguments) throws KAON2Exception;
    }

    /**
     * Represents a built-in that describes binary infix operations.
     */  
    protected static class BinaryInfixIfTrue implements BuiltIn {
        /**
         * The SWRL representation of this built-in.
         */
        protected final String m_builtInURI;

        /**
         * The infix operator of this built-in.
         */
        protected final String m_infixOperator;

        /**
         * Constructs a built-in.
         *
         * @param builtInURI the SWRL representation of this built-in.
         * @param infixOperator the infix representation of this built-in.
         */
        public BinaryInfixIfTrue(String builtInURI,String infixOperator) {
            m_builtInURI=builtInURI;
            m_infixOperator=infixOperator;
        }

        /**
         * @see org.semanticweb.kaon2.util.SWRLBuiltIns.BuiltIn#getBuiltInURI()
         */
        public String getBuiltInURI() {
            return m_builtInURI;
        }

        /**
         * @see org.semanticweb.kaon2.util.SWRLBuiltIns.BuiltIn#process(java.util.List)
         */
        public Predicate process(List<Term> arguments) {
            // Prepend the infix expression and map this to KAON2's "if true" predicate.
            arguments.add(0,KAON2Manager.factory().constant("$1 "+m_infixOperator+" $2"));
            // The list passed in is modified in place, so it becomes the argument list for the
            // returned predicate. The predicate's arity counts the new expression constant. No
            // arity check is made here and any count is accepted, but convertIfTrue turns only
            // three-argument forms back into SWRL.
            return KAON2Manager.factory().ifTrue(arguments.size());
        }
    }

    /**
     * Represents a built-in that describes SWRL functions for evaluation.
     */  
    protected static class FunctionEvaluate implements BuiltIn {
        /**
         * The SWRL representation of this built-in.
         */
        protected final String m_builtInURI;

        /**
         * The name of the function described by this built-in.
         */
        protected final String m_function;

        /**
         * Constructs a built-in descriptor.
         *
         * @param builtInURI the URI of the SWRL built-in.
         * @param function the name of the function described by this built-in.
         */
        public FunctionEvaluate(String builtInURI,String function) {
            m_builtInURI=builtInURI;
            m_function=function;
        }

        /**
         * @see org.semanticweb.kaon2.util.SWRLBuiltIns.BuiltIn#getBuiltInURI()
         */
        public String getBuiltInURI() {
            return m_builtInURI;
        }

        /**
         * @return the name of the function described by this built-in descriptor.
         */
        public String getFunction() {
            return m_function;
        }

        /**
         * Generates a KAON2 mathematical expression corresponding to the given number of arguments.
         *
         * @param numberOfArguments the number of arguments taken by the given mathematical expression.
         * @return the corresponding KAON2 mathematical expression.
         */
        public String getExpression(int numberOfArguments) {
            StringBuffer result=new StringBuffer();
            result.append(m_function);
            result.append('(');
            // Placeholders are numbered from 1. For 3 the result is "substring($1,$2,$3)", and for
            // 0 or less it is just "name()". convertEvaluate compares against this exact text.
            for (int index=1;index<=numberOfArguments;index++) {
                if (index!=1) result.append(',');
                result.append('$');
                result.append(index);
            }
            result.append(')');
            return result.toString();
        }

        /**
         * @see org.semanticweb.kaon2.util.SWRLBuiltIns.BuiltIn#process(java.util.List)
         */
        public Predicate process(List<Term> arguments) throws KAON2Exception {
            // Move the result argument to the end.
            if (arguments.isEmpty()) throw new KAON2Exception("Computation built-in is invoked without a result argument.");
            else arguments.add(arguments.remove(0));

            // Hand the rest of the arguments to KAON2.
            String expression=getExpression(arguments.size()-1);
            // The result has already been moved to the end, so the operand count is the size minus
            // one. For example, swrlb:add(?r,?a,?b) first becomes [?a,?b,?r] and then
            // ["sum($1,$2)",?a,?b,?r], with an evaluate predicate of arity 4. A lone result
            // argument gives "sum()".
            arguments.add(0,KAON2Manager.factory().constant(expression));
            // The caller's list is changed in place and now matches this predicate's arity.
            return KAON2Manager.factory().evaluate(arguments.size());
        }
    }

    /**
     * Represents a built-in that describes SWRL functions used as boolean conditions.
     */  
    protected static class FunctionIfTrue implements BuiltIn {
        /**
         * The SWRL representation of this built-in.
         */
        protected final String m_builtInURI;

        /**
         * The name of the function described by this built-in.
         */
        protected final String m_function;

        /**
         * Constructs a built-in descriptor.
         *
         * @param builtInURI the URI of the SWRL built-in.
         * @param function the name of the function described by this built-in.
         */
        public FunctionIfTrue(String builtInURI,String function) {
            m_builtInURI=builtInURI;
            m_function=function;
        }

        /**
         * @see org.semanticweb.kaon2.util.SWRLBuiltIns.BuiltIn#getBuiltInURI()
         */
        public String getBuiltInURI() {
            return m_builtInURI;
        }

        /**
         * @return the name of the function described by this built-in descriptor.
         */
        public String getFunction() {
            return m_function;
        }

        /**
         * Generates a KAON2 boolean expression corresponding to the given number of arguments.
         *
         * @param numberOfArguments the number of arguments taken by the given boolean expression.
         * @return the corresponding KAON2 boolean expression.
         */
        public String getExpression(int numberOfArguments) {
            StringBuffer result=new StringBuffer();
            result.append(m_function);
            result.append('(');
            // Numbering works as in FunctionEvaluate.getExpression. convertIfTrue relies on this
            // exact output to recognise its own conversions.
            for (int index=1;index<=numberOfArguments;index++) {
                if (index!=1) result.append(',');
                result.append('$');
                result.append(index);
            }
            result.append(')');
            return result.toString();
        }

        /**
         * @see org.semanticweb.kaon2.util.SWRLBuiltIns.BuiltIn#process(java.util.List)
         */
        public Predicate process(List<Term> arguments) throws KAON2Exception {
            // Reject an empty argument list.
            if (arguments.isEmpty()) throw new KAON2Exception("Computation built-in is invoked without a result argument.");

            // Hand the arguments to KAON2.
            String expression=getExpression(arguments.size());
            // No result argument is split off here, because every argument is an operand. For
            // example, stringEqualIgnoreCase(?x,?y) becomes ["equalsignorecase($1,$2)",?x,?y] with
            // an ifTrue predicate of arity 3.
            arguments.add(0,KAON2Manager.factory().constant(expression));
            // As with the other descriptors, the caller's list is modified in place and now
            // matches this predicate's arity.
            return KAON2Manager.factory().ifTrue(arguments.size());
        }
    }
}
