/*
 * Keeps a theme text field, the GemetThemeModel and the "gemet.themes" configuration value in
 * step. The field shows theme names separated by commas, while the configuration stores the keys
 * that GemetKeywordResolver maps those names to for the ArcGIS locale. Enter in the field or a
 * checkbox click reaches actionPerformed, which rebuilds the theme list and updates the model.
 * Model changes reach propertyChange, which rewrites both the configuration and the field. The
 * m_currentUpdate flag stops these two paths from re-entering each other.
 */
package com.esri.a4i.soe.config.common;

import com.esri.a4i.soe.common.ArcGISLocaleWrapper;
import com.esri.a4i.soe.common.GemetKeywordResolver;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

public class GemetThemeTextInputController implements PropertyChangeListener, ActionListener {

    private GemetThemeModel m_themeModel;
    private JTextField m_textInput;
    private boolean m_currentUpdate = false;
    private ConfigurationProperties m_backedProperties;

    public GemetThemeTextInputController(GemetThemeModel themeModel, JTextField textInput, ConfigurationProperties backedProperties) {
        m_themeModel = themeModel;
        m_themeModel.addPropertyChangeListener("themes", this);

        m_textInput = textInput;
        String themeTextConfigValue = toThemeTextList(m_themeModel.getThemes(), false);
        m_textInput.setText(themeTextConfigValue);
        m_textInput.addActionListener(this);

        m_backedProperties = backedProperties;
        String themePropertyConfigValue = toThemeTextList(m_themeModel.getThemes(), true);
        // The configuration is written once here, with a null locale, so it matches the model even
        // before any edit.
        m_backedProperties.setValue(null, "gemet.themes", themePropertyConfigValue);

    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // While actionPerformed holds the flag, the event fired by setThemes is ignored here;
        // actionPerformed calls this method again with a null event once the flag is cleared,
        // which works because the event is never read.
        if (!m_currentUpdate) {
            try {
                m_currentUpdate = true;
                String newThemeList = toThemeTextList(m_themeModel.getThemes(), true);
                m_backedProperties.setValue(null, "gemet.themes", newThemeList);
                String newThemeTextList = toThemeTextList(m_themeModel.getThemes(), false);
                m_textInput.setText(newThemeTextList);
            } finally {
                m_currentUpdate = false;
            }
        }
    }

    public void actionPerformed(ActionEvent e) {
        if (!m_currentUpdate) {
            try {
                m_currentUpdate = true;
                String input = m_textInput.getText();

                String command = e.getActionCommand();

                // The text is parsed again on every action, including checkbox clicks, so a toggle
                // applies to whatever the field currently holds rather than only to the model.
                List<String> newThemes = toGemetThemesList(input);
                if (e.getSource() instanceof JCheckBox) {
                    String t = command;
                    if (((JCheckBox) e.getSource()).isSelected()) {
                        // A ticked box adds its theme and an unticked box removes the first
                        // occurrence; setThemes later drops any repeat.
                        newThemes.add(t);
                    } else {
                        newThemes.remove(t);
                    }
                }

                List<String> currentThemes = m_themeModel.getThemes();
                // newThemes is not sorted, so typed "b,a" differs from the model's [a, b] and
                // setThemes is called; since the sorted result equals the old list, no event
                // fires.
                if (!newThemes.equals(currentThemes)) {
                    m_themeModel.setThemes(newThemes);
                }
            } finally {
                m_currentUpdate = false;
            }
            // This runs even when the model was unchanged, so the field is always rewritten in
            // model form: typed "b,,a" becomes "a,b".
            propertyChange(null);
        }

    }

    private static String toThemeTextList(List<String> themes, boolean useKeys) {
        StringBuffer themeString = new StringBuffer(themes.size() * 3);
        for (String t : themes) {
            if (useKeys) {
                GemetKeywordResolver keywordResolver = new GemetKeywordResolver();
                // When keys are wanted, each theme name is replaced by the key the resolver gives
                // for it in the ArcGIS locale.
                t = keywordResolver.getKeyForValue(t, new ArcGISLocaleWrapper().getLocale());
            }
            themeString.append(t).append(",");
        }
        if (themeString.length() > 0) {
            // The trailing comma is removed; an empty list yields "".
            themeString.deleteCharAt(themeString.length() - 1);
        }
        return themeString.toString();
    }

    private static List<String> toGemetThemesList(final String supportedThemes) {
        ArrayList<String> themes = new ArrayList<String>();
        // Pieces are not trimmed, so "a, b" yields "a" and " b"; empty pieces, such as those from
        // ",,", are skipped.
        final String[] splittedThemes = supportedThemes.split(",");
        for (int i = 0; i < splittedThemes.length; i++) {
            final String theme = splittedThemes[i];
            if (theme.length() > 0) {
                themes.add(theme);
            }
        }
        return themes;
    }

    public static List<String> toGemetThemesListFromKeys(final String themeKeys) {
        ArrayList<String> themes = new ArrayList<String>();
        final String[] splittedThemeKeys = themeKeys.split(",");
        GemetKeywordResolver keywordResolver = new GemetKeywordResolver();
        for (String themeKey : splittedThemeKeys) {
            if (themeKey.length() > 0) {
                // Unlike toGemetThemesList, this converts each key to its theme name in the ArcGIS
                // locale, and it neither sorts nor removes repeats.
                String gemetTheme = keywordResolver.getValue(themeKey, new ArcGISLocaleWrapper().getLocale());
                themes.add(gemetTheme);
            }
        }
        return themes;
    }
}
