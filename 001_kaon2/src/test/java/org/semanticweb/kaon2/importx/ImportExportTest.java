/*
 * Tests loading, saving and reloading ontologies through KAON2's file formats. Two fixtures
 * describe a base ontology in RDF/XML and a main ontology in OWL/XML that imports the base by URI.
 * write stores text as UTF-8 in the per-test temporary folder. open registers files with a
 * DefaultOntologyResolver so that imports resolve to them, and then opens the URI of the last
 * file. The tests compare whole axiom sets before and after round trips through OWL_RDF and
 * OWL_XML, check abstract-syntax output only as text, require unknown file formats to be refused,
 * and check that a property declared in an imported RDF file with no base is recognised. Each
 * connection is closed in a finally block.
 */
package org.semanticweb.kaon2.importx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.DefaultOntologyResolver;
import org.semanticweb.kaon2.api.KAON2Connection;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Factory;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.OntologyChangeEvent;
import org.semanticweb.kaon2.api.OntologyFileFormat;
import org.semanticweb.kaon2.api.StringWithLanguage;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.api.reasoner.Query;

public class ImportExportTest {
	/**
	 * These constants must equal the xml:base of BASE_RDF and the owlx:name of MAIN_XML, because
	 * the tests look ontologies up by them.
	 */
	protected static final String BASE="http://example.org/base";
	protected static final String MAIN="http://example.org/main";
	/**
	 * Parent is equivalent to a Person who has a child that is a Person or a Robot. That union is
	 * a blank node, referenced by nodeID "p" before the node itself is declared. ann carries an
	 * xsd:int age and an English-tagged nick, and bob is typed Person by being nested inside
	 * hasChild.
	 */
	protected static final String BASE_RDF=
		"<?xml version=\"1.0\"?>\n"+
		"<!DOCTYPE rdf:RDF [ <!ENTITY xsd \"http://www.w3.org/2001/XMLSchema#\"> ]>\n"+
		"<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\"\n"+
		"         xmlns:owl=\"http://www.w3.org/2002/07/owl#\" xmlns:b=\"http://example.org/base#\" xml:base=\"http://example.org/base\">\n"+
		"  <owl:Ontology rdf:about=\"\"><rdfs:comment>The base ontology</rdfs:comment></owl:Ontology>\n"+
		"  <owl:Class rdf:ID=\"Person\"><rdfs:label>person</rdfs:label></owl:Class>\n"+
		"  <owl:Class rdf:ID=\"Parent\">\n"+
		"    <owl:equivalentClass><owl:Class><owl:intersectionOf rdf:parseType=\"Collection\">\n"+
		"      <owl:Class rdf:about=\"#Person\"/>\n"+
		"      <owl:Restriction><owl:onProperty rdf:resource=\"#hasChild\"/><owl:someValuesFrom rdf:nodeID=\"p\"/></owl:Restriction>\n"+
		"    </owl:intersectionOf></owl:Class></owl:equivalentClass>\n"+
		"  </owl:Class>\n"+
		"  <owl:Class rdf:nodeID=\"p\"><owl:unionOf rdf:parseType=\"Collection\"><owl:Class rdf:about=\"#Person\"/><owl:Class rdf:about=\"#Robot\"/></owl:unionOf></owl:Class>\n"+
		"  <owl:ObjectProperty rdf:ID=\"hasChild\"><rdfs:domain rdf:resource=\"#Person\"/></owl:ObjectProperty>\n"+
		"  <owl:DatatypeProperty rdf:ID=\"nick\"/>\n"+
		"  <owl:DatatypeProperty rdf:ID=\"age\"><rdfs:range rdf:resource=\"&xsd;int\"/></owl:DatatypeProperty>\n"+
		"  <b:Person rdf:ID=\"ann\"><b:hasChild><b:Person rdf:ID=\"bob\"/></b:hasChild><b:age rdf:datatype=\"&xsd;int\">40</b:age><b:nick xml:lang=\"en\">Annie</b:nick></b:Person>\n"+
		"</rdf:RDF>\n";
	/**
	 * The main ontology holds exactly two axioms of its own, Student below Person and carl as a
	 * Student, which the count of 2 checked later relies on.
	 */
	protected static final String MAIN_XML=
		"<?xml version=\"1.0\"?>\n"+
		"<owlx:Ontology owlx:name=\"http://example.org/main\" xmlns:owlx=\"http://www.w3.org/2003/05/owl-xml#\">\n"+
		"  <owlx:Imports owlx:ontology=\"http://example.org/base\"/>\n"+
		"  <owlx:SubClassOf><owlx:sub><owlx:Class owlx:name=\"http://example.org/main#Student\"/></owlx:sub><owlx:super><owlx:Class owlx:name=\"http://example.org/base#Person\"/></owlx:super></owlx:SubClassOf>\n"+
		"  <owlx:Individual owlx:name=\"http://example.org/main#carl\"><owlx:type owlx:name=\"http://example.org/main#Student\"/></owlx:Individual>\n"+
		"</owlx:Ontology>\n";

	@Rule
	public TemporaryFolder m_folder=new TemporaryFolder();

	/**
	 * Uses an explicit UTF-8 writer, so the bytes on disk do not depend on the platform's default
	 * charset.
	 */
	protected File write(String name,String text) throws Exception {
		File file=new File(m_folder.getRoot(),name);
		Writer writer=new OutputStreamWriter(new FileOutputStream(file),StandardCharsets.UTF_8);
		writer.write(text);
		writer.close();
		return file;
	}

	/**
	 * Every file is registered, but only the URI returned for the last one is opened, so imported
	 * ontologies must be passed before the importer. With no files, the URI stays null.
	 */
	protected static Ontology open(KAON2Connection connection,File... files) throws Exception {
		DefaultOntologyResolver resolver=new DefaultOntologyResolver();
		String ontologyURI=null;
		for (File file : files)
			ontologyURI=resolver.registerOntology(file.toURI().toString());
		connection.setOntologyResolver(resolver);
		return connection.openOntology(ontologyURI,new HashMap<String,Object>());
	}

	@Test
	public void filesInBothFormatsOpenWithImportsAndSurviveSavingInEveryFormat() throws Exception {
		File baseFile=write("base.owl",BASE_RDF);
		File mainFile=write("main.xml",MAIN_XML);
		// Format and ontology URI are read straight from the files before anything is opened, one
		// file per format.
		assertEquals(OntologyFileFormat.OWL_RDF,OntologyFileFormat.getOntologyFormat(baseFile));
		assertEquals(OntologyFileFormat.OWL_XML,OntologyFileFormat.getOntologyFormat(mainFile));
		assertEquals(BASE,OntologyFileFormat.getOntologyURI(baseFile));
		assertEquals(MAIN,OntologyFileFormat.getOntologyURI(mainFile));

		KAON2Connection connection=KAON2Manager.newConnection();
		try {
			Ontology main=open(connection,baseFile,mainFile);
			assertEquals(MAIN,main.getOntologyURI());
			Ontology base=connection.getOntology(BASE);
			// The import is resolved to the same base ontology already open on this connection,
			// and the singleton shows that it is the only direct import.
			assertEquals(Collections.singleton(base),main.getImportedOntologies());

			KAON2Factory f=KAON2Manager.factory();
			OWLClass person=f.owlClass(BASE+"#Person");
			ObjectProperty hasChild=f.objectProperty(BASE+"#hasChild");
			Individual ann=f.individual(BASE+"#ann");
			Individual bob=f.individual(BASE+"#bob");
			// Rebuilds the union from the blank node, so the factory-made equivalence can be
			// compared with the parsed one by equality.
			Description either=f.objectOr(person,f.owlClass(BASE+"#Robot"));
			Set<Axiom> baseAxioms=base.createAxiomRequest().get();
			assertTrue(baseAxioms.contains(f.equivalentClasses(f.owlClass(BASE+"#Parent"),f.objectAnd(person,f.objectSome(hasChild,either)))));
			assertTrue(baseAxioms.contains(f.objectPropertyDomain(hasChild,person)));
			assertTrue(baseAxioms.contains(f.objectPropertyMember(hasChild,ann,bob)));
			assertTrue(baseAxioms.contains(f.classMember(person,bob)));
			// The typed literal is read back as Integer 40, and the nick keeps its language tag.
			assertTrue(baseAxioms.contains(f.dataPropertyMember(f.dataProperty(BASE+"#age"),ann,Integer.valueOf(40))));
			assertTrue(baseAxioms.contains(f.dataPropertyMember(f.dataProperty(BASE+"#nick"),ann,new StringWithLanguage("Annie","en"))));
			assertTrue(baseAxioms.contains(f.annotation(f.annotationProperty("http://www.w3.org/2000/01/rdf-schema#label"),person,"person")));
			assertEquals(Collections.singleton("The base ontology"),base.getOntologyPropertyValues("http://www.w3.org/2000/01/rdf-schema#comment"));
			Set<Axiom> mainAxioms=main.createAxiomRequest().get();
			// The request on main counts only main's own axioms; the base axioms reached through
			// the import are not included.
			assertEquals(2,mainAxioms.size());
			assertTrue(mainAxioms.contains(f.classMember(f.owlClass(MAIN+"#Student"),f.individual(MAIN+"#carl"))));

			// Each ontology is saved in both XML formats and reopened, and its axiom set must come
			// back exactly equal. After that, abstract syntax is only written and searched for the
			// URI, never read back.
			for (Ontology ontology : new Ontology[] { base,main }) {
				String name=ontology==base ? "base" : "main";
				Set<Axiom> axioms=ontology.createAxiomRequest().get();
				for (OntologyFileFormat format : new OntologyFileFormat[] { OntologyFileFormat.OWL_RDF,OntologyFileFormat.OWL_XML }) {
					File saved=new File(m_folder.getRoot(),name+"-"+format+".owl");
					ontology.saveOntology(format,saved,"UTF-8");
					assertEquals(format,OntologyFileFormat.getOntologyFormat(saved));
					// A fresh connection keeps the reopened copy apart from the ontology already
					// loaded under the same URI on the first connection.
					KAON2Connection connection2=KAON2Manager.newConnection();
					try {
						// The original base file is registered first so that main's import can be
						// resolved, and the URI that is opened is the one read from the saved
						// file.
						Ontology reopened=open(connection2,baseFile,saved);
						assertEquals(ontology.getOntologyURI(),reopened.getOntologyURI());
						assertEquals(axioms,reopened.createAxiomRequest().get());
					}
					finally {
						connection2.close();
					}
				}
				File saved=new File(m_folder.getRoot(),name+".as");
				ontology.saveOntology(OntologyFileFormat.ABSTRACT_SYNTAX,saved,"UTF-8");
				String text=new String(Files.readAllBytes(saved.toPath()),StandardCharsets.UTF_8);
				// Passing the saved text as the assertion message shows the whole output when the
				// URI is missing.
				assertTrue(text,text.contains(ontology.getOntologyURI()));
			}
		}
		finally {
			connection.close();
		}
	}

	@Test
	public void aFileInNoKnownFormatIsRefused() throws Exception {
		File text=write("notes.txt","These are just notes, not an ontology.\n");
		KAON2Connection connection=KAON2Manager.newConnection();
		try {
			DefaultOntologyResolver resolver=new DefaultOntologyResolver();
			// Maps the ontology URI to the text file, so opening that URI makes KAON2 try to parse
			// plain notes.
			resolver.registerReplacement("http://example.org/notes",text.toURI().toString());
			connection.setOntologyResolver(resolver);
			connection.openOntology("http://example.org/notes",new HashMap<String,Object>());
			fail("A text file was opened as an ontology.");
		}
		catch (KAON2Exception expected) {
			assertTrue(expected.getMessage(),expected.getMessage().contains("Unknown format"));
		}
		finally {
			connection.close();
		}
		// Reading the ontology URI straight from the file must fail with the same "Unknown format"
		// message, without any connection involved.
		try {
			OntologyFileFormat.getOntologyURI(text);
			fail("A text file has an ontology URI.");
		}
		catch (KAON2Exception expected) {
			assertTrue(expected.getMessage(),expected.getMessage().contains("Unknown format"));
		}
	}

	@Test
	public void propertiesDeclaredInAnImportedRDFFileWithoutBaseAreKnownToTheImporter() throws Exception {
		// With no xml:base, rdf:ID="age" resolves against the file's own URI, which is why age is
		// built from that URI just below.
		File baseFile=write("declarations.owl",
			"<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:owl=\"http://www.w3.org/2002/07/owl#\">\n"+
			"  <owl:Ontology rdf:about=\"\"/><owl:DatatypeProperty rdf:ID=\"age\"/>\n"+
			"</rdf:RDF>\n");
		String age=baseFile.toURI().toString()+"#age";
		// The importer names the declarations file by its file URI, so only the importing file has
		// to be registered. Because age is declared as a datatype property only in the import, the
		// restriction can become a data restriction only if the parser consults the imported
		// ontology.
		File mainFile=write("uses.owl",
			"<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\" xmlns:owl=\"http://www.w3.org/2002/07/owl#\">\n"+
			"  <owl:Ontology rdf:about=\"http://example.org/uses\"><owl:imports rdf:resource=\""+baseFile.toURI()+"\"/></owl:Ontology>\n"+
			"  <owl:Class rdf:about=\"http://example.org/uses#Adult\"><rdfs:subClassOf><owl:Restriction>\n"+
			"    <owl:onProperty rdf:resource=\""+age+"\"/><owl:someValuesFrom rdf:resource=\"http://www.w3.org/2001/XMLSchema#int\"/>\n"+
			"  </owl:Restriction></rdfs:subClassOf></owl:Class>\n"+
			"</rdf:RDF>\n");
		KAON2Connection connection=KAON2Manager.newConnection();
		try {
			Ontology uses=open(connection,mainFile);
			KAON2Factory f=KAON2Manager.factory();
			Description ageSome=f.dataSome(f.datatype("http://www.w3.org/2001/XMLSchema#int",1),f.dataProperty(age));
			// The set holds exactly one axiom, the subclass axiom, so the age declaration belongs
			// to the imported ontology and not to uses.
			assertEquals(Collections.singleton(f.subClassOf(f.owlClass("http://example.org/uses#Adult"),ageSome)),uses.createAxiomRequest().get());
		}
		finally {
			connection.close();
		}
	}

	@Test
	public void disjointnessEquivalentPropertiesOddLiteralsAndRulesSurviveSaving() throws Exception {
		String ns="http://example.org/m#";
		KAON2Factory f=KAON2Manager.factory();
		OWLClass a=f.owlClass(ns+"A");
		DataProperty name=f.dataProperty(ns+"name");
		Individual ann=f.individual(ns+"ann");
		Variable x=f.variable("x");
		Variable n=f.variable("n");
		KAON2Connection connection=KAON2Manager.newConnection();
		try {
			DefaultOntologyResolver resolver=new DefaultOntologyResolver();
			// Maps the ontology URI to m.owl in the temporary folder, so the created ontology has
			// a file location.
			resolver.registerReplacement("http://example.org/m",new File(m_folder.getRoot(),"m.owl").toURI().toString());
			connection.setOntologyResolver(resolver);
			Ontology ontology=connection.createOntology("http://example.org/m",new HashMap<String,Object>());
			List<OntologyChangeEvent> changes=new ArrayList<OntologyChangeEvent>();
			// Four classes in one disjointness axiom; the RDF branch below expects them split into
			// pairs.
			Description[] disjoint=new Description[] { f.owlClass(ns+"B"),f.owlClass(ns+"C"),f.owlClass(ns+"D"),f.owlClass(ns+"E") };
			// The literal "Ann ]]> 1" contains an XML CDATA terminator, and the weight has 21
			// significant digits, more than a long or double can hold exactly. The rule makes x an
			// A when name(x,n) holds and a three-argument built-in tests n against "^A".
			for (Axiom axiom : new Axiom[] {
					f.disjointClasses(disjoint),
					f.equivalentDataProperties(name,f.dataProperty(ns+"label")),
					f.equivalentObjectProperties(f.objectProperty(ns+"p"),f.objectProperty(ns+"q")),
					f.dataPropertyMember(name,ann,"Ann ]]> 1"),
					f.dataPropertyMember(name,f.individual(ns+"bob"),"Bob"),
					f.dataPropertyMember(f.dataProperty(ns+"weight"),ann,new BigDecimal("12345678901234567890.5")),
					f.rule(f.literal(true,a,x),new Formula[] { f.literal(true,name,x,n),f.literal(true,f.ifTrue(3),f.constant("regex($1,$2)"),n,f.constant("^A")) }) })
				changes.add(new OntologyChangeEvent(axiom,OntologyChangeEvent.ChangeType.ADD));
			ontology.applyChanges(changes);
			Set<Axiom> axioms=ontology.createAxiomRequest().get();
			for (OntologyFileFormat format : new OntologyFileFormat[] { OntologyFileFormat.OWL_RDF,OntologyFileFormat.OWL_XML }) {
				File saved=new File(m_folder.getRoot(),"m-"+format+".owl");
				ontology.saveOntology(format,saved,"UTF-8");
				String text=new String(Files.readAllBytes(saved.toPath()),StandardCharsets.UTF_8);
				// Each XML format must write the rule's built-in as the swrlb matches built-in.
				assertTrue(text,text.contains("&swrlb;matches"));
				KAON2Connection connection2=KAON2Manager.newConnection();
				try {
					Ontology reopened=open(connection2,saved);
					Set<Axiom> expected=new HashSet<Axiom>(axioms);
					// The RDF output splits the four-way disjointness into the six pairs B-C, B-D,
					// B-E, C-D, C-E and D-E, so the expected set is rewritten to match.
					if (format==OntologyFileFormat.OWL_RDF) {
						// owl:disjointWith is pairwise
						expected.remove(f.disjointClasses(disjoint));
						for (int i=0;i<disjoint.length;i++)
							for (int j=i+1;j<disjoint.length;j++)
								expected.add(f.disjointClasses(disjoint[i],disjoint[j]));
					}
					assertEquals(expected,reopened.createAxiomRequest().get());
					// Only ann is an A: her name "Ann ]]> 1" matches "^A", while bob's "Bob" does
					// not. A query that returns ann and then reaches afterLast after one next()
					// proves there is exactly one answer.
					Query query=reopened.createReasoner().createQuery(a);
					query.open();
					assertEquals(Arrays.asList((Object)ann),Arrays.asList(query.tupleBuffer()));
					query.next();
					assertTrue(query.afterLast());
					query.dispose();
				}
				finally {
					connection2.close();
				}
			}
			File saved=new File(m_folder.getRoot(),"m.as");
			ontology.saveOntology(OntologyFileFormat.ABSTRACT_SYNTAX,saved,"UTF-8");
			String text=new String(Files.readAllBytes(saved.toPath()),StandardCharsets.UTF_8);
			// (?s) lets "." span newlines, so the rule's antecedent, m:name, must appear before
			// its consequent, m:A, anywhere in the text.
			assertTrue(text,text.matches("(?s).*Antecedent\\(\\s*m:name.*Consequent\\(\\s*m:A.*"));
			// Either order of the two equivalent properties is accepted.
			assertTrue(text,text.contains("EquivalentProperties(m:name m:label)") || text.contains("EquivalentProperties(m:label m:name)"));
		}
		finally {
			connection.close();
		}
	}
}
