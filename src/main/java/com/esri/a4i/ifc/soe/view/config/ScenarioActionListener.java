/*
 * Handles a scenario radio button for one text field. The button's name is first saved in the
 * configuration, under the event's action command as the key. The listener then makes its text
 * field editable or read-only according to which scenario's property prefixes the field's name
 * matches.
 */
package com.esri.a4i.ifc.soe.view.config;

import com.esri.a4i.ifc.soe.common.config.ConfigurationProperties;

import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class ScenarioActionListener implements java.awt.event.ActionListener
{
    private JTextField m_textField;
    private String m_textFieldName;
    private ConfigurationProperties m_properties;

    public ScenarioActionListener(JTextField textField, ConfigurationProperties properties)
    {
        m_textField = textField;
        // The field's name is captured once here, and both the scenario checks and the
        // required-marker test in enableTextField work from it.
        m_textFieldName = m_textField.getName();
        m_properties = properties;
    }

    public void actionPerformed(java.awt.event.ActionEvent event)
    {
        // The event source is cast to JRadioButton, so this listener must only be attached to
        // radio buttons; names other than "scenario1" or "scenario2" only update the
        // configuration.
        String buttonName = ((JRadioButton)event.getSource()).getName();
        m_properties.setValue(null, event.getActionCommand(), buttonName);
        if (buttonName.equals("scenario2"))
        {
            handleScenario2();
        }
        else if(buttonName.equals("scenario1"))
        {
            handleScenario1();
        }
    }

    private void handleScenario1()
    {
            if(Scenario1Properties.isScenario1Property(m_textFieldName))
            {
                enableTextField(m_textField);
                // In scenario 1 a metadata URL field gets the required color even when its name
                // has no required marker.
                if(m_textField.getName().regionMatches(true, 0, "metadataurl", 0, "metadataurl".length()))
                {
                    m_textField.setBackground(ViewServicePropPage.COLOR_REQUIRED);
                }
            }
            else if(Scenario2Properties.isScenario2Property(m_textFieldName) // Order is important
                        && !Scenario1Properties.isScenario1Property(m_textFieldName))
            {
                disableTextField(m_textField);
            }
    }

    private void handleScenario2()
    {
            // A field is read-only in scenario 2 only when its name matches a scenario 1 prefix
            // and no scenario 2 prefix.
            if(Scenario1Properties.isScenario1Property(m_textFieldName)
                    && !Scenario2Properties.isScenario2Property(m_textFieldName))
            {
                disableTextField(m_textField);
            }
            else if(Scenario2Properties.isScenario2Property(m_textFieldName))
            {
                enableTextField(m_textField);
            }
    }

    private void disableTextField(JTextField textField)
    {
        // A null background lets the field fall back to its default look.
        textField.setBackground(null);
        textField.setEditable(false);
    }

    private void enableTextField(JTextField textField)
    {
        textField.setEditable(true);
        // Required status is read from the field's name, which must contain the text
        // required='true' for the required color to be used.
        if(textField.getName().contains("required='true'"))
        {
            textField.setBackground(ViewServicePropPage.COLOR_REQUIRED);
        }
        else
        {
            textField.setBackground(java.awt.Color.WHITE);
        }
    }
}
