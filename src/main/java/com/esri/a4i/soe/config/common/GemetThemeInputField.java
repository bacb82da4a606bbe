/*
 * Builds a panel with a label and a text field for the supported GEMET themes, plus a borderless
 * popup holding one checkbox for each theme offered in the current ArcGIS locale. A
 * GemetThemeTextInputController handles both text entry and checkbox clicks and passes the result
 * to the GemetThemeModel. A "themes" listener added here keeps the checkbox ticks in step with the
 * model. Pressing the mouse in the field opens the popup just below it, and the popup hides as
 * soon as it loses focus.
 */
package com.esri.a4i.soe.config.common;

import com.esri.a4i.soe.common.ArcGISLocaleWrapper;
import com.esri.a4i.soe.common.GemetKeywordResolver;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class GemetThemeInputField {

    private Container m_themeInput;

    public GemetThemeInputField(SwingFactory sw, GemetThemeModel gemetThemeModel, ConfigurationProperties backedProperties) {
        initContainer(sw, gemetThemeModel, backedProperties);
    }

    public Container getThemeInput() {
        return m_themeInput;
    }

    private void initContainer(final SwingFactory sw, final GemetThemeModel themeModel, ConfigurationProperties backedProperties) {
        final Container themePanel = sw.createPanel(new GridBagLayout());

        sw.addLabel(themePanel, sw.gbConstrain(1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.WEST, new Insets(0, 0, 0, 3)), "supported.themes");
        JTextField supportedThemeField = sw.createTextField(null);
        supportedThemeField.setColumns(30);
        // The controller must exist before the popup, because every checkbox uses it as its action
        // listener; creating it also writes the model's themes into the configuration straight
        // away.
        GemetThemeTextInputController inputController = new GemetThemeTextInputController(themeModel, supportedThemeField, backedProperties);
        final JDialog themeSelection = createThemeSelectionMenu(themeModel, sw, inputController);
        themePanel.add(supportedThemeField, sw.gbConstrain(0, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, new Insets(0, 0, 1, 0)));
        supportedThemeField.addMouseListener(new MouseAdapter() {

            public void mousePressed(MouseEvent e) {
                // The popup opens only while it is hidden, so repeated presses don't move an open
                // popup; its top-left corner goes to the pressed field's bottom-left corner, in
                // screen coordinates.
                if (!themeSelection.isVisible()) {
                    Component comp = e.getComponent();
                    Point p = comp.getLocationOnScreen();
                    int h = comp.getHeight();
                    themeSelection.setLocation(p.x, p.y + h);
                    themeSelection.setVisible(true);
                }
            }
        });

        m_themeInput = themePanel;
    }

    private JDialog createThemeSelectionMenu(GemetThemeModel gemetModel, SwingFactory sw, ActionListener listener) {
        JDialog popup = new JDialog();
        // A non-modal, undecorated dialog behaves like a drop-down menu rather than a separate
        // window.
        popup.setModal(false);
        popup.setUndecorated(true);
        GridBagLayout layoutManager = new GridBagLayout();
        JPanel themeMenue = sw.createPanel(layoutManager);
        JScrollPane scroller = new JScrollPane(themeMenue);
        scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

        // Initial ticks come from the model as it is now; later model changes arrive through the
        // listener added below.
        List<String> selectedThemes = gemetModel.getThemes();

        GemetKeywordResolver keywordResolver = new GemetKeywordResolver();
        // Only themes the resolver returns for the ArcGIS locale get a checkbox, so a model theme
        // outside that set has none.
        Collection<String> allowedThemes = keywordResolver.getThemes(new ArcGISLocaleWrapper().getLocale());
        List<JCheckBox> themesBoxes = createCheckboxItems(sw, listener, selectedThemes, allowedThemes);
        addItemsToPanel(sw, themeMenue, themesBoxes);
        scroller.setPreferredSize(new Dimension(650, 225));
        popup.add(scroller);
        popup.pack();
        // Hiding on focus loss closes the popup when the user clicks anywhere else.
        addWindowFocusListener(popup);

        addPropertyValueChangeListener(gemetModel, themesBoxes);

        return popup;
    }

    private void addPropertyValueChangeListener(GemetThemeModel gemetModel, final List<JCheckBox> themesBoxes) {
        gemetModel.addPropertyChangeListener("themes", new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                // Boxes are matched to themes by their action command, which createCheckboxItems
                // sets to the theme text.
                List<String> themes = ((GemetThemeModel) evt.getSource()).getThemes();
                for (JCheckBox item : themesBoxes) {
                    item.setSelected(themes.contains(item.getActionCommand()));
                }
            }
        });
    }

    private void addWindowFocusListener(JDialog popup) {
        popup.addWindowFocusListener(new WindowAdapter() {

            public void windowLostFocus(WindowEvent e) {
                e.getWindow().setVisible(false);
            }
        });
    }

    private void addItemsToPanel(SwingFactory sw, JPanel themeMenue, List<JCheckBox> themesBoxes) {
        // The column count is 3 for an even number of boxes and 2 for an odd number.
        int columns = themesBoxes.size() % 2 == 0 ? 3 : 2;
        int i = 0;

        for (JCheckBox item : themesBoxes) {
            int col = i++ % columns;
            // The column index is rotated before it is passed to gbConstrain: with 3 columns,
            // boxes 0, 1 and 2 get 1, 2 and 0, and box 3 gets 1 again.
            themeMenue.add(item, sw.gbConstrain(col == columns - 1 ? 0 : col + 1, 1, 1.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.WEST));
        }
    }

    private List<JCheckBox> createCheckboxItems(SwingFactory sw, ActionListener listener, List<String> selectedThemes, Collection<String> allowedThemes) {
        List<JCheckBox> themesBoxes = new ArrayList<JCheckBox>(allowedThemes.size());
        for (String t : allowedThemes) {
            JCheckBox item = sw.createCheckBox(t, selectedThemes.contains(t));
            item.setToolTipText(t);
            item.setActionCommand(t);
            item.addActionListener(listener);
            // keep the boxes sorted case-insensitively and skip duplicates
            int pos = Collections.binarySearch(themesBoxes, item, new Comparator<JCheckBox>() {
                public int compare(JCheckBox o1, JCheckBox o2) {
                    return String.CASE_INSENSITIVE_ORDER.compare(o1.getText(), o2.getText());
                }
            });
            // When the text is not found, binarySearch returns minus the insertion point minus
            // one, so -3 becomes position 2.
            if (pos < 0) {
                pos = -pos - 1;
            } else {
                // A match found ignoring case is skipped only if the text is exactly equal; a case
                // variant such as "Water" next to "water" is inserted at the found position, ahead
                // of the match.
                if (themesBoxes.get(pos).getText().equals(item.getText())) {
                    continue;
                }
            }
            themesBoxes.add(pos, item);
        }
        return themesBoxes;
    }

}
