package org.semanticweb.kaon2.gui.querymonitor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Stroke;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.datalog.Evaluator;
import org.semanticweb.kaon2.datalog.rules.DisjunctiveRuleEvaluator;
import org.semanticweb.kaon2.datalog.rules.HornRuleEvaluator;
import org.semanticweb.kaon2.datalog.rules.RecursiveBlockEvaluator;

/**
 * Represents a recursive block of rules graphically on the screen.
 */
public class RecursiveBlock extends QueryElement {

    /**
     * Stroke used when drawing this element.
     */
    protected static final Stroke s_stroke=new BasicStroke(2);
    
    /**
     * Width of the box drawn by this element, in pixels.
     */
    protected static final int BOX_WIDTH = 20;
    
    /**
     * Length of the part of a connecting line drawn horizontal.
     */
    protected static final int LINE_PART_WIDTH = 10;

    /**
     * Number of pixels separating different segments.
     */
    protected static final int SEGMENT_GAP = 10;
    
    /**
     * The <code>RecursiveBlockEvaluator</code> represented by this element.
     */
    protected final RecursiveBlockEvaluator m_evaluator;

    /**
     * The total height reserved for text.
     */
    protected final int m_textYHeight;

    /**
     * The text ascent.
     */
    protected final int m_textYAscent;
    
    /**
     * Information about individual segments.
     */
    protected final Segment[] m_segments;
    
    /**
     * Indicates whether this element is currently active.
     */
    protected boolean m_active;
    
    /**
     * Creates a new <code>RecursiveBlock</code>.
     *
     * @param queryModel
     *      The query model that this element is a part of.
     * @param graphics
     *      The graphics for measuring the labels on this element.
     * @param evaluator
     *      The evaluator represented by this element.
     * @param left
     *      X-coordinate of this element.
     * @param top
     *      Y-coordinate of this element.
     * @throws KAON2Exception
     *      If this element cannot be initialized.
     */
    public RecursiveBlock(
            QueryModel queryModel,
            Graphics2D graphics,
            RecursiveBlockEvaluator evaluator,
            int left,
            int top) throws KAON2Exception {
        super(queryModel);

        m_evaluator = evaluator;
        m_queryModel.addQueryElement(m_evaluator, this);
        
        FontMetrics fontMetrics = graphics.getFontMetrics(HornOrDisjunctiveRule.s_font);
        m_textYHeight = fontMetrics.getAscent()+fontMetrics.getDescent();
        m_textYAscent = fontMetrics.getAscent();
        
        m_bounds.x=left;
        m_bounds.y=top;
        m_bounds.width=BOX_WIDTH;
        
        RecursiveBlockEvaluator.RuleInBlockEvaluator[] blocks = evaluator.getRuleEvaluators();
        m_segments = new Segment[blocks.length];
        int yPosition = top;
        for ( int ruleNo = 0; ruleNo < blocks.length; ++ruleNo) {
            if (ruleNo!=0) {
                yPosition+=SEGMENT_GAP;
            }
            Evaluator[] ruleEvaluators=blocks[ruleNo].getRuleEvaluators();
            Rule rule;
            if (ruleEvaluators[0] instanceof HornRuleEvaluator) {
                rule=((HornRuleEvaluator)ruleEvaluators[0]).getRule();
            }
            else {
                rule=((DisjunctiveRuleEvaluator)ruleEvaluators[0]).getRule();
            }
            
            int startYPosition = yPosition;
            yPosition+=m_textYHeight+5;
            
            String nameWithSignature=HornOrDisjunctiveRule.toString(rule,m_queryModel.getNamespaces());
            int[] segmentYEndPoints = new int[ruleEvaluators.length];
            
            for (int subblock=0; subblock<ruleEvaluators.length; ++subblock) {
                if (subblock!=0) {
                    yPosition+=SEGMENT_GAP;
                }
                Evaluator ruleEvaluator = ruleEvaluators[subblock];
                QueryElement element=new HornOrDisjunctiveRule(
                        m_queryModel,
                        graphics,
                        ruleEvaluator,
                        left+m_bounds.width+2*LINE_PART_WIDTH,
                        yPosition,
                        false);
                yPosition+=element.getBounds().height;

                segmentYEndPoints[subblock] = element.getBounds().y+element.getBounds().height/2;
            }
            
            m_segments[ruleNo] = new Segment(nameWithSignature, startYPosition, segmentYEndPoints);
        }
        m_bounds.height = yPosition-top;
    }
    
    public void paint(Graphics2D graphics) {
        Color a_color=graphics.getColor();
        if (m_active) {
            graphics.setColor(Color.GREEN);
        }
        else {
            graphics.setColor(Color.PINK);
        }
        graphics.fillRect(m_bounds.x,m_bounds.y+1,BOX_WIDTH,m_bounds.height-2);
        graphics.setColor(Color.BLACK);

        Stroke a_stroke=graphics.getStroke();
        graphics.setStroke(s_stroke);
        graphics.drawRect(m_bounds.x,m_bounds.y+1,BOX_WIDTH,m_bounds.height-2);
        graphics.setStroke(a_stroke);

        Font a_font=graphics.getFont();
        graphics.setFont(HornOrDisjunctiveRule.s_font);

        for (int segmentNo=0; segmentNo<m_segments.length; ++segmentNo) {
            Segment segment=m_segments[segmentNo];
            
            graphics.drawString(segment.m_ruleText,
                    m_bounds.x+m_bounds.width+BOX_WIDTH+3*LINE_PART_WIDTH,
                    segment.m_startYPosition+m_textYAscent);

            int[] endPoints=segment.m_segmentYEndPoints;
            int myLineYCoord=endPoints[0];
            graphics.drawLine(
                    m_bounds.x+m_bounds.width,
                    myLineYCoord,
                    m_bounds.x+m_bounds.width+BOX_WIDTH,
                    myLineYCoord);

            for (int counter=1; counter<endPoints.length; ++counter) {
                int otherLineYCoord=endPoints[counter];
                graphics.drawLine(
                        m_bounds.x+BOX_WIDTH+LINE_PART_WIDTH,
                        myLineYCoord,
                        m_bounds.x+BOX_WIDTH+LINE_PART_WIDTH,
                        otherLineYCoord);
                graphics.drawLine(
                        m_bounds.x+BOX_WIDTH+LINE_PART_WIDTH,
                        otherLineYCoord,
                        m_bounds.x+BOX_WIDTH+2*LINE_PART_WIDTH,
                        otherLineYCoord);
            }

        }

        graphics.setFont(a_font);
        graphics.setColor(a_color);
    }

    /**
     * Called to indicate that evaluation of this element has started.
     */
    public void executionStarted() {
        m_active=true;
    }
    
    /**
     * Called to indicate that evaluation of this element has finished.
     */
    public void executionEnding() {
        m_active=false;
    }

    protected static class Segment {

        protected final String m_ruleText;
        protected final int m_startYPosition;
        protected final int[] m_segmentYEndPoints;

        public Segment(
                String ruleText,
                int startYPosition,
                int[] segmentYEndPoints) {
            m_ruleText=ruleText;
            m_startYPosition=startYPosition;
            m_segmentYEndPoints=segmentYEndPoints;
        }

    }

}
