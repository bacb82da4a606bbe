/* Stand-in for the host API (com.esri.arcgis.carto.IMapLayerInfos): only the members this project calls. */
package com.esri.arcgis.carto;

import com.esri.arcgis.interop.AutomationException;

public interface IMapLayerInfos {

    int getCount() throws java.io.IOException, AutomationException;

    IMapLayerInfo getElement(int i) throws java.io.IOException, AutomationException;

}
