package com.esri.a4i.ifc.soe.common.config;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JFrame;

/**
 * 
 * Listener validates the service properties when the service properties 
 * dialog is closing. When the user clicks the close window button an 
 * error dialog is displayed for the first field reported invalid by
 * one of the registered validators.
 *
 * If the service properties are validated successfully the dialog
 * is closed.
 */
public class ServicePropertiesOnCloseListener implements WindowListener, ActionListener {
	private JFrame m_dialog;
	public List<ServicePropertiesValidator> m_validators;

	public ServicePropertiesOnCloseListener(DialogComponentsWrapper componentsWrapper) {
		this.m_dialog = componentsWrapper.getDialog();
		this.m_validators = new LinkedList<ServicePropertiesValidator>();
	}

	public ServicePropertiesOnCloseListener(DialogComponentsWrapper componentsWrapper,
	    List<ServicePropertiesValidator> validators) {
		this.m_dialog = componentsWrapper.getDialog();
		// The given list is used as-is, so addValidator also adds to the caller's list.
		this.m_validators = validators;
	}

	public void windowClosing(WindowEvent windowevent) {
		validateServiceProperty();
	}

	public void actionPerformed(ActionEvent e) {
		validateServiceProperty();
	}

	/**
	 * Validates the name fields for the service properties.
	 */
	public void validateServiceProperty() {
		for (ServicePropertiesValidator validator : this.m_validators) {
			// Validators run in list order and checking stops at the first invalid field, so at
			// most one error dialog appears.
			if (validator.isFieldInvalid()) {
				validator.showErrorDialog();
				return;
			}
		}

		// The dialog is only hidden, not disposed, and only when every validator passed.
		closeServicePropertiesDialog();
	}

	/**
	 * Close the service properties dialog.
	 */
	private void closeServicePropertiesDialog() {
		this.m_dialog.setVisible(false);
	}

	/**
	 * Adds a validator to the list of validators.
	 * 
	 * @param validator
	 */
	public void addValidator(ServicePropertiesValidator validator) {
		this.m_validators.add(validator);
	}

	public void windowOpened(WindowEvent windowevent) {
	}

	public void windowClosed(WindowEvent windowevent) {
	}

	public void windowIconified(WindowEvent windowevent) {
	}

	public void windowDeiconified(WindowEvent windowevent) {
	}

	public void windowActivated(WindowEvent windowevent) {
	}

	public void windowDeactivated(WindowEvent windowevent) {
	}
}
