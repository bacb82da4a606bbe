/*
 * Listens on scenario radio buttons, with one listener per text field. On each selection it first
 * stores the button name in the configuration under the event's action command. It then enables or
 * disables its field according to which scenario's prefix lists the field's name matches. A field
 * whose name matches both lists, such as a metadataurl one, stays editable under either scenario.
 */
package com.esri.a4i.soe.config.view;

import com.esri.a4i.soe.config.common.ConfigurationProperties;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class ScenarioActionListener implements ActionListener {

	private JTextField m_textField;
	private String m_textFieldName;
	private ConfigurationProperties m_properties;

	public ScenarioActionListener(JTextField textField, ConfigurationProperties properties) {
		m_textField = textField;
		// The name is read once here; its prefix selects the scenario, and a "required='true'"
		// marker inside it selects the highlight colour.
		m_textFieldName = m_textField.getName();
		m_properties = properties;
	}

	@Override
	public void actionPerformed(ActionEvent actionEvent) {
		String buttonName = ((JRadioButton)actionEvent.getSource()).getName();

		// The value is stored before the branch, so a button with any other name is still recorded
		// but leaves the field as it is.
		m_properties.setValue(null, actionEvent.getActionCommand(), buttonName);

		if (buttonName.equals("scenario2")) {
			handleScenario2();
		}
		else if (buttonName.equals("scenario1")) {
			handleScenario1();
		}
	}

	private void handleScenario1() {
		if (Scenario1Properties.isScenario1Property(m_textFieldName)) {
			enableTextField(m_textField);

			// Under scenario 1, a field whose name starts with "metadataUrl" is highlighted as
			// required even without the marker.
			if (m_textField.getName().startsWith("metadataUrl")) {
				m_textField.setBackground(ViewServicePropPage.COLOR_REQUIRED);
			}
		}
		else if (Scenario2Properties.isScenario2Property(m_textFieldName) && !Scenario1Properties.isScenario1Property(m_textFieldName)) {
			disableTextField(m_textField);
		}
	}

	private void handleScenario2() {
		if (Scenario1Properties.isScenario1Property(m_textFieldName) && !Scenario2Properties.isScenario2Property(m_textFieldName)) {
			disableTextField(m_textField);
		}
		else if (Scenario2Properties.isScenario2Property(m_textFieldName)) {
			enableTextField(m_textField);
		}
	}

	private void disableTextField(JTextField textField) {
		// A null background falls back to the look-and-feel default colour.
		textField.setBackground(null);
		textField.setEditable(false);
	}

	private void enableTextField(JTextField textField) {
		textField.setEditable(true);

		if (textField.getName().contains("required='true'")) {
			textField.setBackground(ViewServicePropPage.COLOR_REQUIRED);
		}
		else {
			textField.setBackground(Color.WHITE);
		}
	}
}
