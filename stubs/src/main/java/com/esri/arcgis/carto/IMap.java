/* Stand-in for the host API (com.esri.arcgis.carto.IMap): only the members this project calls. */
package com.esri.arcgis.carto;

import com.esri.arcgis.geometry.ISpatialReference;
import com.esri.arcgis.interop.AutomationException;

public interface IMap {

    void addLayer(ILayer layer) throws java.io.IOException, AutomationException;

    void delayDrawing(boolean b) throws java.io.IOException, AutomationException;

    void delayEvents(boolean b) throws java.io.IOException, AutomationException;

    ILayer getLayer(int i) throws java.io.IOException, AutomationException;

    int getLayerCount() throws java.io.IOException, AutomationException;

    ISpatialReference getSpatialReference() throws java.io.IOException, AutomationException;

    void setSpatialReferenceByRef(ISpatialReference sr) throws java.io.IOException, AutomationException;

}
