package com.esri.a4i.ifc.soe.common.config;

import com.esri.a4i.ifc.soe.api.LocaleUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

/**
 * Listens to LanguageModel-PropertyChanges and writes the updated Languages
 * into the UI and into the ConfigurationProperties.
 * 
 */
public class LanguageTextInputController implements PropertyChangeListener,ActionListener
{
    /**
     * Language state container.
     */
    private LanguageModel             m_languageModel;

    /**
     * Container for preferredlanguages.
     */
    private JTextField                m_textInput;

    /**
     * Flag to know if this component alters the model or the vice versa.
     */
    private boolean                   m_currentUpdate     = false;


    /**
     * Receives the comma-joined language codes under "supported.languages", always written with a
     * null locale.
     */
    private ConfigurationProperties   m_backedProperties;

    
    
    /**
     * Shows the languages as upper-case ISO3 codes in the text field, but writes the
     * Locale.getLanguage() codes into the properties, so the two texts differ in form.
     */
    public LanguageTextInputController(LanguageModel languageModel,JTextField textInput,ConfigurationProperties backedProperties)
    {
        m_languageModel = languageModel;
        m_languageModel.addPropertyChangeListener("languages",this);
        m_textInput = textInput;
        String langIso3ConfigValue = toLanguageTextList(m_languageModel.getLanguages(),true);
        m_textInput.setText(langIso3ConfigValue);
        // listen for possible changes of the user, that results in updates of
        // the model
        m_textInput.addActionListener(this);
        
        m_backedProperties = backedProperties;
        String langConfigValue = toLanguageTextList(m_languageModel.getLanguages(), false);
        m_backedProperties.setValue(null,"supported.languages",langConfigValue);
    }


    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        // The flag breaks the loop between model, text field and properties. Without it, writing
        // the field or the properties could set the model again and call back here.
        if (!m_currentUpdate)
        {
            try
            {
                m_currentUpdate = true;

                String newLanguageList = toLanguageTextList(m_languageModel.getLanguages(), false);
                m_backedProperties.setValue(null,"supported.languages",newLanguageList);
                String newLanguageIso3List = toLanguageTextList(m_languageModel.getLanguages(), true);
                m_textInput.setText(newLanguageIso3List);
            }
            finally
            {
                m_currentUpdate = false;
            }
        }
    }


    /**
     * Gets called, if the user alterd the language CheckBoxes or the value of the
     * Language-TextField.
     * 
     * Interprets the EventObject and updates the model in a consistent state.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (!m_currentUpdate)
        {
            try
            {
                m_currentUpdate = true;

                String input = m_textInput.getText();
                //in case some ISO3Code was chosen by a checkBox notification immediate.
                String command = e.getActionCommand();

                // The field text is parsed first and the checkbox change is applied on top of it,
                // so the box just clicked decides that language even if the field text is stale.
                List<Locale> newLanguages = toLanguageLocaleList(input);

                //in case some ISO3Code was chosen by a checkBox notification immediate.
                if (e.getSource() instanceof JCheckBox && LocaleUtil.isISOCode(command))
                {
                    //the checkbox changed
                    Locale l = LocaleUtil.getLocaleForISOCode(command);
                    if (((JCheckBox) e.getSource()).isSelected())
                    {
                        if (!newLanguages.contains(l))
                        {
                            newLanguages.add(l);
                        }
                    }
                    else
                    {
                        newLanguages.remove(l);
                    }
                }

                List<Locale> currentLanguages = m_languageModel.getLanguages();

                // List.equals compares order as well, so a reordered list still counts as a
                // change. An equal list is not written back, so no model event fires.
                if (!newLanguages.equals(currentLanguages))
                {
                    m_languageModel.setLanguages(newLanguages);
                }
            }
            finally
            {
                m_currentUpdate = false;
            }

            //write it on the input field and into the configuration properties.
            propertyChange(null);
        }

    }


    /**
     * An empty list gives "". Two locales with isISO3 false give for example "de,en".
     */
    private static String toLanguageTextList(List<Locale> languages,boolean isISO3)
    {
        StringBuffer langString = new StringBuffer(languages.size() * 3); // 3 chars per iso3code

        for (Locale l : languages)
        {
            langString.append(isISO3 ? LocaleUtil.getISO3Code(l).toUpperCase() : l.getLanguage()).append(",");
        }
        if (langString.length() > 0)
        {
            langString.deleteCharAt(langString.length() - 1);
        }
        return langString.toString();
    }


    public static List<Locale> toLanguageLocaleList(String supportedLanguages)
    {
        ArrayList<Locale> locales = new ArrayList<Locale>();
        // Spaces and commas both separate codes, so "de, en" and "de en" parse alike. Tokens that
        // are not ISO codes are dropped without notice.
        StringTokenizer tokenizer = new StringTokenizer(supportedLanguages, " ,");
        while (tokenizer.hasMoreTokens())
        {
            String token = tokenizer.nextToken();
            if (token.length() > 0 && LocaleUtil.isISOCode(token))
            {
                locales.add(LocaleUtil.getLocaleForISOCode(token));
            }
        }
        return locales;
    }
}
