/*
 * Represents a has-value restriction: individuals related through an object property to one
 * particular individual. Instances are interned through create and readResolve. The restriction is
 * already in negation normal form and has no simpler form, so getNNF and getSimplified return
 * this.
 */
package org.semanticweb.kaon2.apicore.owl.elements;

import java.io.StreamTokenizer;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.ObjectHasValue;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.apicore.Internable;

public class ObjectHasValueCore extends DescriptionCore implements ObjectHasValue {

  private static final long serialVersionUID=-3639136037414198870L;

  protected final ObjectProperty m_objectProperty;
  protected final Individual m_individual;

  protected ObjectHasValueCore(ObjectProperty objectProperty,Individual individual) {
    m_objectProperty=objectProperty;
    m_individual=individual;
  }

  public ObjectProperty getObjectProperty() {
    return m_objectProperty;
  }

  public Individual getIndividual() {
    return m_individual;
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

  /**
   * Not being related to the individual means every filler lies outside the singleton set, so
   * [hasValue p a] complements to [all p [not [oneOf a]]]. That result is in normal form because
   * the negation applies only to a oneOf.
   */
  public Description getComplementNNF() {
    return ObjectAllCore.create(m_objectProperty,ObjectNotCore.create(ObjectOneOfCore.create(m_individual)));
  }

  public Description getSimplified() {
    return this;
  }

  public void toString(StringBuffer buffer,Namespaces namespaces) {
    buffer.append("[hasValue ");
    m_objectProperty.toString(buffer,namespaces);
    buffer.append(' ');
    m_individual.toString(buffer,namespaces);
    buffer.append(']');
  }

  /*************************************** interning ***************************************/

  protected static final Internable.InternableFactory<ObjectHasValueCore> s_objectFactory=new Internable.InternableFactory<ObjectHasValueCore>();

  protected int interningHashCode() {
    // interningEquals compares the property and the individual by reference, so this hash only has
    // to stay consistent with those two components.
    return m_objectProperty.hashCode()*7+m_individual.hashCode();
  }

  protected boolean interningEquals(Internable internable) {
    ObjectHasValueCore that=(ObjectHasValueCore)internable;
    return m_objectProperty==that.m_objectProperty && m_individual==that.m_individual;
  }

  protected Object readResolve() {
    return s_objectFactory.intern(this);
  }

  public static ObjectHasValueCore create(ObjectProperty objectProperty,Individual individual) {
    return s_objectFactory.intern(new ObjectHasValueCore(objectProperty,individual));
  }

  public static ObjectHasValueCore create(StreamTokenizer tokenizer,Namespaces namespaces) throws KAON2Exception {
    // Skips the hasValue keyword, then reads the property and after it the individual. Java
    // evaluates arguments left to right, which keeps this reading order.
    nextToken(tokenizer);
    return create(ObjectPropertyCore.create(tokenizer,namespaces),IndividualCore.create(tokenizer,namespaces));
  }
}
