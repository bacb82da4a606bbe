/* Stand-in for the host API (com.esri.arcgis.server.ServerConnection): only the members this project calls. */
package com.esri.arcgis.server;

import com.esri.arcgis.interop.AutomationException;

public class ServerConnection {

    public ServerConnection() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("ServerConnection.<init>");
    }

    public void connect(String host, String domain, String user, String password) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("ServerConnection.connect");
    }

    public IServerObjectManager getServerObjectManager() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("ServerConnection.getServerObjectManager");
    }

    public void release() {
        throw new UnsupportedOperationException("ServerConnection.release");
    }

}
