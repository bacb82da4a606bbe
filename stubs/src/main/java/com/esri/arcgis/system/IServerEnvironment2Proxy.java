/* Stand-in for the host API (com.esri.arcgis.system.IServerEnvironment2Proxy): only the members this project calls. */
package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

public class IServerEnvironment2Proxy implements IServerEnvironment2 {

    public IServerEnvironment2Proxy(Object o) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("IServerEnvironment2Proxy.<init>");
    }

    public IPropertySet getProperties() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("IServerEnvironment2Proxy.getProperties");
    }

}
