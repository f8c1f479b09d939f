/*
 * Shows every tuple of one predicate extension in a sortable Swing table inside its own window.
 * The constructor builds an ExtensionTableModel, which reads all tuples once into memory as
 * display strings. A SortableTableHeader reports sort changes through property events, which the
 * frame passes to addSortOnColumn. That method reorders the cached rows with a TupleComparator
 * built from the current SortInfo list.
 */
package org.semanticweb.kaon2.gui.querymonitor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.datalog.PredicateIndex;
import org.semanticweb.kaon2.datalog.ProgramContext;
import org.semanticweb.kaon2.datalog.TupleStream;
import org.semanticweb.kaon2.datalog.disjunction.DisjunctTable;
import org.semanticweb.kaon2.datalog.disjunction.GroundDisjunction;
import org.semanticweb.kaon2.datalog.extension.PredicateExtension;
import org.semanticweb.kaon2.gui.SortableTableHeader;
import org.semanticweb.kaon2.util.Cast;

/**
 * Display the extension in JTable.
 * 
 */
public class ExtensionViewer extends JFrame {

    /**
     * Builds, packs and shows the window at once, so constructing it is enough to display it.
     * Closing disposes only this frame.
     */
    public ExtensionViewer(PredicateExtension predicateExtension, Namespaces namespaces, PredicateIndex predicateIndex, String predicateName) throws KAON2Exception {
        super("Extension of " + predicateName);
        this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        final ExtensionTableModel tableModel = new ExtensionTableModel(predicateExtension, namespaces, predicateIndex);
        // Swaps in a SortableTableHeader so that clicks on column headers fire the sort properties
        // handled below.
        final JTable table = new JTable(tableModel) {
            protected JTableHeader createDefaultTableHeader() {
                return new SortableTableHeader(this.columnModel);
            }
        };
        table.getTableHeader().addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                // Both sort properties start the same resort. The column's model index is used so
                // the right tuple slot is sorted even if columns were dragged into a new order.
                if ("sortAscending".equals(e.getPropertyName()) || "sortedColumn".equals(e.getPropertyName())) {
                    SortableTableHeader header = (SortableTableHeader) table.getTableHeader();
                    tableModel.addSortOnColumn(header.getSortedColumn().getModelIndex(), header.getSortAscending());
                }
            }
        });

        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setPreferredSize(new Dimension(400, 300));
        scrollPane.setBackground(table.getBackground());

        // The count is read once here. This is correct only because the model never adds or
        // removes rows after construction.
        JLabel totalRowsLabel = new JLabel("Total rows: " + tableModel.getRowCount());

        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.add(scrollPane, BorderLayout.CENTER);
        contentPanel.add(totalRowsLabel, BorderLayout.SOUTH);

        this.setContentPane(contentPanel);

        this.pack();
        this.setLocation(100, 100);
        this.setVisible(true);
    }

    /**
     * Holds a fully materialised copy of the extension. Each cell is a String, so the rows stay
     * valid after the tuple stream is stopped.
     */
    protected static class ExtensionTableModel extends AbstractTableModel {

        /**
         * Most recently chosen column first, with at most one entry per column.
         */
        protected final List<SortInfo> m_sortedColumns = new ArrayList<SortInfo>();

        protected final int m_columns;

        protected final List<Object[]> m_tuples;

        public ExtensionTableModel(PredicateExtension predicateExtension, Namespaces namespaces, PredicateIndex predicateIndex) throws KAON2Exception {
            // With disjunctions, one extra display column is added. For arity 2 that gives 3
            // columns: two values and the rendered disjunction.
            int dbColumns = predicateExtension.getPredicate().getArity();
            if (predicateExtension.getContainsDisjunctions())
                m_columns = dbColumns + 1;
            else
                m_columns = dbColumns;

            m_tuples = new ArrayList<Object[]>();

            ProgramContext context = new ProgramContext();
            // Null arguments are passed for every selection parameter, reading the whole
            // extension.
            TupleStream input = predicateExtension.selectTuples(null, context, null, null);
            input.start();
            try {
                // The same buffer array is read on every pass of the loop, so each row's values
                // are copied into a new outputTuple instead of keeping this array.
                Object[] inputTuple = input.tupleBuffer();
                // One GroundDisjunction is reused for all rows and cleared before each load.
                GroundDisjunction groundDisjunction = new GroundDisjunction();
                while (!input.afterLast()) {
                    Object[] outputTuple = new Object[m_columns];
                    for (int columnIdx = 0; columnIdx < dbColumns; columnIdx++) {
                        Object value = inputTuple[columnIdx];
                        if (value == null)
                            outputTuple[columnIdx] = "<null>";
                        else
                            outputTuple[columnIdx] = namespaces.abbreviateAsNamespace(value.toString());
                    }
                    if (predicateExtension.getContainsDisjunctions()) {
                        // Input tuples carry the disjunct table at slot dbColumns and its integer
                        // ID at dbColumns + 1. A null table means the fact is not disjunctive and
                        // is shown as ".".
                        DisjunctTable disjunctTable = (DisjunctTable) inputTuple[dbColumns];
                        if (disjunctTable == null)
                            outputTuple[dbColumns] = ".";
                        else {
                            int disjunctID = ((Integer) inputTuple[dbColumns + 1]).intValue();
                            groundDisjunction.clear();
                            groundDisjunction.loadDisjuncts(disjunctTable, disjunctID);
                            StringBuffer buffer = new StringBuffer();
                            groundDisjunction.toString(buffer, namespaces, predicateIndex);
                            outputTuple[dbColumns] = buffer.toString();
                        }
                    }
                    m_tuples.add(outputTuple);
                    input.next();
                }
            } finally {
                // The nested finally makes context.clear run even if stop throws.
                try {
                    input.stop();
                } finally {
                    context.clear();
                }
            }
        }

        public int getRowCount() {
            return m_tuples.size();
        }

        public int getColumnCount() {
            return m_columns;
        }

        public Object getValueAt(int row, int column) {
            return m_tuples.get(row)[column];
        }

        /**
         * Moves the column's entry to the front. For example, sorting column 2 and then column 0
         * gives [0, 2]. Sorting column 2 again gives [2, 0], with its new direction.
         */
        public void addSortOnColumn(int column, boolean ascending) {
            for (int index = 0; index < m_sortedColumns.size(); index++)
                if (m_sortedColumns.get(index).m_column == column) {
                    m_sortedColumns.remove(index);
                    break;
                }
            m_sortedColumns.add(0, new SortInfo(column, ascending));
            TupleComparator comparator = new TupleComparator(m_sortedColumns);
            // The rows are sorted in place and then all listeners are told, so the table redraws
            // the new order.
            Collections.sort(m_tuples, comparator);
            fireTableDataChanged();
        }

    }

    /**
     * One sort key: a model column index and its direction.
     */
    protected static class SortInfo {

        protected final int m_column;

        protected final boolean m_ascending;

        public SortInfo(int column, boolean ascending) {
            m_column = column;
            m_ascending = ascending;
        }

    }

    protected static class TupleComparator implements Comparator<Object[]> {

        protected final SortInfo[] m_sortInfos;

        /**
         * Takes a snapshot of the list, so later changes to m_sortedColumns do not affect this
         * comparator.
         */
        public TupleComparator(List<SortInfo> sortInfos) {
            m_sortInfos = new SortInfo[sortInfos.size()];
            sortInfos.toArray(m_sortInfos);
        }

        public int compare(Object[] tuple1, Object[] tuple2) {
            for (SortInfo sortInfo : m_sortInfos) {
                // Every cell built by the model is a String, so this compares text
                // lexicographically.
                Comparable value1 = Cast.cast(tuple1[sortInfo.m_column]);
                Comparable value2 = Cast.cast(tuple2[sortInfo.m_column]);
                int comparison = value1.compareTo(value2);
                // The result comes from the first entry, which is the column most recently passed
                // to addSortOnColumn.
                if (sortInfo.m_ascending)
                    return comparison;
                else
                    return -comparison;
            }
            // Reached only when there are no sort keys, which leaves every pair equal.
            return 0;
        }

    }

}
