/* Stand-in for the host API (com.esri.arcgis.system.ILogProxy): only the members this project calls. */
package com.esri.arcgis.system;

import com.esri.arcgis.interop.AutomationException;

public class ILogProxy implements ILog {

    public void addMessage(int level, int code, String message) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("ILogProxy.addMessage");
    }

}
