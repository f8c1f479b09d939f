/*
 * Shows how a query is rewritten: four tabs hold the rules at successive reasoning stages and the
 * ABox facts, and a Clear button empties them all. A nested monitor receives the reasoning
 * engine's callbacks and formats each rule list with RulesPane.formatRules. It passes the text to
 * its pane through the Swing event queue. When ABox dumping is on, the preprocessed-rules callback
 * also walks the ontology and its imports and writes every stored fact as a line of text.
 */
package org.semanticweb.kaon2.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.semanticweb.kaon2.api.Entity;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.apicore.OntologyCore;
import org.semanticweb.kaon2.apicore.OntologySourceExtensionalDatabase;
import org.semanticweb.kaon2.datalog.ProgramContext;
import org.semanticweb.kaon2.datalog.TupleStream;
import org.semanticweb.kaon2.reasoner.ReasonerMonitor;
import org.semanticweb.kaon2.reasoner.ReasoningEngine;
import org.semanticweb.kaon2.util.InterruptFlag;

/**
 * This pane is used to display information to debug the query rewriting.
 */
public class QueryDebugPane extends JPanel {
    /**
     * Platform line separator; each ABox fact line and each header line ends with it.
     */
    protected static final String CR=System.getProperty("line.separator");
    protected final GUI m_gui;
    protected final JEditorPane m_allRules;
    protected final JEditorPane m_preprocessedRules;
    protected final JEditorPane m_magicRules;
    protected final JTextArea m_ABox;
    
    public QueryDebugPane(GUI gui) {
        super(new BorderLayout(4,0));
        
        m_gui=gui;
        
        // The rule panes use the HTML content type, so text passed to setText is rendered as HTML
        // rather than shown literally.
        m_allRules=new JEditorPane("text/html",null);
        m_preprocessedRules=new JEditorPane("text/html",null);
        m_magicRules=new JEditorPane("text/html",null);
        m_ABox=new JTextArea();
        
        JTabbedPane pane=new JTabbedPane(JTabbedPane.BOTTOM);

        pane.addTab("All Rules",new JScrollPane(m_allRules));
        // Mnemonic indices follow the order of the addTab calls (0 All Rules, 1 Preprocessed, 2
        // ABox, 3 magic), so reordering tabs needs matching index changes.
        pane.setMnemonicAt(0,KeyEvent.VK_A);
        pane.addTab("Preprocessed Rules",new JScrollPane(m_preprocessedRules));
        pane.setMnemonicAt(1,KeyEvent.VK_P);
        pane.addTab("ABox",new JScrollPane(m_ABox));
        pane.setMnemonicAt(2,KeyEvent.VK_B);
        pane.addTab("Maigc Rules",new JScrollPane(m_magicRules));
        pane.setMnemonicAt(3,KeyEvent.VK_M);
        add(pane, BorderLayout.CENTER);

        JButton clearButton=new JButton("Clear");
        clearButton.setMnemonic(KeyEvent.VK_C);
        clearButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                m_allRules.setText("");
                m_preprocessedRules.setText("");
                m_ABox.setText("");
                m_magicRules.setText("");
            }
        });
        JPanel buttonPanel=new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(clearButton);
        add(buttonPanel, BorderLayout.SOUTH);
        
        setBorder(BorderFactory.createEmptyBorder(8,8,8,8));
    }

    /**
     * Each call builds a fresh monitor; the flag decides whether the preprocessed-rules callback
     * also fills the ABox tab.
     */
    public ReasonerMonitor createReasonerMonitor(boolean dumpABox) {
        return new TraceReasonerMonitor(dumpABox);
    }
    
    protected class TraceReasonerMonitor implements ReasonerMonitor {
        protected final boolean m_dumpABox;
        protected final Namespaces m_namespaces;
        
        public TraceReasonerMonitor(boolean dumpABox) {
            m_dumpABox=dumpABox;
            // Namespaces are read once here, so later namespace changes in the GUI do not affect
            // an existing monitor.
            m_namespaces=m_gui.getNamespaces();
        }
        
        /**
         * Each callback replaces the whole content of its pane instead of appending to it.
         */
        public void queryRules(ReasoningEngine reasoner,List<Rule> rules) {
            displayRules(m_allRules, rules);
        }

        public void preprocessedQueryRules(ReasoningEngine reasoner,List<Rule> rules) {
            displayRules(m_preprocessedRules, rules);
            // The ABox is dumped only from this callback, right after the preprocessed rules are
            // posted.
            if(m_dumpABox)
                dumpABox(reasoner.getOntology());
        }

        public void magicQueryRules(ReasoningEngine reasoner,List<Rule> rules) {
            displayRules(m_magicRules, rules);
        }
        
        /**
         * Formatting runs on the calling thread, and only the setText is deferred to the event
         * thread; the buffer is final so the Runnable can read it, and select(0,0) moves the caret
         * to the start.
         */
        public void displayRules(final JEditorPane pane, List<Rule> rules) {
        	final StringBuffer buffer=new StringBuffer();
        	RulesPane.formatRules(m_namespaces, buffer, rules);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    pane.setText(buffer.toString());
                    pane.select(0,0);
                }
            });
        }
        
        /**
         * Writes the ontology first and then each ontology from getAllImportedOntologies into one
         * buffer; the casts require OntologyCore instances, and a failed cast propagates to the
         * caller.
         */
        protected void dumpABox(Ontology ontology) {
            StringBuffer buffer=new StringBuffer();
            dumpABox(buffer,(OntologyCore)ontology);
            for(final Ontology importedOntology : ontology.getAllImportedOntologies())
                dumpABox(buffer,(OntologyCore)importedOntology);
            m_ABox.setText(buffer.toString());
        }
        
        protected void dumpABox(StringBuffer buffer,OntologyCore ontology) {
            // Every ontology section opens with a header naming its URI followed by a blank line.
            buffer.append("% Ontology ").append(ontology.getOntologyURI()).append(CR).append(CR);
            try {
	        	// The five extensions are dumped in a fixed order; an exception anywhere is
	        	// swallowed, so a failing ontology keeps the lines already appended.
	        	OntologySourceExtensionalDatabase extensionalDatabase=ontology.getExtensionalDatabase();
	            dumpExtension(buffer,extensionalDatabase,extensionalDatabase.getDescriptionExtensionPredicate());
	            dumpExtension(buffer,extensionalDatabase,extensionalDatabase.getObjectPropertyExtensionPredicate());
	            dumpExtension(buffer,extensionalDatabase,extensionalDatabase.getDataPropertyExtensionPredicate());
	            dumpExtension(buffer,extensionalDatabase,extensionalDatabase.getSameIndividualExtensionPredicate());
	            dumpExtension(buffer,extensionalDatabase,extensionalDatabase.getDifferentIndividualsExtensionPredicate());
            }
            catch (Exception e) {
				//ignore them
			}
            // A blank line separates one ontology's facts from the next.
            buffer.append(CR);
        }
        
        protected void dumpExtension(StringBuffer buffer,OntologySourceExtensionalDatabase extensionalDatabase,Predicate predicate) throws KAON2Exception {
            String predicateName=m_namespaces.abbreviateAsNamespace(predicate.toString()); // Abbreviated predicate name for display purposes.
            // One distinct variable per argument (X0..Xn-1) leaves every position unbound, so the
            // literal matches every stored tuple; arity 2 gives predicate(X0,X1).
            Variable[] variables=new Variable[predicate.getArity()];
            Term[] terms=new Term[predicate.getArity()];
            for(int index=0;index<predicate.getArity();index++) {
                Variable variable=KAON2Manager.factory().variable("X"+index);
                variables[index]=variable;
                terms[index]=variable;
            }
            Literal literal=KAON2Manager.factory().literal(true,predicate,terms);
            ProgramContext programContext=new ProgramContext();
            // The variables array fixes the column order of each tuple read from the stream's
            // buffer.
            TupleStream tupleStream=extensionalDatabase.createTupleStream(null,InterruptFlag.NO_INTERRUPT,programContext,new Literal[] { literal },variables,0);
            tupleStream.start();
            try {
                // The buffer is fetched once and read again after each next(), so the stream must
                // refill this same array for every tuple.
                Object[] tuple=tupleStream.tupleBuffer();
                while(!tupleStream.afterLast()) {
                    buffer.append(predicateName);
                    // A zero-arity predicate prints as just its name and a period.
                    if (predicate.getArity()>0) {
                        buffer.append('(');
                        for(int index=0;index<predicate.getArity();index++) {
                            if (index!=0)
                                buffer.append(',');
                            Object value=tuple[index];
                            // Entities print as abbreviated URIs and other values as quoted text,
                            // so a tuple (entity a, 42) for p prints as p(a,"42") with a
                            // abbreviated.
                            if (value instanceof Entity)
                                buffer.append(m_namespaces.abbreviateAsNamespace(((Entity)value).getURI()));
                            else {
                                buffer.append('\"');
                                buffer.append(value);
                                buffer.append('\"');
                            }
                        }
                        buffer.append(')');
                    }
                    buffer.append('.').append(CR);
                    tupleStream.next();
                }
            } finally {
                // The nested finally makes programContext.clear run even when stop throws.
                try {
                    tupleStream.stop();
                } finally {
                    programContext.clear();
                }
            }
        }
    }
}
