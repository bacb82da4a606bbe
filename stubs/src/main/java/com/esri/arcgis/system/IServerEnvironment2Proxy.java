/* Stand-in for the host API (com.esri.arcgis.system.IServerEnvironment2Proxy): views an environment object as IServerEnvironment2. */
package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

public class IServerEnvironment2Proxy implements IServerEnvironment2 {

    private final IServerEnvironment2 m_environment;

    public IServerEnvironment2Proxy(Object o) throws java.io.IOException, AutomationException {
        m_environment = (IServerEnvironment2) o;
    }

    public IPropertySet getProperties() throws java.io.IOException, AutomationException {
        return m_environment.getProperties();
    }
}
