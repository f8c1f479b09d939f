/*
 * A cancellation flag that one thread sets with interrupt and worker code polls through the check
 * methods. Each check throws a different exception type, so it fits the caller's signature. clear
 * resets the flag so the instance can be reused.
 */
package org.semanticweb.kaon2.util;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.xml.sax.SAXException;

/**
 * Used to indicate that KAON2 operations should be interrupted.
 * 
 */

public final class InterruptFlag {
	public static final InterruptFlag NO_INTERRUPT=new InterruptFlag();
	
	protected volatile boolean m_interrupted;
	
	public void clear() {
		m_interrupted=false;
	}
	
	public void interrupt() {
		m_interrupted=true;
	}

	public void checkInterrupted() throws InterruptedException {
		if (m_interrupted)
			throw new InterruptedException();
	}
	
	public void checkInterruptedKAON2() throws KAON2Exception {
		if (m_interrupted)
			throw new KAON2Exception("Operation interrupted.",new InterruptedException());
	}
	
	public void checkInterruptedSAX() throws SAXException {
		if (m_interrupted) {
			SAXException ex=new SAXException("Operation interrupted.");
			ex.initCause(new InterruptedException());
			throw ex;
		}
	}
}
