/*
 * Table cell renderer that paints cells on the system menu colour and otherwise keeps the default
 * text rendering.
 */
package com.esri.a4i.soe.download.config;

import java.awt.Component;
import java.awt.SystemColor;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class NonDefaultColorCellRenderer extends DefaultTableCellRenderer
        implements TableCellRenderer {

    private static final long serialVersionUID = -1038357243113142804L;

    @Override
    public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        // DefaultTableCellRenderer keeps this as its unselected background, so selected cells
        // still take the table's selection colour.
        setBackground(SystemColor.menu);
        return super.getTableCellRendererComponent(
                table, value, isSelected, hasFocus, row, column);
    }
}
