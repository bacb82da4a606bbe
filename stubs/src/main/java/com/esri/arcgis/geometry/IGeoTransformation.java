/* Stand-in for the host API (com.esri.arcgis.geometry.IGeoTransformation): only the members this project calls. */
package com.esri.arcgis.geometry;

import com.esri.arcgis.interop.AutomationException;

public interface IGeoTransformation {

    String getName() throws java.io.IOException, AutomationException;

    void getSpatialReferences(ISpatialReference[] from, ISpatialReference[] to) throws java.io.IOException, AutomationException;

}
