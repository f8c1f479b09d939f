/*
 * Answers a DIG "asks" request by writing one responses element. The request's uri attribute is
 * opened through the server connection, a reasoner for it is borrowed from the server's reasoner
 * cache, and each child element is dispatched by its local name to a query that writes a tagged
 * answer. A failing ask yields an error element carrying that ask's id, and the loop goes on with
 * the next one. Error codes used: 205 for a missing URI, 203 when the ontology cannot be opened,
 * 400 for reasoner and per-ask failures, 401 for unsupported and 402 for unknown asks.
 */
package org.semanticweb.kaon2.server.dig;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyMember;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.api.reasoner.Query;
import org.semanticweb.kaon2.api.reasoner.Reasoner;
import org.semanticweb.kaon2.api.reasoner.SubsumptionHierarchy;
import org.semanticweb.kaon2.util.XMLWriter;
import org.w3c.dom.Element;

public class Asks extends DIGAction {

    public String getActionName() {
        return "asks";
    }

    /**
     * The outer finally closes the responses tag on every path, including the early returns after
     * an error, so the output always ends with the closing tag.
     */
    public void handleAction(DIGServer server, Element element, XMLWriter writer) {
        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang","responses",true);
        printResponseHeader(writer);
        try {
            // Without a uri attribute only the error is written; no ontology is opened and no
            // reasoner is taken from the cache.
            if (!element.hasAttributeNS(DIG_ATTR_NS,"uri")) {
                printError(writer,"205",null,"Missing ontology URI.");
                return;
            }

            String URI=element.getAttributeNS(DIG_ATTR_NS,"uri");

            // first try to extract the ontology
            Ontology ontology;
            try {
                Map<String,Object> parameters=Collections.emptyMap();
                ontology=server.getServerContext().getServerConnection().openOntology(URI,parameters);
            }
            catch (KAON2Exception e) {
                // Both open failures give the same 203 error and stop the request before any
                // reasoner is requested.
                printError(writer,"203",null,e.getMessage());
                return;
            }
            catch (InterruptedException e) {
                printError(writer,"203",null,e.getMessage());
                return;
            }
            // now it's time to extract/compute the reasoner
            Reasoner theReasoner;
            try {
                theReasoner=server.getReasonerCache().getReasoner(ontology);
            }
            catch (KAON2Exception e) {
                // No reasoner was obtained here, so nothing is handed back to the cache on this
                // path.
                printError(writer,"400",null,e.getMessage());
                return;
            }
            // This finally hands the reasoner back to the cache even when an ask throws an
            // exception that is not caught below.
            try {
                // let's process all asks
                for (Element child=skipToNextElement(element.getFirstChild()); child!=null; child=getNextElement(child)) {
                    try {
                        processAsk(child,theReasoner,writer);
                    }
                    catch (KAON2Exception e) {
                        printError(writer,"400",child.getAttributeNS(DIG_ATTR_NS,"id"),e.getMessage());
                    }
                    catch (InterruptedException e) {
                        printError(writer,"400",child.getAttributeNS(DIG_ATTR_NS,"id"),e.getMessage());
                    }
                }
            }
            finally {
                server.getReasonerCache().putReasoner(theReasoner);
            }
        }
        finally {
            writer.closeLastTag();
        }
    }

    /**
     * Dispatches on the element's local name; every answer element is tagged with the ask's id so
     * the client can match it to its request.
     */
    protected void processAsk(Element child, Reasoner theReasoner, XMLWriter writer) throws KAON2Exception,InterruptedException {
        String id=getAttributeValue(child,"id");
        String tag=child.getLocalName();
        if ("consistentKB".equals(tag))
            printBoolean(theReasoner.isSatisfiable(),writer,id);
        else if ("allConceptNames".equals(tag)) {
            // Every node of the hierarchy becomes one synonyms group inside a single conceptSet
            // answer.
            SubsumptionHierarchy hierarchy=theReasoner.getSubsumptionHierarchy();
            startAnswer("conceptSet",id,writer);
            for (SubsumptionHierarchy.Node node : hierarchy) 
                printConceptNode(node,writer);
            writer.closeLastTag();
        }
        else if ("allRoleNames".equals(tag))
            ; // no answer is produced for role names
        else if ("allIndividualNames".equals(tag)) {
            // The individuals are read from the ontology's own entities rather than computed by a
            // reasoner query.
            Set<Individual> individuals=theReasoner.getOntology().createEntityRequest(Individual.class).getAll();
            startAnswer("individualSet",id,writer);
            for (Individual individual : individuals)
                printIndividual(individual,writer);
            writer.closeLastTag();
        }
        else if ("satisfiable".equals(tag)) {
            Description description=getChildElementDescription(child);
            printBoolean(theReasoner.isSatisfiable(description),writer,id);
        }
        else if ("subsumes".equals(tag)) {
            // The first child element is the subdescription and the next one the superdescription;
            // any further children are ignored, and a missing one gives a 400 error instead of an
            // exception.
            Element element=skipToNextElement(child.getFirstChild());
            if (element==null) {
                printError(writer,"400",id,"Missing subdescription.");
                return;
            }
            Description subdescription=description(element);

            element=getNextElement(element);
            if (element==null) {
                printError(writer,"400",id,"Missing superdescription.");
                return;
            }
            Description superdescription=description(element);
            printBoolean(theReasoner.subsumedBy(subdescription,superdescription),writer,id);
        }
        else if ("disjoint".equals(tag)) {
            Element element=skipToNextElement(child.getFirstChild());
            if (element==null) {
                printError(writer,"400",id,"Missing first description.");
                return;
            }
            Description description1=description(element);

            element=getNextElement(element);
            if (element==null) {
                printError(writer,"400",id,"Missing second description.");
                return;
            }
            Description description2=description(element);
            // Disjointness is checked as the intersection being subsumed by Nothing: for
            // descriptions A and B the answer is true exactly when A and B together are
            // unsatisfiable.
            printBoolean(theReasoner.subsumedBy(KAON2Manager.factory().objectAnd(description1,description2),KAON2Manager.factory().nothing()),writer,id);
        }
        else if ("parents".equals(tag)) {
            Description description=getChildElementDescription(child);
            // A complex description makes the exception below propagate to handleAction, which
            // reports it as a 400 error with this ask's id.
            if (description instanceof OWLClass) {
                // it's fine
            } 
            else throw new KAON2Exception("Subsumption hierarchy can be navigated only for atomic classes.");
            SubsumptionHierarchy.Node node=theReasoner.getSubsumptionHierarchy().getNodeFor((OWLClass)description);
            printConceptSet(node.getParentNodes(),id,writer);
        }
        else if ("children".equals(tag)) {
            Description description=getChildElementDescription(child);
            if (description instanceof OWLClass) {
                // it's fine
            } 
            else throw new KAON2Exception("Subsumption hierarchy can be navigated only for atomic classes.");
            SubsumptionHierarchy.Node node=theReasoner.getSubsumptionHierarchy().getNodeFor((OWLClass)description);
            printConceptSet(node.getChildNodes(),id,writer);
        }
        else if ("ancestors".equals(tag)) {
            Description description=getChildElementDescription(child);
            if (description instanceof OWLClass) {
                // it's fine
            } 
            else throw new KAON2Exception("Subsumption hierarchy can be navigated only for atomic classes.");
            SubsumptionHierarchy.Node node=theReasoner.getSubsumptionHierarchy().getNodeFor((OWLClass)description);
            printConceptSet(node.getAncestorNodes(),id,writer);
        }
        else if ("descendants".equals(tag)) {
            Description description=getChildElementDescription(child);
            if (description instanceof OWLClass) {
                // it's fine
            } 
            else throw new KAON2Exception("Subsumption hierarchy can be navigated only for atomic classes.");
            SubsumptionHierarchy.Node node=theReasoner.getSubsumptionHierarchy().getNodeFor((OWLClass)description);
            printConceptSet(node.getDescendantNodes(),id,writer);
        }
        else if ("equivalents".equals(tag)) {
            Description description=getChildElementDescription(child);
            if (description instanceof OWLClass) {
                // it's fine
            } 
            else throw new KAON2Exception("Subsumption hierarchy can be navigated only for atomic classes.");
            SubsumptionHierarchy.Node node=theReasoner.getSubsumptionHierarchy().getNodeFor((OWLClass)description);
            // The answer is the class's own node, so it lists the class together with all classes
            // equivalent to it.
            startAnswer("conceptSet",id,writer);
            printConceptNode(node,writer);
            writer.closeLastTag();
        }
        else if ("rparents".equals(tag)) {
            // not supported
            printError(writer,"401",id,"Unsupported ask operation '"+tag+"'.");
        }
        else if ("rchildren".equals(tag)) {
            // not supported
            printError(writer,"401",id,"Unsupported ask operation '"+tag+"'.");
        }
        else if ("rancestors".equals(tag)) {
            // not supported
            printError(writer,"401",id,"Unsupported ask operation '"+tag+"'.");
        }
        else if ("rdescendants".equals(tag)) {
            // not supported
            printError(writer,"401",id,"Unsupported ask operation '"+tag+"'.");
        }
        else if ("instances".equals(tag)) {
            Description description=getChildElementDescription(child);
            // The query is opened before startAnswer, so a failure while opening leaves no
            // half-written individualSet element.
            Query diInstances=theReasoner.createQuery(description);
            diInstances.open();
            startAnswer("individualSet",id,writer);
            try { 
                // The buffer is fetched once; the loop reads tuples[0] again after each next(), so
                // it relies on the query refilling this same array.
                Object tuples[]=diInstances.tupleBuffer();
                while (!diInstances.afterLast()) {
                    printIndividual((Individual)tuples[0],writer);
                    diInstances.next();
                }                    
            }
            finally {
                // Closing the tag and disposing the query happen even when iteration fails,
                // keeping the XML balanced and the query released.
                writer.closeLastTag();
                diInstances.dispose();
            }
        }
        else if ("types".equals(tag)) {
            // not supported
            printError(writer,"401",id,"Unsupported ask operation '"+tag+"'.");
        }
        else if ("instance".equals(tag)) {
            Element element=skipToNextElement(child.getFirstChild());
            if (element==null) {
                printError(writer,"400",id,"Missing individual.");
                return;
            }
            Individual individual=individual(element);

            element=getNextElement(element);
            if (element==null) {
                printError(writer,"400",id,"Missing description.");
                return;
            }
            Description description=description(element);
            // The query has no variables, so it is a yes/no check: the individual is an instance
            // exactly when the query has at least one result right after opening.
            Query diInstance=theReasoner.createQuery(new Literal[] { KAON2Manager.factory().literal(true,description,individual) },new Variable[] {});
            diInstance.open();
            printBoolean(!diInstance.afterLast(),writer,id);
            diInstance.dispose();
        }
        else if ("roleFillers".equals(tag)) {
            Element element=skipToNextElement(child.getFirstChild());
            if (element==null) {
                printError(writer,"400",id,"Missing individual.");
                return;
            }
            Individual individual=individual(element);

            element=getNextElement(element);
            if (element==null) {
                printError(writer,"400",id,"Missing role.");
                return;
            }
            ObjectProperty objectProperty=objectProperty(element);

            // The variable X takes the place of the filler, so each result tuple holds one
            // individual related to the given one through the role.
            Variable x=KAON2Manager.factory().variable("X");
            Query diRoleFillers=theReasoner.createQuery(new Literal[] { KAON2Manager.factory().literal(true,objectProperty,individual,x) },new Variable[] { x });
            diRoleFillers.open();
            startAnswer("individualSet",id,writer);
            try { 
                Object tuples[]=diRoleFillers.tupleBuffer();
                while (!diRoleFillers.afterLast()) {
                    printIndividual((Individual)tuples[0],writer);
                    diRoleFillers.next();
                }                    
            }
            finally {
                writer.closeLastTag();
                diRoleFillers.dispose();
            }
        }
        else if ("relatedIndividuals".equals(tag)) {
            Element element=skipToNextElement(child.getFirstChild());
            if (element==null) {
                printError(writer,"400",id,"Missing role.");
                return;
            }
            ObjectProperty objectProperty=objectProperty(element);
            // A query over the bare property returns pairs; the two columns of each tuple are
            // written in order inside one individualPair element.
            Query diRelatedIndividuals=theReasoner.createQuery(objectProperty);
            diRelatedIndividuals.open();
            startAnswer("individualPairSet",id,writer);
            try { 
                Object tuples[]=diRelatedIndividuals.tupleBuffer(); 
                while (!diRelatedIndividuals.afterLast()) {
                    writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang","individualPair",true);
                    printIndividual((Individual)tuples[0],writer);
                    printIndividual((Individual)tuples[1],writer);
                    writer.closeLastTag();
                    diRelatedIndividuals.next();
                }                    
            }
            finally {
                writer.closeLastTag();
                diRelatedIndividuals.dispose();                
            }
        }
        else if ("toldValues".equals(tag)) {
            Element element=skipToNextElement(child.getFirstChild());
            if (element==null) {
                printError(writer,"400",id,"Missing individual.");
                return;
            }
            Individual individual=individual(element);

            element=getNextElement(element);
            if (element==null) {
                printError(writer,"400",id,"Missing role.");
                return;
            }
            ObjectProperty objectProperty=objectProperty(element);
            writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang","valueSet",true);
            // Values come only from asserted ObjectPropertyMember axioms whose property and source
            // individual match, without reasoning; each target individual is wrapped in its own
            // ival element.
            for (ObjectPropertyMember member : theReasoner.getOntology().createAxiomRequest(ObjectPropertyMember.class).addCondition("objectProperty",objectProperty).addCondition("sourceIndividual",individual).getAll()) {
                writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang","ival",true);
                printIndividual(member.getTargetIndividual(),writer);
                writer.closeLastTag();
            }
            writer.closeLastTag();
        }
        else { // invalid ASK
            // Any tag not listed above, including a misspelled one, gets a 402 error carrying the
            // ask's id.
            printError(writer,"402",id,"Unknown ask operation '"+tag+"'.");
        }
    }
    
    /**
     * Each node becomes one synonyms element, so equivalent classes stay grouped inside the
     * conceptSet.
     */
    protected void printConceptSet(Set<SubsumptionHierarchy.Node> nodes, String id, XMLWriter writer) {
        startAnswer("conceptSet",id,writer);
        for (SubsumptionHierarchy.Node currentNode : nodes) 
            printConceptNode(currentNode,writer);
        writer.closeLastTag();
    }
    
    /**
     * Only the first child element is parsed; a missing one raises an exception that the caller
     * reports as a 400 error.
     */
    protected Description getChildElementDescription(Element element) throws KAON2Exception {
        Element actualElement=skipToNextElement(element.getFirstChild());
        if (actualElement==null) 
            throw new KAON2Exception("Missing child description.");
        return description(actualElement);
    }

    /**
     * Writes an empty true or false element; the id attribute is added only when the ask carried
     * one.
     */
    protected void printBoolean(boolean value, XMLWriter writer, String id) {
        if (value)
            writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang","true",true);
        else 
            writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang","false",true);
        if (id!=null) 
            writer.printAttributeRaw(DIG_ATTR_NS,"id",id);
        writer.closeLastTag();
    }

    /**
     * Leaves the answer tag open for the caller to fill and close; unlike printBoolean, it writes
     * the id attribute without checking it for null.
     */
    protected void startAnswer(String tag, String id, XMLWriter writer) {
        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang",tag,true);
        writer.printAttributeRaw(DIG_ATTR_NS,"id",id);
    }    
    
    /**
     * Thing is written as top, Nothing as bottom and every other class as catom named by its URI;
     * for example a node holding Thing and C yields top and a catom named C within one synonyms
     * element.
     */
    protected void printConceptNode(SubsumptionHierarchy.Node node, XMLWriter writer) {
        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang","synonyms",true);
        for (OWLClass currentClass : node.getOWLClasses()) {
            if (KAON2Manager.factory().thing().equals(currentClass)) 
                writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang","top",false);
            else if (KAON2Manager.factory().nothing().equals(currentClass)) 
                writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang","bottom",false);
            else {
                writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang","catom",false);
                writer.printAttributeRaw(DIG_ATTR_NS,"name",currentClass.getURI());
            }
            writer.closeLastTag();
        }
        writer.closeLastTag();        
    }
    
    /**
     * Writes an empty individual element whose name attribute is the individual's URI.
     */
    protected void printIndividual(Individual individual, XMLWriter writer) {
        writer.openTagIndent("http://dl.kr.org/dig/2003/02/lang","individual",false);
        writer.printAttributeRaw(DIG_ATTR_NS,"name",individual.getURI());
        writer.closeLastTag();        
    }
}
