/* Stand-in for the host API (com.esri.arcgis.arcmapui.IMxDocument): only the members this project calls. */
package com.esri.arcgis.arcmapui;

import com.esri.arcgis.carto.IMap;
import com.esri.arcgis.interop.AutomationException;

public interface IMxDocument {

    IMap getFocusMap() throws java.io.IOException, AutomationException;

    IContentsView getCurrentContentsView() throws java.io.IOException, AutomationException;

}
