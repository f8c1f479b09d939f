/*
 * Draws a rounded box labelled with the name of a scanned predicate extension;
 * HornOrDisjunctiveRule uses it for positive and negated nested loop joins. The constructor
 * registers the element, shortens the label to fit a width limit, and sizes the box around the
 * text, centred vertically on y. getToolTipText returns the full name only when the label was
 * shortened.
 */
package org.semanticweb.kaon2.gui.querymonitor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Stroke;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.datalog.extension.PredicateExtension;

/**
 * Displays a predicate extension scanning using nested loop.
 *
 */
public class NestedLoop extends QueryElement {
	
	/**
	 * Width limit, in pixels, for the shown label.
	 */
	protected final static int MAXIMAL_TEXT_SIZE=150;
	
	protected final static int TEXT_MARGIN=8;
	
	protected final static int ARC_WIDTH=5;
	
	/**
	 * The stroke for drawing.
	 */
	protected static final Stroke s_stroke=new BasicStroke(2);
		
	protected final String m_predicateName;
	
	protected final String m_showName;
	
	protected final int m_textYRelative;
	
	protected final boolean m_showToolTip;
	
	protected final PredicateExtension m_predicateExtension;

	/**
	 * Constructs query element for this nested loop join and registers it with the query model.
	 * 
	 * @throws KAON2Exception in case of error
	 */
	public NestedLoop(QueryModel queryModel,PredicateExtension predicateExtension,Graphics2D graphics,boolean positive,Predicate predicate,int x,int y) throws KAON2Exception {
		super(queryModel);
		m_predicateExtension=predicateExtension;
		
		m_queryModel.addQueryElement(this);
		// Negated joins get a leading minus sign.
		m_predicateName=(positive ? "" : "-")+m_queryModel.getExtensionName(m_predicateExtension);
		// Text is measured with the passed graphics' current font, not a fixed one.
		FontMetrics metrics=graphics.getFontMetrics();
		String finalName=m_predicateName;
		int width=metrics.stringWidth(finalName);
		boolean showToolTip=false;
		int currentLength=m_predicateName.length();
		// Each pass keeps the first currentLength characters plus an ellipsis, measures again, and
		// drops one more character. It stops when the label fits or the length reaches zero. Any
		// pass sets the tooltip flag.
		while (width>MAXIMAL_TEXT_SIZE && currentLength>0) {
			finalName=m_predicateName.substring(0,currentLength)+"...";
			width=metrics.stringWidth(finalName);
			showToolTip=true;
			currentLength--;
		}
		m_showName=finalName;
		m_showToolTip=showToolTip;
		
		// The box height is the text height plus TEXT_MARGIN above and below, and the baseline is
		// placed so the glyphs sit in the centre. Ascent 12 and descent 3 give a height of 31 and
		// a baseline 15+4=19 below the top.
		int height=metrics.getAscent()+metrics.getDescent()+2*TEXT_MARGIN;
		m_bounds.x=x;
		m_bounds.y=y-height/2;
		m_bounds.width=2*TEXT_MARGIN+width;
		m_bounds.height=height;
		
		// compute textY
		m_textYRelative=height/2 + (metrics.getAscent()-metrics.getDescent())/2;
	}
	
	public void paint(Graphics2D g) {
		Color originalColor=g.getColor();
		g.setColor(Color.BLACK);

		Stroke originalStroke=g.getStroke();
		g.setStroke(s_stroke);
		
		g.drawRoundRect(m_bounds.x,m_bounds.y,m_bounds.width,m_bounds.height,ARC_WIDTH,ARC_WIDTH);
		
		g.setStroke(originalStroke);
		
		// drawing description
		g.drawString(m_showName,m_bounds.x+TEXT_MARGIN,m_bounds.y+m_textYRelative);
		
		g.setColor(originalColor);
	}
	
	/**
	 * Returns the full name only when the label was truncated; otherwise returns null.
	 */
	public String getToolTipText() {
		if (m_showToolTip) {
			return m_predicateName;
		} else {
			return null;
		}
	}
	
	public PredicateExtension getPredicateExtension() {
		return m_predicateExtension;
	}
	
}
