/*
 * Models a conjunction of descriptions held as an immutable set, interned through a factory that
 * compares the sets with equals. Normal form is applied conjunct by conjunct, and the complement
 * follows De Morgan's law into an ObjectOrCore. Simplification flattens nested conjunctions, drops
 * Thing, absorbs Nothing and detects direct clashes before rebuilding. The stream parser reads
 * conjuncts until a closing bracket token.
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
import org.semanticweb.kaon2.api.owl.elements.ObjectAnd;
import org.semanticweb.kaon2.api.owl.elements.ObjectNot;
import org.semanticweb.kaon2.api.owl.elements.ObjectSome;
import org.semanticweb.kaon2.apicore.Internable;
import org.semanticweb.kaon2.util.collections.ImmutableSets;

public class ObjectAndCore extends DescriptionCore implements ObjectAnd {

    private static final long serialVersionUID = -7762172660346871043L;
    
    /**
     * Set semantics drop duplicate conjuncts. Each create wraps its input with ImmutableSets, and
     * interning hashes and compares this set.
     */
    protected final Set<Description> m_descriptions;
    
    protected ObjectAndCore(Set<Description> descriptions) {
        m_descriptions = descriptions;
    }

    public Set<Description> getDescriptions() {
        return m_descriptions;
    }

    public Object accept(KAON2Visitor visitor) {
        return visitor.visit(this);
    }

    public boolean isInNNF() {
        for (Description description : m_descriptions) if (!description.isInNNF()) return false;
        return true;
    }

    /**
     * Rebuilds only when some conjunct is not in NNF. An array is filled in set order and passed
     * to the varargs create.
     */
    public Description getNNF() {
        if (isInNNF()) return this;
        else {
            Description[] descriptions = new Description[m_descriptions.size()];
            int i = 0;
            for (Description description : m_descriptions) descriptions[i++] = description.getNNF();
            return create(descriptions);
        }
    }

    /**
     * De Morgan: not(A and B) becomes (not A) or (not B), with each complement already in NNF.
     */
    public Description getComplementNNF() {
        Description[] descriptions = new Description[m_descriptions.size()];
        int i = 0;
        for (Description description : m_descriptions) descriptions[i++] = description.getComplementNNF();
        return ObjectOrCore.create(descriptions);
    }

    /**
     * The first pass simplifies each conjunct. A Nothing makes the whole conjunction Nothing at
     * once, a simplified ObjectAnd is spliced in so nesting is flattened, and Thing is dropped as
     * neutral.
     */
    public Description getSimplified() {
        Set<Description> resultDescriptions = new LinkedHashSet<Description>(m_descriptions.size());
        for (Description description : m_descriptions) {
            Description simplifiedDescription = description.getSimplified();
            if (OWLClassCore.NOTHING.equals(simplifiedDescription)) return OWLClassCore.NOTHING;
            else if (simplifiedDescription instanceof ObjectAnd) resultDescriptions.addAll(((ObjectAnd)simplifiedDescription).getDescriptions());
            else if (!OWLClassCore.THING.equals(simplifiedDescription)) resultDescriptions.add(simplifiedDescription);
        }

        // The second pass looks for clashes in the flattened set, building each expected opposite
        // and testing membership. For {A, not A}, the complement of A is not A, which is present,
        // so Nothing is returned.
        for (Description description : resultDescriptions) {
            if (resultDescriptions.contains(getSimplifiedComplement(description))) return OWLClassCore.NOTHING;
            if (description instanceof ObjectSome) {
                ObjectSome oSome = (ObjectSome)description;
                // some R.C clashes with all R.(not C). Because the complement strips an existing
                // negation, some R.(not D) is checked against all R.D.
                if (resultDescriptions.contains(ObjectAllCore.create(oSome.getObjectProperty(), getSimplifiedComplement(oSome.getDescription())))) return OWLClassCore.NOTHING;
            } else if (description instanceof ObjectAll) {
                ObjectAll oAll = (ObjectAll)description;
                if (resultDescriptions.contains(ObjectSomeCore.create(oAll.getObjectProperty(), getSimplifiedComplement(oAll.getDescription())))) return OWLClassCore.NOTHING;
            } else if (description instanceof DataSome) {
                DataSome dSome = (DataSome)description;
                // Data restrictions clash the same way: the data range is complemented and the
                // same data property list is kept.
                if (resultDescriptions.contains(DataAllCore.create(getSimplifiedComplement(dSome.getDataRange()), dSome.getDataProperties()))) return OWLClassCore.NOTHING;
            } else if (description instanceof DataAll) {
                DataAll dAll = (DataAll)description;
                if (resultDescriptions.contains(DataSomeCore.create(getSimplifiedComplement(dAll.getDataRange()), dAll.getDataProperties()))) return OWLClassCore.NOTHING;
            }
        }
        
        // A single surviving conjunct is returned unwrapped. An empty set, left when every
        // conjunct simplified to Thing, still yields an ObjectAnd with no members.
        if (resultDescriptions.size() == 1) return resultDescriptions.iterator().next();
        else return create(resultDescriptions);
    }

    /**
     * Strips one outer negation instead of adding a second, so the result matches the form already
     * in the set: not A gives A, and A gives not A.
     */
    protected static Description getSimplifiedComplement(Description description) {
        if (description instanceof ObjectNot) return ((ObjectNot)description).getDescription();
        else return ObjectNotCore.create(description);
    }

    /**
     * Data-range version of the same rule: a DataNot is unwrapped, and any other range is wrapped.
     */
    protected static DataRange getSimplifiedComplement(DataRange dataRange) {
        if (dataRange instanceof DataNot) return ((DataNot)dataRange).getDataRange();
        else return DataNotCore.create(dataRange);
    }

    public void toString(StringBuffer result, Namespaces namespaces) {
        result.append("[and");
        for (Description description : m_descriptions) {
            result.append(' ');
            description.toString(result, namespaces);
        }
        result.append(']');
    }
    
    protected static final InternableFactory<ObjectAndCore> s_objectFactory = new InternableFactory<ObjectAndCore>();
    
    protected int interningHashCode() {
        return m_descriptions.hashCode();
    }
    
    protected boolean interningEquals(Internable internable) {
        return m_descriptions.equals(((ObjectAndCore)internable).m_descriptions);
    }
    
    protected Object readResolve() {
        return s_objectFactory.intern(this);
    }

    public static ObjectAndCore create(Collection<Description> descriptions) {
        return s_objectFactory.intern(new ObjectAndCore(ImmutableSets.getImmutableSet(descriptions)));
    }
    
    public static ObjectAndCore create(Description... descriptions) {
        return s_objectFactory.intern(new ObjectAndCore(ImmutableSets.getImmutableSet(descriptions)));
    }
    
    public static ObjectAndCore create(Description description1, Description description2) {
        return s_objectFactory.intern(new ObjectAndCore(ImmutableSets.getImmutableSet(description1, description2)));
    }

    /**
     * Skips the opening token, then parses conjuncts until the tokenizer's current type is the ']'
     * character. Duplicate conjuncts collapse in the LinkedHashSet.
     */
    public static ObjectAndCore create(StreamTokenizer in, Namespaces namespaces) throws KAON2Exception {
        nextToken(in);
        Set<Description> intersection = new LinkedHashSet<Description>();
        while (in.ttype != ']') intersection.add(DescriptionCore.create(in, namespaces));
        return create(intersection);
    }

}
