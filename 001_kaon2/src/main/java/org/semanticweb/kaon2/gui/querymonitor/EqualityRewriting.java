/*
 * Draws a 20-pixel circle with a vertical arrow inside, marking a step in the query monitor
 * diagram where tuples are rewritten by unit equalities. The constructor registers the element
 * with the query model and centres it vertically on the given y. paint restores the colour and
 * stroke it changes.
 */
package org.semanticweb.kaon2.gui.querymonitor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

/**
 * Display a rewriting over unit equalities.
 * 
 */
public class EqualityRewriting extends QueryElement {
	
	protected final static int SIZE=20;
	
	protected final static int ARROW_MARGIN=4;
	
	protected final static int ARROW_WIDTH=4;
	
	protected final static int ARROW_HEIGHT=7;
	
	/**
	 * True puts the arrowhead at the top and false at the bottom. HornOrDisjunctiveRule passes
	 * true for RewriteByUnitEqualitiesTupleStream and false for ExpandUnitEqualitiesTupleStream.
	 */
	protected final boolean m_isUp;
	
	public EqualityRewriting(QueryModel queryModel,int x,int y,boolean isUp) {
		super(queryModel);
		m_isUp=isUp;
		
		m_queryModel.addQueryElement(this);
		m_bounds.x=x;
		m_bounds.y=y-SIZE/2;
		m_bounds.width=SIZE;
		m_bounds.height=20;
	}
	
	public void paint(Graphics2D g) {
		Color originalColor=g.getColor();
		g.setColor(Color.BLACK);
		
		g.drawOval(m_bounds.x,m_bounds.y,m_bounds.width,m_bounds.height);
		
		// With bounds (100,40,20,20), middleX is 110 and the shaft runs from y 44 to 56. An up
		// arrow's head lines end at (106,51) and (114,51).
		int middleX=m_bounds.x+m_bounds.width/2;
		int topY=m_bounds.y+ARROW_MARGIN;
		int bottomY=m_bounds.y+m_bounds.height-ARROW_MARGIN;
		Stroke originalStroke=g.getStroke();
		g.setStroke(NestedLoop.s_stroke);
		
		g.drawLine(middleX,topY,middleX,bottomY);
		
		if (m_isUp) {
			g.drawLine(middleX,topY,middleX-ARROW_WIDTH,topY+ARROW_HEIGHT);
			g.drawLine(middleX,topY,middleX+ARROW_WIDTH,topY+ARROW_HEIGHT);
		} else { // down arrow
			g.drawLine(middleX,bottomY,middleX-ARROW_WIDTH,bottomY-ARROW_HEIGHT);
			g.drawLine(middleX,bottomY,middleX+ARROW_WIDTH,bottomY-ARROW_HEIGHT);
		}
		
		g.setColor(originalColor);
		g.setStroke(originalStroke);
	}
	
}
