/*
 * Lays out a program evaluator's parts as a vertical column starting at (0,0): one element per
 * rule or recursive block, with a VerticalArrow between consecutive elements. The constructor
 * registers the program with the query model. Each arrow and element moves y down by its own
 * height.
 */
package org.semanticweb.kaon2.gui.querymonitor;

import java.awt.Graphics2D;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.datalog.Evaluator;
import org.semanticweb.kaon2.datalog.rules.DisjunctiveRuleEvaluator;
import org.semanticweb.kaon2.datalog.rules.HornRuleEvaluator;
import org.semanticweb.kaon2.datalog.rules.ProgramEvaluator;
import org.semanticweb.kaon2.datalog.rules.RecursiveBlockEvaluator;

/**
 * Represents a program.
 * 
 */
public class Program extends QueryElement {
	
	protected final ProgramEvaluator m_programEvaluator;
	
	public Program(QueryModel queryModel,Graphics2D graphics,ProgramEvaluator programEvaluator) throws KAON2Exception {
		super(queryModel);
		m_programEvaluator=programEvaluator;
		
		m_queryModel.addQueryElement(m_programEvaluator,this);
		int x=0;
		int y=0;
		Evaluator[] evaluators=m_programEvaluator.getEvaluators();
		QueryElement previousElement=null;
		for (Evaluator evaluator : evaluators) {
			if (previousElement!=null) {
				// The arrow's x is the horizontal middle of the previous element, so the arrow
				// hangs below that element's centre.
				VerticalArrow arrow=new VerticalArrow(m_queryModel,x+previousElement.getBounds().width/2,y);
				y+=arrow.getBounds().height;
			}
			previousElement=createElementForEvaluator(graphics,evaluator,x,y);
			y+=previousElement.getBounds().height;
		}
	}
	
	/**
	 * Horn and disjunctive rule evaluators become HornOrDisjunctiveRule with the rule text shown,
	 * and RecursiveBlockEvaluator becomes RecursiveBlock. Any other evaluator kind yields null.
	 */
	protected QueryElement createElementForEvaluator(Graphics2D graphics,Evaluator evaluator,int x,int y) throws KAON2Exception {
		if (evaluator instanceof DisjunctiveRuleEvaluator ||
			evaluator instanceof HornRuleEvaluator) {
			return new HornOrDisjunctiveRule(m_queryModel,graphics,evaluator,x,y,true);
		} else if (evaluator instanceof RecursiveBlockEvaluator) {
			return new RecursiveBlock(m_queryModel,graphics,(RecursiveBlockEvaluator)evaluator,x,y);
		} else {
			return null;
		}
	}
	
}
