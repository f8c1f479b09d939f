package org.semanticweb.kaon2.gui.querymonitor;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Display the single empty tuple at the start of a chain of body bindings.
 * 
 */
public class ZeroaryTuple extends QueryElement {
	
	protected final static int SIZE=12;
	
	public ZeroaryTuple(QueryModel queryModel,int x,int y) {
		super(queryModel);
		
		m_queryModel.addQueryElement(this);
		m_bounds.x=x;
		m_bounds.y=y-SIZE/2;
		m_bounds.width=SIZE;
		m_bounds.height=SIZE;
	}
	
	public void paint(Graphics2D g) {
		Color originalColor=g.getColor();
		g.setColor(Color.BLACK);
		
		g.fillOval(m_bounds.x,m_bounds.y,m_bounds.width,m_bounds.height);
		
		g.setColor(originalColor);
	}
	
}
