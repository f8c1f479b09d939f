package org.semanticweb.kaon2.reasoner.sparql;

/**
 * Signals a lexical error in the query text.
 */
public class TokenMgrError extends Error {
	private static final long serialVersionUID=-6301875215624925372L;
}
