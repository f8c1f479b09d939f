/*
 * Translates a conjunction of datalog literals into one SQL SELECT statement over mapped database
 * tables. The constructor walks the literals in order. Ordinary predicates add an aliased table
 * and bind each argument to a column, while repeated variables and constants become WHERE
 * equalities. Built-in evaluate and ifTrue literals are compiled into SQL expressions over
 * variables that are already bound. Auxiliary variables are then joined against a bindings table,
 * selected variables are resolved to their expressions, and optimizeQuery merges redundant
 * self-joins by re-pointing fields to a single alias; getSQLStatement renders the result, and
 * getBindingFields and getSelectedSQLExpressions expose the column layout.
 */
package org.semanticweb.kaon2.datalog.jdbc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Constant;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.NonOWLPredicate;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.datalog.builtins.ExpressionManager;
import org.semanticweb.kaon2.extensionapi.builtins.ExpressionEvaluator;
import org.semanticweb.kaon2.extensionapi.jdbc.DatabaseSpecifics;
import org.semanticweb.kaon2.extensionapi.jdbc.SQLExpression;

public class SQLQuery {

    /**
     * An SQL expression that may also appear in the SELECT list; writeSelection renders the form
     * used there.
     */
    public interface SelectableSQLExpression extends SQLExpression {

        public void writeSelection(StringBuffer buffer,DatabaseSpecifics specifics) throws KAON2Exception;

    } // SelectableSQLExpression interface


    /**
     * One occurrence of a table in the FROM clause. The same table can appear several times under
     * different aliases, so equality and hashing use both the table and the alias.
     */
    public static class QueryTable {

        public final Table m_table;
        public final String m_alias;

        public QueryTable(Table table,String alias) {
            m_table=table;
            m_alias=alias;
        }

        public int hashCode() {
            return m_table.hashCode()+m_alias.hashCode();
        }

        public boolean equals(Object obj) {
            if (this==obj) return true;
            if (!(obj instanceof QueryTable)) return false;
            QueryTable c=(QueryTable)obj;
            return m_table.equals(c.m_table) && m_alias.equals(c.m_alias);
        }

    } // QueryTable class


    /**
     * A column reference, rendered as alias.column both in the select list and in conditions.
     */
    public static class QueryField implements SelectableSQLExpression {

        /**
         * Not final because replaceQueryTables re-points it to another alias while optimizing;
         * hashCode and equals depend on it, so a field's hash changes when its alias is replaced.
         */
        public QueryTable m_queryTable;
        public final Field m_field;

        public QueryField(QueryTable queryTable,Field field) {
            m_queryTable=queryTable;
            m_field=field;
        }

        public void writeSelection(StringBuffer buffer,DatabaseSpecifics specifics) {
            buffer.append(m_queryTable.m_alias);
            buffer.append('.');
            buffer.append(m_field.toString());
        }

        /**
         * The type code is the mapped field's declared type.
         */
        public int getType() {
            return m_field.getFieldType();
        }

        public void writeExpression(StringBuffer buffer,DatabaseSpecifics specifics) {
            buffer.append(m_queryTable.m_alias);
            buffer.append('.');
            buffer.append(m_field.toString());
        }

        public boolean isTautology() {
            return false;
        }

        public int hashCode() {
            return m_queryTable.hashCode()+m_field.hashCode();
        }

        public boolean equals(Object obj) {
            if (this==obj) return true;
            if (!(obj instanceof QueryField)) return false;
            QueryField c=(QueryField)obj;
            return m_queryTable.equals(c.m_queryTable) && m_field.equals(c.m_field);
        }

    } // QueryField class


    /**
     * Wraps a built-in expression so that a variable bound by an evaluate literal can be selected;
     * the selection form and the condition form are identical.
     */
    public static class ComputedField implements SelectableSQLExpression {

        public final SQLExpression m_expression;

        public ComputedField(SQLExpression expression) {
            m_expression=expression;
        }

        public void writeSelection(StringBuffer buffer,DatabaseSpecifics specifics) throws KAON2Exception {
            m_expression.writeExpression(buffer,specifics);
        }

        public int getType() {
            return m_expression.getType();
        }

        public void writeExpression(StringBuffer buffer,DatabaseSpecifics specifics) throws KAON2Exception {
            m_expression.writeExpression(buffer,specifics);
        }

        public boolean isTautology() {
            return false;
        }

        public int hashCode() {
            return m_expression.hashCode();
        }

        public boolean equals(Object obj) {
            if (this==obj) return true;
            if (!(obj instanceof ComputedField)) return false;
            return m_expression.equals(((ComputedField)obj).m_expression);
        }

    } // ComputedField class


    /**
     * A literal constant; DatabaseSpecifics formats and quotes the value when it is written.
     */
    public static class ValueSQLExpression implements SQLExpression {

        protected final Object m_value;

        public ValueSQLExpression(Object value) {
            m_value=value;
        }

        /**
         * Maps the Java class of the value to an integer type code, which
         * areConstantsTypeCompatible compares with column codes. A null value or any class not
         * listed reaches the IllegalStateException.
         */
        public int getType() {
            if (m_value instanceof String)
                return 2;
            if (m_value instanceof Integer)
                return 3;
            if (m_value instanceof Short)
                return 4;
            if (m_value instanceof Byte)
                return 5;
            if (m_value instanceof Float)
                return 6;
            if (m_value instanceof Double)
                return 7;
            if (m_value instanceof Date)
                return 8;
            if (m_value instanceof Boolean)
                return 9;
            throw new IllegalStateException("Unknown type of object '"+m_value+"'.");
        }

        public void writeExpression(StringBuffer buffer,DatabaseSpecifics specifics) throws KAON2Exception {
            specifics.appendSQLValue(m_value,buffer);
        }

        public boolean isTautology() {
            return false;
        }

        public int hashCode() {
            return -m_value.hashCode();
        }

        public boolean equals(Object obj) {
            if (this==obj) return true;
            if (!(obj instanceof ValueSQLExpression)) return false;
            return m_value.equals(((ValueSQLExpression)obj).m_value);
        }

    } // ValueSQLExpression class


    /**
     * Tests a column against SQL NULL. Constant arguments whose value is null use this instead of
     * equality, because comparing with NULL by = never matches in SQL.
     */
    public static class IsNullSQLExpression implements SQLExpression {

        protected final SQLExpression m_expression;

        public IsNullSQLExpression(SQLExpression expression) {
            m_expression=expression;
        }

        /**
         * Reports the same type code that ValueSQLExpression uses for Boolean values.
         */
        public int getType() {
            return 9;
        }

        public void writeExpression(StringBuffer buffer,DatabaseSpecifics specifics) throws KAON2Exception {
            m_expression.writeExpression(buffer,specifics);
            buffer.append(" IS NULL");
        }

        public boolean isTautology() {
            return false;
        }

        public int hashCode() {
            return -m_expression.hashCode();
        }

        public boolean equals(Object obj) {
            if (this==obj) return true;
            if (!(obj instanceof IsNullSQLExpression)) return false;
            return m_expression.equals(((IsNullSQLExpression)obj).m_expression);
        }

    } // IsNullSQLExpression class


    /**
     * Shared table selected whenever auxiliary variables are present; the constructor names its
     * columns b0, b1 and so on.
     */
    public static final Table BINDINGS_TABLE=new Table("$bindings$");

    protected final List<SelectableSQLExpression> m_selectedSQLExpressions;
    protected final List<QueryTable> m_selectedTables;
    /**
     * Conjuncts of the WHERE clause, joined with AND by getSQLStatement.
     */
    protected final List<SQLExpression> m_whereConditions;
    /**
     * Maps each variable to the expression that first bound it. Later occurrences add equalities
     * against this expression instead of rebinding the variable.
     */
    protected Map<Variable,SelectableSQLExpression> m_variablesToExpressions;
    /**
     * Columns of the bindings table in auxiliary-variable order, exposed by getBindingFields.
     */
    protected final List<QueryField> m_bindingFields;
    /**
     * Every QueryField the constructor creates, so that replaceQueryTables can re-point all of
     * them when an alias is merged away.
     */
    protected final List<QueryField> m_queryFields;

    /**
     * A built-in may use only variables bound by earlier literals, or createSQLExpression throws,
     * and every selected variable must be bound somewhere. auxilliaryVariables may be null or
     * empty, and then no bindings table is joined.
     */
    public SQLQuery(JDBCExtensionalDatabase database,Literal[] atoms,Variable[] auxilliaryVariables,Variable[] selectedVariables) throws KAON2Exception {
        m_selectedTables=new ArrayList<QueryTable>();
        m_selectedSQLExpressions=new ArrayList<SelectableSQLExpression>();
        m_whereConditions=new ArrayList<SQLExpression>();
        m_variablesToExpressions=new HashMap<Variable,SelectableSQLExpression>();
        m_bindingFields=new ArrayList<QueryField>();
        m_queryFields=new ArrayList<QueryField>();

        for (Literal atom : atoms) {
            Predicate predicate=atom.getPredicate();
            
            // An evaluate literal: its first argument is the expression text and its last argument
            // receives the result.
            if (predicate instanceof NonOWLPredicate && "http://kaon2.semanticweb.org/internal#evaluate".equals(((NonOWLPredicate)predicate).getURI())) {
                SQLExpression expression=createSQLExpression(database.getSQLExpressionFactory(),atom);
                Term term=atom.getArgument(atom.getArity()-1);
                // A constant result becomes the condition that the expression equals that
                // constant.
                if (term instanceof Constant) {
                    Object value=((Constant)term).getValue();
                    m_whereConditions.add(new SQLExpressionFactory.Equal(expression,new ValueSQLExpression(value)));
                }
                else {
                    Variable variable=(Variable)term;
                    SQLExpression expression2=m_variablesToExpressions.get(variable);
                    // The first occurrence of the result variable binds it to the computed
                    // expression; otherwise the expression must equal whatever already binds the
                    // variable.
                    if (expression2==null)
                        m_variablesToExpressions.put(variable,new ComputedField(expression));
                    else
                        m_whereConditions.add(new SQLExpressionFactory.Equal(expression,expression2));
                }
            }
            else if (predicate instanceof NonOWLPredicate && "http://kaon2.semanticweb.org/internal#ifTrue".equals(((NonOWLPredicate)predicate).getURI())) {
                // An ifTrue literal: the compiled expression itself becomes a WHERE conjunct.
                SQLExpression expression=createSQLExpression(database.getSQLExpressionFactory(),atom);
                m_whereConditions.add(expression);
            }
            else {                
                PredicateMapping mapping=database.getPredicateMapping(predicate);
                if (mapping==null)
                    throw new KAON2Exception("Cannot find a mapping for predicate '"+predicate+"'.");
                // Each ordinary literal gets its own alias, so two literals over the same
                // predicate form a self-join such as a0 and a1.
                QueryTable queryTable=selectTable(mapping.getTable());
                for (int i=0;i<atom.getArity();i++) {
                    Term term=atom.getArgument(i);
                    // Argument i is stored in the i-th mapped field. For example, p(X,Y) then q(Y)
                    // binds X and Y to a0's first two fields, and q's Y adds the condition that
                    // a1's first field equals a0's second.
                    QueryField queryField=new QueryField(queryTable,mapping.getFields()[i]);
                    m_queryFields.add(queryField);
                    if (term instanceof Variable) {
                        Variable variable=(Variable)term;
                        SQLExpression expression=m_variablesToExpressions.get(variable);
                        if (expression==null)
                            m_variablesToExpressions.put(variable,queryField);
                        else
                            m_whereConditions.add(new SQLExpressionFactory.Equal(queryField,expression));
                    }
                    else {
                        Object value=((Constant)term).getValue();
                        // Null constants need IS NULL rather than an equality.
                        if (value==null)
                            m_whereConditions.add(new IsNullSQLExpression(queryField));
                        else
                            m_whereConditions.add(new SQLExpressionFactory.Equal(queryField,new ValueSQLExpression(value)));
                    }
                }
            }
        }

        // Auxiliary variables are joined against one bindings-table alias, whose column b<i>
        // carries the i-th variable.
        if (auxilliaryVariables!=null && auxilliaryVariables.length>0) {
            QueryTable queryTable=selectTable(BINDINGS_TABLE);
            for (int i=0;i<auxilliaryVariables.length;i++) {
                Variable variable=auxilliaryVariables[i];
                SQLExpression expression=m_variablesToExpressions.get(variable);
                QueryField queryField;
                if (expression==null) {
                    // An unbound auxiliary variable becomes column b<i> with type code 1, and the
                    // variable is bound to that column.
                    queryField=new QueryField(queryTable,new Field("b"+i,1,false));
                    m_variablesToExpressions.put(variable,queryField);
                }
                else {
                    // A variable already bound to a column gets a bindings column derived from
                    // that field through createRenamedField under the name b<i>, and an equality
                    // joins the two.
                    if (expression instanceof QueryField) {
                        queryField=new QueryField(queryTable,((QueryField)expression).m_field.createRenamedField("b"+i,false));
                        m_whereConditions.add(new SQLExpressionFactory.Equal(queryField,expression));
                    }
                    else {
                        // A variable bound to a computed expression takes the type code of that
                        // expression.
                        queryField=new QueryField(queryTable,new Field("b"+i,expression.getType(),false));
                        m_whereConditions.add(new SQLExpressionFactory.Equal(queryField,expression));
                    }
                }
                // Added to both lists in auxiliary order, so the i-th binding field is column b<i>
                // and optimization can re-point it.
                m_bindingFields.add(queryField);
                m_queryFields.add(queryField);
            }
        }

        // The select list follows the order of selectedVariables, and a variable listed twice is
        // selected twice.
        for (int i=0;i<selectedVariables.length;i++) {
            Variable variable=selectedVariables[i];
            SelectableSQLExpression expression=m_variablesToExpressions.get(variable);
            if (expression==null)
                throw new KAON2Exception("Returned variable '"+variable.getVariableName()+"' is not bound by the body literals.");
            m_selectedSQLExpressions.add(expression);
        }

        // Runs after all fields and conditions exist, because it rewrites them in place.
        optimizeQuery();
    }

    /**
     * The first argument must be a string constant holding the expression source. It is compiled
     * and then converted recursively, and a parse failure surfaces as a KAON2Exception whose cause
     * is the IOException.
     */
    protected SQLExpression createSQLExpression(SQLExpressionFactory factory,Literal atom) throws KAON2Exception {
        if (atom.getArity()==0)
            throw new KAON2Exception("Built-in literals should not have zero arity.");

        Constant constant=atom.getArgumentConstant(0);
        if (constant!=null && constant.getValue() instanceof String) {
            String expression=(String)constant.getValue();
            try {
                ExpressionEvaluator evaluator=ExpressionManager.compile(expression);
                return createSQLExpression(factory,atom,evaluator);
            }
            catch (IOException e) {
                throw new KAON2Exception("Cannot parse the expression '"+expression+"'.",e);
            }
        }
        else
            throw new KAON2Exception("Built-in literals should have first argument as constants.");
    }

    /**
     * Walks the compiled evaluator tree. Variable nodes refer to argument positions of the atom,
     * constant nodes become literal values, and every other node must be a function that the
     * factory can express in SQL.
     */
    protected SQLExpression createSQLExpression(SQLExpressionFactory factory,Literal atom,ExpressionEvaluator expression) throws KAON2Exception {
        if (expression instanceof ExpressionManager.VariableEvaluator) {
            // The index is an argument position in the atom, so a constant argument is inlined and
            // a variable argument resolves to whatever already binds it.
            Term term=atom.getArgument(((ExpressionManager.VariableEvaluator)expression).getIndex());
            if (term instanceof Constant)
                return new ValueSQLExpression(((Constant)term).getValue());
            else {
                Variable variable=(Variable)term;
                SQLExpression sqlExpression=m_variablesToExpressions.get(variable);
                if (sqlExpression==null)
                    throw new KAON2Exception("Variable '"+variable+"' is not bound in the built-in expression.");
                return sqlExpression;
            }
        }
        else if (expression instanceof ExpressionManager.ConstantEvaluator) {
            Object value=((ExpressionManager.ConstantEvaluator)expression).getValue();
            return new ValueSQLExpression(value);
        }
        else {
            String functionName=ExpressionManager.getEvaluatorFunctionName(expression);
            // Checked before converting the arguments, so an unsupported function fails without
            // recursing into them.
            if (!factory.supportsSQLExpression(functionName))
                throw new KAON2Exception("Built-in function '"+functionName+"' is not supported in SQL.");
            SQLExpression[] expressions=new SQLExpression[expression.getNumberOfArguments()];
            for (int i=0;i<expression.getNumberOfArguments();i++)
                expressions[i]=createSQLExpression(factory,atom,expression.getArgument(i));
            return factory.createSQLExpression(functionName,expressions);
        }
    }

    /**
     * Removes self-joins. When a condition equates the same primary-key field of two aliases of
     * one table, both aliases denote the same row, so the right alias is merged into the left.
     * Tautological conditions are dropped, and the scan repeats until a full pass changes nothing.
     * Conditions are visited from the end so that removal by index skips nothing.
     */
    protected void optimizeQuery() {
        boolean changed=true;
        while (changed) {
            changed=false;
            for (int i=m_whereConditions.size()-1;i>=0;i--) {
                SQLExpression sqlConstraint=m_whereConditions.get(i);
                if (sqlConstraint.isTautology())
                    m_whereConditions.remove(i);
                else if (sqlConstraint instanceof SQLExpressionFactory.Equal) {
                    SQLExpressionFactory.Equal equalSQLConstraint=(SQLExpressionFactory.Equal)sqlConstraint;
                    SQLExpression leftSQLExpression=equalSQLConstraint.m_argument1;
                    SQLExpression rightSQLExpression=equalSQLConstraint.m_argument2;
                    if (leftSQLExpression instanceof QueryField && rightSQLExpression instanceof QueryField) {
                        QueryField leftQueryField=(QueryField)leftSQLExpression;
                        QueryField rightQueryField=(QueryField)rightSQLExpression;
                        // Both sides must use the same table and field, and that field must be a
                        // primary key; for example, a0.id = a2.id over one table moves everything
                        // that used a2 onto a0.
                        if (leftQueryField.m_field.isPrimaryKey() && leftQueryField.m_queryTable.m_table.equals(rightQueryField.m_queryTable.m_table) && leftQueryField.m_field.equals(rightQueryField.m_field)) {
                            replaceQueryTables(rightQueryField.m_queryTable,leftQueryField.m_queryTable);
                            changed=true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops the replaced alias from FROM and re-points every recorded field to the replacement.
     * Conditions and selections hold these same QueryField objects, so they follow the change.
     */
    protected void replaceQueryTables(QueryTable toBeReplaced,QueryTable replacement) {
        for (int i=m_selectedTables.size()-1;i>=0;i--)
            if (m_selectedTables.get(i).equals(toBeReplaced))
                m_selectedTables.remove(i);
        for (int i=m_queryFields.size()-1;i>=0;i--) {
            QueryField queryField=m_queryFields.get(i);
            if (queryField.m_queryTable.equals(toBeReplaced))
                queryField.m_queryTable=replacement;
        }
    }

    protected QueryTable selectTable(Table table) {
        // The alias is "a" followed by the number of tables selected so far: a0, a1, and so on.
        QueryTable queryTable=new QueryTable(table,"a"+m_selectedTables.size());
        m_selectedTables.add(queryTable);
        return queryTable;
    }

    /**
     * Renders "SELECT list FROM table AS alias, ... WHERE c1 AND c2 ...". An empty selection
     * becomes SELECT *, and WHERE appears only when there is at least one condition.
     */
    public String getSQLStatement(DatabaseSpecifics specifics) throws KAON2Exception {
        StringBuffer buffer=new StringBuffer();

        buffer.append("SELECT ");
        if (m_selectedSQLExpressions.isEmpty()) {
            buffer.append('*');
        } else {
            for (int i=0;i<m_selectedSQLExpressions.size();i++) {
                SelectableSQLExpression expression=m_selectedSQLExpressions.get(i);
                if (i!=0) buffer.append(", ");
                expression.writeSelection(buffer,specifics);
            }
        }

        buffer.append(" FROM ");
        for (int i=0;i<m_selectedTables.size();i++) {
            if (i!=0) buffer.append(", ");
            QueryTable table=m_selectedTables.get(i);
            buffer.append(table.m_table.getName());
            buffer.append(" AS ");
            buffer.append(table.m_alias);
        }
        boolean whereSQL=true;
        for (SQLExpression expression : m_whereConditions) {
            if (whereSQL) {
                whereSQL=false;
                buffer.append(" WHERE ");
            }
            else
                buffer.append(" AND ");
            expression.writeExpression(buffer,specifics);
        }

        return buffer.toString();
    }

    /**
     * Returns a new array, so the caller can modify it without changing the query.
     */
    public SelectableSQLExpression[] getSelectedSQLExpressions() {
        SelectableSQLExpression[] selectedSQLExpressions=new SelectableSQLExpression[m_selectedSQLExpressions.size()];
        m_selectedSQLExpressions.toArray(selectedSQLExpressions);
        return selectedSQLExpressions;
    }

    /**
     * Fields of the bindings table in b0, b1, ... order; the array is empty when there are no
     * auxiliary variables.
     */
    public Field[] getBindingFields() {
        Field[] result=new Field[m_bindingFields.size()];
        for (int i=0;i<m_bindingFields.size();i++)
            result[i]=m_bindingFields.get(i).m_field;
        return result;
    }

    /**
     * Checks only equalities whose right side is a literal value, comparing the type codes of both
     * sides. For example, an Integer constant (code 3) compared with a column whose code is 2
     * returns false.
     */
    public boolean areConstantsTypeCompatible() {
        for (int i=0;i<m_whereConditions.size();i++) {
            SQLExpression sqlExpression=m_whereConditions.get(i);
            if (sqlExpression instanceof SQLExpressionFactory.Equal) {
                SQLExpressionFactory.Equal equal=(SQLExpressionFactory.Equal)sqlExpression;
                if (equal.m_argument2 instanceof ValueSQLExpression && equal.m_argument1.getType()!=equal.m_argument2.getType())
                    return false;
            }
        }
        return true;
    }

} // SQLQuery class
