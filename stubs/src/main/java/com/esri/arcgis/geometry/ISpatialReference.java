/* Stand-in for the host API (com.esri.arcgis.geometry.ISpatialReference): only the members this project calls. */
package com.esri.arcgis.geometry;

import com.esri.arcgis.interop.AutomationException;

public interface ISpatialReference {

    int getFactoryCode() throws java.io.IOException, AutomationException;

    String getName() throws java.io.IOException, AutomationException;

}
