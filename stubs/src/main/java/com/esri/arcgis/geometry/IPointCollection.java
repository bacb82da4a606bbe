/* Stand-in for the host API (com.esri.arcgis.geometry.IPointCollection): only the members this project calls. */
package com.esri.arcgis.geometry;

import com.esri.arcgis.interop.AutomationException;

public interface IPointCollection {

    IPoint getPoint(int i) throws java.io.IOException, AutomationException;

}
