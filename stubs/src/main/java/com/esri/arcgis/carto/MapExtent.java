/* Stand-in for the host API (com.esri.arcgis.carto.MapExtent): a map area given by an envelope. */
package com.esri.arcgis.carto;

import com.esri.arcgis.geometry.IEnvelope;
import com.esri.arcgis.interop.AutomationException;

public class MapExtent {

    private IEnvelope m_extent;

    public MapExtent() throws java.io.IOException, AutomationException {
    }

    public void setExtent(IEnvelope env) throws java.io.IOException, AutomationException {
        m_extent = env;
    }

    public IEnvelope getExtent() {
        return m_extent;
    }

}
