/* Stand-in for the host API (com.esri.arcgis.carto.IMapServerInit): only the members this project calls. */
package com.esri.arcgis.carto;

import com.esri.arcgis.interop.AutomationException;

public interface IMapServerInit {

    String getPhysicalOutputDirectory() throws java.io.IOException, AutomationException;

    String getVirtualOutputDirectory() throws java.io.IOException, AutomationException;

}
