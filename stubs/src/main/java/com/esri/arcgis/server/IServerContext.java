/* Stand-in for the host API (com.esri.arcgis.server.IServerContext): only the members this project calls. */
package com.esri.arcgis.server;

import com.esri.arcgis.interop.AutomationException;

public interface IServerContext {

    IServerObject getServerObject() throws java.io.IOException, AutomationException;

    void releaseContext() throws java.io.IOException, AutomationException;

}
