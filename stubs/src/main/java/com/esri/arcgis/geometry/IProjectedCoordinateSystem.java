/* Stand-in for the host API (com.esri.arcgis.geometry.IProjectedCoordinateSystem): only the members this project calls. */
package com.esri.arcgis.geometry;

import com.esri.arcgis.interop.AutomationException;

public interface IProjectedCoordinateSystem extends ISpatialReference {

    IGeographicCoordinateSystem getGeographicCoordinateSystem() throws java.io.IOException, AutomationException;

}
