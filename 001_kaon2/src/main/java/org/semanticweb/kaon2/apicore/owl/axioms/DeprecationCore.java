/*
 * Represents an axiom that marks one OWL entity as deprecated and holds only that entity. The
 * static create(StreamTokenizer,...) reads the bracketed text form and picks the entity parser
 * from the keyword. toString writes the same form back, so the keyword matched in one must equal
 * the prefix written by the other. Equality and hashing depend only on the entity, and accept
 * passes the axiom to the visitor's visit method.
 */
package org.semanticweb.kaon2.apicore.owl.axioms;

import java.io.StreamTokenizer;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.axioms.Deprecation;
import org.semanticweb.kaon2.api.owl.elements.AnnotationProperty;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.Datatype;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.OWLEntity;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.apicore.AxiomCore;
import org.semanticweb.kaon2.apicore.owl.elements.AnnotationPropertyCore;
import org.semanticweb.kaon2.apicore.owl.elements.DataPropertyCore;
import org.semanticweb.kaon2.apicore.owl.elements.DatatypeCore;
import org.semanticweb.kaon2.apicore.owl.elements.DescriptionCore;
import org.semanticweb.kaon2.apicore.owl.elements.IndividualCore;
import org.semanticweb.kaon2.apicore.owl.elements.OWLClassCore;
import org.semanticweb.kaon2.apicore.owl.elements.OWLEntityCore;
import org.semanticweb.kaon2.apicore.owl.elements.ObjectPropertyCore;

/**
 * Core of OWL deprecation axiom. Objects of this class are allowed
 * to have the following structures:<ul>
 *   <li>[dataDeprecated <code>DataProperty</code>]</li>
 *   <li>[objectDeprecated <code>ObjectProperty</code>]</li>
 *   <li>[individualDeprecated <code>Individual</code>]</li>
 *   <li>[classDeprecated <code>OWLClass</code>]</li>
 *   <li>[datatypeDeprecated <code>n</code> <code>Datatype(n)</code>]</li>
 *   <li>[annotationDeprecated <code>AnnotationProperty</code>]</li>
 * </ul>
 *
 * @see Namespaces
 */
public class DeprecationCore extends AxiomCore implements Deprecation {

	private static final long serialVersionUID = 2867300250355045277L;
	protected final OWLEntity m_entity;

	protected DeprecationCore(OWLEntity entity) {
		m_entity=entity;
	}
	
	public OWLEntity getEntity() {
		return m_entity;
	}
	
	/**
	 * The instanceof tests run in order and the first match picks the keyword, so an entity that
	 * implements several of these interfaces gets the earliest one. An entity that implements none
	 * of them makes this method throw.
	 */
	public void toString(StringBuffer buffer,Namespaces namespaces) {
		if (m_entity instanceof DataProperty)
			buffer.append("[dataDeprecated ");
		else if (m_entity instanceof ObjectProperty)
			buffer.append("[objectDeprecated ");
		else if (m_entity instanceof Individual)
			buffer.append("[individualDeprecated ");
		else if (m_entity instanceof Description)
			buffer.append("[classDeprecated ");
		else if (m_entity instanceof Datatype)
			buffer.append("[datatypeDeprecated ");
		else if (m_entity instanceof AnnotationProperty)
			buffer.append("[annotationDeprecated ");
		else
			throw new IllegalStateException("Unknown entity type.");
		// A datatype carries its arity before its name, e.g. [datatypeDeprecated 2 name], which is
		// the order in which the parser reads it back.
		if (m_entity instanceof Datatype) {
			buffer.append(((Datatype)m_entity).getArity());
			buffer.append(' ');
		}
		m_entity.toString(buffer,namespaces);
		buffer.append(']');
	}

	public Object accept(KAON2Visitor visitor) {
		return visitor.visit(this);
	}

	public int hashCode() {
		return m_entity.hashCode();
	}
	
	/**
	 * Accepts any Deprecation implementation, not only this class, by comparing entities through
	 * getEntity; this matches hashCode, which also uses only the entity.
	 */
	public boolean equals(Object object) {
		if (this==object) return true;
		if (!(object instanceof Deprecation)) return false;
		Deprecation deprecation=(Deprecation)object;
		return m_entity.equals(deprecation.getEntity()); 
	}
	
	public static DeprecationCore create(OWLEntity entity) {
		return new DeprecationCore(entity);
	}

	/**
	 * Expects the current token to be the keyword. The keyword is saved from sval before the
	 * tokenizer moves on, and it is matched ignoring case, so objectDeprecated and
	 * OBJECTDEPRECATED both parse.
	 */
	public static DeprecationCore create(StreamTokenizer tokenizer,Namespaces namespaces) throws KAON2Exception {
		String type=tokenizer.sval;
		DescriptionCore.nextToken(tokenizer);
		OWLEntityCore entity;
		if ("dataDeprecated".equalsIgnoreCase(type))
			entity=DataPropertyCore.create(tokenizer,namespaces);
		else if ("objectDeprecated".equalsIgnoreCase(type))
			entity=ObjectPropertyCore.create(tokenizer,namespaces);
		else if ("individualDeprecated".equalsIgnoreCase(type))
			entity=IndividualCore.create(tokenizer,namespaces);
		else if ("classDeprecated".equalsIgnoreCase(type))
			entity=OWLClassCore.create(tokenizer,namespaces);
		else if ("datatypeDeprecated".equalsIgnoreCase(type)) {
			// For datatypes the token after the keyword must be a number, the arity. Its double
			// value is truncated by the int cast, and only then is the datatype name read.
			DescriptionCore.checkTokenType(tokenizer,StreamTokenizer.TT_NUMBER);
			int arity=(int)tokenizer.nval;
			DescriptionCore.nextToken(tokenizer);
			entity=DatatypeCore.create(tokenizer,arity,namespaces);
		}
		else if ("annotationDeprecated".equalsIgnoreCase(type))
			entity=AnnotationPropertyCore.create(tokenizer,namespaces);
		else
			throw new KAON2Exception("Invalid deprecation type '"+type+"'.");
		return create(entity);
	}
}
