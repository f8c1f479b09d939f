/*
 * Models an annotation property identified by a URI. New instances come only through the static
 * create methods, which pass each one through a shared interning factory. The tokenizer variant
 * reads one word, expands it with the namespaces and then advances past it.
 */
package org.semanticweb.kaon2.apicore.owl.elements;

import java.io.StreamTokenizer;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.elements.AnnotationProperty;
import org.semanticweb.kaon2.apicore.Internable;

/**
 * Represents an annotation property.
 */
public class AnnotationPropertyCore extends OWLEntityCore implements AnnotationProperty {
	/**
	 * Version identifier for efficient serialization.
	 */
	private static final long serialVersionUID=1236009704462697590L;
	/**
	 * Default constructor.
	 * 
	 * @param URI
	 *            the URI of the annotation property
	 */
	protected AnnotationPropertyCore(String URI) {
		super(URI);
	}

	public Object accept(KAON2Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * This is constant for every instance, whatever the URI.
	 */
	public int getArity() {
		return 2;
	}
	
	protected static final Internable.InternableFactory<AnnotationPropertyCore> s_objectFactory=new Internable.InternableFactory<AnnotationPropertyCore>();
	/**
	 * This is the serialization hook: the deserialized copy is replaced by whatever the factory's
	 * intern returns, so deserialized objects take the same path as those made by create.
	 */
	protected Object readResolve() {
		return s_objectFactory.intern(this);
	}	
	public static AnnotationPropertyCore create(String URI) {
        return s_objectFactory.intern(new AnnotationPropertyCore(URI));
	}

	public static AnnotationPropertyCore create(StreamTokenizer km,Namespaces namespaces) throws KAON2Exception {
		DescriptionCore.checkTokenType(km,StreamTokenizer.TT_WORD);
        AnnotationPropertyCore ret=create(namespaces.expandString(km.sval));
        DescriptionCore.nextToken(km);
        return ret;
	}
}
