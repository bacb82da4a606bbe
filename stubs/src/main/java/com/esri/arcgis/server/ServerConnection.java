/* Stand-in for the host API (com.esri.arcgis.server.ServerConnection): a connection to the map server host on this machine. */
package com.esri.arcgis.server;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.standin.HostSettings;
import com.esri.arcgis.standin.RemoteServerContext;

import java.net.UnknownHostException;

public class ServerConnection {

    private String m_host;

    public ServerConnection() throws java.io.IOException, AutomationException {
    }

    /** Only this machine runs a map server here. */
    public void connect(String host, String domain, String user, String password) throws java.io.IOException, AutomationException {
        if (!host.equals("localhost") && !host.startsWith("127.")) {
            throw new AutomationException(new UnknownHostException(host + ": no map server runs there"));
        }
        m_host = host;
    }

    public IServerObjectManager getServerObjectManager() throws java.io.IOException, AutomationException {
        return (name, type) -> new RemoteServerContext("http://" + m_host + ":" + HostSettings.current().getPort()
                + "/arcgis/rest/services/" + name + "/" + type);
    }

    public void release() {
        m_host = null;
    }
}
