/* Stand-in for the host API (com.esri.arcgis.carto.ILayerDescriptions): only the members this project calls. */
package com.esri.arcgis.carto;

import com.esri.arcgis.interop.AutomationException;

public interface ILayerDescriptions {

    ILayerDescription getElement(int i) throws java.io.IOException, AutomationException;

}
