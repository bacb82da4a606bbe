/*
 * Draws table cells through the default renderer, but with the system menu color as the background
 * instead of the table's own background.
 */
package com.esri.a4i.soe.config.download;

import java.awt.Component;
import java.awt.SystemColor;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Table cell renderer that sets background to SystemColor.menu
 *
 */
public class NonDefaultColorCellRenderer extends DefaultTableCellRenderer implements TableCellRenderer {

    private static final long	serialVersionUID	= -1038357243113142804L;

    /**
     * {@inheritDoc} 
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column){
        // This must come before the super call, which uses this color for unselected cells;
        // selected cells still get the table's selection background.
        setBackground(SystemColor.menu);
        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }

}
