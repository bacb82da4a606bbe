/* Stand-in for the host API (com.esri.arcgis.geodatabase.IObjectClassProxy): re-views a host object (a table) as an object class. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.interop.AutomationException;

public class IObjectClassProxy implements IObjectClass {

    final Object m_target;

    public IObjectClassProxy(Object o) throws java.io.IOException, AutomationException {
        m_target = IDatasetProxy.target(o);
        if (!(m_target instanceof IObjectClass)) {
            throw new AutomationException(new ClassCastException("not an object class: " + o));
        }
    }

    public String getAliasName() throws java.io.IOException, AutomationException {
        return ((IObjectClass) m_target).getAliasName();
    }

    public IFields getFields() throws java.io.IOException, AutomationException {
        return ((IObjectClass) m_target).getFields();
    }

}
