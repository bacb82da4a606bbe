/* Stand-in for the host API (com.esri.arcgis.server.IServerObjectHelper): only the members this project calls. */
package com.esri.arcgis.server;

import com.esri.arcgis.interop.AutomationException;

public interface IServerObjectHelper {

    IServerObject getServerObject() throws java.io.IOException, AutomationException;

}
