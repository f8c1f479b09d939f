/*
 * Runs one SQL query built by SQLQuery and hands its rows out as tuples. start gets a session,
 * puts the real bindings table name into the SQL, prepares the statement and loads the first row.
 * next goes through moveToNextTuple, which reads rows and, once a result set runs out, calls
 * executeForNextWindow to load the next window of bindings into the table and run the query again.
 * Type 1 binding values never reach the database: each is stored as its index in m_bindingObjects
 * and turned back into the object when a row is read. stop closes everything that start opened and
 * stops the bindings stream.
 */
package org.semanticweb.kaon2.datalog.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.datalog.ProgramContext;
import org.semanticweb.kaon2.datalog.TupleStream;
import org.semanticweb.kaon2.util.InterruptFlag;

/**
 * A tuple stream returning the answers of an SQL query. If the query has input variables, their values are
 * taken from the bindings stream a window at a time; each window is written into a temporary bindings table,
 * which the query joins instead of the placeholder table <code>$bindings$</code>.
 */
public class JDBCTupleStream implements TupleStream {

    /**
     * Number of bindings tuples read per pass of the filling loop; skipped tuples count too, so a
     * pass adds at most 100 rows.
     */
    protected static final int WINDOW_SIZE=100;

    protected final InterruptFlag m_interruptFlag;
    protected final ProgramContext m_programContext;
    protected final JDBCExtensionalDatabase m_extensionalDatabase;
    protected final TupleStream m_bindingsStream;
    protected final Variable[] m_inputVariables;
    protected final Variable[] m_outputVariables;
    protected final SQLQuery m_query;
    protected final SQLQuery.SelectableSQLExpression[] m_selectedSQLExpressions;
    protected final Field[] m_bindingFields;
    /**
     * Overwritten in place for every row; holds one entry per output variable, filled from column
     * 1 onward.
     */
    protected final Object[] m_tupleBuffer;
    /** The objects of the current window stored in columns of the binding object type, by their stored index. */
    protected final List<Object> m_bindingObjects;
    /**
     * Gives an object the same index each time it appears in a window, as decided by its equals
     * and hashCode.
     */
    protected final Map<Object,Integer> m_bindingObjectIndices;
    protected Session m_session;
    /**
     * True only when there is no program context: the session then came straight from the pool and
     * stop must release it, while otherwise the context's cleanup releases it.
     */
    protected boolean m_ownsSession;
    protected BindingsTable m_bindingsTable;
    protected String m_sqlStatement;
    protected PreparedStatement m_queryStatement;
    protected ResultSet m_resultSet;
    /**
     * Used only without a bindings table, so that the query runs once per start.
     */
    protected boolean m_queryExecuted;
    protected boolean m_afterLast;
    protected int m_numberOfConsumedTuples;

    public JDBCTupleStream(InterruptFlag interruptFlag,ProgramContext programContext,JDBCExtensionalDatabase extensionalDatabase,TupleStream bindingsStream,Variable[] inputVariables,Variable[] outputVariables,SQLQuery query) throws KAON2Exception {
        m_interruptFlag=interruptFlag;
        m_programContext=programContext;
        m_extensionalDatabase=extensionalDatabase;
        m_bindingsStream=bindingsStream;
        m_inputVariables=inputVariables;
        m_outputVariables=outputVariables;
        m_query=query;
        m_selectedSQLExpressions=m_query.getSelectedSQLExpressions();
        m_bindingFields=m_query.getBindingFields();
        m_tupleBuffer=new Object[m_outputVariables.length];
        m_bindingObjects=new ArrayList<Object>();
        m_bindingObjectIndices=new HashMap<Object,Integer>();
        // A stream that has not been started reports no tuples.
        m_afterLast=true;
    }

    public int getArity() {
        return m_outputVariables.length;
    }

    public void start() throws KAON2Exception {
        m_numberOfConsumedTuples=0;
        m_queryExecuted=false;
        m_afterLast=false;
        // The bindings stream is started before the first row is loaded because
        // executeForNextWindow reads its buffer and afterLast.
        m_bindingsStream.start();
        try {
            m_ownsSession=(m_programContext==null);
            m_session=m_extensionalDatabase.getSession(m_programContext);
            String sqlStatement=m_query.getSQLStatement(m_session.getDatabaseSpecifics());
            // A bindings table is needed only when the query has binding fields; its columns take
            // the field types in order, and its name replaces every occurrence of the placeholder
            // name in the SQL text.
            if (m_bindingFields.length!=0) {
                int[] columnTypes=new int[m_bindingFields.length];
                for (int i=0;i<m_bindingFields.length;i++)
                    columnTypes[i]=m_bindingFields[i].getFieldType();
                m_bindingsTable=m_session.getBindingsTable(columnTypes);
                sqlStatement=sqlStatement.replace(SQLQuery.BINDINGS_TABLE.getName(),m_bindingsTable.getName());
            }
            m_sqlStatement=sqlStatement;
            m_queryStatement=m_session.getConnection().prepareStatement(m_sqlStatement);
            // Loads the first row, so afterLast and tupleBuffer are already valid when start
            // returns.
            moveToNextTuple();
        }
        catch (SQLException e) {
            // A null statement text means the failure came before the SQL text was stored, so only
            // the driver message is reported.
            if (m_sqlStatement==null)
                throw new KAON2Exception("Error preparing the SQL query: "+e.getMessage(),e);
            throw new KAON2Exception("Error evaluating the SQL query '"+m_sqlStatement+"': "+e.getMessage(),e);
        }
    }

    public void stop() throws KAON2Exception {
        // Set first, so the stream reports its end even if closing fails.
        m_afterLast=true;
        SQLException error=null;
        // Each resource is closed in its own try so that one failure does not leave the rest open;
        // only the last error is rethrown, after the bindings stream has been stopped.
        try {
            if (m_resultSet!=null) {
                m_resultSet.close();
                m_resultSet=null;
            }
        }
        catch (SQLException e) {
            error=e;
        }
        try {
            if (m_queryStatement!=null) {
                m_queryStatement.close();
                m_queryStatement=null;
            }
        }
        catch (SQLException e) {
            error=e;
        }
        try {
            if (m_bindingsTable!=null) {
                // The field is cleared before release, so a later stop does not release the same
                // table again even if release throws.
                BindingsTable bindingsTable=m_bindingsTable;
                m_bindingsTable=null;
                bindingsTable.release();
            }
        }
        catch (SQLException e) {
            error=e;
        }
        // Indices are valid only for the window they were made in.
        m_bindingObjects.clear();
        m_bindingObjectIndices.clear();
        if (m_session!=null) {
            if (m_ownsSession)
                m_extensionalDatabase.releaseSession(m_session);
            m_session=null;
        }
        m_bindingsStream.stop();
        if (error!=null)
            throw new KAON2Exception("Error closing the SQL query: "+error.getMessage(),error);
    }

    public Object[] tupleBuffer() {
        return m_tupleBuffer;
    }

    public boolean afterLast() {
        return m_afterLast;
    }

    public void next() throws KAON2Exception {
        if (!m_afterLast) {
            // Calls after the end do nothing and are not counted.
            m_numberOfConsumedTuples++;
            try {
                moveToNextTuple();
            }
            catch (SQLException e) {
                throw new KAON2Exception("Error evaluating the SQL query '"+m_sqlStatement+"': "+e.getMessage(),e);
            }
        }
    }

    public int getNumberOfConsumedTuples() {
        return m_numberOfConsumedTuples;
    }

    /**
     * Returns the text of the SQL query run by this stream, or <code>null</code> if the stream has not been started.
     */
    public String getSQLStatement() {
        return m_sqlStatement;
    }

    public TupleStream getBindingsStream() {
        return m_bindingsStream;
    }

    /**
     * Loads the next result row into the tuple buffer, running the query for the next window of bindings when the
     * current results are exhausted.
     */
    protected void moveToNextTuple() throws SQLException, KAON2Exception {
        while (true) {
            // Checked before every row and every window, so a long query can be interrupted
            // between rows.
            m_interruptFlag.checkInterruptedKAON2();
            if (m_resultSet!=null) {
                if (m_resultSet.next()) {
                    // JDBC columns start at 1, so expression i is read from column i+1.
                    for (int i=0;i<m_selectedSQLExpressions.length;i++)
                        m_tupleBuffer[i]=getResultObject(m_selectedSQLExpressions[i],i+1,m_resultSet);
                    return;
                }
                m_resultSet.close();
                m_resultSet=null;
            }
            // Reaching the end of the last result set and finding no more bindings ends the
            // stream.
            if (!executeForNextWindow()) {
                m_afterLast=true;
                return;
            }
        }
    }

    /**
     * Runs the query for the next window of bindings.
     *
     * @return <code>false</code> if there are no more bindings
     */
    protected boolean executeForNextWindow() throws SQLException, KAON2Exception {
        // Without a bindings table, the query runs once if the bindings stream has any tuple; the
        // single zero-ary tuple given by the database makes it run exactly once.
        if (m_bindingsTable==null) {
            // the query does not depend on the bindings, so it is run once if there is any binding
            if (m_queryExecuted || m_bindingsStream.afterLast())
                return false;
            m_queryExecuted=true;
        }
        else {
            // Table, object list and index map are all reset, because the type 1 values in this
            // window's rows are indices into this window's list.
            m_bindingsTable.clear();
            m_bindingObjects.clear();
            m_bindingObjectIndices.clear();
            PreparedStatement insertStatement=m_bindingsTable.getInsertStatement();
            Object[] bindingsTuple=m_bindingsStream.tupleBuffer();
            int rows=0;
            // Repeats while a whole pass added no row, so a window in which every tuple was
            // skipped does not end the stream early. For example, with 250 bindings whose first
            // 100 all have the wrong types, a second pass reads tuples 101 to 200.
            while (rows==0 && !m_bindingsStream.afterLast()) {
                for (int tries=WINDOW_SIZE;tries>0 && !m_bindingsStream.afterLast();tries--) {
                    boolean canMatch=true;
                    // Tuple position i goes to binding field i and statement parameter i+1; once a
                    // value is skipped, the rest of the row is not set and the row is not added.
                    for (int i=0;canMatch && i<m_bindingFields.length;i++)
                        if (setBindingObject(bindingsTuple[i],m_bindingFields[i],i+1,insertStatement))
                            canMatch=false;
                    if (canMatch) {
                        m_bindingsTable.addRow();
                        rows++;
                    }
                    // The bindings stream advances whether or not the tuple gave a row.
                    m_bindingsStream.next();
                }
            }
            if (rows==0)
                return false;
            // The rows must be flushed to the table before the query that joins it is run.
            m_bindingsTable.flush();
        }
        m_resultSet=m_queryStatement.executeQuery();
        return true;
    }

    /**
     * Sets a binding value as a parameter of the statement filling the bindings table.
     *
     * @return <code>true</code> if no row of the database can match the value, so the binding is skipped
     */
    protected boolean setBindingObject(Object value,Field field,int parameterIndex,PreparedStatement preparedStatement) throws SQLException {
        switch (field.getFieldType()) {
        case 1:
            // Values here are stored as ints, never as objects; for example, the first new object
            // in a window gets 0, and a repeat of it gets 0 again.
            Integer index=m_bindingObjectIndices.get(value);
            if (index==null) {
                index=Integer.valueOf(m_bindingObjects.size());
                m_bindingObjects.add(value);
                m_bindingObjectIndices.put(value,index);
            }
            preparedStatement.setInt(parameterIndex,index.intValue());
            return false;
        case 2:
            if (!(value instanceof String))
                return true;
            preparedStatement.setString(parameterIndex,(String)value);
            return false;
        case 3:
            if (!(value instanceof Integer))
                return true;
            preparedStatement.setInt(parameterIndex,((Integer)value).intValue());
            return false;
        case 4:
            if (!(value instanceof Short))
                return true;
            preparedStatement.setShort(parameterIndex,((Short)value).shortValue());
            return false;
        case 5:
            if (!(value instanceof Byte))
                return true;
            preparedStatement.setByte(parameterIndex,((Byte)value).byteValue());
            return false;
        case 6:
            if (!(value instanceof Float))
                return true;
            preparedStatement.setFloat(parameterIndex,((Float)value).floatValue());
            return false;
        case 7:
            if (!(value instanceof Double))
                return true;
            preparedStatement.setDouble(parameterIndex,((Double)value).doubleValue());
            return false;
        case 8:
            if (!(value instanceof Date))
                return true;
            // Keeps the millisecond time of the date.
            preparedStatement.setTimestamp(parameterIndex,new Timestamp(((Date)value).getTime()));
            return false;
        case 9:
            if (!(value instanceof Boolean))
                return true;
            preparedStatement.setBoolean(parameterIndex,((Boolean)value).booleanValue());
            return false;
        default:
            // An unknown type code raises SQLException, which start and next report as
            // KAON2Exception.
            throw new SQLException("Invalid type of the field '"+field.getName()+"'.");
        }
    }

    /**
     * Reads the value of a selected expression from the current row of the result.
     */
    protected Object getResultObject(SQLQuery.SelectableSQLExpression expression,int columnIndex,ResultSet resultSet) throws SQLException {
        Object result;
        switch (expression.getType()) {
        case 1:
            int index=resultSet.getInt(columnIndex);
            // The index is looked up in the list of the current window; moveToNextTuple reads
            // every row of a result set before the next window clears that list.
            return resultSet.wasNull() ? null : m_bindingObjects.get(index);
        case 2:
            return resultSet.getString(columnIndex);
        case 3:
            // These getters return 0 or false for SQL NULL, so the wasNull check after the switch
            // turns such values into null; the string and timestamp cases get null directly.
            result=Integer.valueOf(resultSet.getInt(columnIndex));
            break;
        case 4:
            result=Short.valueOf(resultSet.getShort(columnIndex));
            break;
        case 5:
            result=Byte.valueOf(resultSet.getByte(columnIndex));
            break;
        case 6:
            result=Float.valueOf(resultSet.getFloat(columnIndex));
            break;
        case 7:
            result=Double.valueOf(resultSet.getDouble(columnIndex));
            break;
        case 8:
            Timestamp timestamp=resultSet.getTimestamp(columnIndex);
            return timestamp==null ? null : new Date(timestamp.getTime());
        case 9:
            result=Boolean.valueOf(resultSet.getBoolean(columnIndex));
            break;
        default:
            throw new SQLException("Invalid type of the selected expression at column "+columnIndex+".");
        }
        return resultSet.wasNull() ? null : result;
    }

} // JDBCTupleStream class
