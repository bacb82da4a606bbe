/*
 * Shows a LanguagePropertyTableModel as a JTable inside a panel, wrapping it in
 * LanguagePropertyTableModelAdapter so that column 0 carries the translated property names and
 * each further column one language. The table is created lazily, once. A column model listener
 * reapplies default widths and cell renderers whenever the adapter rebuilds the columns after a
 * language change. Rows whose key marks them required get a distinct background, and an editor
 * that loses focus commits its value or, failing that, discards it.
 */
package com.esri.a4i.soe.config.common;

import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.config.download.NonDefaultColorCellRenderer;
import com.esri.a4i.soe.config.view.ViewServicePropPage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.SystemColor;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Represents the properties in a table with one row per property key and one
 * column per language, preceded by a column with the property names.
 */
public class LanguagePropertyTable extends JPanel {
	private static final long serialVersionUID = 1L;
	private LanguagePropertyTableModelAdapter m_model;
    private JTable m_propertiesTable = null;
    private int m_defaultColumnWidth = 135;
    private int m_defaultFirstColumnWidth = 165;

    /**
     * Constructor
     * @param model The data to display
     * @param messages Used to translate keys in the model to a readable text
     */
    public LanguagePropertyTable(LanguagePropertyTableModel model, MessageResources messages) {
    	super();
    	if (model == null) throw new IllegalArgumentException("'model' must not be null!");
    	m_model = new LanguagePropertyTableModelAdapter(model, messages);
    	initialize();
    }

    private void initialize() {
        setLayout(new BorderLayout());
        JTable propertiesTable = getPropertiesTable();
		// The table is not placed in a JScrollPane, so its header is not shown automatically and
		// is added here above it.
		add(propertiesTable.getTableHeader(), BorderLayout.NORTH);
        add(propertiesTable, BorderLayout.CENTER);
        setDefaultSizeOnAllColumns();
    }

    @SuppressWarnings("serial")
	private JTable getPropertiesTable() {
        if (m_propertiesTable == null) {
        	m_propertiesTable = new JTable(m_model) {
        		private transient FocusListener m_editorFocusListener;
        		private transient Component m_editorFocusComponent;
        		@Override
        		public Component prepareEditor(TableCellEditor editor,
        				int row, int column) {
        			Component c = super.prepareEditor(editor, row, column);
        			// At most one focus listener from this table stays attached: the previous one
        			// is removed first, so an editor that hands out the same component for every
        			// cell does not collect listeners.
        			if (m_editorFocusComponent != null) m_editorFocusComponent.removeFocusListener(m_editorFocusListener);
        			m_editorFocusListener = new FocusListener() {
        				@Override
        				public void focusLost(FocusEvent e) {
        					// stopCellEditing returns false when the editor rejects its value; the
        					// edit is then cancelled so the table does not stay in editing mode
        					// after focus has left.
        					boolean stopped = editor.stopCellEditing();
        					if(!stopped) editor.cancelCellEditing();
        				}
        				@Override
        				public void focusGained(FocusEvent e) {
        				}
        			};
        			c.addFocusListener(m_editorFocusListener);
        			m_editorFocusComponent = c;
        			return c;
        		}
        	};
        	changeDefaultVisualizationOfFirstColumn();
        	changeDefaultVisualizationOfRequiredInputFields();
        	m_propertiesTable.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
				@Override
				public void columnSelectionChanged(ListSelectionEvent e) {
				}
				@Override
				public void columnRemoved(TableColumnModelEvent e) {
				}
				@Override
				public void columnMoved(TableColumnModelEvent e) {
				}
				@Override
				public void columnMarginChanged(ChangeEvent e) {
				}
				@Override
				public void columnAdded(TableColumnModelEvent e) {
					// After a structure change the table builds new TableColumn objects that carry
					// none of the earlier widths or renderers, so both are set again here; index 0
					// gets the wider property-name width.
					for(int i = e.getFromIndex(); i <= e.getToIndex(); i++) {
						setColumnBounds(i, i == 0 ? getDefaultFirstColumnWidth() : getDefaultColumnWidth(), true);
					}
					changeDefaultVisualizationOfFirstColumn();
					changeDefaultVisualizationOfRequiredInputFields();
				}
			});
        }
        return m_propertiesTable;
    }

    private void changeDefaultVisualizationOfRequiredInputFields() {
    	MarkRequiredCellRenderer markRequiredCellRenderer = new MarkRequiredCellRenderer();
        // Starts at 1 so the property-name column keeps its own renderer; one renderer instance
        // serves all language columns.
        for (int i = 1; i < m_propertiesTable.getColumnCount(); i++) {
        	TableColumn column = m_propertiesTable.getColumnModel().getColumn(i);
        	column.setCellRenderer(markRequiredCellRenderer);
        }
	}

    private void changeDefaultVisualizationOfFirstColumn() {
    	NonDefaultColorCellRenderer nonDefaultColorCellRenderer = new NonDefaultColorCellRenderer();
        TableColumn column = m_propertiesTable.getColumnModel().getColumn(0);
        column.setCellRenderer(nonDefaultColorCellRenderer);
        m_propertiesTable.setGridColor(SystemColor.menu);
	}

	/**
	 * These widths only affect columns sized afterwards, that is, columns added by a later
	 * structure change; existing columns keep their widths.
	 */
	public int getDefaultColumnWidth() {
		return m_defaultColumnWidth;
	}

    public void setDefaultColumnWidth(int defaultColumnWidth) {
		m_defaultColumnWidth = defaultColumnWidth;
	}

    public int getDefaultFirstColumnWidth() {
		return m_defaultFirstColumnWidth;
	}

    public void setDefaultFirstColumnWidth(int defaultFirstColumnWidth) {
		m_defaultFirstColumnWidth = defaultFirstColumnWidth;
	}

    public void setColumnBounds(int column, int preferedWidth, boolean resizeable) {
    	TableColumn col = getColumn(column);
        col.setPreferredWidth(preferedWidth);
        col.setResizable(resizeable);
        col.setWidth(preferedWidth);
        // A fixed column is also capped at its width, while a resizable one keeps its previous
        // maximum.
        if (!resizeable) col.setMaxWidth(preferedWidth);
    }

    private void setDefaultSizeOnAllColumns() {
		int count = getPropertiesTable().getColumnCount();
		for (int i=0; i<count; i++) {
			setColumnBounds(i, i == 0 ? getDefaultFirstColumnWidth() : getDefaultColumnWidth(), true);
		}
    }

    public TableColumn getColumn(int col) {
    	return m_propertiesTable.getColumnModel().getColumn(col);
    }

	private static class MarkRequiredCellRenderer extends DefaultTableCellRenderer implements TableCellRenderer {
		private static final long serialVersionUID = 517733901356864327L;
		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			LanguagePropertyTableModelAdapter model = (LanguagePropertyTableModelAdapter)table.getModel();
        	String name = model.getLanguagePropertyModel().getPropertyKeys().get(row);
        	// The test uses the raw property key of the row, not its translated text, so the key
        	// itself must contain required='true'. The background is set before the superclass
        	// call because DefaultTableCellRenderer applies it to cells that are not selected.
        	if (name.contains("required='true'")) setBackground(ViewServicePropPage.COLOR_REQUIRED);
        	else setBackground(Color.WHITE);
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
	}

}
