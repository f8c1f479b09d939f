package org.semanticweb.kaon2.server.dig;

import java.util.Collections;
import java.util.Map;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.util.XMLWriter;
import org.w3c.dom.Element;

/**
 * Implements the functionality of DIG action <tt>newKB</tt>. This action
 * creates a empty knowledge base, i.e., ontology that does not contain any
 * axioms.
 *
 */
public class NewKB extends DIGAction {

    /**
     * Returns the name of this DIG action (i.e., <tt>newKB</tt>.
     *
     * @return the name of this DIG action
     */
    public String getActionName(){
        return "newKB";
    }

    /**
     * Handle the DIG action represented by this <tt>DIGAction</tt>.
     *
     * @param server the servlet for the DIG server
     * @param request the action request for performing the action
     * @param writer the XMLWriter for printing the response
     */
    public void handleAction(DIGServer server,Element request,XMLWriter writer){
        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang","response",true);
        printResponseHeader(writer);

        Map parameters=Collections.emptyMap();
        try {
            Ontology ontology=server.getServerContext().getServerConnection().createOntology("http://"+server.getServerHostName()+"/dig/"+System.currentTimeMillis(),parameters);
            writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang","kb",true);
            writer.printAttributeRaw(DIG_ATTR_NS,"uri",ontology.getOntologyURI());
            writer.closeLastTag();
        }
        catch (KAON2Exception e) {
            printError(writer,"201",null,e.getMessage());
        }

        writer.closeLastTag();
    }

}
