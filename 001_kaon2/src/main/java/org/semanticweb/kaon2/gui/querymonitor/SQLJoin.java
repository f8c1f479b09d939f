package org.semanticweb.kaon2.gui.querymonitor;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Stroke;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.datalog.jdbc.JDBCTupleStream;

/**
 * Represents a JDBC join with an external table.
 */
public class SQLJoin extends QueryElement {

    /**
     * Width of this element.
     */
    protected static final int WIDTH = 45;
    
    /**
     * Height of this element.
     */
    protected static final int HEIGHT = 30;
    
    /**
     * The <code>JDBCTupleStream</code> represent by this element.
     */
    protected final JDBCTupleStream m_tupleStream;
    
    protected static final String SQL_STRING="SQL";
    
    /**
     * X-coordinate at which the text label is positioned.
     */
    protected final int m_textX;
    
    /**
     * Y-coordinate at which the text label is positioned.
     */
    protected final int m_textY;
    
    /**
     * The query that this element is joining with.
     */
    protected String m_lastQuery;
    
    /**
     * Creates an instance of <code>SQLJoin</code>.
     * 
     * @param tupleStream
     *      The <code>JDBCTupleStream</code> represent by this element.
     * @param queryModel
     *      The query model that this element is a part of.
     * @param graphics
     *      The graphics for measuring the labels on this element.
     * @param left
     *      X-coordinate of this element.
     * @param middleY
     *      The y-position at which to place the middle of this element.
     * @throws KAON2Exception
     *      If this element cannot be initialized.
     */
    public SQLJoin(JDBCTupleStream tupleStream,
                     QueryModel queryModel,
                     Graphics2D graphics,
                     int left,
                     int middleY) throws KAON2Exception {
        super(queryModel);
        m_tupleStream = tupleStream;
        m_queryModel.addQueryElement(m_tupleStream, this);
        m_bounds.x=left;
        m_bounds.y=middleY-HEIGHT/2;
        m_bounds.width = WIDTH;
        m_bounds.height = HEIGHT;
        FontMetrics fontMetrics=graphics.getFontMetrics(HornOrDisjunctiveRule.s_font);
        m_textX=m_bounds.x+( m_bounds.width-fontMetrics.stringWidth(SQL_STRING) )/2;
        m_textY=m_bounds.y+( m_bounds.height+fontMetrics.getAscent()-fontMetrics.getDescent() )/2;
    }
    
    public void paint(Graphics2D graphics) {
        Color a_color=graphics.getColor();
        graphics.setColor(Color.BLACK);
        Stroke a_stroke=graphics.getStroke();
        graphics.setStroke(NestedLoop.s_stroke);
        Font a_font=graphics.getFont();
        graphics.setFont(HornOrDisjunctiveRule.s_font);
        
        graphics.drawString(SQL_STRING,m_textX,m_textY);
        graphics.drawArc(m_bounds.x,m_bounds.y,m_bounds.width,m_bounds.height,0,360);
        
        graphics.setFont(a_font);
        graphics.setStroke(a_stroke);
        graphics.setColor(a_color);
    }
    
    /**
     * Shows the tool tip text.
     * 
     * @return
     *      The query currently being evaluated.
     */
    public String getToolTipText() {
        return m_lastQuery;
    }
    
    /**
     * {@inheritDoc}
     */
    public void tupleStreamStarted() {
        m_lastQuery=m_tupleStream.getSQLStatement();
    }
    
}
