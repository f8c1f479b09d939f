/*
 * Answers the DIG getIdentifier request by writing one identifier element with the reasoner's
 * name, version and a message that gives the server's host name and IP. Inside it, a supports
 * element lists the language elements, tell statements and ask queries that clients may use. Each
 * tag opened on the XMLWriter is closed again by a later closeLastTag, so the order of open and
 * close calls alone sets the nesting.
 */
package org.semanticweb.kaon2.server.dig;

import org.semanticweb.kaon2.util.XMLWriter;
import org.w3c.dom.Element;

/**
 * Implements the functionality of DIG action <tt>getIdentifier</tt>. This action
 * returns general and supported language information about the reasoner.
 *
 */
public class GetIdentifier extends DIGAction {

    /**
     * Returns the name of this DIG action (e.g., <tt>getIdentifier</tt>.
     *
     * @return the name of this DIG action
     */
    public String getActionName(){
        // Fixed name for this action, the same on every call.
        return "getIdentifier";
    }

    /**
     * Handle the DIG action represented by this <tt>DIGAction</tt>.
     *
     * @param server the servlet for the DIG server
     * @param request the action request for performing the action
     * @param writer the XMLWriter for printing the response
     */
    public void handleAction(DIGServer server,Element request,XMLWriter writer){
      	// Root of the response, in the DIG 2003/02 lang namespace; it stays open until the last
      	// closeLastTag of the method. In this method the third argument is true for every element
      	// that gets children and false for each empty leaf.
      	writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "identifier", true);
      	printResponseHeader(writer);
      	// name, version and message are printed right after the identifier tag, while identifier
      	// is still the last open tag and before any child is opened.
      	writer.printAttributeRaw(DIG_ATTR_NS, "name", "KAON2");
      	writer.printAttributeRaw(DIG_ATTR_NS, "version", "1.0");
      	
  		// Builds the message text from values the DIGServer gives at each call; for a host name h
  		// and address a the result is "KAON2 reasoner running on h (a).".
  		StringBuffer buffer=new StringBuffer();
		buffer.append("KAON2 reasoner running on ");
		buffer.append(server.getServerHostName());
		buffer.append(" (");
		buffer.append(server.getServerHostIP());
		buffer.append(").");
		
	  	writer.printAttributeRaw(DIG_ATTR_NS, "message", buffer.toString());
	  	
	  	// supports holds three groups in a fixed order: language, tell and ask. Each group is
	  	// closed before the next one opens.
	  	writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "supports", true);
			// Each leaf below is written as an empty element: an open call with false, followed at
			// once by closeLastTag.
			writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "language", true);
				writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "top", false);
				writer.closeLastTag();
				writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "bottom", false);
				writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "catom", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "ratom", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "and", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "or", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "not", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "all", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "some", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "atmost", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "atleast", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "inverse", false);
		        writer.closeLastTag();
		        // feature and attribute end the language list; a new entry goes in as another open
		        // and close pair before the closeLastTag that ends language.
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "feature", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "attribute", false);
		        writer.closeLastTag();
	        // Closes language; without this call, tell would be nested inside language.
	        writer.closeLastTag();
	     	// Lists the statement kinds a client may send in a tells request.
	     	writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "tell", true);
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "defconcept", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "defrole", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "defannotation", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "deffeature", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "defattribute", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "defindividual", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "impliesc", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "equalc", false);
		        writer.closeLastTag();
		        // disjoint appears here and again under ask; the two are separate elements because
		        // they have different parents.
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "disjoint", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "impliesr", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "equalr", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "domain", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "range", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "transitive", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "functional", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "instanceof", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "related", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "value", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "alldifferent", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "differentfrom", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "sameas", false);
		        writer.closeLastTag();
	        writer.closeLastTag();
	     	// Lists the query kinds a client may send in an asks request.
	     	writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "ask", true);
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "allConceptNames", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "allRoleNames", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "allIndividuals", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "satisfiable", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "subsumes", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "equivalent", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "disjoint", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "parents", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "children", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "descendants", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "ancestors", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "equivalents", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "instances", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "roleFillers", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "relatedIndividuals", false);
		        writer.closeLastTag();
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "toldValues", false);
		        writer.closeLastTag();
		        // consistentKB is the last ask entry; the three closes that follow end ask,
		        // supports and identifier, in that order.
		        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang", "consistentKB", false);
		        writer.closeLastTag();
		        writer.closeLastTag();
		    writer.closeLastTag();
		// Closes identifier, so every tag opened in this method is closed when it returns.
		writer.closeLastTag();
    }

}
