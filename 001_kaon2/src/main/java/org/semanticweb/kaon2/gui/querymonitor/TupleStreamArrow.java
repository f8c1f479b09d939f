package org.semanticweb.kaon2.gui.querymonitor;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.datalog.TupleStream;

/**
 * Represents a <code>TupleStream</code>.
 */
public class TupleStreamArrow extends QueryElement {

    /**
     * Default font for this element.
     */
    protected static final Font s_font = new Font("SansSerif", Font.BOLD, 12);
    
    /**
     * Width of this element.
     */
    protected static final int WIDTH = 100;
    
    /**
     * Width of the arrow bit of this element.
     */
    protected static final int ARROW_W = 10;
    
    /**
     * Height of the arrow bit of this element.
     */
    protected static final int ARROW_H = 7;
    
    /**
     * Margin between the text and the arrow.
     */
    protected static final int TEXT_MARGIN = 3;
    
    /**
     * The <code>TupleStream</code> represented by this element.
     */
    protected final TupleStream m_tupleStream;
    
    /**
     * Total number of consumed tuples.
     */
    protected int m_totalTuples;
    
    /**
     * Number of total consumed tuples at last opening of the tuple stream.
     */
    protected int m_totalTuplesAtLastOpen;
    
    /**
     * Number of tuples consumed since last opening of the tuple stream.
     */
    protected int m_sinceLastOpen;
    
    /**
     * X-coordinates of points where the polygon making up the arrow part of
     * this element has corners.
     */
    protected final int[] m_arrowX;
    
    /**
     * Y-coordinates of points where the polygon making up the arrow part of
     * this element has corners.
     */
    protected final int[] m_arrowY;
    
    /**
     * Creates an instance of <code>TupleStreamArrow</code>.
     * 
     * @param queryModel
     *      The query model that this element is a part of.
     * @param tupleStream
     *      The <code>TupleStream</code> represent by this element.
     * @param left
     *      X-coordinate of this element.
     * @param top
     *      Y-coordinate of this element.
     */
    public TupleStreamArrow(QueryModel queryModel,
                     TupleStream tupleStream,
                     int left,
                     int top) {
        super(queryModel);
        m_tupleStream = tupleStream;
        m_queryModel.addQueryElement(m_tupleStream, this);
        m_bounds.x=left;
        m_bounds.y=top;
        m_bounds.width = WIDTH;
        m_bounds.height = 1;
        m_arrowX = new int[3];
        m_arrowY = new int[3];
        m_arrowX[0] = m_bounds.x;
        m_arrowY[0] = m_bounds.y;
        m_arrowX[1] = m_bounds.x+ARROW_W;
        m_arrowY[1] = m_bounds.y-ARROW_H;
        m_arrowX[2] = m_bounds.x+ARROW_W;
        m_arrowY[2] = m_bounds.y+ARROW_H;
    }
    
    public void paint(Graphics2D graphics) {
        Color a_color=graphics.getColor();
        Font a_font=graphics.getFont();
        
        graphics.setColor(Color.BLACK);
        graphics.setFont(s_font);
        
        graphics.drawLine(m_bounds.x,m_bounds.y,m_bounds.x+m_bounds.width,m_bounds.y);
        graphics.fillPolygon(m_arrowX,m_arrowY,3);
        
        String tupleCount=m_totalTuples+"/"+m_sinceLastOpen;
        FontMetrics fontMetrics=graphics.getFontMetrics();
        int stringWidth = fontMetrics.stringWidth(tupleCount);
        graphics.drawString(
                tupleCount,
                m_bounds.x+ARROW_W+(m_bounds.width-ARROW_W-stringWidth)/2,
                m_bounds.y-TEXT_MARGIN-fontMetrics.getDescent());

        graphics.setColor(a_color);
        graphics.setFont(a_font);
    }
    
    /**
     * {@inheritDoc}
     */
    public void tupleStreamStarted() {
        m_totalTuplesAtLastOpen=m_totalTuples;
        m_sinceLastOpen=0;
    }
    
    /**
     * {@inheritDoc}
     */
    public void tupleStreamStopping() {
        tupleStreamAdvanced();
    }

    /**
     * {@inheritDoc}
     */
    public void tupleStreamAdvanced() {
        try {
            m_sinceLastOpen=m_tupleStream.getNumberOfConsumedTuples();
            m_totalTuples=m_totalTuplesAtLastOpen+m_sinceLastOpen;
        }
        catch( KAON2Exception e ) {
            // ignore if we could not get the count
        }
    }
    
}
