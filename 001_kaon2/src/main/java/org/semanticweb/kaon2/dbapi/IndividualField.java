/*
 * Describes a table column whose values are individuals; the URI prefix is stripped when binding,
 * prepended when reading, and kept on renaming.
 */
package org.semanticweb.kaon2.dbapi;

import org.semanticweb.kaon2.datalog.jdbc.Field;

public class IndividualField extends Field {
	protected final String m_uriPrefix;

	public IndividualField(String name,int fieldType,boolean nullable,String uriPrefix) {
		super(name,fieldType,nullable);
		m_uriPrefix=uriPrefix;
	}

	public String getURIPrefix() {
		return m_uriPrefix;
	}

	public Field createRenamedField(String name,boolean nullable) {
		return new IndividualField(name,m_fieldType,nullable,m_uriPrefix);
    }
}
