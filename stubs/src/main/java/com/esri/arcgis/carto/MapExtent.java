/* Stand-in for the host API (com.esri.arcgis.carto.MapExtent): only the members this project calls. */
package com.esri.arcgis.carto;

import com.esri.arcgis.geometry.IEnvelope;
import com.esri.arcgis.interop.AutomationException;

public class MapExtent {

    public MapExtent() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("MapExtent.<init>");
    }

    public void setExtent(IEnvelope env) throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("MapExtent.setExtent");
    }

}
