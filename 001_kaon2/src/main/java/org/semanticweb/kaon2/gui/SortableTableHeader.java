package org.semanticweb.kaon2.gui;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A column-sorting table header.
 */
public class SortableTableHeader extends JTableHeader {
	/**
	 * Property that is fired when the sorted column attribute has changed.
	 */
	public static final String SORTED_COLUMN_PROPERTY = "sortedColumn";

	/**
	 * Property that is fired when the sort ascending attribute has changed.
	 */
	public static final String SORT_ASCENDING_PROPERTY = "sortAscending";

	/**
	 * Icon used as column header up indicator.
	 */
	protected static final Icon s_sortUp = new ImageIcon(SortableTableHeader.class.getResource("res/sort_up.gif"));

	/**
	 * Icon used as column header down indicator.
	 */
	protected static final Icon s_sortDown = new ImageIcon(SortableTableHeader.class.getResource("res/sort_down.gif"));

	/**
	 * The column that is temporarily selected with the mouse.
	 */
	protected TableColumn m_mouseSelectedColumn;

	/**
	 * The current sort column.
	 */
	protected TableColumn m_sortedColumn;

	/**
	 * If {@code true} sort is ascending otherwise descending.
	 */
	protected boolean m_sortAscending;

	/**
	 * Constructor.
	 */
	public SortableTableHeader() {
		this(null);
	}

	/**
	 * Constructor.
	 *
	 * @param columnModel Column model.
	 */
	public SortableTableHeader(TableColumnModel columnModel) {
		super(columnModel);
		// Without this, processMouseEvent would not receive mouse events unless a mouse listener
		// were registered.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	}

	/**
	 * Gets the current sort column, or {@code null} if no column should be sorted.
	 */
	public TableColumn getSortedColumn() {
		return m_sortedColumn;
	}

	/**
	 * Sets the current sort column and sort direction.
	 *
	 * @param column  The column that should be sorted, or {@code null} if no column
	 *                should be sorted.
	 * @param sortAscending If {@code true} the sort will be ascending for the specified column.
	 */
	public void setSortedColumnAndDirection(TableColumn column, boolean sortAscending) {
		Object old = m_sortedColumn;
		m_sortedColumn = column;
		// Each property fires only when its old and new values differ. The boolean is boxed for
		// the event.
		firePropertyChange(SORTED_COLUMN_PROPERTY, old, m_sortedColumn);
		old = m_sortAscending;
		m_sortAscending = sortAscending;
		firePropertyChange(SORT_ASCENDING_PROPERTY, old, m_sortAscending);
		repaint();
	}

	/**
	 * Toggles the sort of the specified column.
	 *
	 * @param column The column to toggle sort for.
	 */
	public void toggleColumnSort(TableColumn column) {
		// Clicking the sorted column flips its direction, and any other column starts ascending.
		setSortedColumnAndDirection(column, (getSortedColumn()==column ? !getSortAscending() : true));
	}

	/**
	 * Gets the ascending/descending column sort state.
	 *
	 * @return {@code true} for ascending or {@code false} for descending.
	 */
	public boolean getSortAscending() {
		return m_sortAscending;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected TableCellRenderer createDefaultRenderer() {
		return new TableHeaderRenderer();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void columnRemoved(TableColumnModelEvent event) {
		// These references are cleared if the column has left the model, so a removed column is
		// never drawn as sorted or pressed.
		if (m_sortedColumn!=null && !containsColumn(m_sortedColumn))
			setSortedColumnAndDirection(null, false);
		if (m_mouseSelectedColumn!=null && !containsColumn(m_mouseSelectedColumn))
			m_mouseSelectedColumn = null;
		super.columnRemoved(event);
	}

	/**
	 * Checks whether the column model still holds the specified column.
	 */
	private boolean containsColumn(TableColumn column) {
		TableColumnModel model = getColumnModel();
		// Columns are compared by identity, not equals.
		for (int i=0; i<model.getColumnCount(); i++)
			if (model.getColumn(i)==column)
				return true;
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setDraggedDistance(int distance) {
		super.setDraggedDistance(distance);
		// A drag of more than 5 pixels cancels the pending click, so moving a column does not also
		// toggle its sort.
		if (distance>5 && m_mouseSelectedColumn!=null) {
			m_mouseSelectedColumn = null;
			repaint();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void processMouseEvent(MouseEvent event) {
		super.processMouseEvent(event);
		switch (event.getID()) {
			case MouseEvent.MOUSE_PRESSED:
				// Only the first press is recorded until a release clears it.
				if (m_mouseSelectedColumn==null) {
					int column = columnAtPoint(event.getPoint());
					if (column!=-1) {
						m_mouseSelectedColumn = getColumnModel().getColumn(column);
						repaint();
					}
				}
				break;

			case MouseEvent.MOUSE_RELEASED:
				if (m_mouseSelectedColumn!=null) {
					int column = columnAtPoint(event.getPoint());
					if (column!=-1) {
						TableColumn tableColumn = getColumnModel().getColumn(column);
						// The sort toggles only when the release lands on the same column as the
						// press. A release elsewhere just cancels the pressed look.
						if (tableColumn==m_mouseSelectedColumn)
							toggleColumnSort(tableColumn);
					}
					m_mouseSelectedColumn = null;
					repaint();
				}
				break;
		}
	}

	/**
	 * Default implementation of the <CODE>TableCellRenderer</CODE> interface.
	 */
	protected class TableHeaderRenderer extends DefaultTableCellRenderer {
		/**
		 * If {@code true} header is drawn depressed.
		 */
		protected boolean m_drawDepressed;

		/**
		 * The normal header border.
		 */
		protected Border m_normalHeaderBorder;

		/**
		 * Constructor.
		 */
		public TableHeaderRenderer() {
			setHorizontalTextPosition(SwingConstants.LEADING);
			setBorder(new HeaderBorder());
		}

		/**
		 * {@inheritDoc}
		 */
		public Component getTableCellRendererComponent(JTable table, Object value,
		                                               boolean isSelected,boolean hasFocus,
		                                               int row, int column) {
			JTableHeader header = table.getTableHeader();
			setForeground(header.getForeground());
			TableColumn tableColumn = header.getColumnModel().getColumn(column);
			// The header looks pressed while its column is being dragged or held with the mouse.
			m_drawDepressed = (header.getDraggedColumn()==tableColumn || m_mouseSelectedColumn==tableColumn);
			setFont(header.getFont());
			setText((value==null) ? "" : value.toString());
			if (tableColumn==SortableTableHeader.this.getSortedColumn())
				setIcon(SortableTableHeader.this.getSortAscending() ? s_sortUp : s_sortDown);
			else
				setIcon(null);
			// This border is read again on each render, so a look-and-feel change is picked up.
			// HeaderBorder sizes and paints from it.
			m_normalHeaderBorder = UIManager.getBorder("TableHeader.cellBorder");
			return this;
		}

		/**
		 * A border that draws the header recessed while its column is pressed or dragged.
		 */
		protected class HeaderBorder implements Border {
			/**
			 * The insets that will be expanded.
			 */
			protected Insets m_insets = new Insets(0, 0, 0, 0);

			/**
			 * {@inheritDoc}
			 */
			public Insets getBorderInsets(Component component) {
				// The same Insets object is changed and returned on every call, so callers must
				// not keep it.
				if (m_normalHeaderBorder==null)
					m_insets.top = m_insets.left = m_insets.bottom = m_insets.right = 0;
				else {
					Insets originalInset = m_normalHeaderBorder.getBorderInsets(component);
					// Each side gets 2 pixels of padding beyond the look-and-feel border. For
					// example, original insets of 1 on every side become 3.
					m_insets.top = originalInset.top+2;
					m_insets.left = originalInset.left+2;
					m_insets.bottom = originalInset.bottom+2;
					m_insets.right = originalInset.right+2;
				}
				// While pressed, the content shifts one pixel down and right and the total inset
				// size stays the same. From 3 on every side this gives top 4, left 4, bottom 2,
				// right 2.
				if (m_drawDepressed) {
					m_insets.top++;
					m_insets.bottom--;
					m_insets.left++;
					m_insets.right--;
				}
				return m_insets;
			}

			/**
			 * {@inheritDoc}
			 */
			public boolean isBorderOpaque() {
				return false;
			}

			/**
			 * {@inheritDoc}
			 */
			public void paintBorder(Component component, Graphics g, int x, int y,
			                        int width, int height) {
				// When the look-and-feel supplies no header border, nothing is painted.
				if (m_normalHeaderBorder!=null) {
					if (m_drawDepressed) {
						Color oldColor = g.getColor();
						g.setColor(UIManager.getColor("controlShadow"));
						// Two nested rectangles in the shadow colour draw a 2-pixel recessed
						// frame.
						g.drawRect(x, y, width-1, height-1);
						g.drawRect(x+1, y+1, width-3, height-3);
						g.setColor(oldColor);
					}
					else
						m_normalHeaderBorder.paintBorder(component, g, x, y, width, height);
				}
			}
		}
	}
}
