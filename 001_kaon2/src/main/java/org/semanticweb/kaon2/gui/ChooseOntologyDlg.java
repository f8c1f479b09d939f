/*
 * Shows a modal dialog where the user picks an ontology either as a local file or as one listed by
 * a remote server, and turns that choice into a physical URI string. Each tab is a panel
 * implementing the shared OntologyType interface, and the OK handler asks whichever tab is
 * selected for its URI. A null answer keeps the dialog open, while a non-null one is stored and
 * closes it. Cancel just disposes the dialog. doModal blocks while the modal dialog is shown and
 * then reports whether a URI was stored.
 */
package org.semanticweb.kaon2.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.server.rmi.RMIServerHelper;

/**
 * This tool allows users to select a KAON2 ontology to open.  
 */
public class ChooseOntologyDlg extends JDialog {
    /**
     * Every tab added here implements OntologyType, and the OK handler relies on that when it
     * casts the selected component.
     */
    protected final JTabbedPane m_ontologyType;
    /**
     * Stays null until OK obtains a non-null URI from the selected tab, so null afterwards means
     * nothing was chosen.
     */
    protected String m_physicalURI;

    public ChooseOntologyDlg(final Frame parent) {
        super(parent,"Choose Ontology",true);
        
        m_ontologyType=new JTabbedPane();
        m_ontologyType.addTab("File",new FileOntologyType());
        // Mnemonic indices 0 and 1 follow the order in which the tabs were added, so reordering
        // the tabs requires updating them.
        m_ontologyType.setMnemonicAt(0,KeyEvent.VK_F);
        m_ontologyType.addTab("Server",new ServerOntologyType());
        m_ontologyType.setMnemonicAt(1,KeyEvent.VK_S);
        
        final JButton cancelButton=new JButton("Cancel");
        cancelButton.setMnemonic('C');
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        final JButton okButton=new JButton("OK");
        okButton.setMnemonic('O');
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                final OntologyType type=(OntologyType)m_ontologyType.getSelectedComponent();
                m_physicalURI=type.getPhysicalURI();
                // A null URI means the current tab has no usable selection, so the dialog stays
                // open and the user can pick one.
                if (m_physicalURI!=null)
                    dispose();
            }
        });
        
        final JPanel buttonsPanel=new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonsPanel.add(okButton);
        buttonsPanel.add(cancelButton);
        
        final JPanel co=new JPanel(new BorderLayout());
        co.add(m_ontologyType,BorderLayout.CENTER);
        co.add(buttonsPanel,BorderLayout.SOUTH);
        setContentPane(co);
        pack();
        setLocationRelativeTo(parent);
        // Makes Enter trigger the same handler as the OK button.
        getRootPane().setDefaultButton(okButton);
    }
    
    /**
     * setVisible does not return until dispose is called, because the dialog was created modal, so
     * the result is read only after the user is done.
     */
    public boolean doModal() {
        setVisible(true);
        return m_physicalURI!=null;
    }
    
    public String getPhysicalURI() {
        return m_physicalURI;
    }

    /**
     * Lets each tab turn its own selection into a URI string, returning null when nothing is
     * selected.
     */
    protected interface OntologyType {
        public String getPhysicalURI();
    }
    
    protected static class FileOntologyType extends JPanel implements OntologyType {
        protected final JFileChooser m_fileChooser;
        
        public FileOntologyType() {
            super(new BorderLayout());
            m_fileChooser=new JFileChooser();
            // The chooser's own approve and cancel buttons are hidden because the dialog's OK and
            // Cancel handle that, reading the selection directly.
            m_fileChooser.setControlButtonsAreShown(false);
            m_fileChooser.addChoosableFileFilter(new OWLFilesFilter());
            add(m_fileChooser,BorderLayout.CENTER);
        }

        /**
         * Converts the selected file to a file URI string, e.g. /home/u/a.owl becomes
         * file:/home/u/a.owl.
         */
        public String getPhysicalURI() {
            final File selectedFile=m_fileChooser.getSelectedFile();
            if (selectedFile!=null) 
                return selectedFile.toURI().toString();
            return null;
        }
    }

    public static class OWLFilesFilter extends FileFilter {
        /**
         * Directories are always accepted so the user can still navigate into them.
         */
        public boolean accept(File file) {
            if (file.isDirectory())
                return true;
            // Lower-casing first makes the match case-insensitive, so Onto.OWL is listed too.
            final String name=file.getName().toLowerCase();
            return name.endsWith(".owl") || name.endsWith(".xml") || name.endsWith(".rdf");
        }
    
        public String getDescription() {
            return "OWL Files (*.owl | *.xml | *.rdf)";
        }               
    }
    
    public static class ServerOntologyType extends JPanel implements OntologyType {
        protected final DefaultListModel<String> m_ontologiesModel;
        protected final JList<String> m_ontologies;
        protected final JTextField m_host;
        protected final JFormattedTextField m_port;
        
        public ServerOntologyType() {
            super(new GridBagLayout());
            // One constraints object is reused and modified between adds. It lays out row 0 as
            // host label, host field, port label, port field and List button in columns 0 to 4.
            // Row 1 holds a label spanning all five columns, and row 2 holds the list, which takes
            // all spare height.
            final GridBagConstraints gc=new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(3,5,3,5),0,0);
            m_ontologiesModel=new DefaultListModel<String>();
            m_ontologies=new JList<String>(m_ontologiesModel);
            m_host=new JTextField();
            m_port=new JFormattedTextField(new DecimalFormat("#####"));
            final JLabel hostLabel=new JLabel("Host:");
            hostLabel.setDisplayedMnemonic('H');
            hostLabel.setLabelFor(m_host);
            add(hostLabel,gc);
            gc.gridx++;
            gc.weightx=0.8f;
            add(m_host,gc);
            final JLabel portLabel=new JLabel("Port:");
            portLabel.setDisplayedMnemonic('P');
            portLabel.setLabelFor(m_port);
            gc.gridx++;
            gc.weightx=0;
            add(portLabel,gc);
            gc.gridx++;
            gc.weightx=0.2f;
            add(m_port,gc);
            final JButton listButton=new JButton("List");
            listButton.setMnemonic('L');
            listButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    loadOntologies();
                }
            });
            gc.gridx++;
            gc.weightx=0;
            add(listButton,gc);
            gc.gridx=0;
            gc.gridy++;
            gc.gridwidth=5;
            final JLabel ontologiesLabel=new JLabel("Ontologies at server:");
            ontologiesLabel.setDisplayedMnemonic('O');
            ontologiesLabel.setLabelFor(m_ontologies);
            add(ontologiesLabel,gc);
            gc.gridy++;
            gc.weighty=1;
            gc.fill=GridBagConstraints.BOTH;
            add(new JScrollPane(m_ontologies),gc);
            setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        }
        
        protected String getHost() {
            return m_host.getText().trim();
        }
        
        /**
         * Returns -1 when the field is empty or not an integer, e.g. abc gives -1 and 4000 gives
         * 4000.
         */
        protected int getPort() {
            final String text=m_port.getText().trim();
            if (text.length()>0) {
                try {
                    return Integer.parseInt(text);
                } 
                catch (NumberFormatException nfe) {
                }
            }
            return -1;
        }
        
        public String getPhysicalURI() {
            final String host=getHost();
            final int port=getPort();
            final String ontology=m_ontologies.getSelectedValue();
            if (host!=null && ontology!=null) 
                return "kaon2rmi://"+host+(port==-1 ? "" : ":"+port)+"?"+ontology;
            return null;
        }
        
        /**
         * The list is cleared before the query so stale entries vanish even when the query fails.
         * A failure only prints its stack trace and leaves the list empty.
         */
        protected void loadOntologies() {
            try {
                m_ontologiesModel.clear();
                final String[] ontologies=RMIServerHelper.getAvailableOntologyURIs(getHost(),getPort());
                for (int ontIndex=0;ontIndex<ontologies.length;ontIndex++)
                    m_ontologiesModel.addElement(ontologies[ontIndex]);
            }
            catch (KAON2Exception ke) {
                ke.printStackTrace();
            }
            // A placeholder entry is shown whenever the server returned no ontologies or the query
            // failed.
            if (m_ontologiesModel.getSize()==0)
                m_ontologiesModel.addElement("<none>");
        }
    }
}
