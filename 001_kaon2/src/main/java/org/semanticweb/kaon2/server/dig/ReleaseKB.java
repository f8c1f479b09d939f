package org.semanticweb.kaon2.server.dig;

import java.util.Collections;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.util.XMLWriter;
import org.w3c.dom.Element;

/**
 * Implements the functionality of DIG action <tt>releaseKB</tt>. This action
 * destroys the ontology and everything in it, thus freeing the resources
 * occupied by it.
 *
 */
public class ReleaseKB extends DIGAction {

    /**
     * Returns the name of this DIG action (i.e., <tt>releaseKB</tt>.
     *
     * @return the name of this DIG action
     */
    public String getActionName(){
        return "releaseKB";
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

        if (!request.hasAttributeNS(DIG_ATTR_NS,"uri"))
            printError(writer,"205",null,"Missing ontology URI.");
        else {
        	String ontologyURI=request.getAttributeNS(DIG_ATTR_NS,"uri");
        	
        	try {
        		Ontology ontology=server.getServerContext().getServerConnection().getOntology(ontologyURI);
        		
        		if (ontology==null)
        			printError(writer,"203",null,"Unknow ontology with URI '"+ontologyURI+"'.");
        		else {
        			server.getServerContext().getServerConnection().closeOntologies(Collections.singleton(ontology));
                    printOK(writer);
        		}
        	}
        	catch (KAON2Exception e) {
                printError(writer,"204",null,e.getMessage());
        	}
        }

        writer.closeLastTag();
    }

}
