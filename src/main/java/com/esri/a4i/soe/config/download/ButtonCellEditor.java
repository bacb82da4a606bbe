package com.esri.a4i.soe.config.download;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Cell editor for the actions column of the stored query table: a click on the cell's button
 * shows the details of the stored query in that row.
 */
public class ButtonCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {

    private static final long serialVersionUID = 1L;

    private final JTable m_table;
    private final StoredQueryProperties m_storedQueryProperties;
    private final JButton m_button = new JButton();
    /** The cell value while editing; handed back unchanged, so the cell keeps its text. */
    private Object m_value;

    public ButtonCellEditor(JTable table, StoredQueryProperties storedQueryProperties) {
        m_table = table;
        m_storedQueryProperties = storedQueryProperties;
        m_button.addActionListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        m_value = value;
        m_button.setText((value == null) ? "" : value.toString());
        return m_button;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getCellEditorValue() {
        return m_value;
    }

    /**
     * Ends editing first, then shows the details. The row is a view row, as showDetails expects.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        int row = m_table.getEditingRow();
        fireEditingStopped();
        if (row >= 0) {
            m_storedQueryProperties.showDetails(row);
        }
    }
}
