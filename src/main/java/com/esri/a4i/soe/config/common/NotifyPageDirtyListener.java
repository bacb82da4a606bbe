package com.esri.a4i.soe.config.common;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * A PropertyChangeListener connecting a page with the automatic save/changed flow.
 */
public class NotifyPageDirtyListener implements PropertyChangeListener
{
	private AbstractSOEPropertyPage m_page;

	public NotifyPageDirtyListener(AbstractSOEPropertyPage page)
	{
		m_page = page;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		m_page.getLogger().debug("property changed {0}: {1} >>> {2}",
				new Object[] { evt.getPropertyName(), evt.getOldValue(), evt.getNewValue() });

		try
		{
			// Exceptions from pageChanged are logged. They never reach the code that fired the
			// property change.
			m_page.pageChanged();
		}
		catch (Exception e)
		{
			// errors are logged but not propagated here
			m_page.getLogger().error("pageChanged failed for property {0}: {1}",
					new Object[] { evt.getPropertyName(), e });
		}
	}
}
