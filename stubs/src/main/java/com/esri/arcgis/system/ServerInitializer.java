/* Stand-in for the host API (com.esri.arcgis.system.ServerInitializer): only the members this project calls. */
package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

public class ServerInitializer {

    public ServerInitializer() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("ServerInitializer.<init>");
    }

    public void initializeServer(String domain, String user, String password) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("ServerInitializer.initializeServer");
    }

    public void release() {
        throw new UnsupportedOperationException("ServerInitializer.release");
    }

}
