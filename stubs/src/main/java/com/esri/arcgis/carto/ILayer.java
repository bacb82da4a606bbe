/* Stand-in for the host API (com.esri.arcgis.carto.ILayer): only the members this project calls. */
package com.esri.arcgis.carto;

import com.esri.arcgis.interop.AutomationException;

public interface ILayer {

    String getName() throws java.io.IOException, AutomationException;

}
