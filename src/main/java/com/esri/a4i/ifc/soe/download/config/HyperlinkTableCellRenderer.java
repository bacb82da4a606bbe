/*
 * Renders each table cell as a text pane that shows the value in blue, underlined text with a hand
 * cursor and a tooltip built from the "open" message. Each render builds a fresh style context and
 * document, and getStyle must run before createPane because it sets urlStyle.
 */
package com.esri.a4i.ifc.soe.download.config;

import com.esri.a4i.ifc.soe.api.MessageResources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;

import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

public class HyperlinkTableCellRenderer extends DefaultTableCellRenderer implements TableCellRenderer {

  /**
   * {@link MessageResources} used by this class to retrieve default messages
   */
  private MessageResources resources;
  /**
   * Replaced on every render by getStyle and read by createPane.
   */
  private Style urlStyle;

  public HyperlinkTableCellRenderer(final MessageResources resources) {
    this.resources = resources;
  }

  private Component createPane(final Object value, final String message, final DefaultStyledDocument doc) {
    final JTextPane pane = new JTextPane(doc);
    pane.setToolTipText(message);
    try {
      doc.insertString(0, value.toString(), null);
      // The URL style is applied as a paragraph attribute from offset 0 after the text is
      // inserted; a BadLocationException is ignored, and the text is then left without the style.
      doc.setParagraphAttributes(0, 1, urlStyle, false);
    } catch (final BadLocationException ignored) {
    }
    pane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    return pane;
  }

  private StyleContext getStyle() {
    final StyleContext styleContext = new StyleContext();

    urlStyle = styleContext.addStyle("urlStyle", null);
    urlStyle.addAttribute(StyleConstants.Foreground, Color.blue);
    urlStyle.addAttribute(StyleConstants.Bold, false);
    urlStyle.addAttribute(StyleConstants.Underline, true);

    return styleContext;
  }

  @Override
  public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
    final String message = resources.getMessage(null, "open", new Object[] { value.toString() });
    // getStyle runs here, while the document is built, so urlStyle is ready before createPane
    // reads it.
    final DefaultStyledDocument doc = new DefaultStyledDocument(getStyle());
    try {
       return createPane(value, message, doc);
    } catch(NullPointerException npe) {
      return createPane(value, message, doc);
    }

  }

}
