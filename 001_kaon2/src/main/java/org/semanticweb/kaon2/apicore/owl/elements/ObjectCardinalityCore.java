/*
 * Represents an object cardinality restriction: individuals that have between a minimum and a
 * maximum number of fillers over an object property, where the fillers belong to a filler
 * description and Integer.MAX_VALUE means no upper bound. Instances are built only through the
 * create factories, which pass each new object through a shared interning factory, and readResolve
 * sends deserialized copies through the same factory. Every field is final, so the normal-form and
 * simplification methods build new restrictions via create instead of changing this one. The
 * tokenizer-based create reads the bracketed syntax that toString writes, and both treat a missing
 * filler as THING.
 */
package org.semanticweb.kaon2.apicore.owl.elements;

import java.io.StreamTokenizer;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.ObjectCardinality;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.apicore.Internable;

public class ObjectCardinalityCore extends DescriptionCore implements ObjectCardinality {

  private static final long serialVersionUID=-1924078104224653146L;

  protected final int m_minimumCardinality;
  protected final int m_maximumCardinality;
  protected final ObjectProperty m_objectProperty;
  protected final Description m_description;

  protected ObjectCardinalityCore(int minimumCardinality,int maximumCardinality,ObjectProperty objectProperty,Description description) {
    m_minimumCardinality=minimumCardinality;
    m_maximumCardinality=maximumCardinality;
    m_objectProperty=objectProperty;
    m_description=description;
  }

  public int getMinimumCardinality() {
    return m_minimumCardinality;
  }

  public int getMaximumCardinality() {
    return m_maximumCardinality;
  }

  public ObjectProperty getObjectProperty() {
    return m_objectProperty;
  }

  public Description getDescription() {
    return m_description;
  }

  public Object accept(KAON2Visitor visitor) {
    return visitor.visit(this);
  }

  /**
   * Negation normal form depends only on the filler, because the bounds contain no negation.
   */
  public boolean isInNNF() {
    return m_description.isInNNF();
  }

  public Description getNNF() {
    if (isInNNF())
      return this;
    else
      return create(m_minimumCardinality,m_maximumCardinality,m_objectProperty,m_description.getNNF());
  }

  /**
   * The complement of "between min and max" is "fewer than min" or "more than max", so bounds 2..5
   * give [atMost 1] or [atLeast 6]. The filler is normalised but not complemented, because the
   * same fillers are still being counted. A side is left out when its bound is already at the
   * extreme, and bounds 0..MAX_VALUE, which every individual meets, complement to NOTHING.
   */
  public Description getComplementNNF() {
    ObjectCardinalityCore left=null;
    ObjectCardinalityCore right=null;
    if (m_minimumCardinality>0)
      left=create(0,m_minimumCardinality-1,m_objectProperty,m_description.getNNF());
    if (m_maximumCardinality!=Integer.MAX_VALUE)
      right=create(m_maximumCardinality+1,Integer.MAX_VALUE,m_objectProperty,m_description.getNNF());
    if (left==null) {
      if (right==null)
        return OWLClassCore.NOTHING;
      else
        return right;
    }
    else if (right==null)
      return left;
    else
      return ObjectOrCore.create(left,right);
  }

  public Description getSimplified() {
    // Crossed bounds, such as 3..1, can never be met.
    if (m_minimumCardinality>m_maximumCardinality)
      return OWLClassCore.NOTHING;
    else {
      Description description=m_description.getSimplified();
      // Bounds 0..MAX_VALUE over THING restrict nothing, while a positive minimum over NOTHING
      // asks for fillers that cannot exist.
      if (m_minimumCardinality==0 && m_maximumCardinality==Integer.MAX_VALUE && OWLClassCore.THING.equals(description))
        return OWLClassCore.THING;
      else if (m_minimumCardinality>0 && OWLClassCore.NOTHING.equals(description))
        return OWLClassCore.NOTHING;
      else
        return create(m_minimumCardinality,m_maximumCardinality,m_objectProperty,description);
    }
  }

  /**
   * Branch order matters: bounds 0..0 print as [atMost 0], not [exactly 0], and bounds
   * 0..MAX_VALUE fall through to the between form with 2147483647 as the upper bound.
   */
  public void toString(StringBuffer buffer,Namespaces namespaces) {
    if (m_minimumCardinality>0 && m_maximumCardinality==Integer.MAX_VALUE) {
      buffer.append("[atLeast ");
      buffer.append(m_minimumCardinality);
    }
    else if (m_minimumCardinality==0 && m_maximumCardinality!=Integer.MAX_VALUE) {
      buffer.append("[atMost ");
      buffer.append(m_maximumCardinality);
    }
    else if (m_minimumCardinality==m_maximumCardinality) {
      buffer.append("[exactly ");
      buffer.append(m_minimumCardinality);
    }
    else {
      buffer.append("[between ");
      buffer.append(m_minimumCardinality);
      buffer.append(' ');
      buffer.append(m_maximumCardinality);
    }
    buffer.append(' ');
    m_objectProperty.toString(buffer,namespaces);
    // A THING filler is left out, and the parser restores THING when it meets the closing bracket
    // right after the property.
    if (!m_description.equals(OWLClassCore.THING)) {
      buffer.append(' ');
      m_description.toString(buffer,namespaces);
    }
    buffer.append(']');
  }

  /*************************************** interning ***************************************/

  protected static final Internable.InternableFactory<ObjectCardinalityCore> s_objectFactory=new Internable.InternableFactory<ObjectCardinalityCore>();

  /**
   * The filler is not part of the hash, so restrictions that differ only in their filler get the
   * same hash and are told apart by interningEquals.
   */
  protected int interningHashCode() {
    return m_objectProperty.hashCode()*11+m_minimumCardinality*7+m_maximumCardinality;
  }

  protected boolean interningEquals(Internable internable) {
    ObjectCardinalityCore that=(ObjectCardinalityCore)internable;
    // Property and filler are compared by reference, so two restrictions match only when they hold
    // the very same component objects.
    return m_minimumCardinality==that.m_minimumCardinality && m_maximumCardinality==that.m_maximumCardinality && m_objectProperty==that.m_objectProperty && m_description==that.m_description;
  }

  protected Object readResolve() {
    return s_objectFactory.intern(this);
  }

  /**
   * Returns the interned cardinality restriction with the given bounds, property and description.
   * An unbounded maximum is given as Integer.MAX_VALUE.
   */
  public static ObjectCardinalityCore create(int minimumCardinality,int maximumCardinality,ObjectProperty objectProperty,Description description) {
    return s_objectFactory.intern(new ObjectCardinalityCore(minimumCardinality,maximumCardinality,objectProperty,description));
  }

  /**
   * Parses a cardinality restriction. The <code>tokenizer</code> must be positioned on the restriction keyword;
   * parsing stops at the closing square bracket without consuming it.
   */
  public static ObjectCardinalityCore create(StreamTokenizer tokenizer,Namespaces namespaces) throws KAON2Exception {
    // The keyword is read before the tokenizer moves to the first number. Any keyword other than
    // atLeast, atMost or exactly is read as the two-number between form.
    String typeString=tokenizer.sval;
    nextToken(tokenizer);
    int minimumCardinality=0;
    int maximumCardinality=Integer.MAX_VALUE;
    if ("atLeast".equalsIgnoreCase(typeString)) {
      checkTokenType(tokenizer,StreamTokenizer.TT_NUMBER);
      // The numeric token is a double, and the cast drops any fraction.
      minimumCardinality=(int)tokenizer.nval;
      nextToken(tokenizer);
    }
    else if ("atMost".equalsIgnoreCase(typeString)) {
      checkTokenType(tokenizer,StreamTokenizer.TT_NUMBER);
      maximumCardinality=(int)tokenizer.nval;
      nextToken(tokenizer);
    }
    else if ("exactly".equalsIgnoreCase(typeString)) {
      checkTokenType(tokenizer,StreamTokenizer.TT_NUMBER);
      minimumCardinality=maximumCardinality=(int)tokenizer.nval;
      nextToken(tokenizer);
    }
    else {
      checkTokenType(tokenizer,StreamTokenizer.TT_NUMBER);
      minimumCardinality=(int)tokenizer.nval;
      nextToken(tokenizer);
      checkTokenType(tokenizer,StreamTokenizer.TT_NUMBER);
      maximumCardinality=(int)tokenizer.nval;
      nextToken(tokenizer);
    }
    ObjectPropertyCore objectProperty=ObjectPropertyCore.create(tokenizer,namespaces);
    Description description=OWLClassCore.THING;
    // If no filler comes before the closing bracket, the filler defaults to THING, which matches
    // what toString prints.
    if (tokenizer.ttype!=']')
      description=DescriptionCore.create(tokenizer,namespaces);
    return create(minimumCardinality,maximumCardinality,objectProperty,description);
  }
}
