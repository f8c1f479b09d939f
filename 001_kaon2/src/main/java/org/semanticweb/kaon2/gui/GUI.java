/*
 * Main Swing window for loading ontologies through KAON2, saving them, and hosting the query,
 * rules, debug and trace tabs. The constructor builds the tabs and menu and restores window
 * geometry from Configuration. It then calls closeConnection, so the window starts with no
 * connection and with the menu items enabled or disabled to match. Opening runs
 * OpenOntologiesAction in the background; on success it hands its connection, ontology and
 * namespaces to this frame on the Swing event thread and notifies the query and rules panes.
 * Saving runs SaveOntologyAction in the background, and exit stores the window geometry before
 * ending the JVM.
 */
package org.semanticweb.kaon2.gui;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.semanticweb.kaon2.api.Cursor;
import org.semanticweb.kaon2.api.DefaultOntologyResolver;
import org.semanticweb.kaon2.api.Entity;
import org.semanticweb.kaon2.api.KAON2Connection;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.OntologyFileFormat;
import org.semanticweb.kaon2.gui.querymonitor.QueryTracePane;

public class GUI extends JFrame {

	/**
	 * Holds window geometry and the last successfully opened URIs. It is read in the constructor,
	 * written on exit and updated after each successful open.
	 */
	protected final Configuration m_configuration=new Configuration();
	/**
	 * m_namespaces, m_connection and m_ontology are null until an open succeeds. They are assigned
	 * together on the event thread and cleared together by closeConnection.
	 */
	protected Namespaces m_namespaces;
	protected final JTabbedPane m_options;
	protected final QueryPane m_queryPane;
	protected final RulesPane m_rulesPane;
	protected final QueryDebugPane m_queryDebugPane;
	protected final QueryTracePane m_queryTracePane;
	protected JMenuItem m_saveAsMenuItem;
	protected JMenuItem m_reopenLastOntologies;
	protected KAON2Connection m_connection;
	protected Ontology m_ontology;
	
	public GUI() {
		super("KAON2 Demonstrator");
		// Closing the window only disposes it; the resulting windowClosed event then calls exit,
		// which saves the configuration and ends the process.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				dispose();
			}
			public void windowClosed(WindowEvent event) {
				exit();
			}
		});
		m_queryPane=new QueryPane(this);
		m_rulesPane=new RulesPane(this);
		m_queryDebugPane=new QueryDebugPane(this);
		// The trace pane reads the namespaces through this override on each call, so it picks up
		// the value that a later open assigns to the field.
		m_queryTracePane=new QueryTracePane() {
			protected Namespaces getNamespaces() {
				return GUI.this.m_namespaces;
			}
		};
		m_options=new JTabbedPane();
		m_options.add("Query",m_queryPane);
		// Mnemonic indices follow the order of the add calls; showQueryTracePane relies on Trace
		// being tab 3.
		m_options.setMnemonicAt(0,KeyEvent.VK_Q);
		m_options.add("Rules",m_rulesPane);
		m_options.setMnemonicAt(1,KeyEvent.VK_R);
		m_options.add("Debug",m_queryDebugPane);
		m_options.setMnemonicAt(2,KeyEvent.VK_D);
		m_options.add("Trace",m_queryTracePane);
		m_options.setMnemonicAt(3,KeyEvent.VK_T);
		setContentPane(m_options);
		setJMenuBar(createMenuBar());
		// Packing first makes getWidth and getHeight return the preferred size, which serves as
		// the default size and for centering. For example, a 1920-pixel-wide screen and an
		// 800-pixel-wide window give a default x of 560.
		pack();
		Dimension screenSize=Toolkit.getDefaultToolkit().getScreenSize();
		int windowWidth=m_configuration.getWindowWidth(getWidth());
		int windowHeight=m_configuration.getWindowHeight(getHeight());
		int windowX=m_configuration.getWindowX((screenSize.width-getWidth())/2);
		int windowY=m_configuration.getWindowY((screenSize.height-getHeight())/2);
		int windowState=m_configuration.getWindowState(JFrame.NORMAL);
		setSize(windowWidth,windowHeight);
		setLocation(windowX,windowY);
		setExtendedState(windowState);
		// This call must come after setJMenuBar, because updateAvailability uses the menu items.
		// With no connection it only clears the fields, disables Save As, and sets Reopen from the
		// stored index.
		closeConnection();
		setVisible(true);
	}
	
	public KAON2Connection getConnection() { return m_connection; }
	public Ontology getOntology() { return m_ontology; }
	public Namespaces getNamespaces() { return m_namespaces; }
	
	public void showQueryTracePane() {
		m_options.setSelectedIndex(3);
	}
	
	protected JMenuBar createMenuBar() {
		JMenuBar menuBar=new JMenuBar();
		JMenu fileMenu=new JMenu("File");
		fileMenu.setMnemonic(KeyEvent.VK_F);
		menuBar.add(fileMenu);
		JMenuItem openOntologiesMenuItem=new JMenuItem("Open Ontologies...");
		openOntologiesMenuItem.setMnemonic(KeyEvent.VK_O);
		openOntologiesMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openOntologies();
			}
		});
		fileMenu.add(openOntologiesMenuItem);
		m_reopenLastOntologies=new JMenuItem("Reopen Last Ontologies");
		m_reopenLastOntologies.setMnemonic(KeyEvent.VK_R);
		m_reopenLastOntologies.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openLastRecentlyOpenedOntologies();
			}
		});
		fileMenu.add(m_reopenLastOntologies);
		m_saveAsMenuItem=new JMenuItem("Save Ontology As...");
		m_saveAsMenuItem.setMnemonic(KeyEvent.VK_S);
		m_saveAsMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveAs();
			}
		});
		fileMenu.add(m_saveAsMenuItem);
		JMenuItem exitMenuItem=new JMenuItem("Exit");
		exitMenuItem.setMnemonic(KeyEvent.VK_E);
		exitMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exit();
			}
		});
		fileMenu.add(exitMenuItem);
		return menuBar;
	}
	
	public void exit() {
		m_configuration.setWindowWidth(getWidth());
		m_configuration.setWindowHeight(getHeight());
		m_configuration.setWindowX(getX());
		m_configuration.setWindowY(getY());
		m_configuration.setWindowState(getExtendedState());
		// A failed configuration save is ignored, so the process still exits.
		try {
			m_configuration.save();
		}
		catch (IOException e) {
		}
		System.exit(0);
	}
	
	public void openOntologies() {
		OpenOntologiesDlg dlg=new OpenOntologiesDlg(this);
		dlg.setVisible(true);
		if (dlg.getConfirmed()) {
			String[] physicalURIs=new String[dlg.getOntologyURIs().size()];
			int mainOntologyIndex=-1;
			int i=0;
			// If several entries are flagged as main, the loop overwrites the index, so the last
			// flagged entry wins.
			for (OpenOntologiesDlg.OntologyURIs uri : dlg.getOntologyURIs()) {
				if (uri.m_isMainOntology)
					mainOntologyIndex=i;
				physicalURIs[i++]=uri.m_physicalURI;
			}
			Proxy proxy=dlg.getProxy();
			new OpenOntologiesAction(physicalURIs,mainOntologyIndex,proxy).start();
		}
	}
	
	/**
	 * Reuses the URIs, main index and proxy stored by the last successful open. The menu item is
	 * enabled only when the stored index is not -1.
	 */
	public void openLastRecentlyOpenedOntologies() {
		new OpenOntologiesAction(m_configuration.getLastOpenedPhysicalURIs(),m_configuration.getLastOpenedMainOntologyIndex(),m_configuration.getLastOpenedProxy()).start();
	}
	
	public void saveAs() {
		JFileChooser chooser=new JFileChooser();
		chooser.setAcceptAllFileFilterUsed(false);
		FileFilter owlRdfFormatFileFilter=new FileFilter() {
			public boolean accept(File file) {
				return true;
			}
			public String getDescription() {
				return "OWL RDF Format";
			}
		};
		FileFilter owlXmlFormatFileFilter=new FileFilter() {
			public boolean accept(File file) {
				return true;
			}
			public String getDescription() {
				return "OWL XML Format";
			}
		};
		chooser.addChoosableFileFilter(owlRdfFormatFileFilter);
		chooser.addChoosableFileFilter(owlXmlFormatFileFilter);
		chooser.setFileFilter(owlRdfFormatFileFilter);
		if (chooser.showSaveDialog(this)==JFileChooser.APPROVE_OPTION) {
			File file=chooser.getSelectedFile();
			// The format comes from which filter object is active, compared by identity. Both
			// filters accept every file, so they act only as format selectors.
			OntologyFileFormat format=(chooser.getFileFilter()==owlRdfFormatFileFilter ? OntologyFileFormat.OWL_RDF : OntologyFileFormat.OWL_XML);
			new SaveOntologyAction(file,m_ontology,format).start();
		}
	}
	
	/**
	 * Close failures are swallowed; the fields are reset and availability is refreshed either way.
	 */
	protected void closeConnection() {
		try {
			if (m_connection!=null)
				m_connection.close();
		}
		catch (KAON2Exception e) {
		}
		m_connection=null;
		m_ontology=null;
		m_namespaces=null;
		updateAvailability();
	}

	protected void updateAvailability() {
		m_saveAsMenuItem.setEnabled(m_connection!=null);
		m_reopenLastOntologies.setEnabled(m_configuration.getLastOpenedMainOntologyIndex()!=-1);
	}
	
	/**
	 * Keeps its own m_connection, which shadows the frame's field. The frame receives that
	 * connection only when the open succeeds.
	 */
	protected class OpenOntologiesAction extends BackgroundAction {
		protected final String[] m_physicalURIs;
		protected final int m_mainOntologyIndex;
		protected final Proxy m_proxy;
		protected KAON2Connection m_connection;
		
		public OpenOntologiesAction(String[] physicalURIs,int mainOntologyIndex,Proxy proxy) {
			super("Opening ontology '"+physicalURIs[mainOntologyIndex]+"', please wait...",GUI.this);
			m_physicalURIs=physicalURIs;
			m_mainOntologyIndex=mainOntologyIndex;
			m_proxy=proxy;
		}
		
		/**
		 * Can run while doAction is still in progress. Before newConnection has been assigned
		 * there is nothing to cancel, so it does nothing.
		 */
		public void cancel() {
			if (m_connection!=null) {
				try {
					m_connection.cancelPendingOpen();
				}
				catch (KAON2Exception e) {
				}
			}
		}
		
		protected void doAction() {
			m_connection=KAON2Manager.newConnection();
			try {
				DefaultOntologyResolver resolver=new DefaultOntologyResolver();
				// Each physical URI is registered with the resolver, which returns an ontology
				// URI. Only the URI at the main index is opened; the others stay available to the
				// resolver.
				String ontologyURI="";
				for (int i=0;i<m_physicalURIs.length;i++) {
					String uri=resolver.registerOntology(m_physicalURIs[i],m_proxy);
					if (i==m_mainOntologyIndex)
						ontologyURI=uri;
				}
				m_connection.setOntologyResolver(resolver);
				Map<String,Object> parameters=new HashMap<String,Object>();
				// The proxy is used twice: it is passed to the resolver during registration and to
				// openOntology through this parameter.
				if (m_proxy!=null)
					parameters.put("USE_PROXY",m_proxy);
				final Ontology ontology=m_connection.openOntology(ontologyURI,parameters);
				final Namespaces namespaces=new Namespaces();
				namespaces.registerStandardPrefixes();
				namespaces.registerPrefix("kaon2","http://kaon2.semanticweb.org/internal#");
				// Each internal prefix is paired with a namespace carrying the same decoration,
				// matching the int$ and magic$int$ pairs that loadEntityNamespaces adds for every
				// entity namespace.
				namespaces.registerPrefix("int","int$http://kaon2.semanticweb.org/internal#");
				namespaces.registerPrefix("m$int","magic$int$http://kaon2.semanticweb.org/internal#");
				loadEntityNamespaces(namespaces,ontology);
				for (Ontology importedOntology : ontology.getAllImportedOntologies())
					loadEntityNamespaces(namespaces,importedOntology);
				// All UI state changes are deferred to the event thread. closeConnection runs
				// first, so the previous connection is closed and the fields are cleared before
				// the new values are assigned. The configuration changes only here, so Reopen
				// remembers only opens that succeeded.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						ended();
						closeConnection();
						GUI.this.m_connection=OpenOntologiesAction.this.m_connection;
						m_ontology=ontology;
						m_namespaces=namespaces;
						m_configuration.setLastOpenedPhysicalURIs(OpenOntologiesAction.this.m_physicalURIs,OpenOntologiesAction.this.m_mainOntologyIndex);
						m_configuration.setLastOpenedProxy(OpenOntologiesAction.this.m_proxy);
						m_queryPane.ontologyChanged();
						m_rulesPane.ontologyChanged();
						updateAvailability();
					}
				});
			}
			catch (final InterruptedException e) {
				// On interruption the new connection is closed and the busy state ends without an
				// error dialog.
				try {
					m_connection.close();
				}
				catch (KAON2Exception x) {
				}
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						ended();
					}
				});
			}
			catch (final KAON2Exception error) {
				// Same cleanup as for interruption, but the error is also shown to the user on the
				// event thread.
				try {
					m_connection.close();
				}
				catch (KAON2Exception x) {
				}
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						ended();
						GUI.this.reportError(error);
					}
				});
			}
		}

		/**
		 * For each entity, ensureNamespacePrefixExists returns a prefix or null. When it returns a
		 * prefix and guessNamespace finds a namespace, decorated variants are added. For example,
		 * prefix a for namespace N adds int$a for int$N and m$int$a for magic$int$N.
		 */
		protected void loadEntityNamespaces(Namespaces namespaces,Ontology ontology) throws KAON2Exception {
			Cursor cursor=ontology.createEntityRequest().openCursor();
			try {
				while (cursor.hasNext()) {
					Entity entity=(Entity)cursor.next();
					String namespacePrefix=namespaces.ensureNamespacePrefixExists(entity.getURI());
					if (namespacePrefix!=null) {
						String namespace=Namespaces.guessNamespace(entity.getURI());
						if (namespace!=null) {
							namespaces.registerPrefix("int$"+namespacePrefix,"int$"+namespace);
							namespaces.registerPrefix("m$int$"+namespacePrefix,"magic$int$"+namespace);
						}
					}
				}
			}
			finally {
				// Closing in finally releases the cursor even when iterating or registering
				// throws.
				cursor.close();
			}
		}
	}

	/**
	 * Saves the ontology captured at construction, not whatever the frame holds when the save
	 * runs. Save As is enabled only while a connection exists.
	 */
	protected class SaveOntologyAction extends BackgroundAction {
		protected final File m_file;
		protected final Ontology m_ontology;
		protected final OntologyFileFormat m_format;
		
		public SaveOntologyAction(File file,Ontology ontology,OntologyFileFormat format) {
			super("Saving ontology to '"+file.toString()+"', please wait...",GUI.this);
			m_file=file;
			m_ontology=ontology;
			m_format=format;
		}
		
		protected void doAction() {
			try {
				// The file is written as ISO-8859-1. Any exception is caught, and ended runs on
				// the event thread on both paths.
				m_ontology.saveOntology(m_format,m_file,"ISO-8859-1");
				SwingUtilities.invokeLater(new Runnable() { public void run() { ended(); } });
			}
			catch (final Exception error) {
				SwingUtilities.invokeLater(new Runnable() { public void run() { ended(); GUI.this.reportError(error); } });
			}
		}
	}
	
	/**
	 * Prints the stack trace and shows the message in a dialog; every caller in this class invokes
	 * it on the event thread.
	 */
	public void reportError(Throwable error) {
		error.printStackTrace();
		JOptionPane.showMessageDialog(this,error.getMessage(),"Error",JOptionPane.WARNING_MESSAGE);
	}
	
	public static void main(String[] args) {
		// Lifts the JAXP entity expansion limit to Integer.MAX_VALUE before any ontology is
		// parsed.
		System.setProperty("entityExpansionLimit",String.valueOf(Integer.MAX_VALUE));
		new GUI();
	}
	
}
