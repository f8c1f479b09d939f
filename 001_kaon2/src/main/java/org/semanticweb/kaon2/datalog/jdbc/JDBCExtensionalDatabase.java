package org.semanticweb.kaon2.datalog.jdbc;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Constant;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.NonOWLPredicate;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.datalog.DatalogMonitor;
import org.semanticweb.kaon2.datalog.ExtensionalDatabase;
import org.semanticweb.kaon2.datalog.PredicateInfo;
import org.semanticweb.kaon2.datalog.ProgramContext;
import org.semanticweb.kaon2.datalog.TupleStream;
import org.semanticweb.kaon2.datalog.builtins.Builtins;
import org.semanticweb.kaon2.datalog.builtins.ExpressionManager;
import org.semanticweb.kaon2.datalog.stream.EmptyTupleStream;
import org.semanticweb.kaon2.datalog.stream.SingleTupleStream;
import org.semanticweb.kaon2.extensionapi.builtins.ExpressionEvaluator;
import org.semanticweb.kaon2.util.InterruptFlag;

/**
 * An extensional database whose predicates are stored in tables of a relational database accessed through JDBC.
 * A group of literals over mapped predicates is evaluated as one SQL query, together with the built-in literals
 * (<code>kaon2:evaluate</code> and <code>kaon2:ifTrue</code>) whose expressions can be written in SQL.
 */
public class JDBCExtensionalDatabase implements ExtensionalDatabase {

    protected static final Variable[] NO_BINDINGS=new Variable[0];
    protected static final String EVALUATE_URI="http://kaon2.semanticweb.org/internal#evaluate";
    protected static final String IF_TRUE_URI="http://kaon2.semanticweb.org/internal#ifTrue";
    /** The goodness of literals over mapped predicates. */
    protected static final int MAPPED_LITERAL_GOODNESS=8;
    /** The goodness of built-in literals that can be written in SQL; it is above the goodness of the in-memory built-ins (10), so that such built-ins are evaluated by the database. */
    protected static final int SQL_BUILTIN_LITERAL_GOODNESS=11;

    protected final SessionPool m_sessionPool;
    protected final SQLExpressionFactory m_sqlExpressionFactory;
    protected final Map<Predicate,PredicateMapping> m_predicateMappings;
    protected final Map<Predicate,PredicateInfo> m_builtInPredicateInfos;
    /** Evaluates the built-in literals of a group that cannot be joined in SQL. */
    protected final Builtins m_builtIns;
    protected final String m_sessionContextKey;

    public JDBCExtensionalDatabase(SessionPool sessionPool,SQLExpressionFactory sqlExpressionFactory) {
        m_sessionPool=sessionPool;
        m_sqlExpressionFactory=sqlExpressionFactory;
        m_predicateMappings=new HashMap<Predicate,PredicateMapping>();
        m_builtInPredicateInfos=new HashMap<Predicate,PredicateInfo>();
        m_builtIns=new Builtins(null);
        m_sessionContextKey="jdbcSession@"+System.identityHashCode(this);
    }

    public SQLExpressionFactory getSQLExpressionFactory() {
        return m_sqlExpressionFactory;
    }

    public void addPredicateMapping(Predicate predicate,Table table,Field[] fields) {
        m_predicateMappings.put(predicate,new PredicateMapping(this,predicate,table,fields));
    }

    public PredicateMapping getPredicateMapping(Predicate predicate) {
        return m_predicateMappings.get(predicate);
    }

    public int getLiteralGoodness(Literal literal) {
        Predicate predicate=literal.getPredicate();
        if (m_predicateMappings.containsKey(predicate))
            return MAPPED_LITERAL_GOODNESS;
        if (literal.isPositive() && isBuiltIn(predicate) && isExpressibleInSQL(literal))
            return SQL_BUILTIN_LITERAL_GOODNESS;
        return -1;
    }

    protected static boolean isBuiltIn(Predicate predicate) {
        if (predicate instanceof NonOWLPredicate) {
            String uri=((NonOWLPredicate)predicate).getURI();
            return EVALUATE_URI.equals(uri) || IF_TRUE_URI.equals(uri);
        }
        return false;
    }

    /**
     * Checks whether the expression of a built-in literal consists only of functions that this database can write in SQL.
     */
    protected boolean isExpressibleInSQL(Literal literal) {
        if (literal.getArity()==0)
            return false;
        Constant constant=literal.getArgumentConstant(0);
        if (constant==null || !(constant.getValue() instanceof String))
            return false;
        try {
            return isExpressibleInSQL(ExpressionManager.compile((String)constant.getValue()));
        }
        catch (IOException e) {
            return false;
        }
        catch (KAON2Exception e) {
            return false;
        }
    }

    protected boolean isExpressibleInSQL(ExpressionEvaluator evaluator) throws KAON2Exception {
        if (evaluator instanceof ExpressionManager.VariableEvaluator || evaluator instanceof ExpressionManager.ConstantEvaluator)
            return true;
        if (!m_sqlExpressionFactory.supportsSQLExpression(ExpressionManager.getEvaluatorFunctionName(evaluator)))
            return false;
        for (int i=0;i<evaluator.getNumberOfArguments();i++)
            if (!isExpressibleInSQL(evaluator.getArgument(i)))
                return false;
        return true;
    }

    public PredicateInfo getPredicateInfo(Predicate predicate) {
        PredicateInfo predicateInfo=m_predicateMappings.get(predicate);
        if (predicateInfo==null && isBuiltIn(predicate)) {
            predicateInfo=m_builtInPredicateInfos.get(predicate);
            if (predicateInfo==null) {
                predicateInfo=new BuiltInPredicateInfo(predicate);
                m_builtInPredicateInfos.put(predicate,predicateInfo);
            }
        }
        return predicateInfo;
    }

    /**
     * Splits the literals into the part evaluated by SQL and the built-ins that the SQL query cannot contain: a built-in
     * is written in SQL only if the database literals of the group bind its arguments. The other built-ins are
     * evaluated in memory over the results of the SQL query.
     */
    public TupleStream createTupleStream(DatalogMonitor datalogMonitor,InterruptFlag interruptFlag,ProgramContext programContext,Literal[] bodyLiterals,TupleStream bindingsStream,Variable[] inputVariables,Variable[] outputVariables,int hiddenVariableStartIndex) throws KAON2Exception {
        List<Literal> sqlLiterals=new ArrayList<Literal>();
        List<Literal> memoryLiterals=new ArrayList<Literal>();
        Set<Variable> sqlVariables=new HashSet<Variable>();
        for (Literal literal : bodyLiterals)
            if (!isBuiltIn(literal.getPredicate())) {
                sqlLiterals.add(literal);
                addVariables(literal,0,literal.getArity(),sqlVariables);
            }
        for (Literal literal : bodyLiterals)
            if (isBuiltIn(literal.getPredicate())) {
                boolean isEvaluate=EVALUATE_URI.equals(((NonOWLPredicate)literal.getPredicate()).getURI());
                int argumentsEnd=(isEvaluate ? literal.getArity()-1 : literal.getArity());
                Set<Variable> arguments=new HashSet<Variable>();
                addVariables(literal,1,argumentsEnd,arguments);
                if (!sqlLiterals.isEmpty() && memoryLiterals.isEmpty() && sqlVariables.containsAll(arguments)) {
                    sqlLiterals.add(literal);
                    addVariables(literal,argumentsEnd,literal.getArity(),sqlVariables);
                }
                else
                    memoryLiterals.add(literal);
            }
        Literal[] sqlLiteralsArray=new Literal[sqlLiterals.size()];
        sqlLiterals.toArray(sqlLiteralsArray);
        if (memoryLiterals.isEmpty())
            return createSQLTupleStream(datalogMonitor,interruptFlag,programContext,sqlLiteralsArray,bindingsStream,inputVariables,outputVariables,hiddenVariableStartIndex);
        TupleStream tupleStream=bindingsStream;
        Variable[] tupleStreamVariables=inputVariables;
        if (!sqlLiterals.isEmpty()) {
            // the SQL query returns the variables needed by the output and by the built-ins evaluated in memory
            for (Variable variable : inputVariables)
                sqlVariables.add(variable);
            List<Variable> neededVariables=new ArrayList<Variable>();
            for (Variable variable : outputVariables)
                neededVariables.add(variable);
            Set<Variable> memoryVariables=new HashSet<Variable>();
            for (Literal literal : memoryLiterals)
                addVariables(literal,0,literal.getArity(),memoryVariables);
            for (Variable variable : memoryVariables)
                if (!neededVariables.contains(variable))
                    neededVariables.add(variable);
            List<Variable> sqlOutputVariables=new ArrayList<Variable>();
            for (Variable variable : neededVariables)
                if (sqlVariables.contains(variable))
                    sqlOutputVariables.add(variable);
            tupleStreamVariables=new Variable[sqlOutputVariables.size()];
            sqlOutputVariables.toArray(tupleStreamVariables);
            tupleStream=createSQLTupleStream(datalogMonitor,interruptFlag,programContext,sqlLiteralsArray,bindingsStream,inputVariables,tupleStreamVariables,hiddenVariableStartIndex);
        }
        Literal[] memoryLiteralsArray=new Literal[memoryLiterals.size()];
        memoryLiterals.toArray(memoryLiteralsArray);
        return m_builtIns.createTupleStream(datalogMonitor,interruptFlag,programContext,memoryLiteralsArray,tupleStream,tupleStreamVariables,outputVariables,hiddenVariableStartIndex);
    }

    protected static void addVariables(Literal literal,int start,int end,Set<Variable> variables) {
        for (int i=start;i<end;i++) {
            Variable variable=literal.getArgumentVariable(i);
            if (variable!=null)
                variables.add(variable);
        }
    }

    /**
     * Creates the stream evaluating the literals as one SQL query; the database literals precede the built-ins.
     */
    protected TupleStream createSQLTupleStream(DatalogMonitor datalogMonitor,InterruptFlag interruptFlag,ProgramContext programContext,Literal[] bodyLiterals,TupleStream bindingsStream,Variable[] inputVariables,Variable[] outputVariables,int hiddenVariableStartIndex) throws KAON2Exception {
        SQLQuery query=new SQLQuery(this,bodyLiterals,inputVariables,outputVariables);
        if (query.areConstantsTypeCompatible())
            return new JDBCTupleStream(interruptFlag,programContext,this,bindingsStream,inputVariables,outputVariables,query);
        else
            return EmptyTupleStream.create(datalogMonitor,outputVariables.length);
    }

    public TupleStream createTupleStream(DatalogMonitor datalogMonitor,InterruptFlag interruptFlag,ProgramContext programContext,Literal[] bodyLiterals,Variable[] outputVariables,int hiddenVariableStartIndex) throws KAON2Exception {
        return createTupleStream(datalogMonitor,interruptFlag,programContext,bodyLiterals,SingleTupleStream.create(datalogMonitor,SingleTupleStream.ZEROARY_TUPLE_BUFFER),NO_BINDINGS,outputVariables,hiddenVariableStartIndex);
    }

    public boolean canContainBadRepresentativeObjects() {
        return false;
    }

    /**
     * Returns the session used by the streams of the given program context. The session is taken from the pool
     * on first use and given back when the program context is cleared. Without a program context, the caller
     * owns the session and must release it.
     */
    public Session getSession(ProgramContext programContext) throws SQLException {
        if (programContext==null)
            return m_sessionPool.getSession();
        Session session=(Session)programContext.getContextObject(m_sessionContextKey);
        if (session==null) {
            session=m_sessionPool.getSession();
            programContext.setContextObject(m_sessionContextKey,session);
            final Session contextSession=session;
            programContext.addCleanup(new ProgramContext.Cleanup() {
                public void doCleanup(ProgramContext context) {
                    releaseSession(contextSession);
                }
            });
        }
        return session;
    }

    /**
     * Ends the open transaction of the session and gives the session back to the pool.
     */
    public void releaseSession(Session session) {
        try {
            session.getConnection().rollback();
        }
        catch (SQLException e) {
            // the pool drops sessions with closed connections
        }
        session.releaseSession();
    }

    /**
     * Closes all connections to the database.
     */
    public void close() {
        m_sessionPool.close();
    }

    /**
     * Describes a built-in predicate evaluated in SQL; like the in-memory built-ins, it needs its arguments bound.
     */
    protected class BuiltInPredicateInfo implements PredicateInfo {
        protected final Predicate m_predicate;

        public BuiltInPredicateInfo(Predicate predicate) {
            m_predicate=predicate;
        }

        public Predicate getPredicate() {
            return m_predicate;
        }

        public ExtensionalDatabase getExtensionalDatabase() {
            return JDBCExtensionalDatabase.this;
        }

        public boolean getContainsDisjunctions() {
            return false;
        }

        public int getActualArity() {
            return m_predicate.getArity();
        }

        public boolean isBuiltIn() {
            return true;
        }

        public int getBindingGoodness(Literal literal,boolean[] boundPositions) {
            // the result of kaon2:evaluate may be unbound
            int argumentsEnd=(EVALUATE_URI.equals(((NonOWLPredicate)m_predicate).getURI()) ? boundPositions.length-1 : boundPositions.length);
            int goodness=0;
            for (int i=0;i<boundPositions.length;i++)
                if (boundPositions[i])
                    goodness++;
                else if (i<argumentsEnd)
                    return -5;
            return goodness;
        }
    }

} // JDBCExtensionalDatabase class
