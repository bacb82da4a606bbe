/* Stand-in for the host API (com.esri.arcgis.system.UID): only the members this project calls. */
package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

public class UID {

    public UID() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("UID.<init>");
    }

    public void setValue(Object value) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("UID.setValue");
    }

}
