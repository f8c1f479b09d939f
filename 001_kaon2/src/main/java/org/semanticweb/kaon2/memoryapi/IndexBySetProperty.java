package org.semanticweb.kaon2.memoryapi;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.datalog.extension.PredicateExtensionTupleStream;
import org.semanticweb.kaon2.datalog.memory.MemoryPredicateExtension;

/**
 * Stores the axioms of one type whose single property is a set, such as equivalent classes or same individuals.
 * The axiom extension holds a tuple <code>[element, axiom]</code> for each element of each axiom's set, so that the axioms
 * can be found by an element. If a pair extension is given, it holds <code>[x, y]</code> for the distinct elements x and y of
 * each set (and <code>[y, x]</code> as well if <code>orderMatters</code> is set); the pair extension must count references,
 * since two axioms can yield the same pair.
 */
public class IndexBySetProperty extends IndexByProperty {
    protected final Property m_setProperty;
    protected final MemoryPredicateExtension m_pairExtension;
    protected final boolean m_orderMatters;
    protected final Map<Set<?>,Axiom> m_axiomsBySet;

    public IndexBySetProperty(MemoryPredicateExtension axiomExtension,IndexByProperty.Property setProperty,MemoryPredicateExtension pairExtension,boolean orderMatters) {
        super(axiomExtension,new Property[] { setProperty });
        m_setProperty=setProperty;
        m_pairExtension=pairExtension;
        m_orderMatters=orderMatters;
        m_axiomsBySet=new LinkedHashMap<Set<?>,Axiom>();
    }

    protected Set<?> getSet(Axiom axiom) {
        return (Set<?>)m_setProperty.get(axiom);
    }

    public boolean contains(Axiom axiom) {
        return m_axiomsBySet.containsKey(getSet(axiom));
    }

    public boolean addObject(Axiom axiom) {
        Set<?> set=getSet(axiom);
        if (m_axiomsBySet.containsKey(set))
            return false;
        m_axiomsBySet.put(set,axiom);
        for (Object element : set)
            m_extension.addTuple(new Object[] { element,axiom });
        if (m_pairExtension!=null)
            updatePairs(set,true);
        return true;
    }

    public boolean removeObject(Axiom axiom) {
        Set<?> set=getSet(axiom);
        Axiom storedAxiom=m_axiomsBySet.remove(set);
        if (storedAxiom==null)
            return false;
        for (Object element : set)
            m_extension.removeTuple(new Object[] { element,storedAxiom });
        if (m_pairExtension!=null)
            updatePairs(set,false);
        return true;
    }

    protected void updatePairs(Set<?> set,boolean add) {
        Object[] elements=set.toArray();
        for (int i=0;i<elements.length;i++)
            for (int j=i+1;j<elements.length;j++) {
                updatePair(elements[i],elements[j],add);
                if (m_orderMatters)
                    updatePair(elements[j],elements[i],add);
            }
    }

    protected void updatePair(Object first,Object second,boolean add) {
        Object[] tuple=new Object[] { first,second };
        if (add)
            m_pairExtension.addTuple(tuple);
        else
            m_pairExtension.removeTuple(tuple);
    }

    /**
     * Adds to <code>result</code> the axioms whose set contains the value of the request under the name of the set property,
     * or all axioms if the request has no such value.
     */
    public void lookup(Map<String,Object> request,Set<Axiom> result) {
        if (!request.containsKey(m_setProperty.getName())) {
            result.addAll(m_axiomsBySet.values());
            return;
        }
        try {
            PredicateExtensionTupleStream stream=m_extension.selectTuples(null,null,new boolean[] { true,false },null);
            stream.getBoundValuesBuffer()[0]=request.get(m_setProperty.getName());
            stream.start();
            try {
                Object[] tupleBuffer=stream.tupleBuffer();
                while (!stream.afterLast()) {
                    result.add((Axiom)tupleBuffer[1]);
                    stream.next();
                }
            }
            finally {
                stream.stop();
            }
        }
        catch (KAON2Exception e) {
            throw new IllegalStateException("Internal error.",e);
        }
    }
}
