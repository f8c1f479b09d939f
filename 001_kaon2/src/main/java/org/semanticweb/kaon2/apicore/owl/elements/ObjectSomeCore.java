/*
 * Models an existential restriction as an immutable pair of a property and a filler description,
 * interned through a shared factory keyed on both parts. Normal-form, complement and
 * simplification methods delegate to the filler and rebuild through create, so their results are
 * interned too. A parser reads the property and then the filler from a tokenizer.
 */
package org.semanticweb.kaon2.apicore.owl.elements;

import java.io.StreamTokenizer;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.api.owl.elements.ObjectSome;
import org.semanticweb.kaon2.apicore.Internable;

/** Represents an existential restriction on an object property.
 */
public class ObjectSomeCore extends DescriptionCore implements ObjectSome {
    private static final long serialVersionUID = -1960774286214867561L;

    protected final ObjectProperty m_objectProperty;
    protected final Description m_description;

    protected ObjectSomeCore(ObjectProperty objectProperty,Description description) {
        m_objectProperty=objectProperty;
        m_description=description;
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

    public boolean isInNNF() {
        return m_description.isInNNF();
    }

    /**
     * Rebuilds only when the filler is not yet in negation normal form; otherwise this same
     * instance is returned.
     */
    public Description getNNF() {
        if (isInNNF())
            return this;
        else
            return create(m_objectProperty,m_description.getNNF());
    }

    /**
     * Pushes negation inward using not(some R.C) = all R.(not C), with the negated filler itself
     * brought into normal form.
     */
    public Description getComplementNNF() {
        return ObjectAllCore.create(m_objectProperty,m_description.getComplementNNF());
    }

    /**
     * If the filler simplifies to the empty class, no individual can satisfy the restriction, so
     * it collapses to NOTHING; any other filler is wrapped again unchanged.
     */
    public Description getSimplified() {
        Description result=m_description.getSimplified();
        if (OWLClassCore.NOTHING.equals(result))
            return OWLClassCore.NOTHING;
        else
            return create(m_objectProperty,result);
    }

    public void toString(StringBuffer buffer,Namespaces namespaces) {
        buffer.append("[some ");
        m_objectProperty.toString(buffer,namespaces);
        buffer.append(' ');
        m_description.toString(buffer,namespaces);
        buffer.append(']');
    }

    protected static final Internable.InternableFactory<ObjectSomeCore> s_objectFactory=new Internable.InternableFactory<ObjectSomeCore>();

    /**
     * Built from the same two fields that interningEquals compares, so restrictions it treats as
     * equal always hash alike.
     */
    protected int interningHashCode() {
        return m_objectProperty.hashCode()*7+m_description.hashCode();
    }

    protected boolean interningEquals(Internable o) {
        ObjectSomeCore d=(ObjectSomeCore)o;
        // Compares by reference, so parts that are equal in value but distinct objects yield
        // distinct restrictions.
        return m_objectProperty==d.m_objectProperty && m_description==d.m_description;
    }

    protected Object readResolve() {
        return s_objectFactory.intern(this);
    }

    public static ObjectSomeCore create(ObjectProperty objectProperty,Description description) {
        return s_objectFactory.intern(new ObjectSomeCore(objectProperty,description));
    }

    /**
     * Skips the current token, then reads a property and a filler; the property reader advances
     * past the name before the filler is parsed.
     */
    public static ObjectSomeCore create(StreamTokenizer tokenizer,Namespaces namespaces) throws KAON2Exception {
        nextToken(tokenizer);
        ObjectProperty objectProperty=ObjectPropertyCore.create(tokenizer,namespaces);
        Description description=DescriptionCore.create(tokenizer,namespaces);
        return create(objectProperty,description);
    }
}
