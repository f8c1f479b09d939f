package org.semanticweb.kaon2.saturation;

/**
 * This class represents a variable term.
 */
public class SVariable extends STerm {

	/**
	 * The ID of this variable.
	 */
	protected final int m_variableID;


	/**
	 * Constructs a new <code>SVariable</code> instance.
	 *
	 * @param termIdentity the term identity which uniquely identifies this term (not its occurrence position)
	 * @param variableID the ID of this variable
	 */
	public SVariable(TermFactory.TermIdentity termIdentity, int variableID) {
		super(termIdentity, true, -1, -1);
		m_variableID = variableID;
	}


	/**
	 * Returns the ID of this variable.
	 *
	 * @return the ID of this variable
	 */
	public final int getVariableID() {
		return m_variableID;
	}

	// ---------- Methods inherited from STerm ----------

	public int getArity() {
		return 0;
	}


	public STerm getSubTerm(int subTerm) {
		throw new ArrayIndexOutOfBoundsException("Variable terms do not have subterms.");
	}


	public boolean equalsAndMarkersHigher(STerm others) {
        return this == others;
	}


	public void toString(StringBuffer buffer, boolean lowercase) {
		buffer.append('X');
		buffer.append(m_variableID);
	}

	public void toString(StringBuffer buffer, boolean lowercase, TermFactory termFactory) {
		this.toString(buffer, lowercase);
	}

	public String toString(TermFactory termFactory) {
		return this.toString();
	}

	public String toString() {
		return "X" + m_variableID;
	}
}
