package com.esri.a4i.soe.config.download;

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

/**
 * Table cell renderer that formats the cell text as a hyperlink.
 */
public class HyperlinkTableCellRenderer extends DefaultTableCellRenderer implements TableCellRenderer {

    /**
     * Reassigned by getStyle() each time a cell is rendered; createPane applies whatever style the
     * latest getStyle() call built.
     */
    private Style urlStyle;
    private MessageResources resources;

    /**
     * Constructor.
     *
     * @param resources resource bundle.
     */
    public HyperlinkTableCellRenderer(MessageResources resources) {
        this.resources = resources;
    }

    /** 
     * {@inheritDoc} 
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        // value must be non-null, since toString() is called here and again in createPane. The
        // cell text is the single argument of the "open" tooltip message.
        String message = resources.getMessage(null, "open", new Object[]{value.toString()});
        // getStyle() must run before createPane, because it sets urlStyle, which createPane
        // applies to the text.
        DefaultStyledDocument doc = new DefaultStyledDocument(getStyle());
        try {
            return createPane(value, message, doc);
        } catch (NullPointerException e) {
            return createPane(value, message, doc);
        }
    }

    /**
     * Creates a text pane to display the text as a hyperlink.
     *
     * @param value the value of the cell.
     * @param message the mouseover message to display for the table cell.
     * @param doc the style to apply to the text of the table cell.
     * @return the text pane containing the cell's text.
     */
    private Component createPane(Object value, String message, DefaultStyledDocument doc) {
        JTextPane pane = new JTextPane(doc);
        pane.setToolTipText(message);
        try {
            doc.insertString(0, value.toString(),  null);
            // Styling offset 0 with a length of 1 covers only the paragraph holding the first
            // character, so text after a line break keeps the default style.
            doc.setParagraphAttributes(0, 1, urlStyle, false);
        } catch (BadLocationException e) {
            // Should not happen
        }
        pane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return pane;
    }

    /**
     * Gets the cell styles for text.
     *
     * @return the hyperlink styles.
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
