/*
 * Immutable string with a language tag, equal and hashed on both parts and printed as quoted text
 * followed by @ and the tag.
 */
package org.semanticweb.kaon2.api;

import java.io.Serializable;

/**
 * A string literal with a language tag, such as <code>"chat"@fr</code>.
 *
 */
public class StringWithLanguage implements Serializable {
	private static final long serialVersionUID=-3148862514302117546L;

	protected final String m_string;
	protected final String m_language;

	public StringWithLanguage(String string,String language) {
		m_string=string;
		m_language=language;
	}

	public String getString() {
		return m_string;
	}

	public String getLanguage() {
		return m_language;
	}

	/**
	 * Example: string hash 1 and language hash 2 give 1*7+2=9, while the swapped pair gives 15, so
	 * pairs with their parts swapped rarely collide.
	 */
	public int hashCode() {
		return m_string.hashCode()*7+m_language.hashCode();
	}

	public boolean equals(Object that) {
		if (this==that)
			return true;
		if (!(that instanceof StringWithLanguage))
			return false;
		StringWithLanguage other=(StringWithLanguage)that;
		return m_string.equals(other.m_string) && m_language.equals(other.m_language);
	}

	public String toString() {
		return "\""+m_string+"\"@"+m_language;
	}
}
