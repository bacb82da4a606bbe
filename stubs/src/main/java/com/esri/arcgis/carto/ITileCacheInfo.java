/* Stand-in for the host API (com.esri.arcgis.carto.ITileCacheInfo): only the members this project calls. */
package com.esri.arcgis.carto;

import com.esri.arcgis.geometry.IPoint;
import com.esri.arcgis.geometry.ISpatialReference;
import com.esri.arcgis.interop.AutomationException;

public interface ITileCacheInfo {

    int getDpi() throws java.io.IOException, AutomationException;

    int getTileCols() throws java.io.IOException, AutomationException;

    int getTileRows() throws java.io.IOException, AutomationException;

    IPoint getOrigin() throws java.io.IOException, AutomationException;

    ISpatialReference getSpatialReference() throws java.io.IOException, AutomationException;

    ILODInfos getLODInfos() throws java.io.IOException, AutomationException;

}
