package com.esri.a4i.ifc.soe.common.config;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/** 
 * This listener is used to delegate any value change to its page. Each page decides how 'dirty' flags 
 * within the ArcGIS Property Page dialog are handled.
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
        // Any exception from pageChanged is logged, not thrown, so a failing page never aborts the
        // property source's firing of the remaining listeners.
        try
        {
            m_page.pageChanged();
        }
        catch (Exception e)
        {
            m_page.getLogger().error("pageChanged failed for property {0}: {1}", evt.getPropertyName(), e);
        }
    }
}
