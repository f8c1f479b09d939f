package org.semanticweb.kaon2.datalog.jdbc;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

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
import org.semanticweb.kaon2.datalog.builtins.ExpressionManager;
import org.semanticweb.kaon2.datalog.stream.EmptyTupleStream;
import org.semanticweb.kaon2.datalog.stream.SingleTupleStream;
import org.semanticweb.kaon2.extensionapi.builtins.ExpressionEvaluator;
import org.semanticweb.kaon2.util.InterruptFlag;

/**
 * An extensional database whose predicates are stored in tables of a relational database accessed through JDBC.
 * Groups of literals over mapped predicates, together with the built-in literals that can be expressed in SQL,
 * are evaluated as one SQL query.
 */
public class JDBCExtensionalDatabase implements ExtensionalDatabase {

    protected static final Variable[] NO_BINDINGS=new Variable[0];
    /** The goodness of literals over mapped predicates. */
    protected static final int MAPPED_LITERAL_GOODNESS=8;
    /** The goodness of built-in literals that can be evaluated in SQL. */
    protected static final int SQL_BUILTIN_LITERAL_GOODNESS=5;

    protected final SessionPool m_sessionPool;
    protected final SQLExpressionFactory m_sqlExpressionFactory;
    protected final Map<Predicate,PredicateMapping> m_predicateMappings;
    protected final String m_sessionContextKey;

    public JDBCExtensionalDatabase(SessionPool sessionPool,SQLExpressionFactory sqlExpressionFactory) {
        m_sessionPool=sessionPool;
        m_sqlExpressionFactory=sqlExpressionFactory;
        m_predicateMappings=new HashMap<Predicate,PredicateMapping>();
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
        if (literal.isPositive() && predicate instanceof NonOWLPredicate) {
            String uri=((NonOWLPredicate)predicate).getURI();
            if (("http://kaon2.semanticweb.org/internal#evaluate".equals(uri) || "http://kaon2.semanticweb.org/internal#ifTrue".equals(uri)) && isExpressibleInSQL(literal))
                return SQL_BUILTIN_LITERAL_GOODNESS;
        }
        return -1;
    }

    /**
     * Checks whether the expression of a built-in literal consists only of functions that this database can write as SQL.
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
        return m_predicateMappings.get(predicate);
    }

    public TupleStream createTupleStream(DatalogMonitor datalogMonitor,InterruptFlag interruptFlag,ProgramContext programContext,Literal[] bodyLiterals,TupleStream bindingsStream,Variable[] inputVariables,Variable[] outputVariables,int hiddenVariableStartIndex) throws KAON2Exception {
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

} // JDBCExtensionalDatabase class
