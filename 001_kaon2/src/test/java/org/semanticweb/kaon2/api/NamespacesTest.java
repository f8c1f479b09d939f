/*
 * Checks the namespace helper. The first test uses the shared instance and the factory's printing
 * of owl:Thing; the others build their own Namespaces. They cover splitting a URI into namespace
 * and local name, abbreviation and expansion undoing each other for registered prefixes while
 * leaving other strings unchanged, and ensureNamespacePrefixExists creating one prefix per
 * namespace and then reusing it.
 */
package org.semanticweb.kaon2.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NamespacesTest {
	/**
	 * NS ends in '#', so for NS+"Person" the namespace end is index NS.length()-1, the position of
	 * that '#'.
	 */
	protected static final String NS="http://example.org/family.owl#";

	@Test
	public void entitiesPrintWithStandardPrefixes() {
		assertEquals("owl:Thing",KAON2Manager.factory().thing().toString());
		assertEquals("xsd:string",Namespaces.INSTANCE.abbreviateAsNamespace("http://www.w3.org/2001/XMLSchema#string"));
	}

	@Test
	public void urisSplitAtTheLastNonNameCharacter() {
		assertEquals(NS.length()-1,Namespaces.guessNamespaceEnd(NS+"Person"));
		assertEquals(NS,Namespaces.guessNamespace(NS+"Person"));
		assertEquals("Person",Namespaces.guessLocalName(NS+"Person"));
		// '-', '_' and '.' are treated as name characters, so the split falls on the last '/' and
		// the local name is "b-c_1.2".
		assertEquals("http://example.org/a/",Namespaces.guessNamespace("http://example.org/a/b-c_1.2"));
		assertEquals("b-c_1.2",Namespaces.guessLocalName("http://example.org/a/b-c_1.2"));
		// A string with no separator gives -1, a null namespace, and the whole string as the local
		// name.
		assertEquals(-1,Namespaces.guessNamespaceEnd("xmlns"));
		assertNull(Namespaces.guessNamespace("xmlns"));
		assertEquals("xmlns",Namespaces.guessLocalName("xmlns"));
	}

	@Test
	public void abbreviationAndExpansionAreInverse() {
		Namespaces namespaces=new Namespaces();
		namespaces.registerPrefix("f",NS);
		// This namespace does not start with a URI scheme, so the loop below checks that the round
		// trip still restores such URIs exactly.
		namespaces.registerPrefix("int","int$http://kaon2.semanticweb.org/internal#");
		for (String uri : new String[] { NS+"Person","int$http://kaon2.semanticweb.org/internal#S_1" }) {
			String abbreviated=namespaces.abbreviateAsNamespace(uri);
			assertEquals(uri,namespaces.expandString(abbreviated));
		}
		assertEquals("f:Person",namespaces.abbreviateAsNamespace(NS+"Person"));
		// A URI whose namespace has no prefix stays unchanged, and an unregistered prefix such as
		// "g:" is not expanded.
		assertEquals("http://other.org/x#A",namespaces.abbreviateAsNamespace("http://other.org/x#A"));
		assertEquals("http://other.org/x#A",namespaces.expandString("http://other.org/x#A"));
		assertEquals("g:A",namespaces.expandString("g:A"));
		assertEquals("plain",namespaces.abbreviateAsNamespace("plain"));
	}

	@Test
	public void ensureNamespacePrefixExistsRegistersAPrefix() {
		Namespaces namespaces=new Namespaces();
		// The prefix name is generated, so the test reads it back rather than expecting a fixed
		// name.
		String prefix=namespaces.ensureNamespacePrefixExists(NS+"Person");
		assertEquals(NS,namespaces.getNamespaceForPrefix(prefix));
		assertEquals(prefix+":Person",namespaces.abbreviateAsNamespace(NS+"Person"));
		// Asking again with the bare namespace returns the existing prefix instead of registering
		// a second one.
		assertEquals(prefix,namespaces.ensureNamespacePrefixExists(NS));
		String other=namespaces.ensureNamespacePrefixExists("http://example.org/other/family.owl#A");
		assertEquals(prefix+":Person",namespaces.abbreviateAsNamespace(NS+"Person"));
		assertEquals(other+":A",namespaces.abbreviateAsNamespace("http://example.org/other/family.owl#A"));
		assertEquals("owlx",namespaces.ensureNamespacePrefixExists("http://www.w3.org/2003/05/owl-xml#"));
		// A string with no namespace part gets no prefix, and null is returned.
		assertNull(namespaces.ensureNamespacePrefixExists("xmlns"));
	}
}
