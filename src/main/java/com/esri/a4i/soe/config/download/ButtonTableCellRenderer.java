/*
 * Renders a table cell as a button labelled with the cell value's text; the same component is
 * returned for every cell, so each call resets its text and colours.
 */
package com.esri.a4i.soe.config.download;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 * Table cell renderer that shows the cell text (the localized "details") as a button.
 */
public class ButtonTableCellRenderer extends JButton implements TableCellRenderer {

    private static final long serialVersionUID = 1L;

    /**
     * {@inheritDoc}
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        setText((value == null) ? "" : value.toString());
        setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        // Unselected cells take the look-and-feel button background rather than the table's, so
        // the button keeps its usual look.
        setBackground(isSelected ? table.getSelectionBackground() : UIManager.getColor("Button.background"));
        return this;
    }
}
