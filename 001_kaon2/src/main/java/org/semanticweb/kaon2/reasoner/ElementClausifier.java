/*
 * Turns already-normalized OWL axioms into saturation clauses and hands each clause that is not a
 * tautology to the ClausificationListener. The axioms are property inclusions, inverses,
 * assertions, and a set of atomic descriptions joined with one complex description. Each atomic
 * description becomes a unary literal through getLiteralForDescription, which reports owl:Thing
 * and owl:Nothing with two exceptions: SkipLiteral drops that literal, and SkipClause drops the
 * whole clause. The builders catch these to choose between a shorter clause and no clause. Skolem
 * function symbols are numbered by the shared ClausificationState. The PropertyManager records
 * which property each Skolem symbol serves and which properties occur in at-most restrictions.
 */
package org.semanticweb.kaon2.reasoner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.owl.elements.DataAll;
import org.semanticweb.kaon2.api.owl.elements.DataCardinality;
import org.semanticweb.kaon2.api.owl.elements.DataHasValue;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.DataRange;
import org.semanticweb.kaon2.api.owl.elements.DataSome;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.owl.elements.ObjectAll;
import org.semanticweb.kaon2.api.owl.elements.ObjectAnd;
import org.semanticweb.kaon2.api.owl.elements.ObjectCardinality;
import org.semanticweb.kaon2.api.owl.elements.ObjectHasValue;
import org.semanticweb.kaon2.api.owl.elements.ObjectNot;
import org.semanticweb.kaon2.api.owl.elements.ObjectOneOf;
import org.semanticweb.kaon2.api.owl.elements.ObjectOr;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;
import org.semanticweb.kaon2.api.owl.elements.ObjectSome;
import org.semanticweb.kaon2.saturation.OrientedSLiteralComparator;
import org.semanticweb.kaon2.saturation.SClause;
import org.semanticweb.kaon2.saturation.SLiteral;
import org.semanticweb.kaon2.saturation.STerm;
import org.semanticweb.kaon2.saturation.SVariable;
import org.semanticweb.kaon2.saturation.Sort;
import org.semanticweb.kaon2.saturation.Substitution;
import org.semanticweb.kaon2.saturation.TermFactory;
import org.semanticweb.kaon2.saturation.owl.OWLSClauseManager;

public class ElementClausifier {
	/**
	 * The complement of rdfs:Literal, built with arity 1, is the only data range dataAll accepts;
	 * a DataAll over it forbids any value for the property.
	 */
	protected static final DataRange NOT_RDFS_LITERAL=KAON2Manager.factory().dataNot(KAON2Manager.factory().rdfsLiteral(1));
	
	/**
	 * Thrown when a literal can never be true in the clause (owl:Nothing, or the negation of
	 * owl:Thing), so the clause is built without it.
	 */
	protected static class SkipLiteral extends Exception {
	}
	/**
	 * Thrown when a literal is always true (owl:Thing, or the negation of owl:Nothing), so the
	 * clause would be a tautology and is not built at all.
	 */
	protected static class SkipClause extends Exception {
	}
	
	/**
	 * Collaborators shared with the rest of the reasoner; the listener receives every clause that
	 * passes consumeClause.
	 */
	protected final TermFactory m_termFactory;
	protected final OWLSClauseManager m_owlClauseManager;
	protected final PropertyManager m_propertyManager;
	protected final ClausificationState m_clausificationState;
	protected final ClausificationListener m_clausificationListener;
	
	public ElementClausifier(TermFactory termFactory,OWLSClauseManager owlClauseManager,PropertyManager propertyManager,ClausificationState clausificationState,ClausificationListener clausificationListener) {
		m_termFactory=termFactory;
		m_owlClauseManager=owlClauseManager;
		m_propertyManager=propertyManager;
		m_clausificationState=clausificationState;
		m_clausificationListener=clausificationListener;
	}
	/**
	 * Emits the type 2 clause not sub(x,y) or super(x,y), with x and y as variables 0 and 1.
	 */
	public void clausifyInclusion(ObjectProperty subproperty,ObjectProperty superproperty) {
		int lowerPredicate=m_termFactory.getSymbolID(Sort.SORT_PREDICATE,0,subproperty,2);
		int upperPredicate=m_termFactory.getSymbolID(Sort.SORT_PREDICATE,0,superproperty,2);
		SVariable x=m_termFactory.getVariable(0);
		SVariable y=m_termFactory.getVariable(1);
		SLiteral lower=m_termFactory.getLiteral(false,m_termFactory.getFunctionalTerm(false,lowerPredicate,x,y));

		SLiteral upper=m_termFactory.getLiteral(true,m_termFactory.getFunctionalTerm(false,upperPredicate,x,y));
		consumeClause(m_owlClauseManager.createType2SClause(SClause.NO_PREMISES,lower,upper,false));
	}
	/**
	 * Same clause shape and type as the object-property overload, but over data-property
	 * predicates.
	 */
	public void clausifyInclusion(DataProperty subproperty,DataProperty superproperty) {
		int lowerPredicate=m_termFactory.getSymbolID(Sort.SORT_PREDICATE,0,subproperty,2);
		int upperPredicate=m_termFactory.getSymbolID(Sort.SORT_PREDICATE,0,superproperty,2);
		SVariable x=m_termFactory.getVariable(0);
		SVariable y=m_termFactory.getVariable(1);
		SLiteral lower=m_termFactory.getLiteral(false,m_termFactory.getFunctionalTerm(false,lowerPredicate,x,y));

		SLiteral upper=m_termFactory.getLiteral(true,m_termFactory.getFunctionalTerm(false,upperPredicate,x,y));
		consumeClause(m_owlClauseManager.createType2SClause(SClause.NO_PREMISES,lower,upper,false));
	}
	/**
	 * The arguments of the second literal are swapped, so not P(x,y) or Q(y,x) is emitted as a
	 * type 1 clause.
	 */
	public void clausifyInverseProperties(ObjectProperty property,ObjectProperty inverseProperty) {
		int propertyPredicate=m_termFactory.getSymbolID(Sort.SORT_PREDICATE,0,property,2);
		int inversePropertyPredicate=m_termFactory.getSymbolID(Sort.SORT_PREDICATE,0,inverseProperty,2);
		SVariable x=m_termFactory.getVariable(0);
		SVariable y=m_termFactory.getVariable(1);
		SLiteral lower=m_termFactory.getLiteral(false,m_termFactory.getFunctionalTerm(false,propertyPredicate,x,y));
		SLiteral upper=m_termFactory.getLiteral(true,m_termFactory.getFunctionalTerm(false,inversePropertyPredicate,y,x));
		consumeClause(m_owlClauseManager.createType1SClause(SClause.NO_PREMISES,lower,upper,false));
	}
	/**
	 * The individual becomes a constant, and the clause is the unit C(a). A description that is
	 * not a class or a negated class makes getLiteralForDescription throw
	 * IllegalArgumentException.
	 */
	public void clausifyMembership(Description description,Individual individual) throws KAON2Exception {
		STerm constant=m_termFactory.getConstant(Sort.SORT_ABSTRACT_DOMAIN,1,individual);
		try {
			consumeClause(m_owlClauseManager.createType8SClause(SClause.NO_PREMISES,literals(getLiteralForDescription(description,constant)),false));
		}
		catch (ElementClausifier.SkipLiteral e) {
			// Asserting owl:Nothing, or the negation of owl:Thing, yields the empty clause, so the
			// input has no model.
			consumeClause(m_owlClauseManager.createType56SClause(SClause.NO_PREMISES,SLiteral.NO_LITERALS,false));
		}
		catch (ElementClausifier.SkipClause e) { 
			// nothing to do
		}
	}
	public void clausifyMembership(ObjectProperty objectProperty,Individual individual1,Individual individual2) {
		STerm constant1=m_termFactory.getConstant(Sort.SORT_ABSTRACT_DOMAIN,1,individual1);
		STerm constant2=m_termFactory.getConstant(Sort.SORT_ABSTRACT_DOMAIN,1,individual2);
		// The predicate is looked up directly from the property object with this overload rather
		// than through getSymbolID.
		STerm atom=m_termFactory.getFunctionalTerm(Sort.SORT_PREDICATE,0,objectProperty,constant1,constant2);
		consumeClause(m_owlClauseManager.createType8SClause(SClause.NO_PREMISES,literals(m_termFactory.getLiteral(true,atom)),false));
	}
	public void clausifyMembership(DataProperty dataProperty,Individual individual,Object value) {
		STerm constant1=m_termFactory.getConstant(Sort.SORT_ABSTRACT_DOMAIN,1,individual);
		// The data value becomes a constant of the concrete-domain sort, while the individual
		// stays in the abstract domain.
		STerm constant2=m_termFactory.getConstant(Sort.SORT_CONCRETE_DOMAIN,1,value);
		STerm atom=m_termFactory.getFunctionalTerm(Sort.SORT_PREDICATE,0,dataProperty,constant1,constant2);
		consumeClause(m_owlClauseManager.createType8SClause(SClause.NO_PREMISES,literals(m_termFactory.getLiteral(true,atom)),false));
	}
	public void clausifyIndividualInEquality(boolean positive,Individual individual1,Individual individual2) {
		STerm constant1=m_termFactory.getConstant(Sort.SORT_ABSTRACT_DOMAIN,1,individual1);
		STerm constant2=m_termFactory.getConstant(Sort.SORT_ABSTRACT_DOMAIN,1,individual2);
		// positive true gives the unit clause a=b; false gives a≠b.
		consumeClause(m_owlClauseManager.createType8SClause(SClause.NO_PREMISES,literals(m_termFactory.getLiteral(positive,constant1,constant2)),false));
	}
	/**
	 * Each element of atomicDescriptors becomes one literal on variable 0. When universal is not
	 * null, the dispatch below adds the literals and clauses for that single complex description.
	 * Unsupported and ill-formed forms throw KAON2Exception.
	 */
	public void clausifyUniversalDescription(Set<Description> atomicDescriptors,Description universal) throws KAON2Exception {
		if (universal==null) {
			// type 5 or 6 clause
			try {
				SVariable x=m_termFactory.getVariable(0);
				List<SLiteral> body=new ArrayList<SLiteral>();
				body.clear();
				createLiteralsForDescriptions(atomicDescriptors,x,body);
				// The literals are ordered with OrientedSLiteralComparator before the clause is
				// built, as in the other builders.
				OrientedSLiteralComparator.sortLiterals(body);
				consumeClause(m_owlClauseManager.createType56SClause(SClause.NO_PREMISES,body,false));
			}
			catch (SkipClause endEarly) {
				// nothing to do
			}
		}
		else {
			if (universal instanceof ObjectAnd)
				throw new KAON2Exception("Invalid structural transformation: the main description is [and].");
			else if (universal instanceof ObjectOr)
				throw new KAON2Exception("Invalid structural transformation: the main description is [or].");
			else if (universal instanceof ObjectOneOf)
				throw new KAON2Exception("Nominals are not supported yet.");
			else if (universal instanceof ObjectHasValue)
				throw new KAON2Exception("ObjectHasVlaue is not supported yet, since nominals are not supported.");
			else if (universal instanceof ObjectSome)
				objectSome(atomicDescriptors,(ObjectSome)universal);
			else if (universal instanceof ObjectAll)
				objectAll(atomicDescriptors,(ObjectAll)universal);
			else if (universal instanceof ObjectCardinality) {
				ObjectCardinality objectCardinality=(ObjectCardinality)universal;
				// Only simple properties may carry real number restrictions. A finite maximum
				// above 0 or a minimum above 1 is rejected on a non-simple property. For example,
				// >=1 R and <=0 R pass, but >=2 R fails.
				if (!m_propertyManager.isSimple(objectCardinality.getObjectProperty()) && ((objectCardinality.getMaximumCardinality()!=Integer.MAX_VALUE && objectCardinality.getMaximumCardinality()>0) || objectCardinality.getMinimumCardinality()>1))
					throw new KAON2Exception("Property '"+objectCardinality.getObjectProperty().getURI()+"' cannot be used in number restrictions because it is not simple.");
				// A minimum of 0 adds nothing. For an exact cardinality, such as min 2 and max 2,
				// both this branch and the maximum branch run.
				if (objectCardinality.getMinimumCardinality()!=0) {
					if (objectCardinality.getMinimumCardinality()<0)
						throw new KAON2Exception("Minimum cardinality cannot be negative.");
					minimumCardinality(atomicDescriptors,objectCardinality);
				}
				// Integer.MAX_VALUE stands for an unbounded maximum.
				if (objectCardinality.getMaximumCardinality()!=Integer.MAX_VALUE) {
					if (objectCardinality.getMaximumCardinality()<0)
						throw new KAON2Exception("Maximum cardinality cannot be negative.");
					maximumCardinalityAsType7(atomicDescriptors,objectCardinality);
				}
			}
			else if (universal instanceof DataHasValue)
				throw new KAON2Exception("DataHasVlaue is not supported yet, since nominals are not supported.");
			else if (universal instanceof DataSome)
				throw new KAON2Exception("Concrete domain is not supported yet.");
			else if (universal instanceof DataAll)
				dataAll(atomicDescriptors,(DataAll)universal);
			else if (universal instanceof DataCardinality)
				throw new KAON2Exception("Concrete domain is not supported yet.");
			else
				throw new KAON2Exception("Unknown description type '"+universal.toString()+"'.");
		}
	}
	/**
	 * For some R.C, x gets a Skolem successor f(x). Two clauses are emitted: the body literals
	 * with C(f(x)) as a type 5/6 clause, and the body literals with R(x,f(x)) as a type 3 clause.
	 */
	protected void objectSome(Set<Description> atomicDescriptors,ObjectSome objectSome) throws KAON2Exception {
		try {
			SVariable x=m_termFactory.getVariable(0);
			List<SLiteral> bodyAtoms=new ArrayList<SLiteral>();
			createLiteralsForDescriptions(atomicDescriptors,x,bodyAtoms);
			try {
				int symbolName;
				// A functional property gets one function symbol per property from the state, so
				// every existential on it shares the same successor term. Other properties get a
				// fresh symbol each time.
				if (m_propertyManager.propertyFunctional(objectSome.getObjectProperty()))
					symbolName=m_clausificationState.getFunctionSymbolNameForFunctionalProperty(objectSome.getObjectProperty());
				else
					symbolName=m_clausificationState.getNextSkolemFunctionSymbolName();
				int symbolID=skolemFunctionSymbolID(symbolName,false);
				// Records which property this Skolem symbol was made for.
				m_propertyManager.setDesignatedObjectProperty(symbolID,objectSome.getObjectProperty());
				STerm fx=m_termFactory.getFunctionalTerm(false,symbolID,x);
				
				SLiteral headAtom1;
				try {
					headAtom1=getLiteralForDescription(objectSome.getDescription(),fx);
					bodyAtoms.add(headAtom1);
					OrientedSLiteralComparator.sortLiterals(bodyAtoms);
					consumeClause(m_owlClauseManager.createType56SClause(SClause.NO_PREMISES,bodyAtoms,false));
				}
				catch (SkipClause skipClause) {
					headAtom1=null;
					bodyAtoms.add(0,headAtom1);
				}
				STerm yterm;
				// Whether f(x) is used as is or passed through convertToSubstitutionPosition
				// depends only on hasSuperProperty; minimumCardinality follows the same rule.
				if (m_propertyManager.hasSuperProperty(objectSome.getObjectProperty())) 
					yterm=fx;
				else
					yterm=m_termFactory.convertToSubstitutionPosition(fx);
				STerm atom2F=m_termFactory.getFunctionalTerm(Sort.SORT_PREDICATE,0,objectSome.getObjectProperty(),x,yterm);
				SLiteral headAtom2=m_termFactory.getLiteral(true,atom2F);
				bodyAtoms.set(0,headAtom2);
				consumeClause(m_owlClauseManager.createType3SClause(SClause.NO_PREMISES,bodyAtoms,false));
			}
			catch (SkipLiteral skipLiteral) { 
				consumeClause(m_owlClauseManager.createType56SClause(SClause.NO_PREMISES,bodyAtoms,false));
			}
		}
		catch (SkipClause skipClause) { 
			// nothing to do
		}
	}
	/**
	 * For all R.C, builds one type 7 clause: the body literals on x, not R(x,y), and C(y). The
	 * query literals and the update literals (C(y)) are also passed separately, with the R term's
	 * precedence index and a count of 1.
	 */
	protected void objectAll(Set<Description> atomicDescriptors,ObjectAll objectAll) throws KAON2Exception {
		try {
			SVariable x=m_termFactory.getVariable(0);
			List<SLiteral> queryLiterals=new ArrayList<SLiteral>();
			createLiteralsForDescriptions(atomicDescriptors,x,queryLiterals);
			OrientedSLiteralComparator.sortLiterals(queryLiterals);
			SVariable y=m_termFactory.getVariable(1);
			List<SLiteral> updateLiterals;
			try {
				SLiteral updateLiteral=getLiteralForDescription(objectAll.getDescription(),y);
				updateLiterals=literals(updateLiteral);
			}
			catch (SkipLiteral skipLiteral) {
				updateLiterals=SLiteral.NO_LITERALS;
			}
			List<SLiteral> bodyAtoms=new ArrayList<SLiteral>();
			for (int i=0;i<queryLiterals.size();i++) 
				bodyAtoms.add(queryLiterals.get(i));
			STerm yterm=m_termFactory.getFunctionalTerm(Sort.SORT_PREDICATE,0,objectAll.getObjectProperty(),x,y);
			bodyAtoms.add(m_termFactory.getLiteral(false,yterm));
			if (updateLiterals.size()>0)
				bodyAtoms.add(updateLiterals.get(0));
			consumeClause(m_owlClauseManager.createType7SClause(SClause.NO_PREMISES,bodyAtoms,yterm.getPrecedenceIndex(),queryLiterals,updateLiterals,1,false));
		}
		catch (SkipClause skipClause) { 
			// nothing to do
		}
	}
	/**
	 * For >=n R.C, makes n Skolem terms f1(x)..fn(x). For each term it emits R(x,fi(x)) as a type
	 * 3 clause and C(fi(x)) as a type 5/6 clause, then emits fi(x)≠fj(x) for every pair. For
	 * example, n=3 gives 3 R clauses, up to 3 C clauses and 3 inequality clauses.
	 */
	protected void minimumCardinality(Set<Description> atomicDescriptors,ObjectCardinality objectCardinality) throws KAON2Exception {
		try {
			SVariable x=m_termFactory.getVariable(0);
			List<SLiteral> queryLiterals=new ArrayList<SLiteral>();
			createLiteralsForDescriptions(atomicDescriptors,x,queryLiterals);
			OrientedSLiteralComparator.sortLiterals(queryLiterals);
			if (KAON2Manager.factory().nothing().equals(objectCardinality.getDescription()))
				// >=n R.OWLNothing is unsatisfiable
				consumeClause(m_owlClauseManager.createType56SClause(SClause.NO_PREMISES,queryLiterals,false));
			else {
				// functional properties with minimum cardinality 1 reuse the property's function symbol
				boolean shortcut=(m_propertyManager.propertyFunctional(objectCardinality.getObjectProperty()) && objectCardinality.getMinimumCardinality()==1);

				// Slot 0 is a placeholder that each step overwrites with its own literal; the rest
				// of the list stays the shared body literals.
				queryLiterals.add(0,null);
				int propertyPredicate=m_termFactory.getSymbolID(Sort.SORT_PREDICATE,0,objectCardinality.getObjectProperty(),2);
				// With the shortcut, n is 1, so the array holds one term and no inequality clauses
				// follow.
				STerm[] f=new STerm[objectCardinality.getMinimumCardinality()];
				for (int i=0;i<objectCardinality.getMinimumCardinality();i++) {
					int symbolName;
					if (shortcut)
						symbolName=m_clausificationState.getFunctionSymbolNameForFunctionalProperty(objectCardinality.getObjectProperty());
					else 
						symbolName=m_clausificationState.getNextSkolemFunctionSymbolName();

					int symbolID=skolemFunctionSymbolID(symbolName,false);
					m_propertyManager.setDesignatedObjectProperty(symbolID,objectCardinality.getObjectProperty());
					f[i]=m_termFactory.getFunctionalTerm(false,symbolID,x);
				
					STerm yterm;
					if (m_propertyManager.hasSuperProperty(objectCardinality.getObjectProperty())) 
						yterm=f[i];
					else
						yterm=m_termFactory.convertToSubstitutionPosition(f[i]);
					STerm propertyAtom=m_termFactory.getFunctionalTerm(false,propertyPredicate,x,yterm);
					queryLiterals.set(0,m_termFactory.getLiteral(true,propertyAtom));
					consumeClause(m_owlClauseManager.createType3SClause(SClause.NO_PREMISES,queryLiterals,false));

					try {
						queryLiterals.set(0,getLiteralForDescription(objectCardinality.getDescription(),f[i]));
						consumeClause(m_owlClauseManager.createType56SClause(SClause.NO_PREMISES,queryLiterals,false));
					}
					catch (SkipLiteral skipLiteral) {
						// C is owl:Nothing, so the placeholder is removed to emit the body-only
						// clause. It is then restored so that later set(0) calls do not overwrite
						// a body literal.
						queryLiterals.remove(0);
						consumeClause(m_owlClauseManager.createType56SClause(SClause.NO_PREMISES,queryLiterals,false));
						queryLiterals.add(0,null);
					}
					catch (SkipClause skipClause) { 
						// nothing to do
					}
				}
				// Emits one clause per unordered pair: n(n-1)/2 clauses, none for n=1.
				for (int i=0;i<objectCardinality.getMinimumCardinality();i++)
					for (int j=i+1;j<objectCardinality.getMinimumCardinality();j++) {
						SLiteral atom=m_termFactory.getLiteral(false,f[i],f[j]);
						queryLiterals.set(0,atom);
						consumeClause(m_owlClauseManager.createType56SClause(SClause.NO_PREMISES,queryLiterals,false));
					}
			}
		}
		catch (SkipClause skipClause) { 
			// nothing to do
		}
	}
	/**
	 * For <=n R.C, uses n+1 variables z1..z(n+1) (variable indices 1..n+1). The type 7 clause
	 * holds the body literals, not R(x,zi) for each i, the complement of C on each zi, and zi=zj
	 * for every pair. For example, n=1 gives not R(x,z1), not R(x,z2), two complement literals and
	 * z1=z2.
	 */
	protected void maximumCardinalityAsType7(Set<Description> atomicDescriptors,ObjectCardinality objectCardinality) throws KAON2Exception {
		// A maximum of 0 is not flagged as an at-most restriction. It is built like all R with the
		// complement of C, using a single variable.
		if (objectCardinality.getMaximumCardinality()>0) {
			m_clausificationState.atMostRestrictionsFound();
			m_propertyManager.setOccursInAtMost(objectCardinality.getObjectProperty());
		}
		try {
			SVariable x=m_termFactory.getVariable(0);
			List<SLiteral> queryLiterals=new ArrayList<SLiteral>();
			createLiteralsForDescriptions(atomicDescriptors,x,queryLiterals);
			OrientedSLiteralComparator.sortLiterals(queryLiterals);
			SVariable y=m_termFactory.getVariable(1);
			List<SLiteral> updateLiterals;
			try {
				// If C is owl:Nothing, its complement is always true and SkipClause drops the
				// whole restriction. If C is owl:Thing, the complement is dropped and no update
				// literals remain.
				SLiteral updateLiteral=getLiteralForDescription(objectCardinality.getDescription().getComplementNNF(),y);
				updateLiterals=literals(updateLiteral);
			}
			catch (SkipLiteral skipLiteral) {
				updateLiterals=SLiteral.NO_LITERALS;
			}
			List<SLiteral> bodyAtoms=new ArrayList<SLiteral>();
			for (int i=0;i<queryLiterals.size();i++) 
				bodyAtoms.add(queryLiterals.get(i));
			int property=m_termFactory.getSymbolID(Sort.SORT_PREDICATE,0,objectCardinality.getObjectProperty(),2);
			// One more successor than allowed; the equalities below force two of them to coincide.
			int count=objectCardinality.getMaximumCardinality()+1;
			STerm[] zs=new STerm[count];
			for (int i=0;i<count;i++) {
				zs[i]=m_termFactory.getVariable(i+1);
				STerm yterm=m_termFactory.getFunctionalTerm(false,property,x,zs[i]);
				bodyAtoms.add(m_termFactory.getLiteral(false,yterm));
			}
			if (updateLiterals.size()>0) {
				Substitution substitution=new Substitution();
				for (int i=0;i<count;i++) {
					substitution.put(y,zs[i]);
					SLiteral initialUpdate=updateLiterals.get(0);
					SLiteral update=substitution.apply(m_termFactory,initialUpdate); // here we ground y on zi, thereby obtaining m updates (rather an update with m arguments)
					bodyAtoms.add(update);
				}
			}
			// Adds count(count-1)/2 equality literals, for example 3 for n=2.
			for (int i=0;i<count;i++)
				for (int j=i+1;j<count;j++)
					bodyAtoms.add(m_termFactory.getLiteral(true,zs[i],zs[j]));

			// This passes the property's symbol ID, where objectAll passes the R term's precedence
			// index.
			consumeClause(m_owlClauseManager.createType7SClause(SClause.NO_PREMISES,bodyAtoms,property,queryLiterals,updateLiterals,count,false));
		}
		catch (SkipClause skipClause) { 
			// nothing to do
		}
	}
	/**
	 * Alternative encoding of <=n R.C with one variable y: the body literals, not R(x,y), and
	 * fi(x)=y for n fresh Skolem symbols flagged as object quantifiers. For example, n=2 gives not
	 * R(x,y) or f1(x)=y or f2(x)=y. The precedence indices of the Skolem terms are passed along,
	 * and n=0 leaves no equality literals.
	 */
	protected void maximumCardinalityAsType7a(Set<Description> atomicDescriptors,ObjectCardinality objectCardinality) throws KAON2Exception {
		m_clausificationState.atMostRestrictionsFound();
		try {
			SVariable x=m_termFactory.getVariable(0);
			List<SLiteral> queryLiterals=new ArrayList<SLiteral>();
			createLiteralsForDescriptions(atomicDescriptors,x,queryLiterals);
			OrientedSLiteralComparator.sortLiterals(queryLiterals);
			SVariable y=m_termFactory.getVariable(1);
			List<SLiteral> updateLiterals;
			try {
				SLiteral updateLiteral=getLiteralForDescription(objectCardinality.getDescription().getComplementNNF(),y);
				updateLiterals=literals(updateLiteral);
			}
			catch (SkipLiteral skipLiteral) {
				updateLiterals=SLiteral.NO_LITERALS;
			}
			List<SLiteral> bodyAtoms=new ArrayList<SLiteral>();
			for (int i=0;i<queryLiterals.size();i++) 
				bodyAtoms.add(queryLiterals.get(i));
			int property=m_termFactory.getSymbolID(Sort.SORT_PREDICATE,0,objectCardinality.getObjectProperty(),2);
			STerm yterm=m_termFactory.getFunctionalTerm(false,property,x,y);
			bodyAtoms.add(m_termFactory.getLiteral(false,yterm));
			int count=objectCardinality.getMaximumCardinality();
			int[] indices=new int[count];
			for (int i=0;i<count;i++) {
				int symbolID=skolemFunctionSymbolID(m_clausificationState.getNextSkolemFunctionSymbolName(),true);
				STerm fi=m_termFactory.getFunctionalTerm(false,symbolID,x);
				indices[i]=fi.getPrecedenceIndex();
				SLiteral atom=m_termFactory.getLiteral(true,fi,y);
				bodyAtoms.add(atom);
			}

			consumeClause(m_owlClauseManager.createType7aSClause(SClause.NO_PREMISES,bodyAtoms,property,queryLiterals,updateLiterals,indices,false));
		}
		catch (SkipClause skipClause) { 
			// nothing to do
		}
	}

	/**
	 * Accepts only DataAll over the complement of rdfs:Literal on exactly one property. It emits
	 * the body literals and not P(x,y) as a type 7 clause with no update literals, so x has no P
	 * value unless a body literal holds.
	 */
	protected void dataAll(Set<Description> atomicDescriptors,DataAll dataAll) throws KAON2Exception {
		if (!dataAll.getDataRange().equals(NOT_RDFS_LITERAL))
			throw new KAON2Exception("Datatypes other than 'rdfs:Literal' are not supported yet.");
		if (dataAll.getDataProperties().size()!=1)
			throw new KAON2Exception("Datatype all restrictions are supported only on one property so far.");
		try {
			SVariable x=m_termFactory.getVariable(0);
			List<SLiteral> queryLiterals=new ArrayList<SLiteral>();
			createLiteralsForDescriptions(atomicDescriptors,x,queryLiterals);
			OrientedSLiteralComparator.sortLiterals(queryLiterals);
			SVariable y=m_termFactory.getVariable(1);
			List<SLiteral> bodyAtoms=new ArrayList<SLiteral>();
			for (int i=0;i<queryLiterals.size();i++) 
				bodyAtoms.add(queryLiterals.get(i));
			STerm yterm=m_termFactory.getFunctionalTerm(Sort.SORT_PREDICATE,0,dataAll.getDataProperties().get(0),x,y);
			bodyAtoms.add(m_termFactory.getLiteral(false,yterm));
			consumeClause(m_owlClauseManager.createType7SClause(SClause.NO_PREMISES,bodyAtoms,yterm.getPrecedenceIndex(),queryLiterals,SLiteral.NO_LITERALS,1,false));
		}
		catch (SkipClause skipClause) { 
			// nothing to do
		}
	}
	
	/**
	 * Throws the unchecked IllegalArgumentException rather than KAON2Exception when given anything
	 * but a class or a negated class.
	 */
	protected Description getLiteralDescription(Description description) {
		if (isLiteral(description))
			return description;
		else
			throw new IllegalArgumentException("Internal error: description is not a literal.");
	}
	/**
	 * Only a class or the complement of a class counts; a double negation or any restriction
	 * returns false.
	 */
	protected boolean isLiteral(Description description) {
		if (description instanceof OWLClass)
			return true;
		else if (description instanceof ObjectNot) {
			ObjectNot objectComplement=(ObjectNot)description;
			if (objectComplement.getDescription() instanceof OWLClass)
				return true;
			else
				return false;
		}
		else
			return false;
	}
	/**
	 * Appends one literal per description in the collection's iteration order, skipping any that
	 * raise SkipLiteral. SkipClause propagates, and the list may already be partly filled when it
	 * does.
	 */
	protected void createLiteralsForDescriptions(Collection<Description> atomicDescriptors,STerm x,List<SLiteral> literals) throws SkipClause {
		Iterator<Description> iterator=atomicDescriptors.iterator();
		while (iterator.hasNext()) {
			Description atomicDescription=iterator.next();
			try {
				SLiteral literal=getLiteralForDescription(atomicDescription,x);
				literals.add(literal);
			}
			catch (SkipLiteral skipLiteral) { 
				// nothing to do
			}
		}
	}
	/**
	 * owl:Nothing throws SkipLiteral and its negation throws SkipClause. owl:Thing throws
	 * SkipClause and its negation throws SkipLiteral. Any other class gives the unary atom on
	 * argument, with the given sign.
	 */
	protected SLiteral getLiteralForDescription(Description description,STerm argument) throws SkipLiteral, SkipClause {
		Description literalDescription=getLiteralDescription(description);
		boolean positive;
		OWLClass atomicConcept;
		if (literalDescription instanceof ObjectNot) {
			positive=false;
			atomicConcept=(OWLClass)((ObjectNot)literalDescription).getDescription();
		}
		else {
			positive=true;
			atomicConcept=(OWLClass)literalDescription;
		}
		if (KAON2Manager.factory().nothing().equals(atomicConcept)) {
			if (positive)
				throw new SkipLiteral();
			else
				throw new SkipClause();
		}
		if (KAON2Manager.factory().thing().equals(atomicConcept)) {
			if (positive)
				throw new SkipClause();
			else
				throw new SkipLiteral();
		}
		STerm atom=m_termFactory.getFunctionalTerm(Sort.SORT_PREDICATE,0,atomicConcept,argument);
		return (m_termFactory.getLiteral(positive,atom));
	}
	/**
	 * True for owl:Thing itself or the complement of owl:Nothing.
	 */
	protected boolean isOWLThing(Description description) {
		if (KAON2Manager.factory().thing().equals(description))
			return true;
		else if (description instanceof ObjectNot)
			if (KAON2Manager.factory().nothing().equals((((ObjectNot)description).getDescription())))
				return true;
		return false;
	}
	/**
	 * True for owl:Nothing itself or the complement of owl:Thing.
	 */
	protected boolean isOWLNothing(Description description) {
		if (KAON2Manager.factory().nothing().equals(description))
			return true;
		else if (description instanceof ObjectNot)
			if (KAON2Manager.factory().thing().equals((((ObjectNot)description).getDescription())))
				return true;
		return false;
	}
	protected List<SLiteral> literals(SLiteral literal) {
		// The list is immutable, so callers may only read it.
		return Collections.singletonList(literal);
	}
	protected void consumeClause(SClause clause) {
		// Every clause built here goes through this check, so tautologies never reach the
		// listener.
		if (!clause.isTautology()) 
			m_clausificationListener.processClause(clause);
	}
	protected int skolemFunctionSymbolID(int skolemFunctionName,boolean designatesObjectQuantor) {
		// The symbol is named "f" plus the number, with arity 1; for example, number 7 gives "f7".
		// The second argument is 3 when the symbol designates an object quantifier and 2
		// otherwise. The same number always maps to the same symbol, which the functional-property
		// reuse relies on.
		return m_termFactory.getSymbolID(Sort.SORT_ABSTRACT_DOMAIN,designatesObjectQuantor ? 3 : 2,"f"+skolemFunctionName,1);
	}
}
