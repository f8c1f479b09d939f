/*
 * Tests the textual axiom syntax. Every kind of axiom the factory builds is printed with
 * registered prefixes and parsed back with factory.axiom into an equal axiom. Parsed axioms over
 * sets of elements compare equal in any argument order, while inverse properties keep their order.
 * Malformed text must throw KAON2Exception.
 */
package org.semanticweb.kaon2.apicore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Factory;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyAttribute;
import org.semanticweb.kaon2.api.owl.elements.AnnotationProperty;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.Datatype;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;

public class AxiomSyntaxTest {
	protected static final String NS="http://example.org/test#";

	@Test
	public void printedAxiomsOfEveryKindParseBackToEqualAxioms() throws KAON2Exception {
		KAON2Factory f=KAON2Manager.factory();
		Namespaces namespaces=new Namespaces();
		// Between them, these two prefixes cover every URI used below, so printed text must never
		// contain "http:" (checked in the loop); a full URI in the output means some element was
		// printed without its prefix.
		namespaces.registerPrefix("a",NS);
		namespaces.registerPrefix("xsd","http://www.w3.org/2001/XMLSchema#");
		OWLClass a=f.owlClass(NS+"A");
		OWLClass b=f.owlClass(NS+"B");
		ObjectProperty r=f.objectProperty(NS+"r");
		Description some=f.objectSome(r,b);
		ObjectProperty s=f.objectProperty(NS+"s");
		DataProperty p=f.dataProperty(NS+"p");
		DataProperty q=f.dataProperty(NS+"q");
		Individual i=f.individual(NS+"i");
		Individual j=f.individual(NS+"j");
		AnnotationProperty label=f.annotationProperty(NS+"label");
		Datatype string=f.datatype("http://www.w3.org/2001/XMLSchema#string",1);
		// One axiom of each factory kind, plus a deprecation for each kind of entity, so a kind
		// that the printer or the parser does not handle fails the loop below.
		List<Axiom> axioms=Arrays.<Axiom>asList(
			f.subClassOf(a,some),
			f.equivalentClasses(a,b,some),
			f.disjointClasses(a,b),
			f.dataPropertyAttribute(p,1),
			f.dataPropertyDomain(p,a),
			f.dataPropertyRange(p,string),
			f.subDataPropertyOf(p,q),
			f.equivalentDataProperties(p,q),
			f.objectPropertyAttribute(r,ObjectPropertyAttribute.OBJECT_PROPERTY_FUNCTIONAL),
			f.objectPropertyAttribute(r,ObjectPropertyAttribute.OBJECT_PROPERTY_INVERSE_FUNCTIONAL),
			f.objectPropertyAttribute(r,ObjectPropertyAttribute.OBJECT_PROPERTY_SYMMETRIC),
			f.objectPropertyAttribute(r,ObjectPropertyAttribute.OBJECT_PROPERTY_TRANSITIVE),
			f.objectPropertyDomain(r,a),
			f.objectPropertyRange(r,b),
			f.subObjectPropertyOf(r,s),
			f.equivalentObjectProperties(r,s),
			f.inverseObjectProperties(r,s),
			f.sameIndividual(i,j),
			f.differentIndividuals(i,j),
			f.classMember(a,i),
			f.dataPropertyMember(p,i,"text"),
			f.objectPropertyMember(r,i,j),
			f.annotation(label,a,"A class"),
			f.deprecation(a),
			f.deprecation(r),
			f.deprecation(p),
			f.deprecation(i),
			f.deprecation(label),
			f.deprecation(string));
		for (Axiom axiom : axioms) {
			StringBuffer buffer=new StringBuffer();
			axiom.toString(buffer,namespaces);
			String text=buffer.toString();
			// The printed text is the assertion message, so a failure shows which axiom did not
			// print or round-trip.
			assertTrue(text,!text.contains("http:"));
			// Equality here uses the axiom's equals, so the parser must rebuild the same
			// structure, not just text that prints the same way.
			assertEquals(text,axiom,f.axiom(text,namespaces));
		}
	}

	@Test
	public void setAxiomsIgnoreOrderAndInverseKeepsIt() throws KAON2Exception {
		KAON2Factory f=KAON2Manager.factory();
		Namespaces namespaces=new Namespaces();
		namespaces.registerPrefix("a",NS);
		Axiom parsed=f.axiom("[equivalent a:B a:A]",namespaces);
		Axiom built=f.equivalentClasses(f.owlClass(NS+"A"),f.owlClass(NS+"B"));
		assertEquals(built,parsed);
		// Equal axioms must also hash equally; otherwise a hashed set would keep the built and the
		// parsed copy as two elements.
		assertEquals(built.hashCode(),parsed.hashCode());
		// different lists j before i but still equals the parsed [different a:i a:j], because
		// order does not matter for it.
		assertEquals(f.differentIndividuals(f.individual(NS+"j"),f.individual(NS+"i")),f.axiom("[different a:i a:j]",namespaces));
		// objectInverse keeps its argument order: "a:r a:s" must not equal
		// inverseObjectProperties(s, r).
		assertTrue(!f.inverseObjectProperties(f.objectProperty(NS+"s"),f.objectProperty(NS+"r")).equals(f.axiom("[objectInverse a:r a:s]",namespaces)));
	}

	@Test
	public void malformedAxiomTextIsRejected() {
		Namespaces namespaces=new Namespaces();
		// The first three texts fail through an unknown keyword, a missing closing bracket, and
		// two properties given to an attribute that takes one.
		for (String text : new String[] { "[unknownKeyword a:A]", "[disjoint a:A a:B", "[objectTransitive a:r a:s]", "[datatypeDeprecated xsd:string]" }) {
			try {
				KAON2Manager.factory().axiom(text,namespaces);
				// Reached only if parsing wrongly succeeded; the message names the accepted text.
				fail(text);
			}
			catch (KAON2Exception expected) {
			}
		}
	}
}
