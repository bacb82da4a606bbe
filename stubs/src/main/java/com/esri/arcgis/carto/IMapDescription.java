/* Stand-in for the host API (com.esri.arcgis.carto.IMapDescription): only the members this project calls. */
package com.esri.arcgis.carto;

import com.esri.arcgis.geometry.ISpatialReference;
import com.esri.arcgis.interop.AutomationException;

public interface IMapDescription {

    ILayerDescriptions getLayerDescriptions() throws java.io.IOException, AutomationException;

    void setMapArea(MapExtent area) throws java.io.IOException, AutomationException;

    void setSpatialReferenceByRef(ISpatialReference sr) throws java.io.IOException, AutomationException;

}
