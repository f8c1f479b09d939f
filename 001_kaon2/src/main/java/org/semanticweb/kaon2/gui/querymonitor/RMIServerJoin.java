package org.semanticweb.kaon2.gui.querymonitor;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Stroke;

import org.semanticweb.kaon2.api.KAON2Exception;

/**
 * Represents an RMI join.
 */
public class RMIServerJoin extends QueryElement {

    /**
     * Width of this element.
     */
    protected static final int WIDTH = 45;
    
    /**
     * Height of this element.
     */
    protected static final int HEIGHT = 30;
    
    /**
     * Number of pixels trimmed from the corners.
     */
    protected static final int CORNER_WIDTH = 5;
    
    protected static final String RMI_STRING="RMI";
    
    /**
     * X-coordinates of points where the polygon making up this element has corners.
     */
    protected final int[] m_pointsX;
    
    /**
     * Y-coordinates of points where the polygon making up this element has corners.
     */
    protected final int[] m_pointsY;
    
    /**
     * X-coordinate at which the text label is positioned.
     */
    protected final int m_textX;
    
    /**
     * Y-coordinate at which the text label is positioned.
     */
    protected final int m_textY;
    
    /**
     * Creates an instance of <code>RMIServerJoin</code>.
     * 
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
    public RMIServerJoin(QueryModel queryModel,
                     Graphics2D graphics,
                     int left,
                     int middleY) throws KAON2Exception {
        super(queryModel);
        m_queryModel.addQueryElement(this);
        m_bounds.x = left;
        m_bounds.y = middleY-HEIGHT/2;
        m_bounds.width = WIDTH;
        m_bounds.height = HEIGHT;
        m_pointsX = new int[6];
        m_pointsY = new int[6];
        m_pointsX[0] = m_bounds.x;
        m_pointsY[0] = middleY;
        m_pointsX[1] = m_bounds.x+CORNER_WIDTH;
        m_pointsY[1] = m_bounds.y;
        m_pointsX[2] = m_bounds.x+m_bounds.width-CORNER_WIDTH;
        m_pointsY[2] = m_bounds.y;
        m_pointsX[3] = m_bounds.x+m_bounds.width;
        m_pointsY[3] = middleY;
        m_pointsX[4] = m_bounds.x+m_bounds.width-CORNER_WIDTH;
        m_pointsY[4] = m_bounds.y+m_bounds.height;
        m_pointsX[5] = m_bounds.x+CORNER_WIDTH;
        m_pointsY[5] = m_bounds.y+m_bounds.height;
        FontMetrics fontMetrics=graphics.getFontMetrics(HornOrDisjunctiveRule.s_font);
        m_textX=m_bounds.x+( m_bounds.width-fontMetrics.stringWidth(RMI_STRING) )/2;
        m_textY=m_bounds.y+( m_bounds.height+fontMetrics.getAscent()-fontMetrics.getDescent() )/2;
    }

    public void paint(Graphics2D graphics) {
        Color a_color=graphics.getColor();
        graphics.setColor(Color.BLACK);
        Stroke a_stroke=graphics.getStroke();
        graphics.setStroke(NestedLoop.s_stroke);
        Font a_font=graphics.getFont();
        graphics.setFont(HornOrDisjunctiveRule.s_font);

        graphics.drawString(RMI_STRING, m_textX,m_textY);
        graphics.drawPolygon(m_pointsX,m_pointsY,6);

        graphics.setFont(a_font);
        graphics.setStroke(a_stroke);
        graphics.setColor(a_color);
    }

}
