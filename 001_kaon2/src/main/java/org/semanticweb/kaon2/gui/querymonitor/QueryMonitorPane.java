package org.semanticweb.kaon2.gui.querymonitor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.EventListener;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.EventListenerList;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.datalog.DatalogMonitor;
import org.semanticweb.kaon2.datalog.Evaluator;
import org.semanticweb.kaon2.datalog.ExtensionalManager;
import org.semanticweb.kaon2.datalog.TupleStream;
import org.semanticweb.kaon2.datalog.delta.DeltaExtensionalDatabase;
import org.semanticweb.kaon2.datalog.extension.PredicateExtension;
import org.semanticweb.kaon2.datalog.rules.ExecutionPlan;
import org.semanticweb.kaon2.datalog.rules.ProgramEvaluator;
import org.semanticweb.kaon2.datalog.rules.RecursiveBlockEvaluator;

/**
 * A Swing component which displays a query model and its elements.
 * To use this component, create one, and call setQueryModel.
 * When using it, note that, like all Swing components, it is NOT thread-safe.
 */
public abstract class QueryMonitorPane extends JComponent {
    /**
     * Blank space, in pixels, kept on every side of the drawn elements.
     */
    protected final int DISPLAY_MARGIN=10;
    
    protected final Timer m_repaintTimer;
    protected final PauseMonitor m_pauseMonitor;
    protected QueryModel m_queryModel;   // current (or last) query being displayed
    protected Rectangle m_scrollToBounds; // the area to scroll to
    protected boolean m_trackProgress;          // whether to automatically scroll to current progress
    protected boolean m_pauseAtEnd;
    protected ExecutionPlan m_executionPlan;
     
    public QueryMonitorPane() {
        // No layout manager is used; elements are painted directly rather than added as child
        // components.
        setLayout(null);
        // Fires every 500 ms between programEvaluatorStarted and programEvaluatorEnding.
        m_repaintTimer=new Timer(500,new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                schedulePeriodicalUpdate();
            }
        });
        m_pauseMonitor=new PauseMonitor();
        // Starts with no model, so the preferred size is 1x1.
        setQueryModel(null);
        
        setBackground(Color.WHITE);
        setToolTipText(""); // register with the tooltip manager so that getToolTipText is called
        
        // nested loop double-click
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent event) {
                if (event.getClickCount()==2) {
                    // Coordinates are passed unchanged from the mouse event. The first element in
                    // model order that reports this position wins.
                    QueryElement element=getQueryElementAt(event.getPoint().x,event.getPoint().y);
                    if (element instanceof NestedLoop) {
                        NestedLoop nestedLoop=(NestedLoop)element;
                        try {
                            PredicateExtension predicateExtension=nestedLoop.getPredicateExtension();
                            new ExtensionViewer(predicateExtension,getNamespaces(),m_queryModel.getPredicateIndex(),m_queryModel.getExtensionName(predicateExtension));
                        }
                        catch (KAON2Exception e) {
                            // A failure to read the extension only prints the error, and no viewer
                            // is opened.
                            e.printStackTrace();
                        }
                    }                     
                }
            }
        });
    }
    
    /**
     * Set the query model which should appear in this pane.
     * 
     * @param queryModel the new model
     */
    public void setQueryModel(QueryModel queryModel) {
        m_queryModel=queryModel;
        if (m_queryModel!=null) {
            int width=0,height=0;
            Iterator<QueryElement> i=m_queryModel.elements();
            while (i.hasNext()) {
                Rectangle bounds=i.next().getBounds();
                // Preferred size covers the right and bottom edge of every element, plus the
                // margin on both sides. For example, an element at x=30 with width 100 gives a
                // preferred width of 130+20=150.
                width=Math.max(width,bounds.x + bounds.width);
                height=Math.max(height,bounds.y + bounds.height);
           }
            setPreferredSize(new Dimension(width+2*DISPLAY_MARGIN,height+2*DISPLAY_MARGIN));
        }
        else
            setPreferredSize(new Dimension(1,1));
        // revalidate lets an enclosing scroll pane pick up the new preferred size.
        revalidate();
        repaint();
    }
    
    /**
     * Turn on/off automatically scrolling to the current execution of an operator.
     * 
     * @param trackProgress whether to track progress or not
     */
    public void setTrackProgress(boolean trackProgress) {
        boolean oldVal=m_trackProgress;
        m_trackProgress=trackProgress;
        // firePropertyChange sends no event when the old and new values are equal.
        firePropertyChange("trackProgress",oldVal,m_trackProgress);
    }
    
    /**
     * Return whether this pane tracks progress - i.e., automatically scrolls to the current execution of an operator
     * 
     * @return whether this pane tracks progress or not
     */
    public boolean getTrackProgress() {
        return m_trackProgress;
    }
    
    /**
     * Turn on/off pausing the execution when done
     * 
     * @param pauseAtEnd whether to trigger a pause when execution ends
     */
    public void setPauseAtEnd(boolean pauseAtEnd) {
        boolean oldVal=m_pauseAtEnd;
        m_pauseAtEnd=pauseAtEnd;
        firePropertyChange("pauseAtEnd",oldVal,m_pauseAtEnd);
    }
    
    /**
     * Return whether this pane pauses the execution when done
     * 
     * @return whether this pane pauses the execution when done
     */
    public boolean getPauseAtEnd() {
        return m_pauseAtEnd;
    }
    
    /**
     * @return the query model currently displayed
     */
    public QueryModel getQueryModel() {
        return m_queryModel;
    }
    
    /**
     * Pause or resume the execution.
     * 
     * @param paused whether to pause or resume
     */
    public void setPaused(boolean paused) {
        m_pauseMonitor.setPaused(paused);
    }
    
    /**
     * Query if the execution is paused
     * 
     * @return whether the execution is paused or not
     */
    public boolean isPaused() {
        return m_pauseMonitor.getPaused();
    }
    
    /**
     * Register the given PauseMonitorListener for pause change events
     * 
     * @param listener the listener to register
     */
    public void addPauseMonitorListener(PauseMonitorListener listener) {
        m_pauseMonitor.addPauseMonitorListener(listener);
    }
    
    /**
     * Only valid after notifyExecutionPlan has stored a plan, because m_executionPlan starts as
     * null.
     */
    public void saveExecutionPlan(File file) throws IOException {
        m_executionPlan.save(file);
    }
    
    /**
     * Schedule an update of the display - to be displayed in the next event dispatching thread (AWT thread)
     */
    protected void schedulePeriodicalUpdate() {
        // Runs the update on the event dispatch thread. This matters because
        // programEvaluatorEnding calls this from the evaluator's thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                updatePeriodically();
            }
        });
    }
    
    /*
     * Called periodically.
     */
    protected void updatePeriodically() {
        if (m_queryModel!=null) {
            // Locking the model keeps the evaluator callbacks from changing elements during the
            // update.
            synchronized(m_queryModel) {
                // check for scrolling to a new progress
                if (m_scrollToBounds!=null) {
                    if (m_trackProgress)
                        scrollRectToVisible(m_scrollToBounds);
                    // The target is consumed even when tracking is off, so turning tracking on
                    // later does not jump to an old position.
                    m_scrollToBounds=null;
                }
                repaint();
            }
        }
    }
    
    protected void paintComponent(Graphics g) {
        // fill the background
        Color oldColor=g.getColor();
        g.setColor(getBackground());
        g.fillRect(0,0,getWidth(),getHeight());
        g.setColor(oldColor);
        
        if (m_queryModel!=null) {
            // Element bounds are relative to the margin. The clip is read after the translate so
            // that it uses the same coordinates as those bounds.
            g.translate(DISPLAY_MARGIN,DISPLAY_MARGIN);
            Graphics2D g2d=(Graphics2D)g;
            Rectangle clip=g2d.getClipBounds();
            // Holds the same lock as the evaluator callbacks, so elements are not changed
            // mid-paint.
            synchronized(m_queryModel) {
                Iterator<QueryElement> i=m_queryModel.elements();
                while (i.hasNext()) {
                    QueryElement element=i.next();
                    if (clip.intersects(element.getBounds())) element.paint(g2d); // paint only the elements intersecting the clip (optimization)
                }
            }
            // Restores the translation so the caller's Graphics is left as it was received.
            g.translate(-DISPLAY_MARGIN,-DISPLAY_MARGIN);
        }
    }

    /**
     * Create a new DatalogMonitor which reflects the data in this component
     * 
     * @return the new DatalogMonitor
     */
    public DatalogMonitor createDatalogMonitor() {
        return new TraceDatalogMonitor(this);
    }
    
    /**
     * Get the node at given position.
     * 
     * @param x the x position
     * @param y the y position
     * @return the query model node at the given position, or null if there is no such node
     */
    public QueryElement getQueryElementAt(int x,int y) {
        if (m_queryModel!=null) {
            synchronized(m_queryModel) {
                Iterator<QueryElement> i=m_queryModel.elements();
                while (i.hasNext()) {
                    QueryElement element=i.next();
                    // Returns the first element in model order that reports this position, or null
                    // when none does.
                    if (element.isAtPosition(x,y)) return element;
                }
            }
            return null;
        }
        else
            return null;
    }
    
    public String getToolTipText(MouseEvent event) {
        if (m_queryModel!=null) {
            synchronized(m_queryModel) {
                Iterator<QueryElement> i=m_queryModel.elements();
                while (i.hasNext()) {
                    QueryElement element=i.next();
                    // Uses the same first-match rule as getQueryElementAt. Returning null shows no
                    // tooltip.
                    if (element.isAtPosition(event.getX(),event.getY())) return element.getToolTipText();
                }
            }
            return null;
        }
        else
            return null;
    }
    
    protected abstract Namespaces getNamespaces();
    
// INNER CLASSES
    
    protected static class TraceDatalogMonitor implements DatalogMonitor {
        protected final QueryMonitorPane m_queryMonitorPane;
        // remember these, so we do not have to pass them around
        protected ExtensionalManager m_extensionalManager;
        protected DeltaExtensionalDatabase m_deltaOldIntensionalPredicatesDB;
        protected DeltaExtensionalDatabase m_deltaNewIntensionalPredicatesDB;
        
        public TraceDatalogMonitor(QueryMonitorPane queryMonitorPane) {
            m_queryMonitorPane=queryMonitorPane;
        }
        
        public ExecutionPlan notifyExecutionPlan(ExecutionPlan executionPlan) {
            // Setting this system property replaces the evaluator's plan with one loaded from that
            // file. If loading fails, the evaluator's own plan is kept and returned.
            String useExecutionPlan=System.getProperty("kaon2.useExecutionPlan");
            if (useExecutionPlan!=null) {
                try {
                    executionPlan=ExecutionPlan.load(new File(useExecutionPlan));
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Stored so that saveExecutionPlan can write it later.
            m_queryMonitorPane.m_executionPlan=executionPlan;
            return executionPlan;
        }
        
        public void noitifyProgramCompiled(ProgramEvaluator programEvaluator) {
        }
        
        /**
         * The extensional manager and the delta databases are kept in fields so later callbacks do
         * not need them passed in.
         */
        public void programEvaluatorStarted(ProgramEvaluator programEvaluator) {
            m_extensionalManager=programEvaluator.getExtensionalManager();
            m_deltaOldIntensionalPredicatesDB=programEvaluator.getDeltaOldIntensionalPredicatesDB();
            m_deltaNewIntensionalPredicatesDB=programEvaluator.getDeltaNewIntensionalPredicatesDB();
            // The graphics come from getGraphics, so they are disposed here in the finally block
            // once Program has used them.
            Graphics2D g2d=(Graphics2D)m_queryMonitorPane.getGraphics();
            try {
                QueryModel queryModel=new QueryModel(m_queryMonitorPane.getNamespaces(),m_extensionalManager,programEvaluator.getPredicateIndex(),m_deltaOldIntensionalPredicatesDB,m_deltaNewIntensionalPredicatesDB);
                new Program(queryModel,g2d,programEvaluator);
                m_queryMonitorPane.setQueryModel(queryModel);
            }
            catch (KAON2Exception e) {
                // With no model, every later callback returns early and nothing is drawn. The
                // repaint timer is still started.
                m_queryMonitorPane.setQueryModel(null);
                e.printStackTrace();
            }
            finally {
                g2d.dispose();
            }
            m_queryMonitorPane.m_repaintTimer.start();
        }
        
        /**
         * Stops the periodic repaint and queues one last update so the final state is shown. With
         * pause-at-end set, the calling thread then blocks in checkPaused until the pause is
         * cleared.
         */
        public void programEvaluatorEnding(ProgramEvaluator programEvaluator) {
            m_queryMonitorPane.m_repaintTimer.stop();
            m_queryMonitorPane.schedulePeriodicalUpdate();
            if (m_queryMonitorPane.m_pauseAtEnd)
                m_queryMonitorPane.m_pauseMonitor.setPaused(true);
            m_queryMonitorPane.m_pauseMonitor.checkPaused();
        }
        
        public void executionStarted(Evaluator evaluator) {
            // The pause is checked before the model lock is taken, so a blocked evaluator never
            // holds the model lock and painting can go on while paused.
            m_queryMonitorPane.m_pauseMonitor.checkPaused();
            if (m_queryMonitorPane.m_queryModel==null) return;
            synchronized(m_queryMonitorPane.m_queryModel) {
                QueryModel.QueryElementListNode queryElements=m_queryMonitorPane.m_queryModel.getQueryElementsForOperator(evaluator);
                if (queryElements!=null) {
                    // Only the first element mapped to the operator is started and becomes the
                    // scroll target. The other callbacks walk the whole list.
                    queryElements.m_queryElement.executionStarted();
                    m_queryMonitorPane.m_scrollToBounds=new Rectangle(queryElements.m_queryElement.getBounds());
                    // Extends the scroll target 40 pixels below the element. For example, bounds
                    // at y=100 with height 20 make 100..160 visible.
                    m_queryMonitorPane.m_scrollToBounds.height+=40;
                }
            }
        }
        
        public void executionEnding(Evaluator evaluator) {
            m_queryMonitorPane.m_pauseMonitor.checkPaused();
            if (m_queryMonitorPane.m_queryModel==null) return;
            synchronized(m_queryMonitorPane.m_queryModel) {
                QueryModel.QueryElementListNode queryElements=m_queryMonitorPane.m_queryModel.getQueryElementsForOperator(evaluator);
                while (queryElements!=null) {
                    queryElements.m_queryElement.executionEnding();
                    queryElements=queryElements.m_next;
                }
            }
        }
        
        public void iterationCompleted(RecursiveBlockEvaluator recursiveBlockEvaluator) {
            m_queryMonitorPane.m_pauseMonitor.checkPaused();
            if (m_queryMonitorPane.m_queryModel==null) return;
            synchronized(m_queryMonitorPane.m_queryModel) {
                QueryModel.QueryElementListNode queryElements=m_queryMonitorPane.m_queryModel.getQueryElementsForOperator(recursiveBlockEvaluator);
                while (queryElements!=null) {
                    queryElements.m_queryElement.iterationCompleted();
                    queryElements=queryElements.m_next;
                }
            }
        }
        
        public void tupleStreamStarted(TupleStream tupleStream) {
            m_queryMonitorPane.m_pauseMonitor.checkPaused();
            if (m_queryMonitorPane.m_queryModel==null) return;
            synchronized(m_queryMonitorPane.m_queryModel) {
                QueryModel.QueryElementListNode queryElements=m_queryMonitorPane.m_queryModel.getQueryElementsForOperator(tupleStream);
                while (queryElements!=null) {
                    queryElements.m_queryElement.tupleStreamStarted();
                    queryElements=queryElements.m_next;
                }
            }
        }
        
        public void tupleStreamStopping(TupleStream tupleStream) {
            m_queryMonitorPane.m_pauseMonitor.checkPaused();
            if (m_queryMonitorPane.m_queryModel==null) return;
            synchronized(m_queryMonitorPane.m_queryModel) {
                QueryModel.QueryElementListNode queryElements=m_queryMonitorPane.m_queryModel.getQueryElementsForOperator(tupleStream);
                while (queryElements!=null) {
                    queryElements.m_queryElement.tupleStreamStopping();
                    queryElements=queryElements.m_next;
                }
            }
        }
        
        public void tupleStreamAdvanced(TupleStream tupleStream) {
            m_queryMonitorPane.m_pauseMonitor.checkPaused();
            if (m_queryMonitorPane.m_queryModel==null) return;
            synchronized(m_queryMonitorPane.m_queryModel) {
                QueryModel.QueryElementListNode queryElements=m_queryMonitorPane.m_queryModel.getQueryElementsForOperator(tupleStream);
                while (queryElements!=null) {
                    queryElements.m_queryElement.tupleStreamAdvanced();
                    queryElements=queryElements.m_next;
                }
            }
        }        
    }
    
    /**
     * A monitor for pausing so "wait" could be used.
     */
    protected static class PauseMonitor {
        protected final EventListenerList m_listeners=new EventListenerList();
        protected boolean m_paused=false;
        
        public PauseMonitor() {
        }
        
        public synchronized void setPaused(boolean paused) {
            m_paused=paused;
            // in case we change from paused to non-paused, we have to notify all
            notifyAll();
            firePauseChanged(m_paused);
        }
        
        public synchronized boolean getPaused() {
            return m_paused;
        }
        
        /**
         * Synchronized because wait() needs this object's monitor, and setPaused calls notifyAll
         * on the same monitor. The calling thread blocks here until another thread clears the
         * pause. An interrupt ends the pause, restores the thread's interrupt flag for the caller
         * and returns without waiting again.
         */
        public synchronized void checkPaused() {
            // This is SYNCHRONIZED because it has to be used as a "monitor" for the wait(),
            // as well as on synchronized monitor for making wait() calls valid.
            while (m_paused)
                try {
                    wait();
                }
                catch (InterruptedException interruptedException) {
                    // Cleared here so that later checkPaused calls return at once after an
                    // interrupt. No pauseChanged event is fired for this change.
                    m_paused=false;
                    Thread.currentThread().interrupt();
                    break;
                }
        }
        
        public synchronized void addPauseMonitorListener(PauseMonitorListener listener) {
            m_listeners.add(PauseMonitorListener.class,listener);
        }
        
        protected void firePauseChanged(boolean paused) {
            PauseMonitorListener[] listeners=m_listeners.getListeners(PauseMonitorListener.class);
            for (PauseMonitorListener listener : listeners)
                listener.pauseChanged(paused);
        }
    }
    
    public interface PauseMonitorListener extends EventListener {
        /**
         * Triggered when "pause" is changed.
         * 
         * @param paused whether we are now paused or not
         */
        public void pauseChanged(boolean paused);
    }
}
