package org.semanticweb.kaon2.gui.querymonitor;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * A vertical arrow pointing downwards.
 */
public class VerticalArrow extends QueryElement {

    /**
     * Height of this element.
     */
    protected static final int HEIGHT = 30;

    /**
     * Width of the arrow (from left to right).
     */
    protected static final int ARROW_W = 5;

    /**
     * Height of the arrow (from tip to base).
     */
    protected static final int ARROW_H = 5;
    
    /**
     * Creates a new <code>VerticalArrow</code>.
     *
     * @param queryModel
     *      The query model that this element is a part of.
     * @param left
     *      X-coordinate of this element.
     * @param top
     *      Y-coordinate of this element.
     */
    public VerticalArrow(
            QueryModel queryModel,
            int left,
            int top) {
        super(queryModel);

        m_queryModel.addQueryElement(this);

        m_bounds.x=left;
        m_bounds.y=top;
        m_bounds.width=1;
        m_bounds.height=HEIGHT;
    }

    public void paint(Graphics2D graphics) {
        Color a_color=graphics.getColor();
        graphics.setColor(Color.GRAY);

        graphics.drawLine(m_bounds.x,m_bounds.y,m_bounds.x,m_bounds.y+m_bounds.height);
        graphics.drawLine(m_bounds.x,m_bounds.y+m_bounds.height,m_bounds.x-ARROW_W,m_bounds.y+m_bounds.height-ARROW_H);
        graphics.drawLine(m_bounds.x,m_bounds.y+m_bounds.height,m_bounds.x+ARROW_W,m_bounds.y+m_bounds.height-ARROW_H);
        graphics.setColor(a_color);
    }

}
