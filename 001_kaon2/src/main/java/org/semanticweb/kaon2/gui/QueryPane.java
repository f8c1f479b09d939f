/*
 * Provides a Swing panel where the user writes a SPARQL query, can insert entity labels from a
 * list, runs the query on a background thread against a reasoner, and sees the rows in a table.
 * Pressing Go calls answerQuery, whose QueryThread constructor runs on the event thread: it
 * snapshots the query and options, records itself in m_queryThread, disables the editing controls
 * and puts the table into wait mode before starting. The worker evaluates the query and posts a
 * callback to the event thread that clears m_queryThread, re-enables controls and shows either
 * results or an error. m_queryThread is the only running flag that updateAvailability and
 * cancelQuery consult. ontologyChanged refills the entity list from the current ontology and its
 * imports.
 */
package org.semanticweb.kaon2.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.semanticweb.kaon2.api.Cursor;
import org.semanticweb.kaon2.api.Entity;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.reasoner.Query;
import org.semanticweb.kaon2.api.reasoner.Reasoner;

/**
 * This pane is used for processing OWL/RDF queries.
 */
public class QueryPane extends JPanel {
    /**
     * The GUI that this pane is contained in.
     */
    protected final GUI m_gui;
    /**
     * The list of entities in the current ontology.
     */
    protected final EntityList m_entityList;
    /**
     * The text area used for specifying the query.
     */
    protected final JTextArea m_query;
    /**
     * The label above the query result table.
     */
    protected final JLabel m_answerLabel;
    /**
     * The model for the table that displays query results.
     */
    protected final ResultsModel m_resultsModel;
    /**
     * The table that displays the results of queries.
     */
    protected final JTable m_resultsTable;
    /**
     * The button for answering queries.
     */
    protected final JButton m_answerQueryButton;
    /**
     * The button for cancelling queries.
     */
    protected final JButton m_cancelQueryButton;
    /**
     * The check box for debugging rules.
     */
    protected final JCheckBox m_debugQueryButton;
    /**
     * Check box for activating trace output.
     */
    protected final JCheckBox m_traceQueryButton;
    /**
     * The check box for dumping the ABox.
     */
    protected final JCheckBox m_dumpABoxButton;
    /**
     * The thread that answers queries, if any.
     */
    protected QueryThread m_queryThread;
    
    /**
     * Constructs a new query pane for the specified GUI.
     * 
     * @param gui The GUI that this pane resides in.
     */
    public QueryPane(GUI gui) {
        // Three columns: the entity list, the query area and the button panel, with the answer
        // label and results table spanning all three below.
        super(new GridBagLayout());
        
        m_gui=gui;

        m_entityList=new EntityList(m_gui);
        // A double click inserts the selected entity's display label at the caret, replacing any
        // selected text. m_query is assigned further down, but the listener reads the field only
        // when clicked, after construction has finished.
        m_entityList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent event) {
                if (event.getClickCount()>=2) {
                    int index=m_entityList.getSelectedIndex();
                    if (index!=-1) {
                        String displayLabel=m_entityList.getListElement(index).m_displayLabel;
                        m_query.replaceSelection(displayLabel);
                        m_query.requestFocus();
                    }
                }
            }
        });
        
        m_query=new JTextArea();
        m_query.setText("SELECT ?x ?y WHERE { ?x rdf:type a:Concept ; a:property ?y }");
        
        m_answerQueryButton=new JButton("Go");
        m_answerQueryButton.setMnemonic(KeyEvent.VK_G);
        m_answerQueryButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // The text is read at click time, so the query is whatever the area holds then.
                answerQuery(m_query.getText());
            }
        });
        m_cancelQueryButton=new JButton("Cancel");
        m_cancelQueryButton.setMnemonic(KeyEvent.VK_C);
        m_cancelQueryButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                cancelQuery();
            }
        });
        m_debugQueryButton=new JCheckBox("Debug Rules");
        m_debugQueryButton.setMnemonic(KeyEvent.VK_D);
        m_dumpABoxButton=new JCheckBox("Dump ABox");
        m_dumpABoxButton.setMnemonic(KeyEvent.VK_A);
        m_traceQueryButton=new JCheckBox("Trace");
        m_traceQueryButton.setMnemonic(KeyEvent.VK_T);
        // The buttons stack vertically by bumping gridy. The 8-pixel bottom inset spaces them, and
        // horizontal fill gives all of them the panel's width.
        JPanel buttonPanel=new JPanel(new GridBagLayout());
        GridBagConstraints buttonPanelConstraints=new GridBagConstraints(0,0,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,8,0),0,0);
        buttonPanel.add(m_answerQueryButton,buttonPanelConstraints);
        buttonPanelConstraints.gridy++;
        buttonPanel.add(m_cancelQueryButton,buttonPanelConstraints);
        buttonPanelConstraints.gridy++;
        buttonPanel.add(m_debugQueryButton,buttonPanelConstraints);
        buttonPanelConstraints.gridy++;
        buttonPanel.add(m_dumpABoxButton,buttonPanelConstraints);
        buttonPanelConstraints.gridy++;
        buttonPanel.add(m_traceQueryButton,buttonPanelConstraints);
        
        m_resultsModel=new ResultsModel(m_gui);
        m_resultsTable=new JTable(m_resultsModel);
        m_resultsTable.setPreferredScrollableViewportSize(new Dimension(600,300));
        
        // One constraints object is mutated and reused. GridBagLayout copies constraints on add,
        // so later changes do not affect components already added.
        GridBagConstraints constraints=new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(2,2,2,2),0,0);
        JLabel label;

        label=new JLabel("Entities:");
        label.setDisplayedMnemonic('E');
        label.setLabelFor(m_entityList);
        add(label,constraints);
        constraints.gridx++;
        // The query label spans columns 1 and 2, so it sits above both the query area and the
        // button panel.
        constraints.gridwidth=2;
        constraints.weightx=1.0;
        label=new JLabel("Query:");
        label.setDisplayedMnemonic('Q');
        label.setLabelFor(m_query);
        add(label,constraints);
        
        constraints.gridx=0;
        constraints.gridwidth=1;
        // Extra width is split 0.3/0.7 between the entity list and the query area. The weighty of
        // 0.3 here against 0.7 for the results table splits extra height between the two rows.
        constraints.weightx=0.3;
        constraints.weighty=0.3;
        constraints.fill=GridBagConstraints.BOTH;
        constraints.gridy++;
        JScrollPane entityScrollPane=new JScrollPane(m_entityList);
        entityScrollPane.setPreferredSize(new Dimension(200,200));
        add(entityScrollPane,constraints);
        constraints.gridx++;
        constraints.weightx=0.7;
        JScrollPane queryScrollPane=new JScrollPane(m_query);
        queryScrollPane.setPreferredSize(new Dimension(500,200));
        add(queryScrollPane,constraints);
        constraints.gridx++;
        constraints.weightx=0.0;
        constraints.weighty=0.0;
        // The button panel takes no extra space and keeps its preferred size.
        constraints.fill=GridBagConstraints.NONE;
        add(buttonPanel,constraints);
        
        constraints.gridx=0;
        constraints.gridy++;
        constraints.weightx=1.0;
        constraints.gridwidth=3;
        m_answerLabel=new JLabel("Answer:");
        m_answerLabel.setDisplayedMnemonic('A');
        m_answerLabel.setLabelFor(m_resultsTable);
        add(m_answerLabel,constraints);
        constraints.gridy++;
        constraints.weighty=0.7;
        constraints.fill=GridBagConstraints.BOTH;
        JScrollPane resultScrollPane=new JScrollPane(m_resultsTable);
        resultScrollPane.setPreferredSize(new Dimension(700,400));
        // Matching the viewport to the table background keeps the area below the last row from
        // showing a different color.
        resultScrollPane.getViewport().setBackground(m_resultsTable.getBackground());
        add(resultScrollPane,constraints);
        
        setBorder(BorderFactory.createEmptyBorder(8,8,8,8));
    }
    
    /**
     * Called whenever the current ontology or its connection (or both) changes.
     */
    public void ontologyChanged() {
        // Controls are refreshed and old results dropped before reloading. Entity loading is
        // bracketed by newElements and doneAdding. If there is no ontology, the list is left with
        // no entities.
        updateAvailability();
        m_resultsModel.clear();
        m_entityList.newElements();
        if (m_gui.getOntology()!=null) {
            try {
                loadEntities(m_gui.getOntology());
                for(final Ontology ontology : m_gui.getOntology().getAllImportedOntologies())
                    loadEntities(ontology);
            } catch (KAON2Exception e) {
                // On a failure the exception is only printed. Loading stops at that point, and
                // doneAdding still runs with whatever entities were already added.
                e.printStackTrace();
            }
        }
        m_entityList.doneAdding();
    }
    
    /**
     * This method loads entities from the given ontology.
     * 
     * @param ontology The ontology from which to load the entities.
     * @throws KAON2Exception When there is an error during the creation of an entity request.
     */
    protected void loadEntities(Ontology ontology) throws KAON2Exception {
    	// The cursor is closed in the finally block even if next or the cast to Entity throws.
    	Cursor cursor = ontology.createEntityRequest().openCursor();
    	try {
	        while(cursor.hasNext()){
	            Entity e = (Entity)cursor.next();
	            m_entityList.addElement(e);
	        }
    	}
    	finally {
    		cursor.close();
    	}
    }
    
    /**
     * Updates various GUI transients, based on current conditions in the program.
     */
    protected void updateAvailability() {
        // Without a connection everything is disabled. While a query runs, only Cancel is enabled
        // among the buttons, and the query text and check boxes are locked, but the entity list
        // and results table stay enabled.
        boolean isConnected=m_gui.getConnection()!=null;
        boolean isRunning=queryIsRunning();
        m_entityList.setEnabled(isConnected);
        m_query.setEnabled(isConnected && !isRunning);
        m_resultsTable.setEnabled(isConnected);
        m_answerQueryButton.setEnabled(isConnected && !isRunning);
        m_cancelQueryButton.setEnabled(isConnected && isRunning);
        m_debugQueryButton.setEnabled(isConnected && !isRunning);
        m_dumpABoxButton.setEnabled(isConnected && !isRunning);
        m_traceQueryButton.setEnabled(isConnected && !isRunning);
    }

    /**
     * Evaluates a query.
     * 
     * @param queryString     The query to evaluate.
     */
    public void answerQuery(String queryString) {
        // The QueryThread constructor does all the work, including registering itself in
        // m_queryThread and starting, so no reference is kept here. The Go button is disabled
        // while m_queryThread is set.
        new QueryThread(queryString);
    }
    
    /**
     * Returns true if a query is running.
     * 
     * @return true if a query is running.
     */
    protected boolean queryIsRunning() {
        // m_queryThread is set in the QueryThread constructor and cleared only in the event-thread
        // callbacks posted at the end of run. It therefore reads as running until the outcome has
        // been posted.
        return m_queryThread!=null;
    }
    
    /**
     * Tries to cancel the query, if any is running.
     */
    protected void cancelQuery() {
        // Cancelling only interrupts the reasoner. The thread then clears itself through its
        // InterruptedException path.
        if (m_queryThread!=null)
            m_queryThread.cancelQuery();
    }
    
    /**
     * The table model used for displaying query results.
     */
    protected static class ResultsModel extends AbstractTableModel {
        /**
         * The model has three states. In wait mode it shows one cell with a message. With no
         * variables it is a boolean answer in a single column. Otherwise there is one column per
         * distinguished variable and one row per tuple.
         */
        protected final GUI m_gui;
        protected List<Object[]> m_tuples;
        protected boolean m_wait;
        protected Variable[] m_variables;
        
        public ResultsModel(GUI gui) {
            m_gui=gui;
            m_tuples=Collections.emptyList();
            m_variables=new Variable[0];
        }

        @Override
        public int getColumnCount() {
            // At least one column is reported, so a boolean answer or a cleared table still has a
            // column to show.
            if (m_wait)
                return 1;
            else
                return Math.max(m_variables.length,1);
        }
        @Override
        public String getColumnName(int columnIndex) {
            if (m_wait)
                return "";
            else {
                if (m_variables.length==0)
                    return "Boolean Query Answer";
                else
                    return m_variables[columnIndex].getVariableName();
            }
        }
        /**
         * A structure change is fired rather than a data change, because the column count and
         * names change with the mode. This makes JTable rebuild its columns.
         */
        public void setWaitMode() {
            m_wait=true;
            fireTableStructureChanged();
        }
        public int getRowCount() {
            if (m_wait)
                return 1;
            else
                return m_tuples.size();
        }
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (m_wait)
                return "Query being processed, please wait...";
            else if (m_variables.length==0)
                return (m_tuples.isEmpty() ? "" : "Query is true.");
            else {
                Object[] tuple=m_tuples.get(rowIndex);
                return tuple[columnIndex];
            }
        }
        /**
         * The list is stored by reference. The worker builds it and does not touch it after
         * posting, so the event thread owns it from here on.
         */
        public void setResults(List<Object[]> tuples,Variable[] variables) {
            m_wait=false;
            m_tuples=tuples;
            m_variables=variables;
            fireTableStructureChanged();
        }
        /**
         * Returns to the initial state: zero rows and a single "Boolean Query Answer" column.
         */
        public void clear() {
            m_tuples=Collections.emptyList();
            m_variables=new Variable[0];
            m_wait=false;
            fireTableStructureChanged();
        }
    }
    
    /**
     * Thread that evaluates a query.
     */
    public class QueryThread extends Thread {
        /**
         * The query text, ontology and check-box states are captured on the event thread at
         * construction, so the worker does not read the query area or the check boxes.
         */
        protected final String m_queryString;
        protected final Ontology m_ontology;
        protected final Namespaces m_namespaces;
        protected final boolean m_debugQuery;
        protected final boolean m_dumpABox;
        protected final boolean m_traceQuery;
        /**
         * Set by the worker once the reasoner exists and read by cancelQuery from the event
         * thread. Until then a cancel has no effect.
         */
        protected Reasoner m_reasoner;
        
        public QueryThread(String queryString) {
            super("QueryAnswering");
            // As a daemon, the thread does not keep the JVM alive if the application exits
            // mid-query.
            setDaemon(true);
            m_queryString=queryString;
            m_ontology=m_gui.getOntology();
            m_namespaces=new Namespaces(m_gui.getNamespaces());
            m_debugQuery=m_debugQueryButton.isSelected();
            m_dumpABox=m_dumpABoxButton.isSelected();
            m_traceQuery=m_traceQueryButton.isSelected();
            // This must precede updateAvailability so the controls already see a running query: Go
            // is disabled and Cancel is enabled.
            m_queryThread=this;
            updateAvailability();
            m_resultsModel.setWaitMode();
            // The worker runs two steps below normal priority.
            setPriority(Thread.NORM_PRIORITY-2);
            if(m_traceQuery) {
                m_gui.m_queryTracePane.clearTrace();
                m_gui.showQueryTracePane();
            }
            // start comes last, so every field, including the final snapshots, is set before run
            // begins.
            start();
        }
        
        public void cancelQuery() {
            try {
                // Any KAON2Exception from interrupting is ignored.
                if (m_reasoner!=null)
                    m_reasoner.interrupt();
            } catch (KAON2Exception e) {}
        }
        
        public void run() {
            // Swing components are touched only through invokeLater, since this code runs on the
            // worker thread.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    m_answerLabel.setText("Answer:");
                }
            });
            try {
                final List<Object[]> tuples=new ArrayList<Object[]>();
                // A fresh reasoner is created per query, and the monitors are attached before the
                // query is created.
                m_reasoner=m_ontology.createReasoner();
                if (m_debugQuery)
                    m_reasoner.setParameter("reasonerMonitor",m_gui.m_queryDebugPane.createReasonerMonitor(m_dumpABox));
                if (m_traceQuery)
                	m_reasoner.setParameter("datalogMonitor",m_gui.m_queryTracePane.createDatalogMonitor());
                final Variable[] distinguishedVariables;
                // The one-element array lets the later Runnable read a value assigned after it is
                // declared. Only open() is timed. For example, if open takes 120 ms and iteration
                // takes longer, the label still says "computed in 120 ms".
                final long[] duration=new long[1];
                try {
                    Query query=m_reasoner.createQuerySPARQL(m_namespaces, m_queryString);
                    distinguishedVariables=query.getDistinguishedVariables();
                    long beforeTime=System.currentTimeMillis();
                    query.open();
                    duration[0]=System.currentTimeMillis()-beforeTime;
                    try {
                        while (!query.afterLast()) {
                            // Cloning gives each row its own array, and the substitution below
                            // edits the copy rather than the query's buffer.
                            Object[] tuple=query.tupleBuffer().clone();
                            for (int i=0;i<tuple.length;i++){
                            	Object obj = tuple[i];
                            	// Individuals are shown as their URI abbreviated through the
                            	// captured namespaces. All other values are stored unchanged.
                            	if(obj instanceof Individual) {
                            		String uri = ((Individual) obj).getURI();
                            		Object name = m_namespaces.abbreviateAsNamespace(uri);
                            		tuple[i] = name;
                            	}
                            }
                            tuples.add(tuple);
                            query.next();
                        }
                    } finally {
                        // The nested finally blocks dispose of the query before the reasoner, even
                        // when evaluation throws.
                        query.dispose();
                    }
                } finally {
                    m_reasoner.dispose();
                }

                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // Clearing m_queryThread before updateAvailability re-enables Go and the
                        // check boxes and disables Cancel.
                        m_queryThread=null;
                        updateAvailability();
                        m_resultsModel.setResults(tuples,distinguishedVariables);
                        m_answerLabel.setText("Answers ("+tuples.size()+" rows computed in "+duration[0]+" ms):");
                    }
                });
            } catch (final InterruptedException e) {
                // A cancelled query lands here. The table is cleared and no error is reported.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        m_queryThread=null;
                        updateAvailability();
                        m_resultsModel.clear();
                    }
                });
            } catch (final KAON2Exception | RuntimeException e) {
                // RuntimeException is caught alongside KAON2Exception, so any failure still clears
                // m_queryThread. Without this, the controls would stay in the running state.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        m_queryThread=null;
                        updateAvailability();
                        m_resultsModel.clear();
                        // The error is reported after the controls and table have been reset.
                        m_gui.reportError(e);
                    }
                });
            }
        }
    }
}
