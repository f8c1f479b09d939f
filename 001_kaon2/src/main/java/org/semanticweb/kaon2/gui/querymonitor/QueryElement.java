package org.semanticweb.kaon2.gui.querymonitor;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Parent class for visual elements in the query monitor.
 *
 */
public abstract class QueryElement {
	
	protected final QueryModel m_queryModel;
	
	/**
	 * The bounds of this element.
	 */
	protected final Rectangle m_bounds; 
	
	public QueryElement(QueryModel queryModel) {
		m_queryModel=queryModel;
		// Allocated once and never replaced; subclasses must set the bounds in place, which keeps
		// references from getBounds valid.
		m_bounds=new Rectangle();
	}
	
	/**
	 * Paints this query element.
	 * 
	 * @param g the graphics to paint on
	 */
	public void paint(Graphics2D g) {
	}
	
	/**
	 * The bounds of this element.
	 * 
	 * @return bounds of this element
	 */
	public Rectangle getBounds() {
		// The live rectangle is returned, not a copy, so a caller that changes it moves or resizes
		// this element.
		return m_bounds;
	}
	
	/**
	 * Does this element occupy this position?
	 * 
	 * @param x x-position
	 * @param y y-position
	 * @return true if reacts at this position
	 */
	public boolean isAtPosition(int x,int y) {
		// A new Rectangle has zero size, so until the bounds are set no position hits.
		return m_bounds.contains(x,y);
	}
	
	/**
	 * Returns the tool tip text, or null if no tooltip should be displayed.
	 * 
	 * @return the tooltip text, or null
	 */
	public String getToolTipText() {
		return null;
	}
	
	/**
	 * Informs this element that its execution should start now.
	 */
	public void executionStarted() {
	}
	
	/**
	 * Informs this element that its execution should end now.
	 */
	public void executionEnding() {
	}
	
	/**
	 * Notification about the completion of one iteration.
	 */
	public void iterationCompleted() {
	}
	
	/**
	 * Notification from a tuple stream that it should start. 
	 */
	public void tupleStreamStarted() {
	}
	
	/**
	 * Notification from a tuple stream that it should stop.
	 */
	public void tupleStreamStopping() {
	}
	
	/**
	 * Notification from a tuple stream that it has advanced to the next tuple.
	 */
	public void tupleStreamAdvanced() {
	}
	
}
