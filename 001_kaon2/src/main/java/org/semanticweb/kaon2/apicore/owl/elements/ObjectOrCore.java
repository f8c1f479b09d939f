/*
 * Represents a disjunction of descriptions, held as an immutable set so that repeated disjuncts
 * collapse. The normal form is built disjunct by disjunct. The complement follows De Morgan's law
 * and becomes a conjunction of the disjuncts' complements, built by ObjectAndCore. Simplification
 * flattens nested disjunctions, drops NOTHING and detects disjunctions that always hold. Instances
 * are interned through create and readResolve, with equality by set value.
 */
package org.semanticweb.kaon2.apicore.owl.elements;

import java.io.StreamTokenizer;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.elements.DataAll;
import org.semanticweb.kaon2.api.owl.elements.DataNot;
import org.semanticweb.kaon2.api.owl.elements.DataRange;
import org.semanticweb.kaon2.api.owl.elements.DataSome;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.ObjectAll;
import org.semanticweb.kaon2.api.owl.elements.ObjectNot;
import org.semanticweb.kaon2.api.owl.elements.ObjectOr;
import org.semanticweb.kaon2.api.owl.elements.ObjectSome;
import org.semanticweb.kaon2.apicore.Internable;
import org.semanticweb.kaon2.util.collections.ImmutableSets;

public class ObjectOrCore extends DescriptionCore implements ObjectOr {

  private static final long serialVersionUID=3942343258200371540L;

  protected final Set<Description> m_descriptions;

  protected ObjectOrCore(Set<Description> descriptions) {
    m_descriptions=descriptions;
  }

  public Set<Description> getDescriptions() {
    return m_descriptions;
  }

  public Object accept(KAON2Visitor visitor) {
    return visitor.visit(this);
  }

  /**
   * The disjunction is in normal form only when each disjunct is, so an empty disjunction counts
   * as normal form.
   */
  public boolean isInNNF() {
    for (Description child : m_descriptions)
      if (!child.isInNNF())
        return false;
    return true;
  }

  public Description getNNF() {
    if (isInNNF())
      return this;
    else {
      Description[] descriptions=new Description[m_descriptions.size()];
      int index=0;
      for (Description description : m_descriptions)
        descriptions[index++]=description.getNNF();
      return create(descriptions);
    }
  }

  /**
   * For example, [or A [not B]] becomes a conjunction of A's complement and B's normal form.
   */
  public Description getComplementNNF() {
    Description[] descriptions=new Description[m_descriptions.size()];
    int index=0;
    for (Description description : m_descriptions)
      descriptions[index++]=description.getComplementNNF();
    return ObjectAndCore.create(descriptions);
  }

  public Description getSimplified() {
    // The LinkedHashSet keeps disjunct order and drops repeats that only appear after
    // simplification.
    Set<Description> disjuncts=new LinkedHashSet<Description>(m_descriptions.size());
    for (Description disjunct : m_descriptions) {
      Description simplifiedDisjunct=disjunct.getSimplified();
      // A single THING disjunct makes the whole disjunction THING, so the loop stops early.
      if (OWLClassCore.THING.equals(simplifiedDisjunct))
        return OWLClassCore.THING;
      else if (simplifiedDisjunct instanceof ObjectOr)
        disjuncts.addAll(((ObjectOr)simplifiedDisjunct).getDescriptions());
      else if (!OWLClassCore.NOTHING.equals(simplifiedDisjunct))
        disjuncts.add(simplifiedDisjunct);
    }
    for (Description description : disjuncts) {
      // A disjunct that appears together with its complement always holds, so [or A [not A]] gives
      // THING. The lookup relies on the interned complement being equal to the stored disjunct.
      if (disjuncts.contains(getSimplifiedComplement(description)))
        return OWLClassCore.THING;

      // A some restriction together with the all restriction over the same property and the
      // complemented filler also covers everything, so [or [some p C] [all p [not C]]] is THING.
      // The data branches apply the same rule to a complemented data range.
      if (description instanceof ObjectSome) {
        ObjectSome some=(ObjectSome)description;
        if (disjuncts.contains(ObjectAllCore.create(some.getObjectProperty(),getSimplifiedComplement(some.getDescription()))))
          return OWLClassCore.THING;
      }
      else if (description instanceof ObjectAll) {
        ObjectAll all=(ObjectAll)description;
        if (disjuncts.contains(ObjectSomeCore.create(all.getObjectProperty(),getSimplifiedComplement(all.getDescription()))))
          return OWLClassCore.THING;
      }
      else if (description instanceof DataSome) {
        DataSome some=(DataSome)description;
        if (disjuncts.contains(DataAllCore.create(getSimplifiedComplement(some.getDataRange()),some.getDataProperties())))
          return OWLClassCore.THING;
      }
      else if (description instanceof DataAll) {
        DataAll all=(DataAll)description;
        if (disjuncts.contains(DataSomeCore.create(getSimplifiedComplement(all.getDataRange()),all.getDataProperties())))
          return OWLClassCore.THING;
      }
    }
    // A single remaining disjunct is returned on its own rather than wrapped in a one-element
    // disjunction.
    if (disjuncts.size()==1)
      return disjuncts.iterator().next();
    else
      return create(disjuncts);
  }

  /**
   * Only removes or adds one negation, so [not A] gives A and A gives [not A]. Complements are
   * matched only when they have exactly this shape.
   */
  protected static Description getSimplifiedComplement(Description description) {
    if (description instanceof ObjectNot)
      return ((ObjectNot)description).getDescription();
    else
      return ObjectNotCore.create(description);
  }

  protected static DataRange getSimplifiedComplement(DataRange dataRange) {
    if (dataRange instanceof DataNot)
      return ((DataNot)dataRange).getDataRange();
    else
      return DataNotCore.create(dataRange);
  }

  public void toString(StringBuffer buffer,Namespaces namespaces) {
    buffer.append("[or");
    for (Description description : m_descriptions) {
      buffer.append(' ');
      description.toString(buffer,namespaces);
    }
    buffer.append(']');
  }

  /*************************************** interning ***************************************/

  protected static final Internable.InternableFactory<ObjectOrCore> s_objectFactory=new Internable.InternableFactory<ObjectOrCore>();

  protected int interningHashCode() {
    return m_descriptions.hashCode();
  }

  protected boolean interningEquals(Internable internable) {
    return m_descriptions.equals(((ObjectOrCore)internable).m_descriptions);
  }

  protected Object readResolve() {
    return s_objectFactory.intern(this);
  }

  public static ObjectOrCore create(Collection<Description> descriptions) {
    return s_objectFactory.intern(new ObjectOrCore(ImmutableSets.getImmutableSet(descriptions)));
  }

  public static ObjectOrCore create(Description... descriptions) {
    return s_objectFactory.intern(new ObjectOrCore(ImmutableSets.getImmutableSet(descriptions)));
  }

  /**
   * This two-argument overload is the one ObjectCardinalityCore.getComplementNNF uses to join its
   * two sides.
   */
  public static ObjectOrCore create(Description description1,Description description2) {
    return s_objectFactory.intern(new ObjectOrCore(ImmutableSets.getImmutableSet(description1,description2)));
  }

  public static ObjectOrCore create(StreamTokenizer tokenizer,Namespaces namespaces) throws KAON2Exception {
    // Skips the or keyword and reads disjuncts until the closing bracket, which is left
    // unconsumed; equal repeats are merged.
    nextToken(tokenizer);
    Set<Description> descriptions=new LinkedHashSet<Description>();
    while (tokenizer.ttype!=']')
      descriptions.add(DescriptionCore.create(tokenizer,namespaces));
    return create(descriptions);
  }
}
