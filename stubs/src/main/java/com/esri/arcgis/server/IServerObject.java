/* Stand-in for the host API (com.esri.arcgis.server.IServerObject): only the members this project calls. */
package com.esri.arcgis.server;

import com.esri.arcgis.interop.AutomationException;

public interface IServerObject {

    String getConfigurationName() throws java.io.IOException, AutomationException;

    String getTypeName() throws java.io.IOException, AutomationException;

}
