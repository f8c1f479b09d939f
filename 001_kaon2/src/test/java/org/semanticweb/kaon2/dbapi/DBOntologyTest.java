/*
 * Tests the database-backed ontology. Before each test, setUp creates a fresh H2 database file in
 * a temporary folder with person, student and knows tables, and a connection whose resolver can
 * redirect ontology URIs to local files. The helpers write an XML mapping descriptor that maps
 * classes and properties to table columns and open it, either as an ontology that a TBox imports
 * and a reasoner queries, or directly as a DBExtensionalDatabase streaming tuples for a table of
 * input bindings. Further tests check that the database ontology rejects changes and that a
 * descriptor without a connection string fails to open.
 */
package org.semanticweb.kaon2.dbapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.semanticweb.kaon2.api.DefaultOntologyResolver;
import org.semanticweb.kaon2.api.KAON2Connection;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Factory;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.OntologyChangeEvent;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.api.reasoner.Query;
import org.semanticweb.kaon2.api.reasoner.Reasoner;
import org.semanticweb.kaon2.datalog.ProgramContext;
import org.semanticweb.kaon2.datalog.TupleStream;
import org.semanticweb.kaon2.datalog.storage.TupleTable;
import org.semanticweb.kaon2.util.InterruptFlag;
import org.xml.sax.InputSource;

public class DBOntologyTest {
	protected static final String NS="http://example.org/people#";
	protected static final KAON2Factory F=KAON2Manager.factory();
	protected static final OWLClass PERSON=F.owlClass(NS+"Person");
	protected static final OWLClass STUDENT=F.owlClass(NS+"Student");
	protected static final DataProperty AGE=F.dataProperty(NS+"age");
	protected static final DataProperty NAME=F.dataProperty(NS+"name");
	protected static final DataProperty BORN=F.dataProperty(NS+"born");
	protected static final ObjectProperty KNOWS=F.objectProperty(NS+"knows");
	/**
	 * X and Y range over individuals, A over data values such as ages and names.
	 */
	protected static final Variable X=F.variable("X");
	protected static final Variable Y=F.variable("Y");
	protected static final Variable A=F.variable("A");

	/**
	 * The rule gives each test a new folder, so database files and descriptors never carry over
	 * between tests.
	 */
	@Rule
	public TemporaryFolder m_folder=new TemporaryFolder();
	protected String m_jdbcURL;
	protected KAON2Connection m_connection;
	protected DefaultOntologyResolver m_resolver;

	@Before
	public void setUp() throws Exception {
		// The database lives in the per-test folder, so the tables below are always created in an
		// empty database.
		m_jdbcURL="jdbc:h2:"+new File(m_folder.getRoot(),"people").getAbsolutePath();
		Connection connection=DriverManager.getConnection(m_jdbcURL,"sa","");
		try {
			Statement statement=connection.createStatement();
			statement.executeUpdate("CREATE TABLE person (id INT PRIMARY KEY, age INT, name VARCHAR(20), born TIMESTAMP)");
			// Row 3 has no born value, and ann's and bob's born values differ only in
			// milliseconds, which the date query relies on.
			statement.executeUpdate("INSERT INTO person VALUES (1,34,'ann',TIMESTAMP '2000-01-02 03:04:05.005'), (2,25,'bob',TIMESTAMP '2000-01-02 03:04:05.5'), (3,41,'cid',NULL)");
			statement.executeUpdate("CREATE TABLE student (id INT)");
			// Student 4 has no person row and knows holds (3,4) and (2,9); 9 appears in no other
			// table, so the queries can show which rows survive a join with Person.
			statement.executeUpdate("INSERT INTO student VALUES (2), (4)");
			statement.executeUpdate("CREATE TABLE knows (src INT, dst INT)");
			statement.executeUpdate("INSERT INTO knows VALUES (1,2), (3,4), (2,9)");
		}
		finally {
			// This setup connection is closed before KAON2 opens its own connections to the same
			// file.
			connection.close();
		}
		// Opened here and closed in tearDown after every test.
		m_connection=KAON2Manager.newConnection();
		m_resolver=new DefaultOntologyResolver();
		m_connection.setOntologyResolver(m_resolver);
	}

	@After
	public void tearDown() throws Exception {
		m_connection.close();
	}

	protected String descriptor(String databaseAttributes) {
		// Every individual column is an integer turned into an individual under the URI prefix
		// NS+"p", so id 1 becomes NS+"p1", which toString prints as p1.
		String field="<db:IndividualInteger db:fieldName=\"%s\" db:uriPrefix=\""+NS+"p\"/>";
		// databaseAttributes goes straight into the db:Database element, so a test can pass a
		// connection string or leave it out.
		return "<?xml version=\"1.0\"?>\n"+
			"<db:DBOntology xmlns:db=\"http://kaon2.semanticweb.org/db#\" db:name=\"http://example.org/people\">\n"+
			"<db:Database "+databaseAttributes+" db:userName=\"sa\" db:password=\"\" db:driverClassName=\"org.h2.Driver\"/>\n"+
			"<db:OWLClass db:name=\""+NS+"Person\"><db:Table db:tableName=\"person\">"+String.format(field,"id")+"</db:Table></db:OWLClass>\n"+
			"<db:OWLClass db:name=\""+NS+"Student\"><db:Table db:tableName=\"student\">"+String.format(field,"id")+"</db:Table></db:OWLClass>\n"+
			"<db:DatatypeProperty db:name=\""+NS+"age\"><db:Table db:tableName=\"person\">"+String.format(field,"id")+"<db:Integer db:fieldName=\"age\"/></db:Table></db:DatatypeProperty>\n"+
			"<db:DatatypeProperty db:name=\""+NS+"name\"><db:Table db:tableName=\"person\">"+String.format(field,"id")+"<db:String db:fieldName=\"name\"/></db:Table></db:DatatypeProperty>\n"+
			"<db:DatatypeProperty db:name=\""+NS+"born\"><db:Table db:tableName=\"person\">"+String.format(field,"id")+"<db:Date db:fieldName=\"born\"/></db:Table></db:DatatypeProperty>\n"+
			"<db:ObjectProperty db:name=\""+NS+"knows\"><db:Table db:tableName=\"knows\">"+String.format(field,"src")+String.format(field,"dst")+"</db:Table></db:ObjectProperty>\n"+
			"</db:DBOntology>\n";
	}

	protected Ontology openDatabaseOntology(String databaseAttributes) throws Exception {
		File file=new File(m_folder.getRoot(),"people.xml");
		Writer writer=new FileWriter(file);
		try {
			writer.write(descriptor(databaseAttributes));
		}
		finally {
			writer.close();
		}
		// The replacement makes openOntology load the ontology URI from the descriptor file just
		// written.
		m_resolver.registerReplacement("http://example.org/people",file.toURI().toString());
		return m_connection.openOntology("http://example.org/people",new HashMap<String,Object>());
	}

	/** A TBox ontology (students are persons) importing the database ontology. */
	protected Ontology createTBox() throws Exception {
		Ontology database=openDatabaseOntology("db:connectionString=\""+m_jdbcURL+"\"");
		m_resolver.registerReplacement("http://example.org/tbox",new File(m_folder.getRoot(),"tbox.owl").toURI().toString());
		Ontology tbox=m_connection.createOntology("http://example.org/tbox",new HashMap<String,Object>());
		// Importing the database ontology lets the subclass axiom below make every student,
		// including p4, a person.
		tbox.addToImports(database);
		List<OntologyChangeEvent> changes=new ArrayList<OntologyChangeEvent>();
		changes.add(new OntologyChangeEvent(F.subClassOf(STUDENT,PERSON),OntologyChangeEvent.ChangeType.ADD));
		tbox.applyChanges(changes);
		return tbox;
	}

	/** Writes a tuple with the individuals by their local names, such as <code>p1,34</code>. */
	protected static String toString(Object[] tuple) {
		StringBuffer buffer=new StringBuffer();
		for (Object object : tuple) {
			if (buffer.length()>0)
				buffer.append(',');
			// Individuals are shortened by cutting NS; any other value uses String.valueOf, so a
			// null field prints as "null".
			buffer.append(object instanceof Individual ? ((Individual)object).getURI().substring(NS.length()) : String.valueOf(object));
		}
		return buffer.toString();
	}

	/**
	 * Runs a conjunctive query and gathers the printed tuples in a TreeSet, so the result is
	 * sorted and free of duplicates and its toString can be compared to a fixed string; dispose
	 * runs even if reading fails.
	 */
	protected static Set<String> answers(Reasoner reasoner,Formula[] conjunction,Variable[] variables) throws Exception {
		Set<String> result=new TreeSet<String>();
		Query query=reasoner.createQuery(conjunction,variables);
		try {
			query.open();
			while (!query.afterLast()) {
				result.add(toString(query.tupleBuffer()));
				query.next();
			}
			query.close();
		}
		finally {
			query.dispose();
		}
		return result;
	}

	@Test
	public void queriesCombineDatabaseRowsWithTBoxAxioms() throws Exception {
		Reasoner reasoner=createTBox().createReasoner();
		try {
			// p4 is only a student, and a person by the TBox
			assertEquals("[p1, p2, p3, p4]",answers(reasoner,new Formula[] { F.literal(true,PERSON,X) },new Variable[] { X }).toString());
			// knows(1,2) and knows(3,4) survive because 2 and 4 are persons, 4 only through the
			// TBox; knows(2,9) is dropped because 9 is no person.
			assertEquals("[p1,p2, p3,p4]",answers(reasoner,new Formula[] { F.literal(true,KNOWS,X,Y),F.literal(true,PERSON,Y) },new Variable[] { X,Y }).toString());
		}
		finally {
			reasoner.dispose();
		}
	}

	@Test
	public void builtInComparisonIsEvaluatedInSQL() throws Exception {
		Reasoner reasoner=createTBox().createReasoner();
		try {
			StringWriter trace=new StringWriter();
			// The SQL trace is captured so that the test can check which comparison ended up in
			// the generated query.
			reasoner.setTrace("queryAnsweringSQL",true,new PrintWriter(trace,true),new Namespaces());
			Formula[] conjunction=new Formula[] {
				F.literal(true,PERSON,X),
				F.literal(true,AGE,X,A),
				F.literal(true,F.ifTrue(3),F.constant("$1 > $2"),A,F.constant(Integer.valueOf(30)))
			};
			assertEquals("[p1,34, p3,41]",answers(reasoner,conjunction,new Variable[] { X,A }).toString());
			// "(a0.age>30)" in the trace shows the comparison was evaluated by the database, not
			// filtered in memory.
			assertTrue(trace.toString(),trace.toString().contains("(a0.age>30)"));
			// concat(name,"!") == "ann!" holds only for row 1.
			assertEquals("[p1]",answers(reasoner,new Formula[] { F.literal(true,NAME,X,A),F.literal(true,F.ifTrue(3),F.constant("concat($1,$2) == 'ann!'"),A,F.constant("!")) },new Variable[] { X }).toString());
			// The calendar is cleared before being set, so every unset field is zero and the
			// constant equals row 1's born value down to its 5 milliseconds; bob's row differs
			// only there, so matching p1 alone shows milliseconds are kept.
			Calendar born=Calendar.getInstance();
			born.clear();
			born.set(2000,Calendar.JANUARY,2,3,4,5);
			born.set(Calendar.MILLISECOND,5);
			assertEquals("[p1]",answers(reasoner,new Formula[] { F.literal(true,BORN,X,F.constant(born.getTime())) },new Variable[] { X }).toString());
		}
		finally {
			reasoner.dispose();
		}
	}

	/** Collects the tuples of a stream of the database evaluating the literals for the given bindings. */
	protected Set<String> evaluate(Literal[] literals,Variable[] inputVariables,Object[][] bindings,Variable[] outputVariables) throws Exception {
		// The database is built straight from the descriptor text, without the connection or a
		// reasoner, and is closed in the finally block together with the program context.
		DBExtensionalDatabase database=new DBExtensionalDatabase(new MappingDescriptor(new InputSource(new StringReader(descriptor("db:connectionString=\""+m_jdbcURL+"\"")))));
		// The binding rows are copied into a table whose stream supplies values for
		// inputVariables, position by position.
		TupleTable bindingsTable=new TupleTable(inputVariables.length);
		for (Object[] tuple : bindings)
			bindingsTable.addTuple(tuple);
		ProgramContext programContext=new ProgramContext();
		Set<String> result=new TreeSet<String>();
		try {
			TupleStream stream=database.createTupleStream(null,InterruptFlag.NO_INTERRUPT,programContext,literals,bindingsTable.getTupleStream(),inputVariables,outputVariables,0);
			stream.start();
			try {
				while (!stream.afterLast()) {
					result.add(toString(stream.tupleBuffer()));
					stream.next();
				}
			}
			finally {
				// The stream is stopped even if reading its tuples fails.
				stream.stop();
			}
		}
		finally {
			programContext.clear();
			database.close();
		}
		return result;
	}

	@Test
	public void inputBindingsAreJoinedThroughTheBindingsTable() throws Exception {
		Variable z=F.variable("Z");
		// Rows p10 to p259 match no knows row, since the src values are 1, 2 and 3; only the rows
		// replaced below can produce answers.
		Object[][] bindings=new Object[250][];
		for (int i=0;i<bindings.length;i++)
			bindings[i]=new Object[] { F.individual(NS+"p"+(i+10)),"none" };
		// the bindings are sent in several windows; individuals with another URI prefix cannot match
		bindings[0]=new Object[] { F.individual(NS+"p1"),"first" };
		bindings[1]=new Object[] { F.individual("http://other.org/people#p1"),"foreign" };
		bindings[249]=new Object[] { F.individual(NS+"p3"),"second" };
		// Z is not stored in the database: it is returned from the bindings table
		assertEquals("[first,p2, second,p4]",evaluate(new Literal[] { F.literal(true,KNOWS,X,Y) },new Variable[] { X,z },bindings,new Variable[] { z,Y }).toString());
	}

	@Test
	public void builtInsOverInputVariablesAreEvaluatedInMemory() throws Exception {
		Literal greaterThan30=F.literal(true,F.ifTrue(3),F.constant("$1 > $2"),A,F.constant(Integer.valueOf(30)));
		Object[][] bindings=new Object[][] { { F.individual(NS+"p1"),Integer.valueOf(20) },{ F.individual(NS+"p3"),Integer.valueOf(40) } };
		// A is bound only by the bindings, so the comparison cannot be part of the SQL query
		assertEquals("[p3]",evaluate(new Literal[] { greaterThan30 },new Variable[] { X,A },bindings,new Variable[] { X }).toString());
		// The comparison drops p1's row, so its knows(1,2) never appears, and p3 joins knows(3,4)
		// to give p3,p4.
		assertEquals("[p3,p4]",evaluate(new Literal[] { F.literal(true,KNOWS,X,Y),greaterThan30 },new Variable[] { X,A },bindings,new Variable[] { X,Y }).toString());
	}

	@Test
	public void databaseOntologyIsReadOnly() throws Exception {
		Ontology database=openDatabaseOntology("db:connectionString=\""+m_jdbcURL+"\"");
		List<OntologyChangeEvent> changes=new ArrayList<OntologyChangeEvent>();
		// Adding a class member to the database ontology must fail with a message saying it cannot
		// be changed.
		changes.add(new OntologyChangeEvent(F.classMember(PERSON,F.individual(NS+"p7")),OntologyChangeEvent.ChangeType.ADD));
		try {
			database.applyChanges(changes);
			fail();
		}
		catch (KAON2Exception e) {
			assertTrue(e.getMessage(),e.getMessage().contains("cannot be changed"));
		}
	}

	@Test
	public void descriptorWithoutConnectionStringIsRejected() throws Exception {
		try {
			// Empty attributes leave db:Database without a connectionString, and opening fails
			// with exactly this message.
			openDatabaseOntology("");
			fail();
		}
		catch (KAON2Exception e) {
			assertEquals("Attribute 'connectionString' is missing.",e.getMessage());
		}
	}

}
