/*
 * Represents an enumeration of individuals. create makes the set immutable, and interning compares
 * whole sets by value, so enumerations of the same individuals resolve to one instance. An
 * enumeration is always in normal form and has no simpler form. Its complement is a plain
 * negation, which ObjectNotCore also counts as normal form.
 */
package org.semanticweb.kaon2.apicore.owl.elements;

import java.io.StreamTokenizer;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.ObjectOneOf;
import org.semanticweb.kaon2.apicore.Internable;
import org.semanticweb.kaon2.util.collections.ImmutableSets;

public class ObjectOneOfCore extends DescriptionCore implements ObjectOneOf {

  private static final long serialVersionUID=-2099163315349072389L;

  protected final Set<Individual> m_individuals;

  protected ObjectOneOfCore(Set<Individual> individuals) {
    m_individuals=individuals;
  }

  public Set<Individual> getIndividuals() {
    return m_individuals;
  }

  public Object accept(KAON2Visitor visitor) {
    return visitor.visit(this);
  }

  public boolean isInNNF() {
    return true;
  }

  /**
   * Prints the oneOf keyword and then each individual in the set's iteration order, each preceded
   * by one space.
   */
  public void toString(StringBuffer buffer,Namespaces namespaces) {
    buffer.append("[oneOf");
    for (Individual individual : m_individuals) {
      buffer.append(' ');
      individual.toString(buffer,namespaces);
    }
    buffer.append(']');
  }

  public Description getNNF() {
    return this;
  }

  public Description getComplementNNF() {
    return ObjectNotCore.create(this);
  }

  public Description getSimplified() {
    return this;
  }

  /*************************************** interning ***************************************/

  protected static final Internable.InternableFactory<ObjectOneOfCore> s_objectFactory=new Internable.InternableFactory<ObjectOneOfCore>();

  protected int interningHashCode() {
    return m_individuals.hashCode();
  }

  protected boolean interningEquals(Internable internable) {
    return m_individuals.equals(((ObjectOneOfCore)internable).m_individuals);
  }

  protected Object readResolve() {
    return s_objectFactory.intern(this);
  }

  public static ObjectOneOfCore create(Collection<Individual> individuals) {
    return s_objectFactory.intern(new ObjectOneOfCore(ImmutableSets.getImmutableSet(individuals)));
  }

  public static ObjectOneOfCore create(Individual... individuals) {
    return s_objectFactory.intern(new ObjectOneOfCore(ImmutableSets.getImmutableSet(individuals)));
  }

  public static ObjectOneOfCore create(StreamTokenizer tokenizer,Namespaces namespaces) throws KAON2Exception {
    // Skips the oneOf keyword and reads individuals until the closing bracket, which is left
    // unconsumed. The LinkedHashSet keeps first-seen order and drops equal repeats, and a closing
    // bracket straight after the keyword gives an empty enumeration.
    nextToken(tokenizer);
    Set<Individual> individuals=new LinkedHashSet<Individual>();
    while (tokenizer.ttype!=']')
      individuals.add(IndividualCore.create(tokenizer,namespaces));
    return create(individuals);
  }
}
