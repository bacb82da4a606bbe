/* Stand-in for the host API (com.esri.arcgis.carto.IMapServerDataAccess): only the members this project calls. */
package com.esri.arcgis.carto;

import com.esri.arcgis.interop.AutomationException;

public interface IMapServerDataAccess {

    Object getDataSource(String mapName, int layerId) throws java.io.IOException, AutomationException;

}
