/*
 * Holds the URI common to named OWL entities, prints it in abbreviated form, and answers
 * annotation queries by requesting Annotation axioms whose entity is this object. Interning hashes
 * and compares only the URI, so the URI alone decides which entities are treated as the same.
 */
package org.semanticweb.kaon2.apicore.owl.elements;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.owl.axioms.Annotation;
import org.semanticweb.kaon2.api.owl.elements.AnnotationProperty;
import org.semanticweb.kaon2.api.owl.elements.OWLEntity;
import org.semanticweb.kaon2.apicore.Internable;

public abstract class OWLEntityCore extends Internable implements OWLEntity, Serializable {

    private static final long serialVersionUID = 1369092860285303211L;
    
    /**
     * Final because interning hashes and compares only this value.
     */
    protected final String m_uri;
    
    protected OWLEntityCore(String uri) {
        m_uri = uri;
    }
    
    public String getURI() {
        return m_uri;
    }

    /**
     * Abbreviates using the caller's namespaces, so the printed prefix depends on what that object
     * declares.
     */
    public void toString(StringBuffer result, Namespaces namespaces) {
        result.append(namespaces.abbreviateAsNamespace(m_uri));
    }
    
    /**
     * Uses the shared Namespaces.INSTANCE rather than a caller-supplied one, so prefixes may
     * differ from the two-argument form.
     */
    public String toString() {
        return Namespaces.INSTANCE.abbreviateAsNamespace(m_uri);
    }

    public Set<Annotation> getAnnotations(Ontology ontology) throws KAON2Exception {
        return ontology.createAxiomRequest(Annotation.class)
            .addCondition("entity", this)
            .getAll();
    }

    /**
     * Groups annotation values by property, and the first annotation seen for a property creates
     * its set. For annotations (label, x), (comment, y), (label, z), the map is label to {x, z}
     * and comment to {y}, in first-seen order.
     */
    public Map<AnnotationProperty, Set<Object>> getAnnotationValues(Ontology ontology) throws KAON2Exception {
        Map<AnnotationProperty, Set<Object>> result = new LinkedHashMap<AnnotationProperty, Set<Object>>();
        Set<Annotation> tmp = ontology.createAxiomRequest(Annotation.class).addCondition("entity", this).getAll();
        for (Annotation an : tmp) {
            Set<Object> tmp2 = result.get(an.getAnnotationProperty());
            if (tmp2 == null) {
                tmp2 = new LinkedHashSet<Object>();
                result.put(an.getAnnotationProperty(), tmp2);
            }
            tmp2.add(an.getAnnotationValue());
        }
        return result;
    }

    /**
     * Adds the property as a second condition, so only that property's values are returned, with
     * duplicates collapsed.
     */
    public Set<Object> getAnnotationValues(Ontology ontology, AnnotationProperty annProp) throws KAON2Exception {
        Set<Object> result = new LinkedHashSet<Object>();
        Set<Annotation> tmp = ontology.createAxiomRequest(Annotation.class).addCondition("entity", this).addCondition("annotationProperty", annProp).getAll();
        for (Annotation an : tmp) result.add(an.getAnnotationValue());
        return result;
    }

    /**
     * Returns null when no annotation uses the property. When several do, it returns the value of
     * whichever comes first in the returned set's iteration order.
     */
    public Object getAnnotationValue(Ontology ontology, AnnotationProperty annProp) throws KAON2Exception {
        Set<Annotation> tmp = ontology.createAxiomRequest(Annotation.class).addCondition("entity", this).addCondition("annotationProperty", annProp).getAll();
        if (tmp.isEmpty()) return null;
        else return tmp.iterator().next().getAnnotationValue();
    }
    
    protected int interningHashCode() {
        return m_uri.hashCode();
    }
    
    /**
     * The cast assumes the argument is an OWLEntityCore.
     */
    protected boolean interningEquals(Internable internable) {
        return m_uri.equals(((OWLEntityCore)internable).m_uri);
    }

}
