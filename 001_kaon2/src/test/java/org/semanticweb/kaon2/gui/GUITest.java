/*
 * GUI tests that need a display; each test returns early on a headless machine. The demonstrator
 * test writes a small family ontology to a temporary directory, opens it through the window's
 * actions and answers a traced SPARQL query. It then checks the results table, the Debug, Trace
 * and Rules tabs, Save As, and the error dialog for a bad query. The second test checks that an
 * ExtensionViewer sorts its rows and notifies its table model's listeners. Swing state is touched
 * through invokeAndWait, and waitFor polls for work started off the event thread.
 */
package org.semanticweb.kaon2.gui;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.text.JTextComponent;

import org.junit.Assume;
import org.junit.Test;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.OntologyFileFormat;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.datalog.memory.MemoryExtensionalDatabase;
import org.semanticweb.kaon2.gui.querymonitor.ExtensionViewer;
import org.semanticweb.kaon2.gui.querymonitor.QueryMonitorPane;

/**
 * Drives the KAON2 Demonstrator's window (it needs a display, such as Xvfb) through its actions, buttons and tabs.
 */
public class GUITest {

	@Test
	public void demonstrator() throws Exception {
		Assume.assumeFalse("no display",GraphicsEnvironment.isHeadless());
		File directory=Files.createTempDirectory("gui").toFile();
		// user.home points at the temporary directory for the rest of the run.
		System.setProperty("user.home",directory.getPath());
		File file=new File(directory,"family.owl");
		FileWriter writer=new FileWriter(file);
		// The ontology says Parent is a subclass of Person, declares hasChild, and makes ann a
		// Parent whose child is bob.
		writer.write("<?xml version=\"1.0\"?>\n<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\" xmlns:owl=\"http://www.w3.org/2002/07/owl#\" xml:base=\"http://example.org/family\">\n"+
			"<owl:Ontology rdf:about=\"\"/><owl:Class rdf:about=\"#Parent\"><rdfs:subClassOf rdf:resource=\"#Person\"/></owl:Class><owl:ObjectProperty rdf:about=\"#hasChild\"/>\n"+
			"<rdf:Description rdf:about=\"#ann\"><rdf:type rdf:resource=\"#Parent\"/><hasChild xmlns=\"http://example.org/family#\" rdf:resource=\"#bob\"/></rdf:Description></rdf:RDF>\n");
		writer.close();
		// The window is built on the event thread, and the array lets the anonymous Runnable hand
		// it back.
		final GUI[] guis=new GUI[1];
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { guis[0]=new GUI(); } });
		final GUI gui=guis[0];
		try {
			gui.new OpenOntologiesAction(new String[] { file.toURI().toString() },0,null).start();
			// The open action is only started, so the test polls until an ontology is loaded.
			waitFor(new Callable<Boolean>() { public Boolean call() { return gui.getOntology()!=null; } });
			// Query tab: a SPARQL query with the rules, the ABox and the trace shown
			SwingUtilities.invokeAndWait(new Runnable() { public void run() {
				// ann is a Person only through Parent ⊑ Person, so the single answer row shows
				// that reasoning took place.
				gui.m_queryPane.m_query.setText("SELECT ?x ?y WHERE { ?x rdf:type family:Person . ?x family:hasChild ?y }");
				gui.m_queryPane.m_debugQueryButton.setSelected(true);
				gui.m_queryPane.m_dumpABoxButton.setSelected(true);
				gui.m_queryPane.m_traceQueryButton.setSelected(true);
				((AbstractButton)find(gui.m_queryTracePane,AbstractButton.class,"Pause at end")).doClick();
				gui.m_queryPane.m_answerQueryButton.doClick();
			} });
			// Waits until the answer label reports exactly one row.
			waitFor(new Callable<Boolean>() { public Boolean call() { return gui.m_queryPane.m_answerLabel.getText().startsWith("Answers (1 rows"); } });
			assertEquals("family:ann",gui.m_queryPane.m_resultsTable.getValueAt(0,0));
			assertEquals("family:bob",gui.m_queryPane.m_resultsTable.getValueAt(0,1));
			// Debug tab: all, preprocessed and magic rules, and the ABox
			assertTrue(text(gui.m_queryDebugPane.m_allRules).contains("Query"));
			assertTrue(text(gui.m_queryDebugPane.m_preprocessedRules).length()>0);
			assertTrue(text(gui.m_queryDebugPane.m_magicRules).length()>0);
			assertTrue(gui.m_queryDebugPane.m_ABox.getText().contains("family:hasChild,family:ann,family:bob"));
			// Trace tab: the evaluation was drawn
			assertEquals(3,gui.m_options.getSelectedIndex());
			assertTrue(find(gui.m_queryTracePane,QueryMonitorPane.class,null).getPreferredSize().height>1);
			// Rules tab: the reduction to datalog
			SwingUtilities.invokeAndWait(new Runnable() { public void run() { gui.m_rulesPane.m_computeReduction.doClick(); } });
			// Whitespace is collapsed so that line breaks in the display do not affect the match.
			assertTrue(text(gui.m_rulesPane.m_rulesDisplay).replaceAll("\\s+"," ").contains("Person(X) :- family:Parent(X)"));
			// Save As
			final File saved=new File(directory,"saved.owl");
			gui.new SaveOntologyAction(saved,gui.getOntology(),OntologyFileFormat.OWL_XML).start();
			// Waits until the closing ontology tag is written, meaning the save finished.
			waitFor(new Callable<Boolean>() { public Boolean call() throws Exception { return saved.length()>0 && new String(Files.readAllBytes(saved.toPath())).contains("</owlx:Ontology>"); } });
			// a query with a syntax error shows the error message
			SwingUtilities.invokeAndWait(new Runnable() { public void run() {
				gui.m_queryPane.m_traceQueryButton.setSelected(false);
				// The triple has no object, so parsing fails and an error dialog should appear.
				gui.m_queryPane.m_query.setText("SELECT ?x WHERE { ?x family:hasChild }");
				gui.m_queryPane.m_answerQueryButton.doClick();
			} });
			// Holds the dialog found by the polling callable.
			final JDialog[] dialog=new JDialog[1];
			waitFor(new Callable<Boolean>() { public Boolean call() {
				for (Window window : Window.getWindows())
					if (window instanceof JDialog && window.isShowing() && "Error".equals(((JDialog)window).getTitle()))
						dialog[0]=(JDialog)window;
				return dialog[0]!=null;
			} });
			assertTrue(((JLabel)find(dialog[0],JLabel.class,"Error in parsing query.")).isShowing());
			dialog[0].dispose();
		}
		finally {
			// Runs even when an assertion fails, so the window and connection are always closed on
			// the event thread.
			SwingUtilities.invokeAndWait(new Runnable() { public void run() { gui.setVisible(false); gui.closeConnection(); } });
		}
	}

	@Test
	public void extensionViewerRedrawsItsSortedRows() throws Exception {
		Assume.assumeFalse("no display",GraphicsEnvironment.isHeadless());
		final MemoryExtensionalDatabase database=new MemoryExtensionalDatabase();
		final OWLClass person=KAON2Manager.factory().owlClass("http://example.org/family#Person");
		// bob is added before ann, so only sorting can put ann first.
		database.createPredicateExtension(person,false).addTuple(new Object[] { "bob" });
		database.getMemoryPredicateExtension(person).addTuple(new Object[] { "ann" });
		final ExtensionViewer[] viewers=new ExtensionViewer[1];
		// Counts table-model events fired while sorting.
		final int[] changes=new int[1];
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {
			try {
				viewers[0]=new ExtensionViewer(database.getPredicateExtension(person),new Namespaces(),null,"family:Person");
			}
			catch (KAON2Exception e) {
				throw new RuntimeException(e);
			}
			// The listener is installed before sorting, so the event fired by the sort is counted.
			JTable table=(JTable)find(viewers[0],JTable.class,null);
			table.getModel().addTableModelListener(new TableModelListener() { public void tableChanged(TableModelEvent e) { changes[0]++; } });
			((SortableTableHeader)table.getTableHeader()).setSortedColumnAndDirection(table.getColumnModel().getColumn(0),true);
		} });
		try {
			// After an ascending sort of column 0, ann comes before bob.
			assertEquals("ann",((JTable)find(viewers[0],JTable.class,null)).getValueAt(0,0));
			assertTrue("the table was not told that its rows changed",changes[0]>0);
		}
		finally {
			SwingUtilities.invokeAndWait(new Runnable() { public void run() { viewers[0].dispose(); } });
		}
	}

	protected static String text(JTextComponent component) throws Exception {
		return component.getDocument().getText(0,component.getDocument().getLength());
	}

	/** Finds a component of the given class whose text starts with the given one (any text when it is null). */
	protected static Component find(Container container,Class<?> type,String text) {
		// Searches depth-first and returns the first match.
		for (Component component : container.getComponents()) {
			// With a text given, only button and label texts can match by prefix; any other
			// component compares as the string null.
			if (text==null ? type.isInstance(component) : type.isInstance(component) && String.valueOf(component instanceof AbstractButton ? ((AbstractButton)component).getText() : component instanceof JLabel ? ((JLabel)component).getText() : null).startsWith(text))
				return component;
			if (component instanceof Container) {
				Component found=find((Container)component,type,text);
				if (found!=null)
					return found;
			}
		}
		return null;
	}

	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls up to 600 times at 100 ms, about 60 seconds, then checks once more, so a condition
		// met at the very end still passes.
		for (int i=0;i<600 && !condition.call();i++)
			Thread.sleep(100);
		assertTrue("timed out",condition.call());
	}
}
