package org.semanticweb.kaon2.reasoner.sparql;

/**
 * A token of the query text, as reported in a {@link ParseException}.
 */
public class Token {
	/** The kind of the token; 0 stands for the end of the input. */
	public int kind;
	/** The line of the first character of the token. */
	public int beginLine;
	/** The column of the first character of the token. */
	public int beginColumn;
	/** The text of the token. */
	public String image;
	/** The token following this one. */
	public Token next;
}
