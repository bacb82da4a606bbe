/* Stand-in for the host API (com.esri.arcgis.system.ServerInitializer): there is no client runtime to load here. */
package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

public class ServerInitializer {

    public ServerInitializer() throws java.io.IOException, AutomationException {
    }

    public void initializeServer(String domain, String user, String password) throws java.io.IOException, AutomationException {
    }

    public void release() {
    }
}
