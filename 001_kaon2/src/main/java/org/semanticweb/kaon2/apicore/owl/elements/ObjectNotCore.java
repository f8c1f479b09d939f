/*
 * Represents the complement of a description. A negation is in normal form only when it sits
 * directly on a class or a oneOf. Otherwise getNNF passes the work to the operand's
 * getComplementNNF, which pushes the negation inward. Instances are interned through create and
 * readResolve.
 */
package org.semanticweb.kaon2.apicore.owl.elements;

import java.io.StreamTokenizer;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.owl.elements.ObjectNot;
import org.semanticweb.kaon2.api.owl.elements.ObjectOneOf;
import org.semanticweb.kaon2.apicore.Internable;

public class ObjectNotCore extends DescriptionCore implements ObjectNot {

  private static final long serialVersionUID=-8681362524112109263L;

  protected final Description m_description;

  protected ObjectNotCore(Description description) {
    m_description=description;
  }

  public Description getDescription() {
    return m_description;
  }

  public Object accept(KAON2Visitor visitor) {
    return visitor.visit(this);
  }

  public boolean isInNNF() {
    return m_description instanceof OWLClass || m_description instanceof ObjectOneOf;
  }

  public Description getNNF() {
    if (isInNNF())
      return this;
    else
      return m_description.getComplementNNF();
  }

  /**
   * A negated negation cancels out, so the complement is just the operand's normal form.
   */
  public Description getComplementNNF() {
    return m_description.getNNF();
  }

  public Description getSimplified() {
    Description simplified=m_description.getSimplified();
    // Removes a double negation left after the operand is simplified and swaps THING with NOTHING,
    // so [not [not A]] simplifies to A and [not THING] to NOTHING.
    if (simplified instanceof ObjectNot)
      return ((ObjectNot)simplified).getDescription();
    else if (OWLClassCore.THING.equals(simplified))
      return OWLClassCore.NOTHING;
    else if (OWLClassCore.NOTHING.equals(simplified))
      return OWLClassCore.THING;
    else
      return create(simplified);
  }

  public void toString(StringBuffer buffer,Namespaces namespaces) {
    buffer.append("[not ");
    m_description.toString(buffer,namespaces);
    buffer.append(']');
  }

  /*************************************** interning ***************************************/

  protected static final Internable.InternableFactory<ObjectNotCore> s_objectFactory=new Internable.InternableFactory<ObjectNotCore>();

  protected int interningHashCode() {
    // The hash is the negated hash of the operand, so a negation and its operand get different
    // hashes unless the operand hash is zero.
    return -m_description.hashCode();
  }

  protected boolean interningEquals(Internable internable) {
    // The operand is compared by reference, so only negations of the very same description object
    // are merged.
    return m_description==((ObjectNotCore)internable).m_description;
  }

  protected Object readResolve() {
    return s_objectFactory.intern(this);
  }

  public static ObjectNotCore create(Description description) {
    return s_objectFactory.intern(new ObjectNotCore(description));
  }

  public static ObjectNotCore create(StreamTokenizer tokenizer,Namespaces namespaces) throws KAON2Exception {
    nextToken(tokenizer);
    return create(DescriptionCore.create(tokenizer,namespaces));
  }
}
