/*
 * Models a universal restriction over an object property, where every successor must satisfy the
 * filler description. Instances are interned through a factory whose equality compares property
 * and filler by reference, so two restrictions match only when built from the same component
 * objects. Normal form and complement push negation inward by switching to the existential form,
 * and simplification collapses a Thing filler to Thing.
 */
package org.semanticweb.kaon2.apicore.owl.elements;

import java.io.StreamTokenizer;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.ObjectAll;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.apicore.Internable;

public class ObjectAllCore extends DescriptionCore implements ObjectAll {

    private static final long serialVersionUID = -860011072030543676L;
    
    protected final ObjectProperty m_objectProperty;
    protected final Description m_description;
    
    protected ObjectAllCore(ObjectProperty objectProperty, Description description) {
        m_objectProperty = objectProperty;
        m_description = description;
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
     * The property carries no negation, so normal form depends only on the filler.
     */
    public boolean isInNNF() {
        return m_description.isInNNF();
    }

    /**
     * Rebuilds only when the filler changes, so an already normal restriction is returned as is.
     */
    public Description getNNF() {
        if (isInNNF()) return this;
        else return create(m_objectProperty, m_description.getNNF());
    }

    /**
     * Negating a universal yields the existential with a complemented filler: not(all R.C) becomes
     * some R.(not C), with that complement already in NNF.
     */
    public Description getComplementNNF() {
        return ObjectSomeCore.create(m_objectProperty, m_description.getComplementNNF());
    }

    /**
     * A Thing filler imposes no constraint, so all R.Thing collapses to Thing. Any other filler is
     * rebuilt in simplified form, even when unchanged.
     */
    public Description getSimplified() {
        Description simplifiedDescription = m_description.getSimplified();
        if (OWLClassCore.THING.equals(simplifiedDescription)) return OWLClassCore.THING;
        else return create(m_objectProperty, simplifiedDescription);
    }

    /**
     * Prints the bracketed form that the stream parser reads, for example [all R C].
     */
    public void toString(StringBuffer result, Namespaces namespaces) {
        result.append("[all ");
        m_objectProperty.toString(result, namespaces);
        result.append(' ');
        m_description.toString(result, namespaces);
        result.append(']');
    }

    
    protected static final InternableFactory<ObjectAllCore> s_objectFactory = new InternableFactory<ObjectAllCore>();
    
    protected int interningHashCode() {
        // Combines both component hashes. This stays consistent with the identity check below,
        // because identical references have equal hashes.
        return m_objectProperty.hashCode() * 7 + m_description.hashCode();
    }
    
    protected boolean interningEquals(Internable internable) {
        ObjectAllCore cast = (ObjectAllCore)internable;
        // Compares components by reference, not with equals.
        return m_objectProperty == cast.m_objectProperty && m_description == cast.m_description;
    }
    
    protected Object readResolve() {
        return s_objectFactory.intern(this);
    }

    public static ObjectAllCore create(ObjectProperty objectProperty, Description description) {
        return s_objectFactory.intern(new ObjectAllCore(objectProperty, description));
    }
    
    /**
     * Skips the current token, then reads the property before the filler, because Java evaluates
     * the arguments of the inner create left to right.
     */
    public static ObjectAllCore create(StreamTokenizer in, Namespaces namespaces) throws KAON2Exception {
        nextToken(in);
        return create(ObjectPropertyCore.create(in, namespaces), DescriptionCore.create(in, namespaces));
    }

}
