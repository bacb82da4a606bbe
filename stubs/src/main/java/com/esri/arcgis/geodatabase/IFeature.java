/* Stand-in for the host API (com.esri.arcgis.geodatabase.IFeature): only the members this project calls. */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.geometry.IGeometry;
import com.esri.arcgis.interop.AutomationException;

public interface IFeature {

    int getOID() throws java.io.IOException, AutomationException;

    IGeometry getShape() throws java.io.IOException, AutomationException;

}
