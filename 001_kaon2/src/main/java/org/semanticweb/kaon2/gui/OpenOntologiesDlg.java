/*
 * A modal dialog in which the user builds a list of ontologies to open. Each table row holds a
 * physical URI, typed in or picked with a "..." button, and the ontology URI that
 * KAON2Manager.getOntologyURI derives from it, using the proxy given in the host and port fields.
 * A radio-button flag marks at most one row as the main ontology. The table model always shows one
 * extra blank row at the end, and entering a physical URI there appends a new entry. After the
 * dialog closes, getConfirmed tells whether OK was pressed, and getOntologyURIs returns the
 * entries.
 */
package org.semanticweb.kaon2.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;

/**
 * A dialog for opening ontologies.
 */
public class OpenOntologiesDlg extends JDialog {
    /**
     * Owner frame of the dialog; it receives error reports and is the parent of the file chooser
     * dialog.
     */
    protected final GUI m_gui;

    protected final OntologyURIsModel m_uriModel;
    protected final JTable m_uriTable;

    protected final JTextField m_proxyHost;
    protected final JFormattedTextField m_proxyPort;
    
    /**
     * Set to true only by the OK button; Cancel and closing the window leave it false.
     */
    protected boolean m_confirmed;

    /**
     * One table entry; its public fields are changed in place by the model.
     */
    public static class OntologyURIs {
        public boolean m_isMainOntology;
        public String m_physicalURI;
        public String m_ontologyURI;

        public OntologyURIs(String physicalURI,String ontologyURI) {
            m_physicalURI=physicalURI;
            m_ontologyURI=ontologyURI;
        }
    }

    /**
     * Rows are the entries plus one trailing blank row used for adding; the columns are the main
     * flag, the physical URI and the derived ontology URI.
     */
    protected class OntologyURIsModel extends AbstractTableModel {
        protected List<OntologyURIs> m_ontologyURIs = new ArrayList<OntologyURIs>();

        public int getRowCount() {
            // The extra row is the blank input row: with 2 entries there are 3 rows and row 2 is
            // blank.
            return m_ontologyURIs.size() + 1;
        }
        public int getColumnCount() {
            return 3;
        }
        public Object getValueAt(int rowIndex,int columnIndex) {
            if (rowIndex == m_ontologyURIs.size()) {
                // The blank row reports FALSE rather than an empty string, so the Boolean
                // renderer's cast still works for it.
                if (columnIndex == 0) return Boolean.FALSE;
                else return "";
            }
            OntologyURIs uris = m_ontologyURIs.get(rowIndex);
            switch (columnIndex) {
            case 0:
                return uris.m_isMainOntology ? Boolean.TRUE : Boolean.FALSE;
            case 1:
                return uris.m_physicalURI;
            default:
                return uris.m_ontologyURI;
            }
        }
        public String getColumnName(int columnIndex) {
            if (columnIndex == 0) return "Main";
            else if (columnIndex == 1) return "Physical URI";
            else return "Ontology URI";
        }
        public boolean isCellEditable(int rowIndex,int columnIndex) {
            // Existing rows allow editing the flag and the physical URI, and the blank row allows
            // only the physical URI. The ontology URI is never editable because it is always
            // derived from the physical URI.
            return rowIndex < m_ontologyURIs.size() && columnIndex <= 1 ||
                rowIndex == m_ontologyURIs.size() && columnIndex == 1;
        }
        public void setValueAt(Object aValue,int rowIndex,int columnIndex) {
            // The flag column ignores aValue: any commit marks the row as main and clears every
            // other row, so at most one row is main and a click cannot unset it.
            if (columnIndex == 0) {
                if (rowIndex < m_ontologyURIs.size()) {
                    OntologyURIs uris = m_ontologyURIs.get(rowIndex);
                    uris.m_isMainOntology = true;
                    fireTableRowsUpdated(rowIndex, rowIndex);
                    for (int index = 0; index < m_ontologyURIs.size(); index++) {
                        if (index != rowIndex) {
                            uris = m_ontologyURIs.get(index);
                            if (uris.m_isMainOntology) {
                                uris.m_isMainOntology = false;
                                fireTableRowsUpdated(index,index);
                            }
                        }
                    }
                }
            }
            else {
                // Both columns 1 and 2 arrive here; in practice only column 1 is editable, and its
                // editor hands over trimmed text.
                String physicalURI = aValue.toString().trim();
                String ontologyURI;
                if (physicalURI.length() == 0) ontologyURI = "";
                else {
                    try {
                        // The ontology URI is looked up from the physical URI, using getProxy,
                        // which returns null when the host is blank or the port cannot be parsed.
                        ontologyURI = KAON2Manager.getOntologyURI(physicalURI, getProxy());
                    } catch (KAON2Exception e) {
                        // On failure the error is shown later and the entry stays unchanged, so
                        // the cell reverts to its old value.
                        reportError(e);
                        return;
                    }
                }
                // An empty physical URI changes nothing: clearing the cell does not remove an
                // entry, and only the Delete button does.
                if (physicalURI.length() == 0) return;
                // Editing the blank row turns it into a real entry, and a fresh blank row appears
                // below it.
                if (rowIndex == m_ontologyURIs.size()) {
                    OntologyURIs uris = new OntologyURIs(physicalURI, ontologyURI);
                    boolean mainChosen = false;
                    // The new entry becomes main only when no existing entry is main, so the first
                    // added ontology is main by default.
                    for (int index = 0; index < m_ontologyURIs.size(); index++) {
                        if (m_ontologyURIs.get(index).m_isMainOntology) {
                            mainChosen = true;
                        }
                    }
                    if (!mainChosen) uris.m_isMainOntology = true;
                    m_ontologyURIs.add(uris);
                    // Example with 2 entries and an edit to row 2: the list grows to 3, row 2 is
                    // repainted as the new entry, and row 3 is announced as the new blank row.
                    fireTableRowsUpdated(rowIndex, rowIndex);
                    fireTableRowsInserted(rowIndex + 1, rowIndex + 1);
                }
                else {
                    OntologyURIs uris = m_ontologyURIs.get(rowIndex);
                    uris.m_physicalURI = physicalURI;
                    uris.m_ontologyURI = ontologyURI;
                    fireTableRowsUpdated(rowIndex, rowIndex);
                }
            }

        }

        /**
         * Indexes outside the entries are ignored, such as -1 when nothing is selected or the
         * blank row. Deleting the main entry does not pick a new main one.
         */
        public void deleteRow(int rowIndex) {
            if (rowIndex >= 0 && rowIndex < m_ontologyURIs.size()) {
                m_ontologyURIs.remove(rowIndex);
                fireTableRowsDeleted(rowIndex, rowIndex);
            }
        }

        /**
         * Deferred with invokeLater because it is called from setValueAt while a cell edit is
         * being committed.
         */
        protected void reportError(final Throwable throwable) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    m_gui.reportError(throwable);
                }
            });
        }

        /**
         * Returns the model's own list, so later edits to the table show up in it.
         */
        public List<OntologyURIs> getOntologyURIs() {
            return m_ontologyURIs;
        }

        public Class<?> getColumnClass(int columnIndex) {
            if (columnIndex == 0) return Boolean.class;
            else return String.class;
        }
    };



    public OpenOntologiesDlg(GUI gui) {
        // Modal and owned by the GUI frame, so showing it blocks until OK, Cancel or close
        // disposes it.
        super(gui, true);
        m_gui = gui;
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        m_uriModel = new OntologyURIsModel();
        m_uriTable = new JTable(m_uriModel);
        // Typing on a selected cell starts the editor and moves keyboard focus into it.
        m_uriTable.setSurrendersFocusOnKeystroke(true);
        m_uriTable.getColumnModel().getColumn(0).setCellRenderer(new BooleanTableCellRenderer());
        m_uriTable.getColumnModel().getColumn(0).setCellEditor(new BooleanTableCellEditor());
        m_uriTable.getColumnModel().getColumn(0).setMaxWidth(60);
        m_uriTable.getColumnModel().getColumn(1).setCellRenderer(new URLTableCellRenderer());
        m_uriTable.getColumnModel().getColumn(1).setCellEditor(new URLTableCellEditor(m_gui));
        m_uriTable.getColumnModel().getColumn(2).setCellRenderer(new ToolTipCellRenderer());

        m_proxyHost = new JTextField();
        m_proxyHost.setPreferredSize(new Dimension(200,m_proxyHost.getPreferredSize().height));
        // The pattern formats the port as a plain integer without grouping separators.
        m_proxyPort = new JFormattedTextField(new DecimalFormat("#####"));
        m_proxyPort.setPreferredSize(new Dimension(100,m_proxyPort.getPreferredSize().height));

        JPanel panel = new JPanel(new BorderLayout(4,4));
        JLabel label = new JLabel("Ontologies:");
        label.setDisplayedMnemonic('O');
        label.setLabelFor(m_uriTable);
        panel.add(label, BorderLayout.NORTH);
        panel.add(new JScrollPane(m_uriTable), BorderLayout.CENTER);

        Box bottomPanel = new Box(BoxLayout.Y_AXIS);
        JPanel proxyPanel = new JPanel(new FlowLayout(FlowLayout.CENTER,3,3));
        label = new JLabel("HTTP Proxy:");
        label.setDisplayedMnemonic('H');
        label.setLabelFor(m_proxyHost);
        proxyPanel.add(label);
        proxyPanel.add(m_proxyHost);
        proxyPanel.add(Box.createHorizontalStrut(50));
        label = new JLabel("Port:");
        label.setDisplayedMnemonic('P');
        label.setLabelFor(m_proxyPort);
        proxyPanel.add(label);
        proxyPanel.add(m_proxyPort);
        bottomPanel.add(proxyPanel);

        JPanel buttonPanel = new JPanel();
        JButton button = new JButton("Delete");
        button.setMnemonic('D');
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // getSelectedRow gives -1 when no row is selected, and deleteRow ignores that.
                int rowIndex = m_uriTable.getSelectedRow();
                m_uriModel.deleteRow(rowIndex);
            }
        });
        buttonPanel.add(button);
        
        button = new JButton("OK");
        button.setMnemonic('O');
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The flag is set before dispose so that it is already true when a blocked caller
                // resumes.
                m_confirmed = true;
                dispose();
            }
        });
        buttonPanel.add(button);

        button = new JButton("Cancel");
        button.setMnemonic('C');
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        buttonPanel.add(button);

        bottomPanel.add(buttonPanel);
        panel.add(bottomPanel, BorderLayout.SOUTH);

        panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        setContentPane(panel);

        pack();
        setLocationRelativeTo(m_gui);
    }

    /**
     * Builds an HTTP proxy from the host and port fields, for example host "proxy" and port
     * "8080". A blank host means null. An unparsable port is reported and also yields null. The
     * raw text is read, so an uncommitted port edit is used too.
     */
    public Proxy getProxy() {
        String host = m_proxyHost.getText().trim();
        if (host.length() > 0) {
            int port;
            try {
                port = Integer.parseInt(m_proxyPort.getText().trim());
            } catch (NumberFormatException e) {
                m_gui.reportError(e);
                return null;
            }
            return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
        }
        return null;
    }

    public List<OntologyURIs> getOntologyURIs() {
        return m_uriModel.getOntologyURIs();
    }

    public boolean getConfirmed() {
        return m_confirmed;
    }

    /**
     * Label-based renderer that shows a tooltip with the full text only when the text is wider
     * than its cell.
     */
    public static class ToolTipCellRenderer extends JLabel implements TableCellRenderer {
        protected static final Border s_noFocusBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);

        public ToolTipCellRenderer() {
            setOpaque(true);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            setEnabled(table.isEnabled());
            // The colour, font and border follow the table's selection and focus state, so they
            // change only when those states change.
            setForeground(getCellForeground(table, value, isSelected, hasFocus, row, column));
            setBackground(getCellBackground(table, value, isSelected, hasFocus, row, column));
            setFont(getCellFont(table, value, isSelected, hasFocus, row, column));
            setBorder(getCellBorder(table, value, isSelected, hasFocus, row, column));
            setValue(table, value, isSelected, hasFocus, row, column);
            // This call must come after setFont, because the text width is measured with the
            // label's current font.
            updateToolTip(table, value, row, column);
            Color background = getBackground();
            // Painting the label's own background is turned off when it would match an opaque
            // table's background.
            setOpaque(background == null || !background.equals(table.getBackground()) || !table.isOpaque());
            return this;
        }

        protected Color getCellForeground(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (isSelected) return table.getSelectionForeground();
            else if (hasFocus && table.isCellEditable(row, column)) return UIManager.getColor("Table.focusCellForeground");
            else return table.getForeground();
        }

        protected Color getCellBackground(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (isSelected) return table.getSelectionBackground();
            else if (hasFocus && table.isCellEditable(row, column)) return UIManager.getColor("Table.focusCellBackground");
            else return table.getBackground();
        }

        protected Border getCellBorder(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (hasFocus) return UIManager.getBorder("Table.focusCellHighlightBorder");
            else return s_noFocusBorder;
        }

        protected Font getCellFont(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            return table.getFont();
        }

        protected void updateToolTip(JTable table, Object value, int row, int column) {
            String text = getCellText(value);
            if (text == null) {
               setToolTipText(null);
            } else {
                // The width is measured on a Graphics object obtained from the table. The object
                // is released again with dispose below.
                Graphics g = table.getGraphics();
                g.setFont(getFont());
                if (g.getFontMetrics().stringWidth(text) > getAvailableTextWidth(table, row, column))
                   setToolTipText(text);
                else
                   setToolTipText(null);
                g.dispose();
            }
        }

        protected void setValue(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
           setText(getCellText(value));
        }

        /**
         * The full cell width is used, without intercell spacing; the border insets are not
         * subtracted.
         */
        protected int getAvailableTextWidth(JTable table, int row, int column) {
            Rectangle cellRect = table.getCellRect(row, column, false);
            return cellRect.width;
        }

        protected String getCellText(Object value) {
            // A null value gives null text, which also clears the tooltip.
            return value == null ? null : value.toString();
        }

        /**
         * No-op overrides: the renderer is only stamped onto the table, so layout and repaint
         * requests on it would be wasted work.
         */
        public void validate() { }
        public void revalidate() { }
        public void repaint(long tm, int x, int y, int width, int height) { }
        public void repaint(Rectangle r) { }
    }

    /**
     * A single radio button is reconfigured for each cell of the flag column and drawn in turn.
     */
    protected static class BooleanTableCellRenderer implements TableCellRenderer {
        protected static final Border s_noFocusBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);
        protected final JRadioButton m_radioButton;

        public BooleanTableCellRenderer() {
            m_radioButton = new JRadioButton();
            m_radioButton.setHorizontalAlignment(SwingConstants.CENTER);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // The cast relies on the model returning a Boolean in column 0 for every row,
            // including the blank one.
            m_radioButton.setSelected((Boolean)value);
            m_radioButton.setEnabled(table.isEnabled());
            m_radioButton.setForeground(getCellForeground(table, value, isSelected, hasFocus, row, column));
            m_radioButton.setBackground(getCellBackground(table, value, isSelected, hasFocus, row, column));
            m_radioButton.setBorder(getCellBorder(table, value, isSelected, hasFocus, row, column));
            return m_radioButton;
        }

        protected Color getCellForeground(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (isSelected) return table.getSelectionForeground();
            else if (hasFocus && table.isCellEditable(row, column)) return UIManager.getColor("Table.focusCellForeground");
            else return table.getForeground();
        }

        protected Color getCellBackground(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (isSelected) return table.getSelectionBackground();
            else if (hasFocus && table.isCellEditable(row, column)) return UIManager.getColor("Table.focusCellBackground");
            else return table.getBackground();
        }

        protected Border getCellBorder(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (hasFocus) return UIManager.getBorder("Table.focusCellHighlightBorder");
            else return s_noFocusBorder;
        }
    }

    /**
     * Radio-button editor that ends the edit as soon as its state changes, so one click commits at
     * once.
     */
    protected static class BooleanTableCellEditor extends AbstractCellEditor implements TableCellEditor {
        protected final JRadioButton m_radioButton;

        public BooleanTableCellEditor() {
            m_radioButton = new JRadioButton();
            m_radioButton.setHorizontalAlignment(SwingConstants.CENTER);
            m_radioButton.setBorder(BorderFactory.createEmptyBorder());
            m_radioButton.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    // Committing passes the button state to setValueAt, which marks the row as
                    // main whatever the value.
                    stopCellEditing();
                }
            });
        }

        public Object getCellEditorValue() {
            return m_radioButton.isSelected();
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            m_radioButton.setSelected((Boolean)value);
            return m_radioButton;
        }
    }

    /**
     * The "..." button here is only drawn; clicks reach the button in URLTableCellEditor once
     * editing starts.
     */
    protected static class URLTableCellRenderer implements TableCellRenderer {
        protected static final Border s_noFocusBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);
        protected final JPanel m_renderer;
        protected final JLabel m_fileName;
        protected final JButton m_button;

        public URLTableCellRenderer() {
            m_fileName = new JLabel();
            m_fileName.setBorder(BorderFactory.createEmptyBorder());
            m_button = new JButton("...");
            m_button.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
            m_renderer = new JPanel(new BorderLayout(0, 0));
            m_renderer.add(m_fileName, BorderLayout.CENTER);
            m_renderer.add(m_button, BorderLayout.EAST);
            // The panel is transparent, so only the label fills the background according to
            // selection and focus.
            m_renderer.setOpaque(false);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // The model returns an empty string for the blank row, so this value is not null for
            // model rows.
            m_fileName.setText(value.toString());
            m_renderer.setToolTipText(value.toString());
            m_fileName.setEnabled(table.isEnabled());
            m_button.setEnabled(table.isEnabled());
            m_fileName.setForeground(getCellForeground(table, value, isSelected, hasFocus, row, column));
            m_fileName.setBackground(getCellBackground(table, value, isSelected, hasFocus, row, column));
            m_fileName.setFont(table.getFont());
            m_fileName.setBorder(getCellBorder(table, value, isSelected, hasFocus, row, column));
            Color backgroundColor = m_fileName.getBackground();
            // Same opacity rule as in ToolTipCellRenderer: the label paints its background only
            // when it differs from an opaque table's background.
            boolean colorMatch = (backgroundColor != null) && backgroundColor.equals(table.getBackground()) && table.isOpaque();
            m_fileName.setOpaque(!colorMatch);
            return m_renderer;
        }

        protected Color getCellForeground(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (isSelected) return table.getSelectionForeground();
            else if (hasFocus && table.isCellEditable(row, column)) return UIManager.getColor("Table.focusCellForeground");
            else return table.getForeground();
        }

        protected Color getCellBackground(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (isSelected) return table.getSelectionBackground();
            else if (hasFocus && table.isCellEditable(row, column)) return UIManager.getColor("Table.focusCellBackground");
            else return table.getBackground();
        }

        protected Border getCellBorder(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (hasFocus) return UIManager.getBorder("Table.focusCellHighlightBorder");
            else return s_noFocusBorder;
        }
    }

    /**
     * Editor for the physical URI column: a text field plus a button that opens ChooseOntologyDlg.
     */
    protected static class URLTableCellEditor extends AbstractCellEditor implements TableCellEditor {
        protected final JFrame m_parent;
        protected final JPanel m_editor;
        protected final JTextField m_physicalURI;
        protected final JButton m_button;

        public URLTableCellEditor(JFrame parent) {
            m_parent = parent;
            m_physicalURI = new JTextField();
            m_physicalURI.setBorder(BorderFactory.createEmptyBorder());
            m_button = new JButton("...");
            m_button.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
            m_button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    choosePhysicalURI();
                }
            });
            m_editor = new JPanel(new BorderLayout(0, 0));
            m_editor.add(m_physicalURI, BorderLayout.CENTER);
            m_editor.add(m_button, BorderLayout.EAST);
        }

        public Object getCellEditorValue() {
            // This trimmed text becomes aValue in setValueAt, which derives the ontology URI from
            // it.
            return m_physicalURI.getText().trim();
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // The model supplies an empty string for the blank row, so a new entry starts with an
            // empty field.
            m_physicalURI.setText(value.toString());
            return m_editor;
        }

        public void choosePhysicalURI() {
            ChooseOntologyDlg dlg = new ChooseOntologyDlg(m_parent);
            // doModal is treated as reporting whether the user confirmed a choice; only then is
            // the field text replaced.
            if (dlg.doModal()) {
                String physicalURI = dlg.getPhysicalURI();
                m_physicalURI.setText(physicalURI);
            }
            // Editing is stopped whatever the result, so the field's current text is committed and
            // the ontology URI is derived again from it.
            stopCellEditing();
        }
    }
}
