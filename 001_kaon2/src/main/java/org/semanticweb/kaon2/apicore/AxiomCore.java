/*
 * Parses axioms from a bracketed text syntax and supplies shared behaviour for axiom objects. Text
 * enters through create(String) or create(Reader), which wrap it in a tokenizer from
 * DescriptionCore. create(StreamTokenizer) then reads the keyword after an opening '[', hands the
 * tokenizer to the matching axiom class, and finally consumes the closing ']'. The iterator reuses
 * one tokenizer to read a stream of such axioms one after another, keeping one parsed axiom ahead.
 * Subclasses must supply value-based equals and hashCode, and they inherit null-safe comparison
 * and string rendering.
 */
package org.semanticweb.kaon2.apicore;

import java.io.Reader;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.io.StringReader;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Factory;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.apicore.flogic.FMoleculeCore;
import org.semanticweb.kaon2.apicore.logic.ConjunctionCore;
import org.semanticweb.kaon2.apicore.logic.DisjunctionCore;
import org.semanticweb.kaon2.apicore.logic.EquivalenceCore;
import org.semanticweb.kaon2.apicore.logic.ExistsCore;
import org.semanticweb.kaon2.apicore.logic.ForallCore;
import org.semanticweb.kaon2.apicore.logic.ImplicationCore;
import org.semanticweb.kaon2.apicore.logic.LiteralCore;
import org.semanticweb.kaon2.apicore.logic.NegationCore;
import org.semanticweb.kaon2.apicore.logic.RuleCore;
import org.semanticweb.kaon2.apicore.owl.axioms.AnnotationCore;
import org.semanticweb.kaon2.apicore.owl.axioms.ClassMemberCore;
import org.semanticweb.kaon2.apicore.owl.axioms.DataPropertyAttributeCore;
import org.semanticweb.kaon2.apicore.owl.axioms.DataPropertyDomainCore;
import org.semanticweb.kaon2.apicore.owl.axioms.DataPropertyMemberCore;
import org.semanticweb.kaon2.apicore.owl.axioms.DataPropertyRangeCore;
import org.semanticweb.kaon2.apicore.owl.axioms.DeprecationCore;
import org.semanticweb.kaon2.apicore.owl.axioms.DifferentIndividualsCore;
import org.semanticweb.kaon2.apicore.owl.axioms.DisjointClassesCore;
import org.semanticweb.kaon2.apicore.owl.axioms.EquivalentClassesCore;
import org.semanticweb.kaon2.apicore.owl.axioms.EquivalentDataPropertiesCore;
import org.semanticweb.kaon2.apicore.owl.axioms.EquivalentObjectPropertiesCore;
import org.semanticweb.kaon2.apicore.owl.axioms.InverseObjectPropertiesCore;
import org.semanticweb.kaon2.apicore.owl.axioms.ObjectPropertyAttributeCore;
import org.semanticweb.kaon2.apicore.owl.axioms.ObjectPropertyDomainCore;
import org.semanticweb.kaon2.apicore.owl.axioms.ObjectPropertyMemberCore;
import org.semanticweb.kaon2.apicore.owl.axioms.ObjectPropertyRangeCore;
import org.semanticweb.kaon2.apicore.owl.axioms.SameIndividualCore;
import org.semanticweb.kaon2.apicore.owl.axioms.SubClassOfCore;
import org.semanticweb.kaon2.apicore.owl.axioms.SubDataPropertyOfCore;
import org.semanticweb.kaon2.apicore.owl.axioms.SubObjectPropertyOfCore;
import org.semanticweb.kaon2.apicore.owl.elements.DescriptionCore;

/**
 * This is the abstract superclass for axioms.
 */
public abstract class AxiomCore implements Axiom, Serializable {
    private static final long serialVersionUID = -7316292705017544506L;

    /**
     * Null-safe equality for subclasses' equals methods. It is true for the same reference,
     * including both null, and false when only a is null. Otherwise it defers to a.equals(b), so a
     * null b still reaches a.equals.
     */
    protected static final boolean objectsEqual(Object a, Object b) {
        return a==b || (a != null && a.equals(b));
    }

    /** @see java.lang.Object#hashCode() */
    public abstract int hashCode();
    /** @see java.lang.Object#equals(java.lang.Object) */
    public abstract boolean equals(Object object);

    /** Returns the ID of this axiom; axioms have none by default. */
    public Object getAxiomID() {
        return null;
    }

    /** Returns a String representation of this element. */
    public String toString() {
        // Renders through the two-argument toString with the shared Namespaces.INSTANCE, not the
        // namespaces of any particular ontology.
        StringBuffer buf=new StringBuffer();
        toString(buf, Namespaces.INSTANCE);
        return buf.toString();
    }

    // static constructors

    /**
     * Create an axiom (e.g. a TBox axiom) from a String.
     * @param string the String representation of the axiom.
     * @param ns namespaces object of this ontology
     * @return an Axiom object for the given String representation.
     * @throws KAON2Exception if any problem such as syntax error occurs.
     */
    public static Axiom create(String string, Namespaces ns) throws KAON2Exception {
        // Parses exactly one axiom, and the string must hold nothing after it, as the Reader
        // overload enforces.
        return create(new StringReader(string), ns);
    }
    /**
     * This static method returns an Axiom object
     * that represents the axiom described by the given Reader.
     * @param reader a Reader to read the axiom from.
     * @param ns namespaces object of this ontology
     * @return an Axiom object for the given description.
     * @throws KAON2Exception if any problem such as syntax error occurs.
     */
    public static Axiom create(Reader reader, Namespaces ns) throws KAON2Exception {
        // A fresh tokenizer has no current token yet, so the first one is read here before
        // create(StreamTokenizer) checks it for '['.
        StreamTokenizer tok=DescriptionCore.createStreamTokenizer(reader);
        DescriptionCore.nextToken(tok);
        Axiom result=create(tok, ns);
        // create(StreamTokenizer) leaves the tokenizer on the token after the closing ']', so
        // anything other than end of input is trailing text. For example, two axioms in one string
        // are rejected.
        if (tok.ttype!=StreamTokenizer.TT_EOF)
            throw new KAON2Exception("Excess charactes at the end of axiom.");
        return result;
    }
    /**
     * Create an axiom (e.g. a TBox axiom) from a StreamTokenizer.
     * @param tokenizer the StreamTokenizer to create the axiom from.
     * @param ns namespaces object of this ontology
     * @return an Axiom object for the given set of tokens.
     * @throws KAON2Exception if any problem such as syntax error occurs.
     */
    public static Axiom create(StreamTokenizer tokenizer, Namespaces ns) throws KAON2Exception {
        Axiom result;
        // Precondition: the current token is '['. The token after it selects the axiom kind, and
        // keywords are compared without regard to case, so 'SUBCLASSOF' and 'subClassOf' pick the
        // same creator.
        DescriptionCore.checkTokenType(tokenizer, '[');
        DescriptionCore.nextToken(tokenizer);
        // Each branch passes the tokenizer still positioned on the keyword, so the creator sees
        // which keyword was used. The creator must consume the axiom's arguments and stop on the
        // closing ']', which is checked below. Several keywords share one creator; for example,
        // every annotation keyword goes to AnnotationCore. A nested '[' or a '-' right after the
        // opening bracket is taken as a literal, chosen by token type rather than by a word. Any
        // unmatched keyword throws with the word in the message.
        if ("dataAnnotation".equalsIgnoreCase(tokenizer.sval)||
                "objectAnnotation".equalsIgnoreCase(tokenizer.sval)||
                "classAnnotation".equalsIgnoreCase(tokenizer.sval)||
                "individualAnnotation".equalsIgnoreCase(tokenizer.sval)||
                "classAnnotation".equalsIgnoreCase(tokenizer.sval)||
                "datatypeAnnotation".equalsIgnoreCase(tokenizer.sval)||
                "annotationAnnotation".equalsIgnoreCase(tokenizer.sval))
            result=AnnotationCore.create(tokenizer, ns);
        else if ("dataDeprecated".equalsIgnoreCase(tokenizer.sval)||
                "objectDeprecated".equalsIgnoreCase(tokenizer.sval)||
                "classDeprecated".equalsIgnoreCase(tokenizer.sval)||
                "individualDeprecated".equalsIgnoreCase(tokenizer.sval)||
                "classDeprecated".equalsIgnoreCase(tokenizer.sval)||
                "datatypeDeprecated".equalsIgnoreCase(tokenizer.sval)||
                "annotationDeprecated".equalsIgnoreCase(tokenizer.sval))
            result=DeprecationCore.create(tokenizer, ns);
        else if ("classMember".equalsIgnoreCase(tokenizer.sval))
            result=ClassMemberCore.create(tokenizer, ns);
        else if ("dataFunctional".equalsIgnoreCase(tokenizer.sval))
            result=DataPropertyAttributeCore.create(tokenizer, ns);
        else if ("dataDomain".equalsIgnoreCase(tokenizer.sval))
            result=DataPropertyDomainCore.create(tokenizer, ns);
        else if ("dataMember".equalsIgnoreCase(tokenizer.sval))
            result=DataPropertyMemberCore.create(tokenizer, ns);
        else if ("dataRange".equalsIgnoreCase(tokenizer.sval))
            result=DataPropertyRangeCore.create(tokenizer, ns);
        else if ("different".equalsIgnoreCase(tokenizer.sval))
            result=DifferentIndividualsCore.create(tokenizer, ns);
        else if ("disjoint".equalsIgnoreCase(tokenizer.sval))
            result=DisjointClassesCore.create(tokenizer, ns);
        else if ("equivalent".equalsIgnoreCase(tokenizer.sval))
            result=EquivalentClassesCore.create(tokenizer, ns);
        else if ("dataEquivalent".equalsIgnoreCase(tokenizer.sval))
            result=EquivalentDataPropertiesCore.create(tokenizer, ns);
        else if ("objectEquivalent".equalsIgnoreCase(tokenizer.sval))
            result=EquivalentObjectPropertiesCore.create(tokenizer, ns);
        else if ("objectFunctional".equalsIgnoreCase(tokenizer.sval)||
                "objectInverseFunctional".equalsIgnoreCase(tokenizer.sval)||
                "objectSymmetric".equalsIgnoreCase(tokenizer.sval)||
                "objectTransitive".equalsIgnoreCase(tokenizer.sval))
            result=ObjectPropertyAttributeCore.create(tokenizer, ns);
        else if ("objectDomain".equalsIgnoreCase(tokenizer.sval))
            result=ObjectPropertyDomainCore.create(tokenizer, ns);
        else if ("objectMember".equalsIgnoreCase(tokenizer.sval))
            result=ObjectPropertyMemberCore.create(tokenizer, ns);
        else if ("objectRange".equalsIgnoreCase(tokenizer.sval))
            result=ObjectPropertyRangeCore.create(tokenizer, ns);
        else if ("same".equalsIgnoreCase(tokenizer.sval))
            result=SameIndividualCore.create(tokenizer, ns);
        else if ("subClassOf".equalsIgnoreCase(tokenizer.sval))
            result=SubClassOfCore.create(tokenizer, ns);
        else if ("subDataPropertyOf".equalsIgnoreCase(tokenizer.sval))
            result=SubDataPropertyOfCore.create(tokenizer, ns);
        else if ("subObjectPropertyOf".equalsIgnoreCase(tokenizer.sval))
            result=SubObjectPropertyOfCore.create(tokenizer, ns);
        else if ("objectInverse".equalsIgnoreCase(tokenizer.sval))
            result=InverseObjectPropertiesCore.create(tokenizer, ns);
        else if (tokenizer.ttype=='[' || tokenizer.ttype=='-')
            result=LiteralCore.create(tokenizer, ns);
        else if ("rule".equalsIgnoreCase(tokenizer.sval)
                || "disrule".equalsIgnoreCase(tokenizer.sval))
            result=RuleCore.create(tokenizer, ns);
        else if ("conjunction".equalsIgnoreCase(tokenizer.sval))
            result=ConjunctionCore.create(tokenizer, ns);
        else if ("disjunction".equalsIgnoreCase(tokenizer.sval))
            result=DisjunctionCore.create(tokenizer, ns);
        else if ("negation".equalsIgnoreCase(tokenizer.sval))
            result=NegationCore.create(tokenizer, ns);
        else if ("forall".equalsIgnoreCase(tokenizer.sval))
            result=ForallCore.create(tokenizer, ns);
        else if ("exists".equalsIgnoreCase(tokenizer.sval))
            result=ExistsCore.create(tokenizer, ns);
        else if ("implication".equalsIgnoreCase(tokenizer.sval))
            result=ImplicationCore.create(tokenizer, ns);
        else if ("equivalence".equalsIgnoreCase(tokenizer.sval))
            result=EquivalenceCore.create(tokenizer, ns);
        else if ("f-molecule".equalsIgnoreCase(tokenizer.sval))
            result=FMoleculeCore.create(tokenizer, ns);
        else
            throw new KAON2Exception("Unknown axiom '"+tokenizer.sval+"'.");
        // Requires the closing bracket and steps past it, so the tokenizer ends on the first token
        // after this axiom. Both the Reader overload and the iterator rely on that position.
        DescriptionCore.checkTokenType(tokenizer, ']');
        DescriptionCore.nextToken(tokenizer);
        return result;
    }

    /**
     * Returns an iterator over consecutive axioms in the reader. No token is read here, but the
     * iterator's constructor reads the first token and parses the first axiom. Because of that, a
     * syntax error in the first axiom is thrown from this call.
     */
    static public KAON2Factory.AxiomIterator axioms(Reader reader, Namespaces ns) throws KAON2Exception {
        StreamTokenizer tokenizer=DescriptionCore.createStreamTokenizer(reader);
        return new AxiomIteratorImpl(tokenizer, ns);
    }

    /**
     * Keeps one axiom parsed ahead in m_axiom: hasNext reports whether it exists, and next hands
     * it out and parses the one after it. Because of this lookahead, a syntax error in an axiom is
     * thrown by the call to next that would have returned the axiom before it.
     */
    static protected class AxiomIteratorImpl implements KAON2Factory.AxiomIterator {
        protected final StreamTokenizer m_tokenizer;
        protected final Namespaces m_namespaces;
        /**
         * The prefetched axiom, or null once the input has reached its end.
         */
        protected Axiom m_axiom;

        public AxiomIteratorImpl(StreamTokenizer tokenizer, Namespaces namespaces) throws KAON2Exception {
            m_tokenizer = tokenizer;
            m_namespaces = namespaces;
            // Primes the first token and prefetches the first axiom; the null that this first
            // next() returns is dropped. For empty input m_axiom stays null, so hasNext is false
            // at once.
            DescriptionCore.nextToken(m_tokenizer);
            next();
        }
        public boolean hasNext() {
            return m_axiom != null;
        }
        public Axiom next() throws KAON2Exception {
            Axiom ret = m_axiom;
            // End of input ends the iteration. Otherwise the current token must be the next
            // axiom's '[', which is where create left the tokenizer. Once at the end, every
            // further next returns null.
            if (m_tokenizer.ttype==StreamTokenizer.TT_EOF) m_axiom = null;
            else m_axiom = AxiomCore.create(m_tokenizer, m_namespaces);
            return ret;
        }
    }
}
