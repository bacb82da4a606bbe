/*
 * Lets the dialog close only after validation: a window-closing or action event runs the
 * validators in list order, and the first invalid one shows its error while the dialog stays
 * visible; the frame is hidden only when all pass.
 */
package com.esri.a4i.soe.config.common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JFrame;

public class ServicePropertiesOnCloseListener implements WindowListener, ActionListener
{

	private JFrame              m_dialog;
	public List<ServicePropertiesValidator> m_validators;

	public ServicePropertiesOnCloseListener(DialogComponentsWrapper componentsWrapper)
	{
		m_dialog = componentsWrapper.getDialog();
		m_validators = new LinkedList<ServicePropertiesValidator>();
	}

	/**
	 * The given list is kept as is, so later addValidator calls append to the caller's list.
	 */
	public ServicePropertiesOnCloseListener(DialogComponentsWrapper componentsWrapper, List<ServicePropertiesValidator> validators)
	{
		m_dialog = componentsWrapper.getDialog();
		m_validators = validators;
	}

	@Override
	public void windowClosing(WindowEvent windowevent)
	{
		validateServiceProperty();
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		validateServiceProperty();
	}

	@Override
	public void windowOpened(WindowEvent windowevent)
	{
	}

	@Override
	public void windowClosed(WindowEvent windowevent)
	{
	}

	@Override
	public void windowIconified(WindowEvent windowevent)
	{
	}

	@Override
	public void windowDeiconified(WindowEvent windowevent)
	{
	}

	@Override
	public void windowActivated(WindowEvent windowevent)
	{
	}

	@Override
	public void windowDeactivated(WindowEvent windowevent)
	{
	}

	public void validateServiceProperty()
	{
		for (ServicePropertiesValidator validator : m_validators)
		{
			// Stops at the first failure, so each attempt shows at most one error and later
			// validators are not checked.
			if (validator.isFieldInvalid())
			{
				validator.showErrorDialog();
				return;
			}

		}
		closeServicePropertiesDialog();
	}

	private void closeServicePropertiesDialog()
	{
		// Only hides the frame; it is not disposed, so it can be shown again.
		m_dialog.setVisible(false);
	}

	public void addValidator(ServicePropertiesValidator validator)
	{
		m_validators.add(validator);

	}

}
