/*
 * Turns the expression strings of built-in literals into trees of evaluators and evaluates them
 * over argument arrays. A recursive-descent Parser reads the text and builds each operator or call
 * through createFunctionEvaluator, which looks the name up in a static registry of constructors
 * filled by the static block and by registerBuiltinFunction. Names registered only as dummies
 * compile to evaluators that fail when run. Each ExpressionManager instance caches compiled
 * evaluators by expression text. At evaluation time a FunctionEvaluator evaluates its arguments
 * first and passes their values to compute, which uses shared helpers to widen mixed numeric
 * types.
 */
package org.semanticweb.kaon2.datalog.builtins;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.extensionapi.builtins.ExpressionEvaluator;

/**
 * Compiles the expressions of the <code>kaon2:evaluate</code> and <code>kaon2:ifTrue</code> built-ins into evaluators.
 * <p>
 * An expression refers to the arguments of the built-in literal by <code>$1</code>, <code>$2</code>, ... (the argument 0
 * is the expression itself). It may contain numbers, strings in quotes, <code>true</code>, <code>false</code>, the
 * comparisons <code>== != &lt; &lt;= &gt; &gt;=</code>, the arithmetic operators <code>+ - * / %</code>, the boolean
 * operators <code>&amp;&amp; || !</code>, parentheses and calls of named functions, such as <code>sum($1,$2)</code>.
 * Each operator is a call of a function: <code>==</code> is <code>equal</code>, <code>+</code> is <code>sum</code> and so on.
 */
public class ExpressionManager {
	/**
	 * Maps each function name to the constructor that takes ExpressionEvaluator[]. Names are
	 * matched case-sensitively, so startsWith must be written exactly so. All three static tables
	 * are read and written only while holding the lock of this map.
	 */
	protected static final Map<String,Constructor<? extends ExpressionEvaluator>> s_functions=new HashMap<String,Constructor<? extends ExpressionEvaluator>>();
	/**
	 * Reverse table from evaluator class to function name, used in error messages. If one class is
	 * registered under two names, the later name wins.
	 */
	protected static final Map<Class<?>,String> s_functionNames=new HashMap<Class<?>,String>();
	/**
	 * Names the parser accepts without an implementation; registerBuiltinFunction removes a name
	 * from here so that a real implementation takes over.
	 */
	protected static final Set<String> s_dummyFunctions=new HashSet<String>();
	static {
		// Each class is checked at registration for a public constructor taking
		// ExpressionEvaluator[]. A missing constructor therefore fails class initialization, not
		// the first expression that uses the function.
		registerBuiltinFunction("equal",Equal.class);
		registerBuiltinFunction("notequal",NotEqual.class);
		registerBuiltinFunction("greaterthan",GreaterThan.class);
		registerBuiltinFunction("greaterthanorequal",GreaterThanOrEqual.class);
		registerBuiltinFunction("lessthan",LessThan.class);
		registerBuiltinFunction("lessthanorequal",LessThanOrEqual.class);
		registerBuiltinFunction("and",And.class);
		registerBuiltinFunction("or",Or.class);
		registerBuiltinFunction("not",Not.class);
		registerBuiltinFunction("unaryminus",UnaryMinus.class);
		registerBuiltinFunction("unaryplus",UnaryPlus.class);
		registerBuiltinFunction("sum",Sum.class);
		registerBuiltinFunction("sub",Sub.class);
		registerBuiltinFunction("mul",Mul.class);
		registerBuiltinFunction("div",Div.class);
		registerBuiltinFunction("idiv",IDiv.class);
		registerBuiltinFunction("mod",Mod.class);
		registerBuiltinFunction("pow",Pow.class);
		registerBuiltinFunction("abs",Abs.class);
		registerBuiltinFunction("floor",Floor.class);
		registerBuiltinFunction("ceiling",Ceiling.class);
		registerBuiltinFunction("round",Round.class);
		registerBuiltinFunction("sin",Sin.class);
		registerBuiltinFunction("cos",Cos.class);
		registerBuiltinFunction("tan",Tan.class);
		registerBuiltinFunction("concat",Concat.class);
		registerBuiltinFunction("substring",Substring.class);
		registerBuiltinFunction("strlen",StrLen.class);
		registerBuiltinFunction("normalize",Normalize.class);
		registerBuiltinFunction("uppercase",UpperCase.class);
		registerBuiltinFunction("lowercase",LowerCase.class);
		registerBuiltinFunction("translate",Translate.class);
		registerBuiltinFunction("regex",Regex.class);
		registerBuiltinFunction("replace",Replace.class);
		registerBuiltinFunction("equalsignorecase",EqualsIgnoreCase.class);
		registerBuiltinFunction("contains",Contains.class);
		registerBuiltinFunction("containsignorecase",ContainsIgnoreCase.class);
		registerBuiltinFunction("startsWith",StartsWith.class);
		registerBuiltinFunction("endsWith",EndsWith.class);
	}

	/** The expressions compiled by this manager. */
	protected final Map<String,ExpressionEvaluator> m_evaluators;

	public ExpressionManager() {
		m_evaluators=new HashMap<String,ExpressionEvaluator>();
	}

	/**
	 * Returns the evaluator of the given expression, compiling it if needed.
	 */
	public ExpressionEvaluator getEvaluator(String expression) throws IOException,KAON2Exception {
		// Compilation runs while holding the lock, so concurrent requests for the same text
		// compile it once. A failing expression throws before put, so nothing is cached and the
		// next call tries again.
		synchronized (m_evaluators) {
			ExpressionEvaluator evaluator=m_evaluators.get(expression);
			if (evaluator==null) {
				evaluator=compile(expression);
				m_evaluators.put(expression,evaluator);
			}
			return evaluator;
		}
	}

	/**
	 * Compiles the given expression.
	 *
	 * @throws IOException if the expression is not well formed
	 * @throws KAON2Exception if the expression calls an unknown function
	 */
	public static ExpressionEvaluator compile(String expression) throws IOException,KAON2Exception {
		return new Parser(expression).parse();
	}

	/**
	 * Returns the name of the function that the evaluator computes, or <code>null</code> for evaluators that are not functions.
	 */
	public static String getEvaluatorFunctionName(ExpressionEvaluator evaluator) {
		// Checked before the table lookup because one DummyEvaluator class serves every dummy
		// name, so the name is kept per instance rather than per class.
		if (evaluator instanceof DummyEvaluator)
			return ((DummyEvaluator)evaluator).getFunctionName();
		synchronized (s_functions) {
			return s_functionNames.get(evaluator.getClass());
		}
	}

	/**
	 * Registers a built-in function (or overwrites an old one). The class must have a public constructor taking the
	 * evaluators of the arguments as <code>ExpressionEvaluator[]</code>.
	 */
	public static <T extends ExpressionEvaluator> void registerBuiltinFunction(String functionName,Class<T> evaluatorClass) {
		Constructor<T> constructor;
		try {
			// Looked up once at registration, so each later call only invokes the stored
			// constructor.
			constructor=evaluatorClass.getConstructor(ExpressionEvaluator[].class);
		}
		catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("Class '"+evaluatorClass.getName()+"' has no public constructor taking an ExpressionEvaluator[] argument.",e);
		}
		synchronized (s_functions) {
			s_functions.put(functionName,constructor);
			s_functionNames.put(evaluatorClass,functionName);
			s_dummyFunctions.remove(functionName);
		}
	}

	/**
	 * Registers the name of a function that can be compiled, but not evaluated in memory (e.g. a function that only a database
	 * computes). A function that has an implementation is not replaced, since implementations are looked up first.
	 */
	public static void registerDummyFunction(String functionName) {
		synchronized (s_functions) {
			s_dummyFunctions.add(functionName);
		}
	}

	/** Creates the evaluator of a call of the given function. */
	protected static ExpressionEvaluator createFunctionEvaluator(String functionName,ExpressionEvaluator[] arguments) throws KAON2Exception {
		Constructor<? extends ExpressionEvaluator> constructor;
		synchronized (s_functions) {
			// The constructor is fetched under the lock, but the instance is created after the
			// lock is released, so a slow constructor does not block other registrations or
			// lookups.
			constructor=s_functions.get(functionName);
			if (constructor==null) {
				if (s_dummyFunctions.contains(functionName))
					return new DummyEvaluator(functionName,arguments);
				throw new KAON2Exception("Function '"+functionName+"' is unknown.");
			}
		}
		try {
			// The cast to Object makes the varargs call pass the whole array as the single
			// constructor argument instead of spreading its elements as separate arguments.
			return constructor.newInstance((Object)arguments);
		}
		catch (InvocationTargetException e) {
			// A KAON2Exception thrown by the constructor is rethrown unwrapped, so the caller sees
			// its own message.
			if (e.getCause() instanceof KAON2Exception)
				throw (KAON2Exception)e.getCause();
			throw new KAON2Exception("Cannot create the evaluator of function '"+functionName+"'.",e.getCause());
		}
		catch (Exception e) {
			throw new KAON2Exception("Cannot create the evaluator of function '"+functionName+"'.",e);
		}
	}

	/**
	 * Parses the expressions.
	 */
	protected static class Parser {
		/**
		 * The parser consumes the text left to right. m_position is the index of the next unread
		 * character and also appears in error messages.
		 */
		protected final String m_expression;
		protected int m_position;

		public Parser(String expression) {
			m_expression=expression;
			m_position=0;
		}

		/**
		 * Entry point: parses the loosest level, then requires that only whitespace remains.
		 * Example: for 1<2<3 the comparison level takes only 1<2, so the leftover <3 raises
		 * Unexpected text.
		 */
		public ExpressionEvaluator parse() throws IOException,KAON2Exception {
			ExpressionEvaluator result=parseOr();
			skipWhitespace();
			if (m_position<m_expression.length())
				throw error("Unexpected text");
			return result;
		}

		/**
		 * Precedence rises from here: || first, then &&, one comparison, + and -, * / %, prefix
		 * operators, and finally primary items. The loops build left-nested calls, so a||b||c
		 * becomes or(or(a,b),c).
		 */
		protected ExpressionEvaluator parseOr() throws IOException,KAON2Exception {
			ExpressionEvaluator result=parseAnd();
			while (accept("||"))
				result=createFunctionEvaluator("or",new ExpressionEvaluator[] { result,parseAnd() });
			return result;
		}

		protected ExpressionEvaluator parseAnd() throws IOException,KAON2Exception {
			ExpressionEvaluator result=parseComparison();
			while (accept("&&"))
				result=createFunctionEvaluator("and",new ExpressionEvaluator[] { result,parseComparison() });
			return result;
		}

		/**
		 * Two-character operators are tried before their one-character prefixes; otherwise <=
		 * would be read as < followed by a stray =. At most one comparison is parsed, so
		 * comparisons do not chain.
		 */
		protected ExpressionEvaluator parseComparison() throws IOException,KAON2Exception {
			ExpressionEvaluator result=parseAdditive();
			String functionName;
			if (accept("=="))
				functionName="equal";
			else if (accept("!="))
				functionName="notequal";
			else if (accept("<="))
				functionName="lessthanorequal";
			else if (accept(">="))
				functionName="greaterthanorequal";
			else if (accept("<"))
				functionName="lessthan";
			else if (accept(">"))
				functionName="greaterthan";
			else
				return result;
			return createFunctionEvaluator(functionName,new ExpressionEvaluator[] { result,parseAdditive() });
		}

		/**
		 * Left associative: 5-2-1 becomes sub(sub(5,2),1), which is 2, not 4.
		 */
		protected ExpressionEvaluator parseAdditive() throws IOException,KAON2Exception {
			ExpressionEvaluator result=parseMultiplicative();
			while (true) {
				if (accept("+"))
					result=createFunctionEvaluator("sum",new ExpressionEvaluator[] { result,parseMultiplicative() });
				else if (accept("-"))
					result=createFunctionEvaluator("sub",new ExpressionEvaluator[] { result,parseMultiplicative() });
				else
					return result;
			}
		}

		/**
		 * Same scheme as the additive level. / maps to div, which gives a floating result, while
		 * idiv must be called by name for integer division.
		 */
		protected ExpressionEvaluator parseMultiplicative() throws IOException,KAON2Exception {
			ExpressionEvaluator result=parseUnary();
			while (true) {
				if (accept("*"))
					result=createFunctionEvaluator("mul",new ExpressionEvaluator[] { result,parseUnary() });
				else if (accept("/"))
					result=createFunctionEvaluator("div",new ExpressionEvaluator[] { result,parseUnary() });
				else if (accept("%"))
					result=createFunctionEvaluator("mod",new ExpressionEvaluator[] { result,parseUnary() });
				else
					return result;
			}
		}

		protected ExpressionEvaluator parseUnary() throws IOException,KAON2Exception {
			// Rejecting != here gives a clear error for input such as !=1; otherwise ! would be
			// read as negation and the parser would then fail on the =.
			if (accept("!="))
				throw error("Unexpected operator");
			// Prefix operators recurse, so they stack: --3 is unaryminus(unaryminus(3)). A leading
			// minus is never part of a number literal, so -5 is unaryminus(5).
			if (accept("!"))
				return createFunctionEvaluator("not",new ExpressionEvaluator[] { parseUnary() });
			if (accept("-"))
				return createFunctionEvaluator("unaryminus",new ExpressionEvaluator[] { parseUnary() });
			if (accept("+"))
				return createFunctionEvaluator("unaryplus",new ExpressionEvaluator[] { parseUnary() });
			return parsePrimary();
		}

		protected ExpressionEvaluator parsePrimary() throws IOException,KAON2Exception {
			skipWhitespace();
			if (m_position>=m_expression.length())
				throw error("Unexpected end of the expression");
			char c=m_expression.charAt(m_position);
			// Parentheses restart at the loosest level, so any expression may appear inside.
			if (c=='(') {
				m_position++;
				ExpressionEvaluator result=parseOr();
				expect(")");
				return result;
			}
			else if (c=='$') {
				// An argument reference is $ followed by digits: $2 selects index 2 of the array
				// passed to evaluate, where index 0 holds the expression itself.
				m_position++;
				int start=m_position;
				while (m_position<m_expression.length() && Character.isDigit(m_expression.charAt(m_position)))
					m_position++;
				if (start==m_position)
					throw error("Argument number expected");
				return new VariableEvaluator(Integer.parseInt(m_expression.substring(start,m_position)));
			}
			else if (c=='"' || c=='\'')
				return new ConstantEvaluator(parseString(c));
			else if (Character.isDigit(c) || c=='.')
				return new ConstantEvaluator(parseNumber());
			else if (Character.isLetter(c) || c=='_') {
				// An identifier is a function call if ( follows; otherwise only true and false are
				// accepted as bare names.
				int start=m_position;
				while (m_position<m_expression.length() && (Character.isLetterOrDigit(m_expression.charAt(m_position)) || m_expression.charAt(m_position)=='_'))
					m_position++;
				String name=m_expression.substring(start,m_position);
				if (accept("(")) {
					List<ExpressionEvaluator> arguments=new ArrayList<ExpressionEvaluator>();
					// An immediate ) means a call with no arguments; otherwise the arguments are
					// full expressions separated by commas.
					if (!accept(")")) {
						do {
							arguments.add(parseOr());
						} while (accept(","));
						expect(")");
					}
					// The number of arguments is not checked here; most functions check it when
					// evaluated, through checkArguments.
					return createFunctionEvaluator(name,arguments.toArray(new ExpressionEvaluator[arguments.size()]));
				}
				else if ("true".equals(name))
					return new ConstantEvaluator(Boolean.TRUE);
				else if ("false".equals(name))
					return new ConstantEvaluator(Boolean.FALSE);
				else
					throw error("Unknown name '"+name+"'");
			}
			else
				throw error("Unexpected character '"+c+"'");
		}

		/**
		 * Quotes may be single or double, and the string ends at the same quote character. A
		 * backslash takes the next character literally, so 'it\'s' reads as it's and \n reads as
		 * n. A backslash as the last character leaves the string unterminated.
		 */
		protected String parseString(char quote) throws IOException {
			StringBuffer buffer=new StringBuffer();
			m_position++;
			while (m_position<m_expression.length()) {
				char c=m_expression.charAt(m_position++);
				if (c==quote)
					return buffer.toString();
				if (c=='\\' && m_position<m_expression.length())
					c=m_expression.charAt(m_position++);
				buffer.append(c);
			}
			throw error("Unterminated string");
		}

		/**
		 * Scans digits, dots and exponent letters, allowing one sign right after e or E, then lets
		 * the library validate the text.
		 */
		protected Object parseNumber() throws IOException {
			int start=m_position;
			boolean isFloating=false;
			while (m_position<m_expression.length()) {
				char c=m_expression.charAt(m_position);
				if (Character.isDigit(c))
					m_position++;
				else if (c=='.' || c=='e' || c=='E') {
					isFloating=true;
					m_position++;
					if ((c=='e' || c=='E') && m_position<m_expression.length() && (m_expression.charAt(m_position)=='-' || m_expression.charAt(m_position)=='+'))
						m_position++;
				}
				else
					break;
			}
			String number=m_expression.substring(start,m_position);
			try {
				// Any dot or exponent gives a Double: 1e3 yields 1000.0 and .5 yields 0.5.
				if (isFloating)
					return Double.valueOf(number);
				BigInteger value=new BigInteger(number);
				// Integers take the smallest fitting type. 123 has bit length 7 and becomes
				// Integer, 3000000000 has bit length 32 and becomes Long, and values of 64 bits or
				// more stay BigInteger.
				if (value.bitLength()<32)
					return Integer.valueOf(value.intValue());
				else if (value.bitLength()<64)
					return Long.valueOf(value.longValue());
				else
					return value;
			}
			catch (NumberFormatException e) {
				// Resetting the position makes the error message point at the start of the bad
				// literal, such as 1.2.3.
				m_position=start;
				throw error("Malformed number '"+number+"'");
			}
		}

		protected void skipWhitespace() {
			while (m_position<m_expression.length() && Character.isWhitespace(m_expression.charAt(m_position)))
				m_position++;
		}

		protected boolean accept(String token) {
			skipWhitespace();
			// Matching is plain text, not token-based: accept("<") also succeeds on the first
			// character of <=, which is why callers try longer operators first.
			if (m_expression.startsWith(token,m_position)) {
				m_position+=token.length();
				return true;
			}
			return false;
		}

		protected void expect(String token) throws IOException {
			if (!accept(token))
				throw error("'"+token+"' expected");
		}

		protected IOException error(String message) {
			return new IOException(message+" at position "+m_position+" in the expression '"+m_expression+"'.");
		}
	}

	/**
	 * Evaluates to an argument of the built-in literal.
	 */
	public static class VariableEvaluator extends ExpressionEvaluator {
		protected final int m_index;

		public VariableEvaluator(int index) {
			m_index=index;
		}
		public int getIndex() {
			return m_index;
		}
		/**
		 * $0 is the expression itself, so the message subtracts one from the array length to give
		 * the count of real arguments. For example, $3 with an array of length 3 fails and reports
		 * 2 arguments.
		 */
		public Object evaluate(Object[] dataAtom) throws KAON2Exception {
			if (m_index>=dataAtom.length)
				throw new KAON2Exception("The expression refers to argument $"+m_index+", but the built-in has only "+(dataAtom.length-1)+" arguments.");
			return dataAtom[m_index];
		}
		/**
		 * Leaves have no sub-evaluators, and getArgument throws for any index.
		 */
		public int getNumberOfArguments() {
			return 0;
		}
		public ExpressionEvaluator getArgument(int index) {
			throw new IndexOutOfBoundsException();
		}
	}

	/**
	 * Evaluates to a constant.
	 */
	public static class ConstantEvaluator extends ExpressionEvaluator {
		protected final Object m_value;

		public ConstantEvaluator(Object value) {
			m_value=value;
		}
		public Object getValue() {
			return m_value;
		}
		public Object evaluate(Object[] dataAtom) {
			return m_value;
		}
		public int getNumberOfArguments() {
			return 0;
		}
		public ExpressionEvaluator getArgument(int index) {
			throw new IndexOutOfBoundsException();
		}
	}

	/**
	 * A call of a function known only by its name, which cannot be evaluated in memory.
	 */
	public static class DummyEvaluator extends FunctionEvaluator {
		protected final String m_functionName;

		public DummyEvaluator(String functionName,ExpressionEvaluator[] arguments) {
			super(arguments);
			m_functionName=functionName;
		}
		public String getFunctionName() {
			return m_functionName;
		}
		/**
		 * Compiles like any function, so its arguments and name can still be read through
		 * getArgument and getFunctionName, but evaluating it always throws.
		 */
		public Object evaluate(Object[] dataAtom) throws KAON2Exception {
			throw new KAON2Exception("Function '"+m_functionName+"' cannot be evaluated in memory.");
		}
		protected Object compute(Object[] values) throws KAON2Exception {
			throw new KAON2Exception("Function '"+m_functionName+"' cannot be evaluated in memory.");
		}
	}

	/**
	 * A function evaluator that evaluates all its arguments and then combines their values.
	 */
	public abstract static class FunctionEvaluator extends ExpressionEvaluator {
		protected final ExpressionEvaluator[] m_arguments;

		public FunctionEvaluator(ExpressionEvaluator[] arguments) {
			m_arguments=arguments;
		}
		public int getNumberOfArguments() {
			return m_arguments.length;
		}
		public ExpressionEvaluator getArgument(int index) {
			return m_arguments[index];
		}
		/**
		 * All arguments are evaluated before compute sees any of them; And and Or override this to
		 * stop early.
		 */
		public Object evaluate(Object[] dataAtom) throws KAON2Exception {
			Object[] values=new Object[m_arguments.length];
			for (int i=0;i<m_arguments.length;i++)
				values[i]=m_arguments[i].evaluate(dataAtom);
			return compute(values);
		}
		/**
		 * The bounds are inclusive, and the message uses the registered name of this evaluator's
		 * class.
		 */
		protected void checkArguments(Object[] values,int minimum,int maximum) throws KAON2Exception {
			if (values.length<minimum || values.length>maximum)
				throw new KAON2Exception("Function '"+getEvaluatorFunctionName(this)+"' is called with "+values.length+" arguments.");
		}
		protected abstract Object compute(Object[] values) throws KAON2Exception;
	}

	// Value helpers

	protected static final int INTEGER=0;
	/**
	 * Number kinds are ordered from narrowest to widest, and binary operations take the larger of
	 * the two kinds. So an Integer with a Long computes as LONG, and any Float or Double with an
	 * integer computes as floating point. Byte and Short count as INTEGER.
	 */
	protected static final int LONG=1;
	protected static final int BIG_INTEGER=2;
	protected static final int FLOAT=3;
	protected static final int DOUBLE=4;
	protected static final int BIG_DECIMAL=5;

	/**
	 * Also serves as a check that a value is numeric: other values, including null and Number
	 * subclasses not listed, throw.
	 */
	protected static int getNumberKind(Object value) throws KAON2Exception {
		if (value instanceof Integer || value instanceof Short || value instanceof Byte)
			return INTEGER;
		else if (value instanceof Long)
			return LONG;
		else if (value instanceof BigInteger)
			return BIG_INTEGER;
		else if (value instanceof Float)
			return FLOAT;
		else if (value instanceof Double)
			return DOUBLE;
		else if (value instanceof BigDecimal)
			return BIG_DECIMAL;
		else
			throw new KAON2Exception("Value '"+value+"' is not a number.");
	}

	protected static BigInteger toBigInteger(Object value) {
		if (value instanceof BigInteger)
			return (BigInteger)value;
		// In the callers shown this is reached only for Integer, Long, Short or Byte, whose long
		// value is exact.
		return BigInteger.valueOf(((Number)value).longValue());
	}

	protected static BigDecimal toBigDecimal(Object value) {
		if (value instanceof BigDecimal)
			return (BigDecimal)value;
		if (value instanceof BigInteger)
			return new BigDecimal((BigInteger)value);
		// new BigDecimal(double) keeps the exact binary value, so 0.1 becomes
		// 0.1000000000000000055511151231257827... rather than 0.1.
		if (value instanceof Float || value instanceof Double)
			return new BigDecimal(((Number)value).doubleValue());
		return BigDecimal.valueOf(((Number)value).longValue());
	}

	/** Converts an integral result to the number kind of the arguments. */
	protected static Object toKind(BigInteger value,int kind) {
		// INTEGER results stay Integer while they fit in 32 bits, INTEGER and LONG results become
		// Long while they fit in 64 bits, and anything else stays BigInteger. Example:
		// 2147483647+1 gives 2147483648, whose bit length is 32, so it becomes a Long instead of
		// wrapping round. A BIG_INTEGER result stays BigInteger however small it is.
		if (kind==INTEGER && value.bitLength()<32)
			return Integer.valueOf(value.intValue());
		else if (kind<=LONG && value.bitLength()<64)
			return Long.valueOf(value.longValue());
		else
			return value;
	}

	protected static final int ADD=0;
	protected static final int SUBTRACT=1;
	protected static final int MULTIPLY=2;
	protected static final int REMAINDER=3;

	/**
	 * Dispatches on the wider kind. Floating kinds compute in double and narrow back to Float only
	 * when neither operand is Double or wider. Integral kinds compute exactly in BigInteger, so no
	 * overflow occurs.
	 */
	protected static Object arithmetic(int operation,Object value1,Object value2) throws KAON2Exception {
		int kind=Math.max(getNumberKind(value1),getNumberKind(value2));
		switch (kind) {
		case FLOAT:
		case DOUBLE: {
			double a=((Number)value1).doubleValue();
			double b=((Number)value2).doubleValue();
			double result;
			switch (operation) {
			case ADD: result=a+b; break;
			case SUBTRACT: result=a-b; break;
			case MULTIPLY: result=a*b; break;
			// A double remainder by zero is NaN, as Java defines for %, and raises no exception.
			default: result=a%b; break;
			}
			if (kind==FLOAT)
				return Float.valueOf((float)result);
			return Double.valueOf(result);
		}
		// If one operand is a BigDecimal, the other is converted exactly, including a double.
		case BIG_DECIMAL: {
			BigDecimal a=toBigDecimal(value1);
			BigDecimal b=toBigDecimal(value2);
			switch (operation) {
			case ADD: return a.add(b);
			case SUBTRACT: return a.subtract(b);
			case MULTIPLY: return a.multiply(b);
			default:
				if (b.signum()==0)
					throw new KAON2Exception("Division by zero.");
				// The remainder takes the sign of the dividend, e.g. -7.5 mod 2 is -1.5.
				return a.remainder(b);
			}
		}
		default: {
			BigInteger a=toBigInteger(value1);
			BigInteger b=toBigInteger(value2);
			BigInteger result;
			switch (operation) {
			case ADD: result=a.add(b); break;
			case SUBTRACT: result=a.subtract(b); break;
			case MULTIPLY: result=a.multiply(b); break;
			default:
				if (b.signum()==0)
					throw new KAON2Exception("Division by zero.");
				// Same sign rule: -7 mod 3 gives -1.
				result=a.remainder(b);
				break;
			}
			return toKind(result,kind);
		}
		}
	}

	/**
	 * Numbers compare by value across types. Other values compare only when both are non-null, of
	 * the same class and Comparable, such as two strings; any other pairing throws.
	 */
	protected static int compareValues(Object value1,Object value2) throws KAON2Exception {
		if (value1 instanceof Number && value2 instanceof Number) {
			int kind=Math.max(getNumberKind(value1),getNumberKind(value2));
			switch (kind) {
			case INTEGER:
			case LONG:
				// Widening to long is exact for the INTEGER and LONG kinds.
				long a=((Number)value1).longValue();
				long b=((Number)value2).longValue();
				return a<b ? -1 : (a==b ? 0 : 1);
			case BIG_INTEGER:
				return toBigInteger(value1).compareTo(toBigInteger(value2));
			case FLOAT:
			case DOUBLE:
				// Double.compare places NaN above every other value and treats -0.0 as less than
				// 0.0.
				return Double.compare(((Number)value1).doubleValue(),((Number)value2).doubleValue());
			default:
				// BigDecimal.compareTo ignores scale, so 1.0 and 1.00 compare as equal.
				return toBigDecimal(value1).compareTo(toBigDecimal(value2));
			}
		}
		if (value1!=null && value2!=null && value1.getClass()==value2.getClass() && value1 instanceof Comparable) {
			@SuppressWarnings("unchecked")
			Comparable<Object> comparable=(Comparable<Object>)value1;
			return comparable.compareTo(value2);
		}
		throw new KAON2Exception("Values '"+value1+"' and '"+value2+"' cannot be compared.");
	}

	protected static boolean valuesEqual(Object value1,Object value2) throws KAON2Exception {
		// Numbers are equal by value regardless of type, so 1 equals 1.0 (both compared as
		// doubles). Other values use equals, so the string "1" and the number 1 are unequal
		// without an error, and two nulls are equal.
		if (value1 instanceof Number && value2 instanceof Number)
			return compareValues(value1,value2)==0;
		return value1==value2 || (value1!=null && value1.equals(value2));
	}

	/**
	 * No conversion from strings or numbers: only Boolean values count.
	 */
	protected static boolean toBoolean(Object value) throws KAON2Exception {
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		throw new KAON2Exception("Value '"+value+"' is not a boolean.");
	}

	/**
	 * Any non-null value is accepted and rendered by its toString, so numbers can serve as
	 * strings; for example, 1.5 becomes "1.5".
	 */
	protected static String toString(Object value) throws KAON2Exception {
		if (value==null)
			throw new KAON2Exception("A string is expected instead of null.");
		return value.toString();
	}

	protected static int toInt(Object value) throws KAON2Exception {
		getNumberKind(value);
		// Rounds to the nearest integer with halves going up: 2.5 gives 3 and 2.4 gives 2.
		return (int)Math.round(((Number)value).doubleValue());
	}

	// Comparisons

	public static class Equal extends FunctionEvaluator {
		public Equal(ExpressionEvaluator[] arguments) { super(arguments); }
		protected Object compute(Object[] values) throws KAON2Exception {
			checkArguments(values,2,2);
			// Unlike ordering, equality never throws for mismatched types; it simply yields false.
			return Boolean.valueOf(valuesEqual(values[0],values[1]));
		}
	}

	public static class NotEqual extends FunctionEvaluator {
		public NotEqual(ExpressionEvaluator[] arguments) { super(arguments); }
		protected Object compute(Object[] values) throws KAON2Exception {
			checkArguments(values,2,2);
			return Boolean.valueOf(!valuesEqual(values[0],values[1]));
		}
	}

	/**
	 * Ordering uses compareValues, so 2 > 1.5 compares as doubles and "b" > "a" compares strings.
	 * Mixing a string and a number throws.
	 */
	public static class GreaterThan extends FunctionEvaluator {
		public GreaterThan(ExpressionEvaluator[] arguments) { super(arguments); }
		protected Object compute(Object[] values) throws KAON2Exception {
			checkArguments(values,2,2);
			return Boolean.valueOf(compareValues(values[0],values[1])>0);
		}
	}

	public static class GreaterThanOrEqual extends FunctionEvaluator {
		public GreaterThanOrEqual(ExpressionEvaluator[] arguments) { super(arguments); }
		protected Object compute(Object[] values) throws KAON2Exception {
			checkArguments(values,2,2);
			return Boolean.valueOf(compareValues(values[0],values[1])>=0);
		}
	}

	public static class LessThan extends FunctionEvaluator {
		public LessThan(ExpressionEvaluator[] arguments) { super(arguments); }
		protected Object compute(Object[] values) throws KAON2Exception {
			checkArguments(values,2,2);
			return Boolean.valueOf(compareValues(values[0],values[1])<0);
		}
	}

	public static class LessThanOrEqual extends FunctionEvaluator {
		public LessThanOrEqual(ExpressionEvaluator[] arguments) { super(arguments); }
		protected Object compute(Object[] values) throws KAON2Exception {
			checkArguments(values,2,2);
			return Boolean.valueOf(compareValues(values[0],values[1])<=0);
		}
	}

	// Boolean operators

	public static class And extends FunctionEvaluator {
		public And(ExpressionEvaluator[] arguments) { super(arguments); }
		/**
		 * Short-circuits: arguments are evaluated one at a time, and evaluation stops at the first
		 * false, so in false && $9 the reference $9 is never resolved. Every value examined must
		 * be a Boolean. With no arguments the result is true.
		 */
		public Object evaluate(Object[] dataAtom) throws KAON2Exception {
			for (int i=0;i<m_arguments.length;i++)
				if (!toBoolean(m_arguments[i].evaluate(dataAtom)))
					return Boolean.FALSE;
			return Boolean.TRUE;
		}
		/**
		 * Used when the values are already computed; the same rule applies without the
		 * short-circuit over evaluation.
		 */
		protected Object compute(Object[] values) throws KAON2Exception {
			for (int i=0;i<values.length;i++)
				if (!toBoolean(values[i]))
					return Boolean.FALSE;
			return Boolean.TRUE;
		}
	}

	public static class Or extends FunctionEvaluator {
		public Or(ExpressionEvaluator[] arguments) { super(arguments); }
		/**
		 * Stops at the first true, so true || $9 never looks up $9. With no arguments the result
		 * is false.
		 */
		public Object evaluate(Object[] dataAtom) throws KAON2Exception {
			for (int i=0;i<m_arguments.length;i++)
				if (toBoolean(m_arguments[i].evaluate(dataAtom)))
					return Boolean.TRUE;
			return Boolean.FALSE;
		}
		protected Object compute(Object[] values) throws KAON2Exception {
			for (int i=0;i<values.length;i++)
				if (toBoolean(values[i]))
					return Boolean.TRUE;
			return Boolean.FALSE;
		}
	}

	public static class Not extends FunctionEvaluator {
		public Not(ExpressionEvaluator[] arguments) { super(arguments); }
		protected Object compute(Object[] values) throws KAON2Exception {
			checkArguments(values,1,1);
			return Boolean.valueOf(!toBoolean(values[0]));
		}
	}

	// Arithmetic

	public static class UnaryMinus extends FunctionEvaluator {
		public UnaryMinus(ExpressionEvaluator[] arguments) { super(arguments); }
		protected Object compute(Object[] values) throws KAON2Exception {
			checkArguments(values,1,1);
			// Computed as 0 minus the value, so the result widens as subtraction does: negating
			// Integer.MIN_VALUE gives the Long 2147483648 instead of overflowing.
			return arithmetic(SUBTRACT,Integer.valueOf(0),values[0]);
		}
	}

	public static class UnaryPlus extends FunctionEvaluator {
		public UnaryPlus(ExpressionEvaluator[] arguments) { super(arguments); }
		protected Object compute(Object[] values) throws KAON2Exception {
			checkArguments(values,1,1);
			// Only checks that the value is a number; the value itself is returned unchanged.
			getNumberKind(values[0]);
			return values[0];
		}
	}

	public static class Sum extends FunctionEvaluator {
		public Sum(ExpressionEvaluator[] arguments) { super(arguments); }
		protected Object compute(Object[] values) throws KAON2Exception {
			// Takes one or more arguments and folds from the left. The first value is checked on
			// its own, so sum("a") fails even though no addition takes place. Example: sum(1,2.5)
			// widens to DOUBLE and gives 3.5.
			checkArguments(values,1,Integer.MAX_VALUE);
			Object result=values[0];
			getNumberKind(result);
			for (int i=1;i<values.length;i++)
				result=arithmetic(ADD,result,values[i]);
			return result;
		}
	}

	public static class Sub extends FunctionEvaluator {
		public Sub(ExpressionEvaluator[] arguments) { super(arguments); }
		protected Object compute(Object[] values) throws KAON2Exception {
			checkArguments(values,2,2);
			return arithmetic(SUBTRACT,values[0],values[1]);
		}
	}

	public static class Mul extends FunctionEvaluator {
		public Mul(ExpressionEvaluator[] arguments) { super(arguments); }
		protected Object compute(Object[] values) throws KAON2Exception {
			// Same fold as sum, with multiplication; mul(3) returns 3.
			checkArguments(values,1,Integer.MAX_VALUE);
			Object result=values[0];
			getNumberKind(result);
			for (int i=1;i<values.length;i++)
				result=arithmetic(MULTIPLY,result,values[i]);
			return result;
		}
	}

	/** Division; integers are divided into a <code>Double</code>. */
	public static class Div extends FunctionEvaluator {
		public Div(ExpressionEvaluator[] arguments) { super(arguments); }
		protected Object compute(Object[] values) throws KAON2Exception {
			checkArguments(values,2,2);
			int kind=Math.max(getNumberKind(values[0]),getNumberKind(values[1]));
			// A BigDecimal operand divides with 34 significant digits (DECIMAL128), so 1 divided
			// by the BigDecimal 3 gives 0.3333333333333333333333333333333333.
			if (kind==BIG_DECIMAL) {
				BigDecimal divisor=toBigDecimal(values[1]);
				if (divisor.signum()==0)
					throw new KAON2Exception("Division by zero.");
				return toBigDecimal(values[0]).divide(divisor,MathContext.DECIMAL128);
			}
			// Other kinds divide as doubles, so 7/2 gives 3.5 rather than 3. A zero divisor raises
			// an error only for integral kinds; with a Double operand, 1/0.0 yields Infinity.
			double result=((Number)values[0]).doubleValue()/((Number)values[1]).doubleValue();
			if (kind==FLOAT)
				return Float.valueOf((float)result);
			if (kind!=DOUBLE && ((Number)values[1]).doubleValue()==0.0)
				throw new KAON2Exception("Division by zero.");
			return Double.valueOf(result);
		}
	}

	/** Integer division, truncating towards zero. */
	public static class IDiv extends FunctionEvaluator {
		public IDiv(ExpressionEvaluator[] arguments) { super(arguments); }
		protected Object compute(Object[] values) throws KAON2Exception {
			checkArguments(values,2,2);
			int kind=Math.max(getNumberKind(values[0]),getNumberKind(values[1]));
			// Integral operands divide exactly in BigInteger, truncating toward zero (for example,
			// -7 idiv 2 gives -3), and toKind keeps their kind.
			if (kind<=BIG_INTEGER) {
				BigInteger divisor=toBigInteger(values[1]);
				if (divisor.signum()==0)
					throw new KAON2Exception("Division by zero.");
				return toKind(toBigInteger(values[0]).divide(divisor),kind);
			}
			BigDecimal divisor=toBigDecimal(values[1]);
			if (divisor.signum()==0)
				throw new KAON2Exception("Division by zero.");
			// Floating or BigDecimal operands divide to the integral part, e.g. 7.5 idiv 2 gives
			// 3. The result is a Long when it fits in 64 bits and a BigInteger otherwise.
			return toKind(toBigDecimal(values[0]).divideToIntegralValue(divisor).toBigInteger(),LONG);
		}
	}

	public static class Mod extends FunctionEvaluator {
		public Mod(ExpressionEvaluator[] arguments) { super(arguments); }
		protected Object compute(Object[] values) throws KAON2Exception {
			checkArguments(values,2,2);
			return arithmetic(REMAINDER,values[0],values[1]);
		}
	}

	public static class Pow extends FunctionEvaluator {
		public Pow(ExpressionEvaluator[] arguments) { super(arguments); }
		protected Object compute(Object[] values) throws KAON2Exception {
			checkArguments(values,2,2);
			int baseKind=getNumberKind(values[0]);
			int exponentKind=getNumberKind(values[1]);
			// Computes an exact integer power when the base is integral and the exponent is of
			// kind INTEGER or LONG between 0 and Integer.MAX_VALUE: pow(2,10) gives the Integer
			// 1024 and pow(2,40) gives the Long 1099511627776. A negative or floating exponent, a
			// BigInteger exponent or a floating base falls through to Math.pow and gives a Double;
			// for example, pow(2,-1) gives 0.5.
			if (baseKind<=BIG_INTEGER && exponentKind<=LONG && ((Number)values[1]).longValue()>=0 && ((Number)values[1]).longValue()<=Integer.MAX_VALUE)
				return toKind(toBigInteger(values[0]).pow(((Number)values[1]).intValue()),baseKind);
			return Double.valueOf(Math.pow(((Number)values[0]).doubleValue(),((Number)values[1]).doubleValue()));
		}
	}

	public static class Abs extends FunctionEvaluator {
		public Abs(ExpressionEvaluator[] arguments) { super(arguments); }
		protected Object compute(Object[] values) throws KAON2Exception {
			checkArguments(values,1,1);
			// Negates by computing 0 minus the value, so the type widens as for unaryminus. A
			// non-number fails in compareValues, since it cannot be compared with the Integer 0.
			if (compareValues(values[0],Integer.valueOf(0))<0)
				return arithmetic(SUBTRACT,Integer.valueOf(0),values[0]);
			return values[0];
		}
	}

	/** Base of the rounding functions: integers are returned unchanged. */
	protected abstract static class Rounding extends FunctionEvaluator {
		public Rounding(ExpressionEvaluator[] arguments) { super(arguments); }
		/**
		 * Integral kinds are already whole and are returned as they are. Float and Double round in
		 * double arithmetic, and BigDecimal rounds to scale 0 with the subclass's rounding mode.
		 */
		protected Object compute(Object[] values) throws KAON2Exception {
			checkArguments(values,1,1);
			int kind=getNumberKind(values[0]);
			switch (kind) {
			case FLOAT:
				return Float.valueOf((float)round(((Number)values[0]).doubleValue()));
			case DOUBLE:
				return Double.valueOf(round(((Number)values[0]).doubleValue()));
			case BIG_DECIMAL:
				return ((BigDecimal)values[0]).setScale(0,getRoundingMode());
			default:
				return values[0];
			}
		}
		protected abstract double round(double value);
		protected abstract RoundingMode getRoundingMode();
	}

	public static class Floor extends Rounding {
		public Floor(ExpressionEvaluator[] arguments) { super(arguments); }
		protected double round(double value) { return Math.floor(value); }
		protected RoundingMode getRoundingMode() { return RoundingMode.FLOOR; }
	}

	public static class Ceiling extends Rounding {
		public Ceiling(ExpressionEvaluator[] arguments) { super(arguments); }
		protected double round(double value) { return Math.ceil(value); }
		protected RoundingMode getRoundingMode() { return RoundingMode.CEILING; }
	}

	public static class Round extends Rounding {
		public Round(ExpressionEvaluator[] arguments) { super(arguments); }
		/**
		 * Rounds halves toward positive infinity in double arithmetic: 2.5 gives 3.0 and -2.5
		 * gives -2.0.
		 */
		protected double round(double value) { return Math.floor(value+0.5); }
		protected RoundingMode getRoundingMode() { return RoundingMode.HALF_UP; }
	}

	public static class Sin extends FunctionEvaluator {
		public Sin(ExpressionEvaluator[] arguments) { super(arguments); }
		protected Object compute(Object[] values) throws KAON2Exception {
			checkArguments(values,1,1);
			getNumberKind(values[0]);
			// The argument is in radians; any numeric kind is converted to double, and the result
			// is always a Double.
			return Double.valueOf(Math.sin(((Number)values[0]).doubleValue()));
		}
	}

	public static class Cos extends FunctionEvaluator {
		public Cos(ExpressionEvaluator[] arguments) { super(arguments); }
		protected Object compute(Object[] values) throws KAON2Exception {
			checkArguments(values,1,1);
			getNumberKind(values[0]);
			return Double.valueOf(Math.cos(((Number)values[0]).doubleValue()));
		}
	}

	public static class Tan extends FunctionEvaluator {
		public Tan(ExpressionEvaluator[] arguments) { super(arguments); }
		protected Object compute(Object[] values) throws KAON2Exception {
			checkArguments(values,1,1);
			getNumberKind(values[0]);
			return Double.valueOf(Math.tan(((Number)values[0]).doubleValue()));
		}
	}

	// Strings

	public static class Concat extends FunctionEvaluator {
		public Concat(ExpressionEvaluator[] arguments) { super(arguments); }
		protected Object compute(Object[] values) throws KAON2Exception {
			// Accepts any number of arguments, including none, which gives the empty string. Each
			// value is converted with toString, so a null argument fails.
			StringBuffer buffer=new StringBuffer();
			for (int i=0;i<values.length;i++)
				buffer.append(ExpressionManager.toString(values[i]));
			return buffer.toString();
		}
	}

	/** The substring from a 1-based position, optionally of a given length. */
	public static class Substring extends FunctionEvaluator {
		public Substring(ExpressionEvaluator[] arguments) { super(arguments); }
		protected Object compute(Object[] values) throws KAON2Exception {
			checkArguments(values,2,3);
			String string=ExpressionManager.toString(values[0]);
			// Positions are 1-based and rounded by toInt, and the range [start,start+length) is
			// clipped to the string. Example: substring("hello",2,3) gives end 5 and returns
			// "ell", while substring("hello",0,2) clips start to 1 and returns "h". A zero or
			// negative length yields "".
			int start=toInt(values[1]);
			int end=(values.length==3 ? start+toInt(values[2]) : Integer.MAX_VALUE);
			start=Math.max(start,1);
			end=Math.min(end,string.length()+1);
			if (start>=end)
				return "";
			return string.substring(start-1,end-1);
		}
	}

	public static class StrLen extends FunctionEvaluator {
		public StrLen(ExpressionEvaluator[] arguments) { super(arguments); }
		protected Object compute(Object[] values) throws KAON2Exception {
			checkArguments(values,1,1);
			// Counts UTF-16 code units, as String.length does.
			return Integer.valueOf(ExpressionManager.toString(values[0]).length());
		}
	}

	public static class Normalize extends FunctionEvaluator {
		public Normalize(ExpressionEvaluator[] arguments) { super(arguments); }
		protected Object compute(Object[] values) throws KAON2Exception {
			checkArguments(values,1,1);
			// Trims both ends and collapses each run of whitespace to one space: "  a   b "
			// becomes "a b".
			return ExpressionManager.toString(values[0]).trim().replaceAll("\\s+"," ");
		}
	}

	public static class UpperCase extends FunctionEvaluator {
		public UpperCase(ExpressionEvaluator[] arguments) { super(arguments); }
		protected Object compute(Object[] values) throws KAON2Exception {
			checkArguments(values,1,1);
			// Uses the default locale of the running JVM, as the no-argument String.toUpperCase
			// does.
			return ExpressionManager.toString(values[0]).toUpperCase();
		}
	}

	public static class LowerCase extends FunctionEvaluator {
		public LowerCase(ExpressionEvaluator[] arguments) { super(arguments); }
		protected Object compute(Object[] values) throws KAON2Exception {
			checkArguments(values,1,1);
			return ExpressionManager.toString(values[0]).toLowerCase();
		}
	}

	/** Replaces each character of the string found in the second argument by the character at the same position in the third one, or removes it if there is none. */
	public static class Translate extends FunctionEvaluator {
		public Translate(ExpressionEvaluator[] arguments) { super(arguments); }
		protected Object compute(Object[] values) throws KAON2Exception {
			checkArguments(values,3,3);
			String string=ExpressionManager.toString(values[0]);
			String from=ExpressionManager.toString(values[1]);
			String to=ExpressionManager.toString(values[2]);
			StringBuffer buffer=new StringBuffer();
			for (int i=0;i<string.length();i++) {
				char c=string.charAt(i);
				// Only the first occurrence in from counts, so a repeated character maps to its
				// first partner. Example: translate("abc","ab","x") maps a to x, drops b because
				// to has no second character, and keeps c, giving "xc".
				int index=from.indexOf(c);
				if (index==-1)
					buffer.append(c);
				else if (index<to.length())
					buffer.append(to.charAt(index));
			}
			return buffer.toString();
		}
	}

	/** Whether the string contains a match of the regular expression. */
	public static class Regex extends FunctionEvaluator {
		public Regex(ExpressionEvaluator[] arguments) { super(arguments); }
		protected Object compute(Object[] values) throws KAON2Exception {
			checkArguments(values,2,3);
			int flags=0;
			// The optional third argument lists flag letters: i, s, m and x select
			// case-insensitive, dotall, multiline and comments modes, and other letters are
			// ignored.
			if (values.length==3)
				for (char flag : ExpressionManager.toString(values[2]).toCharArray())
					flags|=flag=='i' ? Pattern.CASE_INSENSITIVE : flag=='s' ? Pattern.DOTALL : flag=='m' ? Pattern.MULTILINE : flag=='x' ? Pattern.COMMENTS : 0;
			try {
				// find looks for a match anywhere, so regex("abc","b") is true. The pattern is
				// compiled again on every evaluation.
				return Boolean.valueOf(Pattern.compile(ExpressionManager.toString(values[1]),flags).matcher(ExpressionManager.toString(values[0])).find());
			}
			catch (PatternSyntaxException e) {
				throw new KAON2Exception("Invalid regular expression '"+values[1]+"'.",e);
			}
		}
	}

	/** Replaces the matches of the regular expression. */
	public static class Replace extends FunctionEvaluator {
		public Replace(ExpressionEvaluator[] arguments) { super(arguments); }
		protected Object compute(Object[] values) throws KAON2Exception {
			checkArguments(values,3,3);
			try {
				// The replacement text follows Matcher.replaceAll rules, where $ and backslash are
				// special. A bad group reference surfaces as a runtime exception and is wrapped
				// like a bad pattern.
				return Pattern.compile(ExpressionManager.toString(values[1])).matcher(ExpressionManager.toString(values[0])).replaceAll(ExpressionManager.toString(values[2]));
			}
			catch (RuntimeException e) {
				throw new KAON2Exception("Invalid regular expression or replacement in '"+values[1]+"', '"+values[2]+"'.",e);
			}
		}
	}

	public static class EqualsIgnoreCase extends FunctionEvaluator {
		public EqualsIgnoreCase(ExpressionEvaluator[] arguments) { super(arguments); }
		protected Object compute(Object[] values) throws KAON2Exception {
			checkArguments(values,2,2);
			return Boolean.valueOf(ExpressionManager.toString(values[0]).equalsIgnoreCase(ExpressionManager.toString(values[1])));
		}
	}

	public static class Contains extends FunctionEvaluator {
		public Contains(ExpressionEvaluator[] arguments) { super(arguments); }
		protected Object compute(Object[] values) throws KAON2Exception {
			checkArguments(values,2,2);
			// An empty second string is always contained.
			return Boolean.valueOf(ExpressionManager.toString(values[0]).indexOf(ExpressionManager.toString(values[1]))!=-1);
		}
	}

	public static class ContainsIgnoreCase extends FunctionEvaluator {
		public ContainsIgnoreCase(ExpressionEvaluator[] arguments) { super(arguments); }
		protected Object compute(Object[] values) throws KAON2Exception {
			checkArguments(values,2,2);
			// Both sides are lowercased with the default locale before the search.
			return Boolean.valueOf(ExpressionManager.toString(values[0]).toLowerCase().indexOf(ExpressionManager.toString(values[1]).toLowerCase())!=-1);
		}
	}

	public static class StartsWith extends FunctionEvaluator {
		public StartsWith(ExpressionEvaluator[] arguments) { super(arguments); }
		protected Object compute(Object[] values) throws KAON2Exception {
			checkArguments(values,2,2);
			return Boolean.valueOf(ExpressionManager.toString(values[0]).startsWith(ExpressionManager.toString(values[1])));
		}
	}

	public static class EndsWith extends FunctionEvaluator {
		public EndsWith(ExpressionEvaluator[] arguments) { super(arguments); }
		protected Object compute(Object[] values) throws KAON2Exception {
			checkArguments(values,2,2);
			return Boolean.valueOf(ExpressionManager.toString(values[0]).endsWith(ExpressionManager.toString(values[1])));
		}
	}
}
