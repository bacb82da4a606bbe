/* Stand-in for the host API (com.esri.arcgis.carto.IMapServer): only the members this project calls. */
package com.esri.arcgis.carto;

import com.esri.arcgis.interop.AutomationException;

public interface IMapServer {

    String getDefaultMapName() throws java.io.IOException, AutomationException;

    IMapServerInfo getServerInfo(String mapName) throws java.io.IOException, AutomationException;

}
