package org.semanticweb.kaon2.memoryapi;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.datalog.extension.PredicateExtensionTupleStream;
import org.semanticweb.kaon2.datalog.memory.MemoryPredicateExtension;

/**
 * Stores the axioms of one type so that they can be found by the values of their properties.
 * Each axiom is kept as one tuple of its property values (in the order of the properties) in a predicate extension;
 * for the ABox axiom types this extension is what the datalog engine sees of the ontology.
 */
public class IndexByProperty {
    protected final MemoryPredicateExtension m_extension;
    protected final Property[] m_properties;
    protected final Map<List<Object>,Axiom> m_axiomsByTuple;

    public IndexByProperty(MemoryPredicateExtension extension,Property[] properties) {
        m_extension=extension;
        m_properties=properties;
        m_axiomsByTuple=new LinkedHashMap<List<Object>,Axiom>();
        for (int i=0;i<properties.length;i++)
            m_extension.createIndex(new int[] { i });
    }

    protected Object[] getTuple(Axiom axiom) {
        Object[] tuple=new Object[m_properties.length];
        for (int i=0;i<m_properties.length;i++)
            tuple[i]=m_properties[i].get(axiom);
        return tuple;
    }

    public boolean contains(Axiom axiom) {
        return m_axiomsByTuple.containsKey(Arrays.asList(getTuple(axiom)));
    }

    public boolean addObject(Axiom axiom) {
        Object[] tuple=getTuple(axiom);
        List<Object> key=Arrays.asList(tuple);
        if (m_axiomsByTuple.containsKey(key))
            return false;
        m_axiomsByTuple.put(key,axiom);
        m_extension.addTuple(tuple);
        return true;
    }

    public boolean removeObject(Axiom axiom) {
        Object[] tuple=getTuple(axiom);
        if (m_axiomsByTuple.remove(Arrays.asList(tuple))==null)
            return false;
        m_extension.removeTuple(tuple);
        return true;
    }

    /**
     * Adds to <code>result</code> the axioms whose property values equal all values of the request whose keys are names of properties
     * of this index. Other keys of the request are ignored.
     */
    public void lookup(Map<String,Object> request,Set<Axiom> result) {
        boolean[] boundPositions=new boolean[m_properties.length];
        boolean someBound=false;
        for (int i=0;i<m_properties.length;i++)
            if (request.containsKey(m_properties[i].getName())) {
                boundPositions[i]=true;
                someBound=true;
            }
        if (!someBound) {
            result.addAll(m_axiomsByTuple.values());
            return;
        }
        try {
            PredicateExtensionTupleStream stream=m_extension.selectTuples(null,null,boundPositions,null);
            Object[] boundValues=stream.getBoundValuesBuffer();
            for (int i=0;i<m_properties.length;i++)
                if (boundPositions[i])
                    boundValues[i]=request.get(m_properties[i].getName());
            stream.start();
            try {
                Object[] tupleBuffer=stream.tupleBuffer();
                while (!stream.afterLast()) {
                    result.add(m_axiomsByTuple.get(Arrays.asList(tupleBuffer.clone())));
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

    /**
     * A property of an axiom by which the axiom can be looked up.
     */
    public static abstract class Property {
        protected final String m_name;

        public Property(String name) {
            m_name=name;
        }

        public String getName() {
            return m_name;
        }

        public abstract Object get(Axiom axiom);
    }
}
