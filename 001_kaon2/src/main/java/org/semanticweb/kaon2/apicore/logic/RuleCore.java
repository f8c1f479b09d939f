package org.semanticweb.kaon2.apicore.logic;

import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.NonOWLPredicate;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.apicore.Internable;
import org.semanticweb.kaon2.apicore.owl.elements.DescriptionCore;
import org.semanticweb.kaon2.apicore.owl.elements.OWLClassCore;

/**
 * Represents a rule.
 */
public class RuleCore extends FormulaCore implements Rule {
	/**
	 * Defines the unique stream ID.
	 */
	private static final long serialVersionUID = -1415850317492084174L;

	public static final Map<Variable,Term> EMPTY_SUBSTITUTION=Collections.emptyMap();

	protected final static Rule.SubsumptionResult NO_SUBSUMPTION_RESULT=new Rule.SubsumptionResult(Rule.SubsumptionType.NO_SUBSUMPTION,EMPTY_SUBSTITUTION,false);

    /**
     * The head formulae of this rule.
     */
    protected final Formula[] m_head;

    /**
     * Says whether this rule is conjunctive in the head, false if the rule is disjunctive.
     */
    protected final boolean m_isHeadConjunctive;

    /**
     * The body formulae of this rule.
     */
    protected final Formula[] m_body;

	/**
	 * A map that maps each predicate occuring in the head of the rule to the respective literals.
	 */
	protected transient Map<Predicate,RuleCore.LiteralIndexNode> m_headIndex;

	/**
	 * A map that maps each predicate occuring in the body of the rule to the respective literals.
	 */
	protected transient Map<Predicate,RuleCore.LiteralIndexNode> m_bodyIndex;

	protected static class LiteralIndexNode {
		protected final Literal m_literal;
		protected final LiteralIndexNode m_next;
		protected boolean m_matched;

		public LiteralIndexNode(Literal literal,LiteralIndexNode next) {
			m_literal=literal;
			m_next=next;
			m_matched=false;
		}
	}

    /**
     * Constructs a new rule.
     *
     * @param axiomID the ID of the axiom to which this formula belongs, or <code>null</code> if this formula
     *                is not a part of any axiom
     * @param head the head for this rule
     * @param isHeadConjunctive specifies whether the head is conjunctive (false means that it is disjunctive)
     * @param body the body for this rule
     */
    protected RuleCore(Object axiomID,Formula[] head,boolean isHeadConjunctive,Formula[] body) {
        super(axiomID);
        m_head=head;
        m_isHeadConjunctive=(m_head.length<=1) || isHeadConjunctive;
        m_body=body;
    }

	public Set<Variable> getFreeVariables() {
		return Collections.emptySet();
	}

	public boolean isGround() {
		for (Formula f : m_head)
			if (!f.isGround())
				return false;
		for (Formula f : m_body)
			if (!f.isGround())
				return false;
		return true;
	}

    public Formula[] getHeadFormulae() {
        return m_head.clone();
    }

    public int getHeadLength() {
        return m_head.length;
    }

    public Formula getHeadFormula(int index) {
        return m_head[index];
    }

    public Literal getHeadLiteral(int index) {
        if (m_head[index] instanceof Literal)
            return (Literal)m_head[index];
        else
            return null;
    }

    public boolean isHeadConjunctive() {
        return m_isHeadConjunctive;
    }

    public Formula[] getBodyFormulae() {
        return m_body.clone();
    }

    public int getBodyLength() {
        return m_body.length;
    }

    public Formula getBodyFormula(int index) {
        return m_body[index];
    }

    public Literal getBodyLiteral(int index) {
        if (m_body[index] instanceof Literal)
            return (Literal)m_body[index];
        else
            return null;
    }

	public Set<Variable> getBoundVariables() {
		Set<Variable> result=new HashSet<Variable>();
        for (Formula f : m_head)
			result.addAll(f.getFreeVariables());
        for (Formula f : m_body)
			result.addAll(f.getFreeVariables());
		return result;
	}

    public Rule replaceHeadOrBody(Formula[] head,Formula[] body) {
        if (head==null && body==null) return this;
        head=head==null ? m_head : head;
        body=body==null ? m_body : body;
        return create(m_axiomID,head,m_isHeadConjunctive,body);
    }

    public Rule replaceHeadOrBody(List<? extends Formula> head,List<? extends Formula> body) {
        if (head==null && body==null) return this;
        Formula[] h=m_head;
        Formula[] b=m_body;
        if (head!=null) {
            h=new Formula[head.size()];
            head.toArray(h);
        }
        if (body!=null) {
            b=new Formula[body.size()];
            body.toArray(b);
        }
        return create(m_axiomID,h,m_isHeadConjunctive,b);
    }

    public Rule normalize() {
        List<Formula> newHead=null;
        List<Formula> newBody=null;
        for (int i=m_head.length-1;i>=0;--i) {
            Formula f=m_head[i];
            if (f instanceof Literal) {
                Predicate p=((Literal)f).getPredicate();
                if (OWLClassCore.THING.equals(p))
                    return null;
                if (OWLClassCore.NOTHING.equals(p)) {
                    if (newHead==null) newHead=duplicateFormulae(m_head);
                    newHead.remove(i);
                }
            }
        }
        for (int i=m_body.length-1;i>=0;--i) {
            Formula f=m_body[i];
            if (f instanceof Literal) {
                Literal l=(Literal)f;
                Predicate p=l.getPredicate();
                if ((l.isPositive() && OWLClassCore.NOTHING.equals(p)) || (!l.isPositive() && OWLClassCore.THING.equals(p)))
                    return null;
                if ((l.isPositive() && OWLClassCore.THING.equals(p)) || (!l.isPositive() && OWLClassCore.NOTHING.equals(p))) {
                    if (newBody==null) newBody=duplicateFormulae(m_body);
                    newBody.remove(i);
                }
            }
        }
        return replaceHeadOrBody(newHead,newBody);
    }

    protected Literal[] toLiterals(List<Literal> l) {
        Literal[] result=new Literal[l.size()];
        l.toArray(result);
        return result;
    }

    protected List<Formula> duplicateFormulae(Formula[] formulae) {
        List<Formula> result=new ArrayList<Formula>(formulae.length);
        for (Formula f : formulae) result.add(f);
        return result;
    }

    public Rule getDLSafeVersion() {
        Set<Variable> variables=new HashSet<Variable>();
        Set<Variable> ndlVariables=new HashSet<Variable>();
        // collect the variables of the body, separating those occurring in non-OWL literals
        for (int i=m_body.length-1;i>=0;--i) {
            Formula f=m_body[i];
            if (f instanceof Literal) {
                Literal l=(Literal)f;
                boolean add=(l.getPredicate() instanceof NonOWLPredicate);
                for (int j=l.getArity()-1;j>=0;--j) {
                    Variable var=l.getArgumentVariable(j);
                    if (var!=null) {
                        if (add)
                            ndlVariables.add(var);
                        else
                            variables.add(var);
                    }
                }
            } else
                variables.addAll(f.getFreeVariables());
        }
        // remove variables that already occur in non-OWL literals
        variables.removeAll(ndlVariables);
        // check whether the body needs to expand
        if (variables.isEmpty()) return this;
        // add a named-object literal for each remaining variable
        Formula[] body=new Formula[m_body.length+variables.size()];
        System.arraycopy(m_body,0,body,0,m_body.length);
        int offset=m_body.length;
        for (Variable v : variables)
            body[offset++]=LiteralCore.create(m_axiomID,true,NonOWLPredicateCore.NAMED_OBJECTS,v);
        // construct the rule
        return replaceHeadOrBody(m_head,body);
    }

	public Rule.SubsumptionResult subsumes(Rule rule) {
		RuleCore r2=(RuleCore)rule;

        // first, we check some easy criteria if the rules could subsume each other
        if (m_isHeadConjunctive!=r2.m_isHeadConjunctive && getHeadLength()>1 && r2.getHeadLength()>1) {
            return NO_SUBSUMPTION_RESULT;
        }

		// the head and the body of this rule that need to be matched
		Formula[][] rule1=new Formula[][] { m_head, m_body };

		Map<Predicate,RuleCore.LiteralIndexNode> headIndex=r2.getHeadLiteralIndex();
		Map<Predicate,RuleCore.LiteralIndexNode> bodyIndex=r2.getBodyLiteralIndex();

		// without a literal index no subsumption is reported
		if (headIndex==null || bodyIndex==null)
			return NO_SUBSUMPTION_RESULT;

		// remember to reset the matched flags after we are finished
		try {
			// now we backtrack to match the first formula of the second rule
			return match(rule1,headIndex,bodyIndex,EMPTY_SUBSTITUTION,0,0);
		} finally {
			// clear matched flags before we return
			r2.setLiteralIndexUnmatched();
		}
	}

	/**
	 * Tries to match the specified formulae of head/body of the rule into the head/body of the other rule.
	 * @param rule1 the head and the body of the subsuming rule
	 * @param headIndex a map that maps each predicate to all matching literals in the head of the rule that is tested for subsumption
	 * @param bodyIndex a map that maps each predicate to all matching literals in the body of the rule that is tested for subsumption
	 * @param substitution the map from term variables to other terms that records the substitutions that this form of the rules inflicts
	 * @param cur0 the current formulae of the rule that needs to be matched
	 * @param cur1 the current formula in the rule that needs to be matched
	 * @return the subsumption result of the match, or the no-subsumption result if no substitution makes the rules match
	 */
	protected Rule.SubsumptionResult match(Formula[][] rule1,Map<Predicate,RuleCore.LiteralIndexNode> headIndex,Map<Predicate,RuleCore.LiteralIndexNode> bodyIndex,Map<Variable,Term> substitution,int cur0,int cur1) {
		// check if we reached the end of the smaller head/body
		Formula[] subset=rule1[cur0];
		if (cur1==subset.length) {
			if (cur0==0)
				return match(rule1,headIndex,bodyIndex,substitution,1,0);
			// we found a substitution, yes!!
			boolean properlySubsumes=!areAllLiteralsMatched(headIndex) || !areAllLiteralsMatched(bodyIndex);
			boolean variableRenaming=isVariableRenaming(substitution);
			return new Rule.SubsumptionResult(properlySubsumes?Rule.SubsumptionType.PROPERLY_SUBSUMES:Rule.SubsumptionType.NON_PROPERLY_SUBSUMES,substitution,variableRenaming);
		}
		// the current formula and its predicate that needs to be matched
		Formula curF=subset[cur1];
		if (!(curF instanceof Literal))
			return NO_SUBSUMPTION_RESULT;
		Literal curL=(Literal)curF;
		Map<Predicate,RuleCore.LiteralIndexNode> curIndex=cur0==0 ? headIndex : bodyIndex;
		Predicate predicate=curL.getPredicate();
		// now we go through all possible formula into which we try to match the non-match-yet formula
		for (RuleCore.LiteralIndexNode node=curIndex.get(predicate);node!=null;node=node.m_next)
			if (!node.m_matched && curL.isPositive()==node.m_literal.isPositive()) {
				// try matching the two formulae
				Map<Variable,Term> extendedSubstitution=matchLiterals(curL,node.m_literal,substitution);
				if (extendedSubstitution!=null) {
					// now we call recursively, and we delegate the success to the caller (we have a substitution now, yeah!)
					node.m_matched=true;
					Rule.SubsumptionResult result=match(rule1,headIndex,bodyIndex,extendedSubstitution,cur0,cur1+1);
					if (result.m_subsumptionType!=Rule.SubsumptionType.NO_SUBSUMPTION)
						return result;
					node.m_matched=false;
				}
				// see if we could use the equal/equal_replacement predicates with reverted parameters, if that is the case, try treating it as a substitution for variables
				boolean revertedParameters=NonOWLPredicateCore.EQUAL_REPLACEMENT.equals(predicate) || NonOWLPredicateCore.EQUAL.equals(predicate);
				if (revertedParameters) {
					// construct the new reverted literal
					Literal revertedLiteral=KAON2Manager.factory().literal(node.m_literal.isPositive(),predicate,node.m_literal.getArgument(1),node.m_literal.getArgument(0));
					// try matching the two reverted formulae
					extendedSubstitution=matchLiterals(curL,revertedLiteral,substitution);
					if (extendedSubstitution!=null) {
						// now we call recursively, and we delegate the success to the caller (we have a substitution now, yeah!)
						node.m_matched=true;
						Rule.SubsumptionResult result=match(rule1,headIndex,bodyIndex,extendedSubstitution,cur0,cur1+1);
						if (result.m_subsumptionType!=Rule.SubsumptionType.NO_SUBSUMPTION)
							return result;
						node.m_matched=false;
					}
				}
			}
		// we checked all possible substitution choices, and none of them leads to a match
		return NO_SUBSUMPTION_RESULT;
	}

	/**
	 * @return the head literal index of this rule, which maps all predicates of the head to the first (LIFO) literal of the head with this predicate
	 */
	protected Map<Predicate,RuleCore.LiteralIndexNode> getHeadLiteralIndex() {
		if (m_headIndex==null)
			m_headIndex=buildLiteralIndex(m_head);
		return m_headIndex;
	}

	/**
	 * @return the body literal index of this rule, which maps all predicates of the body to the first (LIFO) literal of the body with this predicate
	 */
	protected Map<Predicate,RuleCore.LiteralIndexNode> getBodyLiteralIndex() {
		if (m_bodyIndex==null)
			m_bodyIndex=buildLiteralIndex(m_body);
		return m_bodyIndex;
	}

	/**
	 * Builds the literal index for the specified array of formulae (which is typically the head or the body the rule).
	 * @param formulae the array of formulae whose literal should be indexed
	 * @return the constructed literal index
	 */
	protected Map<Predicate,RuleCore.LiteralIndexNode> buildLiteralIndex(Formula[] formulae) {
		Map<Predicate,RuleCore.LiteralIndexNode> result=new HashMap<Predicate,RuleCore.LiteralIndexNode>();
		// we just go through the list and waste some memory on the way to the LIFO goal
		for (Formula f : formulae)
			if (f instanceof Literal) {
				Literal l=(Literal)f;
				result.put(l.getPredicate(),new RuleCore.LiteralIndexNode(l,result.get(l.getPredicate())));
			}
		return result;
	}

	/**
	 * Sets all literal in the index to not-matched.
	 * @param index the index whose flags should be set to not-matched
	 */
	protected void setLiteralIndexUnmatched(Map<Predicate,RuleCore.LiteralIndexNode> index) {
		// we just go through all lists and set them to unmatched
		for (Iterator<RuleCore.LiteralIndexNode> iter=index.values().iterator();iter.hasNext();)
			for (RuleCore.LiteralIndexNode node=iter.next();node!=null;node=node.m_next)
				node.m_matched=false;
	}

	/**
	 * Sets all literal in the literal index to not-matched.
	 */
	protected void setLiteralIndexUnmatched() {
		if (m_headIndex!=null) {
			setLiteralIndexUnmatched(m_headIndex);
		}
		if (m_bodyIndex!=null) {
			setLiteralIndexUnmatched(m_bodyIndex);
		}
	}

	/**
	 * Checks whether the specified substitution maps all variables to variables, i.e., whether this substitution the result of two rule being subsumed by each other essentially being variable renaming.
	 * @param substitution the substitution that should be checked
	 * @return true if and only if the substitution uses no term constants
	 */
	protected boolean isVariableRenaming(Map<Variable,Term> substitution) {
		// just check all mappings whether any of them maps a variable to a constant
		for (Term t : substitution.values())
			if (!(t instanceof Variable))
				return false;
		return true;
	}

	/**
	 * Checks whether all literals in the specified literal index have been matched.
	 * @param index the index of literals that need to be tested
	 * @return true if all literals in the index have been matched and false if there is some literal that was not matched
	 */
	protected boolean areAllLiteralsMatched(Map<Predicate,RuleCore.LiteralIndexNode> index) {
		// just check all nodes whether any of them is not matched
		for (Iterator<RuleCore.LiteralIndexNode> iter=index.values().iterator();iter.hasNext();)
			for (RuleCore.LiteralIndexNode l=iter.next();l!=null;l=l.m_next)
				if (!l.m_matched)
					return false;
		return true;
	}

	/**
	 * Tries to match the specified formulae under the specified substitution.
	 * @param l1 a formula that is quantified over all rules
	 * @param l2 a formula whose free variables are implicitly assumed to be existentially quantified
	 * @param substitution the substitution that will be extended so that <code>l1</code> and <code>l2</code> become the same
	 * @return an extended substitution under which <code>l1</code> and <code>l2</code> are the same, or <code>null</code> if <code>l1</code> cannot be matched into <code>l2</code>
	 */
	protected Map<Variable,Term> matchLiterals(Literal l1,Literal l2,Map<Variable,Term> substitution) {
		// first we make the substitution lazily copyable
		boolean canBeModified=false;
		for (int p=0;p<l1.getArity();p++) {
			Term t1=l1.getArgument(p);
			Term t2=l2.getArgument(p);
			// check the substitution if this is a variable
			if (t1 instanceof Variable) {
				Term sub=substitution.get((Variable)t1);
				// check if we can complete this substitution
				if (sub==null) {
					// we need to make sure that we can modify the substitution
					if (!canBeModified) {
						substitution=new HashMap<Variable,Term>(substitution);
						canBeModified=true;
					}
					// now we can add the substitution
					substitution.put((Variable)t1,t2);
				}
			}
			// apply the substitution
			t1=applySubstitution(l1.getArgument(p),substitution);
			// check if the substition is applicable
			if (!t1.equals(t2))
				return null;
		}
		// we are done
		return substitution;
	}

	/**
	 * Applies a (possibly partial) substitution to the specified term.
	 * @param t the term to which the substitution should be applied
	 * @param substitution the substitution that should be applied
	 * @return the term to which a substitution was applied to
	 */
	protected Term applySubstitution(Term t,Map<Variable,Term> substitution) {
		if (t instanceof Variable) {
			Term result=substitution.get((Variable)t);
			if (result!=null) return result;
		}
		return t;
	}

	/**
	 * Checks whether this rule is a tautology.
	 * @return true if this rule is a tautology and false otherwise
	 */
	public boolean isTautology() {
		// the plan: we just check whether some literal in the head of the rule is also in the body
		// we just run this in quadratic time, sorry ;-)
		// we always use the smaller of the two to do the big O, that should be just fine
		Formula[] h1;
		Formula[] h2;
		if (m_head.length<m_body.length) {
			h1=m_head;
			h2=m_body;
		} else {
			h1=m_body;
			h2=m_head;
		}
		// now we do the quadratic running time tango...
		for (Formula f1 : h1)
			for (Formula f2 : h2)
				if (f1.equals(f2))
					return true;
		// check if some equality predicate appears negatively or positively in the head of the rule
		for (Formula f : m_head)
			if (f instanceof Literal) {
				Literal literal=(Literal)f;
				if (NonOWLPredicateCore.EQUAL.equals(literal.getPredicate())) {
					Term t1=literal.getArgument(0);
					Term t2=literal.getArgument(1);
					if (t1.equals(t2))
						return true;
				}
			}
		// check if some equality predicate appears negatively in the body of the rule
		for (Formula f : m_body)
			if (f instanceof Literal) {
				Literal literal=(Literal)f;
				if (!literal.isPositive() && NonOWLPredicateCore.EQUAL.equals(literal.getPredicate())) {
					Term t1=literal.getArgument(0);
					Term t2=literal.getArgument(1);
					if (t1.equals(t2))
						return true;
				}
			}
		// we didn't see any tautological literal yet, so we have to conclude that this rule is not a tautology
		return false;
	}

    public void toString(StringBuffer buffer,Namespaces namespaces) {
        buffer.append('[');
        if (m_isHeadConjunctive)
            buffer.append("rule");
        else
            buffer.append("disrule");
        buffer.append(" [");
        for (int i=0;i<m_head.length;i++) {
            if (i!=0) buffer.append(' ');
            m_head[i].toString(buffer,namespaces);
        }
        buffer.append("] [");
        for (int i=0;i<m_body.length;i++) {
            if (i!=0) buffer.append(' ');
            m_body[i].toString(buffer,namespaces);
        }
        buffer.append("]]");
    }

    public Object accept(KAON2Visitor visitor) {
        return visitor.visit(this);
    }

    protected static final Internable.InternableFactory<RuleCore> s_objectFactory=new Internable.InternableFactory<RuleCore>();

    protected int interningHashCode() {
        int result=(m_axiomID==null ? 0 : m_axiomID.hashCode());
        for (Formula f : m_head)
            result=7*result+f.hashCode();
        for (Formula f : m_body)
            result=7*result+f.hashCode();
        return m_isHeadConjunctive ? result : -result;
    }

    protected boolean interningEquals(Internable o) {
        RuleCore rule=(RuleCore)o;
        if (m_axiomID!=rule.m_axiomID && (m_axiomID==null || !m_axiomID.equals(rule.m_axiomID))) return false;
        if (m_isHeadConjunctive!=rule.m_isHeadConjunctive) return false;
        if (m_head.length!=rule.getHeadLength() || m_body.length!=rule.getBodyLength()) return false;
        for (int i=0;i<m_head.length;i++)
            if (!m_head[i].equals(rule.getHeadFormula(i))) return false;
        for (int i=0;i<m_body.length;i++)
            if (!m_body[i].equals(rule.getBodyFormula(i))) return false;
        return true;
    }

    protected Object readResolve() {
        return s_objectFactory.intern(this);
    }

    public static RuleCore create(Object axiomID,List<? extends Formula> head,boolean isHeadConjunctive,List<? extends Formula> body) {
        Formula[] _head=new Formula[head.size()];
        head.toArray(_head);
        Formula[] _body=new Formula[body.size()];
        body.toArray(_body);
        return s_objectFactory.intern(new RuleCore(axiomID,_head,isHeadConjunctive,_body));
    }

    public static RuleCore create(Object axiomID,Formula[] head,boolean isHeadConjunctive,Formula[] body) {
        return s_objectFactory.intern(new RuleCore(axiomID,head,isHeadConjunctive,body));
    }

    public static RuleCore create(Object axiomID,Formula headFormula,List<? extends Formula> body) {
        Formula[] _body=new Formula[body.size()];
        body.toArray(_body);
        return s_objectFactory.intern(new RuleCore(axiomID,new Formula[] { headFormula },true,_body));
    }

    public static RuleCore create(Object axiomID,Formula headFormula,Formula[] body) {
        return s_objectFactory.intern(new RuleCore(axiomID,new Formula[] { headFormula },true,body));
    }

    public static RuleCore create(StreamTokenizer tokenizer,Namespaces namespaces) throws KAON2Exception {
        boolean isHeadConjunctive;
        if ("rule".equalsIgnoreCase(tokenizer.sval)) {
            isHeadConjunctive=true;
        } else if ("disrule".equalsIgnoreCase(tokenizer.sval)) {
            isHeadConjunctive=false;
        } else
            throw new KAON2Exception("Invalid rule type '"+tokenizer.sval+"'.");
        DescriptionCore.nextToken(tokenizer);
        List<Formula> head=new ArrayList<Formula>();
        List<Formula> body=new ArrayList<Formula>();
        DescriptionCore.checkTokenType(tokenizer,'[');
        DescriptionCore.nextToken(tokenizer);
        while (tokenizer.ttype!=']')
            head.add(FormulaCore.create(tokenizer,namespaces));
        DescriptionCore.nextToken(tokenizer);
        DescriptionCore.checkTokenType(tokenizer,'[');
        DescriptionCore.nextToken(tokenizer);
        while (tokenizer.ttype!=']')
            body.add(FormulaCore.create(tokenizer,namespaces));
        DescriptionCore.nextToken(tokenizer);
        return create(null,head,isHeadConjunctive,body);
    }
}
