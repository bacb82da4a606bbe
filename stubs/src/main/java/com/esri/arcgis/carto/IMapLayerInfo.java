/* Stand-in for the host API (com.esri.arcgis.carto.IMapLayerInfo): only the members this project calls. */
package com.esri.arcgis.carto;

import com.esri.arcgis.geometry.IEnvelope;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.system.ILongArray;

public interface IMapLayerInfo {

    int getID() throws java.io.IOException, AutomationException;

    String getName() throws java.io.IOException, AutomationException;

    String getType() throws java.io.IOException, AutomationException;

    boolean isComposite() throws java.io.IOException, AutomationException;

    boolean isFeatureLayer() throws java.io.IOException, AutomationException;

    int getParentLayerID() throws java.io.IOException, AutomationException;

    ILongArray getSubLayers() throws java.io.IOException, AutomationException;

    IEnvelope getExtent() throws java.io.IOException, AutomationException;

}
