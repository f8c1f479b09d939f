package org.semanticweb.kaon2.reasoner;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.owl.elements.ObjectAll;
import org.semanticweb.kaon2.api.owl.elements.ObjectAnd;
import org.semanticweb.kaon2.api.owl.elements.ObjectCardinality;
import org.semanticweb.kaon2.api.owl.elements.ObjectNot;
import org.semanticweb.kaon2.api.owl.elements.ObjectOr;
import org.semanticweb.kaon2.api.owl.elements.ObjectSome;

/**
 * Performs the structural transformation of descriptions in negation normal form.  Each universally valid
 * description is split into parts, each of which consists of literals (classes or their negations) and at most one
 * main description, whose filler is a literal as well.  The complex descriptions that do not fit into this form are
 * replaced by new classes, whose definitions are transformed in turn.  The result is a list containing the marked
 * axioms, the parts (<code>DescriptionAndLiterals</code>) and the memberships (<code>DescriptionAndIndividual</code>)
 * in the order in which they were produced.
 */
public class StructuralTransformation {

	/**
	 * The description <code>L_1 or ... or L_n or D</code>, where <code>L_i</code> are literals and <code>D</code>
	 * is the main description (or <code>null</code>).
	 */
	static class DescriptionAndLiterals {
		Set<Description> m_simpleConceptsInX;
		Description m_mainDescription;

		DescriptionAndLiterals(Set<Description> simpleConceptsInX,Description mainDescription) {
			m_simpleConceptsInX=simpleConceptsInX;
			m_mainDescription=mainDescription;
		}
	}

	/**
	 * The membership of an individual in a literal description.
	 */
	static class DescriptionAndIndividual {
		Description m_description;
		Individual m_individual;

		DescriptionAndIndividual(Description description,Individual individual) {
			m_description=description;
			m_individual=individual;
		}
	}

	protected final DescriptionManager m_descriptionManager;
	protected final PropertyManager m_propertyManager;
	protected final Set<Description> m_conceptsOccuringMoreThanOnce;
	protected final List<Object> m_objects;

	public StructuralTransformation(DescriptionManager descriptionManager,PropertyManager propertyManager,Set<Description> conceptsOccuringMoreThanOnce) {
		m_descriptionManager=descriptionManager;
		m_propertyManager=propertyManager;
		m_conceptsOccuringMoreThanOnce=conceptsOccuringMoreThanOnce;
		m_objects=new ArrayList<Object>();
	}

	/**
	 * Records the axiom whose descriptions are transformed next.
	 */
	public void markAxiom(Axiom axiom) {
		m_objects.add(axiom);
	}

	/**
	 * Transforms a description in negation normal form that holds for all objects.
	 */
	public void clausifyUniversalDescription(Description description) throws KAON2Exception {
		clausify(description,null);
	}

	/**
	 * Transforms the membership of the individual in the description.
	 */
	public void clausifyMembership(Description description,Individual individual) throws KAON2Exception {
		if (!isLiteral(description)) {
			description=description.getNNF().getSimplified();
			if (!isLiteral(description))
				description=m_descriptionManager.getAlphaForPositivePolarity(description);
		}
		m_objects.add(new DescriptionAndIndividual(description,individual));
	}

	/**
	 * Transforms the definitions of the classes introduced so far.
	 */
	public void flushNewDefinitions() throws KAON2Exception {
		while (true) {
			if (m_descriptionManager.hasDescriptionWithNewDefinition()) {
				Description description=m_descriptionManager.getNextDesriptionWithNewDefinition();
				Description notAlpha=m_descriptionManager.getAlphaForPositivePolarity(description).getComplementNNF();
				if (description instanceof ObjectAnd) {
					for (Description conjunct : ((ObjectAnd)description).getDescriptions())
						clausify(KAON2Manager.factory().objectOr(notAlpha,conjunct),conjunct);
				}
				else
					clausify(KAON2Manager.factory().objectOr(notAlpha,description),description);
			}
			else if (m_descriptionManager.hasNewUniversalDefinitions())
				clausify(m_descriptionManager.getNewUniversalDefinitions().getNNF().getSimplified(),null);
			else
				break;
		}
	}

	public Iterable<Object> getObjects() {
		return m_objects;
	}

	public void clear() {
		m_objects.clear();
	}

	/**
	 * Transforms the description; <code>definedDescription</code>, if not <code>null</code>, is the description
	 * being defined, which must not be replaced by its own new class.
	 */
	protected void clausify(Description description,Description definedDescription) throws KAON2Exception {
		if (description instanceof ObjectAnd) {
			for (Description conjunct : ((ObjectAnd)description).getDescriptions())
				clausify(conjunct,definedDescription);
			return;
		}
		Set<Description> literals=new LinkedHashSet<Description>();
		List<Description> complexDisjuncts=new ArrayList<Description>();
		collectDisjuncts(description,literals,complexDisjuncts);
		Description mainDescription=null;
		if (definedDescription!=null && complexDisjuncts.remove(definedDescription))
			mainDescription=definedDescription;
		for (Description disjunct : complexDisjuncts) {
			if (mainDescription==null && !(disjunct instanceof ObjectAnd) && !m_conceptsOccuringMoreThanOnce.contains(disjunct))
				mainDescription=disjunct;
			else
				literals.add(m_descriptionManager.getAlphaForPositivePolarity(disjunct));
		}
		addDescriptionAndLiterals(literals,mainDescription);
	}

	protected void collectDisjuncts(Description description,Set<Description> literals,List<Description> complexDisjuncts) {
		if (description instanceof ObjectOr) {
			for (Description disjunct : ((ObjectOr)description).getDescriptions())
				collectDisjuncts(disjunct,literals,complexDisjuncts);
		}
		else if (isLiteral(description))
			literals.add(description);
		else
			complexDisjuncts.add(description);
	}

	/**
	 * Adds the part with the given literals and main description, replacing complex fillers of the main description
	 * by new classes.
	 */
	protected void addDescriptionAndLiterals(Set<Description> literals,Description mainDescription) {
		if (mainDescription instanceof ObjectSome) {
			ObjectSome objectSome=(ObjectSome)mainDescription;
			if (!isLiteral(objectSome.getDescription()))
				mainDescription=KAON2Manager.factory().objectSome(objectSome.getObjectProperty(),m_descriptionManager.getAlphaForPositivePolarity(objectSome.getDescription()));
		}
		else if (mainDescription instanceof ObjectAll) {
			ObjectAll objectAll=(ObjectAll)mainDescription;
			if (!isLiteral(objectAll.getDescription()))
				mainDescription=KAON2Manager.factory().objectAll(objectAll.getObjectProperty(),m_descriptionManager.getAlphaForPositivePolarity(objectAll.getDescription()));
		}
		else if (mainDescription instanceof ObjectCardinality) {
			ObjectCardinality objectCardinality=(ObjectCardinality)mainDescription;
			Description filler=objectCardinality.getDescription();
			if (!isLiteral(filler)) {
				// the filler occurs positively in the at-least part and negatively in the at-most part
				if (objectCardinality.getMinimumCardinality()>0)
					m_objects.add(new DescriptionAndLiterals(literals,KAON2Manager.factory().objectCardinality(objectCardinality.getMinimumCardinality(),Integer.MAX_VALUE,objectCardinality.getObjectProperty(),m_descriptionManager.getAlphaForPositivePolarity(filler))));
				if (objectCardinality.getMaximumCardinality()!=Integer.MAX_VALUE)
					m_objects.add(new DescriptionAndLiterals(literals,KAON2Manager.factory().objectCardinality(0,objectCardinality.getMaximumCardinality(),objectCardinality.getObjectProperty(),m_descriptionManager.getClassForNegativePolarity(filler))));
				return;
			}
		}
		m_objects.add(new DescriptionAndLiterals(literals,mainDescription));
	}

	protected static boolean isLiteral(Description description) {
		return description instanceof OWLClass || (description instanceof ObjectNot && ((ObjectNot)description).getDescription() instanceof OWLClass);
	}
}
