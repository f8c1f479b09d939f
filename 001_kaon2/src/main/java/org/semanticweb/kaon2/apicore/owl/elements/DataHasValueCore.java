/*
 * Models a data restriction that requires a data property to take one given literal value, and
 * interns instances so equal restrictions share one object. Instances come from the two create
 * methods or from deserialization, and each path passes through s_objectFactory.intern, which
 * relies on interningHashCode and interningEquals. toStringLiteralValue writes a literal as a null
 * marker, a number, a quoted string with an optional language tag, or a quoted lexical form with
 * an optional datatype suffix. createLiteralValue reads the same token shapes back.
 */
package org.semanticweb.kaon2.apicore.owl.elements;

import java.io.StreamTokenizer;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.StringWithLanguage;
import org.semanticweb.kaon2.api.owl.elements.DataHasValue;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.apicore.Internable;
import org.semanticweb.kaon2.extensionapi.datatype.DatatypeManager;
import org.semanticweb.kaon2.util.collections.ImmutableArrayList;

/**
 * Represents a has-value data restriction. 
 * 
 */

public class DataHasValueCore extends DescriptionCore implements DataHasValue {
	/**
	 * Version identifier for efficient serialization.
	 */
	private static final long serialVersionUID=-396585402928295655L;
	/**
	 * The data property.
	 */
	protected final DataProperty m_dataProperty;
	/**
	 * The literal value.
	 */
	protected final Object m_literalValue;

	/**
	 * Constructs a new instance of DataHasValue.
	 * 
	 * @param dataProperty
	 *            the data property for this restriction
	 * @param literalValue
	 *            the data value associated with this restriction
	 */
	protected DataHasValueCore(DataProperty dataProperty,Object literalValue) {
		m_dataProperty=dataProperty;
		m_literalValue=literalValue;
	}

	public DataProperty getDataProperty() {
		return m_dataProperty;
	}
	
	public Object getLiteralValue() {
		return m_literalValue;
	}
	
	public Object accept(KAON2Visitor visitor) {
		return visitor.visit(this);
	}

	public boolean isInNNF() {
		return true;
	}

	public Description getNNF() {
		return this;
	}

	public Description getComplementNNF() {
		// The complement says every value of the property lies outside the one-element set holding
		// the literal. It is built as DataAll over DataNot of DataOneOf, with the property wrapped
		// in an immutable one-element list.
		return DataAllCore.create(DataNotCore.create(DataOneOfCore.create(new Object[] { m_literalValue })),ImmutableArrayList.getImmutableList(m_dataProperty));
	}

	public Description getSimplified() {
		return this;
	}
	
	public void toString(StringBuffer result,Namespaces namespaces) {
		result.append("[dataHasValue ");
		m_dataProperty.toString(result,namespaces);
		result.append(' ');
		toStringLiteralValue(m_literalValue,result,namespaces);
		result.append(']');
	}

	/**
	 * {@inheritDoc}
	 */
	protected int interningHashCode() {
		// For example, a property hash of 10 and a literal hash of 3 give 10*7+3 = 73. A null
		// literal adds 0.
		return m_dataProperty.hashCode()*7+(m_literalValue==null ? 0 : m_literalValue.hashCode());
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected boolean interningEquals(Internable o) {
		DataHasValueCore dataHasValue=(DataHasValueCore)o;
		// The property is compared by reference, while literals are compared with equals and two
		// nulls count as equal. The cast assumes the factory only compares objects of this class.
		return m_dataProperty==dataHasValue.m_dataProperty && (m_literalValue==dataHasValue.m_literalValue || (m_literalValue!=null && m_literalValue.equals(dataHasValue.m_literalValue)));
	}
	
	protected static final Internable.InternableFactory<DataHasValueCore> s_objectFactory=new Internable.InternableFactory<DataHasValueCore>();
	protected Object readResolve() {
		// Swaps the deserialized copy for the interned instance, so reference comparisons against
		// objects from create still hold.
		return s_objectFactory.intern(this);
	}	
	public static DataHasValueCore create(DataProperty dataProperty,Object literalValue) {
		return s_objectFactory.intern(new DataHasValueCore(dataProperty,literalValue));
	}

	public static DataHasValueCore create(StreamTokenizer km,Namespaces namespaces) throws KAON2Exception {
		// Moves past the current token. The property's tokens are read first, and the literal
		// tokens follow them.
		nextToken(km);
		return create(DataPropertyCore.create(km,namespaces),createLiteralValue(km,namespaces));
	}
	
	public static void toStringLiteralValue(Object literalValue,StringBuffer result,Namespaces namespaces) {
		// createLiteralValue accepts this marker back, compared case-insensitively, when it
		// arrives as a word token.
		if (literalValue==null) result.append("<null>");
		else if (literalValue instanceof Double) result.append(literalValue.toString());
		else if (literalValue instanceof StringWithLanguage) {
			StringWithLanguage stringWithLanguage=(StringWithLanguage)literalValue;
			result.append('"');
			result.append(escapeString(stringWithLanguage.getString()));
			result.append("\"@");
			result.append(stringWithLanguage.getLanguage());
		} else if (literalValue instanceof String) {
			result.append('"');
			result.append(escapeString((String)literalValue));
			result.append('"');
		} else {
			result.append('"');
			String lexicalValue;
			lexicalValue=DatatypeManager.toString(literalValue);
			// When the datatype manager gives no lexical form, the value's toString is used,
			// wrapped as >value<.
			if (lexicalValue==null) lexicalValue=">"+literalValue+"<";
			result.append(escapeString(lexicalValue));
			result.append('"');
			// The ^^<...> suffix is written only when the manager knows a datatype URI, and that
			// URI is abbreviated through namespaces.
			String datatypeURI=DatatypeManager.getDatatypeURI(literalValue);
			if (datatypeURI!=null) {
				result.append("^^<");
				result.append(namespaces.abbreviateAsNamespace(datatypeURI));
				result.append('>');				
			}
		}
	}
	
	/**
	 * Escapes only double quotes and backslashes by putting a backslash before each one. For
	 * example, a"b\c becomes a\"b\\c.
	 */
	public static String escapeString(String string) {
		StringBuffer builder=new StringBuffer();
		for (int idx=0;idx<string.length();idx++) {
		    char ch=string.charAt(idx);
		    if (ch=='"') builder.append("\\\"");
		    else if (ch=='\\') builder.append("\\\\");
		    else builder.append(ch);
		}
		return builder.toString();
	}
	
	public static Object createLiteralValue(StreamTokenizer km,Namespaces namespaces) throws KAON2Exception {
		if (km.ttype==StreamTokenizer.TT_WORD) {
			// The only word token allowed as a literal is the null marker. Any other word fails.
			if ("<null>".equalsIgnoreCase(km.sval)) {
				nextToken(km);
				return null;
			} else
				throw new KAON2Exception("Invalid token '"+km.sval+"'.");
		} else if (km.ttype==StreamTokenizer.TT_NUMBER) {
			// Every number token is autoboxed from nval into a Double.
			Object result=km.nval;
			nextToken(km);
			return result;
		} else if (km.ttype=='"') {
			String result=km.sval;
			nextToken(km);
			// A word starting with ^^ after a quoted string names the datatype. Surrounding angle
			// brackets are removed, so ^^<x:int> becomes x:int, and the result is
			// namespace-expanded before parsing.
			if (km.ttype==StreamTokenizer.TT_WORD && km.sval.startsWith("^^")) {
				String datatypeURI=km.sval.substring(2);
				if (datatypeURI.startsWith("<")) {
					if (!datatypeURI.endsWith(">")) throw new KAON2Exception("Invalid datatype URI '"+datatypeURI+"'.");
					datatypeURI=datatypeURI.substring(1,datatypeURI.length()-1);
				}
				nextToken(km);
				return DatatypeManager.parseObject(result,namespaces.expandString(datatypeURI));
			} else if (km.ttype==StreamTokenizer.TT_WORD && km.sval.startsWith("@")) {
				String language=km.sval.substring(1);
				nextToken(km);
				return new StringWithLanguage(result,language);
			} else
				return result;
		} else 
			throw new KAON2Exception("Invalid token '"+(char)km.ttype+"'.");
	}
}
