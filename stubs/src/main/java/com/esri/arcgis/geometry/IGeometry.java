/* Stand-in for the host API (com.esri.arcgis.geometry.IGeometry): only the members this project calls. */
package com.esri.arcgis.geometry;

import com.esri.arcgis.interop.AutomationException;

public interface IGeometry {

    int getGeometryType() throws java.io.IOException, AutomationException;

    boolean isEmpty() throws java.io.IOException, AutomationException;

    void project(ISpatialReference sr) throws java.io.IOException, AutomationException;

    ISpatialReference getSpatialReference() throws java.io.IOException, AutomationException;

    void setSpatialReferenceByRef(ISpatialReference sr) throws java.io.IOException, AutomationException;

}
