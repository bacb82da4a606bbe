/* Stand-in for the host API (com.esri.arcgis.system.EnvironmentManager): only the members this project calls. */
package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

public class EnvironmentManager {

    public EnvironmentManager() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("EnvironmentManager.<init>");
    }

    public Object getEnvironment(UID uid) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("EnvironmentManager.getEnvironment");
    }

}
