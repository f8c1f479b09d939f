package org.semanticweb.kaon2.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps prefixes to namespaces, so that URIs can be written in the abbreviated form <code>prefix:localName</code>.
 * A URI is split into a namespace and a local name at the last character that cannot occur in an XML local name
 * (such as '#' or '/'). The global instance {@link #INSTANCE} is used for the string representations of all API objects.
 *
 */
public class Namespaces implements Serializable {
	private static final long serialVersionUID=-2178454613829468373L;

	/**
	 * The namespaces of the standard prefixes and their conventional prefixes.
	 */
	protected static final String[][] s_standardPrefixes=new String[][] {
		{ "owl","http://www.w3.org/2002/07/owl#" },
		{ "rdf","http://www.w3.org/1999/02/22-rdf-syntax-ns#" },
		{ "rdfs","http://www.w3.org/2000/01/rdf-schema#" },
		{ "xsd","http://www.w3.org/2001/XMLSchema#" },
		{ "owlx","http://www.w3.org/2003/05/owl-xml#" },
		{ "swrl","http://www.w3.org/2003/11/swrl#" },
		{ "swrlb","http://www.w3.org/2003/11/swrlb#" },
		{ "swrlx","http://www.w3.org/2003/11/swrlx#" },
		{ "ruleml","http://www.w3.org/2003/11/ruleml#" },
	};

	/**
	 * The global instance, which contains the standard prefixes.
	 */
	public static final Namespaces INSTANCE=new Namespaces();
	static {
		INSTANCE.registerStandardPrefixes();
	}

	protected final Map<String,String> m_namespaceByPrefix;
	protected final Map<String,String> m_prefixByNamespace;
	protected String m_defaultNamespace;

	/**
	 * Creates an empty instance.
	 */
	public Namespaces() {
		m_namespaceByPrefix=new LinkedHashMap<String,String>();
		m_prefixByNamespace=new LinkedHashMap<String,String>();
	}

	/**
	 * Creates an independent copy of the given instance.
	 *
	 * @param toCopy the instance to be copied
	 */
	public Namespaces(Namespaces toCopy) {
		synchronized (toCopy) {
			m_namespaceByPrefix=new LinkedHashMap<String,String>(toCopy.m_namespaceByPrefix);
			m_prefixByNamespace=new LinkedHashMap<String,String>(toCopy.m_prefixByNamespace);
			m_defaultNamespace=toCopy.m_defaultNamespace;
		}
	}

	/**
	 * Registers the standard prefixes: owl, rdf, rdfs, xsd, owlx, swrl, swrlb, swrlx and ruleml.
	 */
	public synchronized void registerStandardPrefixes() {
		for (String[] standardPrefix : s_standardPrefixes)
			registerPrefix(standardPrefix[0],standardPrefix[1]);
	}

	/**
	 * Registers a prefix for a namespace. A prefix registered before under the same name is replaced.
	 *
	 * @param prefix the prefix
	 * @param namespace the namespace
	 */
	public synchronized void registerPrefix(String prefix,String namespace) {
		String oldNamespace=m_namespaceByPrefix.put(prefix,namespace);
		if (oldNamespace!=null && prefix.equals(m_prefixByNamespace.get(oldNamespace)))
			m_prefixByNamespace.remove(oldNamespace);
		m_prefixByNamespace.put(namespace,prefix);
	}

	/**
	 * Returns an iterator over all registered prefixes in the order of registration.
	 *
	 * @return the iterator over prefixes
	 */
	public synchronized Iterator<String> prefixes() {
		return new ArrayList<String>(m_namespaceByPrefix.keySet()).iterator();
	}

	/**
	 * @param prefix the prefix
	 * @return the namespace registered for the prefix, or <code>null</code>
	 */
	public synchronized String getNamespaceForPrefix(String prefix) {
		return m_namespaceByPrefix.get(prefix);
	}

	/**
	 * @param namespace the namespace
	 * @return the prefix registered for the namespace, or <code>null</code>
	 */
	public synchronized String getPrefixForNamespace(String namespace) {
		return m_prefixByNamespace.get(namespace);
	}

	/**
	 * @return the default namespace, or <code>null</code> if none is set
	 */
	public synchronized String getDefaultNamespace() {
		return m_defaultNamespace;
	}

	/**
	 * Sets the default namespace, which is used for unprefixed XML element names.
	 *
	 * @param namespace the default namespace (<code>null</code> for none)
	 */
	public synchronized void setDefaultNamespace(String namespace) {
		m_defaultNamespace=namespace;
	}

	/**
	 * Returns the prefix registered for the namespace of the given URI.
	 *
	 * @param uri the URI
	 * @return the prefix of the URI's namespace, or <code>null</code> if the URI has no namespace or no prefix is registered for it
	 */
	public synchronized String getAbbreviationPrefix(String uri) {
		String namespace=guessNamespace(uri);
		if (namespace==null)
			return null;
		return m_prefixByNamespace.get(namespace);
	}

	/**
	 * Makes sure that a prefix is registered for the namespace of the given URI. A well-known namespace gets its
	 * conventional prefix; another namespace gets a prefix built from its last segment.
	 *
	 * @param uri the URI (or a namespace)
	 * @return the prefix of the URI's namespace, or <code>null</code> if no namespace can be guessed from the URI
	 */
	public synchronized String ensureNamespacePrefixExists(String uri) {
		String namespace=guessNamespace(uri);
		if (namespace==null)
			return null;
		String prefix=m_prefixByNamespace.get(namespace);
		if (prefix==null) {
			String candidate=null;
			for (String[] standardPrefix : s_standardPrefixes)
				if (standardPrefix[1].equals(namespace))
					candidate=standardPrefix[0];
			if (candidate==null)
				candidate=createPrefixCandidate(namespace);
			prefix=candidate;
			int index=1;
			while (m_namespaceByPrefix.containsKey(prefix))
				prefix=candidate+(index++);
			registerPrefix(prefix,namespace);
		}
		return prefix;
	}

	/**
	 * Builds a prefix from the last segment of the namespace (e.g. "family" from "http://example.org/family.owl#").
	 * The result is a valid XML name.
	 */
	protected static String createPrefixCandidate(String namespace) {
		int end=namespace.length()-1;
		while (end>=0 && !isNameChar(namespace.charAt(end)))
			end--;
		int start=end;
		while (start>=0 && isNameChar(namespace.charAt(start)))
			start--;
		String segment=namespace.substring(start+1,end+1);
		int dot=segment.indexOf('.');
		if (dot>=0)
			segment=segment.substring(0,dot);
		if (segment.length()==0 || !Character.isLetter(segment.charAt(0)) || segment.toLowerCase().startsWith("xml"))
			return "ns";
		return segment;
	}

	/**
	 * Abbreviates a URI as <code>prefix:localName</code> if a prefix is registered for its namespace.
	 *
	 * @param uri the URI
	 * @return the abbreviated URI, or <code>uri</code> unchanged if it cannot be abbreviated
	 */
	public synchronized String abbreviateAsNamespace(String uri) {
		int index=guessNamespaceEnd(uri);
		if (index<0)
			return uri;
		String prefix=m_prefixByNamespace.get(uri.substring(0,index+1));
		if (prefix==null)
			return uri;
		return prefix+":"+uri.substring(index+1);
	}

	/**
	 * Returns the XML name for a namespace and a local name. The default namespace is written without a prefix.
	 *
	 * @param namespace the namespace (may be <code>null</code>)
	 * @param localName the local name
	 * @return the qualified name
	 */
	public synchronized String abbreviateAsNamespace(String namespace,String localName) {
		if (namespace==null || namespace.equals(m_defaultNamespace))
			return localName;
		return abbreviateAsNamespaceNoDefault(namespace,localName);
	}

	/**
	 * Returns the XML name for a namespace and a local name without using the default namespace (as needed for attributes).
	 *
	 * @param namespace the namespace (may be <code>null</code>)
	 * @param localName the local name
	 * @return the qualified name
	 */
	public synchronized String abbreviateAsNamespaceNoDefault(String namespace,String localName) {
		if (namespace==null)
			return localName;
		String prefix=m_prefixByNamespace.get(namespace);
		if (prefix==null)
			return namespace+localName;
		return prefix+":"+localName;
	}

	/**
	 * Expands an abbreviated URI of the form <code>prefix:localName</code> with a registered prefix.
	 *
	 * @param string the abbreviated URI
	 * @return the full URI, or <code>string</code> unchanged if it does not start with a registered prefix
	 */
	public synchronized String expandString(String string) {
		int index=string.indexOf(':');
		if (index<0)
			return string;
		String namespace=m_namespaceByPrefix.get(string.substring(0,index));
		if (namespace==null)
			return string;
		return namespace+string.substring(index+1);
	}

	/**
	 * Returns the index of the last character of the namespace part of the URI, that is, of the last character that
	 * cannot occur in an XML local name.
	 *
	 * @param uri the URI
	 * @return the index of the last character of the namespace, or -1 if the URI has no namespace part
	 */
	public static int guessNamespaceEnd(String uri) {
		int index=uri.length()-1;
		while (index>=0 && isNameChar(uri.charAt(index)))
			index--;
		return index;
	}

	/**
	 * @param uri the URI
	 * @return the namespace part of the URI, or <code>null</code> if it has none
	 */
	public static String guessNamespace(String uri) {
		int index=guessNamespaceEnd(uri);
		if (index<0)
			return null;
		return uri.substring(0,index+1);
	}

	/**
	 * @param uri the URI
	 * @return the local name of the URI (the whole URI if it has no namespace part)
	 */
	public static String guessLocalName(String uri) {
		return uri.substring(guessNamespaceEnd(uri)+1);
	}

	protected static boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || c=='_' || c=='-' || c=='.';
	}
}
