package com.esri.a4i.ifc.soe.common.config;

import com.esri.a4i.ifc.soe.api.MessageResources;
import com.esri.a4i.ifc.soe.api.MessageUtil;
import com.esri.a4i.ifc.soe.common.ArcGISLocaleWrapper;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Abstract superclass christened to assist with the validation of fields 
 * within the Service Properties Dialog. Generalizes the validation process 
 * for required fields, and also ensures that a error dialog specific to the 
 * proper validation can be shown. 
 */
public abstract class ServicePropertiesValidator {

	private SwingFactory m_swingFactory;
	private Container m_container;
	private MessageResources m_messageResources;

	public ServicePropertiesValidator(SwingFactory sw, DialogComponentsWrapper componentsWrapper) {
		this.m_swingFactory = sw;
		// The container is captured once. The fields themselves are looked up by name on every
		// check.
		this.m_container = componentsWrapper.getDialogContainer();
		this.m_messageResources = this.m_swingFactory.getMessageResources();
	}

	/**
	 * Template method indicates whether the provided field is invalid.
	 * @return true if the field is invalid
	 */
	protected abstract boolean isFieldInvalid();

	/**
	 * Indicates if the contents for the service property is empty.
	 * @return true if field for the given property is empty
	 */
	protected boolean isFieldEmpty() {
		JTextField field = findPropertyField();
		return isEmpty(field);
	}

	/**
	 * Finds the JTextfield associated with the provided property name.
	 * @return the JTextField for the property whose name is associated with this field validator.
	 */
	private JTextField findPropertyField() {
		// The cast assumes the first component whose name starts with the property name is a
		// JTextField. If none is found, null is returned.
		return (JTextField) findComponentByName(this.m_container, getPropertyName());
	}

	/**
	 *
	 * @return name of the property being validated.
	 */
	protected abstract String getPropertyName();

	/**
	 * Checks if the text contents of the ui field is empty.
	 * @param propertyField
	 * @return true if the field text is empty
	 */
	private boolean isEmpty(JTextField propertyField) {
		return propertyField.getText().equals("") || propertyField.getText().length() == 0;
	}

	/**
	 * Checks if metadatadata scenario 1 is selected
  	 * @return true if scenario 1 radio button is selected
	 */
	protected boolean isScenario1Selected() {
		JRadioButton scenario1Button = (JRadioButton) this.findComponentByName(this.m_container, "scenario1");
		return scenario1Button.isSelected();
	}

	/**
	 * Checks if metadata scenario 2 is selected
	 * @return true if  scenario 2 radio button is selected
	 */
	protected boolean isScenario2Selected() {
		JRadioButton scenario2Button = (JRadioButton) this.findComponentByName(this.m_container, "scenario2");
		return scenario2Button.isSelected();
	}

	/**
	 * Loops through all the components in the component container to find
	 * the component whose name starts with the component name
	 * @param componentName
	 * @return the component with the componentname.
	 */
	private Component findComponentByName(Container container, String componentName) {
		Container newContainer;
		Component tempComponent;
		for (Component component : container.getComponents()) {
			// Names are matched by prefix in depth-first order, and the first hit wins. A property
			// name that is a prefix of another component's name can therefore pick the wrong
			// component.
			if (component.getName() != null && component.getName().startsWith(componentName)) {
				return component;
			} else {
				if (component instanceof Container) {
					newContainer = (Container) component;
					tempComponent = findComponentByName(newContainer, componentName);
					if (tempComponent != null) {
						return tempComponent;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Schedules the display of an error message dialog.
	 */
	protected void showErrorDialog() {
		// The field and the message are resolved now, on the calling thread. Only the dialog
		// display is deferred.
		final JTextField propertyField = findPropertyField();
		final String errorMsg = generateErrorMessage();

		// invokeLater shows the dialog after the current event, such as the window closing, has
		// finished.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				JOptionPane.showMessageDialog(propertyField, errorMsg, m_swingFactory.msg("error.title"),
				    JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	/**
	 * Generates and returns the error message displayed in the missing field dialog.
	 * @return error message string
	 */
	private String generateErrorMessage() {
		// The property name doubles as the message key for its localized label. That label is then
		// passed as an argument to "validation.value.required".
		String propertyNameLocalized = this.m_messageResources.getMessage(new ArcGISLocaleWrapper().getLocale(),
		    getPropertyName(), new Object[0]);
		String errorMsg = this.m_messageResources.getMessage(new ArcGISLocaleWrapper().getLocale(),
		    "validation.value.required", MessageUtil.prepend(propertyNameLocalized, new Object[0]));
		return errorMsg;
	}

}
