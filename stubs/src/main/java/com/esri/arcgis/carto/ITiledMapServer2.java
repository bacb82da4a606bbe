/* Stand-in for the host API (com.esri.arcgis.carto.ITiledMapServer2): only the members this project calls. */
package com.esri.arcgis.carto;

import com.esri.arcgis.interop.AutomationException;

public interface ITiledMapServer2 {

    ITileCacheInfo getTileCacheInfo(String mapName) throws java.io.IOException, AutomationException;

}
