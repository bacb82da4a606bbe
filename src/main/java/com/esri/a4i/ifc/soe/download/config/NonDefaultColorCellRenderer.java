/*
 * Gives table cells the system menu color as their background, while the default renderer still
 * supplies text and selection colors.
 */
package com.esri.a4i.ifc.soe.download.config;

import java.awt.Component;
import java.awt.SystemColor;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class NonDefaultColorCellRenderer  extends DefaultTableCellRenderer implements TableCellRenderer {
  private static final long serialVersionUID = -1038357243113142804L;

  public NonDefaultColorCellRenderer() {
  }
  
  @Override
  public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) { 
    // The default renderer keeps this color as its unselected background, so unselected cells show
    // the menu color and selected cells still get the table's selection color.
    setBackground(SystemColor.menu);
    return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
  }
}
