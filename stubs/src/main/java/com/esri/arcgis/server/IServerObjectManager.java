/* Stand-in for the host API (com.esri.arcgis.server.IServerObjectManager): only the members this project calls. */
package com.esri.arcgis.server;

import com.esri.arcgis.interop.AutomationException;

public interface IServerObjectManager {

    IServerContext createServerContext(String name, String type) throws java.io.IOException, AutomationException;

}
