package org.semanticweb.kaon2.datalog.equality;

import org.semanticweb.kaon2.api.KAON2Exception;

/**
 * Knows which objects are known to be different.
 */
public interface InequalityManager {

	/** Returns <code>true</code> if the two objects are known to be unequal. */
	public boolean objectsAreUnequal(Object object1,Object object2) throws KAON2Exception;
}
