/*
 * Runs an SQLQuery as a tuple stream and translates individuals for IndividualField columns,
 * deferring to JDBCTupleStream for other columns and expressions. When binding a parameter it
 * strips the field's URI prefix, and when reading a row it prepends the prefix to the column
 * value. create chooses the Monitored subclass whenever a DatalogMonitor is given, and a plain
 * stream otherwise.
 */
package org.semanticweb.kaon2.dbapi;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.datalog.DatalogMonitor;
import org.semanticweb.kaon2.datalog.ProgramContext;
import org.semanticweb.kaon2.datalog.TupleStream;
import org.semanticweb.kaon2.datalog.jdbc.Field;
import org.semanticweb.kaon2.datalog.jdbc.JDBCExtensionalDatabase;
import org.semanticweb.kaon2.datalog.jdbc.JDBCTupleStream;
import org.semanticweb.kaon2.datalog.jdbc.SQLQuery;
import org.semanticweb.kaon2.util.InterruptFlag;

public class DBTupleStream extends JDBCTupleStream {
	public DBTupleStream(InterruptFlag interruptFlag,ProgramContext programContext,JDBCExtensionalDatabase extensionalDatabase,TupleStream inputStream,Variable[] inputVariables,Variable[] outputVariables,SQLQuery query) throws KAON2Exception {
		super(interruptFlag,programContext,extensionalDatabase,inputStream,inputVariables,outputVariables,query);
    }

	/**
	 * Returns true when the value cannot be represented in the column: it is not an individual,
	 * its URI lacks the prefix, or a type 3 field gets a non-numeric suffix. Returns false once
	 * the parameter has been set.
	 */
	protected boolean setBindingObject(Object value,Field field,int parameterIndex,PreparedStatement preparedStatement) throws SQLException {
		if (field instanceof IndividualField) {
			if (value instanceof Individual) {
				String uri=((Individual)value).getURI();
				String uriPrefix=((IndividualField)field).getURIPrefix();
				if (uri.startsWith(uriPrefix)) {
					String suffix=uri.substring(uriPrefix.length());
					switch (field.getFieldType()) {
						case 2: preparedStatement.setString(parameterIndex,suffix); break;
						case 3:
							try {
								preparedStatement.setInt(parameterIndex,Integer.parseInt(suffix));
							} catch (NumberFormatException e) {
								return true;
							}
							break;
						default: throw new SQLException("Invalid type of the individual mapped field '"+field.getName()+"'.");
					}
					return false;
				} else {
					return true;
				}
			} else {
				return true;
			}
		} else {
			return super.setBindingObject(value,field,parameterIndex,preparedStatement);
		}
	}

	protected Object getResultObject(SQLQuery.SelectableSQLExpression expression,int parameterIndex,ResultSet resultSet) throws SQLException {
		if (expression instanceof SQLQuery.QueryField) {
			SQLQuery.QueryField field=(SQLQuery.QueryField)expression;
			if (field.m_field instanceof IndividualField) {
				String uriPrefix=((IndividualField)field.m_field).getURIPrefix();
				String uri;
				switch (expression.getType()) {
					case 2: uri=uriPrefix+resultSet.getString(parameterIndex); break;
					case 3: uri=uriPrefix+resultSet.getInt(parameterIndex); break;
					default: throw new SQLException("Invalid type of the individual mapped field '"+field.m_field.getName()+"'.");
				}
				return KAON2Manager.factory().individual(uri);
			}
		}
		return super.getResultObject(expression,parameterIndex,resultSet);
	}

	/**
	 * Notifies the monitor after start and next succeed, and before stop, so the monitor always
	 * sees the stream while it is still open.
	 */
	protected static class Monitored extends DBTupleStream {
		protected final DatalogMonitor m_datalogMonitor;

		public Monitored(DatalogMonitor datalogMonitor,InterruptFlag interruptFlag,ProgramContext programContext,JDBCExtensionalDatabase extensionalDatabase,TupleStream inputStream,Variable[] inputVariables,Variable[] outputVariables,SQLQuery query) throws KAON2Exception {
			super(interruptFlag,programContext,extensionalDatabase,inputStream,inputVariables,outputVariables,query);
			m_datalogMonitor=datalogMonitor;
		}

		public void stop() throws KAON2Exception {
			m_datalogMonitor.tupleStreamStopping(this);
			super.stop();
		}

		public void start() throws KAON2Exception {
			super.start();
			m_datalogMonitor.tupleStreamStarted(this);
		}

		public void next() throws KAON2Exception {
			super.next();
			m_datalogMonitor.tupleStreamAdvanced(this);
		}
	}

	public static DBTupleStream create(DatalogMonitor datalogMonitor,InterruptFlag interruptFlag,ProgramContext programContext,JDBCExtensionalDatabase extensionalDatabase,TupleStream inputStream,Variable[] inputVariables,Variable[] outputVariables,SQLQuery query) throws KAON2Exception {
		if (datalogMonitor==null) {
    		return new DBTupleStream(interruptFlag,programContext,extensionalDatabase,inputStream,inputVariables,outputVariables,query);
    	} else {
    		return new DBTupleStream.Monitored(datalogMonitor,interruptFlag,programContext,extensionalDatabase,inputStream,inputVariables,outputVariables,query);
    	}
	}
}
