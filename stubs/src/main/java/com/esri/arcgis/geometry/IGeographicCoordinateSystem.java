/* Stand-in for the host API (com.esri.arcgis.geometry.IGeographicCoordinateSystem): only the members this project calls. */
package com.esri.arcgis.geometry;

public interface IGeographicCoordinateSystem extends ISpatialReference {

}
