/*
 * Represents an axiom that gives one object property a characteristic (functional, inverse
 * functional, symmetric or transitive), stored as an int attribute code. The parser maps the
 * keyword to a code and toString maps the code back to the keyword. Equality and hashing combine
 * the property with the code, so one property with two attributes gives two distinct axioms.
 */
package org.semanticweb.kaon2.apicore.owl.axioms;

import java.io.StreamTokenizer;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyAttribute;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.apicore.AxiomCore;
import org.semanticweb.kaon2.apicore.owl.elements.DescriptionCore;
import org.semanticweb.kaon2.apicore.owl.elements.ObjectPropertyCore;

/**
 * Core of OWL object property attribute axiom. Objects of this class
 * are allowed to have the following structures:<ul>
 *   <li>[objectFunctional <code>ObjectProperty</code>]</li>
 *   <li>[objectInverseFunctional <code>ObjectProperty</code>]</li>
 *   <li>[objectSymmetric <code>ObjectProperty</code>]</li>
 *   <li>[objectTransitive <code>ObjectProperty</code>]</li>
 * </ul>
 *
 * @see Namespaces
 */
public class ObjectPropertyAttributeCore extends AxiomCore implements ObjectPropertyAttribute {

	private static final long serialVersionUID = 3255418519524183803L;
	protected final ObjectProperty m_objectProperty;
	/**
	 * One of the OBJECT_PROPERTY_* constants from a supertype; the constructor does not check the
	 * value.
	 */
	protected final int m_attribute;

	protected ObjectPropertyAttributeCore(ObjectProperty objectProperty,int attribute) {
		m_objectProperty=objectProperty;
		m_attribute=attribute;
	}
	
	public ObjectProperty getObjectProperty() {
		return m_objectProperty;
	}
	
	public int getAttribute() {
		return m_attribute;
	}
	
	/**
	 * The keyword comes from the attribute code. A code outside the four known constants is still
	 * written, with a marker text in place of the keyword, instead of throwing.
	 */
	public void toString(StringBuffer buffer,Namespaces namespaces) {
		switch (m_attribute) {
		case OBJECT_PROPERTY_FUNCTIONAL:
			buffer.append("[objectFunctional ");
			break;
		case OBJECT_PROPERTY_INVERSE_FUNCTIONAL:
			buffer.append("[objectInverseFunctional ");
			break;
		case OBJECT_PROPERTY_SYMMETRIC:
			buffer.append("[objectSymmetric ");
			break;
		case OBJECT_PROPERTY_TRANSITIVE:
			buffer.append("[objectTransitive ");
			break;
		default:
			buffer.append("[invalid attribute type!");
			break;
		}
		m_objectProperty.toString(buffer,namespaces);
		buffer.append(']');
	}

	public Object accept(KAON2Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * Example: a property hashing to 10 with attribute 2 gives 72. The attribute is added after
	 * scaling, so different attributes of one property hash differently.
	 */
	public int hashCode() {
		return m_objectProperty.hashCode()*7+m_attribute;
	}
	
	public boolean equals(Object object) {
		if (this==object) return true;
		if (!(object instanceof ObjectPropertyAttribute)) return false;
		ObjectPropertyAttribute objectPropertyAttribute=(ObjectPropertyAttribute)object;
		return m_objectProperty.equals(objectPropertyAttribute.getObjectProperty()) && m_attribute==objectPropertyAttribute.getAttribute(); 
	}
	
	public static ObjectPropertyAttributeCore create(ObjectProperty objectProperty,int attribute) {
		return new ObjectPropertyAttributeCore(objectProperty,attribute);
	}

	/**
	 * The current token must be the keyword, matched ignoring case. It is checked before the
	 * tokenizer moves, so an unknown keyword fails without consuming anything.
	 */
	public static ObjectPropertyAttributeCore create(StreamTokenizer tokenizer,Namespaces namespaces) throws KAON2Exception {
		int attribute;
		if ("objectFunctional".equalsIgnoreCase(tokenizer.sval))
			attribute=OBJECT_PROPERTY_FUNCTIONAL;
		else if ("objectInverseFunctional".equalsIgnoreCase(tokenizer.sval))
			attribute=OBJECT_PROPERTY_INVERSE_FUNCTIONAL;
		else if ("objectSymmetric".equalsIgnoreCase(tokenizer.sval))
			attribute=OBJECT_PROPERTY_SYMMETRIC;
		else if ("objectTransitive".equalsIgnoreCase(tokenizer.sval))
			attribute=OBJECT_PROPERTY_TRANSITIVE;
		else
			throw new KAON2Exception("Invalid object property attribute.");
		DescriptionCore.nextToken(tokenizer);
		return create(ObjectPropertyCore.create(tokenizer,namespaces),attribute);
	}
}
