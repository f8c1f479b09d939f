/*
 * Represents a constant term wrapping any value; it has no free variables, is always ground, and
 * is written out by DataHasValueCore.toStringLiteralValue. create keeps one instance per value in
 * a shared map, and readResolve calls create, so deserialization yields the instance that is
 * mapped for that value.
 */
package org.semanticweb.kaon2.apicore.logic;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.logic.Constant;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.apicore.owl.elements.DataHasValueCore;
import org.semanticweb.kaon2.util.collections.WeakValueHashMap;

public class ConstantCore implements Constant,Serializable {

    private static final long serialVersionUID = 6820723557510397684L;

    protected final Object m_value;

    protected ConstantCore(Object value) {
        m_value=value;
    }

    public Object getValue() {
        return m_value;
    }

    public Set<Variable> getFreeVariables() {
        return Collections.emptySet();
    }

    public boolean isGround() {
        return true;
    }

    public void toString(StringBuffer buffer,Namespaces namespaces) {
        DataHasValueCore.toStringLiteralValue(m_value,buffer,namespaces);
    }

    public String toString() {
        StringBuffer buffer=new StringBuffer();
        toString(buffer,Namespaces.INSTANCE);
        return buffer.toString();
    }

    public Object accept(KAON2Visitor visitor) {
        return visitor.visit(this);
    }

    /**
     * Keyed by the value itself, so lookup depends on the value's equals and hashCode.
     */
    protected static Map<Object,ConstantCore> s_objectFactory=new WeakValueHashMap<Object, ConstantCore>();

    protected Object readResolve() {
        return create(m_value);
    }

    /**
     * Returns the constant already mapped to an equal value, or else creates one and stores it.
     * Lookup and insert happen inside one synchronized block, so two concurrent create calls for
     * the same value cannot both insert.
     */
    public static ConstantCore create(Object value) {
        synchronized (s_objectFactory) {
            ConstantCore constant=s_objectFactory.get(value);
            if (constant==null) {
                constant=new ConstantCore(value);
                s_objectFactory.put(value,constant);
            }
            return constant;
        }
    }
}
