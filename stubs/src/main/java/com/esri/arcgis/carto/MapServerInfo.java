/* Stand-in for the host API (com.esri.arcgis.carto.MapServerInfo): only the members this project calls. */
package com.esri.arcgis.carto;

import com.esri.arcgis.geometry.IEnvelope;
import com.esri.arcgis.interop.AutomationException;

public class MapServerInfo implements IMapServerInfo {

    public IStandaloneTableInfos getStandaloneTableInfos() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("MapServerInfo.getStandaloneTableInfos");
    }

    public IMapDescription getDefaultMapDescription() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("MapServerInfo.getDefaultMapDescription");
    }

    public IEnvelope getFullExtent() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("MapServerInfo.getFullExtent");
    }

    public IMapLayerInfos getMapLayerInfos() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("MapServerInfo.getMapLayerInfos");
    }

}
