package org.semanticweb.kaon2.apicore.owl.axioms;

import java.io.StreamTokenizer;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.axioms.Annotation;
import org.semanticweb.kaon2.api.owl.elements.AnnotationProperty;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.Datatype;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.OWLEntity;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.apicore.AxiomCore;
import org.semanticweb.kaon2.apicore.owl.elements.AnnotationPropertyCore;
import org.semanticweb.kaon2.apicore.owl.elements.DataHasValueCore;
import org.semanticweb.kaon2.apicore.owl.elements.DataPropertyCore;
import org.semanticweb.kaon2.apicore.owl.elements.DatatypeCore;
import org.semanticweb.kaon2.apicore.owl.elements.DescriptionCore;
import org.semanticweb.kaon2.apicore.owl.elements.IndividualCore;
import org.semanticweb.kaon2.apicore.owl.elements.OWLClassCore;
import org.semanticweb.kaon2.apicore.owl.elements.OWLEntityCore;
import org.semanticweb.kaon2.apicore.owl.elements.ObjectPropertyCore;

/**
 * Core of OWL annotation axiom. Objects of this class are allowed
 * to have the following structures:<ul>
 *   <li>[dataAnnotation <code>AnnotationProperty</code> <code>DataProperty</code> <code>Literal</code>]</li>
 *   <li>[objectAnnotation <code>AnnotationProperty</code> <code>ObjectProperty</code> <code>Literal</code>]</li>
 *   <li>[individualAnnotation <code>AnnotationProperty</code> <code>Individual</code> <code>DataValue</code>]</li>
 *   <li>[classAnnotation <code>AnnotationProperty</code> <code>OWLClass</code> <code>DataValue</code>]</li>
 *   <li>[datatypeAnnotation <code>AnnotationProperty</code> <code>n</code> <code>Datatype(n)</code> <code>Literal</code>]</li>
 *   <li>[annotationAnnotation <code>AnnotationProperty</code> <code>AnnotationProperty</code> <code>DataValue</code>]</li>
 * </ul>
 * Note that other types of axioms use an expanded form of individuals and
 * values, i.e., [individualValue <code>I</code> <code>DataValue</code>].
 * Here, we can abbreviate it with just <code>DataValue</code> since there
 * is now additional setting in which the value can be used.
 *
 * @see Namespaces
 */
public class AnnotationCore extends AxiomCore implements Annotation {
    
    
    private static final long serialVersionUID = -5756953205438526012L;
    
    
    /**
     * The annotation property used.
     */
    protected final AnnotationProperty m_annotationProperty;
    
    
    /**
     * The annotated entity.
     */
    protected final OWLEntity m_entity;
    
    
    /**
     * The annotation value.
     */
    protected final Object m_annotationValue;
    
    
    /**
     * Default constructor.
     *
     * @param annotationProperty this annotation property
     * @param entity this entity
     * @param annotationValue this value
     */
    protected AnnotationCore(AnnotationProperty annotationProperty, OWLEntity entity, Object annotationValue) {
        m_annotationProperty=annotationProperty;
        m_entity=entity;
        m_annotationValue=annotationValue;
    }
    
    
    // Methods from the Annotation interface
    
    
    /* (non-Javadoc)
     * @see org.semanticweb.kaon2.api.owl.axioms.Annotation#getAnnotationProperty()
     */
    public AnnotationProperty getAnnotationProperty() {
        return m_annotationProperty;
    }
    
    
    /* (non-Javadoc)
     * @see org.semanticweb.kaon2.api.owl.axioms.Annotation#getEntity()
     */
    public OWLEntity getEntity() {
        return m_entity;
    }
    
    
    /* (non-Javadoc)
     * @see org.semanticweb.kaon2.api.owl.axioms.Annotation#getAnnotationValue()
     */
    public Object getAnnotationValue() {
        return m_annotationValue;
    }
    
    
    // Methods from the Axiom interface
    
    
    public void toString(StringBuffer buffer, Namespaces namespaces) {
        if (m_entity instanceof DataProperty)
            buffer.append("[dataAnnotation ");
        else if (m_entity instanceof ObjectProperty)
            buffer.append("[objectAnnotation ");
        else if (m_entity instanceof Individual)
            buffer.append("[individualAnnotation ");
        else if (m_entity instanceof Description)
            buffer.append("[classAnnotation ");
        else if (m_entity instanceof Datatype)
            buffer.append("[datatypeAnnotation ");
        else if (m_entity instanceof AnnotationProperty)
            buffer.append("[annotationAnnotation ");
        else
            throw new IllegalStateException("Unknown entity type.");
            
        m_annotationProperty.toString(buffer,namespaces);
        buffer.append(' ');
        if (m_entity instanceof Datatype) {
            buffer.append(((Datatype)m_entity).getArity());
            buffer.append(' ');
        }
        m_entity.toString(buffer,namespaces);
        buffer.append(' ');
        DataHasValueCore.toStringLiteralValue(m_annotationValue,buffer,namespaces);
        buffer.append(']');
    }
    
    
    public Object accept(KAON2Visitor visitor) {
        return visitor.visit(this);
    }
    
    
    // Methods from the Object interface
    
    
    public int hashCode() {
        int returnValue=m_annotationProperty.hashCode();
        returnValue*=7;
        returnValue+=m_entity.hashCode();
        returnValue*=7;
        if (m_annotationValue!=null) returnValue+=m_annotationValue.hashCode();
        return returnValue;
    }
    
    
    public boolean equals(Object object) {
        if (this==object) return true;
        if (!(object instanceof Annotation)) return false;
        Annotation annotation=(Annotation)object;
        return m_annotationProperty.equals(annotation.getAnnotationProperty()) && m_entity.equals(annotation.getEntity()) && objectsEqual(m_annotationValue,annotation.getAnnotationValue());
    }
    
    
    // Factory methods
    
    
    /**
     * @return a new instance of <code>AnnotationCore</code>
     */
    public static AnnotationCore create(AnnotationProperty annotationProperty, OWLEntity entity, Object value) {
        return new AnnotationCore(annotationProperty,entity,value);
    }
    
    
    /**
     * Create an instance of <code>AnnotationCore</code> from the given tokenizer.
     *
     * @throws KAON2Exception if something goes wrong with the parsing
     */
    public static Axiom create(StreamTokenizer tokenizer, Namespaces namespaces) throws KAON2Exception {
        String type=tokenizer.sval;
        
        DescriptionCore.nextToken(tokenizer);
        AnnotationPropertyCore annotationProperty=AnnotationPropertyCore.create(tokenizer,namespaces);
        OWLEntityCore entity;
        if ("dataAnnotation".equalsIgnoreCase(type)) {
            entity=DataPropertyCore.create(tokenizer,namespaces);
        }
        else if ("objectAnnotation".equalsIgnoreCase(type)) {
            entity=ObjectPropertyCore.create(tokenizer,namespaces);
        }
        else if ("individualAnnotation".equalsIgnoreCase(type)) {
            entity=IndividualCore.create(tokenizer,namespaces);
        }
        else if ("classAnnotation".equalsIgnoreCase(type)) {
            entity=OWLClassCore.create(tokenizer,namespaces);
        }
        else if ("datatypeAnnotation".equalsIgnoreCase(type)) {
            DescriptionCore.checkTokenType(tokenizer,StreamTokenizer.TT_NUMBER);
            int arity=(int)tokenizer.nval;
            DescriptionCore.nextToken(tokenizer);
            entity=DatatypeCore.create(tokenizer,arity,namespaces);
        }
        else if ("annotationAnnotation".equalsIgnoreCase(type)) {
            entity=AnnotationPropertyCore.create(tokenizer,namespaces);
        }
        else {
            throw new KAON2Exception("Invalid annotation type '"+type+"'.");
        }
        Object value=DataHasValueCore.createLiteralValue(tokenizer,namespaces);
        
        return create(annotationProperty,entity,value);
    }
    
    
}
