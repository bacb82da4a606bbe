/* Stand-in for the host API (com.esri.arcgis.carto.ILODInfo): only the members this project calls. */
package com.esri.arcgis.carto;

import com.esri.arcgis.interop.AutomationException;

public interface ILODInfo {

    int getLevelID() throws java.io.IOException, AutomationException;

    double getResolution() throws java.io.IOException, AutomationException;

    double getScale() throws java.io.IOException, AutomationException;

}
