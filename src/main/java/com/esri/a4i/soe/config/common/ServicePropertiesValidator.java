/*
 * Base for required-field checks in a service properties dialog: subclasses supply a component
 * name and the invalid condition, while this class finds components by name in the dialog
 * container, reads the scenario radio buttons and shows a localized required-value error.
 * Components are looked up again on each call by walking the container tree, so nothing is cached
 * but the message resources.
 */
package com.esri.a4i.soe.config.common;

import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.MessageUtil;
import com.esri.a4i.soe.common.ArcGISLocaleWrapper;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public abstract class ServicePropertiesValidator
{
	private SwingFactory       m_swingFactory;
	private Container          m_container;
	private MessageResources   m_messageResources;

	public ServicePropertiesValidator(SwingFactory sw, DialogComponentsWrapper componentsWrapper)
	{
		m_swingFactory = sw;
		m_container = componentsWrapper.getDialogContainer();
		// Fetched once from the factory and reused for every error message.
		m_messageResources = m_swingFactory.getMessageResources();
	}

	protected abstract boolean isFieldInvalid();

	protected boolean isFieldEmpty()
	{
		JTextField field = findPropertyField();

		return isEmpty(field);
	}

	private JTextField findPropertyField()
	{
		// The cast requires the first component matched by name to be a JTextField.
		return (JTextField) findComponentByName(m_container, getPropertyName());
	}

	protected abstract String getPropertyName();

	private boolean isEmpty(JTextField propertyField)
	{
		// Only zero-length text counts as empty; a field holding just spaces passes.
		return propertyField.getText().equals("") || propertyField.getText().length() == 0;
	}

	protected boolean isScenario1Selected()
	{
		JRadioButton scenario1Button = (JRadioButton) findComponentByName(m_container, "scenario1");

		return scenario1Button.isSelected();
	}

	protected boolean isScenario2Selected()
	{
		JRadioButton scenario2Button = (JRadioButton) findComponentByName(m_container, "scenario2");

		return scenario2Button.isSelected();
	}

	// depth-first search for the first component whose name starts with componentName
	private Component findComponentByName(Container container, String componentName)
	{
		for (Component component : container.getComponents())
		{
			// Names match by prefix: a lookup for "metadataDate" also hits a component named
			// "metadataDateField", and a matching component's own children are not searched.
			if (component.getName() != null && component.getName().startsWith(componentName))
			{
				return component;
			}
			else if (component instanceof Container)
			{
				Container newContainer = (Container) component;
				Component tempComponent = findComponentByName(newContainer, componentName);
				if (tempComponent != null)
				{
					return tempComponent;
				}
			}
		}
		return null;
	}

	protected void showErrorDialog()
	{
		final JTextField propertyField = findPropertyField();
		final String errorMsg = generateErrorMessage();
		// Field and message are computed now, but the dialog is queued on the event thread, so the
		// current handler returns before it appears.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				JOptionPane.showMessageDialog(propertyField, errorMsg, m_swingFactory.msg("error.title"), JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	private String generateErrorMessage()
	{
		// The property name doubles as the message key of the field label, which becomes the first
		// argument of the required-value message.
		String propertyNameLocalized = m_messageResources.getMessage(new ArcGISLocaleWrapper().getLocale(), getPropertyName(),
				new Object[0]);
		String errorMsg = m_messageResources.getMessage(new ArcGISLocaleWrapper().getLocale(), "validation.value.required",
				MessageUtil.prepend(propertyNameLocalized, new Object[0]));
		return errorMsg;
	}
}
