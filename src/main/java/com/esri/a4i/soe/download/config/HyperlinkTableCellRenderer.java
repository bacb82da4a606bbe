/*
 * Renders a table cell as a read-only-looking link: a JTextPane that shows the cell value in blue,
 * underlined, non-bold text, with a hand cursor and a tooltip built from the "open" message with
 * the value as its parameter. Each call to the renderer builds a fresh style context and document.
 * getStyle must run before createPane, because createPane applies the urlStyle field that getStyle
 * assigns.
 */
package com.esri.a4i.soe.download.config;

import com.esri.a4i.soe.api.MessageResources;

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

    private MessageResources resources;
    /**
     * Replaced on every render by getStyle; createPane reads whichever style the latest getStyle
     * call stored.
     */
    private Style urlStyle;

    public HyperlinkTableCellRenderer(MessageResources resources) {
        this.resources = resources;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        // The value's string form fills the message's first parameter, so the tooltip names the
        // same text the cell shows.
        String message = resources.getMessage(null, "open", new Object[]{value.toString()});
        // getStyle runs here, before createPane, because it sets urlStyle, which createPane
        // applies to the paragraph.
        DefaultStyledDocument doc = new DefaultStyledDocument(getStyle());
        try {
            return createPane(value, message, doc);
        } catch (NullPointerException e) {
            return createPane(value, message, doc);
        }
    }

    private Component createPane(Object value, String message, DefaultStyledDocument doc) {
        JTextPane pane = new JTextPane(doc);
        pane.setToolTipText(message);
        try {
            // Inserted at offset 0 of the new, empty document, so the pane holds exactly the
            // value's text.
            doc.insertString(0, value.toString(), null);
            // Offset 0, length 1 selects the first paragraph; with replace set to false the
            // style's colour and underline are merged into it.
            doc.setParagraphAttributes(0, 1, urlStyle, false);
        } catch (BadLocationException ignored) {
        }
        pane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return pane;
    }

    /**
     * A new StyleContext and style are created per rendered cell, so cells share no style objects.
     */
    private StyleContext getStyle() {
        StyleContext styleContext = new StyleContext();
        urlStyle = styleContext.addStyle("urlStyle", null);
        urlStyle.addAttribute(StyleConstants.Foreground, Color.blue);
        urlStyle.addAttribute(StyleConstants.Bold, false);
        urlStyle.addAttribute(StyleConstants.Underline, true);
        return styleContext;
    }

}
