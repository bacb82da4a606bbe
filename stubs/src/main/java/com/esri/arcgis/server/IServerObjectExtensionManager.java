/* Stand-in for the host API (com.esri.arcgis.server.IServerObjectExtensionManager): only the members this project calls. */
package com.esri.arcgis.server;

import com.esri.arcgis.interop.AutomationException;

public interface IServerObjectExtensionManager {

    IServerObjectExtension findExtensionByTypeName(String typeName) throws java.io.IOException, AutomationException;

}
