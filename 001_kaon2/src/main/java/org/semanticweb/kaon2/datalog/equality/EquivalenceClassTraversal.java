package org.semanticweb.kaon2.datalog.equality;

/**
 * Enumerates the members of the equivalence class of an object, starting with the representative.
 * An object that is in no equivalence class forms a class of its own.
 */
public class EquivalenceClassTraversal {
	protected final UnitEqualityManager.EquivalenceClasses m_equivalenceClasses;
	protected final UnitEqualityManager.EquivalenceClassesIndex m_equivalenceClassesIndex;
	protected Object m_currentObject;
	protected int m_currentObjectIndex;
	protected boolean m_afterLast;

	public EquivalenceClassTraversal(UnitEqualityManager unitEqualityManager) {
		m_equivalenceClasses=unitEqualityManager.m_equivalenceClasses;
		m_equivalenceClassesIndex=unitEqualityManager.m_equivalenceClassesIndex;
		m_afterLast=true;
	}

	/** Starts the traversal of the equivalence class of the given object. */
	public void start(Object object) {
		int objectIndex=m_equivalenceClassesIndex.getObjectIndex(object);
		m_afterLast=false;
		if (objectIndex==-1) {
			m_currentObjectIndex=-1;
			m_currentObject=object;
		}
		else {
			m_currentObjectIndex=m_equivalenceClasses.getEquivalenceClassIndex(objectIndex);
			m_currentObject=m_equivalenceClasses.getObject(m_currentObjectIndex);
		}
	}

	/** Returns <code>true</code> if all members of the class have been visited. */
	public boolean afterLast() {
		return m_afterLast;
	}

	/** Returns the current member of the class. */
	public Object getCurrentObject() {
		return m_currentObject;
	}

	/** Moves to the next member of the class. */
	public void next() {
		if (m_currentObjectIndex==-1)
			m_afterLast=true;
		else {
			m_currentObjectIndex=m_equivalenceClasses.getNextObjectIndex(m_currentObjectIndex);
			if (m_currentObjectIndex==-1)
				m_afterLast=true;
			else
				m_currentObject=m_equivalenceClasses.getObject(m_currentObjectIndex);
		}
		if (m_afterLast)
			m_currentObject=null;
	}
}
