/*
 * Keeps one shared VariableCore per variable name through the synchronized static factory create,
 * which deserialization also uses via readResolve. A variable is never ground, its only free
 * variable is itself, and printing it writes just its name.
 */
package org.semanticweb.kaon2.apicore.logic;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.util.collections.WeakValueHashMap;

/**
 * Represents a variable occurring in a rule.
 */
public class VariableCore implements Variable, Serializable {
	/**
	 * Defines the unique stream ID.
	 */
	private static final long serialVersionUID = -1171760931445070249L;

    /**
     * A name of this variable
     */
    protected final String m_variableName;

    /**
     * Constructs a new variable with the specified name.
     *
     * @param name the name of this variable
     */
    protected VariableCore(String name) {
        // Interning lets every variable with equal names hold the same String object.
        m_variableName=name.intern();
    }

    public String getVariableName() {
        return m_variableName;
    }

    public Set<Variable> getFreeVariables() {
        // The returned singleton set cannot be changed by callers.
        return Collections.singleton((Variable)this);
    }

    public boolean isGround() {
        return false;
    }

    public Object accept(KAON2Visitor visitor) {
        return visitor.visit(this);
    }

    public void toString(StringBuffer buffer,Namespaces namespaces) {
        buffer.append(m_variableName);
    }

    public String toString() {
        return m_variableName;
    }

    protected static Map<String,VariableCore> s_objectFactory=new WeakValueHashMap<String,VariableCore>();

    /**
     * Swapping the read object for the factory's instance keeps one object per name after
     * deserialization, which matters because equals is not overridden and so compares identity.
     */
    protected Object readResolve() {
        return create(m_variableName);
    }

    public static VariableCore create(String name) {
        // Lookup and insertion run under the map's lock, so two threads creating "X" at once get
        // the same object.
        synchronized (s_objectFactory) {
            VariableCore v=s_objectFactory.get(name);
            if (v==null) {
                v=new VariableCore(name);
                s_objectFactory.put(name,v);
            }
            return v;
        }
    }
}
