/*
 * Builds and paints the diagram element for one rule evaluator. It draws a filled box coloured by
 * rule kind and execution state, optional rule text to its right, and a left-to-right chain of
 * elements for the body's tuple streams. The constructor registers the element with the query
 * model under its evaluator. It then follows the body bindings from the outermost stream inward,
 * placing a TupleStreamArrow and then an element for each stream kind it recognises.
 * executionStarted and executionEnding flip m_active, which paint reads to choose the fill colour.
 * The static toString methods render rules and literals as text with namespace-abbreviated names.
 */
package org.semanticweb.kaon2.gui.querymonitor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Stroke;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.logic.Constant;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.datalog.Evaluator;
import org.semanticweb.kaon2.datalog.TupleStream;
import org.semanticweb.kaon2.datalog.equality.ExpandUnitEqualitiesTupleStream;
import org.semanticweb.kaon2.datalog.equality.RewriteByUnitEqualitiesTupleStream;
import org.semanticweb.kaon2.datalog.extension.NegatedPredicateExtensionNestedLoopJoin;
import org.semanticweb.kaon2.datalog.extension.PredicateExtensionNestedLoopJoin;
import org.semanticweb.kaon2.datalog.jdbc.JDBCTupleStream;
import org.semanticweb.kaon2.datalog.rules.DisjunctiveRuleEvaluator;
import org.semanticweb.kaon2.datalog.rules.HornRuleEvaluator;
import org.semanticweb.kaon2.datalog.stream.SingleTupleStream;
import org.semanticweb.kaon2.server.rmi.RMIOntologySourceLocal;

/**
 * Represents a Horn or disjunctive rule.
 * 
 */
public class HornOrDisjunctiveRule extends QueryElement {
	
	/**
	 * The stroke for drawing.
	 */
	protected static final Stroke s_stroke=new BasicStroke(2);

	/**
	 * Size of the rule box without text. The stream chain is drawn 20 pixels above the box bottom,
	 * which is halfway up these 40 pixels.
	 */
	public static final int WIDTH=20;
	
	public static final int HEIGHT=40;
	
	public static final int TEXT_MARGIN_V=5;
	/**
	 * Horizontal gap between the box's right edge and the rule text.
	 */
	public static final int TEXT_MARGIN_H=30;
	
	/**
	 * Font for drawing.
	 */
	public static final Font s_font=new Font("Serif",Font.PLAIN,12);
	
	protected final Evaluator m_evaluator;
	
	protected final String m_ruleText;
	
	protected final boolean m_isHorn;
	
	/**
	 * Baseline offset of the rule text from the box top, equal to the font ascent, or 0 when no
	 * text is shown.
	 */
	protected final int m_textYRelative;
	
	// whether the evaluator is currently executing
	protected boolean m_active;
		
	/**
	 * Constructs the query element for this evaluator. 
	 * 
	 * @param queryModel query model
	 * @param graphics graphics used for font metrics
	 * @param evaluator the hornruleevaluator or disjunctiverulevaluator
	 * @param x relative x
	 * @param y relative y
	 * @param showText should the text with the rule be visualised?
	 * @throws KAON2Exception in case of error
	 */
	public HornOrDisjunctiveRule(QueryModel queryModel,Graphics2D graphics,Evaluator evaluator,int x,int y,boolean showText) throws KAON2Exception {
		super(queryModel);
		m_evaluator=evaluator;
		
		m_queryModel.addQueryElement(m_evaluator,this);
		Rule rule;
		TupleStream tupleStream;
		// Any evaluator that is not a HornRuleEvaluator is cast to DisjunctiveRuleEvaluator, so
		// callers must pass one of these two kinds. Program's createElementForEvaluator passes
		// only these two.
		if (m_evaluator instanceof HornRuleEvaluator) {
			HornRuleEvaluator hornEvaluator=(HornRuleEvaluator)m_evaluator;
			rule=hornEvaluator.getRule();
			tupleStream=hornEvaluator.getBodyBindings();
			m_isHorn=true;
		} else { // disjunctive rule
			DisjunctiveRuleEvaluator disjunctiveEvaluator=(DisjunctiveRuleEvaluator)m_evaluator;
			rule=disjunctiveEvaluator.getRule();
			tupleStream=disjunctiveEvaluator.getBodyBindings();
			m_isHorn=false;
		}
		int textHeight=0;
		// The text row adds ascent+descent+TEXT_MARGIN_V to the box height. Ascent 12 and descent
		// 3 give 20 pixels, making the box 60 high.
		if (showText) {
			m_ruleText=toString(rule,m_queryModel.getNamespaces());
			FontMetrics metrics=graphics.getFontMetrics(s_font);
			textHeight=metrics.getAscent()+metrics.getDescent()+TEXT_MARGIN_V;
			m_textYRelative=metrics.getAscent();
		} else {
			m_ruleText=null;
			m_textYRelative=0;
		}

		m_bounds.x=x;
		m_bounds.y=y;
		m_bounds.width=WIDTH;
		m_bounds.height=HEIGHT+textHeight;
		
		// rx starts at the box's right edge and grows by the width of each element placed. ry
		// stays 20 pixels above the box bottom, so with y 0 and a 20-pixel text row, ry is 40.
		int rx=m_bounds.x+m_bounds.width;
		int ry=m_bounds.y+m_bounds.height-20;
		// walk the chain of body binding streams, drawing an arrow before each one
        while (tupleStream!=null) {
        	// Each step adds an arrow and then an element for the stream. Joins, equality streams,
        	// RMI streams and JDBC streams continue with their outer, source or bindings stream. A
        	// zero-arity SingleTupleStream or any unrecognised stream ends the walk.
        	TupleStreamArrow arrow=new TupleStreamArrow(m_queryModel,tupleStream,rx,ry);
        	rx+=arrow.getBounds().width;
        	if (tupleStream instanceof PredicateExtensionNestedLoopJoin) {
	        	// nested loop join
	        	PredicateExtensionNestedLoopJoin nestedLoopJoin=(PredicateExtensionNestedLoopJoin)tupleStream;
	    		// The created elements are not kept here; NestedLoop and EqualityRewriting add
	    		// themselves to the query model in their constructors. true marks a positive join,
	    		// so the name has no minus prefix.
	    		NestedLoop nestedLoop=new NestedLoop(queryModel,nestedLoopJoin.getInnerLoopStream().getPredicateExtension(),graphics,true,nestedLoopJoin.getInnerLoopStream().getPredicateExtension().getPredicate(),rx,ry);
	    		rx+=nestedLoop.getBounds().width;
	    		tupleStream=nestedLoopJoin.getOuterLoopStream();
			} else if (tupleStream instanceof NegatedPredicateExtensionNestedLoopJoin) {
				NegatedPredicateExtensionNestedLoopJoin negatedNestedLoopJoin=(NegatedPredicateExtensionNestedLoopJoin)tupleStream;
	    		// false makes NestedLoop put a minus sign before the name for the negated join.
	    		NestedLoop nestedLoop=new NestedLoop(queryModel,negatedNestedLoopJoin.getInnerLoopStream().getPredicateExtension(),graphics,false,negatedNestedLoopJoin.getInnerLoopStream().getPredicateExtension().getPredicate(),rx,ry);
	    		rx+=nestedLoop.getBounds().width;
	    		tupleStream=negatedNestedLoopJoin.getOuterLoopStream();
			} else if (tupleStream instanceof ExpandUnitEqualitiesTupleStream) {
				// Expanding streams get a down arrow; rewriting streams, handled below, get an up
				// arrow.
				EqualityRewriting equalityRewriting=new EqualityRewriting(queryModel,rx,ry,false);
				rx+=equalityRewriting.getBounds().width;
				tupleStream=((ExpandUnitEqualitiesTupleStream)tupleStream).getSourceTupleStream();
			} else if (tupleStream instanceof RewriteByUnitEqualitiesTupleStream) {
				EqualityRewriting equalityRewriting=new EqualityRewriting(queryModel,rx,ry,true);
				rx+=equalityRewriting.getBounds().width;
				tupleStream=((RewriteByUnitEqualitiesTupleStream)tupleStream).getSourceTupleStream();
			} else if (tupleStream instanceof SingleTupleStream && tupleStream.getArity()==0) {
				// stream with a single-empty-tuple at the beginning
				ZeroaryTuple zeroaryTuple=new ZeroaryTuple(queryModel,rx,ry);
				rx+=zeroaryTuple.getBounds().width;
				tupleStream=null;
			} else if (tupleStream instanceof RMIOntologySourceLocal.RMITupleStreamLocal) {
				RMIOntologySourceLocal.RMITupleStreamLocal rmiTupleStream=(RMIOntologySourceLocal.RMITupleStreamLocal)tupleStream;
				RMIServerJoin rmiServerJoin=new RMIServerJoin(queryModel,graphics,rx,ry);
				rx+=rmiServerJoin.getBounds().width;
				tupleStream=rmiTupleStream.getBindingsStream();
			} else if (tupleStream instanceof JDBCTupleStream) {
				JDBCTupleStream jdbcTupleStream=(JDBCTupleStream)tupleStream;
				SQLJoin sqlJoin=new SQLJoin(jdbcTupleStream,queryModel,graphics,rx,ry);
				rx+=sqlJoin.getBounds().width;
				tupleStream=jdbcTupleStream.getBindingsStream();
			} else {
				tupleStream=null;
			}
        }
        
	}
	
	public void paint(Graphics2D g) {
		Color originalColor=g.getColor();
		// Green while executing; otherwise yellow for Horn rules and magenta for disjunctive
		// rules.
		if (m_active) {
			g.setColor(Color.GREEN);
		} else {
			if (m_isHorn) {
				g.setColor(Color.YELLOW);
			} else {
				g.setColor(Color.MAGENTA);
			}
		}
		
		// drawing the filling of the rectangle without borders
		g.fillRect(m_bounds.x,m_bounds.y+1,m_bounds.width-2,m_bounds.height-2);
		
		Stroke originalStroke=g.getStroke();
		g.setStroke(s_stroke);
		g.setColor(Color.BLACK);
		// now drawing only the borders
		g.drawRect(m_bounds.x,m_bounds.y+1,m_bounds.width-2,m_bounds.height-2);
		g.setStroke(originalStroke);
		
		// draw the rule text if necessary
		if (m_ruleText!=null) {
			Font originalFont=g.getFont();
			g.setFont(s_font);
			// The text starts TEXT_MARGIN_H to the right of the box, with its baseline
			// m_textYRelative below the box top, so it sits in the extra text row.
			int tx=m_bounds.x+m_bounds.width+TEXT_MARGIN_H;
			int ty=m_bounds.y+m_textYRelative;
			g.drawString(m_ruleText,tx,ty);
			g.setFont(originalFont);
		}
		
		g.setColor(originalColor);
	}
	
	/**
	 * Only sets the flag; the colour changes on the next paint.
	 */
	public void executionStarted() {
		m_active=true;
	}
	
	public void executionEnding() {
		m_active=false;
	}
	
	/**
	 * Example: head literals p(X) and q(X) with body r(X,a), where a is a non-individual constant,
	 * give p(X) v q(X) :- r(X,"a"), with predicate names abbreviated.
	 */
	public static String toString(Rule rule,Namespaces namespaces) {
		StringBuffer buffer=new StringBuffer();
		toString(buffer,rule,namespaces);
		return buffer.toString();
	}
	
	/**
	 * Head literals are joined by " v ". The " :- " separator and the body appear only when the
	 * body is non-empty, so a rule without a body prints as its head alone.
	 */
	public static void toString(StringBuffer buffer,Rule rule,Namespaces namespaces) {
		for (int headCounter=0;headCounter<rule.getHeadLength();headCounter++) {
			if (headCounter!=0)
				buffer.append(" v ");
			toString(buffer,rule.getHeadLiteral(headCounter),namespaces);
		}
		
		if (rule.getBodyLength()!=0) {
			buffer.append(" :- ");
			for (int bodyCounter=0;bodyCounter<rule.getBodyLength();bodyCounter++) {
				if (bodyCounter!=0)
					buffer.append(", ");
				toString(buffer,rule.getBodyLiteral(bodyCounter),namespaces);
			}
		}
	}
	
	/**
	 * Zero-arity literals print without parentheses. Any non-variable term is cast to Constant.
	 * Variables print by name, individuals by abbreviated URI, null values as <null>, and other
	 * values are quoted via toString.
	 */
	public static void toString(StringBuffer buffer,Literal literal,Namespaces namespaces) {
		// predicate name
		buffer.append(namespaces.abbreviateAsNamespace(literal.getPredicate().toString()));
		
		// terms
		if (literal.getArity()>0) {
			buffer.append('(');
			for (int i=0;i<literal.getArity();i++) {
				if (i!=0)
					buffer.append(',');
				Term term=literal.getArgument(i);
				if (term instanceof Variable)
					buffer.append(((Variable)term).getVariableName());
				else {
					Object value=((Constant)term).getValue();
					if (value instanceof Individual)
						buffer.append(namespaces.abbreviateAsNamespace(((Individual)value).getURI()));
					else if (value==null)
						buffer.append("<null>");
					else {
						buffer.append('"');
						buffer.append(value.toString());
						buffer.append('"');
					}
				}
			}
			buffer.append(')');
		}
	}
	
}
