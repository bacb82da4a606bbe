/* Stand-in for the host API (com.esri.arcgis.geometry.esriGeometryType): only the members this project calls. */
package com.esri.arcgis.geometry;

public interface esriGeometryType {

    int esriGeometryPoint = 0;

    int esriGeometryEnvelope = 1;

}
