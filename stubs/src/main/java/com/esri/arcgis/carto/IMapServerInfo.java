/* Stand-in for the host API (com.esri.arcgis.carto.IMapServerInfo): only the members this project calls. */
package com.esri.arcgis.carto;

import com.esri.arcgis.geometry.IEnvelope;
import com.esri.arcgis.interop.AutomationException;

public interface IMapServerInfo {

    IMapDescription getDefaultMapDescription() throws java.io.IOException, AutomationException;

    IEnvelope getFullExtent() throws java.io.IOException, AutomationException;

    IMapLayerInfos getMapLayerInfos() throws java.io.IOException, AutomationException;

}
