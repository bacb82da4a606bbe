/* Stand-in for the host API (com.esri.arcgis.system.UID): a unique identifier. */
package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

public class UID {

    Object m_value;

    public UID() throws java.io.IOException, AutomationException {
    }

    public void setValue(Object value) throws java.io.IOException, AutomationException {
        m_value = value;
    }
}
