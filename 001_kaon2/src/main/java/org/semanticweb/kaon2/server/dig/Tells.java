/*
 * Answers a DIG tells request by opening the ontology named in its uri attribute, turning each
 * child element into an axiom to add, and applying all queued additions in one applyChanges call.
 * A clearKB child removes every axiom already in the ontology at once and drops the additions
 * queued before it. On the first failure it writes an error and returns without applying pending
 * additions; the finally block closes the response tag on every path.
 */
package org.semanticweb.kaon2.server.dig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.OntologyChangeEvent;
import org.semanticweb.kaon2.util.XMLWriter;
import org.w3c.dom.Element;

/**
 * Implements the functionality of DIG action <tt>tells</tt>. This action
 * adds/retracts a set of axioms.
 *
 */
public class Tells extends DIGAction {

    /**
     * Returns the name of this DIG action (i.e., <tt>tells</tt>.
     *
     * @return the name of this DIG action
     */
    public String getActionName(){
        return "tells";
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
    	try {
    		if (!request.hasAttributeNS(DIG_ATTR_NS,"uri"))
    			printError(writer,"205",null,"Missing ontology URI.");
    		else {
    			String ontologyURI=request.getAttributeNS(DIG_ATTR_NS,"uri");
    			Ontology ontology;

    			try {
    				// Opened with no extra parameters; both failure types are reported with code
    				// 203 and end the request.
    				Map parameters=Collections.emptyMap();
    				ontology=server.getServerContext().getServerConnection().openOntology(ontologyURI,parameters);
    			}
    			catch (KAON2Exception e) {
    				printError(writer,"203",null,e.getMessage());
    				return;
    			}
    			catch (InterruptedException e) {
    				printError(writer,"203",null,e.getMessage());
    				return;
    			}

    			// The same list is given to the InverseResolver, which is passed each parsed axiom
    			// after it is queued.
    			List<OntologyChangeEvent> changes=new ArrayList<OntologyChangeEvent>();
    			InverseResolver inverseResolver=new InverseResolver(ontology,changes);
    			Element currentElement=skipToNextElement(request.getFirstChild());

    			while (currentElement!=null) {
    				if ("http://dl.kr.org/dig/2003/02/lang".equals(currentElement.getNamespaceURI()) &&
    						"clearKB".equals(currentElement.getLocalName())) {
    					// Drops additions queued so far and reuses the list for the removal
    					// events; clear keeps the same list object the resolver holds.
    					changes.clear();
    					try {
        					for (Axiom axiom : ontology.createAxiomRequest().get())
        						changes.add(new OntologyChangeEvent(axiom,OntologyChangeEvent.ChangeType.REMOVE));
        					ontology.applyChanges(changes);
        				} 
    					catch (KAON2Exception e) {
    	    	    		printError(writer,"300",null,e.getMessage());
   	    	    		return;
    					}
       					// Emptied again so the removals are not applied a second time by the final
       					// applyChanges.
       					changes.clear();
    				}
    				else {
    					try {
    						Axiom axiom=axiom(currentElement);
    						changes.add(new OntologyChangeEvent(axiom,OntologyChangeEvent.ChangeType.ADD));
    						axiom.accept(inverseResolver);
    					}
    					catch (KAON2Exception e) {
    						// The first element that cannot be turned into an axiom ends the
    						// request, and nothing queued is applied.
    						printError(writer,"102",null,e.getMessage());
    						return;
    					}
    				}

    				currentElement=getNextElement(currentElement);
                }
    			
    			try {
    				// Turns off the duplicate-axiom exception for this batch and puts the previous
    				// setting back after the apply.
    				boolean current=ontology.getDuplicateAxiomsThrowException();
    				ontology.setDuplicateAxiomsThrowException(false);
    				ontology.applyChanges(changes);
    				ontology.setDuplicateAxiomsThrowException(current);
    			}
    			catch (KAON2Exception e) {
    				printError(writer,"300",null,e.getMessage());
   	    	    		return;
    			}
    			
    			printOK(writer);
    		}
    	}
    	finally {
    		writer.closeLastTag();
    	}
    }

}
