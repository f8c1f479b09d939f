/*
 * Builds a Swing panel that shows a query evaluation trace in a scrollable QueryMonitorPane, with
 * a row of controls beneath it that forward to that pane: save plan, track progress, pause at end,
 * a pause toggle and clear. Subclasses supply the namespaces through getNamespaces, which the
 * monitor pane calls back to render names. The nested DatalogDebugger is a DatalogMonitor that
 * opens a frame holding such a panel when evaluation begins and forwards each evaluation event to
 * the monitor that panel creates. It disposes the frame when program evaluation ends, so a later
 * program opens a fresh window.
 */
package org.semanticweb.kaon2.gui.querymonitor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.datalog.DatalogMonitor;
import org.semanticweb.kaon2.datalog.Evaluator;
import org.semanticweb.kaon2.datalog.TupleStream;
import org.semanticweb.kaon2.datalog.rules.ExecutionPlan;
import org.semanticweb.kaon2.datalog.rules.ProgramEvaluator;
import org.semanticweb.kaon2.datalog.rules.RecursiveBlockEvaluator;

/**
 * A pane that traces the evaluation of a query.
 */
public abstract class QueryTracePane extends JPanel {

    /**
     * The main element of this UI.
     */
    protected final QueryMonitorPane m_queryMonitorPane;
    
    /**
     * The check-box for tracking the progress.
     */
    protected final JCheckBox m_trackProgress;
    
    /**
     * The check-box for pausing the display after the execution is finished.
     */
    protected final JCheckBox m_pauseAtEnd;
    
    /**
     * The toggle button for pausing evaluation.
     */
    protected final JToggleButton m_pauseButton;
    
    /**
     * Creates a <code>QueryTracePane</code> with no program loaded.
     */
    public QueryTracePane() {
        super(new BorderLayout(4,0));
        
        // The anonymous subclass defers namespace lookup to this panel's abstract getNamespaces,
        // so each concrete panel decides which namespaces the trace uses.
        m_queryMonitorPane = new QueryMonitorPane() {
            public Namespaces getNamespaces() {
                return QueryTracePane.this.getNamespaces();
            }
        };
        
        JButton clearButton = new JButton("Clear");
        clearButton.setMnemonic('C');
        clearButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                QueryTracePane.this.clearTrace();
            }
        });
        
        m_trackProgress = new JCheckBox("Track progress");
        m_trackProgress.setMnemonic('T');
        m_trackProgress.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                m_queryMonitorPane.setTrackProgress(m_trackProgress.isSelected());
            }
        });
        // doClick selects the box and fires the listener added just above, so the monitor pane
        // starts with progress tracking on; the listener must be registered before this call or
        // the pane would not be told.
        m_trackProgress.doClick();
        
        m_pauseAtEnd = new JCheckBox("Pause at end");
        m_pauseAtEnd.setMnemonic('A');
        m_pauseAtEnd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                m_queryMonitorPane.setPauseAtEnd(m_pauseAtEnd.isSelected());
            }
        });
        // As with progress tracking, this selects the box and pushes the initial true value to the
        // monitor pane through the listener.
        m_pauseAtEnd.doClick();
        
        m_pauseButton = new JToggleButton("Pause");
        m_pauseButton.setMnemonic('P');
        m_pauseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                // The new state is taken from the monitor pane's own paused flag, not from the
                // button, so the button's look is brought back in line by the pause listener
                // registered further down.
                m_queryMonitorPane.setPaused(!m_queryMonitorPane.isPaused());
            }
        });
        
        JButton saveButton = new JButton("Save Plan");
        saveButton.setMnemonic('S');
        saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                Component component = QueryTracePane.this;
                // Walks up the parent chain until it reaches the enclosing JFrame, which becomes
                // the owner of the save dialog.
                while (!(component instanceof JFrame)) {
                    component = component.getParent();
                }
                JFileChooser fileChooser = new JFileChooser();
                int returnValue = fileChooser.showSaveDialog((JFrame)component);
                if (returnValue == JFileChooser.APPROVE_OPTION) {
                    File file = fileChooser.getSelectedFile();
                    try {
                        m_queryMonitorPane.saveExecutionPlan(file);
                    }
                    catch (IOException e) {
                        // A failed save is reported only as a stack trace on standard error; the
                        // user sees no message.
                        e.printStackTrace();
                    }
                }
            }
        });
        
        m_queryMonitorPane.addPauseMonitorListener(new QueryMonitorPane.PauseMonitorListener() {
            public void pauseChanged(final boolean paused) {
                // The button update is queued onto the Swing event dispatch thread, because the
                // pause notification can arrive from whatever thread changed the pause state.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        m_pauseButton.setSelected(paused);
                    }
                });
            }
        });

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(saveButton);
        buttonPanel.add(m_trackProgress);
        buttonPanel.add(m_pauseAtEnd);
        buttonPanel.add(m_pauseButton);
        buttonPanel.add(clearButton);
        
        JScrollPane scrollPane = new JScrollPane(m_queryMonitorPane);
        add(scrollPane, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
        
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    }
    
    /**
     * Clears the trace.
     */
    public void clearTrace() {
        // Passing a null model to the monitor pane is how the displayed trace is emptied.
        m_queryMonitorPane.setQueryModel(null);
    }
    
    /**
     * Creates a <code>DatalogMonitor</code> that will be used to display the
     * created trace in this panel.
     * 
     * @return
     *      A <code>DatalogMonitor</code> that displays the trace in this panel.
     */
    public DatalogMonitor createDatalogMonitor() {
        // The returned monitor feeds the pane shown in this panel, so events sent to it appear
        // here.
        return m_queryMonitorPane.createDatalogMonitor();
    }

    /**
     * @return
     *      The namespaces to use.
     */
    protected abstract Namespaces getNamespaces();
    
    /**
     * Forwards every DatalogMonitor event to a trace panel in its own window, creating the window
     * lazily and discarding it when program evaluation ends.
     */
    public static class DatalogDebugger implements DatalogMonitor {

        protected final Namespaces m_namespaces;
        /**
         * The window currently shown, or null when none is open.
         */
        protected JFrame m_frame;
        /**
         * Monitor of the open window; while it is null the forwarding methods drop events.
         */
        protected DatalogMonitor m_queryMonitor;
        /**
         * When not null, the execution plan is read from this file and replaces the plan the
         * evaluator supplies.
         */
        protected File m_executionPlanFile;

        public DatalogDebugger() {
            // Uses the shared Namespaces.INSTANCE, so the prefixes registered below are added to
            // that shared object.
            this(Namespaces.INSTANCE,null);
        }
        
        public DatalogDebugger(Namespaces namespaces, File executionPlanFile) {
            m_namespaces = namespaces;
            m_executionPlanFile = executionPlanFile;
            // Derived prefixes are gathered in a map first and registered afterwards, so the
            // namespaces are not changed while their prefix iterator is in use. For example,
            // prefix p bound to N yields int$p bound to int$N and m$int$p bound to magic$int$N.
            Map<String, String> map = new HashMap<String, String>();
            Iterator<String> iterator=m_namespaces.prefixes();
            while (iterator.hasNext()) {
                String prefix = iterator.next();
                String namespace = m_namespaces.getNamespaceForPrefix(prefix);
                map.put("int$" + prefix, "int$" + namespace);
                map.put("m$int$" + prefix, "magic$int$" + namespace);
            }
            for (Iterator<Map.Entry<String, String>> entries = map.entrySet().iterator(); entries.hasNext(); ) {
                Map.Entry<String, String> entry = entries.next();
                m_namespaces.registerPrefix(entry.getKey(), entry.getValue());
            }
            // Fixed prefixes for the internal namespace and its int$ and magic$int$ forms,
            // registered after the derived ones.
            m_namespaces.registerPrefix("kaon2", "http://kaon2.semanticweb.org/internal#");
            m_namespaces.registerPrefix("int", "int$http://kaon2.semanticweb.org/internal#");
            m_namespaces.registerPrefix("m$int", "magic$int$http://kaon2.semanticweb.org/internal#");
        }

        /**
         * Always opens a new window here, replacing any earlier m_frame and m_queryMonitor. If
         * loading the plan file fails, the trace is printed and the plan passed in is used; the
         * window's monitor decides the plan returned.
         */
        public ExecutionPlan notifyExecutionPlan(ExecutionPlan executionPlan) {
            openFrameWindow();
            if (m_executionPlanFile!=null) {
                try {
                    executionPlan=ExecutionPlan.load(m_executionPlanFile);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return m_queryMonitor.notifyExecutionPlan(executionPlan);
        }

        /**
         * Only forwarded when a window is open; no window is created for this event.
         */
        public void noitifyProgramCompiled(ProgramEvaluator programEvaluator) {
            if (m_queryMonitor!=null) {
                m_queryMonitor.noitifyProgramCompiled(programEvaluator);
            }
        }
        
        public void programEvaluatorStarted(ProgramEvaluator programEvaluator) {
            // The window is opened lazily at the first program start, or again after
            // programEvaluatorEnding has cleared it.
            if (m_queryMonitor==null) {
                openFrameWindow();
            }
            if (m_queryMonitor!=null) {
                m_queryMonitor.programEvaluatorStarted(programEvaluator);
            }
        }
        
        public void executionStarted(Evaluator evaluator) {
            if (m_queryMonitor!=null) {
                m_queryMonitor.executionStarted(evaluator);
            }
        }
        
        public void executionEnding(Evaluator evaluator) {
            if (m_queryMonitor!=null) {
                m_queryMonitor.executionEnding(evaluator);
            }
        }
        
        public void iterationCompleted(RecursiveBlockEvaluator evaluator) {
            if (m_queryMonitor!=null) {
                m_queryMonitor.iterationCompleted(evaluator);
            }
        }

        public void tupleStreamStarted(TupleStream tupleStream) {
            if (m_queryMonitor!=null) {
                m_queryMonitor.tupleStreamStarted(tupleStream);
            }
        }

        public void tupleStreamStopping(TupleStream tupleStream) {
            if (m_queryMonitor!=null) {
                m_queryMonitor.tupleStreamStopping(tupleStream);
            }
        }
        
        public void tupleStreamAdvanced(TupleStream tupleStream) {
            if (m_queryMonitor!=null) {
                m_queryMonitor.tupleStreamAdvanced(tupleStream);
            }
        }
        
        public void programEvaluatorEnding(ProgramEvaluator programEvaluator) {
            if (m_queryMonitor!=null) {
                m_queryMonitor.programEvaluatorEnding(programEvaluator);
            }
            // The end event is forwarded first, then the window is disposed and both references
            // cleared, so the next program start opens a new window.
            if (m_frame!=null) {
                m_frame.dispose();
                m_frame=null;
                m_queryMonitor=null;
            }
        }
        
        /**
         * The panel is sized to three quarters of the screen, and the packed frame is centred. On
         * a 1920 by 1080 screen the panel asks for 1440 by 810, and a packed frame of 1456 by 850
         * is placed at (232, 115).
         */
        protected void openFrameWindow() {
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            QueryTracePane queryTracePane = new QueryTracePane() {
                protected Namespaces getNamespaces() {
                    return m_namespaces;
                }
            };
            
            queryTracePane.setPreferredSize(new Dimension(
                    screenSize.width*3/4, screenSize.height*3/4));            
            m_queryMonitor = queryTracePane.createDatalogMonitor();
            
            m_frame = new JFrame("Query Debugging");
            // Closing this window ends the whole Java process, not just the debugger.
            m_frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            m_frame.setContentPane(queryTracePane);
            m_frame.pack();
            Dimension size = m_frame.getSize();
            m_frame.setLocation(
                    (screenSize.width-size.width)/2,
                    (screenSize.height-size.height)/2);
            m_frame.setVisible(true);
            m_frame.toFront();
            // Blocks the calling thread for half a second after showing the window; an
            // interruption only ends the wait early.
            try {
                // give the window some time to appear
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                // ignore
            }
        }
    }
}
